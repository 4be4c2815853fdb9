/*
 * Drives a fresh Audio249488_PlaylistManager service in each test with LOAD, SAVE, EXPAND and
 * CANCEL intents through startCommand. A receiver registered in setUp collects the manager's
 * broadcasts, and send() is the synchronisation point: it idles the main looper until a broadcast
 * with the wanted action appears, then removes and returns it. Results are read back through the
 * manager's static current playlist and readStatus. serveFeed binds localhost:8001 and can hold a
 * feed request on latches, so that a cancel arrives while an expansion is still waiting for the
 * network.
 */
package com.Obdator.Obdator;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio249488_PlaylistManager driven by the intents its screen sends, on its own worker thread.
 * Its podcast track's feed (http://localhost:8001/podcast.xml) is served here from
 * stubs/podcast.xml.
 */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
	/**
	 * Intent actions are this prefix plus the command name, for example ACTION + "LOAD".
	 */
	private static final String ACTION = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.";
	private static final String BROADCAST = "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.";
	/**
	 * Extra keys use their own prefix, without the Audio249488 part that actions and broadcasts
	 * carry.
	 */
	private static final String EXTRA = "com.Obdator.Obdator.PlaylistManager.extra.";
	private static final String FILENAME = "Audio249488_playlist.json";
	private static final String ID = "Audio249488/playlist_729219_591227_249488";
	/**
	 * 86,400,000 ms; the stale-file test moves a file's modification time back two of these.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<Audio249488_PlaylistManager> manager;
	private HttpServer feedServer;
	private int startId;

	@Before
	public void setUp()
	{
		final IntentFilter filter = new IntentFilter();

		// The five outcomes the tests wait for; any other broadcast is never collected.
		for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
		{
			filter.addAction( BROADCAST + name );
		}

		// A filter rejects an intent that carries any category the filter lacks, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		app.registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				received.add( intent );
			}
		}, filter );
		// Built and created anew for every test; tearDown destroys it.
		manager = Robolectric.buildService( Audio249488_PlaylistManager.class ).create();
	}

	@After
	public void tearDown()
	{
		manager.destroy();

		// Only the tests that call serveFeed set feedServer.
		if ( feedServer != null )
		{
			feedServer.stop( 0 );
		}
	}

	@Test
	public void loadOfAFreshFileSetsTheCurrentPlaylist() throws Exception
	{
		// A file saved just now has a current modification time, which the manager reports as
		// FRESH.
		new Playlist.PlaylistFile( skeleton() ).save( app, FILENAME );

		final Intent loaded = send( load( FILENAME ), "PLAYLIST_LOADED" );

		assertEquals( FILENAME, loaded.getStringExtra( EXTRA + "FILENAME" ) );
		assertEquals( ID, Audio249488_PlaylistManager.getCurrentPlaylist().id );
		assertEquals( PlaylistStatus.FRESH, Audio249488_PlaylistManager.readStatus( app ) );
	}

	@Test
	public void loadOfAStaleMissingOrUnreadableFileTellsWhy() throws Exception
	{
		// No file has been written yet, so the reason given is NOT_FOUND.
		assertEquals( "NOT_FOUND", send( load( FILENAME ), "PLAYLIST_NOT_LOADED" ).getStringExtra( EXTRA + "STATUS" ) );

		new Playlist.PlaylistFile( skeleton() ).save( app, FILENAME );
		// The same file dated two days back is refused as STALE.
		app.getFileStreamPath( FILENAME ).setLastModified( System.currentTimeMillis() - 2 * DAY );
		assertEquals( "STALE", send( load( FILENAME ), "PLAYLIST_NOT_LOADED" ).getStringExtra( EXTRA + "STATUS" ) );

		// Rewriting the file makes it current again, so the only remaining reason it fails is that
		// it cannot be parsed, which is reported as ERROR_LOADING.
		try ( OutputStream out = new FileOutputStream( app.getFileStreamPath( FILENAME ) ) )
		{
			out.write( "no playlist".getBytes( "UTF-8" ) );
		}

		assertEquals( "ERROR_LOADING", send( load( FILENAME ), "PLAYLIST_NOT_LOADED" ).getStringExtra( EXTRA + "STATUS" ) );
	}

	@Test
	public void loadWithoutAFileNameIsAnError()
	{
		// An empty file name produces an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals( "ERROR_LOADING", send( load( "" ), "ERROR" ).getStringExtra( EXTRA + "STATUS" ) );
	}

	@Test
	public void expandFetchesThePodcastAndSavesTheResult() throws Exception
	{
		// Without latches, the feed is served at once.
		serveFeed( null, null );
		Audio249488_PlaylistManager.setCurrentPlaylist( skeleton() );

		final Intent expanded = send( expand(), "PLAYLIST_EXPANDED" );
		// A null intent only waits: SAVE_AFTER_EXPANDING in expand() makes the manager save on its
		// own after expanding.
		send( null, "PLAYLIST_SAVED" );

		assertEquals( ID, expanded.getStringExtra( EXTRA + "PLAYLIST_ID" ) );
		final Playlist playlist = Audio249488_PlaylistManager.getCurrentPlaylist();
		// The asset and the live stream come from the resource arrays; the two episodes come from
		// the served feed, in the order the feed gives them.
		assertEquals( Arrays.asList( "siren.ogg", "http://localhost:8000/stream", "http://localhost:8001/episode2.ogg", "http://localhost:8001/episode1.ogg" ), uris( playlist ) );
		assertEquals( AudioItem.TrackType.ASSET, playlist.getItem( 0 ).type );
		assertTrue( playlist.getItem( 1 ).type.isLiveStream() );
		assertEquals( "Episode 2: A", playlist.getItem( 2 ).title );
		assertEquals( "Stand-in Podcast", playlist.getItem( 2 ).album );
		assertEquals( ID, playlist.folder );

		// Reading the saved file back shows the expansion reached disk with the same track order.
		final Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.load( app, FILENAME );
		assertEquals( uris( playlist ), uris( saved.toPlaylist( app ) ) );
		assertEquals( PlaylistStatus.SAVED, Audio249488_PlaylistManager.readStatus( app ) );
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception
	{
		Audio249488_PlaylistManager.setCurrentPlaylist( skeleton() );

		assertEquals( FILENAME, send( save( FILENAME ), "PLAYLIST_SAVED" ).getStringExtra( EXTRA + "FILENAME" ) );
		assertTrue( app.getFileStreamPath( FILENAME ).exists() );

		// A null file name fails with ERROR_SAVING.
		assertEquals( "ERROR_SAVING", send( save( null ), "ERROR" ).getStringExtra( EXTRA + "STATUS" ) );
	}

	@Test
	public void cancelStopsAnExpansionWhileTheStatusSaysExpanding() throws Exception
	{
		final CountDownLatch requested = new CountDownLatch( 1 );
		final CountDownLatch release = new CountDownLatch( 1 );
		serveFeed( requested, release );
		final Playlist skeleton = skeleton();
		Audio249488_PlaylistManager.setCurrentPlaylist( skeleton );

		// Started directly, not through send, because no broadcast comes while the feed handler
		// holds the request.
		manager.withIntent( expand() ).startCommand( 0, ++startId );
		// Once this latch opens, the manager's request has reached the server and is being held,
		// so the status checks below see an expansion in progress.
		assertTrue( requested.await( 10, TimeUnit.SECONDS ) );
		assertTrue( Audio249488_PlaylistManager.isExpanding( app ) );
		assertTrue( Audio249488_PlaylistManager.isLoadingOrExpanding( app ) );
		assertTrue( Audio249488_PlaylistManager.isSavingOrExpanding( app ) );

		// CANCEL is sent while the feed request is still held.
		final Intent error = send( new Intent( ACTION + "CANCEL", null, app, Audio249488_PlaylistManager.class ), "ERROR" );
		// Releasing only after the cancel's broadcast ensures the expansion was still waiting when
		// it was cancelled; the handler then finishes instead of waiting out its ten seconds.
		release.countDown();

		assertEquals( "CANCELLED_EXPANDING", error.getStringExtra( EXTRA + "STATUS" ) );
		assertEquals( ID, error.getStringExtra( EXTRA + "PLAYLIST_ID" ) );
		// The cancelled expansion left the current playlist as the very same object.
		assertSame( skeleton, Audio249488_PlaylistManager.getCurrentPlaylist() );
		assertFalse( Audio249488_PlaylistManager.isLoadingOrExpanding( app ) );
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled()
	{
		Audio249488_PlaylistManager.setCurrentPlaylist( skeleton() );
		// A CANCEL with nothing running still applies to the next EXPAND.
		manager.withIntent( new Intent( ACTION + "CANCEL", null, app, Audio249488_PlaylistManager.class ) ).startCommand( 0, ++startId );

		assertEquals( "CANCELLED_EXPANDING", send( expand(), "ERROR" ).getStringExtra( EXTRA + "STATUS" ) );
		// Intents are handled in order, so the next error is the next request's.
		assertEquals( "ERROR_LOADING", send( load( "" ), "ERROR" ).getStringExtra( EXTRA + "STATUS" ) );
	}

	/**
	 * The playlist its screen hands over before EXPAND: settings only, no tracks.
	 */
	private Playlist skeleton()
	{
		// Only settings are set and no expand is called, so build returns a playlist with no
		// tracks.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( app );
		expander.id = ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.activityClassName = "com.Obdator.Obdator.Audio249488";
		return expander.build();
	}

	private Intent load( final String filename )
	{
		return new Intent( ACTION + "LOAD", null, app, Audio249488_PlaylistManager.class ).putExtra( EXTRA + "FILENAME", filename );
	}

	private Intent save( final String filename )
	{
		return new Intent( ACTION + "SAVE", null, app, Audio249488_PlaylistManager.class ).putExtra( EXTRA + "FILENAME", filename );
	}

	private Intent expand()
	{
		return new Intent( ACTION + "EXPAND", null, app, Audio249488_PlaylistManager.class )
			.putExtra( EXTRA + "FILES_RES_ID", R.array.Audio249488_track_files )
			.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio249488_track_titles )
			.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio249488_track_descriptions )
			.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio249488_track_types )
			.putExtra( EXTRA + "FILENAME", FILENAME )
			.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
	}

	/**
	 * Starts the manager with the intent, if any, and waits for its broadcast of that name.
	 */
	private Intent send( final Intent intent, final String broadcast )
	{
		// With a null intent this only waits for a broadcast caused by earlier work.
		if ( intent != null )
		{
			manager.withIntent( intent ).startCommand( 0, ++startId );
		}

		final long deadline = System.currentTimeMillis() + 10000;

		while ( System.currentTimeMillis() < deadline )
		{
			// Broadcasts reach the receiver only when the main looper runs, so it is idled on
			// every pass.
			shadowOf( Looper.getMainLooper() ).idle();

			for ( Intent candidate : received )
			{
				if ( ( BROADCAST + broadcast ).equals( candidate.getAction() ) )
				{
					// Removing inside the loop is followed by an immediate return, so iteration
					// never continues over the changed list; other broadcasts stay queued for
					// later calls.
					received.remove( candidate );
					return candidate;
				}
			}

			// Yields the thread so the manager's worker thread can make progress between passes.
			Thread.yield();
		}

		// The message lists the broadcasts that did arrive, to show what happened instead.
		throw new AssertionError( "No " + broadcast + " broadcast; got " + received );
	}

	/**
	 * Serves stubs/podcast.xml where the Audio249488 podcast track points. With latches, a request
	 * is told and then held until release.
	 */
	private void serveFeed( final CountDownLatch requested, final CountDownLatch release ) throws Exception
	{
		// Read once, before binding, from a path relative to the working directory.
		final byte[] feed = Files.readAllBytes( Paths.get( "stubs", "podcast.xml" ) );
		// The port is shared with the stand-in and other runs: wait while one of them holds it.
		for ( int attempt = 0; feedServer == null; attempt++ )
		{
			try
			{
				feedServer = HttpServer.create( new InetSocketAddress( "localhost", 8001 ), 0 );
			}
			catch ( final java.net.BindException e )
			{
				// 600 retries 100 ms apart wait about a minute before the BindException is
				// rethrown.
				if ( attempt == 600 )
				{
					throw e;
				}

				Thread.sleep( 100 );
			}
		}

		feedServer.createContext( "/podcast.xml", exchange ->
		{
			// Without latches a request is answered at once.
			if ( requested != null )
			{
				requested.countDown();

				try
				{
					// The hold lasts at most ten seconds; after that the feed is served even if
					// release never opened.
					release.await( 10, TimeUnit.SECONDS );
				}
				catch ( final InterruptedException e )
				{
					// Restores the interrupt flag that catching InterruptedException cleared.
					Thread.currentThread().interrupt();
				}
			}

			// The length is sent in advance, so the body must be exactly feed.length bytes.
			exchange.sendResponseHeaders( 200, feed.length );

			try ( OutputStream out = exchange.getResponseBody() )
			{
				out.write( feed );
			}
			catch ( final java.io.IOException e )
			{
				// The cancelled client has gone.
			}
		} );
		// Started only after the context exists, so no request can arrive before the handler does.
		feedServer.start();
	}

	private static List<String> uris( final Playlist playlist )
	{
		// A null playlist fails here with an assertion instead of a NullPointerException in the
		// loop.
		assertNotNull( playlist );
		final List<String> uris = new ArrayList<String>();

		for ( int i = 0; i < playlist.size(); i++ )
		{
			uris.add( playlist.getUri( i ) );
		}

		return uris;
	}
}
