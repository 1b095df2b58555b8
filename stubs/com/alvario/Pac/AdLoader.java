/*
 * The private constructor keeps the class static-only, and loadAd's empty body ignores its
 * activity, layout and placement.
 */
package com.alvario.Pac;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's loader: it loads no ad, and the ad layout stays empty.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdOptions.Placement placement)
	{
	}
}
