/*
 * Closes dialog 3 on the owner and pops a long toast with the unable_to_get_track_info string
 * instead of the track info dialog.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557742TrackInfoErrorRunnable
        implements Runnable
{
    final Audio557742 owner;

    Audio557742TrackInfoErrorRunnable(Audio557742 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.lantavel.shakira.R.string.unable_to_get_track_info, 1).show();
    }
}
