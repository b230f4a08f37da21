/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(final Audio557780 app) {
        this.audio = app;
    }
    
    final Audio557780 audio;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
