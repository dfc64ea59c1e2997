package com.car.insurance.music.kenny.g;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. A screen keeps its running lookup
 * in one field of this type, so it can cancel it whatever kind of lookup it is. Every lookup
 * reports to its callback from onPostExecute, on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
