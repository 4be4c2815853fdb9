/*
 * Drives one audio screen through a user's jobs under Robolectric. Each test opens the launcher,
 * finds the row whose title is the screen's activity_title string, clicks it and builds the
 * activity it started. It then waits through host.runUntil until the track list and the
 * AudioService playlist are in place. Tests click views, pick options and long-press menu items,
 * then check toasts, dialogs, view states, the AudioService, and the PlaylistManager's stored
 * status and started actions. Resources are looked up with the screen class's simple name as
 * prefix, so each subclass brings its own arrays and strings. A local HttpServer and the
 * DataSource transform may be set during a test, and close undoes both.
 */
package com.Obdator.Obdator;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of one audio screen, done as a user does them: the screen is opened from the launcher,
 * its controls are clicked and its menus picked, and the app's services run through the Host. Each
 * screen's test extends this with its class.
 */
@Config( qualifiers = "w400dp-h1600dp" )
public abstract class ScreenTest
{
	// Context menu groups of a track row.
	static final int RINGTONE = 1;
	static final int NOTIFICATION = 2;
	static final int ALARM = 3;
	static final int SHARE = 4;
	/**
	 * trackMenuItem matches only on getGroupId, so each of these values must equal the group the
	 * screen gives the matching item in its long-press menu.
	 */
	static final int TRACK_INFO = 6;

	/**
	 * The activity the launcher row must start: open asserts that the started intent names it, and
	 * its simple name prefixes the resource names, the preference file and the saved playlist
	 * file.
	 */
	private final Class<? extends Activity> screenClass;
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Made anew before each test. Its started intents are what managerActions reads, so tests
	 * clear them to see only the actions that follow.
	 */
	protected Host host;
	/**
	 * Replaced on each call of open, together with screen. Tests end the old activity with pause,
	 * stop and destroy before they open again.
	 */
	protected ActivityController<? extends Activity> controller;
	protected Activity screen;
	/**
	 * Opened first in openFromTheLauncher and closed last in close, so it spans the whole test.
	 */
	private AutoCloseable standIns;
	/**
	 * Null unless serveNoStatusPage ran; close stops it only then.
	 */
	private HttpServer statusPage;
	/**
	 * Whether the server of serveNoStatusPage answers (404) or closes a request unanswered.
	 */
	protected final AtomicBoolean statusPageAnswers = new AtomicBoolean( true );

	protected ScreenTest( final Class<? extends Activity> screenClass )
	{
		this.screenClass = screenClass;
	}

	@Before
	public void openFromTheLauncher() throws Exception
	{
		standIns = Host.startStandIns( 60000 );
		host = new Host();
		open();
	}

	@After
	public void close() throws Exception
	{
		// Drops the file-descriptor transform and metadata that tagTheAsset may have set, so the
		// next test starts from plain data sources.
		DataSource.reset();

		if ( statusPage != null )
		{
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			statusPage.stop( 0 );
		}

		standIns.close();
	}

