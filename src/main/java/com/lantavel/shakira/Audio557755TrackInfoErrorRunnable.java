/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info message in a long toast
 * instead of the dialog.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557755TrackInfoErrorRunnable implements Runnable {

	final Audio557755 owner;

	Audio557755TrackInfoErrorRunnable(final Audio557755 playerActivity1) {
		owner = playerActivity1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1 /* Toast.LENGTH_LONG */).show();
	}
};
