package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100908TrackInfoErrorRunnable implements Runnable
{
	final Audio100908 audio;

	Audio100908TrackInfoErrorRunnable(Audio100908 audio)
	{
	  this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
	  this.audio.removeDialog(3);
	  // A duration of 1 is Toast.LENGTH_LONG.
	  Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
