/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string in a long toast.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557761TrackInfoErrorRunnable implements Runnable {
	final Audio557761 owner;

	Audio557761TrackInfoErrorRunnable(Audio557761 par1) {
		owner = par1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
