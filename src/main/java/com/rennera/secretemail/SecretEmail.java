/*
 * Validates a password and a message, posts the message as a one-time secret to the
 * onetimesecret.com share API, and opens an ACTION_SEND intent that carries the secret link.
 * onCreate loads the ad, counts launches in the default shared preferences so it can sometimes ask
 * for a store rating, and registers this activity as the send button's listener and as the watcher
 * of both fields. sendMessage stores the field text in activity fields, validates it, shows
 * bubbles, clears the inputs and starts OneTimeSecretPost. That task reads those stored strings
 * rather than its params, under a progress dialog. Edits hide the bubbles and fade out the edited
 * field's slot.
 */
package com.rennera.secretemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennera.secretemail.bubble.Bubble;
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
 * One instance serves as listener and watcher for both fields, so the callbacks below tell the
 * fields apart themselves.
 */
public class SecretEmail extends Activity implements View.OnClickListener,
        TextWatcher {

    private EditText passwordEditText;
    private EditText messageEditText;
    String PasswordEditTextStr = "";
    String MessageEditTextStr = "";

    /**
     * The rating prompt and the counter update run inside a catch-all block, so a preference or
     * dialog failure is ignored and setup continues.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Retrieve the standard AdView id
        AdView adView = (AdView) this.findViewById(R.id.MyAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the ad
        adView.loadAd(adRequest);

        // Ask for a rating on every fifth launch
        try {

            SharedPreferences app_preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The stored value is the number of earlier launches. The first launch reads 0 and
            // stores 1, so the prompt appears when it reads 5, 10 and so on, which are the 6th,
            // 11th and later launches.
            int counter = app_preferences.getInt("counter", 0);
            final int RunEvery = 5;

            // The counter != 0 test keeps the very first launch, which reads 0, from prompting,
            // since 0 % 5 is also 0.
            if (counter != 0 && counter % RunEvery == 0) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.app_name);
                alert.setIcon(R.drawable.ic_launcher);
                alert.setMessage(getString(R.string.likeapp_text_message));

                // The positive button carries the cancel label and only closes the dialog.
                alert.setPositiveButton(getString(R.string.cancel_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                                // Canceled.
                            }
                        });

                // The negative button carries the like label and opens the store page.
                alert.setNegativeButton(getString(R.string.likeapp_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                String appName = getApplicationContext()
                                        .getPackageName();
                                try {
                                    // Tries the market: URI first; if no activity handles it, the
                                    // web store page is opened with the same package name.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + appName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id="
                                                    + appName)));
                                }

                            }
                        });
                alert.show();
            }

            // The count is written after the check, so each launch tests the number of launches
            // before it.
            SharedPreferences.Editor editor = app_preferences.edit();
            counter++;
            editor.putInt("counter", counter);
            // commit writes synchronously, so the new count is stored before the views are wired.
            editor.commit();

        } catch (Exception e) {
            // Skip
        }

        // This wiring comes after the catch-all block, so it runs even when reading or writing the
        // counter fails.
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

    public void sendMessage() {

        // Both checks run before deciding, so one click can show a bubble for each field; the post
        // starts only if the count stays zero.
        int numberOfError = 0;
        PasswordEditTextStr = passwordEditText.getText().toString();
        MessageEditTextStr = messageEditText.getText().toString();

        // A non-empty password of 1 to 8 characters fails, while an empty one passes and means no
        // passphrase: lengths 5 and 8 fail, 0 and 9 pass.
        if ((PasswordEditTextStr.length() > 0)
                && (PasswordEditTextStr.length() <= 8)) {
            showErrorBubble(getString(R.string.password_short_error),
                    R.id.password_error);
            numberOfError++;
        }

        // Restrict message size to below 2kb
        if ((messageEditText.getText() == null)
                || (MessageEditTextStr.length() == 0)
                || (MessageEditTextStr.length() >= 2048 /* 2 KB */)) {
            // Reached for an empty message or one of 2048 or more characters, so only 1 to 2047
            // characters pass.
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
            // characters.
            if (PasswordEditTextStr.length() >= 8) {
                showOkBubble(getString(R.string.password_valid),
                        R.id.password_error);
            }

            showOkBubble(getString(R.string.message_valid), R.id.message_error);
            OneTimeSecretPost otspost = new OneTimeSecretPost();
            // The task reads the field snapshots, not its params, so it is started without any.
            otspost.execute();
        }
    }

    /**
     * Uses the layout with the given id as a bubble slot: a hidden slot is made visible, and a
     * visible one is emptied first, so it holds a single bubble.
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
     * Hides and empties all three slots, including email_error, which nothing in this class fills.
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
     * Handles the slot as showErrorBubble does, but with the OK bubble layout.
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

    @Override
    public void onClick(View v) {

        // The send button is the only view registered with this listener, and the id check keeps
        // any other view from starting a send.
        if (v.getId() == R.id.send) {
            this.sendMessage();
        }
    }

    /**
     * Only non-blank text triggers the fade, so the clears in sendMessage leave the new OK bubbles
     * in place.
     */
    public void afterTextChanged(Editable s) {
        if (s.length() > 0 && !s.toString().trim().equals("")) {
            int ressource = 0;

            // Compares by identity, so any Editable other than the password field's own is handled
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

            // The listener is attached just after the fade-out starts. On its end the slot is
            // emptied and hidden, and the fade-in then plays on the hidden slot.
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

    /**
     * Runs for every edit in either field, so typing removes all bubbles before afterTextChanged
     * looks at the new text.
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        hideErrorBubble();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Posts the activity's stored message and password strings and returns null on every path.
     */
    public class OneTimeSecretPost extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute and dismissed in the finally block of doInBackground.
         */
        ProgressDialog progressDialog; // Progress dialog

        @Override
        protected void onPreExecute() {
            // Create a progress dialog
            progressDialog = ProgressDialog
                    .show(SecretEmail.this, getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_text),
                            true);
        }

        // Toasts have to be shown from the UI thread
        private void showConnectionError() {
            // A toast must be shown on the UI thread, so the error is posted there from the
            // background thread.
            SecretEmail.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SecretEmail.this, "Error connecting", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // The finally block dismisses the progress dialog however the request ends, including
            // an unchecked exception.
            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(
                        "https://onetimesecret.com/api/v1/share");

                // Capacity 2 covers the secret and the optional passphrase.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
                        2);

                // Builds an HTTP Basic Authorization value by Base64-encoding the account and key
                // joined by a colon; NO_WRAP keeps line breaks out of the header.
                String authorizationString = "Basic "
                        + Base64.encodeToString(

                        ("account@mail.example:"
                                + "YOUR_API_KEY")
                                .getBytes(), Base64.NO_WRAP);

                httpPost.setHeader("Authorization", authorizationString);

                // Reads the message that sendMessage stored before it cleared the view.
                nameValuePair.add(new BasicNameValuePair("secret",
                        SecretEmail.this.MessageEditTextStr));
                // An empty passphrase is left out of the form, so the share is created without
                // one.
                if (PasswordEditTextStr.length() > 0)
                    nameValuePair.add(new BasicNameValuePair("passphrase",
                            SecretEmail.this.PasswordEditTextStr));
                try {
                    // The form is URL-encoded as UTF-8; if that encoding throws, the exception is
                    // only printed and the request is sent with no entity.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    HttpResponse response = httpClient.execute(httpPost);
                    String ResponseBody = EntityUtils.toString(response
                            .getEntity());
                    try {
                        // getString throws JSONException when secret_key or passphrase_required is
                        // missing, so such a response skips the share and shows the connection
                        // toast.
                        JSONObject jObject = new JSONObject(ResponseBody);
                        String SecretKey = jObject.getString("secret_key");
                        String PasswordEntered = jObject
                                .getString("passphrase_required");
                        String MessageBody = "";
                        System.out.println(PasswordEntered);
                        // The flag is read as a string and compared with "true" to choose the
                        // share text that mentions a passphrase.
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
                                + SecretKey
                                + "\n\n\n"
                                + getString(R.string.visit_app)
                                + "\nhttp://play.google.com/store/apps/details?id="
                                + getApplicationContext().getPackageName()
                                + "\n\n" + getString(R.string.powered_by_ots));
                        emailIntent.setType("text/plain");
                        // Send Email
                        SecretEmail.this.startActivity(emailIntent);
                    } catch (JSONException e) {
                        showConnectionError();
                        e.printStackTrace();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    // Protocol and I/O failures, like JSON failures, end in the same "Error
                    // connecting" toast.
                    showConnectionError();
                } catch (IOException e) {
                    showConnectionError();
                    e.printStackTrace();
                }
                // Reached after success and after each caught failure, and releases the client's
                // connections before the dialog is dismissed.
                httpClient.getConnectionManager().shutdown();

            } finally {

                progressDialog.dismiss(); // Dismiss progress dialog
            }

            return null;
        }

        protected void onPostExecute() {
            super.onPostExecute("");
            progressDialog.dismiss(); // Dismiss progress dialog
        }

    }

}
