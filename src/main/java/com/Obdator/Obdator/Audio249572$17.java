/*
 * Callback for track info: it closes dialog 3 and fills the activity's track-info fields from the
 * result and the item, using blanks when the result is null. It then populates and resets the
 * activity's display state and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249572$17 implements InfoCallback {
		private final Audio249572 activity;
		private final AudioItem item;
		
		Audio249572$17(Audio249572 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo result) {
			activity.removeDialog(3);
			
			Audio249572.hideRefreshAction(activity);
			
			activity.trackInfoTitle = item.title;
			
			// A null result still shows the dialog, with empty artist, album and year.
			if (result != null) {
				activity.trackInfoArtist = result.artist;
				activity.trackInfoAlbum = result.album;
				activity.trackInfoYear = result.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			
			Audio249572.populateTrackInfo(activity);
			activity.showingTrackInfo = true;
			
			Audio249572.resetTrackInfoState(activity);
			
			activity.showDialog(2);
			
			return;
		}
	};
