/*
 * Passes the result of a Shoutcast metadata download for one item to the activity: success shows
 * the item's track info with the metadata, and codes -3 and -1 store the returned HTML on the
 * activity.
 */
package com.Obdator.Obdator;

final class Audio249489$16
  implements ShoutcastMetadataDownloader.DownloadListener
{
  final Audio249489 activity;
  final AudioItem item;

  Audio249489$16(Audio249489 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onDownloadFailed(String html, int code)
  {
    // only these failure codes keep the received content
    switch (code)
    {
    case -3: 
    case -1: 
      this.activity.lastFailedHtml = html;
      break;
    default: 
      break;
    }
  }
}
