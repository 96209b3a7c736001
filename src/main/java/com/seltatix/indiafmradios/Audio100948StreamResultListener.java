/*
 * Forwards a StreamInfoTask2 lookup to an Audio100948 activity. A result goes to the static
 * onTrackInfoResult with the item this listener was built for. An error can leave its text in
 * lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100948StreamResultListener implements StreamInfoTask2.ResultListener
{
	final Audio100948 activity;
	final AudioItem item;
	
	Audio100948StreamResultListener(Audio100948 audio, AudioItem audioitem)
	{
		this.activity = audio;
		this.item = audioitem;
	}
	
	@Override
	public void onResult(TrackInfo trackinfo)
	{
		Audio100948.onTrackInfoResult(this.activity, this.item, trackinfo);
	}
	
	@Override
	public void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml. Other codes leave it unchanged.
		if (i == -3 || i == -1)
			this.activity.lastBadHtml = s;
	}
}
