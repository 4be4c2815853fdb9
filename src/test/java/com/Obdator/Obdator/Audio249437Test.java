/*
 * Runs ScreenTest's tests against Audio249437, replacing the asset info test because this screen
 * titles the dialog from the asset's tags. It adds a case where the stream server never answers
 * and the dialog still shows the row's own title and description.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		// The tags are set before the lookup, since the dialog is filled from what the asset
		// reports.
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Bell" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
		final View info = trackInfo( rowOfType( "asset" ) );
		assertEquals( "Evening Bell", text( info, R.id.title_text ) );
		assertEquals( "Obdator", text( info, R.id.artist_text ) );
		// No album tag was given, so the album section is hidden.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * A stream whose server does not answer still gets its info dialog: its title and description,
	 * without a Shoutcast section.
	 */
	@Test
	public void trackInfoOfAStreamThatDoesNotAnswer() throws Exception
	{
		final int stream = breakTheStream();
		final View info = trackInfo( stream );
		assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
		assertEquals( array( "track_descriptions" )[ stream ], text( info, R.id.description_text ) );
		// The title and description both come from the row's arrays when the server is silent.
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}
}