	protected void open() throws Exception
	{
		// setupActivity takes the launcher through create, start and resume, so its list is filled
		// before the search below.
		final MainActivity launcher = Robolectric.setupActivity( MainActivity.class );
		final String title = string( "activity_title" );
		int position = 0;

		// Compares each item's string form with the title, so the title has to be among the
		// launcher's items.
		while ( !title.equals( String.valueOf( launcher.getListView().getItemAtPosition( position ) ) ) )
		{
			position++;
		}

		// The id passed equals the position. Robolectric records the activity the click starts
		// instead of launching it, so the intent is taken from the shadow.
		launcher.getListView().performItemClick( null, position, position );
		final Intent opened = shadowOf( launcher ).getNextStartedActivity();
		assertEquals( screenClass.getName(), opened.getComponent().getClassName() );
		// Builds the screen from the launcher's own intent, so it sees the same extras, and setup
		// takes it through create, start, resume and visible.
		controller = Robolectric.buildActivity( screenClass, opened ).setup();
		screen = controller.get();
		// Three conditions, because the adapter, its rows and the service's playlist can arrive at
		// different times. Tests read rows and the playlist straight after open.
		host.runUntil( () -> tracks().getAdapter() != null && tracks().getAdapter().getItemCount() > 0 && host.service( AudioService.class ).getPlaylist() != null );
		// Rows get view holders only once they are measured and laid out, and rowTitles and the
		// row clicks need those holders.
		layOut();
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void itsPlaylistAppears()
	{
		final List<String> rows = rowTitles();
		final String[] titles = array( "track_titles" );
		final String[] types = array( "track_types" );

		// Podcast titles are skipped because the podcast track is the one the PlaylistManager
		// expands. Every other title in the screen's array must show as a row.
		for ( int i = 0; i < titles.length; i++ )
		{
			if ( !"podcast".equals( types[ i ] ) )
			{
				assertTrue( titles[ i ] + " in " + rows, rows.contains( titles[ i ] ) );
			}
		}
	}

	/**
	 * The podcast track makes the playlist expandable: the first start expands it through the
	 * screen's PlaylistManager and saves it, a later start loads the saved file.
	 */
	@Test
	public void theFirstStartExpandsAndSavesALaterStartLoads() throws Exception
	{
		// The status is read from SharedPreferences, so the wait ends once the manager has written
		// SAVED there.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final List<String> rows = rowTitles();
		// More rows than the array has titles shows that the expansion added entries.
		assertTrue( "the podcast's episodes are in: " + rows, rows.size() > array( "track_titles" ).length );
		// The first start asks to LOAD, then to EXPAND; the names are the last dotted part of each
		// action.
		assertEquals( "[LOAD, EXPAND]", managerActions() );

		controller.pause().stop().destroy();
		host.started.clear();
		open();
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		// The second start must show the same rows in the same order as the expanded playlist.
		assertEquals( rows, rowTitles() );
		// No EXPAND on the second start: the saved file is loaded instead, between the SAVEs.
		assertEquals( "[SAVE, LOAD, SAVE]", managerActions() );
	}

	@Test
	public void refreshExpandsAgain() throws Exception
	{
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		host.started.clear();
		final MenuBuilder menu = new MenuBuilder( screen );
		// The options menu is built by hand to prove the screen offers refresh; clickMenuItem
		// alone does not show that.
		screen.onCreateOptionsMenu( menu );
		assertNotNull( menu.findItem( R.id.refresh ) );
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		// After the clear only EXPAND may appear, so a refresh expands without loading or saving
		// first.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) && managerActions().equals( "[EXPAND]" ) );
	}

	@Test
	public void playPauseStopNextPreviousAndSeek() throws Exception
	{
		final AudioService service = host.service( AudioService.class );
		final int asset = rowOfType( "asset" );
		// Clicking the asset's row starts it; rowOfType gives the row showing the first asset
		// title in the arrays.
		tracks().findViewHolderForAdapterPosition( asset ).itemView.performClick();
		host.runUntil( service::isPlaying );
		assertEquals( service.getNowPlayingText(), text( R.id.track_title ) );
		assertEquals( "1:00", text( R.id.time_total ) );
		assertEquals( View.GONE, screen.findViewById( R.id.play ).getVisibility() );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );

		final SeekBar seekBar = ( SeekBar )screen.findViewById( R.id.seekbar );
		// Calls the listener directly with fromUser true, as a drag to 30000 would. The service
		// then reaching 30000 and the label showing 0:30 shows that progress is taken as
		// milliseconds.
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 30000, true );
		host.runUntil( () -> service.getPosition() >= 30000 );
		assertEquals( "0:30", text( R.id.time_current ) );

		click( R.id.pause );
		host.runUntil( service::isPaused );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
		final View time = screen.findViewById( R.id.time_current );
		final int visibility = time.getVisibility();
		// Advances the main looper's clock by 600 ms. The visibility read before must differ
		// afterwards, so the screen has to toggle it within that time.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
		assertTrue( "the paused time blinks", time.getVisibility() != visibility );

