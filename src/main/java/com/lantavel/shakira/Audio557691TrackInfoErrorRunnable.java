/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557691TrackInfoErrorRunnable
implements Runnable {
    final Audio557691 owner;
    Audio557691TrackInfoErrorRunnable(Audio557691 parent) {
        this.owner = parent;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
