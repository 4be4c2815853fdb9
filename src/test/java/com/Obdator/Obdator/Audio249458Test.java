/*
 * Tests three things on Audio249458: the share text of an episode, the asset's tags in the info
 * dialog, and the failures. An unopenable asset still shows its row title and description but no
 * tags. Showing dialog 3 with no track picked ends in the unable_to_get_track_info toast.
 */
package com.Obdator.Obdator;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249458Test extends ScreenTest
{
	public Audio249458Test()
	{
		super( Audio249458.class );
	}

	/**
	 * A track's share text names its artist, album and year in that order, and a remote track's
	 * uri.
	 */
	@Test
	public void sharingAnEpisodeNamesItsArtistAlbumYearAndUri() throws Exception
	{
		// The row is found by its title, so the test does not depend on the row order.
		final Intent share = shareFromTrackMenu( rowTitles().indexOf( "Episode 2: A" ) );
		// The expected text fixes the layout: title, then artist, album and year in parentheses
		// separated by commas, then a space and the uri.
		assertEquals( "Listening to Episode 2: A (Stand-in, Stand-in Podcast, 2024) http://localhost:8001/episode2.ogg", share.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		// Only artist and year are tagged, leaving album unset.
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringer" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );
		final View info = trackInfo( rowOfType( "asset" ) );
		assertEquals( "Bell ringer", text( info, R.id.artist_text ) );
		assertEquals( "2026", text( info, R.id.year_text ) );
		// The untagged album leaves its section hidden.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * An asset that cannot be opened still gets its info window, with its title and description
	 * and no tags; with no track to look up, the screen says it could not get the info.
	 */
	@Test
	public void trackInfoFailures() throws Exception
	{
		final int asset = breakTheAsset();
		final View info = trackInfo( asset );
		assertEquals( array( "track_titles" )[ asset ], text( info, R.id.title_text ) );
		assertEquals( array( "track_descriptions" )[ asset ], text( info, R.id.description_text ) );
		// No tags were read, so the artist section is hidden.
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );

		// Dialog 3 is shown directly, without any track being picked first.
		screen.showDialog( 3 );
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}
}
