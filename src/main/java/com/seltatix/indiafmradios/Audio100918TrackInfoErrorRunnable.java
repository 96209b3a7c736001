/*
 * Closes dialog 3 on its Audio100918 owner and tells the user, through a long toast, that track
 * info could not be retrieved.
 */
package com.seltatix.indiafmradios;

final class Audio100918TrackInfoErrorRunnable implements Runnable
{
	private final Audio100918 outer;
	
	Audio100918TrackInfoErrorRunnable(Audio100918 outer)
	{
		this.outer = outer;
	}
	
    @Override
    public final void run() {
    	// Dismisses dialog 3 and shows a toast instead of dialog 2. Track info fields stay
    	// unchanged.
    	outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
