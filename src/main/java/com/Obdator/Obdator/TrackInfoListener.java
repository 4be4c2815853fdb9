/*
 * The one callback through which a tag lookup passes its result, which may be null, to a screen.
 */
package com.Obdator.Obdator;

/**
 * Gets an asset's or a file's tags from AssetMetadataTask or FileMetadataTask, on the main thread.
 * The tags are null when the source could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo( TrackInfo trackInfo );
}
