/*
 * Receives the outcome of a StreamInfoTask2 request for one AudioItem. A result goes with the item
 * to Audio100908.showTrackInfo, and an error can record the returned html on the activity.
 */
package com.seltatix.indiafmradios;

final class Audio100908StreamResultListener implements StreamInfoTask2.ResultListener
{
	final Audio100908 audio;
	final AudioItem item;

	Audio100908StreamResultListener(Audio100908 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) 
	{
	  Audio100908.showTrackInfo(this.audio, this.item, trackInfo);
	} 
	
	@Override
	public final void onError(String html, int errorCode) 
	{
	  // Only codes -3 and -1 keep the returned html in lastBadHtml. Any other code leaves the
	  // earlier value.
	  if ((errorCode == -3) || (errorCode == -1))
	    this.audio.lastBadHtml = html;
	} 
}
