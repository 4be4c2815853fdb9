package com.Obdator.Obdator;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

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

		try
		{
			addException( DataSource.toDataSource( "the asset" ), new IllegalArgumentException() );
			pickFromTrackMenu( asset, TRACK_INFO );
			View info = infoDialog();
			assertEquals( array( "track_titles" )[ asset ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
			screen.removeDialog( 2 );

			DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "the tagged asset" );
			addMetadata( "the tagged asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Vesper Bell" );
			addMetadata( "the tagged asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
			pickFromTrackMenu( asset, TRACK_INFO );
			info = infoDialog();
			assertEquals( "Vesper Bell", ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "Obdator", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
			assertEquals( View.VISIBLE, info.findViewById( R.id.artist_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * Sharing a track on the network gives its address after its title.
	 */
	@Test
	public void sharingTheLiveStreamGivesItsAddress() throws Exception
	{
		final int stream = rowOfType( "stream" );
		pickFromTrackMenu( stream, SHARE );
		final String text = shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT );
		assertTrue( text, text.contains( array( "track_titles" )[ stream ] + " " + array( "track_files" )[ stream ] ) );
	}
}
