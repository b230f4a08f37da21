/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.lantavel.shakira;

import android.widget.Toast;

final class Audio557696TrackInfoErrorRunnable implements Runnable
{
	final Audio557696 owner;

	Audio557696TrackInfoErrorRunnable(final Audio557696 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
