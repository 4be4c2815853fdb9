/*
 * Runs ScreenTest's tests against Audio249489 with the asset info test replaced, and covers the
 * progress dialog's lifecycle. Two lookups in a row must both show, because each removes its
 * progress dialog. A silent stream or an unopenable asset must end in the unable_to_get_track_info
 * toast and not an info dialog. A stream without a status page must be asked only once.
 */
package com.Obdator.Obdator;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249489Test extends ScreenTest
{
	public Audio249489Test()
	{
		super( Audio249489.class );
	}

	/**
	 * This screen titles an asset's info by the asset's own tags, not by its row.
	 */
	@Override
	@Test
	public void trackInfoOfTheAsset() throws Exception
	{
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Fog Signal" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
		final View info = trackInfo( rowOfType( "asset" ) );
		assertEquals( "Fog Signal", text( info, R.id.title_text ) );
		assertEquals( "Obdator", text( info, R.id.artist_text ) );
		// No album tag was set, so that section is hidden.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * Each look-up of an asset or an episode removes its progress dialog, so the next one shows.
	 */
	@Test
	public void twoLookUpsOfAnAssetAndAnEpisodeEachShowTheirInfo() throws Exception
	{
		// Waits until the manager reports SAVED before the rows are used.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Fog Signal" );
		assertEquals( "Fog Signal", text( trackInfo( rowOfType( "asset" ) ), R.id.title_text ) );
		// Dismissed so the next lookup's dialog is the one that shows.
		ShadowDialog.getLatestDialog().dismiss();
		// The host shows the same info dialog again without preparing it anew, so only its showing
		// is checked.
		assertTrue( trackInfo( rowTitles().indexOf( "Episode 2: A" ) ).isShown() );
		// Dialog 3 is gone after the lookups, as each lookup removes it when done.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}

	/**
	 * A stream whose server does not answer, and an asset that cannot be opened, end in the
	 * screen's message instead of an info dialog.
	 */
	@Test
	public void aLookupThatFailsEndsInTheMessage() throws Exception
	{
		// Waits for SAVED, as the other lookup test does, before the rows are broken.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final String message = screen.getString( R.string.unable_to_get_track_info );

		// Each row is broken just before its round, and both rounds go through the same checks.
		for ( int row : new int[] { breakTheStream(), breakTheAsset() } )
		{
			// Reset so that the wait below can only be ended by this round's toast.
			ShadowToast.reset();
			pickFromTrackMenu( row, TRACK_INFO );
			// The progress dialog is remembered so the check below can compare it with the latest
			// dialog.
			final Dialog progress = ShadowDialog.getLatestDialog();
			// Runs until the failure message appears, the only sign that the lookup has ended.
			host.runUntil( () -> message.equals( ShadowToast.getTextOfLatestToast() ) );
			// The progress dialog is removed (the host's removeDialog only forgets it), and no info
			// dialog follows.
			assertNull( shadowOf( screen ).getDialogById( 3 ) );
			// The latest dialog is still the progress dialog, so nothing was shown after it.
			assertEquals( progress, ShadowDialog.getLatestDialog() );
		}
	}

	/**
	 * A stream whose server answers with no status page is remembered: its info shows without the
	 * Shoutcast section, and the server is not asked again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		// Two lookups and one server request: the result was remembered.
		assertEquals( 1, askedForTwoLookUpsWithoutStatus() );
	}
}
