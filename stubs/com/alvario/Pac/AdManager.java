/*
 * The class is static-only behind a private constructor; loadContentAd and refreshAds have empty
 * bodies, so both return at once whatever they are given.
 */
package com.alvario.Pac;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ads, and the ad layout stays empty.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refreshAds()
	{
	}
}
