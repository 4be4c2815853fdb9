/*
 * Robolectric tests for the Audio249492 screen's track info. Artist and album tags set on the
 * asset must appear in the info view. A broken stream, a broken asset and a lookup with no track
 * must each end in a known state. ScreenTest helpers break a source, pick a menu entry or open the
 * info view, and the results are read from toasts and the shadow's dialogs.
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
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249492Test extends ScreenTest
{
	public Audio249492Test()
	{
		super( Audio249492.class );
	}

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Weather" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sundays" );
		final View info = trackInfo( rowOfType( "asset" ) );
		assertEquals( "The Weather", text( info, R.id.artist_text ) );
		assertEquals( "Sundays", text( info, R.id.album_text ) );
		// Only artist and album were tagged, so the year field must be hidden.
		assertEquals( View.GONE, info.findViewById( R.id.year_text ).getVisibility() );
	}

	/**
	 * A stream whose server does not answer still gets its info window, without the Shoutcast
	 * section; an asset that cannot be opened, and a lookup with no track, end in the screen's
	 * message, with the progress dialog gone.
	 */
	@Test
	public void trackInfoFailures() throws Exception
	{
		final int stream = breakTheStream();
		final View info = trackInfo( stream );
		assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
		// The stream's info dialog is dismissed so the failures below are judged without it still
		// showing.
		ShadowDialog.getLatestDialog().dismiss();

		pickFromTrackMenu( breakTheAsset(), TRACK_INFO );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		// The toast alone is not enough: the dialog with id 3 must also be gone once the failure
		// is reported.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );

		// Cleared so the next assertion can only see a toast raised by the call below, not the one
		// left over from the broken asset.
		ShadowToast.reset();
		screen.showDialog( 3 );
		// The condition already holds, so this call only gives host.runUntil its turn to run what
		// showDialog queued before the toast is read.
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}
}
