package com.rennera.secretemail.bubble;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message bubble shown under a field: the given layout, whose root is a TextView, holding the
 * message.
 */
public class Bubble extends FrameLayout {

	public Bubble(Context context, int layout, String msg) {
		super(context);
		// Attaching to this with true makes the inflated root child 0, the TextView cast next.
		LayoutInflater.from(context).inflate(layout, this, true);
		((TextView) getChildAt(0)).setText(msg);
	}
}
