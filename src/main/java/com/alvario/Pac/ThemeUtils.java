/*
 * Theme lookups go through a TypedValue or a one-attribute TypedArray, and each TypedArray is
 * recycled before the method returns.
 */
package com.alvario.Pac;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttributeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs false, resolveAttribute leaves a reference unresolved, so data holds
		// the referenced resource id. A literal colour or dimension in the theme gives 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
			return value.data;
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		// Each call returns a new wrapper; the theme of the base context is not changed.
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context)
	{
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryTextColor(Context context, int fallback)
	{
		// Styled attributes come from the context's theme; fallback is returned when the attribute
		// gives no colour.
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}

	/**
	 * The colour a theme attribute resolves to, or -1 when it is not set.
	 */
	public static int getAttributeColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// Every obtainStyledAttributes must be followed by recycle, so the array is released
		// before the method returns.
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}
}
