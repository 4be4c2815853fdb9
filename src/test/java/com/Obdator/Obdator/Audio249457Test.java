/*
 * Checks on Audio249457 that failed lookups still open the info dialog: a silent stream without
 * its status section, and an unopenable asset with its row title.
 */
package com.Obdator.Obdator;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249457Test extends ScreenTest
{
	public Audio249457Test()
	{
		super( Audio249457.class );
	}

	@Test
	public void aStreamThatDoesNotAnswerShowsItsInfoWithoutAStatus() throws Exception
	{
		// The stream's row title still heads the dialog, and the status section is hidden.
		final int stream = breakTheStream();
		final View info = trackInfo( stream );
		assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsItsInfo() throws Exception
	{
		// The title falls back to the row's own entry.
		final int asset = breakTheAsset();
		assertEquals( array( "track_titles" )[ asset ], text( trackInfo( asset ), R.id.title_text ) );
	}
}
