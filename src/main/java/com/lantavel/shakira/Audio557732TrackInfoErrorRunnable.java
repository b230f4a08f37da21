/*
 * Closes dialog 3 on the owner screen and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557732TrackInfoErrorRunnable implements Runnable {
	
	final Audio557732 activity;
	
	Audio557732TrackInfoErrorRunnable(Audio557732 audio557732) {
		activity = audio557732;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
