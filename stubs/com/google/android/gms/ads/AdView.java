/*
 * Stand-in for the ad SDK's AdView: a banner-sized placeholder that shows where the ad goes. It
 * loads no ad and reaches no ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFFFE082);
		setTextColor(0xFF000000);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * Loads nothing, unlike the SDK's AdView, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
