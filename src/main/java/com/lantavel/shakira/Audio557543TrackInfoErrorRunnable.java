/*
 * Runnable that closes progress dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557543TrackInfoErrorRunnable
  implements Runnable
{
  final Audio557543 audio;

  Audio557543TrackInfoErrorRunnable(Audio557543 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
