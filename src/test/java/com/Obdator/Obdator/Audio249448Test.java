/*
 * Checks on Audio249448 that an asset's own title and artist tags fill the info dialog, with the
 * title tag taking the place of the row's title.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249448Test extends ScreenTest
{
	public Audio249448Test()
	{
		super( Audio249448.class );
	}

	/**
	 * An asset's title tag replaces the track's title in the info dialog; its other tags fill
	 * their sections.
	 */
	@Test
	public void trackInfoOfTheAssetShowsItsTags() throws Exception
	{
		// Tagging first means the lookup reads these values instead of the row's.
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell at Dusk" );
		tagTheAsset( MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Harbour" );
		final View info = trackInfo( rowOfType( "asset" ) );
		assertEquals( "Bell at Dusk", text( info, R.id.title_text ) );
		assertEquals( "The Harbour", text( info, R.id.artist_text ) );
	}
}
