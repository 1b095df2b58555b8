/*
 * Results and progress reach the listener as plain Objects, so implementations must check the
 * type, including for a returned exception.
 */
package com.alvario.Pac;

/**
 * What a background task calls on the main thread.
 */
public interface TaskCallbacks
{
	void onPostExecute(Object result);

	void onProgressUpdate(Object progress);
}
