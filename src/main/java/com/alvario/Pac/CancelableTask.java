/*
 * AsyncTask's own cancel(boolean) satisfies this method, as in AssetDescriptorTask.
 */
package com.alvario.Pac;

/**
 * A background task that can be stopped before it calls back.
 */
public interface CancelableTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
