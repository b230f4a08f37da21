package com.lantavel.shakira;

import android.os.AsyncTask;

/**
 * A background task that gets what is known of a track; the album screens hold the one running to cancel it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object>
{}
