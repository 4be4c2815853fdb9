/*
 * Reads a track's tags. doInBackground points a MediaMetadataRetriever at the descriptor's byte
 * range and builds a TrackInfo from it. onPostExecute then hands that result, which may be null,
 * to the listener.
 */
package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags. Executed with the asset's opened AssetFileDescriptor, which it closes;
 * the listener gets the tags, or null when the asset could not be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetMetadataTask( final TrackInfoListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground( final AssetFileDescriptor... descriptors )
	{
		final AssetFileDescriptor descriptor = descriptors[ 0 ];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The offset and length are needed because an asset descriptor can cover a larger file
			// with the asset as a slice of it.
			retriever.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
			return new TrackInfo( retriever );
		}
		catch ( final RuntimeException e )
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// Both run whether or not reading worked, so the descriptor is always closed once
				// the task finishes.
				retriever.release();
				descriptor.close();
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute( final TrackInfo trackInfo )
	{
		listener.onTrackInfo( trackInfo );
	}
}
