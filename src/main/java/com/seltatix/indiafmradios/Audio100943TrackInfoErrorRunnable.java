/*
 * Runs when a track info lookup fails: it closes dialog 3 and shows a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100943TrackInfoErrorRunnable implements Runnable
{
	final Audio100943 owner;

	Audio100943TrackInfoErrorRunnable(Audio100943 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Track info fields are left unchanged; only the toast is shown.
		owner.removeDialog(3);
		// Dialog 2 is not opened on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