		click( R.id.play );
		host.runUntil( service::isPlaying );
		click( R.id.next );
		// Waits for the index to move off the asset's. The new index is kept, so the prev step can
		// wait for it to move off that one too.
		host.runUntil( () -> service.getPlaylist().getCurrentIndex() != asset && service.isPlaying() );
		final int next = service.getPlaylist().getCurrentIndex();
		click( R.id.prev );
		host.runUntil( () -> service.getPlaylist().getCurrentIndex() != next && service.isPlaying() );

		shadowOf( screen ).clickMenuItem( R.id.stop );
		host.runUntil( service::isStopped );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
		// Stopping resets the current time to 0:00 and shows play again.
		assertEquals( "0:00", text( R.id.time_current ) );
	}

	/**
	 * A later start loads the saved playlist; stored with its tracks in another order, the track
	 * that plays stays the current one.
	 */
	@Test
	public void aLoadedPlaylistInAnotherOrderKeepsThePlayingTrackCurrent() throws Exception
	{
		// Waits for SAVED so that the expanded playlist exists before the asset is played.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final AudioService service = host.service( AudioService.class );
		tracks().findViewHolderForAdapterPosition( rowOfType( "asset" ) ).itemView.performClick();
		host.runUntil( service::isPlaying );
		final AudioItem playing = service.getCurrentItem();
		final Playlist before = service.getPlaylist();
		// Cleared before the screen closes, so the wait below sees exactly the one SAVE that
		// leaving the screen sends.
		host.started.clear();
		controller.pause().stop().destroy();
		host.runUntil( () -> "[SAVE]".equals( managerActions() ) && "SAVED".equals( managerStatus() ) );

		// The manager's file name, for example a screen class named Foo saves Foo_playlist.json.
		final String filename = screenClass.getSimpleName() + "_playlist.json";
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load( app, filename );
		final Playlist saved = file.toPlaylist( app );
		final List<AudioItem> reversed = new ArrayList<>();
		for ( int i = saved.size() - 1; i >= 0; i-- )
		{
			reversed.add( saved.getItem( i ) );
		}
		// Written back under the same id and name, so the next start loads it as the same
		// playlist, only reordered.
		new Playlist.PlaylistFile( new Playlist( saved.id, saved.name, reversed ) ).save( app, filename );

		open();
		// The load gives the service a new Playlist object, so a reference comparison tells it
		// apart from the one before.
		host.runUntil( () -> service.getPlaylist() != before );
		// areSame finds the playing item in the reversed list, so the current item must follow the
		// track rather than keep its old index.
		assertTrue( AudioItem.areSame( playing, service.getPlaylist().getCurrentItem() ) );
	}

	@Test
	public void closingThePausedScreenStopsTheBlinking() throws Exception
	{
		final AudioService service = host.service( AudioService.class );
		tracks().findViewHolderForAdapterPosition( rowOfType( "asset" ) ).itemView.performClick();
		host.runUntil( service::isPlaying );
		click( R.id.pause );
		host.runUntil( service::isPaused );

		final View time = screen.findViewById( R.id.time_current );
		controller.pause().stop().destroy();
		// Read after destroy. If the blinking went on, 600 ms of main-looper time would change it,
		// as the play test shows.
		final int visibility = time.getVisibility();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
		assertEquals( visibility, time.getVisibility() );
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception
	{
		// The same Playlist object is checked after each click, so the modes are changed on it in
		// place.
		final Playlist playlist = host.service( AudioService.class ).getPlaylist();
		click( R.id.indicator_shuffle );
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode );
		click( R.id.indicator_shuffle );
		assertEquals( Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode );

		// Each click steps repeat on: ONE_TRACK, then ALL_TRACKS, then OFF.
		click( R.id.indicator_repeat );
		assertEquals( screen.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode );
		click( R.id.indicator_repeat );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode );
		click( R.id.indicator_repeat );
		assertEquals( Playlist.RepeatMode.OFF, playlist.repeatMode );

		shadowOf( screen ).clickMenuItem( R.id.shuffle_mode_on );
		shadowOf( screen ).clickMenuItem( R.id.repeat_mode_all );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode );
		// Repeat is read through the service here, while shuffle is read from the playlist.
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, host.service( AudioService.class ).getRepeatMode() );

		// Stored: a new screen shows them checked in its menu.
		controller.pause().stop().destroy();
		open();
		final MenuBuilder menu = new MenuBuilder( screen );
		screen.onCreateOptionsMenu( menu );
		// onPrepareOptionsMenu is where the checked states come from, so both calls are needed
		// before they are read.
		screen.onPrepareOptionsMenu( menu );
		assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
		assertTrue( menu.findItem( R.id.repeat_mode_all ).isChecked() );
	}

	@Test
	public void trackInfoOfTheLiveStream() throws Exception
	{
		// The listener line, formatted with 3 and 2, only has to be contained, so the status text
		// around it doesn't matter.
		assertTrue( text( trackInfo( rowOfType( "stream" ) ), R.id.shoutcast_text ).contains( screen.getString( R.string.metadata_current_listeners, 3, 2 ) ) );
	}

	@Test
	public void trackInfoOfTheAsset() throws Exception
	{
		final int asset = rowOfType( "asset" );
		// The asset's row index is also used as an index into the titles array, so rows up to the
		// asset must line up with the array.
		assertEquals( array( "track_titles" )[ asset ], text( trackInfo( asset ), R.id.title_text ) );
	}

	@Test
	public void turningTheScreenWhileTheAssetIsLookedUpEndsTheLookUp() throws Exception
	{
		final int asset = rowOfType( "asset" );
		// The host's part: the lookup's background work waits, so the screen turns while it runs,
		// and the turned screen's progress dialog is shown again, which Android does on restoring
		// it and the host here leaves to the test.
		ShadowPausedAsyncTask.overrideExecutor( waiting -> { } );
		pickFromTrackMenu( asset, TRACK_INFO );
		// recreate replaces the activity, so screen must be read again before showDialog. Id 3 is
		// the dialog the wait below expects to be gone.
		controller.recreate();
		screen = controller.get();
		screen.showDialog( 3 );
		// The playlist is not back yet, so the asset is not found and the screen ends the lookup
		// as it ends a failed one.
		host.runUntil( () -> shadowOf( screen ).getDialogById( 3 ) == null );
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLookup() throws Exception
	{
		pickFromTrackMenu( rowOfType( "stream" ), TRACK_INFO );
		final Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// The lookup may still end after the cancel. The looper clock advances two seconds, the
		// thread sleeps half a second of real time for background work, then the looper runs what
		// was posted.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		Thread.sleep( 500 );
		shadowOf( Looper.getMainLooper() ).idle();
		// Passes if no dialog followed the progress dialog, or if the latest one is not showing.
		assertTrue( "no info dialog after a cancel", ShadowDialog.getLatestDialog() == progress || !ShadowDialog.getLatestDialog().isShowing() );
	}

	@Test
	public void setAsNotificationSoundThroughThePermissionSteps() throws Exception
	{
		// Writing system settings is not allowed yet: the screen asks, then sends the user to the
		// system's settings screen.
		final AppOpsManager appOps = ( AppOpsManager )app.getSystemService( Context.APP_OPS_SERVICE );
		// Denies the write-settings op for this app and uid, so the screen takes the path that
		// asks the user first.
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED );
		pickFromTrackMenu( rowOfType( "asset" ), NOTIFICATION );
		answerConfirmDialog();
		// The settings screen is started for a result, so receiveResult can hand the answer back
		// on the same intent.
		final Intent settings = shadowOf( screen ).getNextStartedActivityForResult().intent;
		assertEquals( "android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction() );

		// The user allows it there; back on the screen, the storage permission is asked for.
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED );
		// Allowed before the result comes back, so the screen, on returning, finds writing allowed
		// and goes on to storage.
		shadowOf( screen ).receiveResult( settings, Activity.RESULT_OK, null );
		final String[] asked = shadowOf( screen ).getLastRequestedPermission().requestedPermissions;
		assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[ 0 ] );
		shadowOf( app ).grantPermissions( asked );
		// grantPermissions changes what checks report but makes no callback. The result is
		// delivered by hand with the request's own code and 0, PERMISSION_GRANTED.
		screen.onRequestPermissionsResult( shadowOf( screen ).getLastRequestedPermission().requestCode, asked, new int[] { 0 } );

		// The job is done when a default notification sound uri exists.
		host.runUntil( () -> RingtoneManager.getActualDefaultRingtoneUri( app, RingtoneManager.TYPE_NOTIFICATION ) != null );
	}

	@Test
	public void setAsSoundRefusals() throws Exception
	{
		// Granted first, so each refusal below comes from the case under test and not from a
		// missing storage permission.
		shadowOf( app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );

		// A live stream can't be a sound.
		pickFromTrackMenu( rowOfType( "stream" ), ALARM );
		assertEquals( screen.getString( R.string.unable_to_set_live_stream, screen.getString( R.string.alarm_sound ) ), ShadowToast.getTextOfLatestToast() );

		// Without telephony there is no ringtone: the menu does not offer it, and a choice made
		// before telephony went away is refused.
		final MenuItem ringtone = trackMenuItem( rowOfType( "asset" ), RINGTONE );
		final TelephonyManager telephony = ( TelephonyManager )app.getSystemService( Context.TELEPHONY_SERVICE );
		shadowOf( telephony ).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
		assertNull( trackMenuItem( rowOfType( "asset" ), RINGTONE ) );
		screen.onContextItemSelected( ringtone );
		assertEquals( screen.getString( R.string.unable_to_set_ringtone_on_wifi ), ShadowToast.getTextOfLatestToast() );

		// Without external storage nothing can be saved.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		pickFromTrackMenu( rowOfType( "asset" ), NOTIFICATION );
		assertEquals( screen.getString( R.string.unable_to_set_no_external_storage, screen.getString( R.string.notification_sound ) ), ShadowToast.getTextOfLatestToast() );
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( app, RingtoneManager.TYPE_NOTIFICATION ) );
	}

	@Test
	public void shareFromTheToolbarAndTheTrackMenu() throws Exception
	{
		shadowOf( screen ).clickMenuItem( R.id.share );
		Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		assertTrue( share.getStringExtra( Intent.EXTRA_TEXT ).length() > 0 );

		final int asset = rowOfType( "asset" );
		// shareFromTrackMenu returns the next started intent, which the toolbar share above has
		// already taken from the queue.
		share = shareFromTrackMenu( asset );
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		assertTrue( share.getStringExtra( Intent.EXTRA_TEXT ).contains( array( "track_titles" )[ asset ] ) );
	}

	@Test
	public void goToCurrentTrack() throws Exception
	{
		shadowOf( screen ).clickMenuItem( R.id.goto_current_track );
		// Right after open nothing is playing, so the screen answers with the no_current_track
		// toast.
		assertEquals( screen.getString( R.string.no_current_track ), ShadowToast.getTextOfLatestToast() );
	}

	// ------------------------------------------------------------------ driving the screen

	/**
	 * The status the screen's PlaylistManager stores.
	 */
	protected String managerStatus()
	{
		// The file name joins the package, the screen's simple name and PlaylistManager. A missing
		// key reads as UNKNOWN, which never equals SAVED.
		return app.getSharedPreferences( "com.Obdator.Obdator." + screenClass.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE ).getString( "STATUS", "UNKNOWN" );
	}

	/**
	 * The actions the screen asked its playlist manager for, in order.
	 */
	protected String managerActions()
	{
		final List<String> actions = new ArrayList<>();

		for ( Intent intent : host.started )
		{
			// Only started components whose class name ends in _PlaylistManager count.
			if ( intent.getComponent().getClassName().endsWith( "_PlaylistManager" ) )
			{
				// Keeps what follows the last dot of the action; an action ending in .EXPAND gives
				// EXPAND. The list's toString gives the [A, B] form the tests compare.
				actions.add( intent.getAction().substring( intent.getAction().lastIndexOf( '.' ) + 1 ) );
			}
		}

		return actions.toString();
	}

	protected RecyclerView tracks()
	{
		return ( RecyclerView )screen.findViewById( R.id.recycler );
	}

	protected void layOut()
	{
		// The same numbers as the class's screen qualifier. findViewHolderForAdapterPosition finds
		// only rows laid out in this area.
		tracks().measure( View.MeasureSpec.makeMeasureSpec( 400, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1600, View.MeasureSpec.EXACTLY ) );
		tracks().layout( 0, 0, 400, 1600 );
	}

	protected List<String> rowTitles()
	{
		final List<String> titles = new ArrayList<>();

		for ( int i = 0; i < tracks().getAdapter().getItemCount(); i++ )
		{
			// Reads each row's R.id.title text, which needs every row to have a holder.
			titles.add( ( ( TextView )tracks().findViewHolderForAdapterPosition( i ).itemView.findViewById( R.id.title ) ).getText().toString() );
		}

		return titles;
	}

	protected String string( final String name )
	{
		return app.getString( resource( "string", name ) );
	}

	protected String[] array( final String name )
	{
		return app.getResources().getStringArray( resource( "array", name ) );
	}

	private int resource( final String type, final String name )
	{
		final Resources resources = app.getResources();
		// For a screen class Foo, the string activity_title is looked up as Foo_activity_title.
		// getIdentifier returns 0 when no such resource exists.
		return resources.getIdentifier( screenClass.getSimpleName() + "_" + name, type, app.getPackageName() );
	}

	/**
	 * The row of the first track of a type in the screen's arrays.
	 */
	protected int rowOfType( final String type )
	{
		// Finds the first index of the type in track_types, takes the title at that index, and
		// returns the row showing that title. With types [stream, asset] and titles [A, B], asset
		// gives the row titled B. A type missing from the array makes the array access throw.
		return rowTitles().indexOf( array( "track_titles" )[ Arrays.asList( array( "track_types" ) ).indexOf( type ) ] );
	}

	protected String text( final int id )
	{
		return ( ( TextView )screen.findViewById( id ) ).getText().toString();
	}

	/**
	 * The text of a text view inside a view, such as the info dialog's.
	 */
	protected static String text( final View view, final int id )
	{
		return ( ( TextView )view.findViewById( id ) ).getText().toString();
	}

	protected void click( final int id ) throws Exception
	{
		screen.findViewById( id ).performClick();
		// Passed an always-true condition, so the wait lasts only as long as runUntil runs before
		// its first check; click's follow-up work gets that turn.
		host.runUntil( () -> true );
	}

	/**
	 * The item of a group in a row's long-press menu, or null when the menu has none.
	 */
	protected MenuItem trackMenuItem( final int row, final int group )
	{
		final ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		// createContextMenu fills the menu as a long press would, without selecting anything.
		tracks().findViewHolderForAdapterPosition( row ).itemView.createContextMenu( menu );

		for ( int i = 0; i < menu.size(); i++ )
		{
			// The first item of the group wins; item ids are not looked at.
			if ( menu.getItem( i ).getGroupId() == group )
			{
				return menu.getItem( i );
			}
		}

		return null;
	}

	protected void pickFromTrackMenu( final int row, final int group ) throws Exception
	{
		final MenuItem item = trackMenuItem( row, group );
		assertNotNull( "group " + group + " in the menu of row " + row, item );
		screen.onContextItemSelected( item );
		host.runUntil( () -> true );
	}

	protected void answerConfirmDialog() throws Exception
	{
		// The cast needs the latest dialog to be the support AlertDialog; its positive button
		// confirms.
		final android.support.v7.app.AlertDialog dialog = ( android.support.v7.app.AlertDialog )ShadowDialog.getLatestDialog();
		dialog.getButton( android.content.DialogInterface.BUTTON_POSITIVE ).performClick();
		host.runUntil( () -> true );
	}

	/**
	 * The view of the track info dialog, once the lookup has shown it.
	 */
	protected View infoDialog() throws Exception
	{
		// Requires title_text in the showing dialog, so the progress dialog shown during the
		// lookup does not end the wait.
		host.runUntil( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById( R.id.title_text ) != null );
		return ShadowDialog.getLatestDialog().findViewById( R.id.scrollview );
	}

	/**
	 * Picks a row's track info from its menu; the view of the info dialog the lookup shows.
	 */
	protected View trackInfo( final int row ) throws Exception
	{
		pickFromTrackMenu( row, TRACK_INFO );
		return infoDialog();
	}

	/**
	 * Picks a row's track info from its menu, sees that it shows without the Shoutcast section,
	 * and closes it.
	 */
	protected void lookUpWithoutStatus( final int row ) throws Exception
	{
		assertEquals( View.GONE, trackInfo( row ).findViewById( R.id.shoutcast_text ).getVisibility() );
		// Dismissed, so the next lookup's wait finds its own dialog and not this one.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/**
	 * Looks up the stream's info twice, with its server answering no status page; how many times
	 * the screen asked that server.
	 */
	protected int askedForTwoLookUpsWithoutStatus() throws Exception
	{
		// Waits for SAVED, so the expansion is done before the stream's row is found and its item
		// changed.
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final int stream = rowOfType( "stream" );
		final AtomicInteger asked = serveNoStatusPage( stream );
		lookUpWithoutStatus( stream );
		lookUpWithoutStatus( stream );
		return asked.get();
	}

	/**
	 * Shares a row's track from its menu; the intent the screen sent.
	 */
	protected Intent shareFromTrackMenu( final int row ) throws Exception
	{
		pickFromTrackMenu( row, SHARE );
		return shadowOf( screen ).getNextStartedActivity();
	}

	/**
	 * Points the playlist's stream item at a server on localhost that has no status page: it
	 * answers every request with 404 (or closes it unanswered while statusPageAnswers is false).
	 * The count of requests it got; it stops after the test.
	 */
	protected AtomicInteger serveNoStatusPage( final int stream ) throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back below through getAddress. A backlog
		// of 0 takes the system default.
		statusPage = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		statusPage.createContext( "/", exchange ->
		{
			asked.incrementAndGet();

			if ( statusPageAnswers.get() )
			{
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders( 404, -1 );
			}

			// Closed in both cases; without the 404 the client sees the connection end with no
			// answer.
			exchange.close();
		} );
		statusPage.start();
		// Any path reaches the root context, so /stream is counted like every other request. Only
		// the item in the service's current playlist changes.
		host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:" + statusPage.getAddress().getPort() + "/stream";
		return asked;
	}

	/**
	 * Points the playlist's stream item at a closed port, so its server does not answer; its row.
	 */
	protected int breakTheStream()
	{
		final int stream = rowOfType( "stream" );
		host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:1/stream";
		return stream;
	}

	/**
	 * Points the playlist's asset item at no file, so it can't be opened; its row.
	 */
	protected int breakTheAsset()
	{
		final int asset = rowOfType( "asset" );
		// Relative like the other asset uris, which tagTheAsset joins to playlist.folder.
		host.service( AudioService.class ).getPlaylist().getItem( asset ).uri = "missing.ogg";
		return asset;
	}

	/**
	 * The host's part: gives the screen's asset track a tag, as the retriever reads the asset, an
	 * asset's descriptor going by its offset (that transform is reset after the test).
	 */
	protected void tagTheAsset( final int key, final String value ) throws Exception
	{
		// Names each descriptor by its offset, so the data source built here for the asset equals
		// the one the retriever builds from the same asset.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );
		final Playlist playlist = host.service( AudioService.class ).getPlaylist();

		// try-with-resources closes the descriptor once its offset and length have been read.
		try ( AssetFileDescriptor asset = app.getAssets().openFd( playlist.folder + "/" + playlist.getItem( rowOfType( "asset" ) ).uri ) )
		{
			ShadowMediaMetadataRetriever.addMetadata( DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() ), key, value );
		}
	}
}
