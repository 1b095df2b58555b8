/*
 * Parses a statistics page into six integers and a song title, and keeps one shared EMPTY instance
 * for when there are no statistics.
 */
package com.alvario.Pac;

/**
 * A live stream's statistics, as its server's 7.html page gives them: "current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastStats
{
	/**
	 * Every caller shares this instance and its fields are public and mutable, so changing them
	 * would change them for everyone.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one instance that stands for no statistics.
	 */
	public static ShoutcastStats empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a 7.html page; throws NumberFormatException when it is not one.
	 */
	static ShoutcastStats parse(String html)
	{
		// Removes every tag, across line breaks because of (?s), leaving the comma list.
		// "<html><body>5,1,10,100,4,128,Band - Song</body></html>" becomes "5,1,10,100,4,128,Band
		// - Song".
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title: "...,128,Band, Live" gives the title
		// "Band, Live".
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
			throw new NumberFormatException("Not a statistics page: " + body);
		ShoutcastStats stats = new ShoutcastStats();
		// A field that is not a whole number throws NumberFormatException, as a list that is too
		// short does above.
		stats.currentListeners = Integer.parseInt(fields[0].trim());
		stats.status = Integer.parseInt(fields[1].trim());
		stats.peakListeners = Integer.parseInt(fields[2].trim());
		stats.maxListeners = Integer.parseInt(fields[3].trim());
		stats.uniqueListeners = Integer.parseInt(fields[4].trim());
		stats.bitrate = Integer.parseInt(fields[5].trim());
		stats.songTitle = fields[6].trim();
		return stats;
	}
}
