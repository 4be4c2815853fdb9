package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249448Test extends ScreenTest
{
	public Audio249448Test()
	{
		super( Audio249448.class );
	}
}
