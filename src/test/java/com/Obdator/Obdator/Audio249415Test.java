/*
 * Runs ScreenTest's inherited tests against Audio249415 and adds two failure cases for the track
 * info dialog: a stream whose status page cannot be had, and an asset that cannot be opened.
 */
package com.Obdator.Obdator;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249415Test extends ScreenTest
{
	public Audio249415Test()
	{
		super( Audio249415.class );
	}

	/**
	 * A stream whose status page can't be had shows its title alone, without the stream section.
	 */
	@Test
	public void trackInfoWhenTheStatusPageFails() throws Exception
	{
		// breakTheStream returns the row it broke, which then indexes track_titles.
		final int stream = breakTheStream();
		final View info = trackInfo( stream );
		assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
		// GONE, not merely empty text, is how the missing stream section shows.
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}

	/**
	 * An asset that can't be opened shows its title alone too, where the first screen shows a
	 * toast.
	 */
	@Test
	public void trackInfoWhenTheAssetCannotBeOpened() throws Exception
	{
		final int asset = breakTheAsset();
		final View info = trackInfo( asset );
		assertEquals( array( "track_titles" )[ asset ], text( info, R.id.title_text ) );
		// The description stays visible even though the asset could not be opened.
		assertEquals( View.VISIBLE, info.findViewById( R.id.description_text ).getVisibility() );
	}
}
