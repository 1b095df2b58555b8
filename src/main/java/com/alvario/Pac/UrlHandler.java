/*
 * Static helpers for URLs that the WebView should not load itself.
 */
package com.alvario.Pac;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens URLs outside the WebView: "intent:" URLs, which name the app that takes them, and any URL
 * in the app that views it.
 */
public final class UrlHandler
{
	private UrlHandler()
	{
	}

	public static boolean isSupported(String url)
	{
		// The prefix test is case-sensitive; only URLs starting with intent: are passed to handle.
		return url != null && url.startsWith("intent:");
	}

	/**
	 * Starts what an "intent:" URL names; false when it names nothing that can be started.
	 */
	public static boolean handle(Activity activity, String url)
	{
		try
		{
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			// BROWSABLE limits the match to activities that accept links. Clearing the component
			// keeps the URL from naming one activity directly, so the system resolves the intent.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			activity.startActivity(intent);
			return true;
		}
		catch (URISyntaxException | ActivityNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Opens the URL in the app that views it; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is required when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
