/*
 * Presents a playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle
 * and repeat controls. Playback runs in AudioService: the activity binds to it in onStart, sends
 * it commands as intents, and follows its state through broadcasts to AudioServiceReceiver. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio249488_PlaylistManager, whose broadcasts to PlaylistManagerReceiver replace the shared
 * playlist field. Other features are a track-information dialog filled by background tasks,
 * download and cache actions, and setting a track as ringtone, notification or alarm sound after
 * the write-settings and storage permissions are granted. onStop unbinds the service, unregisters
 * the receivers and saves the playlist, so the next onStart must bind and register again.
 */
package com.Obdator.Obdator;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio249488 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	//------------------------------------------------------------------------------
	// File names
	//------------------------------------------------------------------------------
	private static final String PlaylistFileName = "Audio249488_playlist.json";
	/**
	 * PlaylistFileName is the file name sent to the playlist manager for load, save and expand
	 * requests. CacheFileName is passed to the cache service's selectItem once that service
	 * connects.
	 */
	private static final String CacheFileName = "Audio249488_cache.dat";

	//------------------------------------------------------------------------------
	// Dialog Ids
	//------------------------------------------------------------------------------
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	//------------------------------------------------------------------------------
	// Request codes
	//------------------------------------------------------------------------------
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Static, so one checker serves every instance of this activity. isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//------------------------------------------------------------------------------
	// Object members
	//------------------------------------------------------------------------------
	int appNameResId = -1;

	/**
	 * True when the playlist must come from the playlist manager rather than straight from
	 * resources. It is saved in the instance state, and it decides whether onRestart reloads and
	 * onStop saves the playlist file.
	 */
	private boolean playlistIsExpandable;

	/**
	 * When set, playback of track 0 starts as soon as both the service and the playlist are ready,
	 * and the flag is then cleared. onCreate always resets it to false.
	 */
	private boolean startPlaybackPending;

	// Set while the activity is retained for a configuration change.
	private boolean retainingInstance;

	// Layout elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembered swatch colour, applied as the background of the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Null until onCreateOptionsMenu has found the refresh item, or when that item was removed.
	 * While it is null, showRefreshMenu only records its request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu reads
	 * it and starts the progress. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTitleText. The receiver compares it with the no_track string to
	 * decide whether to blank the title. It is saved and restored, so the title survives
	 * recreation.
	 */
	private String statusText;

	// Track info dialog.
	private View trackInfoView;
	/**
	 * True while the information dialog (id 2) is meant to be visible. Its OK and cancel handlers
	 * clear it. The fields below hold what that dialog shows, and all of them are written to the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose information is being fetched. It is non-null while the progress dialog is
	 * active. It is saved as a parcelable, so a recreated activity loads its playlist at once
	 * instead of waiting up to a day.
	 */
	AudioItem pendingTrackInfoItem;

	// Track info tasks.
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI whose status page is treated as bad. isNewBadHtml compares against it to skip
	 * fetching that stream's page again. It is volatile because fetch tasks may read it from
	 * another thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheRequest;

	// Track status task.
	private CacheStatusTask cacheStatusTask;

	// Media Player support.
	private SeekBar seekBar;
	/**
	 * Views looked up lazily by their setters. onStop sets seekBar and titleView back to null so
	 * they are found again, and playTrackAt nulls titleView so updateSeekBar reloads the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Audio console
	private Playlist playlist;
	/**
	 * Both services are taken from their binders on connection. A null value means the service is
	 * not available, and every use checks for it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Both are -1 when no set-sound request is in progress. They carry the chosen sound type and
	 * track across the write-settings screen, the rationale dialog and the permission result.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True only between the cache service's connect and disconnect callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast reused by showToast, so a new message replaces the one showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both default to a mostly opaque white given in ARGB form. applyToolbarColor recomputes them.
	 * The accent colours the active controls, and iconColor colours shuffle and repeat when those
	 * modes are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	// Receivers
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is true from the service's connection until onStop or a disconnect.
	 * serviceStartRequested is set when bindService is called, so a second bind is not issued
	 * before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags decide which context-menu entries and share action are offered. The context-item
	 * handler checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The phase of the paused-time blink, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the activity's thread. Fetch callbacks use it
	 * to move dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	//------------------------------------------------------------------------------
	// Audio player service connection
	//------------------------------------------------------------------------------

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder holds a reference to the service, and get() returns the instance, which
			// is cast to AudioService.
			audioService = ( AudioService )( (ServiceBinder)service ).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused makes the current time start blinking at once.
			if ( audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkTimer != null )
				{
					blinkTimer.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				// If the service holds a non-empty playlist that is the same one, its copy is
				// adopted so indices and state match the service. If the service holds nothing, it
				// gets this activity's playlist. A different non-empty playlist in the service is
				// left untouched.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// Use the service's copy of this playlist.
						playlist = servicePlaylist;

						// A start index of 0 with auto-start off makes the service take the
						// playlist without beginning playback by itself.
						audioService.startIndex = 0;
						audioService.setAutoStart( false );

						final AudioListAdapter adapter = ( AudioListAdapter )recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}

				// A playback request made before the connection existed is carried out here, and
				// then cleared.
				if ( startPlaybackPending )
				{
					playTrackAt( 0 );
					startPlaybackPending = false;
				}
			}

			// The icons are refreshed after connecting because loadShuffleMode and loadRepeatMode
			// can fall back to the service's modes.
			updateShuffleIcon( loadShuffleMode() );
			updateRepeatIcon( loadRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once connected, it selects the item named by CacheFileName.
	 * A disconnect clears the pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			audioCacheService = ( AudioCacheService )( (ServiceBinder)service ).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectItem( CacheFileName );
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible. The timer is started
	 * while playback is paused and stopped in every other state, and the view is then made visible
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Moves the seek bar to the service's position. A position of -1 shows "0:00". It posts itself
	 * again after 1000 ms only while the service is playing, so updates stop on their own after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null && seekBar != null )
			{
				final int position = audioService.getPosition();

				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}

				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * Used for analytics events from this activity.
	 * 
	 * @see #getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio249488_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Used for the analytics event from this activity.
	 * 
	 * @see #getActivityTitleForAnalytics()
	 * @see #getAnalyticsEventName()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names of the possible parent activities come from a string-array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent can be reached is left to the shared checker, asked about the
		// "material" parent.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch ( requestCode )
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if ( canWriteSettings() )
				{
					if ( pendingSoundType != -1 && pendingTrackIndex != -1 )
					{
						requestPermissionAndSetSound( pendingSoundType, pendingTrackIndex );
					}
				}
				else
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if ( view != null )
		{
			final int id = view.getId();

			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The playlist is handed over before the intent, so the service plays this
					// activity's list rather than any earlier one.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.Obdator.Obdator.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// A true result also guarantees that audioService is non-null, which the service
				// calls in this branch rely on.
				final boolean playlistIsPlaying = isPlaylistPlaying();

				if ( playlistIsPlaying )
				{
					final Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						final Context appContext = getApplicationContext();
						final String text = appContext.getString( R.string.error_no_playlist );
						final Toast toast = Toast.makeText( this, text, Toast.LENGTH_LONG );
						toast.show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				final boolean playlistIsPlaying = isPlaylistPlaying();

				if ( playlistIsPlaying )
				{
					final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance( Playlist.TrackAdvance.MANUAL );
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						final Context appContext = getApplicationContext();
						final String text = appContext.getString( R.string.error_no_playlist );
						final Toast toast = Toast.makeText( this, text, Toast.LENGTH_LONG );
						toast.show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				final Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, each time with a toast that names the new mode.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled;
		final int trackIndex = item.getItemId();
		final Context appContext = getApplicationContext();

		if ( trackIndex != -1 )
		{
			int group = item.getGroupId();

			switch ( group )
			{
				case 1: // Set ringtone
				{
					if ( ringtoneMenuEnabled )
					{
						// The write-settings check comes first. Without it, a dialog offers the
						// settings screen. With it, the flow moves on to the storage permission.
						// The sound type code 1, 2 or 3 travels along.
						if ( canWriteSettings() )
						{
							requestPermissionAndSetSound( 1, trackIndex );
						}
						else
						{
							requestWriteSettingsAndSetSound( 1, trackIndex );
						}
					}
				}
				break;

				case 2: // Set notification sound
				{
					if ( notificationMenuEnabled )
					{
						if ( canWriteSettings() )
						{
							requestPermissionAndSetSound( 2, trackIndex );
						}
						else
						{
							requestWriteSettingsAndSetSound( 2, trackIndex );
						}
					}
				}
				break;

				case 3: // Set alarm sound
				{
					if ( alarmMenuEnabled )
					{
						if ( canWriteSettings() )
						{
							requestPermissionAndSetSound( 3, trackIndex );
						}
						else
						{
							requestWriteSettingsAndSetSound( 3, trackIndex );
						}
					}
				}
				break;

				case 4: // Share
				{
					if ( shareMenuEnabled )
					{
						Intent intent = null;

						if ( playlist != null )
						{
							final AudioItem audioItem = playlist.getItem( trackIndex );

							if ( audioItem != null )
							{
								String text = getNowPlayingText( audioItem );

								// An empty share text falls back to a "listening to" line built
								// from the app's name.
								if ( text.length() == 0 )
								{
									String appName = AppInfo.getAppName( this, appNameResId );
									text = getString( R.string.listening_to, appName );
								}

								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								final String extraText = text;
								intent.putExtra( android.content.Intent.EXTRA_TEXT, extraText );
							}
							else
							{
								final String text = appContext.getString( R.string.error_could_not_get_selected_item );
								Toast toast = Toast.makeText( this, text, Toast.LENGTH_LONG );
								toast.show();
							}
						}
						else
						{
							final String text = appContext.getString( R.string.error_no_playlist );
							Toast toast = Toast.makeText( this, text, Toast.LENGTH_LONG );
							toast.show();
						}

						if ( intent != null )
						{
							startActivity( intent );
						}
					}
				}
				break;

				case 6: // Track info
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( trackIndex );

						if ( audioItem != null )
						{
							audioItem.type.isLiveStream();
							// The item is stored before showDialog because onPrepareDialog for the
							// progress dialog reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					}
				}
				break;

				case 11: // Download and play
				{
					if ( playlist != null )
					{
						final AudioItem audioItem = playlist.getItem( trackIndex );

						// Downloads are offered only for downloadable items that are not live
						// streams. A bound cache service is called directly. Otherwise the service
						// is started with a DOWNLOAD intent carrying the URI and the autoplay
						// flag, which is true here and false for the plain download action.
						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.startDownload( audioItem.uri, false, true );
							}
							else
							{
								String action = "com.Obdator.Obdator.AudioCache.action.DOWNLOAD";
								Intent intent = new Intent( action, null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.Obdator.Obdator.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.Obdator.Obdator.extra.AUTOPLAY", true );
								startService( intent );
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

				case 12: // Download
				{
					if ( playlist != null )
					{
						final AudioItem audioItem = playlist.getItem( trackIndex );

						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.startDownload( audioItem.uri, false, false );
								// This break leaves the switch, so the intent fallback below runs
								// only when the cache service is not bound.
								break;
							}

							String action = "com.Obdator.Obdator.AudioCache.action.DOWNLOAD";
							Intent intent = new Intent( action, null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.Obdator.Obdator.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.Obdator.Obdator.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;

				case 13: // Cancel download
				{
					if ( playlist != null && audioCacheService != null )
					{
						final AudioItem audioItem = playlist.getItem( trackIndex );

						if ( audioItem != null )
						{
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
				}
				break;

				// Groups 14 and 15 both play the chosen track.
				case 14:
				{
					playTrackAt( trackIndex );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrackAt( trackIndex );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: // Pause
				{
					// Pause acts only when the service plays this playlist and the chosen track is
					// its current track. Any other row is ignored.
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
						final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;

				case 17: // Stop
				{
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
						final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;

				case 18: // Rewind to the start
				{
					if ( audioService != null && playlist != null )
					{
						boolean refresh;

						// Rewind seeks to 0 and resets the cached progress when the chosen track
						// is playing. For any other track it only resets the cached progress, if
						// the cache service exists. The list is redrawn whenever something was
						// reset.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoStart( false );
							audioService.seekTo( 0 );

							if ( audioCacheService != null )
							{
								audioCacheService.setItemProgress( playlist.getUri( trackIndex ), 0 );
							}

							refresh = true;
						}
						else if ( audioCacheService != null )
						{
							// Clear the cached progress so the next run starts at the beginning.
							audioCacheService.setItemProgress( playlist.getUri( trackIndex ), 0 );
							refresh = true;
						}
						else
						{
							refresh = false;
						}

						if ( refresh )
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: // Delete download
				{
					if ( playlist != null )
					{
						final AudioItem audioItem = playlist.getItem( trackIndex );

						if ( audioItem != null )
						{
							// A bound cache service deletes directly, and the break skips the
							// DELETE intent used when it is not bound.
							if ( audioCacheService != null )
							{
								audioCacheService.deleteItem( audioItem.uri );
								break;
							}

							String action = "com.Obdator.Obdator.AudioCache.action.DELETE";
							Intent intent = new Intent( action, null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.Obdator.Obdator.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
					}
				}
				break;

				default:
					// Returns the superclass's answer directly, without setting handled to true.
					return super.onContextItemSelected( item );
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio249488_activity_title );

		// Show music controls.
		final ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );

		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// An inflated id of -1 leaves the inflated root with the id from its own layout.
			stub.setInflatedId( -1 );
			final View musicControls = stub.inflate();

			if ( musicControls == null )
			{
				// Failed to show music controls. Hide the layout.
				stub.setVisibility( View.GONE );
			}
		}

		// The button fields may already be set, so they are only looked up when null. The
		// listeners are attached in every case.
		if ( playButton == null )
		{
			playButton = ( ImageButton )findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = ( ImageButton )findViewById( R.id.prev );

		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = ( ImageButton )findViewById( R.id.next );

		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleButton = ( ImageButton )findViewById( R.id.indicator_shuffle );

		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}

		ImageButton repeatButton = ( ImageButton )findViewById( R.id.indicator_repeat );

		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		// The recycler is used without a null check, so the layout must contain it.
		recyclerView = ( RecyclerView )findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameResId == -1 )
		{
			appNameResId = AppInfo.getAppNameId( this );
		}

		boolean gettingTrackInfo = false;

		// A pending fetch item, or an open information dialog, marks information as in progress.
		// That forces the immediate playlist load below, so the item can be found again.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

			if ( pendingTrackInfoItem != null )
			{
				gettingTrackInfo = true;
			}
			else
			{
				gettingTrackInfo = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );

			if ( statusText != null )
			{
				setTitleText( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		startPlaybackPending = false;

		// Is a playlist being loaded or expanded?
		if ( !Audio249488_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio249488_track_types, R.array.Audio249488_track_files );

			if ( playlistIsExpandable )
			{
				// Show the refresh action, since the playlist will be loaded soon.
				needRefreshAction = true;

				// Load immediately if showing track info or getting track info.
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60L * 60L * 1000L;
				loadPlaylist( maxAgeMillis );
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Audio249488/playlist_729219_591227_249488";
				final Playlist.PlaylistExpander loaded = expander.withResources( this, R.array.Audio249488_track_files, R.array.Audio249488_track_titles, R.array.Audio249488_track_descriptions, R.array.Audio249488_track_types );
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.activityClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Without a saved bundle the flags were never restored, so they are computed from the
			// resources instead.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio249488_track_types, R.array.Audio249488_track_files );
			}

			if ( Audio249488_PlaylistManager.isExpanding( this ) )
			{
				showRefreshMenu();
			}
		}

		// Set the volume.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.attach( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

		final Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		if ( display != null )
		{
			lastRotation = display.getRotation();
		}

		// Passing white makes applyToolbarColor take its colours from the toolbar theme.
		applyToolbarColor( Color.WHITE );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;

		switch ( id )
		{
			case 2:
				final LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}

				} ).create();

				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				final ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;

				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );

				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( final DialogInterface dialog )
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );

			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( startProgressWhenReady )
			{
				showRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		if ( blinkTimer != null )
		{
			blinkTimer.stop();
		}

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.share:
				String text = "";

				if ( audioService != null && audioService.hasTrack() )
				{
					final String name = audioService.getNowPlayingText();

					// A now-playing text equal to the no_track string counts as no text.
					if ( name != null && name.length() > 0 && !name.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, name );
					}

					AudioItem item1 = audioService.getCurrentItem();

					if ( item1 != null && item1.isRemote() )
					{
						if ( text.length() > 0 )
						{
							text += " ";
						}

						text += item1.uri;
					}
				}
				else if ( playlist != null )
				{
					final int index = playlist.getCurrentIndex();

					if ( index != -1 )
					{
						text = getNowPlayingText( playlist.getCurrentItem() );
					}
				}

				if ( text.length() == 0 )
				{
					String appName = AppInfo.getAppName( this, appNameResId );
					text = getString( R.string.listening_to, appName );
				}

				Intent intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				String extraText = text;
				intent.putExtra( android.content.Intent.EXTRA_TEXT, extraText );
				startActivity( intent );
				handled = true;
				break;

			case R.id.goto_current_track:
				final Context appContext = getApplicationContext();
				final String message = appContext.getString( R.string.no_current_track );
				final Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
				toast.show();
				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}

				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved first, because the refreshed playlist is shown
				// through refreshPlaylistView, which scrolls back to that position.
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	private void savePlaylistPosition()
	{
		// Get the list position.
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if ( listIndex == -1 )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );

		if ( id == 2 )
		{
			if ( showingTrackInfo )
			{
				if ( trackInfoView != null )
				{
					TextView textView = ( TextView )trackInfoView.findViewById( R.id.title_text );

					if ( textView != null )
					{
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							textView.setText( trackInfoTitle );
						}
						else
						{
							textView.setText( getString( R.string.track_has_no_title ) );
						}
					}

					View view = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					textView = ( TextView )trackInfoView.findViewById( R.id.artist_text );

					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( view != null )
						{
							view.setVisibility( View.GONE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = ( TextView )trackInfoView.findViewById( R.id.album_text );

					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( view != null )
						{
							view.setVisibility( View.GONE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = ( TextView )trackInfoView.findViewById( R.id.year_text );

					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( view != null )
						{
							view.setVisibility( View.GONE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );

					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( view != null )
						{
							view.setVisibility( View.GONE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = ( TextView )trackInfoView.findViewById( R.id.description_text );

					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( view != null )
						{
							view.setVisibility( View.VISIBLE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );

							if ( scrollView != null )
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text. Scrolling earlier would have no content height to scroll
								// through.
								scrollView.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( view != null )
						{
							view.setVisibility( View.GONE );
						}

						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
				}
			}
		}
		else if ( id == GETTING_TRACK_INFO_DIALOG_ID )
		{
			final AudioItem audioItem = pendingTrackInfoItem;

			if ( audioItem != null )
			{
				if ( audioItem.type.isLiveStream() )
				{
					// Skip fetching the stream status page again if it failed last time for this stream.
					if ( isNewBadHtml( audioItem.uri ) )
					{
						// A live stream's status page is fetched by an HTML task, and the metadata
						// goes to showTrackInfo, which moves the dialog work onto the handler.
						pendingTrackInfoItem = audioItem;

						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfoReady( final ShoutcastMetadata metadata )
							{
								showTrackInfo( audioItem, metadata );
							}
						};

						// Start the task to get the stream information.
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask( listener );
						trackInfoTask = htmlFetchTask;

						htmlFetchTask.execute( new String[] { audioItem.uri } );
					}
					else
					{
						// A stream whose URI equals lastBadHtml is not fetched again. Its dialog
						// shows empty metadata straight away.
						showTrackInfo( audioItem, ShoutcastMetadata.empty() );
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;

					// The tags of an asset or a file fill the artist, album and year sections.
					final TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo( final TrackInfo trackInfo )
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
							setTrackInfo( audioItem, null );

							if ( trackInfo != null )
							{
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}

							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( 2 );
						}
					};

					if ( audioItem.isAsset() )
					{
						// It's an asset
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask( listener );
						trackInfoTask = assetMetadataTask;

						try
						{
							String filepath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "music" and URI "a.mp3" the asset path is "music/a.mp3".
							// A null or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals( folder ) ? folder + "/" + filepath : filepath;

							assetMetadataTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						}
						catch ( final IOException e )
						{
							// On failure the task and pending item are cleared. The dialog removal
							// and the toast are posted, so they run after this prepare call has
							// returned.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
										showToast( getString( R.string.error_could_not_get_selected_item ) );
									}
								} );
							}
						}
					}
					else
					{
						// It's a file or URL
						FileMetadataTask metadataTask = new FileMetadataTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( new String[] { audioItem.uri } );
					}
				}
			}
			else
			{
				// There is no pending item, so the progress dialog is closed and an error is
				// shown, posted for the same reason.
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
							showToast( getString( R.string.error_could_not_get_selected_item ) );
						}
					} );
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
		int checkedId;

		if ( shuffleMenuItem != null )
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();

			if ( subMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem( checkedId );

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );

		if ( repeatMenuItem != null )
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();

			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch ( repeatMode )
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem( checkedId );

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingTrackIndex, 1 );
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingTrackIndex, 2 );
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingTrackIndex, 4 );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistIsExpandable )
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio249488_PlaylistManager.readStatus( this );

			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				// Need to expand the updated playlist again.
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				// Reload the saved playlist if it is older than 24 hours.
				loadPlaylist( 24L * 60L * 60L * 1000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that the activity is being destroyed for a configuration change
		// and will be recreated.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);

		if ( pendingTrackInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View view = trackInfoView.findViewById( R.id.scrollview );

				if ( view != null )
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceStartRequested )
		{
			// Set a flag that indicates a call to bindService() was made, so don't do it again in onStart().
			serviceStartRequested = true;

			String action = "com.Obdator.Obdator.audio.action.START";
			Intent intent = new Intent( action, null, this, AudioService.class );
			intent.putExtra( "com.Obdator.Obdator.extra.PLAYER_TYPE", 0 );
			// BIND_AUTO_CREATE creates the service if it is not running. The connection callback
			// then sets serviceBound.
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		// Create receivers
		if ( audioServiceReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.Obdator.Obdator.broadcast.STATE_CHANGED" );

			filter.addAction( "com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.Obdator.Obdator.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.Obdator.Obdator.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.Obdator.Obdator.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();

			if ( audioServiceReceiver != null )
			{
				registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET" );

			filter.addAction( "com.Obdator.Obdator.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();

			if ( setRingtoneReceiver != null )
			{
				registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			final IntentFilter filter = new IntentFilter( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_LOADED" );

			filter.addAction( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if ( playlistManagerReceiver != null )
			{
				registerReceiver( playlistManagerReceiver, filter );
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistIsExpandable )
		{
			if ( !Audio249488_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylistFile();
			}
		}

		if ( cacheStatusTask != null )
		{
			cacheStatusTask.cancel( true );
			cacheStatusTask = null;
		}

		if ( serviceBound )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceStartRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if ( swatchColor != -1 )
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );

			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarSwatchColor );
			}
		}

		applyToolbarColor( toolbarColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public final void onItemClick(final int trackIndex)
	{
		if ( trackIndex >= 0 )
		{
			playTrackAt( trackIndex );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu( final ContextMenu menu, final int trackIndex )
	{
		if ( playlist != null )
		{
			if ( playlist.isValidIndex( trackIndex ) )
			{
				AudioItem audioItem = playlist.getItem( trackIndex );

				if ( audioItem != null )
				{
					menu.setHeaderTitle( audioItem.title );
					menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
				}
				else
				{
					int stringId = R.string.audio_context_menu_title;
					menu.setHeaderTitle( stringId );
				}

				if ( ringtoneMenuEnabled && hasTelephony() )
				{
					menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
				}

				if ( notificationMenuEnabled )
				{
					int stringId = R.string.audio_context_menu_notification_sound;
					menu.add( 2, trackIndex, 0, stringId );
				}

				if ( alarmMenuEnabled )
				{
					int stringId = R.string.audio_context_menu_alarm_sound;
					menu.add( 3, trackIndex, 0, stringId );
				}

				if ( shareMenuEnabled )
				{
					int stringId = R.string.audio_context_menu_share;
					menu.add( 4, trackIndex, 0, stringId );
				}
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always yields "audio_event".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "Audio" );
		stringBuilder.append( '_' );
		stringBuilder.append( "event" );
		return stringBuilder.toString().toLowerCase();
	}

	private void applyToolbarColor( int swatchColor )
	{
		// White means no swatch: the colours then come from the toolbar theme, with the accent set
		// to the contrast of the theme's toolbar colour. Any other value becomes the accent. With
		// a theme, iconColor is the inactive variant of the accent against the toolbar. Play,
		// pause, previous, next and the time texts use the accent, and shuffle and repeat use
		// iconColor.
		if ( swatchColor == Color.WHITE )
		{
			final int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

			if ( toolbarTheme != 0 )
			{
				swatchColor = ThemeUtils.getToolbarColor( this, toolbarTheme );
				accentColor = ThemeUtils.getContrastColor( swatchColor );
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		iconColor = accentColor;

		final int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

		if ( toolbarTheme != 0 )
		{
			final int toolbarColor = ThemeUtils.getToolbarColor( this, toolbarTheme );
			swatchColor = accentColor;
			iconColor = ThemeUtils.getInactiveColor( toolbarColor, swatchColor );
		}

		ImageView imageView = ( ImageView )findViewById( R.id.play );

		if ( imageView != null )
		{
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = ( ImageView )findViewById( R.id.pause );

		if ( imageView != null )
		{
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = ( TextView )findViewById( R.id.track_title );

		if ( textView != null )
		{
			textView.setTextColor( accentColor );
		}

		textView = ( TextView )findViewById( R.id.time_current );

		if ( textView != null )
		{
			textView.setTextColor( accentColor );
		}

		ImageView prevButton = ( ImageView )findViewById( R.id.prev );

		if ( prevButton != null )
		{
			prevButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextButton = ( ImageView )findViewById( R.id.next );

		if ( nextButton != null )
		{
			nextButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleButton = ( ImageView )findViewById( R.id.indicator_shuffle );

		if ( shuffleButton != null )
		{
			shuffleButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatButton = ( ImageView )findViewById( R.id.indicator_repeat );

		if ( repeatButton != null )
		{
			repeatButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}

		textView = ( TextView )findViewById( R.id.time_total );

		if ( textView != null )
		{
			textView.setTextColor( accentColor );
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no separate write-settings grant, so the answer is always
		// true.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	private String getNowPlayingText( final AudioItem audioItem )
	{
		// Builds the title followed by a parenthesised list of album, artist and year, keeping
		// only the non-empty ones and joining them with commas. A remote item gets a space and its
		// URI appended. With no title, the URI alone is used, or an empty string. For example,
		// title "Intro" with only artist "Band" gives "Intro (Band)". The result is always wrapped
		// in the listening_to string.
		String nowPlaying = "";

		if ( audioItem != null )
		{
			nowPlaying = audioItem.title;

			if ( nowPlaying != null && nowPlaying.length() > 0 )
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// None of these fields is guaranteed to be supplied, so check for null.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear )
				{
					nowPlaying += " (";

					if ( hasAlbum )
					{
						nowPlaying += album;

						if ( hasArtist )
						{
							nowPlaying += ", " + artist;
						}

						if ( hasYear )
						{
							nowPlaying += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						nowPlaying += artist;

						if ( hasYear )
						{
							nowPlaying += ", " + year;
						}
					}
					else if ( hasYear )
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				if ( audioItem.isRemote() )
				{
					if ( nowPlaying.length() > 0 )
					{
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if ( uri != null && uri.length() > 0 )
				{
					nowPlaying = audioItem.uri;
				}
				else
				{
					nowPlaying = "";
				}
			}
		}

		nowPlaying = getString( R.string.listening_to, nowPlaying );
		return nowPlaying;
	}

	private void requestPermissionAndSetSound(final int soundType, final int trackIndex)
	{
		// Stores the request, then checks the storage permission. If the permission is missing,
		// the system request uses the sound type as its request code, and a rationale dialog is
		// shown first when the system advises one. If it is granted, the sound is set at once,
		// with type 3 mapped to 4, and the pending request is cleared.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		final String[] permissionName = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		final int permissionCheck = ContextCompat.checkSelfPermission( this, permissionName[0] );

		if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permissionName[0] ) )
			{
				int stringId = R.string.file_save_permission_request;
				String question = getString( stringId );
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending sound type doubles as the request code, which
								// onRequestPermissionsResult decodes.
								ActivityCompat.requestPermissions( Audio249488.this, permissionName, pendingSoundType );
								break;
							}
							default:
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog( question, clickListener, cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this, permissionName, soundType );
			}
		}
		else
		{
			switch ( soundType )
			{
				case 1:
					setAsSound( trackIndex, 1 );
					break;
				case 2:
					setAsSound( trackIndex, 2 );
					break;
				case 3:
					setAsSound( trackIndex, 4 );
					break;
				default:
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsAndSetSound( final int soundType, final int trackIndex )
	{
		// Stores the request, then asks whether to open the system's write-settings screen for
		// this package. OK launches it with REQUEST_WRITE_SETTINGS_PERMISSION, and
		// onActivityResult picks up from there. Cancel, any other button or dismissal clears the
		// pending request.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		int stringId = R.string.write_settings_permission_request;
		String question = getString( stringId );

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( final DialogInterface dialog, final int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
						Intent intent = new Intent( action );
						String data = "package:com.Obdator.Obdator";
						intent.setData( Uri.parse( data ) );
						int requestCode = REQUEST_WRITE_SETTINGS_PERMISSION;
						startActivityForResult( intent, requestCode );
						break;
					}
					default:
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( final DialogInterface dialog )
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog( question, clickListener, cancelListener );
	}

	private void showConfirmDialog( final String question, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener )
	{
		// OK and Cancel share one click listener, which tells them apart by the button value.
		new AlertDialog.Builder( this ).setMessage( question ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			String action = intent.getAction();

			if ( !"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.Obdator.Obdator.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist. State
		 * changes update the title, the play/pause buttons, the blink and the seek bar, then
		 * redraw the list. Position broadcasts move the seek bar, and error broadcasts show their
		 * message as the title.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			RecyclerView.Adapter adapter;

			if ( isPlaylistPlaying() )
			{
				if ( "com.Obdator.Obdator.broadcast.STATE_CHANGED".equals( action ) )
				{
					String stateName = intent.getStringExtra( "com.Obdator.Obdator.extra.STATE" );
					intent.getIntExtra( "com.Obdator.Obdator.extra.PLAYER_TYPE", 0 );

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

					switch ( state )
					{
						case Preparing:
							// Preparing shows the service's now-playing text and the pause button,
							// stops the blink and resets the time to "0:00".
							if ( audioService != null )
							{
								setTitleText( audioService.getNowPlayingText() );
							}

							updatePlayPauseVisibility( true );

							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}

							if ( seekBar != null )
							{
								seekBar.setProgress( 0 );
							}

							setCurrentTimeText( "0:00" );
							break;
						case Stopped:
							if ( seekBar == null )
							{
								seekBar = ( SeekBar )findViewById( R.id.seekbar );
							}

							if ( seekBar != null )
							{
								seekBar.setProgress( 0 );
							}

							setCurrentTimeText( "0:00" );
							updatePlayPauseVisibility( false );

							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}

							// After a stop the title is blanked, unless it already shows the
							// no_track string.
							if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							{
								setTitleText( "" );
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility( true );

							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							break;
						case Paused:
							updatePlayPauseVisibility( false );

							if ( blinkTimer != null )
							{
								blinkTimer.start();
							}
							break;
						default:
							break;
					}

					adapter = recyclerView.getAdapter();

					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ( "com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals( action ) )
				{
					if ( seekBar != null )
					{
						int position = intent.getIntExtra( "com.Obdator.Obdator.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
				}
				else if ( "com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
					String nowPlayingText = intent.getStringExtra( "com.Obdator.Obdator.extra.NOW_PLAYING_TEXT" );

					// Empty text shows the no_track string. Real text is blanked while the service
					// is stopped and the title shows something other than no_track.
					if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					{
						nowPlayingText = getString( R.string.no_track );
					}
					else
					{
						if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
						{
							if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							{
								nowPlayingText = "";
							}
						}
					}

					setTitleText( nowPlayingText );
				}
				else if ( "com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals( action ) )
				{
				}
				else if ( "com.Obdator.Obdator.broadcast.ERROR".equals( action ) )
				{
					String message = intent.getStringExtra( "com.Obdator.Obdator.extra.ERROR_MESSAGE" );

					if ( message != null )
					{
						setTitleText( message );
					}
				}
			}
		}
	}

	/**
	 * A background pass over the playlist that brings cache entries in line with files on disk and
	 * the service's playback state. It returns a Boolean telling whether the list needs redrawing,
	 * and onPostExecute redraws it unless the task was cancelled. Cancellation is checked between
	 * tracks, so a cancel ends the loop early.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio249488 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean doRefresh;

			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// Retrieve the caching preferences.
				final boolean cachingEnabled = CachePrefs.isCachingEnabled();
				final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem nowPlayingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check the cache status of every item in the playlist.
					final int trackCount = activity.playlist.size();
					doRefresh = false;

					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						final AudioItem audioItem = activity.playlist.getItem( trackIndex );

						if ( audioItem != null )
						{
							final String source = audioItem.uri;
							boolean nowPlayingItemMatchesSource = audioItem.matches( nowPlayingItem );

							if ( activity.audioCacheService.hasItem( source ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( source );

								// Mark the item as not saved if its file is gone or caching is off.
								if ( cacheItem.saved && !( cachingEnabled && activity.isCachedFilePresent( source ) ) )
								{
									activity.audioCacheService.setItemSaved( source, false );
									doRefresh = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;

								// When auto-download is on, queued entries for downloadable
								// non-stream items are started again.
								if ( resumeQueued && cacheStatus == CacheItem.CacheState.QUEUED )
								{
									if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
									{
										activity.audioCacheService.startDownload( audioItem.uri, false, false );
									}
								}
								else if ( ( cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING ) && ( !playlistIsPlaying || !nowPlayingItemMatchesSource ) )
								{
									activity.audioCacheService.setItemStatus( source, CacheItem.CacheState.STOPPED );
									doRefresh = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if ( playlistIsPlaying && nowPlayingItemMatchesSource )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemStatus( source, CacheItem.CacheState.STREAMING );
										doRefresh = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus( source, CacheItem.CacheState.PLAYING );
										doRefresh = true;
									}
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( source, CacheItem.CacheState.PAUSED );
									doRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the saved flags are brought in line.
					final int trackCount = activity.playlist.size();
					doRefresh = false;

					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						final AudioItem audioItem = activity.playlist.getItem( trackIndex );

						if ( audioItem != null )
						{
							final String source = audioItem.uri;

							if ( activity.audioCacheService.hasItem( source ) && activity.audioCacheService.getItem( source ).saved && !( cachingEnabled && activity.isCachedFilePresent( source ) ) )
							{
								activity.audioCacheService.setItemSaved( source, false );
								doRefresh = true;
							}
						}
					}
				}
			}
			else
			{
				if ( activity.playlist != null )
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}

				doRefresh = false;
			}

			return new Boolean( doRefresh );
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean doRefresh = ( Boolean )result;

			if ( !isCancelled() )
			{
				if ( doRefresh )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private boolean isCachedFilePresent( final String source )
	{
		// True only when the cache service is bound, the source is non-empty, and the file at the
		// path the cache service gives for it exists.
		return audioCacheService != null && source != null && source.length() > 0 && new File( audioCacheService.getFilePath( source ) ).exists();
	}

	private String getSoundTypeName( int soundType )
	{
		// Valid codes are 1, 2 and 4, and any other value throws. That is why callers turn the
		// menu's alarm code 3 into 4.
		switch ( soundType )
		{
			case 1:
				return getString( R.string.ringtone );
			case 2:
				return getString( R.string.notification_sound );
			case 4:
				return getString( R.string.alarm_sound );
			default:
				throw new IllegalArgumentException( "Invalid type: " + soundType );
		}
	}

	private void setTitleText( String text )
	{
		// The text is stored before the view is touched, so it is kept even when the title view is
		// missing.
		statusText = text;

		if ( titleView == null )
		{
			titleView = ( TextView )findViewById( R.id.track_title );
		}

		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}

	private void setAsSound( int playlistIndex, int soundType )
	{
		// Requires mounted external storage, a playlist and a valid track. Live streams are
		// refused, and ringtone (type 1) is refused on devices without telephony. The item, the
		// playlist folder and the type are sent to SetRingtoneService, whose results arrive as
		// broadcasts to SetRingtoneReceiver.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				// Get the selected item.
				AudioItem trackItem = null;

				if ( playlist.isValidIndex( playlistIndex ) )
				{
					trackItem = playlist.getItem( playlistIndex );
				}

				if ( trackItem != null )
				{
					if ( trackItem.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					else if ( !hasTelephony() && soundType == 1 )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );

					// Save the selected item.
					intent.putExtra( "com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", trackItem );
					intent.putExtra( "com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

					// Save the ringtone type.
					intent.putExtra( "com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", soundType );

					startService( intent );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void playTrackAt( int index )
	{
		// Save the track index.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}

		AudioItem item = null;
		AudioListAdapter adapter = ( AudioListAdapter )recyclerView.getAdapter();

		if ( adapter != null )
		{
			// Get the item to make sure the position is valid.
			item = ( AudioItem )adapter.getItem( index );
		}

		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart( false );

			// Make an intent that includes the track index to be played.
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.Obdator.Obdator.extra.TRACK_INDEX", index );
			startService( intent );

			// Clear the title view to force an update.
			titleView = null;

			if ( !serviceBound )
			{
				serviceStartRequested = true;
				// Binding with the same intent ensures a connection. The connection callback then
				// calls updateSeekBar.
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText( String text )
	{
		// The view is looked up lazily, so a missing view simply skips the update.
		if ( currentTimeView == null )
		{
			currentTimeView = ( TextView )findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = ( TextView )findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Try to load the shuffle state from user preferences.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences( "com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			String defaultShuffleType = Playlist.ShuffleMode.SEQUENTIAL.name();
			String value = prefs.getString( "PLAYLIST_MODE", defaultShuffleType );
			shuffleMode = Playlist.ShuffleMode.valueOf( value );
		}

		if ( shuffleMode == null )
		{
			// If not available, try to get the shuffle state from the current playlist.
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Try to load the repeat state from user preferences.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences( "com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
			String value = prefs.getString( "REPEAT_MODE", defaultRepeatMode );
			repeatMode = Playlist.RepeatMode.valueOf( value );
		}

		if ( repeatMode == null )
		{
			// If not available, try to get the repeat state from the current playlist.
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set the state in the current playlist.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// Set the state in the service playlist.
		Playlist servicePlaylist = null;

		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's playlist is reshuffled only when its order differs from the local
				// playlist's, or when there is no local playlist.
				boolean servicePlaylistChanged = playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true;

				if ( servicePlaylistChanged )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( shuffleMode );

		// Save the setting in user preferences.
		SharedPreferences prefs = getSharedPreferences( "com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		// SHUFFLE only recolours the current icon with the accent. Every other mode restores the
		// shuffle drawable in the inactive iconColor.
		ImageButton view = ( ImageButton )findViewById( R.id.indicator_shuffle );

		if ( view != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					view.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					view.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set the state in the service playlist.
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		// Set the state in the current playlist.
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon( repeatMode );

		// Save the setting in user preferences.
		SharedPreferences prefs = getSharedPreferences( "com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		// OFF shows the repeat drawable in iconColor. ONE_TRACK shows the repeat-one drawable in
		// the accent. ALL_TRACKS shows the repeat drawable in the accent.
		ImageView view = ( ImageView )findViewById( R.id.indicator_repeat );

		if ( view != null )
		{
			switch ( mode )
			{
				case OFF:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( ThemeUtils.getColorAttr( this, R.attr.colorPrimary ) );
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True only when the service exists and holds the same playlist as this activity. It is
		// the guard behind every service command in this activity.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private void loadPlaylist( long maxAgeMillis )
	{
		// Asks the manager to load the playlist file when its saved copy is no older than
		// maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// second leads to an expand.
		String action = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.LOAD";
		Intent intent = new Intent( action, null, this, Audio249488_PlaylistManager.class );
		String extra = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
		String filename = PlaylistFileName;
		intent.putExtra( extra, filename );
		extra = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
		intent.putExtra( extra, maxAgeMillis );
		startService( intent );
	}

	private void savePlaylistFile()
	{
		String action = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.SAVE";
		Intent intent = new Intent( action, null, this, Audio249488_PlaylistManager.class );
		String extra = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
		String filename = PlaylistFileName;

		intent.putExtra( extra, filename );
		// The playlist is handed to the manager before the SAVE intent starts, so the manager has
		// it when it handles the intent.
		Audio249488_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	private void expandPlaylist()
	{
		// Gives the manager a shell playlist carrying the id, source, current modes and activity
		// class, plus the resource ids of the track arrays. The manager fills the playlist, saves
		// it afterwards, and broadcasts PLAYLIST_EXPANDED or an error. Either one hides the
		// refresh progress shown here.
		String action = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.EXPAND";
		Intent intent = new Intent( action, null, getApplicationContext(), Audio249488_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

		expander.id = "Audio249488/playlist_729219_591227_249488";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio249488_PlaylistManager.setCurrentPlaylist( expander.build() );

		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249488_track_files );
		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249488_track_titles );
		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249488_track_descriptions );
		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249488_track_types );
		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.FILENAME", PlaylistFileName );
		intent.putExtra( "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		showRefreshMenu();
	}

	private void refreshPlaylistView()
	{
		// The adapter is created once and afterwards only given the new playlist. The list is then
		// scrolled to the row stored by savePlaylistPosition. A pending playback starts track 0
		// only when the service is stopped, or is paused on another playlist.
		if ( recyclerView != null )
		{
			RecyclerView.Adapter adapter = null;

			// Might be a change in playlist contents.
			if ( recyclerView.getAdapter() == null )
			{
				int layoutId = R.layout.audio_list_row_audio249488;

				adapter = new AudioListAdapter( this, this, this, playlist, layoutId );
				recyclerView.setAdapter( adapter );
			}
			else
			{
				adapter = recyclerView.getAdapter();

				if ( adapter != null )
				{
					AudioListAdapter audioListAdapter = ( AudioListAdapter )adapter;
					audioListAdapter.setPlaylist( playlist );
				}
			}

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

			if ( prefs != null )
			{
				int listIndex = prefs.getInt( "listIndex", 0 );

				if ( layoutManager != null )
				{
					layoutManager.scrollToPosition( listIndex );
				}
			}

			if ( startPlaybackPending )
			{
				if ( playlist != null && audioService != null )
				{
					boolean playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );

					// Start playback if nothing is playing, or another playlist is paused.
					if ( audioService.isStopped() || ( audioService.isPaused() && !playlistIsPlaying ) )
					{
						playTrackAt( 0 );
					}

					startPlaybackPending = false;
				}
			}
		}
	}

	private void syncServicePlaylist( final Playlist newPlaylist )
	{
		// Hands a new playlist to the service and keeps its place. Both callers assign the field
		// before calling, so the field and newPlaylist are the same object here. If the service
		// plays another playlist, nothing changes. Otherwise the current index is moved to the
		// service's current item, and the player state is copied.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				Playlist.checkConsistency();

				if ( !servicePlaylist.matches( ( Object )playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					int newPlaylistIndex = servicePlaylist.getCurrentIndex();

					// The service's index is kept when the item at that index in the new list
					// matches the service's current item. Otherwise the item is searched for, then
					// its URI. For example, if index 4 no longer matches and the item now sits at
					// 6, the index becomes 6.
					if ( newPlaylistIndex == -1 || !AudioItem.areSame( newPlaylist.getItem( newPlaylistIndex ), audioService.getCurrentItem() ) )
					{
						final AudioItem currentAudioItem = audioService.getCurrentItem();

						if ( currentAudioItem != null )
						{
							newPlaylistIndex = newPlaylist.indexOf( currentAudioItem );

							if ( newPlaylistIndex == -1 )
							{
								newPlaylistIndex = newPlaylist.indexOfUri( currentAudioItem.uri );
							}
						}
						else
						{
							newPlaylistIndex = -1;
						}
					}

					if ( newPlaylist.isValidIndex( newPlaylistIndex ) )
					{
						newPlaylist.setCurrentIndex( newPlaylistIndex );
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service has no playlist or holds the same one, so the service
			// always ends up on the new list.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			boolean servicePlaylistIsPlaying = false;

			if ( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				if ( audioService != null )
				{
					// The flag stays false when there is no service. It becomes true when the
					// service has no playlist or holds the same one.
					if ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( Audio249488.this.playlist ) )
					{
						servicePlaylistIsPlaying = false;
					}
					else
					{
						servicePlaylistIsPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio249488_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					savePlaylistFile();

					if ( servicePlaylistIsPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Set the time-display blink mode.
					if ( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( blinkTimer != null )
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService != null )
				{
					if ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
					{
						servicePlaylistIsPlaying = false;
					}
					else
					{
						servicePlaylistIsPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio249488_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					if ( servicePlaylistIsPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				hideRefreshMenu();
			}
			else if ( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusName = intent.getStringExtra( "com.Obdator.Obdator.PlaylistManager.extra.STATUS" );

				if ( statusName != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusName );

					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void showToast( String message )
	{
		// Empty or null messages are ignored. The shared toast is created once with empty text and
		// then only given new text.
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void showRefreshMenu()
	{
		// Shows the refresh progress by expanding the item's action view. Without the item, the
		// request is recorded so onCreateOptionsMenu can start it later.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu()
	{
		// Collapses the progress and drops any deferred request.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is always looked up again, because onStop clears it. It is disabled unless
		// this playlist is playing. Otherwise its maximum is the track duration, and the position
		// and total time come from the service, each falling back to "0:00" at -1. A one-second
		// update is scheduled while playing.
		seekBar = ( SeekBar )findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			final boolean playlistIsPlaying = isPlaylistPlaying();

			if ( audioService == null || !playlistIsPlaying )
			{
				seekBar.setEnabled( false );
			}
			else
			{
				seekBar.setEnabled( true );

				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );

					if ( titleView == null )
					{
						setTitleText( audioService.getNowPlayingText() );
					}

					int currentTime = audioService.getPosition();

					if ( currentTime != -1 )
					{
						seekBar.setProgress( currentTime );
						setCurrentTimeText( TimeFormatter.format( currentTime ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}

					int totalTime = audioService.getDuration();

					if ( totalTime != -1 )
					{
						setTotalTimeText( TimeFormatter.format( totalTime ) );
					}
					else
					{
						setTotalTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						// Update the progress bar
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						// The fromUser restriction prevents the listener from being triggered in a loop.
						if ( fromUser )
						{
							if ( audioService != null )
							{
								// Move the playback position only if this playlist is playing.
								if ( isPlaylistPlaying() )
								{
									audioService.seekTo( progress );
								}

								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				} );

				// The buttons are synced here because the service's playing state is known only
				// after connecting.
				updatePlayPauseVisibility( audioService.isPlaying() );
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
	    // A missing telephony manager counts as having telephony. Only a phone type of NONE counts
	    // as a device without it.
	    final boolean deviceHasTelephony =
	    		telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    
	    return deviceHasTelephony;
	}

	private void updatePlayPauseVisibility( boolean isPlaying )
	{
		// Show the pause button only while this playlist is playing.
		final boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();

		if ( !playlistIsPlaying )
		{
			isPlaying = false;
		}

		if ( playButton == null )
		{
			playButton = ( ImageButton )findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( isPlaying )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( isPlaying )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void setTrackInfo( final AudioItem audioItem, final ShoutcastMetadata shoutcastData )
	{
		// The shared empty metadata is compared by reference and treated as no data. With data,
		// the stream's song title is placed after the track title with two line separators between
		// them. Five lines of status follow: online unless the status is 0, current and unique
		// listeners, peak, maximum and bitrate. Artist, album and year are always blanked, and the
		// description comes from the item.
		if ( shoutcastData != null && shoutcastData != ShoutcastMetadata.empty() )
		{
			String separator = System.getProperty( "line.separator" );

			if ( shoutcastData.getSongTitle().length() > 0 )
			{
				trackInfoTitle = audioItem.title + separator + separator + shoutcastData.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			// Format the status, listener and bitrate lines.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append( shoutcastData.status != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) );
			stringBuilder.append( separator );

			stringBuilder.append( getString( R.string.metadata_current_listeners, Integer.valueOf( shoutcastData.currentListeners ), Integer.valueOf( shoutcastData.uniqueListeners ) ) );
			stringBuilder.append( separator );

			stringBuilder.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( shoutcastData.peakListeners ) ) );
			stringBuilder.append( separator );

			stringBuilder.append( getString( R.string.metadata_max_listeners, Integer.valueOf( shoutcastData.maxListeners ) ) );
			stringBuilder.append( separator );

			stringBuilder.append( getString( R.string.metadata_bitrate, Integer.valueOf( shoutcastData.bitrate ) ) );

			trackInfoShoutcast = stringBuilder.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are blank here; only the tags of an asset or a file fill them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo( final AudioItem audioItem, final ShoutcastMetadata shoutcastData )
	{
		// The task and pending item are cleared immediately. The dialog work is posted, because
		// the fetch listener may call this from outside the activity's thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
					setTrackInfo( audioItem, shoutcastData );
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog( 2 );

					isNewBadHtml( audioItem.uri );
				}
			} );
		}
	}

	private boolean isNewBadHtml( final String source )
	{
		// A null source counts as not new. Any other URI is new unless it equals lastBadHtml.
		return source != null && !source.equals( lastBadHtml );
	}
}
