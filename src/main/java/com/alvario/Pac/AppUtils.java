/*
 * Reads app-wide values: the theme's accent colour through ThemeUtils, and the app's label from
 * the package manager.
 */
package com.alvario.Pac;

import android.content.Context;

public final class AppUtils
{
	private AppUtils()
	{
	}

	public static int getAccentColor(Context context)
	{
		return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
	}

	/**
	 * The app's label. The colour is what callers have at hand; the label is plain text.
	 */
	public static String getAppName(Context context, int color)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
