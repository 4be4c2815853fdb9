package com.Obdator.Obdator;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Reader;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.PodcastFeedStandIn;
import stubs.ShoutcastStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, done as Android does it for the app: it creates the services
 * that the app binds and starts and hands them their intents, gives the MediaPlayer media info for
 * every source, mounts external storage, and starts the stand-ins on the ports the app's data names.
 */
final class Host
{
	/**
	 * Duration in milliseconds that every media source reports, so 60000 is one minute.
	 */
	static final int DURATION = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a bound service and a later started one of the same class are one
	 * instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every intent the app started a service with, in order.
	 */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Pre-incremented before each delivery, so the first start id is 1 and each later one is one
	 * higher.
	 */
	private int startId;

	Host()
	{
		// The provider ignores the source, so every track gets the same duration and a zero
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( DURATION, 0 ) );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		final Intent bind = new Intent( app, AudioService.class );
		// service() creates AudioService here, so the intents runUntil later delivers to
		// AudioService reach the same object that serves this binder.
		shadowOf( app ).setComponentNameAndServiceForBindService( bind.getComponent(), service( AudioService.class ).onBind( bind ) );
	}

	@SuppressWarnings( "unchecked" )
	<S extends Service> S service( final Class<S> serviceClass )
	{
		// computeIfAbsent runs buildService().create(), and so onCreate, only on a class's first
		// request; get() returns the live service.
		return ( S )services.computeIfAbsent( serviceClass.getName(), name -> Robolectric.buildService( serviceClass ).create() ).get();
	}

	/**
	 * Hands each started intent to its service and runs the main thread, until done says so; the
	 * services' and tasks' own threads get up to ten seconds.
	 */
	void runUntil( final BooleanSupplier done ) throws Exception
	{
		// One deadline covers the whole wait, however many rounds of intents are delivered.
		final long end = System.currentTimeMillis() + 10000;

		while ( true )
		{
			Intent intent;

			// getNextStartedService removes each intent it returns, so every intent is recorded
			// and delivered exactly once, in order.
			while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
			{
				started.add( intent );
				// asSubclass throws ClassCastException if the component named in the intent is not
				// a Service.
				final Class<? extends Service> serviceClass = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
				// Called only for its side effect: the controller must exist before the map lookup
				// on the next line.
				service( serviceClass );
				( ( ServiceController<?> )services.get( serviceClass.getName() ) ).withIntent( intent ).startCommand( 0, ++startId );
			}

			// Runs whatever the services and their threads have posted to the main thread, so the
			// check that follows sees its effects.
			shadowOf( Looper.getMainLooper() ).idle();

			// Checked only after delivering and idling, so work that a round of intents started is
			// counted in that same round.
			if ( done.getAsBoolean() )
			{
				return;
			}

			if ( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "The app did not get there in ten seconds" );
			}

			// The short sleep leaves time for the services' own threads between rounds.
			Thread.sleep( 10 );
		}
	}

	/**
	 * Starts the Shoutcast and podcast stand-ins on their ports (8000, 8001), waiting up to
	 * waitMillis while another run holds them.
	 */
	static AutoCloseable startStandIns( final long waitMillis ) throws Exception
	{
		// Relative path, resolved against the working directory of the test run.
		final Path settingsFile = Paths.get( "stubs/shoutcast.properties" );
		final Properties settings = new Properties();

		try ( Reader reader = Files.newBufferedReader( settingsFile ) )
		{
			settings.load( reader );
		}

		final ShoutcastStandIn shoutcast = new ShoutcastStandIn( settings, settingsFile.getParent() );
		final long end = System.currentTimeMillis() + waitMillis;

		while ( true )
		{
			try
			{
				// A missing "port" property makes parseInt throw NumberFormatException, which is
				// not retried.
				shoutcast.start( Integer.parseInt( settings.getProperty( "port" ) ) );
				// If this bind fails after Shoutcast has started, the catch below stops Shoutcast
				// so the next attempt starts from scratch.
				final HttpServer podcast = PodcastFeedStandIn.start( 8001 );
				return () ->
				{
					shoutcast.stop();
					// Zero means the podcast server stops at once, without waiting for open
					// exchanges.
					podcast.stop( 0 );
				};
			}
			catch ( final BindException e )
			{
				try
				{
					// stop throws a RuntimeException when Shoutcast never started; that case is
					// swallowed.
					shoutcast.stop();
				}
				catch ( final RuntimeException notStarted )
				{
				}

				// Once waitMillis has passed, the last BindException is rethrown; until then the
				// loop retries every 100 ms.
				if ( System.currentTimeMillis() > end )
				{
					throw e;
				}

				Thread.sleep( 100 );
			}
		}
	}
}
