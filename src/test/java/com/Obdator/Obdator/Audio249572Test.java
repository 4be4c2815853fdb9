/*
 * Robolectric tests for the Audio249572 screen's track info, using the same ScreenTest helpers as
 * the other screen tests. Asset tags set before the lookup must fill artist and year but leave the
 * row's own title in place. An asset that cannot be opened, and a lookup started with no track,
 * must end in the screen's unable-to-get-info message. A stream answering without a status page
 * must be looked up only once.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith( RobolectricTestRunner.class )
public class Audio249572Test extends ScreenTest
{
	public Audio249572Test()
	{
		super( Audio249572.class );
	}

	/**
	 * The asset's tags, read from its asset file descriptor, fill artist and year; the title stays
	 * the row's.
	 */
	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		// A title tag is set too, to show that it does not replace the row's title in the dialog.
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Chimes in the wind" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Porch" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );
		final int row = rowOfType( "asset" );
		final View info = trackInfo( row );
		assertEquals( array( "track_titles" )[ row ], text( info, R.id.title_text ) );
		assertEquals( "Porch", text( info, R.id.artist_text ) );
		assertEquals( "2026", text( info, R.id.year_text ) );
		// Album was never tagged, so its field must be hidden.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * An asset that cannot be opened, and a lookup with no track, end in the screen's message with
	 * no info dialog.
	 */
	@Test
	public void trackInfoFailuresEndInItsMessage() throws Exception
	{
		pickFromTrackMenu( breakTheAsset(), TRACK_INFO );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		// A latest dialog may still exist, but it must not hold the info layout's title field.
		assertNull( "no info dialog", ShadowDialog.getLatestDialog().findViewById( R.id.title_text ) );

		ShadowToast.reset();
		// Showing dialog 3 directly, with no track picked from the menu, must end in the same
		// message.
		screen.showDialog( 3 );
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}

	/**
	 * A stream whose server answers with no status page is remembered: its info then shows without
	 * the Shoutcast section, and the server is not asked again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		// The helper's result must be 1: two lookups of the same stream reach its server only
		// once.
		assertEquals( 1, askedForTwoLookUpsWithoutStatus() );
	}
}
