package com.Obdator.Obdator;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: starts the manifest's launcher activity and prints
 * what it shows; given -Dscreen=TITLE, picks that row and prints what the opened screen shows.
 * It starts the stand-ins unless they already run.
 * Run: mvn -q test -Dtest=Start [-Dscreen="TITLE"]
 */
@RunWith( RobolectricTestRunner.class )
public class Start
{
	@Test
	public void start() throws Exception
	{
		final Host host = new Host();
		AutoCloseable standIns = null;

		try
		{
			// A BindException is taken to mean another process already runs them.
			standIns = Host.startStandIns( 0 );
		}
		catch ( final java.net.BindException e )
		{
			System.out.println( "(the stand-ins run already)" );
		}

		final Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( RuntimeEnvironment.getApplication().getPackageName() );
		// Restricting the intent to the app's package makes resolveActivity return the manifest's
		// launcher; with none declared it returns null and this line throws.
		final String launcherName = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( main, 0 ).activityInfo.name;
		// setup runs create, start, resume and visible, so the views are attached before printing.
		final Activity launcher = Robolectric.buildActivity( Class.forName( launcherName ).asSubclass( Activity.class ), main ).setup().get();
		print( launcher );

		final String title = System.getProperty( "screen" );

		if ( title != null )
		{
			final AdapterView<?> list = ( AdapterView<?> )launcher.findViewById( android.R.id.list );

			for ( int position = 0; position < list.getCount(); position++ )
			{
				// Rows match on their item's toString, and every matching row is clicked, so two
				// rows of one title record two intents and only the first is opened below.
				if ( title.equals( String.valueOf( list.getItemAtPosition( position ) ) ) )
				{
					list.performItemClick( null, position, position );
				}
			}

			// Robolectric records the started intent instead of launching it; null here means no
			// row matched or the click started nothing.
			final Intent opened = shadowOf( launcher ).getNextStartedActivity();

			if ( opened == null )
			{
				System.out.println( "No screen is titled " + title );
			}
			else
			{
				// Passing the intent lets the screen read its extras as it would on a device.
				final Activity screen = Robolectric.buildActivity( Class.forName( opened.getComponent().getClassName() ).asSubclass( Activity.class ), opened ).setup().get();
				final RecyclerView tracks = ( RecyclerView )screen.findViewById( R.id.recycler );

				try
				{
					host.runUntil( () -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0 );
				}
				catch ( final AssertionError e )
				{
					// The screen is still printed, with whatever rows it has.
					System.out.println( "(no tracks yet)" );
				}

				print( screen );
			}
		}

		if ( standIns != null )
		{
			standIns.close();
		}
	}

	static void print( Activity activity )
	{
		System.out.println( "== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")" );
		print( activity.getWindow().getDecorView() );
	}

	private static void print( View view )
	{
		// INVISIBLE and GONE views are skipped together with all their children.
		if ( view.getVisibility() != View.VISIBLE )
		{
			return;
		}

		// Tested before ViewGroup because a RecyclerView is a ViewGroup whose children are only
		// the rows laid out.
		if ( view instanceof RecyclerView )
		{
			// Every row, not only the ones that fit the screen.
			final RecyclerView list = ( RecyclerView )view;

			for ( int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++ )
			{
				// Each row gets a new holder bound directly, outside the list's recycling; the
				// row's first printed line follows the "  -" on the same line.
				final RecyclerView.ViewHolder row = list.getAdapter().createViewHolder( list, list.getAdapter().getItemViewType( position ) );
				list.getAdapter().bindViewHolder( row, position );
				System.out.print( "  -" );
				print( row.itemView );
			}
		}
		else if ( view instanceof AdapterView )
		{
			final AdapterView<?> list = ( AdapterView<?> )view;

			for ( int position = 0; position < list.getCount(); position++ )
			{
				// Items print by their toString, not through their views.
				System.out.println( "  - " + list.getItemAtPosition( position ) );
			}
		}
		else if ( view instanceof TextView && ( ( TextView )view ).getText().length() > 0 )
		{
			System.out.println( "  " + ( ( TextView )view ).getText() );
		}
		else if ( view instanceof ViewGroup )
		{
			for ( int i = 0; i < ( ( ViewGroup )view ).getChildCount(); i++ )
			{
				print( ( ( ViewGroup )view ).getChildAt( i ) );
			}
		}
	}
}
