/*
 * Checks the TrackInfoTask subclasses end to end under Robolectric, and ShoutcastMetadata.parse
 * directly. HtmlFetchTask runs against a ShoutcastStandIn started fresh for each test on a free
 * port, against a plain HttpServer and against a closed port. AssetMetadataTask and
 * FileMetadataTask read tags that ShadowMediaMetadataRetriever has been told to return. Both
 * listeners append to one list, and run expects exactly one delivered result per task, so a null
 * result still counts.
 */
package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import stubs.ShoutcastStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith( RobolectricTestRunner.class )
public class TrackInfoTaskTest
{
	/**
	 * Holds what the listeners received; run takes each entry out again, so the list is empty
	 * between runs, which the cancellation test relies on.
	 */
	private final List<Object> results = new ArrayList<>();
	/**
	 * Both listener types are filled by method references, so each must have exactly one abstract
	 * method taking a single value.
	 */
	private final TrackInfoTask.Listener statusListener = results::add;
	private final TrackInfoListener tagsListener = results::add;
	private ShoutcastStandIn standIn;
	private String streamUrl;

	@Before
	public void startStandIn() throws Exception
	{
		final Properties settings = new Properties();
		// The numbers all differ, so a field read from the wrong position fails its assertion, and
		// the title holds a comma to show it is kept whole.
		settings.setProperty( "status", "1" );
		settings.setProperty( "currentListeners", "3" );
		settings.setProperty( "uniqueListeners", "2" );
		settings.setProperty( "peakListeners", "5" );
		settings.setProperty( "maxListeners", "32" );
		settings.setProperty( "bitrate", "48" );
		settings.setProperty( "songTitle", "Artist, with comma - Song" );
		// The audio file is read only when a stream is requested, and the folder below is
		// relative, so it resolves only when the tests run from the repository root.
		settings.setProperty( "file", "shoutcast-loop.ogg" );
		standIn = new ShoutcastStandIn( settings, Paths.get( "stubs" ) );
		// ShoutcastStandIn sends the status page only for /7.html with a User-Agent holding
		// Mozilla, so the first test passes only if HtmlFetchTask asks that way from this root
		// URL.
		streamUrl = "http://localhost:" + standIn.start( 0 ) + "/";
	}

	@After
	public void stopStandIn()
	{
		// stop also shuts the executor down, interrupting any thread that is still streaming.
		standIn.stop();
	}

	/** Runs the task as a screen does and lets the main looper deliver its result. */
	@SafeVarargs
	private final <P> Object run( final TrackInfoTask<P, ?> task, final P... params ) throws Exception
	{
		// get blocks up to 20 seconds for the background work; the listener runs from the result
		// posted to the main looper, which Robolectric's paused looper delivers only at idle.
		task.execute( params ).get( 20, TimeUnit.SECONDS );
		shadowOf( Looper.getMainLooper() ).idle();
		// Exactly one callback per task: none, or two, fails here.
		assertEquals( 1, results.size() );
		return results.remove( 0 );
	}

	@Test
	public void liveStreamStatusComesBackParsed() throws Exception
	{
		final ShoutcastMetadata metadata = ( ShoutcastMetadata )run( new HtmlFetchTask( statusListener ), streamUrl );
		assertEquals( 1, metadata.status );
		assertEquals( 3, metadata.currentListeners );
		assertEquals( 2, metadata.uniqueListeners );
		assertEquals( 5, metadata.peakListeners );
		assertEquals( 32, metadata.maxListeners );
		assertEquals( 48, metadata.bitrate );
		assertEquals( "Artist, with comma - Song", metadata.getSongTitle() );
	}

	@Test
	public void pageThatIsNoStatusPageGivesEmptyAndNoAnswerGivesNull() throws Exception
	{
		// A plain web server, first with a page of its own, then without one.
		final int[] responseCode = { 200 };
		final HttpServer webServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		webServer.createContext( "/", exchange ->
		{
			final byte[] page = "<html><body><h1>It works!</h1></body></html>".getBytes( StandardCharsets.UTF_8 );
			// The context at / answers every path, /stream included, with the same page; only the
			// status code changes between the two runs.
			exchange.sendResponseHeaders( responseCode[ 0 ], page.length );
			exchange.getResponseBody().write( page );
			exchange.close();
		} );
		webServer.start();
		try
		{
			final String url = "http://localhost:" + webServer.getAddress().getPort() + "/stream";
			// A server whose page is no status page gives the shared empty() instance, as
			// assertSame shows, for a 200 and a 404 alike.
			assertSame( ShoutcastMetadata.empty(), run( new HtmlFetchTask( statusListener ), url ) );
			// The code sits in an array so the handler lambda, which may only capture effectively
			// final variables, sees the change.
			responseCode[ 0 ] = 404;
			assertSame( ShoutcastMetadata.empty(), run( new HtmlFetchTask( statusListener ), url ) );
		}
		finally
		{
			webServer.stop( 0 );
		}

		final int closedPort;
		// Binding port 0 and closing at once gives a port nothing listens on, so the connection
		// fails and the task delivers null rather than empty().
		try ( ServerSocket socket = new ServerSocket( 0 ) )
		{
			closedPort = socket.getLocalPort();
		}
		assertNull( run( new HtmlFetchTask( statusListener ), "http://localhost:" + closedPort + "/" ) );
	}

