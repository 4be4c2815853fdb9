/*
 * Serves an RSS file and an Ogg file from the stubs folder over HTTP on the loopback address; main
 * takes the port from its arguments, and start returns the running server to its caller.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * STAND-IN, not part of the app: a small podcast host for development on this machine, for the
 * "podcast" track of Audio249488 (http://localhost:8001/podcast.xml). It listens on localhost only
 * and serves /podcast.xml (stubs/podcast.xml, an RSS feed of two episodes) and any .ogg path
 * (stubs/podcast-episode.ogg, the episode audio); anything else is 404.
 * Start it from the repository root: java stubs/PodcastFeedStandIn.java [port, default 8001]
 */
public class PodcastFeedStandIn
{
	public static void main( final String[] args ) throws Exception
	{
		final int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8001;
		start( port );
		System.out.println( "Podcast stand-in on http://localhost:" + port + "/podcast.xml" );
	}

	/**
	 * Starts serving on localhost; the tests stop the server they are given.
	 */
	public static HttpServer start( final int port ) throws java.io.IOException
	{
		final Path folder = Paths.get( "stubs" );
		final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );

		server.createContext( "/", exchange ->
		{
			final String path = exchange.getRequestURI().getPath();
			final Path file = "/podcast.xml".equals( path ) ? folder.resolve( "podcast.xml" ) : path.endsWith( ".ogg" ) ? folder.resolve( "podcast-episode.ogg" ) : null;

			if ( file == null )
			{
				exchange.sendResponseHeaders( 404, -1 );
			}
			else
			{
				final byte[] body = Files.readAllBytes( file );
				exchange.getResponseHeaders().set( "Content-Type", path.endsWith( ".ogg" ) ? "audio/ogg" : "application/rss+xml" );
				exchange.sendResponseHeaders( 200, body.length );

				try ( OutputStream out = exchange.getResponseBody() )
				{
					out.write( body );
				}
			}

			exchange.close();
		} );
		server.start();
		return server;
	}
}
