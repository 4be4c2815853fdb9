/*
 * Robolectric tests for the Audio249571 screen. They cover four things: a stream without a status
 * page is looked up once, asset tags fill the info dialog, an asset that cannot be opened still
 * gets a dialog with its row's text, and the share text of a remote episode is built from its tags
 * and uri. The stream check is delegated to the inherited askedForTwoLookUpsWithoutStatus helper,
 * whose result must be 1.
 */
package com.Obdator.Obdator;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249571Test extends ScreenTest
{
	public Audio249571Test()
	{
		super( Audio249571.class );
	}

	/**
	 * A stream whose server answers with no status page is remembered by its uri: its track info
	 * then shows without the Shoutcast section, and the server is not asked again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		assertEquals( 1, askedForTwoLookUpsWithoutStatus() );
	}

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );
		// The title comes from the row's array entry, not from a tag; album and year come from the
		// tags set just above.
		final int row = rowOfType( "asset" );
		final View info = trackInfo( row );
		assertEquals( array( "track_titles" )[ row ], text( info, R.id.title_text ) );
		assertEquals( "Weather", text( info, R.id.album_text ) );
		assertEquals( "2026", text( info, R.id.year_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
	}

	/**
	 * An asset that cannot be opened still gets its info dialog, with its title and description
	 * and no tags.
	 */
	@Test
	public void trackInfoWhenTheAssetCannotBeOpened() throws Exception
	{
		// breakTheAsset returns the index of the row it broke, so the expected texts are read at
		// that same index.
		final int asset = breakTheAsset();
		final View info = trackInfo( asset );
		assertEquals( array( "track_titles" )[ asset ], text( info, R.id.title_text ) );
		assertEquals( array( "track_descriptions" )[ asset ], text( info, R.id.description_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
	}

	/**
	 * A track's share text names its artist, album and year in that order, and a remote track's
	 * uri.
	 */
	@Test
	public void sharingAnEpisodeNamesItsArtistAlbumYearAndUri() throws Exception
	{
		// Rows are read only once managerStatus() reads SAVED, so the episode row is looked up by
		// its title after that point.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final Intent share = shareFromTrackMenu( rowTitles().indexOf( "Episode 2: A" ) );
		// The expected text is the title, then artist, album and year in brackets separated by
		// commas, then the uri.
		assertEquals( "Listening to Episode 2: A (Stand-in, Stand-in Podcast, 2024) http://localhost:8001/episode2.ogg", share.getStringExtra( Intent.EXTRA_TEXT ) );
	}
}
