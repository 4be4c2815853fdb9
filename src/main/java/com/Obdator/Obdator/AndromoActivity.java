/*
 * Base for the screens. onCreate inflates the subclass's layout and, when the subclass enables it,
 * installs the view with id toolbar as the support action bar, showing the up arrow when
 * isParentReachable says so. Pressing up asks getParentIntent to resolve the names from
 * getParentClassNamesArray through the package manager. It then starts the first registered class
 * with CLEAR_TOP and finishes this screen. ParentChecker relies on the same lookup.
 */
package com.Obdator.Obdator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view, the toolbar and its title, and navigates up to the
 * first parent class named in getParentClassNamesArray that the app registers.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached, so the toolbar offers the up button.
	 */
	public static class ParentChecker
	{
		public boolean isReachable( final AndromoActivity activity, final String theme )
		{
			return activity.getParentIntent() != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Called with the colours taken from a header image; -1 means no swatch.
	 */
	protected void onToolbarSwatchReady( int swatchColor, int toolbarColor )
	{
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The subclass layout must be set before findViewById, or the toolbar lookup finds
		// nothing.
		setContentView();

		final Toolbar toolbar = ( Toolbar )findViewById( R.id.toolbar );

		// A layout without a toolbar, or a subclass that turns it off, skips the support action
		// bar setup.
		if ( isToolbarEnabled() && toolbar != null )
		{
			setSupportActionBar( toolbar );
			// getSupportActionBar is non-null here because setSupportActionBar has just been given
			// a toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled( isParentReachable() );
		}
	}

	protected void setToolbarTitle( int resId )
	{
		setTitle( resId );
	}

	protected boolean onCreateOptionsMenu( MenuInflater menuInflater, Menu menu, boolean hasOwnItems )
	{
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		final Intent parent = getParentIntent();

		// The up button is handled here only when a parent resolves; otherwise the item goes to
		// the superclass.
		if ( item.getItemId() == android.R.id.home && parent != null )
		{
			// CLEAR_TOP returns to an existing parent instance and drops the screens above it,
			// instead of stacking a new copy; finish removes this screen as well.
			parent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( parent );
			finish();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * The first parent class that the manifest registers, or null.
	 */
	Intent getParentIntent()
	{
		// Order matters: the first name that resolves wins. For example, ["A","B"] with only B
		// registered gives an intent for B, and with neither registered the result is null.
		for ( String className : getParentClassNamesArray() )
		{
			final Intent intent = new Intent().setClassName( this, className );

			if ( intent.resolveActivity( getPackageManager() ) != null )
			{
				return intent;
			}
		}

		return null;
	}
}
