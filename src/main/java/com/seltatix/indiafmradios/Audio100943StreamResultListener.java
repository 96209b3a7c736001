/*
 * Stream info listener bound to one item on Audio100943. Results go, with that item, to the static
 * onTrackInfoResult. Errors can only leave their HTML in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100943StreamResultListener implements StreamInfoTask2.ResultListener
{
	final Audio100943 owner;
	final AudioItem item;

	Audio100943StreamResultListener (Audio100943 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		Audio100943.onTrackInfoResult(owner, item, trackInfo);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		// Only result codes -3 and -1 store the HTML. Any other code keeps the previous value.
		if (resultCode == -3 || resultCode == -1)
			owner.lastBadHtml = html;
	}
}
