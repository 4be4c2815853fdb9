/*
 * Runs SetRingtoneService on the test thread with the extras the screens send, and collects the
 * actions it broadcasts through a receiver registered in setUp. One test sets an asset, a local
 * file and a file served over local HTTP as ringtone, notification and alarm. It then checks in
 * Robolectric's media store that each default points at an entry titled Siren, marked only as its
 * own kind, whose bytes equal the source. The other test gives a path that doesn't exist and
 * expects only ERROR and no default ringtone.
 */
package com.Obdator.Obdator;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SetRingtoneServiceTest
{
	/**
	 * Prefix of the service's extra keys and broadcast actions; RINGTONE_SET is sent as this
	 * prefix followed by RINGTONE_SET.
	 */
	private static final String SERVICE = "com.Obdator.Obdator.SetRingtoneService.";
	private static final String FOLDER = "Audio249488/playlist_729219_591227_249488";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper, which setAsSound idles, so the list is complete when each call
	 * returns.
	 */
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp()
	{
		// The host's part: external storage is mounted, and the platform's type of .ogg files
		// (Robolectric's MimeTypeMap starts empty); its media store is Robolectric's.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( MimeTypeMap.getSingleton() ).addExtensionMimeTypeMapping( "ogg", "audio/ogg" );

		// Registered as the screens register their SetRingtoneReceiver.
		final IntentFilter filter = new IntentFilter( SERVICE + "RINGTONE_SET" );
		filter.addAction( SERVICE + "ERROR" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		app.registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				received.add( intent.getAction() );
			}
		}, filter );
	}

	/** Starts the service with the intent the screens send and runs it on this thread. */
	private void setAsSound( final AudioItem item, final int type )
	{
		final Intent intent = new Intent( app, SetRingtoneService.class );
		intent.putExtra( SERVICE + "AUDIO_ITEM", item );
		intent.putExtra( SERVICE + "AUDIO_FOLDER", FOLDER );
		intent.putExtra( SERVICE + "RINGTONE_TYPE", type );
		// onHandleIntent is called directly instead of through startService, so the work runs in
		// full on this thread; create runs onCreate first.
		Robolectric.buildService( SetRingtoneService.class, intent ).create().get().onHandleIntent( intent );
		// Delivers the broadcasts the service sent, so received holds them.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void eachTypeBecomesTheDefaultOfItsKind() throws IOException
	{
		// The real asset from the source tree gives the reference bytes and feeds the file and
		// HTTP cases.
		final byte[] track = Files.readAllBytes( new File( "src/main/assets/" + FOLDER + "/siren.ogg" ).toPath() );
		final File file = File.createTempFile( "track", ".ogg" );
		file.deleteOnExit();
		Files.write( file.toPath(), track );
		final HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		server.createContext( "/episode.ogg", exchange -> {
			// Sends the exact length, so the service gets the whole body and the stored copy can
			// be compared byte for byte.
			exchange.sendResponseHeaders( 200, track.length );
			exchange.getResponseBody().write( track );
			exchange.close();
		} );
		server.start();

		try
		{
			// One source kind per sound type: an asset, a file path and a remote file.
			setAsSound( new AudioItem( "siren.ogg", "Siren", "", AudioItem.TrackType.ASSET ), RingtoneManager.TYPE_RINGTONE );
			setAsSound( new AudioItem( file.getPath(), "Siren", "", AudioItem.TrackType.FILE ), RingtoneManager.TYPE_NOTIFICATION );
			setAsSound( new AudioItem( "http://localhost:" + server.getAddress().getPort() + "/episode.ogg", "Siren", "", AudioItem.TrackType.FILE ), RingtoneManager.TYPE_ALARM );
		}
		finally
		{
			// Stopped in finally, so a failing call doesn't leave the server running.
			server.stop( 0 );
		}

		// One RINGTONE_SET per call, in call order, and no ERROR.
		assertEquals( Arrays.asList( SERVICE + "RINGTONE_SET", SERVICE + "RINGTONE_SET", SERVICE + "RINGTONE_SET" ), received );
		final String[] kinds = { "is_ringtone", "is_notification", "is_alarm" };
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

		for ( int i = 0; i < types.length; i++ )
		{
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri( app, types[i] );
			final Cursor cursor = app.getContentResolver().query( uri, new String[] { "title", "is_ringtone", "is_notification", "is_alarm" }, null, null, null );
			cursor.moveToFirst();
			assertEquals( "Siren", cursor.getString( 0 ) );

			for ( int k = 0; k < kinds.length; k++ )
			{
				// Column k + 1 must be 1 only for the entry's own kind. The notification entry, i
				// = 1, reads is_ringtone 0, is_notification 1, is_alarm 0.
				assertEquals( kinds[i] + " " + kinds[k], k == i ? 1 : 0, cursor.getInt( k + 1 ) );
			}

			cursor.close();
			final InputStream in = app.getContentResolver().openInputStream( uri );
			// One byte longer than the track, so a single read returning exactly track.length
			// shows that the stored copy is not longer than the source.
			final byte[] copy = new byte[track.length + 1];
			assertEquals( track.length, in.read( copy, 0, copy.length ) );
			in.close();
			assertArrayEquals( track, Arrays.copyOf( copy, track.length ) );
		}
	}

	@Test
	public void aTrackThatCannotBeReadEndsInError()
	{
		setAsSound( new AudioItem( "/no/such/track.ogg", "Gone", "", AudioItem.TrackType.FILE ), RingtoneManager.TYPE_RINGTONE );

		assertEquals( Arrays.asList( SERVICE + "ERROR" ), received );
		// A failed copy leaves no default ringtone set.
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( app, RingtoneManager.TYPE_RINGTONE ) );
	}
}
