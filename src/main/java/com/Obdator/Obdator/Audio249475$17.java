/*
 * Fills the outer Audio249475's track info fields from a TrackInfo result for one item, using
 * empty strings when the result is null. It then redraws the views, removes dialog 3 and shows
 * dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249475$17 implements TrackInfoListener {
	
	final Audio249475 outer;
	final AudioItem item;
	
	Audio249475$17 (Audio249475 arg1, AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {

		outer.removeDialog(3);
		
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is cleared on this path even when ti is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// The menu is refreshed after showingTrackInfo becomes true, as on the Runnable path.
		outer.refreshTrackInfoMenu();
		outer.showDialog(2);

	}

}