	@Test
	public void cancelledLookupCallsNoListener() throws Exception
	{
		// The lookup has finished in the background and its result waits on the main thread when
		// the progress dialog's cancel comes.
		ShadowPausedAsyncTask.overrideExecutor( new InlineExecutorService() );
		// With InlineExecutorService the background work runs inside execute, so the result is
		// already posted when cancel(true) comes; AsyncTask then calls onCancelled instead of
		// onPostExecute, so the listener must not be reached from there.
		final HtmlFetchTask task = new HtmlFetchTask( statusListener );
		task.execute( streamUrl );
		task.cancel( true );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( results.isEmpty() );
	}

	@Test
	public void assetTagsComeBack() throws Exception
	{
		final AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd( "chime.ogg" );
		// The DataSource key is built from the descriptor's file descriptor, offset and length, so
		// the tags are found only if AssetMetadataTask hands the retriever that same triple.
		final DataSource source = DataSource.toDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime" );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Obdator sounds" );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );

		final TrackInfo trackInfo = ( TrackInfo )run( new AssetMetadataTask( tagsListener ), descriptor );
		assertEquals( "Chime", trackInfo.title );
		assertEquals( "Obdator", trackInfo.artist );
		assertEquals( "Obdator sounds", trackInfo.album );
		assertEquals( "2026", trackInfo.year );
	}

	@Test
	public void fileTagsComeBackAndAnUnreadableFileGivesNull() throws Exception
	{
		addMetadata( "/sdcard/Music/song.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song" );
		addMetadata( "/sdcard/Music/song.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer" );
		final TrackInfo trackInfo = ( TrackInfo )run( new FileMetadataTask( tagsListener ), "/sdcard/Music/song.ogg" );
		assertEquals( "Song", trackInfo.title );
		assertEquals( "Singer", trackInfo.artist );
		// Album was given no value, so it comes back null.
		assertNull( trackInfo.album );

		// setDataSource now throws for that path; the task still delivers once, with null, which
		// run counts as the one result.
		addException( DataSource.toDataSource( "/sdcard/Music/broken.ogg" ), new IllegalArgumentException() );
		assertNull( run( new FileMetadataTask( tagsListener ), "/sdcard/Music/broken.ogg" ) );
	}

	@Test
	public void statusPageParser()
	{
		// Body fields map in order to currentListeners, status, peakListeners, maxListeners,
		// uniqueListeners, bitrate and then the title: 7,0,9,100,6,128 fill the six numbers, and
		// everything after the sixth comma, "A, B, C", is the title.
		final ShoutcastMetadata metadata = ShoutcastMetadata.parse( "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>7,0,9,100,6,128,A, B, C</BODY></HTML>" );
		assertEquals( 7, metadata.currentListeners );
		assertEquals( 0, metadata.status );
		assertEquals( 9, metadata.peakListeners );
		assertEquals( 100, metadata.maxListeners );
		assertEquals( 6, metadata.uniqueListeners );
		assertEquals( 128, metadata.bitrate );
		assertEquals( "A, B, C", metadata.getSongTitle() );
		// Nothing after the sixth comma gives an empty title, not null.
		assertEquals( "", ShoutcastMetadata.parse( "<html><body>0,1,0,32,0,128,</body></html>" ).getSongTitle() );

		// Null comes for a body without html and body tags, an unclosed body, only five fields,
		// and a field that is not a number.
		assertNull( ShoutcastMetadata.parse( "1,1,5,32,2,48,Song" ) );
		assertNull( ShoutcastMetadata.parse( "<html><body>1,1,5,32,2,48,Song" ) );
		assertNull( ShoutcastMetadata.parse( "<html><body>1,1,5,32,2</body></html>" ) );
		assertNull( ShoutcastMetadata.parse( "<html><body>one,1,5,32,2,48,Song</body></html>" ) );
	}
}
