/*
 * Tests two things on Audio249475. If reading the asset's tags fails, the info dialog falls back
 * to the row title and shows no artist; once the asset has tags, they fill the dialog. Sharing the
 * live stream puts its address right after its title.
 */
package com.Obdator.Obdator;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;

@RunWith( RobolectricTestRunner.class )
public class Audio249475Test extends ScreenTest
{
	public Audio249475Test()
	{
		super( Audio249475.class );
	}

	/**
	 * The asset's own title tag, when it has one, titles the info dialog; tags that can't be read
	 * leave the list's title and no artist.
	 */
	@Test
	public void theAssetsOwnTagsFillTheInfoDialog() throws Exception
	{
		final int asset = rowOfType( "asset" );
		// The screen opens the asset itself: every descriptor goes by one name here.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "the asset" );
		// Every read of that one name throws, so the asset's tags cannot be read.
		addException( DataSource.toDataSource( "the asset" ), new IllegalArgumentException() );
		View info = trackInfo( asset );
		assertEquals( array( "track_titles" )[ asset ], text( info, R.id.title_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
		// The first dialog is dropped so the second lookup builds one from the new tags and does
		// not reuse the old view.
		screen.removeDialog( 2 );

		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Vesper Bell" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
		info = trackInfo( asset );
		assertEquals( "Vesper Bell", text( info, R.id.title_text ) );
		assertEquals( "Obdator", text( info, R.id.artist_text ) );
		// Checks that the artist section is shown, not just that it holds the text.
		assertEquals( View.VISIBLE, info.findViewById( R.id.artist_text ).getVisibility() );
	}

	/**
	 * Sharing a track on the network gives its address after its title.
	 */
	@Test
	public void sharingTheLiveStreamGivesItsAddress() throws Exception
	{
		final int stream = rowOfType( "stream" );
		final String text = shareFromTrackMenu( stream ).getStringExtra( Intent.EXTRA_TEXT );
		// One space separates the title from the stream's entry in track_files; contains allows
		// other text around them.
		assertTrue( text, text.contains( array( "track_titles" )[ stream ] + " " + array( "track_files" )[ stream ] ) );
	}
}
