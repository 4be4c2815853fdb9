/*
 * Shows the track info dialog for one item with only its title and description, clearing artist,
 * album, year and shoutcast. It takes the same steps as the TrackInfo callback given a null
 * result.
 */
package com.Obdator.Obdator;

final class Audio249475$18 implements Runnable {
	
	final Audio249475 outer;
	final AudioItem item;
	
	Audio249475$18 (Audio249475 arg1, AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void run() {
		
		// Shows the track info without any stream metadata.

		outer.removeDialog(3);
		
		outer.hideRefreshProgress();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoMenu();
		
		outer.showDialog(2);

	}

}
