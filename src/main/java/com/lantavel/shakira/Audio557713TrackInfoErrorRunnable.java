/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557713TrackInfoErrorRunnable
	implements Runnable
{
	final Audio557713 audio;

	Audio557713TrackInfoErrorRunnable(final Audio557713 parent)
	{
		audio = parent;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
