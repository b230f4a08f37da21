/*
 * Runnable that removes dialog 3 from Audio557541 and shows a long toast saying track info could
 * not be fetched.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557541$19 implements Runnable {
    final Audio557541 audio;

    Audio557541$19(Audio557541 audio) {
        this.audio = audio;
    }

	@Override
	public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
