package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249491Test extends ScreenTest
{
	public Audio249491Test()
	{
		super( Audio249491.class );
	}
}
