/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track and
 * the sound type from the intent, opens the track's bytes and writes them into a new audio entry
 * in the media store. It then sets that entry as the default for the type. From Android 10 on, the
 * media store creates the file and the service streams into it; before that, the service writes
 * the file itself and registers its path. An IOException is logged and still ends in the ERROR
 * broadcast.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). The track AUDIO_ITEM (an asset in the playlist's assets folder
 * AUDIO_FOLDER, a remote file or a file path) is copied to the public Ringtones, Notifications or
 * Alarms directory of external storage, as a media store entry of that kind of sound. Broadcasts
 * RINGTONE_SET, or ERROR when it cannot, with CATEGORY_DEFAULT and no extras (the screens'
 * receivers read none).
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		final AudioItem item = intent.getParcelableExtra( "com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM" );
		final String folder = intent.getStringExtra( "com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER" );
		// A request without a type sets the phone ringtone.
		final int type = intent.getIntExtra( "com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE );
		// Starts as ERROR and becomes RINGTONE_SET only once the default is set, so every failed
		// path broadcasts ERROR.
		String action = "com.Obdator.Obdator.SetRingtoneService.ERROR";

		try
		{
			// Any type other than alarm or notification goes to the Ringtones directory.
			final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The last path segment names the new file and supplies the extension; for example
			// "sounds/bell.ogg" gives "bell.ogg".
			final String name = new File( item.uri ).getName();
			// Assets open relative to the playlist's folder, remote tracks over the network,
			// anything else as a local path; opening before the try means a failed open has
			// nothing to close.
			final InputStream in = item.isAsset() ? getAssets().open( folder + "/" + item.uri )
				: item.isRemote() ? new URL( item.uri ).openStream() : new FileInputStream( item.uri );

			try
			{
				final ContentValues values = new ContentValues();
				values.put( MediaStore.MediaColumns.TITLE, item.title );
				// The extension of name, for example "ogg" for "bell.ogg", picks the MIME type.
				values.put( MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( name ) ) );
				// For each of the three known types exactly one of these flags is true, and
				// IS_MUSIC is always false.
				values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
				values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
				values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
				values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
				final Uri uri;

				// From Q on, apps write public directories through the media store rather than by
				// file path, so RELATIVE_PATH places the entry and the resolver opens its stream.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
				{
					// The media store makes the file in the directory of its kind; the app writes it.
					values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
					values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
					uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );

					// A null uri means the insert failed; nothing is copied and action stays
					// ERROR.
					if ( uri != null )
					{
						copy( in, getContentResolver().openOutputStream( uri ) );
					}
				}
				else
				{
					// Below Q the file goes straight into the public directory; the result of
					// mkdirs is not checked, because a missing directory shows up as an
					// IOException from FileOutputStream.
					final File file = new File( Environment.getExternalStoragePublicDirectory( directory ), name );
					file.getParentFile().mkdirs();
					copy( in, new FileOutputStream( file ) );
					// The copy comes first so the file exists before the entry that points at its
					// path is inserted.
					values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
					uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
				}

				// A null uri would make the default silent.
				if ( uri != null )
				{
					// The type chooses which default, ringtone, notification or alarm, takes the
					// new entry.
					RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
					action = "com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET";
				}
			}
			finally
			{
				// The input is closed whether the copy or the insert worked; copy has already
				// closed the output.
				in.close();
			}
		}
		catch ( final IOException e )
		{
			// A failed open, copy or network read ends here with action still ERROR.
			e.printStackTrace();
		}

		// The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match it.
		final Intent result = new Intent( action );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		sendBroadcast( result );
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy( final InputStream in, final OutputStream out ) throws IOException
	{
		try
		{
			final byte[] buffer = new byte[8192];
			int count;

			// read returns -1 at the end of the stream; each write uses count because the last
			// read, or a short network read, may fill only part of the 8192-byte buffer.
			while ( ( count = in.read( buffer ) ) != -1 )
			{
				out.write( buffer, 0, count );
			}
		}
		finally
		{
			// Only out is closed here; in stays open for the caller to close.
			out.close();
		}
	}
}
