package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100948TrackInfoErrorRunnable
	implements Runnable
{
	final Audio100948 this$0;
	
	Audio100948TrackInfoErrorRunnable(Audio100948 audio)
	{
		this.this$0 = audio;
	}
	
	@Override
	public void run()
	{
		// The wait dialog is removed first.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
