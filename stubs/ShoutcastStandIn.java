/*
 * Imitates a Shoutcast v1 server on the loopback address. start binds an HttpServer on daemon
 * threads and routes every request to handle. handle sends the comma-separated status page only
 * for /7.html to a browser agent, and otherwise loops the configured audio file at roughly the
 * configured bitrate. stop closes the server and interrupts the streaming threads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small stand-in for a Shoutcast (v1) stream server, for
 * development and tests on this machine. It listens on localhost only and serves, from its
 * settings (shoutcast.properties beside this file):
 * <ul>
 * <li>/7.html, to a browser (a User-Agent holding "Mozilla"): the status page,
 * {@code <html><body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>};</li>
 * <li>any other path, and /7.html to any other client: the stream, the settings' audio file sent
 * over and over at about the settings' bitrate.</li>
 * </ul>
 * Start it from the repository root with {@code java stubs/ShoutcastStandIn.java [settings file]};
 * the tests start it in-process with {@link #start(int)} on a free port.
 */
public class ShoutcastStandIn
{
	private final Properties settings;
	private final Path folder;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * @param settings the settings (see shoutcast.properties)
	 * @param folder the folder the settings' audio file is named from
	 */
	public ShoutcastStandIn( Properties settings, Path folder )
	{
		this.settings = settings;
		this.folder = folder;
	}

	public static void main( String[] args ) throws IOException
	{
		Path file = Paths.get( args.length > 0 ? args[ 0 ] : "stubs/shoutcast.properties" );
		Properties settings = new Properties();

		try ( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) )
		{
			settings.load( reader );
		}

		ShoutcastStandIn standIn = new ShoutcastStandIn( settings, file.toAbsolutePath().getParent() );
		int port = standIn.start( Integer.parseInt( settings.getProperty( "port", "0" ) ) );
		System.out.println( "Shoutcast stand-in: stream http://localhost:" + port + "/ , status page http://localhost:" + port + "/7.html" );
	}

	/**
	 * Starts serving on localhost.
	 *
	 * @param port the port, or 0 for a free one
	 * @return the port it serves on
	 */
	public int start( int port ) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		executor = Executors.newCachedThreadPool( runnable ->
		{
			Thread thread = new Thread( runnable, "shoutcast-stand-in" );
			thread.setDaemon( true );
			return thread;
		} );
		server.setExecutor( executor );
		server.createContext( "/", this::handle );
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0 );
		executor.shutdownNow();
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		try
		{
			String userAgent = exchange.getRequestHeaders().getFirst( "User-Agent" );

			if ( "/7.html".equals( exchange.getRequestURI().getPath() ) && userAgent != null && userAgent.contains( "Mozilla" ) )
			{
				sendStatusPage( exchange );
			}
			else
			{
				sendStream( exchange );
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private void sendStatusPage( HttpExchange exchange ) throws IOException
	{
		String line = String.join( ",", setting( "currentListeners" ), setting( "status" ), setting( "peakListeners" ), setting( "maxListeners" ), setting( "uniqueListeners" ), setting( "bitrate" ), settings.getProperty( "songTitle", "" ) );
		byte[] page = ( "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>" ).getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "text/html" );
		exchange.sendResponseHeaders( 200, page.length );
		exchange.getResponseBody().write( page );
	}

	private void sendStream( HttpExchange exchange ) throws IOException
	{
		String name = settings.getProperty( "file" );
		byte[] audio = Files.readAllBytes( folder.resolve( name ) );
		int bytesPerSecond = Integer.parseInt( setting( "bitrate" ) ) * 1000 / 8;
		exchange.getResponseHeaders().set( "Content-Type", name.endsWith( ".mp3" ) ? "audio/mpeg" : "audio/ogg" );
		exchange.getResponseHeaders().set( "icy-name", settings.getProperty( "name", "" ) );
		exchange.getResponseHeaders().set( "icy-br", setting( "bitrate" ) );
		// Length 0 makes HttpServer send the body chunked; a Shoutcast v1 server instead answers
		// with an ICY 200 OK status line, and this class also ignores a client's Icy-MetaData
		// request, so no in-stream titles are sent.
		exchange.sendResponseHeaders( 200, 0 );
		OutputStream body = exchange.getResponseBody();

		try
		{
			// Until the client goes away (the write fails) or the stand-in stops.
			while ( !Thread.currentThread().isInterrupted() )
			{
				for ( int offset = 0; offset < audio.length; offset += 4096 )
				{
					int count = Math.min( 4096, audio.length - offset );
					body.write( audio, offset, count );
					body.flush();
					Thread.sleep( count * 1000L / bytesPerSecond );
				}
			}
		}
		catch ( IOException | InterruptedException e )
		{
			// The listener left, or the stand-in stopped.
		}
	}

	private String setting( String key )
	{
		return settings.getProperty( key, "0" ).trim();
	}
}
