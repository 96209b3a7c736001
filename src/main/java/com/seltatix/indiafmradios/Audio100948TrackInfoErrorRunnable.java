/*
 * Ends a failed track info lookup on an Audio100948 activity by closing dialog 3 and showing a
 * long unable_to_get_track_info toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100948TrackInfoErrorRunnable
	implements Runnable
{
	final Audio100948 activity;
	
	Audio100948TrackInfoErrorRunnable(Audio100948 audio)
	{
		this.activity = audio;
	}
	
	@Override
	public void run()
	{
		// The wait dialog is removed first.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
