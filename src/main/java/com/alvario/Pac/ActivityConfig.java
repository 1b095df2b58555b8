/*
 * Derives a screen's numeric id from the digits at the end of its class's simple name.
 */
package com.alvario.Pac;

import android.content.Context;

public final class ActivityConfig
{
	private ActivityConfig()
	{
	}

	/**
	 * A screen's configuration id: the number its class name ends with (53207 for Facebook53207),
	 * or -1 when it has none.
	 */
	public static int getConfigId(Context context)
	{
		String name = context.getClass().getSimpleName();
		int start = name.length();
		// Walks back over trailing digits: "A12" stops at 1 and parses "12"; "Main" leaves start
		// at its length and gives -1; more digits than an int holds make parseInt throw.
		while (start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;
		return (start < name.length()) ? Integer.parseInt(name.substring(start)) : -1;
	}
}
