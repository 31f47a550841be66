/*
 * Validates a password and a message typed into the main layout, posts the message as a one-time
 * secret to the onetimesecret.com share API, and passes the returned link to an ACTION_SEND
 * intent. onCreate loads the ad and registers this activity as the send button's click listener
 * and as the text watcher of both fields. A click runs sendMail, which checks both fields, shows
 * error or OK bubbles in the slots under them, clears the fields and starts OneTimeSecretPost with
 * the captured strings. Any edit hides every bubble, and a non-blank edit fades out its own
 * field's slot. SendMailTask is a separate task that mails the field contents through Mail using
 * Config settings.
 */
package com.rennera.secretemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennera.secretemail.bubble.Bubble;
import com.rennera.secretemail.config.Config;
import com.rennera.secretemail.utils.Mail;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as listener and watcher for both fields, so the callbacks below must tell
 * the fields apart themselves.
 */
public class CopyOfSecretEmail extends Activity implements View.OnClickListener,
		TextWatcher {

	private EditText passwordEditText;
	private EditText messageEditText;
	/**
	 * Snapshots of the fields taken in sendMail; the background post gets these rather than the
	 * views, because the views are cleared before the post starts.
	 */
	String PasswordEditTextStr = "";
	String MessageEditTextStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Retrieve the standard AdView id
		AdView adView = (AdView) this.findViewById(R.id.MyAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// Load the ad
		adView.loadAd(adRequest);

		passwordEditText = (EditText) this.findViewById(R.id.password);
		messageEditText = (EditText) this.findViewById(R.id.message);

		Button sendButton = (Button) this.findViewById(R.id.send);
		if (sendButton != null)
			sendButton.setOnClickListener(this);

		if (passwordEditText != null)
			passwordEditText.addTextChangedListener(this);

		if (messageEditText != null)
			messageEditText.addTextChangedListener(this);
	}

	/**
	 * Both checks run before deciding, so a bad password and a bad message each get a bubble from
	 * one click; the post starts only if the error count stays zero.
	 */
	public void sendMail() {

		int numberOfError = 0;
		PasswordEditTextStr = passwordEditText.getText().toString();
		MessageEditTextStr = messageEditText.getText().toString();

		// A non-empty password of 1 to 8 characters is rejected, while an empty one passes and
		// means no passphrase: lengths 5 and 8 fail, 0 and 9 pass.
		if ((PasswordEditTextStr.length() > 0)
				&& (PasswordEditTextStr.length() <= 8)) {
			showErrorBubble(getString(R.string.password_short_error),
					R.id.password_error);
			numberOfError++;
		}

		// The message must have 1 to 2047 characters; for example, 2048 characters fails the third
		// test.
		if (messageEditText.getText() == null
				|| MessageEditTextStr.length() == 0
				|| MessageEditTextStr.length() >= 2048 /* 2 KB */) {
			showErrorBubble(getString(R.string.message_null_error),
					R.id.message_error);
			numberOfError++;
		}

		if (numberOfError == 0) {
			// Clear Data
			// Cleared before the bubbles are shown, as every edit hides them.
			messageEditText.getText().clear();
			passwordEditText.getText().clear();
			messageEditText.requestFocus();

			hideErrorBubble();
			// Length 8 was rejected above, so this bubble appears only for passwords of 9 or more
			// characters; an empty password gets none.
			if (PasswordEditTextStr.length() >= 8) {
				showOkBubble(getString(R.string.password_valid),
						R.id.password_error);
			}

			showOkBubble(getString(R.string.message_valid), R.id.message_error);
			OneTimeSecretPost otspost = new OneTimeSecretPost();
			// The task gets the field snapshots as its params, so a later send cannot change them.
			otspost.execute(MessageEditTextStr, PasswordEditTextStr);
		}
	}

	/**
	 * Uses the layout with the given id as a bubble slot: a hidden slot is made visible, and a
	 * visible one is emptied first, so the slot holds one bubble at a time.
	 */
	public void showErrorBubble(String msg, int ressource) {
		final Bubble error = new Bubble(this, R.layout.bubble_error, msg);
		final RelativeLayout layoutError = (RelativeLayout) this
				.findViewById(ressource);

		if (layoutError.getVisibility() == View.GONE)
			layoutError.setVisibility(View.VISIBLE);
		else
			layoutError.removeAllViews();

		layoutError.addView(error);
	}

	/**
	 * Hides and empties all three slots, including email_error, which no method here fills.
	 */
	public void hideErrorBubble() {
		final RelativeLayout emailLayoutError = (RelativeLayout) this
				.findViewById(R.id.email_error);
		emailLayoutError.setVisibility(View.GONE);
		emailLayoutError.removeAllViews();

		final RelativeLayout passwordLayoutError = (RelativeLayout) this
				.findViewById(R.id.password_error);
		passwordLayoutError.setVisibility(View.GONE);
		passwordLayoutError.removeAllViews();

		final RelativeLayout messageLayoutError = (RelativeLayout) this
				.findViewById(R.id.message_error);
		messageLayoutError.setVisibility(View.GONE);
		messageLayoutError.removeAllViews();
	}

	/**
	 * Handles the slot exactly as showErrorBubble does, but inflates the OK bubble layout.
	 */
	public void showOkBubble(String msg, int ressource) {
		final Bubble error = new Bubble(this, R.layout.bubble_ok, msg);
		final RelativeLayout layoutError = (RelativeLayout) this
				.findViewById(ressource);

		if (layoutError.getVisibility() == View.GONE)
			layoutError.setVisibility(View.VISIBLE);
		else
			layoutError.removeAllViews();

		layoutError.addView(error);
	}

	/**
	 * Mails the password as the subject and the message as the body to the Config receiver,
	 * keeping a progress dialog up while it runs.
	 */
	public class SendMailTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(CopyOfSecretEmail.this, "",
					"Sending...", true);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false if send throws, so onPostExecute then shows the error text.
			boolean res = false;
			Mail m = new Mail(Config.MAIL_LOGIN, Config.MAIL_PASSWORD);
			String[] toArr = { Config.MAIL_RECEIVER, };

			m.setTo(toArr);
			m.setFrom(Config.MAIL_LOGIN);
			m.setSubject(passwordEditText.getText().toString());
			m.setBody(messageEditText.getText().toString());
			try {
				res = m.send();

			} catch (Exception e) {
				Log.e("send mil error", e.getMessage());
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground returns, so the progress dialog is closed
			// before the result alert is built.
			dialog.dismiss();
			super.onPostExecute(result);

			String msg = "Error sending message !";

			// Any result other than true, including a failed send, keeps the error text.
			if (result == true)
				msg = "Your message have been sent successfully";

			AlertDialog.Builder builder = new AlertDialog.Builder(CopyOfSecretEmail.this);
			final AlertDialog alertDialog = builder.create();
			alertDialog.setMessage(msg);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.send) {
			this.sendMail();

		}
	}

	/**
	 * Acts only on non-blank text, so a change that leaves the field empty or only whitespace,
	 * such as the clears in sendMail, skips the fade.
	 */
	public void afterTextChanged(Editable s) {
		if (s.length() > 0 && !s.toString().trim().equals("")) {
			int ressource = 0;

			// Compares by identity, so any Editable other than the password field's own is treated
			// as the message field.
			if (s == passwordEditText.getEditableText())
				ressource = R.id.password_error;
			else
				ressource = R.id.message_error;

			final RelativeLayout layoutError = (RelativeLayout) this
					.findViewById(ressource);

			final Animation outAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			layoutError.startAnimation(outAnim);

			final Animation inAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);

			// The listener is attached just after the fade-out starts. When that fade ends, the
			// slot is emptied and hidden, and the fade-in then plays on the hidden slot.
			outAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					layoutError.removeAllViews();
					layoutError.setVisibility(View.GONE);
					layoutError.startAnimation(inAnim);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Runs before every edit, including the clears in sendMail, which therefore come before the
		// OK bubbles are shown.
		hideErrorBubble();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Expects params[0] to be the secret text and params[1] the passphrase, both non-null, and
	 * returns null on every path.
	 */
	public class OneTimeSecretPost extends AsyncTask<String, Void, String> {

		// Toasts have to be shown from the UI thread
		private void showConnectionError() {
			CopyOfSecretEmail.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(CopyOfSecretEmail.this, "Error connecting", Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://onetimesecret.com/api/v1/share");

			// Builds an HTTP Basic Authorization value by Base64-encoding the account and key
			// joined by a colon; NO_WRAP keeps line breaks out of the header.
			String authorizationString = "Basic "
					+ Base64
							.encodeToString(
									("account@mail.example:"
											+ "YOUR_API_KEY")
											.getBytes(), Base64.NO_WRAP);

			httpPost.setHeader("Authorization", authorizationString);

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("secret",
					params[0]));
			// An empty passphrase is left out of the form, so the share is created without one.
			if (params[1].length() > 0)
				nameValuePair.add(new BasicNameValuePair("passphrase",
						params[1]));
			try {
				// The form is URL-encoded as UTF-8; if that encoding throws, the exception is only
				// printed and the request goes out with no entity.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				HttpResponse response = httpClient.execute(httpPost);
				String ResponseBody = EntityUtils.toString(response
						.getEntity());
				try {
					JSONObject jObject = new JSONObject(ResponseBody);
					// getString throws JSONException when a key is missing, for example on an
					// error response. That skips the share and shows the connection toast.
					String SecretKey = jObject.getString("secret_key");
					// The flag is read as a string and compared with "true" to choose the share
					// text that mentions a passphrase.
					String PasswordEntered = jObject
							.getString("passphrase_required");
					String MessageBody = "";
					System.out.println(PasswordEntered);
					if ("true".equals(PasswordEntered))
						MessageBody = getString(R.string.share_message_with_password_body);
					else
						MessageBody = getString(R.string.share_message_body);

					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.share_message_subject));
					// The text joins the chosen body, the secret link built from secret_key, a
					// store link made from this app's package name, and the powered-by line,
					// separated by blank lines.
					emailIntent.putExtra(Intent.EXTRA_TEXT, MessageBody
							+ "\n\nhttps://onetimesecret.com/secret/"
							+ SecretKey + "\n\n\n" + getString(R.string.visit_app)
							+ "\nhttp://play.google.com/store/apps/details?id="
							+ getApplicationContext().getPackageName()
							+ "\n\n" + getString(R.string.powered_by_ots));
					emailIntent.setType("text/plain");
					CopyOfSecretEmail.this.startActivity(emailIntent);
				} catch (JSONException e) {
					showConnectionError();
					e.printStackTrace();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				showConnectionError();
			} catch (IOException e) {
				// Protocol and I/O failures, like JSON failures, end in the same "Error
				// connecting" toast.
				showConnectionError();
				e.printStackTrace();
			}
			// Reached after success and after each caught failure, and releases the client's
			// connections.
			httpClient.getConnectionManager().shutdown();

			return null;
		}

	}

}
