/*
 * Robolectric tests drive AudioCacheService as a screen would, through start intents and its
 * binder, against a local HttpServer serving a short audio body and an HTML page. The framework
 * does not run the work the service hands to FileDownloader, AudioCacheSaver and AudioCacheLoader.
 * Instead, runStartedServices pops each started intent, calls onHandleIntent on this thread, then
 * idles the main looper so the broadcasts land. Results are read back from the service's cache map
 * and from the broadcasts recorded by the shadow application. AudioCacheMap's state rules and
 * parcel round trip are tested directly.
 */
package com.Obdator.Obdator;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.Obdator.Obdator.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every extra key; intents are built and read by joining it with the short name.
	 */
	private static final String EXTRA = "com.Obdator.Obdator.extra.";
	/**
	 * Prefix of the cache service's broadcast actions; broadcasts() matches whole actions built
	 * from it.
	 */
	private static final String BROADCAST = "com.Obdator.Obdator.AudioCache.broadcast.";
	/**
	 * Served as the track body and compared byte for byte with the downloaded file.
	 */
	private static final byte[] TRACK = "ID3 a short track".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Accept header of the last request to the track path; the server's thread writes it, and the
	 * test reads it after the download has run.
	 */
	private String acceptHeader;
	/**
	 * Created by the first send() and then reused, so later intents reach the same service
	 * instance; a test that restarts the service sets it back to null.
	 */
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws IOException
	{
		// The host's part: external storage is mounted.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// Port 0 lets the system pick a free port; url() reads the chosen one back.
		server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		server.createContext( "/music/track.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst( "Accept" );
			exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
			// The given length matches the body, so the response is sent with a fixed length
			// rather than chunked.
			exchange.sendResponseHeaders( 200, TRACK.length );
			exchange.getResponseBody().write( TRACK );
			exchange.close();
		} );
		// A non-audio answer on the same server, used to check that the download is refused.
		server.createContext( "/page.html", exchange -> {
			exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=utf-8" );
			exchange.sendResponseHeaders( 200, 4 );
			exchange.getResponseBody().write( "<p/>".getBytes() );
			exchange.close();
		} );
		server.start();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once; setUp binds a new one for each test.
		server.stop( 0 );
	}

	private String url( String path )
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Starts the service, or sends it another intent, as the screens do. */
	private AudioCacheService send( String action, String extra, String value )
	{
		// The component is set explicitly, so the intent targets AudioCacheService whatever its
		// action string.
		final Intent intent = new Intent( "com.Obdator.Obdator.AudioCache.action." + action, null, app, AudioCacheService.class );
		if ( extra != null )
		{
			intent.putExtra( EXTRA + extra, value );
		}
		// The first call builds and creates the service with this intent; every call then delivers
		// the intent through startCommand, always with start id 1.
		if ( controller == null )
		{
			controller = Robolectric.buildService( AudioCacheService.class, intent ).create();
		}
		controller.withIntent( intent ).startCommand( 0, 1 );
		return controller.get();
	}

	/** The system's part: runs each service the app started, on this thread, and delivers its broadcasts. */
	private void runStartedServices()
	{
		Intent intent;
		// Loops until the shadow has no started-service intents left, so services started by the
		// ones run here are run too.
		while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
		{
			final String name = intent.getComponent().getClassName();
			if ( name.equals( FileDownloader.class.getName() ) )
			{
				// onHandleIntent is called directly, so the work runs synchronously on the test
				// thread instead of on a worker.
				Robolectric.buildService( FileDownloader.class, intent ).create().get().onHandleIntent( intent );
			}
			else if ( name.equals( AudioCacheSaver.class.getName() ) )
			{
				Robolectric.buildService( AudioCacheSaver.class, intent ).create().get().onHandleIntent( intent );
			}
			else
			{
				// Every other intent is run as AudioCacheLoader, whatever its class name.
				Robolectric.buildService( AudioCacheLoader.class, intent ).create().get().onHandleIntent( intent );
			}
			// Idling after each intent delivers the broadcasts and main-thread callbacks the work
			// posted before the next intent runs.
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}

	private List<Intent> broadcasts( String action )
	{
		final List<Intent> found = new ArrayList<>();
		// Reads every broadcast the application has sent since the test began, so an index such as
		// get(1) counts from the first broadcast of that action.
		for ( Intent intent : shadowOf( app ).getBroadcastIntents() )
		{
			if ( ( BROADCAST + action ).equals( intent.getAction() ) )
			{
				found.add( intent );
			}
		}
		return found;
	}

	private List<String> statusChanges( String uri )
	{
		final List<String> states = new ArrayList<>();
		for ( Intent intent : broadcasts( "STATUS_CHANGE" ) )
		{
			// Keeps only the statuses for the given uri, in the order they were sent.
			if ( uri.equals( intent.getStringExtra( EXTRA + "FILE" ) ) )
			{
				states.add( intent.getStringExtra( EXTRA + "STATUS" ) );
			}
		}
		return states;
	}

	@Test
	public void startSetItemAndBindingAsTheScreensDo()
	{
		AudioCacheService service = send( "START", null, null );
		send( "SET_ITEM", null, null );
		// START and SET_ITEM on their own start no helper service.
		assertNull( shadowOf( app ).getNextStartedService() );

		// A screen's connection reads the service from the binder and selects its cache file.
		final IBinder binder = service.onBind( new Intent( app, AudioCacheService.class ) );
		// The instance reached through serviceRef must be the one the controller built.
		service = ( AudioCacheService )( (ServiceBinder)binder ).serviceRef.get();
		assertSame( controller.get(), service );
		// Selecting a file starts the loader; runStartedServices runs it, and LOADED then carries
		// the file name.
		service.selectItem( "a_cache.dat" );
		runStartedServices();
		assertEquals( "a_cache.dat", broadcasts( "LOADED" ).get( 0 ).getStringExtra( EXTRA + "FILENAME" ) );

		// Another screen's file: the loaded one is saved first, then the new one is loaded.
		service.setItemSaved( "http://example/x.mp3", true );
		// With a_cache.dat loaded and one item saved, selecting b_cache.dat must write a_cache.dat
		// before loading the new file; the old map's item must then be gone.
		service.selectItem( "b_cache.dat" );
		runStartedServices();
		assertTrue( app.getFileStreamPath( "a_cache.dat" ).exists() );
		assertEquals( "b_cache.dat", broadcasts( "LOADED" ).get( 1 ).getStringExtra( EXTRA + "FILENAME" ) );
		assertFalse( service.hasItem( "http://example/x.mp3" ) );
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCache() throws IOException
	{
		// The query string checks that the saved name ends with the path's last segment without
		// it, so the assertion below expects _track.mp3.
		final String uri = url( "/music/track.mp3?x=1" );
		final Intent download = new Intent( "com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class );
		download.putExtra( EXTRA + "FROM_URI", uri );
		download.putExtra( EXTRA + "AUTOPLAY", true );
		// Built by hand because the AUTOPLAY extra is a boolean, and send() only sets one string
		// extra.
		controller = Robolectric.buildService( AudioCacheService.class, download ).create().startCommand( 0, 1 );
		final AudioCacheService service = controller.get();
		// The uri is QUEUED as soon as the command is handled, before any download runs.
		assertEquals( CacheState.QUEUED, service.getStatus( uri ) );

		runStartedServices();

		final String path = service.getFilePath( uri );
		// Only the prefix (the cache directory) and the suffix are fixed; whatever comes between
		// is not checked.
		assertTrue( path.startsWith( service.getCacheDirectory() + "/" ) && path.endsWith( "_track.mp3" ) );
		assertArrayEquals( TRACK, Files.readAllBytes( new File( path ).toPath() ) );
		assertEquals( "audio/*", acceptHeader );
		assertTrue( service.isCached( uri ) );
		// The full sequence of statuses broadcast for this uri, in order.
		assertEquals( Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), statusChanges( uri ) );
		assertEquals( path, broadcasts( "DOWNLOADING" ).get( 0 ).getStringExtra( EXTRA + "TO_PATH" ) );
		final Intent downloaded = broadcasts( "DOWNLOADED" ).get( 0 );
		assertEquals( uri, downloaded.getStringExtra( EXTRA + "FROM_URI" ) );
		// AUTOPLAY travels from the DOWNLOAD intent through to the DOWNLOADED broadcast.
		assertTrue( downloaded.getBooleanExtra( EXTRA + "AUTOPLAY", false ) );
	}

	@Test
	public void downloadSkipsCachedFilesAndRefusesWhatItCannotCache() throws IOException
	{
		final String uri = url( "/music/track.mp3" );
		final AudioCacheService service = send( "DOWNLOAD", "FROM_URI", uri );
		runStartedServices();

		// Already cached, file present: no second download.
		send( "DOWNLOAD", "FROM_URI", uri );
		// A second DOWNLOAD for a cached uri whose file exists starts no downloader; it answers
		// with ALREADY_IN_CACHE instead.
		assertNull( shadowOf( app ).getNextStartedService() );
		assertEquals( CacheState.READY, service.getStatus( uri ) );
		assertEquals( service.getFilePath( uri ), broadcasts( "ALREADY_IN_CACHE" ).get( 0 ).getStringExtra( EXTRA + "TO_PATH" ) );

		// An HTML page is not an audio file: error, and no file is left.
		final String page = url( "/page.html" );
		send( "DOWNLOAD", "FROM_URI", page );
		runStartedServices();
		assertEquals( CacheState.ERROR, service.getStatus( page ) );
		assertFalse( service.isCached( page ) );
		// getFilePath still gives the path the file would have had; the check is that nothing is
		// left there.
		assertFalse( new File( service.getFilePath( page ) ).exists() );
		// Exactly one ERROR across the whole test, so the earlier steps raised none.
		assertEquals( 1, broadcasts( "ERROR" ).size() );
		assertEquals( "Unable to download " + page, broadcasts( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "ERROR_MESSAGE" ) );
		assertEquals( page, broadcasts( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "FILE" ) );

		// Without mounted storage nothing is downloaded.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		// startDownload is called directly, returns false with storage removed, and queues no
		// downloader intent.
		assertFalse( service.startDownload( url( "/music/other.mp3" ), false, false ) );
		assertNull( shadowOf( app ).getNextStartedService() );
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		// Holds the server in the middle of the body until the test releases it, so the download
		// is still running when it is cancelled.
		final CountDownLatch release = new CountDownLatch( 1 );
		server.createContext( "/long.mp3", exchange -> {
			exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
			// A length of 0 makes the server send a chunked body of unknown length, so the client
			// cannot finish before the second write and close.
			exchange.sendResponseHeaders( 200, 0 );
			final OutputStream body = exchange.getResponseBody();
			body.write( TRACK );
			body.flush();
			try
			{
				release.await( 10, TimeUnit.SECONDS );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
			body.write( TRACK );
			exchange.close();
		} );
		final String uri = url( "/long.mp3" );
		final AudioCacheService service = send( "DOWNLOAD", "FROM_URI", uri );
		final Intent download = shadowOf( app ).getNextStartedService();
		final ServiceController<FileDownloader> downloader = Robolectric.buildService( FileDownloader.class, download ).create();
		// Runs on its own thread because onHandleIntent blocks for as long as the server holds the
		// body.
		final Thread worker = new Thread( () -> downloader.get().onHandleIntent( download ) );
		worker.start();

		// Polls for up to ten seconds until the status reads DOWNLOADING, idling the main looper
		// each round so changes posted from the worker are applied.
		final long deadline = System.currentTimeMillis() + 10000;
		while ( service.getStatus( uri ) != CacheState.DOWNLOADING && System.currentTimeMillis() < deadline )
		{
			Thread.sleep( 10 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		// The screen's "Cancel download" on the bound service.
		service.cancelDownload( uri );
		// cancelDownload queues a new intent for the downloader, which is handed to the running
		// instance with start id 2 while the first intent is still inside onHandleIntent.
		downloader.withIntent( shadowOf( app ).getNextStartedService() ).startCommand( 0, 2 );
		// Only now does the server finish, letting the worker see the cancel and return.
		release.countDown();
		worker.join( 10000 );
		shadowOf( Looper.getMainLooper() ).idle();

		assertEquals( CacheState.CANCELLED, service.getStatus( uri ) );
		// A cancelled download leaves no partial file behind.
		assertFalse( new File( service.getFilePath( uri ) ).exists() );
		assertTrue( broadcasts( "DOWNLOADED" ).isEmpty() );
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysWhyNot() throws IOException
	{
		// Any AsyncTask the service starts now runs at once on the calling thread, so the delete
		// finishes within the idle() below.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		final String uri = url( "/music/track.mp3" );
		final AudioCacheService service = send( "DOWNLOAD", "FROM_URI", uri );
		runStartedServices();
		final String path = service.getFilePath( uri );

		send( "DELETE", "FROM_URI", uri );
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( new File( path ).exists() );
		assertFalse( service.isCached( uri ) );
		// After the delete the item is READY but no longer cached; cached follows the saved flag,
		// not the state.
		assertEquals( CacheState.READY, service.getStatus( uri ) );
		assertEquals( path, broadcasts( "DELETED" ).get( 0 ).getStringExtra( EXTRA + "TO_PATH" ) );

		// A path that cannot be deleted (a folder that is not empty) ends in the ERROR broadcast.
		final File folder = new File( service.getCacheDirectory(), "folder" );
		new File( folder, "inside" ).mkdirs();
		// The item is pointed at the folder and marked saved by hand, without any download.
		service.setItemPath( "http://example/folder", folder.getPath() );
		service.setItemSaved( "http://example/folder", true );
		send( "DELETE", "FROM_URI", "http://example/folder" );
		shadowOf( Looper.getMainLooper() ).idle();
		// A failed delete leaves the item cached.
		assertTrue( service.isCached( "http://example/folder" ) );
		// get(0) is correct because no ERROR was sent earlier in this test.
		assertEquals( "Unable to delete the file " + folder.getPath(), broadcasts( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "ERROR_MESSAGE" ) );
	}

	@Test
	public void saveCacheAndLoadCacheKeepTheCacheList()
	{
		final AudioCacheService first = send( "START", null, null );
		first.setItemPath( "http://example/a.mp3", "/cache/a.mp3" );
		first.setItemSaved( "http://example/a.mp3", true );
		// The saved flag, progress 42 and state STOPPED are three fields whose survival through
		// save and load can each be checked.
		first.setItemStateWithProgress( "http://example/a.mp3", 42, CacheState.STOPPED );
		send( "SAVE_CACHE", null, null );
		runStartedServices();
		// With no file selected, the cache is saved under the package name followed by _cache.dat.
		assertEquals( "com.Obdator.Obdator_cache.dat", broadcasts( "SAVED" ).get( 0 ).getStringExtra( EXTRA + "FILENAME" ) );
		assertTrue( app.getFileStreamPath( "com.Obdator.Obdator_cache.dat" ).exists() );

		// Destroying the service and nulling the controller makes the next send() build a fresh
		// service, so the item can only come back from the file.
		controller.destroy();
		controller = null;
		final AudioCacheService second = send( "LOAD_CACHE", null, null );
		// LOAD_CACHE alone does not fill the map; the loader has to run first.
		assertFalse( second.hasItem( "http://example/a.mp3" ) );
		runStartedServices();
		final CacheItem item = second.getItem( "http://example/a.mp3" );
		assertTrue( item.saved );
		assertEquals( CacheState.STOPPED, item.state );
		assertEquals( 42, item.progress );
		assertEquals( "/cache/a.mp3", second.getFilePath( "http://example/a.mp3" ) );

		// The loaded map reports its changes like the first one.
		second.setItemStatus( "http://example/a.mp3", CacheState.PLAYING );
		// The list spans both services: STOPPED came from the first map and PLAYING from the
		// loaded one, which shows the loaded map has its listener set.
		assertEquals( Arrays.asList( "STOPPED", "PLAYING" ), statusChanges( "http://example/a.mp3" ) );
	}

	@Test
	public void cacheItemStateChanges()
	{
		final AudioCacheMap map = new AudioCacheMap();
		final List<String> heard = new ArrayList<>();
		// Records each reported change as uri and status.
		map.setListener( ( filename, status ) -> heard.add( filename + " " + status ) );

		assertFalse( map.hasItem( "u" ) );
		// An unknown uri reads as NONE, and getFilePath gives an empty string for it.
		assertEquals( CacheState.NONE, map.getStatus( "u" ) );
		assertEquals( CacheState.NONE, map.getItem( "u" ).state );
		assertEquals( "", map.getFilePath( "u" ) );

		map.setItemStatus( "u", CacheState.QUEUED );
		// Setting the same status twice is reported once, because the listener hears only changes.
		map.setItemStatus( "u", CacheState.QUEUED );
		map.setItemStateWithProgress( "u", 7, CacheState.DOWNLOADING );
		// A change of progress alone is not reported, as the heard list below shows.
		map.setItemProgress( "u", 9 );
		assertTrue( map.hasItem( "u" ) );
		assertEquals( Arrays.asList( "u QUEUED", "u DOWNLOADING" ), heard );
		assertEquals( 9, map.getItem( "u" ).progress );

		// Cached means saved, whatever the state.
		assertFalse( map.isCached( "u" ) );
		map.setItemSaved( "u", true );
		assertTrue( map.isCached( "u" ) );

		// The map travels in intents as a Parcelable.
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel( parcel, 0 );
		parcel.setDataPosition( 0 );
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel( parcel );
		assertEquals( CacheState.DOWNLOADING, copy.getStatus( "u" ) );
		assertTrue( copy.isCached( "u" ) );
	}
}
