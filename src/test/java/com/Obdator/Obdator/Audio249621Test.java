/*
 * A single Robolectric test for the Audio249621 screen. It shows that a stream's server is asked
 * on every lookup while it answers without a status page, and is remembered once it stops
 * answering.
 */
package com.Obdator.Obdator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249621Test extends ScreenTest
{
	public Audio249621Test()
	{
		super( Audio249621.class );
	}

	/**
	 * Only a stream whose server does not answer is remembered and not asked again; one that
	 * answers without a status page is asked each time. Either way its info shows without the
	 * Shoutcast section.
	 */
	@Test
	public void onlyAStreamThatDoesNotAnswerIsNotAskedAgain() throws Exception
	{
		final int stream = rowOfType( "stream" );
		final AtomicInteger asked = serveNoStatusPage( stream );
		lookUpWithoutStatus( stream );
		lookUpWithoutStatus( stream );
		// Both lookups reached the server, so an answer without a status page is not remembered.
		assertEquals( 2, asked.get() );

		// Flipping the inherited statusPageAnswers flag turns the server silent for the rest of
		// the test.
		statusPageAnswers.set( false );
		lookUpWithoutStatus( stream );
		// The count is taken after the first silent lookup, since that lookup may itself reach the
		// server.
		final int askedOnce = asked.get();
		lookUpWithoutStatus( stream );
		assertEquals( askedOnce, asked.get() );
	}
}
