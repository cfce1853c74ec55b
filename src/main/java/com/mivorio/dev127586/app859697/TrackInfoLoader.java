package com.mivorio.dev127586.app859697;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks (listener stats and file tags). The screens keep the running
 * task under this type so they can cancel it with {@code cancel(true)}; a cancelled task delivers
 * nothing.
 *
 * @param <P> what the task reads (a stream uri, an asset's file descriptor or a url)
 * @param <R> what it hands back
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
