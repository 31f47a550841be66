/*
 * Builds a plain text email and sends it over SMTP with a login. A caller creates it with the
 * account's user and password, fills recipients, sender, subject and body through the setters,
 * then calls send. send opens a mail session with SMTP authentication switched on and passes this
 * object as the session's Authenticator, so the session calls back getPasswordAuthentication for
 * the stored credentials when it logs in. Host and port always come from Config, never from the
 * instance.
 */
package com.rennera.secretemail.utils;

import com.rennera.secretemail.config.Config;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text email, sent through the SMTP server of Config after logging in with the given
 * account.
 */
public class Mail extends Authenticator {
	private final String user;
	private final String password;
	private String[] to;
	private String from;
	private String subject;
	private String body;

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Returns true once the server has taken the message; throws when it has not.
	 */
	public boolean send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", Config.MAIL_HOST);
		// The port goes in as a String because Properties.getProperty, which mail sessions read
		// settings through, returns null for values that are not Strings.
		props.put("mail.smtp.port", String.valueOf(Config.MAIL_PORT));
		props.put("mail.smtp.auth", "true");

		MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
		msg.setFrom(new InternetAddress(from));
		// setTo must be called before send, since the recipient array is read here without a null
		// check.
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++)
			addresses[i] = new InternetAddress(to[i]);
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		msg.setText(body);
		Transport.send(msg);
		// Transport.send throws on any failure, so the only way out other than an exception is
		// this line, and send never returns false.
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
