/*
 * Checks on Audio249440 that a stream whose server serves no status page shows only its track, and
 * that the screen remembers this and asks that server just once.
 */
package com.Obdator.Obdator;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249440Test extends ScreenTest
{
	public Audio249440Test()
	{
		super( Audio249440.class );
	}

	/**
	 * A stream whose server answers with no status page shows the track alone, and the screen
	 * does not ask that server again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		final int stream = rowOfType( "stream" );
		// asked counts the status-page requests the stream's server receives.
		final AtomicInteger asked = serveNoStatusPage( stream );

		// Two lookups in a row, each checked the same way.
		for ( int i = 0; i < 2; i++ )
		{
			final View info = trackInfo( stream );
			assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
			assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
		}

		// One request for two lookups shows the second was answered from memory.
		assertEquals( 1, asked.get() );
	}
}
