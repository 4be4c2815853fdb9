package com.Obdator.Obdator;

final class Audio249572$16 implements MetadataFetchTask.ResultListener {
		private final Audio249572 activity;
		private final AudioItem item;
		
		Audio249572$16(Audio249572 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(StreamMetadata result) {
			Audio249572.showTrackInfo(activity, item, result);
		}
		
		@Override
		public final void onError(String reason, int errorCode) {
			// Only codes -3 and -1 keep the reason text. All other codes are ignored.
			switch (errorCode) {
				// for these error codes the reason text is kept:
				case -3:
				case -1:
					activity.lastBadHtml = reason;
					break;
					
				default:
					// otherwise, for any other error, we don't do anything here
					break;
			}
			
			return;
		}
	};
