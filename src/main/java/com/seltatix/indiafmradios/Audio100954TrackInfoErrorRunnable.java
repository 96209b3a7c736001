/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; it needs only the
 * activity, not an item.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

	final class Audio100954TrackInfoErrorRunnable implements Runnable
	{
		final Audio100954 owner;

		Audio100954TrackInfoErrorRunnable(Audio100954 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			
			Toast.makeText(owner, 
					R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}				
	}
