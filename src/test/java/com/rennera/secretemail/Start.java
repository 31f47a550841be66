/*
 * Launches the app's launcher activity under Robolectric and prints the views it shows. launch
 * reads the package's launch intent from the package manager, loads the activity class that intent
 * names, and drives it through its lifecycle to a visible window. The other tests use launch too,
 * so they start the same activity a device would. start prints the activity's name and title, then
 * walks the content view with print. print skips any hidden view together with its children,
 * indents two spaces per level, and shows each view's id name and its TextView text, or its hint
 * when the text is empty.
 */
package com.rennera.secretemail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: launches the activity of the manifest's
 * launcher entry and prints the views its screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().visible().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle()
				+ "), showing:");
		print(activity.findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		if (!view.isShown())
			return;
		String line = indent + view.getClass().getSimpleName();
		// Views without an id return -1, so only positive ids have a resource name to look up.
		if (view.getId() > 0)
			line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			line += " \"" + text.getText() + "\"" + (text.getText().length() == 0 ? " hint \""
					+ text.getHint() + "\"" : "");
		}
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
