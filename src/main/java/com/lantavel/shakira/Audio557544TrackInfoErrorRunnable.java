/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows an error toast.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557544TrackInfoErrorRunnable
  implements Runnable
{
  final Audio557544 audio;

  Audio557544TrackInfoErrorRunnable(Audio557544 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
