package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249458Test extends ScreenTest
{
	public Audio249458Test()
	{
		super( Audio249458.class );
	}
}
