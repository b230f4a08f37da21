/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557775TrackInfoErrorRunnable implements Runnable {
  final Audio557775 outer;

  Audio557775TrackInfoErrorRunnable(Audio557775 audio) {
    this.outer = audio;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
