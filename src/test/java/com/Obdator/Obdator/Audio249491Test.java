/*
 * Robolectric tests drive the Audio249491 screen through ScreenTest's helpers. One test tags the
 * bundled asset with metadata, opens that row's track info and compares the shown fields. The
 * other starts playback and steps the main looper to watch the current-time view.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );
		// The row index is used twice: to open that row's info, and to pick the expected title and
		// description from the same position in the string arrays.
		final int row = rowOfType( "asset" );
		final View info = trackInfo( row );
		assertEquals( array( "track_titles" )[ row ], text( info, R.id.title_text ) );
		assertEquals( array( "track_descriptions" )[ row ], text( info, R.id.description_text ) );
		assertEquals( "Obdator", text( info, R.id.artist_text ) );
		assertEquals( "2026", text( info, R.id.year_text ) );
		// No album tag was set, so the album field must be hidden rather than shown empty.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * Only a pause blinks the time: while playing it stays shown.
	 */
	@Test
	public void theTimeIsSteadyWhilePlaying() throws Exception
	{
		tracks().findViewHolderForAdapterPosition( rowOfType( "asset" ) ).itemView.performClick();
		// The checks below start only once the service itself reports playing.
		host.runUntil( host.service( AudioService.class )::isPlaying );
		final View time = screen.findViewById( R.id.time_current );

		// Three half-second steps cover a second and a half of main-looper time, and the view must
		// be visible after every step.
		for ( int tick = 0; tick < 3; tick++ )
		{
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
			assertEquals( View.VISIBLE, time.getVisibility() );
		}
	}
}
