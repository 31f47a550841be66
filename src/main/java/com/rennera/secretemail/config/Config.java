package com.rennera.secretemail.config;

/**
 * Settings of the mail account that messages are sent from. The account values are placeholders;
 * the SMTP server is on this machine.
 */
public class Config {
	public static final String MAIL_LOGIN = "secretemail@localhost";
	public static final String MAIL_PASSWORD = "change-me";
	public static final String MAIL_RECEIVER = "receiver@localhost";
	/**
	 * The tests run a GreenMail SMTP server on this host and port with this login.
	 */
	public static final String MAIL_HOST = "localhost";
	public static final int MAIL_PORT = 3025;
}
