/*
 * Returns the application label's resource id from ApplicationInfo, and resolves a string resource
 * id to its text.
 */
package com.Obdator.Obdator;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppInfo
{
	public static int getAppNameId( final Context context )
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName( final Context context, final int resId )
	{
		return context.getString( resId );
	}
}
