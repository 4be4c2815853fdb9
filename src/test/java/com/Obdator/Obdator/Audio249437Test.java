package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249437Test extends ScreenTest
{
	public Audio249437Test()
	{
		super( Audio249437.class );
	}

	/**
	 * This screen titles an asset's info by the asset's own tags, not by its row.
	 */
	@Override
	@Test
	public void trackInfoOfTheAsset() throws Exception
	{
		// The host's part: the asset as the retriever reads it carries these tags.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );

		try
		{
			final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249437/playlist_729219_591227_249437/bell.ogg" );
			final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Bell" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );

			pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
			final View info = infoDialog();
			assertEquals( "Evening Bell", ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "Obdator", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * A stream whose server does not answer still gets its info dialog: its title and description,
	 * without a Shoutcast section.
	 */
	@Test
	public void trackInfoOfAStreamThatDoesNotAnswer() throws Exception
	{
		final int stream = rowOfType( "stream" );
		host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:9/stream";
		pickFromTrackMenu( stream, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ stream ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( array( "track_descriptions" )[ stream ], ( ( TextView )info.findViewById( R.id.description_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}
}
