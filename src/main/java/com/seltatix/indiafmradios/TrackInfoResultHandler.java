package com.seltatix.indiafmradios;

	final class TrackInfoResultHandler implements StreamInfoTask2.ResultListener
	{
		final Audio100954 owner;
		final AudioItem item;

		TrackInfoResultHandler(Audio100954 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			owner.showTrackInfo(item, trackInfo);
		}

		/**
		 * Other severities are ignored, so any earlier lastBadHtml is left as it was.
		 */
		@Override
		public final void onError(String errorMessage, int errorSeverity)
		{
			// Only these two severity codes keep the message
			if (errorSeverity == -3
					|| errorSeverity == -1) {
				owner.lastBadHtml = errorMessage;
			}
		}					
	}
