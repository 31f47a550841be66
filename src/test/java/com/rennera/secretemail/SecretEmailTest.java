/*
 * Robolectric tests that drive the app's screens the way a person would. Each test launches the
 * activity through Start.launch or builds CopyOfSecretEmail, fills the fields with type, presses
 * Send, and then reads the results: error bubbles, dialogs, toasts, intents started and the launch
 * counter in default shared preferences. Sharing and mail run off the main thread, so await pumps
 * the main looper until a result appears. Tests that need the share service start a ShareServer in
 * the shared field, and stopServer shuts it after each test. SMTP tests start a GreenMail server
 * on the host and port from Config.
 */
package com.rennera.secretemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.onetimesecret.ShareServer;
import com.rennera.secretemail.config.Config;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretEmailTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only the tests that share set this field, and they set it before launching so the service is
	 * listening when Send is pressed.
	 */
	private ShareServer server;

	@After
	public void stopServer() {
		// Null for tests that start no share server.
		if (server != null)
			server.stop();
	}

	/**
	 * Both fields are always set, so an empty string clears any earlier text instead of leaving it
	 * in place.
	 */
	private static void type(Activity activity, String password, String message) {
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((EditText) activity.findViewById(R.id.message)).setText(message);
		// Lets the fade-out that typing starts end, as it does before a person presses Send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The text of the bubble in the container, or null when the container is hidden. */
	private static String bubble(Activity activity, int container) {
		ViewGroup layout = activity.findViewById(container);
		if (layout.getVisibility() != View.VISIBLE)
			return null;
		// A container that is showing holds exactly one Bubble. Its first child is the TextView
		// from the inflated layout, which is why the text is read two levels down.
		assertEquals(1, layout.getChildCount());
		return ((TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	/** Runs the main looper until the probe gives a value, for at most 15 seconds. */
	private static <T> T await(Supplier<T> probe) throws InterruptedException {
		// 750 rounds of 20 ms give the 15 seconds. Each round idles the main looper first, so
		// results posted from background threads run before the probe looks.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.get();
			if (value != null)
				return value;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private String shareAndCheck(Activity activity, String password, String message, int body)
			throws Exception {
		type(activity, password, message);
		activity.findViewById(R.id.send).performClick();
		// The share intent is started only after the background request returns, so it is polled
		// for instead of read right after the click.
		Intent sent = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(activity.getString(R.string.share_message_subject),
				sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(activity.getString(body)));
		// Each test creates a fresh server that holds only this one secret, so the first key is
		// the key just stored.
		String key = server.secrets.keySet().iterator().next();
		// The link built from that key must stand on a line of its own inside the shared text.
		assertTrue(text.contains("\nhttps://onetimesecret.com/secret/" + key + "\n"));
		return key;
	}

	@Test
	public void launchShowsScreenWithoutRatingPrompt() throws Exception {
		Activity activity = Start.launch();

		assertTrue(activity instanceof SecretEmail);
		for (int id : new int[] { R.id.password, R.id.message, R.id.send, R.id.MyAdView })
			assertTrue(activity.findViewById(id).isShown());
		assertTrue(activity.findViewById(R.id.MyAdView) instanceof AdView);
		assertNull(bubble(activity, R.id.password_error));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The counter starts at 0 and the first launch stores 1, and with that value no prompt
		// appears.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("counter", 0));
	}

	@Test
	public void ratingPromptOnEveryFifthLaunchOpensMarket() throws Exception {
		// With 5 stored, this launch raises the counter to 6, as checked at the end, and shows the
		// rating prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("counter", 5).commit();
		Activity activity = Start.launch();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.likeapp_text_message),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.rennera.secretemail", market.getDataString());

		// Without an app for market: links, the web page opens instead.
		String web = "http://play.google.com/store/apps/details?id=com.rennera.secretemail";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// From here on, starting an intent that no activity resolves throws, as on a device
		// without a store app. Only the browser entry added above resolves, so the app falls back
		// to the web link.
		shadowOf(app).checkActivities(true);
		// Clicking a button dismissed the prompt, so it is shown again before the second click.
		prompt.show();
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt("counter", 0));
	}

	@Test
	public void invalidInputShowsErrorBubblesAndTypingHidesThem() throws Exception {
		Activity activity = Start.launch();
		// An 8-character password draws the short error, while the 9 characters in the next test
		// pass. The empty message draws the message error.
		type(activity, "12345678", "");
		activity.findViewById(R.id.send).performClick();
		assertEquals(activity.getString(R.string.password_short_error),
				bubble(activity, R.id.password_error));
		assertEquals(activity.getString(R.string.message_null_error),
				bubble(activity, R.id.message_error));

		// An empty password shows no password bubble. A 2048-character message, one more than the
		// 2047 accepted later, gets the same message error text as an empty one.
		type(activity, "", "x".repeat(2048));
		activity.findViewById(R.id.send).performClick();
		assertNull(bubble(activity, R.id.password_error));
		assertEquals(activity.getString(R.string.message_null_error),
				bubble(activity, R.id.message_error));

		((EditText) activity.findViewById(R.id.password)).append("a");
		// Editing the password field hides the message bubble too.
		assertNull(bubble(activity, R.id.message_error));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void validInputShowsOkBubblesAndSharesWithPassphrase() throws Exception {
		// Listens on 443, the default HTTPS port.
		server = new ShareServer(443);
		Activity activity = Start.launch();
		String message = "m".repeat(2047);

		String key = shareAndCheck(activity, "123456789", message,
				R.string.share_message_with_password_body);
		assertEquals(activity.getString(R.string.password_valid),
				bubble(activity, R.id.password_error));
		assertEquals(activity.getString(R.string.message_valid),
				bubble(activity, R.id.message_error));
		// The server stored exactly the text and the passphrase that were typed.
		assertArrayEquals(new String[] { message, "123456789" }, server.secrets.get(key));
	}

	@Test
	public void shareWithoutPassphraseSendsNone() throws Exception {
		server = new ShareServer(443);

		// ShareServer URL-decodes the form as UTF-8, so the non-ASCII text must come back exactly.
		// An empty field sent as passphrase= would be stored as an empty string, so the null here
		// shows the field was not sent at all.
		String key = shareAndCheck(Start.launch(), "", "Привет, 世界 ✓", R.string.share_message_body);
		assertArrayEquals(new String[] { "Привет, 世界 ✓", null }, server.secrets.get(key));
	}

	@Test
	public void shareWithoutServiceShowsErrorToast() throws Exception {
		// No ShareServer runs in this test, so the request fails.
		Activity activity = Start.launch();
		type(activity, "", "secret");
		activity.findViewById(R.id.send).performClick();
		// The progress dialog is captured right after the click, while it is still showing.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("Error connecting", await(() -> ShadowToast.getTextOfLatestToast()));
		// The probe returns null while the dialog is showing, so this waits until the app
		// dismisses it after the failure.
		await(() -> progress.isShowing() ? null : true);
		assertNull(shadowOf(activity).getNextStartedActivity());

		Activity copy = Robolectric.buildActivity(CopyOfSecretEmail.class).setup().get();
		type(copy, "", "secret");
		copy.findViewById(R.id.send).performClick();
		// Both toasts carry the same text, so the count of 2 is what tells the copy's failure
		// apart from the first one.
		await(() -> ShadowToast.shownToastCount() == 2 ? true : null);
		assertEquals("Error connecting", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyOfSecretEmailSharesToo() throws Exception {
		server = new ShareServer(443);
		Activity activity = Robolectric.buildActivity(CopyOfSecretEmail.class).setup().get();

		String key = shareAndCheck(activity, "пароль-123", "секрет",
				R.string.share_message_with_password_body);
		assertArrayEquals(new String[] { "секрет", "пароль-123" }, server.secrets.get(key));
	}

	/** Runs SendMailTask on the fields and gives the message of the dialog it ends with. */
	private static String sendMail(String subject, String body) throws Exception {
		// The fields typed into are password and message, and the assertions below show the task
		// sending them as subject and body.
		CopyOfSecretEmail activity = Robolectric.buildActivity(CopyOfSecretEmail.class).setup().get();
		type(activity, subject, body);
		// SendMailTask is an inner class, so it is created through an activity instance.
		activity.new SendMailTask().execute();
		return await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog shown while sending and any dismissed dialog are skipped, so the
			// wait ends at the first other dialog that is showing.
			return dialog instanceof ProgressDialog || !dialog.isShowing() ? null
					: shadowOf(dialog).getMessage().toString();
		});
	}

	@Test
	public void sendMailTaskDeliversThroughSmtp() throws Exception {
		// GreenMail listens on the host and port from Config and knows the Config account, so the
		// task's login succeeds.
		GreenMail smtp = new GreenMail(new ServerSetup(Config.MAIL_PORT, Config.MAIL_HOST, "smtp"));
		smtp.setUser(Config.MAIL_LOGIN, Config.MAIL_PASSWORD);
		smtp.start();
		try {
			assertEquals("Your message have been sent successfully", sendMail("Subject", "Body"));
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Subject", received[0].getSubject());
			assertEquals("Body", received[0].getContent().toString().trim());
			assertEquals(Config.MAIL_LOGIN, received[0].getFrom()[0].toString());
			assertEquals(Config.MAIL_RECEIVER, received[0].getAllRecipients()[0].toString());
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so later tests can
			// use it.
			smtp.stop();
		}
	}

	@Test
	public void sendMailTaskWithoutServerSaysError() throws Exception {
		// Nothing listens on the port from Config here, so the connection fails and the task shows
		// its error dialog.
		assertEquals("Error sending message !", sendMail("Subject", "Body"));
	}
}
