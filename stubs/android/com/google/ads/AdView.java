/*
 * Stand-in for an ad SDK's banner: no ad network is reached, it shows a plain box that says it is
 * an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 213, 79));
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}
}
