package com.mivorio.dev706653.app1030015;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream status, asset and HTTP file tags), so a section keeps
 * the running one in a single field and cancels it with cancel(true). Each lookup works in the
 * background and hands its result to its callback on the main thread; a cancelled lookup hands
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
