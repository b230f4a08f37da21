/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string in a long toast.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557765TrackInfoErrorRunnable implements Runnable {
	final Audio557765 activity;

	Audio557765TrackInfoErrorRunnable(Audio557765 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
