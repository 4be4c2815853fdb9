/*
 * onCreate reads the manifest's activities into two lists filled in step, class names in screens
 * and labels in titles, and the click handler maps a list position back to the class name at that
 * position.
 */
package com.Obdator.Obdator;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens of the manifest by their titles and opens the one picked. It
 * is the parent that every screen navigates up to (R.array.activity_000_classes).
 */
public class MainActivity extends ListActivity
{
	private final List<String> screens = new ArrayList<String>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final List<CharSequence> titles = new ArrayList<CharSequence>();

		try
		{
			final PackageManager packageManager = getPackageManager();

			// Manifest order decides list order; if the package lookup throws, the list stays
			// empty.
			for ( ActivityInfo activity : packageManager.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES ).activities )
			{
				// Skips this class so the start screen does not list itself; both lists grow
				// together, so one position indexes both.
				if ( !activity.name.equals( getClass().getName() ) )
				{
					screens.add( activity.name );
					titles.add( activity.loadLabel( packageManager ) );
				}
			}
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		setListAdapter( new ArrayAdapter<CharSequence>( this, android.R.layout.simple_list_item_1, titles ) );
	}

	@Override
	protected void onListItemClick( ListView list, View view, int position, long id )
	{
		startActivity( new Intent().setClassName( this, screens.get( position ) ) );
	}
}
