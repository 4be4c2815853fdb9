package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249491Test extends ScreenTest
{
	public Audio249491Test()
	{
		super( Audio249491.class );
	}

	/**
	 * The asset's info keeps its row's title and description; its tags fill artist, album and year.
	 */
	@Test
	public void theAssetsTagsFillItsInfo() throws Exception
	{
		// The host's part: the asset as the retriever reads it carries these tags.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );

		try
		{
			final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249491/playlist_729219_591227_249491/foghorn.ogg" );
			final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );

			final int row = rowOfType( "asset" );
			pickFromTrackMenu( row, TRACK_INFO );
			final View info = infoDialog();
			assertEquals( array( "track_titles" )[ row ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( array( "track_descriptions" )[ row ], ( ( TextView )info.findViewById( R.id.description_text ) ).getText().toString() );
			assertEquals( "Obdator", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
			assertEquals( "2026", ( ( TextView )info.findViewById( R.id.year_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * Only a pause blinks the time: while playing it stays shown.
	 */
	@Test
	public void theTimeIsSteadyWhilePlaying() throws Exception
	{
		tracks().findViewHolderForAdapterPosition( rowOfType( "asset" ) ).itemView.performClick();
		host.runUntil( host.service( AudioService.class )::isPlaying );
		final View time = screen.findViewById( R.id.time_current );

		for ( int tick = 0; tick < 3; tick++ )
		{
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
			assertEquals( View.VISIBLE, time.getVisibility() );
		}
	}
}
