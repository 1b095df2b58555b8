/*
 * Placement offers only CONTENT, the one value that AdLoader.loadAd can be given here.
 */
package com.alvario.Pac;

/**
 * Stand-in for the ad service's options: where an ad would be placed.
 */
public final class AdOptions
{
	public enum Placement
	{
		CONTENT
	}
}
