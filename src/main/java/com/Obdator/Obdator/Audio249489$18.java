/*
 * Shows the track-info dialog for one item with only its title and description, after removing
 * dialog 3 and hiding the refresh action; every other track-info field is cleared, in the same
 * order as the null-info path of the TrackInfoListener.
 */
package com.Obdator.Obdator;

final class Audio249489$18
  implements Runnable
{
  final Audio249489 activity;
  final AudioItem item;

  Audio249489$18(Audio249489 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideRefreshAction();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
