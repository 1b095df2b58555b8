/*
 * Reads typed settings from the default shared preferences.
 */
package com.alvario.Pac;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The player type kept in the app's preferences under "player_type"; STREAM when none is.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		try
		{
			// A stored string that names no PlayerType falls back to STREAM instead of throwing.
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
