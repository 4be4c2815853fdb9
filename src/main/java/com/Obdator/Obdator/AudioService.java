/*
 * Dispatches action strings in onStartCommand to play, pause, stop, previous and next, while a
 * bound screen supplies the Playlist. playItem resets one lazily created MediaPlayer, opens an
 * asset slice, path or URL, and prepares it asynchronously. onPrepared starts playback, and
 * onCompletion advances through the playlist. onError and open failures go to fail, which stops
 * and schedules a delayed restart of the current track, counted by startIndex and cancelled by any
 * new command. Every state change passes through setState, which copies it into the playlist and
 * broadcasts it.
 */
package com.Obdator.Obdator;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. The screens bind to it (ServiceBinder), hand it their playlist and send
 * it the play, pause, stop, previous and next actions; it plays the playlist's tracks with a
 * MediaPlayer and tells the screens what it does by broadcast (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR), each with CATEGORY_DEFAULT. A playlist
 * remembers the last state in Playlist.playerState.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * The names travel as the STATE extra of the STATE_CHANGED broadcast and are read back with
	 * valueOf.
	 */
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PLAY_ACTION = "com.Obdator.Obdator.audio.action.PLAY";
	private static final String PAUSE_ACTION = "com.Obdator.Obdator.audio.action.PAUSE";
	private static final String STOP_ACTION = "com.Obdator.Obdator.audio.action.STOP";
	private static final String PREVIOUS_ACTION = "com.Obdator.Obdator.audio.action.PREVIOUS";
	private static final String NEXT_ACTION = "com.Obdator.Obdator.audio.action.NEXT";

	/**
	 * How many times a track that failed is started again, and how long the service waits first.
	 */
	private static final int MAX_RESTARTS = 3;
	/**
	 * With 3000 ms and MAX_RESTARTS 3, a track that keeps failing is tried four times in all. Each
	 * failure raises startIndex 0→1→2→3, and the fourth failure finds 3 < 3 false and stays
	 * stopped.
	 */
	private static final long RESTART_DELAY_MILLIS = 3000;

	/**
	 * Which start of the current track this is after failures: 0 for a start that no failure came
	 * before, up to MAX_RESTARTS for the service's own restarts. The screens set it back to 0
	 * whenever they hand over a playlist or send a command, and the service does when one track
	 * ends and the next starts, so an earlier failure does not carry over.
	 */
	public int startIndex;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>( this );
	private final Handler handler = new Handler();
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The track the player holds, or null while stopped.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * The PLAYER_TYPE extra of the last command, sent back with every STATE_CHANGED.
	 */
	private int playerType;
	/**
	 * True while a restart after a failure is pending.
	 */
	private boolean autoStart;

	private final Runnable restart = new Runnable()
	{
		@Override
		public final void run()
		{
			// The delayed run does nothing if a command has already cleared autoStart or the
			// playlist has no current track.
			if ( autoStart && playlist != null && playlist.getCurrentItem() != null )
			{
				// Cleared before playItem, so that a failure inside it can set autoStart again for
				// the next attempt.
				autoStart = false;
				playItem( playlist.getCurrentItem() );
			}
		}
	};

	@Override
	public IBinder onBind( final Intent intent )
	{
		return binder;
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// Without the extra, the previous playerType is kept.
			playerType = intent.getIntExtra( "com.Obdator.Obdator.extra.PLAYER_TYPE", playerType );

			// A command replaces any restart still pending after a failure.
			autoStart = false;
			handler.removeCallbacks( restart );

			if ( PLAY_ACTION.equals( action ) )
			{
				// An absent index gives -1, which play treats as a request for the current track.
				play( intent.getIntExtra( "com.Obdator.Obdator.extra.TRACK_INDEX", -1 ) );
			}
			else if ( PAUSE_ACTION.equals( action ) )
			{
				// Pause applies only while playing; a preparing or already paused track is left
				// alone.
				if ( state == PlaybackState.Playing )
				{
					player.pause();
					setState( PlaybackState.Paused );
				}
			}
			else if ( STOP_ACTION.equals( action ) )
			{
				stop();
			}
			else if ( PREVIOUS_ACTION.equals( action ) )
			{
				// When previous or advance returns false there is nowhere to move, and the track
				// in the player is left as it is.
				if ( playlist != null && playlist.previous() )
				{
					playItem( playlist.getCurrentItem() );
				}
			}
			else if ( NEXT_ACTION.equals( action ) )
			{
				if ( playlist != null && playlist.advance( Playlist.TrackAdvance.MANUAL ) )
				{
					playItem( playlist.getCurrentItem() );
				}
			}
		}

		// After the system kills the service, it is not recreated by itself.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Removing the callback keeps a pending restart from running against a released player
		// after the service is gone.
		handler.removeCallbacks( restart );

		if ( player != null )
		{
			player.release();
			player = null;
		}

		super.onDestroy();
	}

	public String getPlayAction()
	{
		return PLAY_ACTION;
	}

	public String getPauseAction()
	{
		return PAUSE_ACTION;
	}

	public String getStopAction()
	{
		return STOP_ACTION;
	}

	public String getPreviousAction()
	{
		return PREVIOUS_ACTION;
	}

	public String getNextAction()
	{
		return NEXT_ACTION;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The track playing goes on; next, previous and the end of a track move through this
	 * playlist from its current index.
	 */
	public void setPlaylist( final Playlist playlist )
	{
		this.playlist = playlist;
	}

	/**
	 * False drops a pending restart after a failure, so that binding or handing over a playlist
	 * does not start playback by itself.
	 */
	public void setAutoStart( final boolean autoStart )
	{
		this.autoStart = autoStart;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the player holds a prepared track, playing or paused.
	 */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * True when the track comes from the network rather than from the device.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	/**
	 * In milliseconds; -1 without a prepared track.
	 */
	public int getPosition()
	{
		// Guarded by state rather than by player, because the player exists but holds no prepared
		// track while Preparing or Stopped.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 without a prepared track.
	 */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * Moves a prepared track to the position in milliseconds; POSITION_CHANGED follows.
	 */
	public void seekTo( final int position )
	{
		if ( hasTrack() )
		{
			player.seekTo( position );
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The title of the track the player holds, or its uri when it has none; the no_track text
	 * while stopped.
	 */
	public String getNowPlayingText()
	{
		if ( currentItem == null )
		{
			return getString( R.string.no_track );
		}

		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( final Playlist.RepeatMode repeatMode )
	{
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Plays the track at the index, or the current track for an index outside the playlist (the
	 * first one when there is none). A paused track that is asked for again resumes.
	 */
	private void play( final int index )
	{
		if ( playlist == null )
		{
			return;
		}

		// An out-of-range index keeps the current track. When there is no current index either, a
		// MANUAL advance must succeed, or nothing plays.
		if ( playlist.isValidIndex( index ) )
		{
			playlist.setCurrentIndex( index );
		}
		else if ( playlist.getCurrentIndex() == -1 && !playlist.advance( Playlist.TrackAdvance.MANUAL ) )
		{
			return;
		}

		final AudioItem item = playlist.getCurrentItem();

		// Playback resumes without preparing again only when the same track (areSame) is paused;
		// any other case reopens the source from the start.
		if ( state == PlaybackState.Paused && AudioItem.areSame( item, currentItem ) )
		{
			player.start();
			setState( PlaybackState.Playing );
		}
		else
		{
			playItem( item );
		}
	}

	/**
	 * Opens the track (an asset under the playlist's folder, a file or a URL) and prepares it;
	 * onPrepared starts it.
	 */
	private void playItem( final AudioItem item )
	{
		if ( player == null )
		{
			player = new MediaPlayer();
			player.setOnPreparedListener( this );
			player.setOnCompletionListener( this );
			player.setOnErrorListener( this );
			player.setOnSeekCompleteListener( this );
		}

		// reset returns the player to its idle state, whatever state it was in, so setDataSource
		// is allowed again.
		player.reset();
		currentItem = item;
		// These broadcasts go out before preparing, so screens show the new track while it loads.
		broadcast( new Intent( "com.Obdator.Obdator.broadcast.TRACK_CHANGED" ) );
		broadcast( new Intent( "com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED" ).putExtra( "com.Obdator.Obdator.extra.NOW_PLAYING_TEXT", getNowPlayingText() ) );
		setState( PlaybackState.Preparing );

		try
		{
			if ( item.isAsset() )
			{
				final String folder = playlist.folder;
				// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
				// folder uses the uri as the asset path itself.
				final String path = folder != null && !"".equals( folder ) ? folder + "/" + item.uri : item.uri;
				// openFd needs the asset to be stored uncompressed; otherwise it throws
				// IOException, which ends in fail.
				final AssetFileDescriptor descriptor = getAssets().openFd( path );

				try
				{
					player.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
				}
				finally
				{
					// setDataSource has taken what it needs from the descriptor, so it is closed
					// at once, also when setDataSource throws.
					descriptor.close();
				}
			}
			else
			{
				player.setDataSource( item.uri );
			}

			player.prepareAsync();
		}
		catch ( final IOException | RuntimeException e )
		{
			// Open failures take the same path as playback errors, including the delayed restart.
			fail();
		}
	}

	private void stop()
	{
		if ( player != null )
		{
			player.reset();
		}

		currentItem = null;
		setState( PlaybackState.Stopped );
		// stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
		stopSelf();
	}

	/**
	 * Broadcasts ERROR, stops, and starts the track again after a while, up to MAX_RESTARTS
	 * times, unless a command or setAutoStart( false ) comes first.
	 */
	private void fail()
	{
		final String title = getNowPlayingText();
		broadcast( new Intent( "com.Obdator.Obdator.broadcast.ERROR" ).putExtra( "com.Obdator.Obdator.extra.ERROR_MESSAGE", getString( R.string.unable_to_play, title ) ) );
		// fail is reached only from playItem or onError, both after the player exists, so player
		// is non-null here.
		player.reset();
		currentItem = null;
		setState( PlaybackState.Stopped );

		if ( startIndex < MAX_RESTARTS )
		{
			startIndex++;
			autoStart = true;
			handler.postDelayed( restart, RESTART_DELAY_MILLIS );
		}
	}

	private void setState( final PlaybackState newState )
	{
		state = newState;

		if ( playlist != null )
		{
			// Copied into the playlist so that AudioListAdapter can show the state on the current
			// track's row.
			playlist.playerState = newState;
		}

		final Intent intent = new Intent( "com.Obdator.Obdator.broadcast.STATE_CHANGED" );
		intent.putExtra( "com.Obdator.Obdator.extra.STATE", newState.name() );
		// CURRENT_ITEM is null after a stop or a failure, since currentItem is cleared before
		// setState is called.
		intent.putExtra( "com.Obdator.Obdator.extra.CURRENT_ITEM", currentItem );
		intent.putExtra( "com.Obdator.Obdator.extra.PLAYER_TYPE", playerType );
		broadcast( intent );
	}

	private void broadcast( final Intent intent )
	{
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		sendBroadcast( intent );
	}

	@Override
	public void onPrepared( final MediaPlayer mediaPlayer )
	{
		mediaPlayer.start();
		setState( PlaybackState.Playing );
	}

	/**
	 * Moves on as the playlist's repeat and shuffle modes say, or stops at its end.
	 */
	@Override
	public void onCompletion( final MediaPlayer mediaPlayer )
	{
		// With no playlist, or when an AUTOMATIC advance finds no next track, the service stops
		// and ends itself.
		if ( playlist != null && playlist.advance( Playlist.TrackAdvance.AUTOMATIC ) )
		{
			// A normal move to the next track starts a fresh restart count, so failures of the
			// earlier track do not count against it.
			startIndex = 0;
			playItem( playlist.getCurrentItem() );
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError( final MediaPlayer mediaPlayer, final int what, final int extra )
	{
		fail();
		// Handled: no completion follows.
		return true;
	}

	@Override
	public void onSeekComplete( final MediaPlayer mediaPlayer )
	{
		// The reported position is read once the seek has finished, so it reflects where playback
		// actually landed.
		broadcast( new Intent( "com.Obdator.Obdator.broadcast.POSITION_CHANGED" ).putExtra( "com.Obdator.Obdator.extra.SEEK_POSITION", getPosition() ) );
	}
}
