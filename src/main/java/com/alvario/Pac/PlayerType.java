/*
 * Holds the two play modes; PodcastPreferences reads the chosen one, STREAM by default.
 */
package com.alvario.Pac;

/**
 * How tracks are played: streamed from their source, or from the audio cache once downloaded.
 */
public enum PlayerType
{
	STREAM,
	CACHE
}
