/*
 * Routes the outcome of a stream info request for one item back to Audio100918. A result goes with
 * the stored item to handleStreamInfo, and an error may record its text in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100918StreamResultListener implements StreamInfoTask2.ResultListener {
    private final Audio100918 outer;
	private final AudioItem item;
	
	Audio100918StreamResultListener(Audio100918 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackInfo info) {
        outer.handleStreamInfo(item, info);
    }
    
    @Override
    public final void onError(String s,int j){
        // Only codes -3 and -1 keep the text. All other error codes are ignored.
        if(j==-3 || j==-1)
                outer.lastBadHtml = s;
    }
}
