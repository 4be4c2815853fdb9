/*
 * Robolectric tests for AudioService's playback. ShadowMediaPlayer is given media info for an
 * asset, a file and a network source, so preparing, playing, track ends and errors all happen on
 * main-looper time that each test moves forward with idle(). The service is built once per test,
 * reached through its binder, and handed a three-track playlist. Commands go in as start intents
 * through send(). A registered receiver captures the broadcasts, which are read back by action.
 */
package com.Obdator.Obdator;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as the screens drive it: bound with the START action, commanded by the
 * intents of its play, pause, stop, previous and next actions, heard through its broadcasts.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
	private static final String EXTRA = "com.Obdator.Obdator.extra.";
	private static final String BROADCAST = "com.Obdator.Obdator.broadcast.";
	/**
	 * Asset folder of the playlist; the asset track is opened as this folder plus its file name.
	 */
	private static final String FOLDER = "Audio249488/playlist_729219_591227_249488";
	/**
	 * Length in milliseconds that every source reports through its MediaInfo.
	 */
	private static final int DURATION = 1000;
	/**
	 * Milliseconds the shadow player takes to prepare, so idle(PREPARATION) moves a track from
	 * Preparing to Playing.
	 */
	private static final int PREPARATION = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in order; tests clear it to look only at what follows.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			broadcasts.add( intent );
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Increased before each command, so every startCommand gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		// The host's part: media info for the sources played. An asset is opened as a file
		// descriptor, which the shadow knows by its offset.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );
		final AssetFileDescriptor asset = app.getAssets().openFd( FOLDER + "/siren.ogg" );
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() ), new ShadowMediaPlayer.MediaInfo( DURATION, PREPARATION ) );
		asset.close();
		// The file and the stream are keyed by their plain strings, with the same duration and
		// preparation time as the asset.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "/sdcard/Music/song.ogg" ), new ShadowMediaPlayer.MediaInfo( DURATION, PREPARATION ) );
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "http://localhost:8000/" ), new ShadowMediaPlayer.MediaInfo( DURATION, PREPARATION ) );

		playlist = new Playlist( FOLDER, "Sounds", new ArrayList<AudioItem>( Arrays.asList(
			new AudioItem( "siren.ogg", "Siren", "", AudioItem.TrackType.ASSET ),
			new AudioItem( "/sdcard/Music/song.ogg", "Song", "", AudioItem.TrackType.FILE ),
			new AudioItem( "http://localhost:8000/", "Radio", "", AudioItem.TrackType.LIVE_STREAM ) ) ) );

		final IntentFilter filter = new IntentFilter( BROADCAST + "STATE_CHANGED" );
		filter.addAction( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" );
		filter.addAction( BROADCAST + "POSITION_CHANGED" );
		filter.addAction( BROADCAST + "TRACK_CHANGED" );
		filter.addAction( BROADCAST + "ERROR" );
		// The service's broadcasts carry CATEGORY_DEFAULT, as assertState checks, and an intent
		// matches a filter only if the filter lists all of its categories.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		app.registerReceiver( receiver, filter );

		// Bound as a screen binds it, and handed the screen's playlist.
		final Intent bind = new Intent( "com.Obdator.Obdator.audio.action.START", null, app, AudioService.class ).putExtra( EXTRA + "PLAYER_TYPE", 0 );
		controller = Robolectric.buildService( AudioService.class, bind ).create();
		// Direct calls go to the instance read from serviceRef; the controller delivers later
		// commands and destroys the service.
		service = ( AudioService )( ( ServiceBinder )controller.get().onBind( bind ) ).serviceRef.get();
		service.setPlaylist( playlist );
		// The restart count starts at 0 and autostart is off; the failure tests check how these
		// two values steer restarts.
		service.startIndex = 0;
		service.setAutoStart( false );
	}

	@After
	public void tearDown()
	{
		app.unregisterReceiver( receiver );
		controller.destroy();
		// Clears the descriptor transform so it does not carry over into other tests.
		DataSource.reset();
	}

	@Test
	public void playGoesFromPreparingToPlayingWithItsBroadcasts()
	{
		send( service.getPlayAction(), 0 );
		// Right after the command the player is still preparing: there is no track yet and the
		// position is -1.
		assertEquals( AudioService.PlaybackState.Preparing, service.getState() );
		assertFalse( service.hasTrack() );
		assertEquals( -1, service.getPosition() );
		assertEquals( Arrays.asList( "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED" ), actions() );
		assertEquals( "Siren", broadcasts.get( 1 ).getStringExtra( EXTRA + "NOW_PLAYING_TEXT" ) );
		assertState( broadcasts.get( 2 ), AudioService.PlaybackState.Preparing, "Siren" );
		assertEquals( 0, broadcasts.get( 2 ).getIntExtra( EXTRA + "PLAYER_TYPE", -1 ) );

		broadcasts.clear();
		// Moving forward by exactly the preparation time completes prepare and starts playback.
		idle( PREPARATION );
		assertTrue( service.isPlaying() );
		assertTrue( service.hasTrack() );
		assertEquals( DURATION, service.getDuration() );
		assertEquals( "Siren", service.getNowPlayingText() );
		assertEquals( AudioService.PlaybackState.Playing, playlist.playerState );
		assertState( broadcasts.get( 0 ), AudioService.PlaybackState.Playing, "Siren" );

		// A live stream plays from the network.
		send( service.getPlayAction(), 2 );
		idle( PREPARATION );
		assertTrue( service.isPlaying() );
		assertTrue( service.isStreaming() );
	}

	@Test
	public void pauseResumeAndStop()
	{
		send( service.getPlayAction(), 1 );
		// Running 300 ms past preparation gives a known position of 300 to check at the pause.
		idle( PREPARATION + 300 );
		broadcasts.clear();

		send( service.getPauseAction(), -1 );
		assertTrue( service.isPaused() );
		final int position = service.getPosition();
		assertEquals( 300, position );
		// Time passing while paused must not move the position.
		idle( 300 );
		assertEquals( position, service.getPosition() );
		assertState( broadcasts.get( 0 ), AudioService.PlaybackState.Paused, "Song" );

		// Play on the paused track resumes it where it was, without preparing it again.
		broadcasts.clear();
		send( service.getPlayAction(), 1 );
		assertTrue( service.isPlaying() );
		assertEquals( position, service.getPosition() );
		// Only STATE_CHANGED is sent, with no TRACK_CHANGED, because the same paused track
		// resumes.
		assertEquals( Arrays.asList( "STATE_CHANGED" ), actions() );

		send( service.getStopAction(), -1 );
		assertTrue( service.isStopped() );
		assertNull( service.getCurrentItem() );
		assertEquals( -1, service.getPosition() );
		// Stop clears the item and the position, and sets the text to the no-track string.
		assertEquals( getString( R.string.no_track ), service.getNowPlayingText() );
		assertEquals( AudioService.PlaybackState.Stopped, AudioService.PlaybackState.valueOf( last( "STATE_CHANGED" ).getStringExtra( EXTRA + "STATE" ) ) );
	}

	@Test
	public void nextAndPrevious()
	{
		send( service.getPlayAction(), 0 );
		idle( PREPARATION );

		// A track index of -1 leaves the action alone to decide which track comes next.
		send( service.getNextAction(), -1 );
		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( "Song", service.getCurrentItem().title );
		assertEquals( AudioService.PlaybackState.Preparing, service.getState() );
		idle( PREPARATION );
		assertTrue( service.isPlaying() );

		send( service.getPreviousAction(), -1 );
		assertEquals( 0, playlist.getCurrentIndex() );
		idle( PREPARATION );
		assertEquals( "Siren", service.getCurrentItem().title );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void theEndOfATrackMovesOnAsTheModesSay()
	{
		// ONE_TRACK plays the same track again.
		service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK );
		send( service.getPlayAction(), 1 );
		// Preparation plus the track's length reaches its end; ONE_TRACK keeps index 1 and
		// prepares it again.
		idle( PREPARATION + DURATION );
		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( AudioService.PlaybackState.Preparing, service.getState() );

		// ALL_TRACKS wraps from the last track to the first.
		service.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS );
		// Index 2 is the last track, so at its end ALL_TRACKS goes on to 0.
		send( service.getPlayAction(), 2 );
		idle( PREPARATION + DURATION );
		assertEquals( 0, playlist.getCurrentIndex() );
		assertEquals( "Siren", service.getCurrentItem().title );

		// OFF moves on, and stops after the last track.
		service.setRepeatMode( Playlist.RepeatMode.OFF );
		send( service.getPlayAction(), 1 );
		idle( PREPARATION + DURATION );
		// OFF moves from 1 to 2, then stops at the end of track 2 and stays on it.
		assertEquals( 2, playlist.getCurrentIndex() );
		idle( PREPARATION + DURATION );
		assertTrue( service.isStopped() );
		assertEquals( 2, playlist.getCurrentIndex() );

		// SHUFFLE plays every track once in its own order, then OFF stops.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Reset to -1 so no track is current before the shuffled play begins.
		playlist.setCurrentIndex( -1 );
		final HashSet<Integer> played = new HashSet<Integer>();
		send( service.getPlayAction(), -1 );

		while ( !service.isStopped() )
		{
			// add returns false on a repeat, so a track played twice fails here; the loop ends
			// when the service stops.
			assertTrue( played.add( playlist.getCurrentIndex() ) );
			idle( PREPARATION + DURATION );
		}

		assertEquals( 3, played.size() );
	}

	@Test
	public void seekMovesThePositionAndBroadcastsIt()
	{
		send( service.getPlayAction(), 1 );
		idle( PREPARATION );
		broadcasts.clear();

		service.seekTo( 600 );
		// idle(0) runs what is already due without moving playback time, so the position is
		// exactly 600.
		idle( 0 );
		assertEquals( 600, service.getPosition() );
		assertEquals( 600, last( "POSITION_CHANGED" ).getIntExtra( EXTRA + "SEEK_POSITION", -1 ) );
	}

	@Test
	public void aFailureBroadcastsErrorAndRestartsUntilTheCountOrSetAutoStartStopsIt()
	{
		// Every prepare of the song now throws, so each start fails at once.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "/sdcard/Music/song.ogg" ), new IOException( "unreadable" ) );

		send( service.getPlayAction(), 1 );
		assertTrue( service.isStopped() );
		assertEquals( app.getString( R.string.unable_to_play, "Song" ), last( "ERROR" ).getStringExtra( EXTRA + "ERROR_MESSAGE" ) );
		assertEquals( 1, service.startIndex );

		// The service starts the track again after a while, three times at most.
		idle( 10 * 3000 );
		assertEquals( 4, Collections.frequency( actions(), "ERROR" ) );
		assertEquals( 3, service.startIndex );

		// A screen that resets the count and drops the pending restart keeps the service stopped.
		service.startIndex = 0;
		send( service.getPlayAction(), 1 );
		service.setAutoStart( false );
		broadcasts.clear();
		idle( 3000 );
		assertTrue( broadcasts.isEmpty() );
		assertTrue( service.isStopped() );
	}

	@Test
	public void aTrackReachedAtTheEndOfAnotherGetsAllItsRestarts()
	{
		// The song drops out once and plays to its end when started again; the radio after it is off the air.
		final ShadowMediaPlayer.MediaInfo song = new ShadowMediaPlayer.MediaInfo( DURATION, PREPARATION );
		// The dropout is an error event 500 ms into playback; it is removed after firing once, so
		// the restarted song plays to its end.
		final ShadowMediaPlayer.MediaEvent dropout = song.scheduleErrorAtOffset( 500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "/sdcard/Music/song.ogg" ), song );
		// The radio, which comes after the song, fails to prepare every time.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "http://localhost:8000/" ), new IOException( "off the air" ) );

		send( service.getPlayAction(), 1 );
		idle( PREPARATION + 500 );
		assertEquals( 1, service.startIndex );
		song.removeEvent( dropout );

		idle( 10 * 3000 );
		assertEquals( 2, playlist.getCurrentIndex() );
		// One ERROR for the dropout, one for the radio's first start and three for its restarts:
		// the song's restart did not use up the radio's count.
		assertEquals( 1 + 1 + 3, Collections.frequency( actions(), "ERROR" ) );
	}

	@Test
	public void interstitialReceiverKeepsTheItemOfTheFirstPausedBroadcast()
	{
		// Registered on the application and removed in finally, so a failing assertion does not
		// leave the receiver behind for other tests.
		InterstitialHelperBase.registerReceiver( app );

		try
		{
			InterstitialHelperBase.currentItem = null;
			// With the item cleared and awaitingItem raised, the receiver takes the item from the
			// next paused broadcast.
			InterstitialHelperBase.awaitingItem = true;

			// Tracks 0 and 1 are each played and then paused; the assertion below expects the
			// first one to be kept.
			for ( int index = 0; index < 2; index++ )
			{
				send( service.getPlayAction(), index );
				idle( PREPARATION );
				send( service.getPauseAction(), -1 );
				idle( 0 );
			}

			assertEquals( "Siren", InterstitialHelperBase.currentItem.title );
			assertFalse( InterstitialHelperBase.awaitingItem );
		}
		finally
		{
			InterstitialHelperBase.unregisterReceiver( app );
		}
	}

	/**
	 * Sends one command as a start intent with a new start id, then runs whatever is already due
	 * on the main looper without moving time.
	 */
	private void send( final String action, final int trackIndex )
	{
		final Intent intent = new Intent( action, null, app, AudioService.class );
		intent.putExtra( EXTRA + "TRACK_INDEX", trackIndex );
		intent.putExtra( EXTRA + "PLAYER_TYPE", 0 );
		controller.withIntent( intent ).startCommand( 0, ++startId );
		idle( 0 );
	}

	private void idle( final int millis )
	{
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
	}

	/**
	 * Strips the broadcast prefix from each recorded action, so order can be compared using short
	 * names.
	 */
	private List<String> actions()
	{
		final List<String> actions = new ArrayList<String>();

		for ( Intent intent : broadcasts )
		{
			actions.add( intent.getAction().substring( BROADCAST.length() ) );
		}

		return actions;
	}

	/**
	 * Returns the last matching broadcast, or null if there is none.
	 */
	private Intent last( final String action )
	{
		Intent found = null;

		for ( Intent intent : broadcasts )
		{
			if ( ( BROADCAST + action ).equals( intent.getAction() ) )
			{
				found = intent;
			}
		}

		return found;
	}

	private String getString( final int id )
	{
		return app.getString( id );
	}

	/**
	 * Checks one STATE_CHANGED broadcast: its action, its category, its state name, and the title
	 * of the current item it carries as a parcel.
	 */
	private static void assertState( final Intent intent, final AudioService.PlaybackState state, final String title )
	{
		assertEquals( BROADCAST + "STATE_CHANGED", intent.getAction() );
		assertTrue( intent.hasCategory( Intent.CATEGORY_DEFAULT ) );
		assertSame( state, AudioService.PlaybackState.valueOf( intent.getStringExtra( EXTRA + "STATE" ) ) );
		assertEquals( title, ( ( AudioItem )intent.getParcelableExtra( EXTRA + "CURRENT_ITEM" ) ).title );
	}
}
