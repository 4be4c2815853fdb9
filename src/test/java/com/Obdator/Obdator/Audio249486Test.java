/*
 * Checks on Audio249486 that a stream without a status page is asked only once over two lookups.
 */
package com.Obdator.Obdator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249486Test extends ScreenTest
{
	public Audio249486Test()
	{
		super( Audio249486.class );
	}

	/**
	 * A stream whose server answers with no status page is remembered: its track info then shows
	 * without the Shoutcast section, and the server is not asked again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		// 1 means the second of the two lookups did not reach the server.
		assertEquals( 1, askedForTwoLookUpsWithoutStatus() );
	}
}
