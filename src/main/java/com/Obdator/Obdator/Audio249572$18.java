/*
 * Runnable that shows dialog 2 using only the item's title and description. It first closes dialog
 * 3, then blanks artist, album, year and shoutcast text before populating the activity's
 * track-info display.
 */
package com.Obdator.Obdator;

final class Audio249572$18 implements Runnable {
			private final Audio249572 activity;
			private final AudioItem item;
			
			Audio249572$18(Audio249572 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}
			
			@Override
			public final void run() {
				activity.removeDialog(3);
				
				Audio249572.hideRefreshAction(activity);
				
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				
				Audio249572.populateTrackInfo(activity);
				activity.showingTrackInfo = true;
				Audio249572.resetTrackInfoState(activity);
				
				activity.showDialog(2);
			}
		};
