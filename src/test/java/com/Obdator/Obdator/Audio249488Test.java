/*
 * Runs only the tests inherited from ScreenTest, against Audio249488.
 */
package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249488Test extends ScreenTest
{
	public Audio249488Test()
	{
		super( Audio249488.class );
	}
}
