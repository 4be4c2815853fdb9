/*
 * Plays a list of audio tracks: it builds or loads the list, shows it, and drives a bound audio
 * service with play, pause, stop, previous and next intents. A playlist manager service loads,
 * expands and saves the list. It reports back through broadcasts, and the handler for those
 * broadcasts replaces the local playlist, reconciles it with the one the audio service holds, and
 * redraws the list. The seek bar, time labels, title and play/pause buttons follow the service in
 * three ways: the bind callback, a progress updater that reposts itself every second while
 * playing, and state broadcasts. While playback is paused, the current time label blinks. Shuffle
 * and repeat modes live in shared preferences and are applied to both this activity's playlist and
 * the service's. A per-track context menu can set a tone after up to two permission steps, share
 * the track, show track info fetched by background tasks into dialogs, and drive the cache
 * service.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio249486 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Preference file holding only the shuffle and repeat mode names; the list scroll position
	 * goes to getPreferences instead, which is a different file.
	 */
	private static final String SHARED_PREFERENCES_NAME =
		"com.Obdator.Obdator.AudioActivity";//$NON-NLS-1$
	/**
	 * Values under these two keys are enum names that are read back with valueOf, so renaming a
	 * ShuffleMode or RepeatMode constant makes an old stored value throw IllegalArgumentException
	 * on load.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";//$NON-NLS-1$
	private static final String REPEAT_MODE = "REPEAT_MODE";//$NON-NLS-1$

	/**
	 * Single file name passed to the playlist manager for the load, expand and save actions, so
	 * all three work on the same stored playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Audio249486_playlist.json";//$NON-NLS-1$
	private static final String FILENAME_CACHE = "Audio249486_cache.dat";//$NON-NLS-1$

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; showing this one is
	 * what starts the track info fetch in onPrepareDialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each key must
	 * match on both sides or the value silently comes back as null, false or 0.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";//$NON-NLS-1$
	private static final String LAST_BAD_HTML = "LastBad7Html";//$NON-NLS-1$
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";//$NON-NLS-1$
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";//$NON-NLS-1$
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";//$NON-NLS-1$
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";//$NON-NLS-1$
	private static final String STATUS_TEXT = "StatusText";//$NON-NLS-1$
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";//$NON-NLS-1$
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";//$NON-NLS-1$
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";//$NON-NLS-1$
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";//$NON-NLS-1$
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";//$NON-NLS-1$
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";//$NON-NLS-1$
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";//$NON-NLS-1$

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this activity; consulted only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy; binding is asynchronous, so nearly
	 * every caller checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Receives broadcasts from the audio service.
	 */
	private AudioServiceReceiver serviceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * Receives broadcasts from the set ringtone service.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop, which also stops its per-item loop early because that loop
	 * checks isCancelled on each pass.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Inflated by onCreateDialog for the info dialog and then filled by onPrepareDialog from the
	 * trackInfo fields below; those fields are saved in the Bundle so the dialog can be rebuilt
	 * after recreation.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, read from the dialog's ScrollView in onSaveInstanceState
	 * and applied again after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null from the menu choice until the result is shown.
	 * It is saved as a Parcelable so a recreated activity can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status page was unusable; isNewHtml compares against it so that
	 * stream is not fetched again. It is volatile so a write made on one thread is seen by the
	 * others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts playback at track 0 and then
	 * clears the flag.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheRequest cacheHelper;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton play;
	private ImageButton pause;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the share text
	 * later passes it to AppInfo.getAppName as the fallback.
	 */
	int theme_style = -1;

	/**
	 * Tone type (1 ringtone, 2 notification, 3 alarm) and track position carried across the
	 * asynchronous permission dialogs and results; -1 in either means no request is pending.
	 */
	private int pendingToneType = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both start as a mostly opaque white ARGB value until applyThemeColors derives them from the
	 * toolbar theme or swatch.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * Together these keep onStart from binding twice: it binds only when both are false, and
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Each flag is checked twice: once when the context menu is built and again when its item is
	 * handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	// Whether the current time label is visible in the current blink cycle
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Screen rotation captured in onCreate from the default display.
	 */
	private int lastRotation = -1;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs as soon as the service is known so that the seek bar, time labels and buttons
			// reflect a track that may already be playing.
			updateSeekBar();
			isDebugEnabled();
			// A pause reached before binding produced no state broadcast this activity could see,
			// so blinking is started here from the service's current state.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Check if this instance of the audio service is available and
			// if the correct playlist data has been loaded
			if (playlist != null && audioService != null) {
				Playlist nowPlaying = audioService.getPlaylist();
				// Three outcomes: the service already has this same playlist, so its instance is
				// adopted and both share one current index and order; the service has a different
				// non-empty list, so nothing is handed over; or the service has no list or an
				// empty one, so this one is given to it.
				if (nowPlaying != null && nowPlaying.size() != 0) {
					if (playlist.isSamePlaylist(nowPlaying)) {
						// Audio service is already playing this playlist
						// so use the service's instance
						playlist = nowPlaying;
						audioService.startIndex = 0;
						audioService.setAutoStart(shouldAutoStart());
						shouldAutoStart();

						// Update the adapter if the activity is displayed
						AudioListAdapter la = (AudioListAdapter) recyclerView.getAdapter();
						if (la != null) {
							la.setPlaylist(nowPlaying);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(shouldAutoStart());
				}
				shouldAutoStart();
				// A refresh requested before the service connected starts track 0 now that a
				// service exists to play it.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Update repeat and shuffle icons
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to CacheService, cast the IBinder and get
			// an instance of CacheService
			ServiceBinder binder = (ServiceBinder) service;
			// Same binder type as the audio service; the service instance is taken from the
			// reference the binder holds.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's cache file name.
			cacheService.selectItem(FILENAME_CACHE);
			shouldAutoStart();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Clearing both fields makes later cache actions fall back to starting the cache
			// service with explicit intents.
			cacheHelper = null;
			shouldAutoStart();
		}
	};

	// Blinks the current time label while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(
		new Runnable() {

			// Each tick shows or hides the label and then flips blinkVisible, so successive ticks
			// alternate: a tick with the flag false hides the label and the next one shows it.
			// stopBlinking forces the label visible again.
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Refreshes position and label once, then reposts itself one second later only while the
	 * service reports playing; a pause or stop therefore ends the chain at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then reads 0:00
					// and the SeekBar clamps the -1 progress into its range.
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else {
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
					// Keep updating while the track is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					isDebugEnabled();
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" using only the parts that are present, adds the uri for
	 * remote items, and wraps the result in the listening_to string. For example, title "Song",
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". With no title, the uri alone is
	 * used; with a null item, an empty string is wrapped.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc, title = "";//$NON-NLS-1$
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist;
				String album;
				String year;
				boolean haveArtist, haveAlbum, haveYear;

				artist = item.artist;
				album = item.album;
				year = item.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year
				// exists, so a bare title gets no empty "()" after it.
				if (haveArtist || haveAlbum || haveYear) {
					title += " ("; //$NON-NLS-1$
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;//$NON-NLS-1$ 
						}
						if (haveYear) {
							title += ", " + year;//$NON-NLS-1$ 
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;//$NON-NLS-1$ 
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";//$NON-NLS-1$
				}
				// Only titled remote items get the uri appended after a space; an untitled item
				// already shows the uri as its title.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";//$NON-NLS-1$ 
					}
					title += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";//$NON-NLS-1$ 
				}
			}
		}
		else {
			title = "";//$NON-NLS-1$ 
		}
		trackDesc = getString(R.string.listening_to, title);
		return trackDesc;
	}

	/**
	 * Stores the request as pending and then checks storage write permission. If the permission is
	 * granted, the tone is set at once and the pending state cleared. Otherwise the permission is
	 * requested with the tone type as the request code, after a rationale dialog when the platform
	 * asks for one. onRequestPermissionsResult maps that code back to a tone type.
	 */
	private void setToneWithPermission(int toneType, int index) {
		pendingToneType = toneType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingToneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pending type as the request code, because the
								// dialog callback cannot reach the toneType argument after the
								// method returns.
								ActivityCompat.requestPermissions(
									Audio249486.this,
								 	new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								 	}, pendingToneType);
								break;
							default:
								pendingToneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = 
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingToneType = -1;
							pendingItemIndex = -1;
						}
						
					};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					toneType);
			}
		} else {
			// Maps 1, 2 and 3 to the RingtoneManager types; any other value sets nothing but still
			// clears the pending request.
			switch (toneType) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingToneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist, passing maxAge in milliseconds as its
	 * age limit. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.Obdator.Obdator.Audio249486.PlaylistManager.action.LOAD",//$NON-NLS-1$
				null, this, Audio249486_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",//$NON-NLS-1$
			FILENAME_PLAYLIST);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS",//$NON-NLS-1$
			maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item,
		final ShoutcastMetadata metadata) {
		
		// Cleared before the post so a cancel of the progress dialog in the meantime finds no task
		// to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The handler was created with the activity on its thread, so dialog removal and
			// display run there even when this method is called from a task's callback.
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// Compares against the shared empty metadata instance by identity; in that
					// case, and for null, the info shows only the item title and leaves the
					// SHOUTcast section empty, which onPrepareDialog hides.
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";//$NON-NLS-1$
					}
					else {
						String newLine = System.getProperty("line.separator");//$NON-NLS-1$
						
						// A non-empty song title from the stream is shown under the item title,
						// separated by one blank line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle =
								item.title + newLine
								+ newLine + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
							
						// Status reads online for any non-zero status value, followed by one line
						// each for current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						trackInfoShoutcast = 
							((metadata.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
							+ newLine
							+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners,
					 			metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					// Stream metadata carries no artist, album or year, so these sections are
					// blanked and hidden in the dialog.
					trackInfoArtist = "";//$NON-NLS-1$
					trackInfoAlbum = "";//$NON-NLS-1$
					trackInfoYear = "";//$NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle icon to match the shuffle mode.
	 * 
	 * @param shuffleState State of the shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleState) {
		// SHUFFLE only changes the tint and keeps whatever drawable is already set; the other
		// modes also reset the drawable.
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleState) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's, persists it by name and
	 * updates the icon. The service's list is shuffled only when this activity has no playlist or
	 * hasSameOrder reports a difference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleState, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleState;
			// The local list is reshuffled each time SHUFFLE is chosen, even if it was already
			// shuffled.
			if (shuffleState == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		else {
			svcPlaylist = null;
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleState;
			if (shuffleState == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !svcPlaylist.hasSameOrder(playlist)
							: true)) {
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleState);
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and committed synchronously, so the choice is on disk before
				// the toast appears.
				editor.putString(PLAYLIST_MODE, shuffleState.name());
				editor.commit();
			}
		}
		// Show a message to the user
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the repeat icon to match the repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ only in tint
		// (inactive versus active).
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this,
					R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint,
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, persists the enum
	 * name under REPEAT_MODE and shows msg if it is non-empty; either target may be absent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		// Show a message to the user
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one listener, which switches on the button id; dismissing by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create().show();
	}

	/**
	 * Toggles the visibility of the play and pause buttons depending on the
	 * state of the player.
	 * 
	 * @param isPlaying
	 *            is the player in the Playing state?
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while this activity's playlist is playing
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (play == null) {
			play = (ImageButton) findViewById(R.id.play);
		}
		if (play != null) {
			if (showPause) {
				play.setVisibility(View.GONE);
			}
			else {
				play.setVisibility(View.VISIBLE);
			}
		}
		if (pause == null) {
			pause = (ImageButton) findViewById(R.id.pause);
		}
		if (pause != null) {
			if (showPause) {
				pause.setVisibility(View.VISIBLE);
			}
			else {
				pause.setVisibility(View.GONE);
			}
		}
	}

	private static boolean shouldRefreshSeekBar() {
		return true;
	}

	/**
	 * True only with a cache service attached, a non-empty uri and a file actually present at the
	 * path the cache service gives for that uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Checks whether the uri differs from the last one whose html could not be used.
	 * 
	 * @param uri
	 *            URI of this track.
	 * @return true if the uri is not null and differs from the last bad one.
	 */
	private boolean isNewHtml(String uri) {
		// Used to skip refetching a stream status page already found unusable; a null uri never
		// counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the request as pending and asks the user to confirm. On OK, it opens the system
	 * screen that lets this package write settings, with request code 50; onActivityResult then
	 * checks the permission and retries through setToneWithPermission.
	 */
	private void requestWriteSettingsPermission(int toneType, int itemIndex) {
		pendingToneType = toneType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
					int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingToneType = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.Obdator.Obdator"));//$NON-NLS-1$
						startActivityForResult(intent, 50);
						break;
					default:
						pendingToneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = 
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingToneType = -1;
					pendingItemIndex = -1;
				}
				
			};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
		listener, cancelListener);
	}

	/**
	 * Adjusts a freshly loaded playlist to the one the audio service is using
	 * and hands it to the service.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// Returns early when the service is on a different playlist altogether, so that list is
		// left alone. Otherwise it locates the service's current track in the freshly loaded list,
		// copies the player state and hands the loaded list to the service. If the service had no
		// playlist, the loaded list is simply handed over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkConsistency();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Find the track being played in the loaded playlist
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							currentIndex = loadedPlaylist.indexOf(ai);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(ai.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that was not found (-1) is skipped, leaving the loaded list's own
					// current index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused so rapid presses replace the text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);//$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * A textColor of -1 means the tint comes from the toolbar theme; if that attribute is missing,
	 * activeTint keeps its previous value. inactiveTint is derived from activeTint via
	 * getInactiveColor, or equals it when no toolbar theme is found.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				int themeStyle = ThemeUtils.getToolbarColor(this, id);
				int tint = ThemeUtils.getContrastColor(themeStyle);
				activeTint = tint;
			}
		}
		else {
			activeTint = textColor;
		}
		// Without a toolbar theme the inactive tint equals the active one, so the shuffle and
		// repeat icons cannot show their off state by colour.
		inactiveTint = activeTint;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			int themeStyle = ThemeUtils.getToolbarColor(this, id);
			int tint = ThemeUtils.getInactiveColor(themeStyle, activeTint);
			inactiveTint = tint;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Set the text colour
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeTint);
		}
		// Set the text colour for the time
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeTint);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later switch them to the active tint when a mode is on.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		// Set the text colour for the total time
		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(activeTint);
		}
	}

	/**
	 * Starts the service that sets the track at the given position as a
	 * ringtone, notification sound or alarm sound.
	 */
	private void setRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone-capable device for the ringtone type. Only when all pass does
		// SetRingtoneService start, receiving the item, folder and type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getRingtoneTypeName throws for types other than the three RingtoneManager constants,
			// so callers must pass one of those.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				// Check that this is a downloaded sound - not a streaming one
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio249486.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					// Devices without a phone cannot use ringtones
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);//$NON-NLS-1$
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);//$NON-NLS-1$
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);//$NON-NLS-1$
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time label The current and total times are adjacent to the
	 * seek bar.
	 * 
	 * @param text
	 *            Text to show in the label total time label
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private static boolean shouldShowNowPlaying() {
		return true;
	}

	/**
	 * Moves the local current index, takes the item from the adapter and, if both it and the
	 * service exist, hands the playlist over and sends the play action with the track index. If
	 * the service is not bound, the same intent is used to bind.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter la = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (la != null) {
			item = (AudioItem) la.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", position);//$NON-NLS-1$
			startService(intent);
			// Don't set the title - let the title change action do that via a broadcast
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Sets the current time label The current and total times are adjacent to
	 * the seek bar.
	 * 
	 * @param text
	 *            Text to show in the label current time label
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always false, so every setAutoStart call made with it turns auto-start off.
	 */
	private static boolean shouldAutoStart() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";//$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Get the type name of ringtone.
	 * 
	 * @param type
	 *            The ringtone type to get its name.
	 * @return The name of ringtone.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);//$NON-NLS-1$
		}
		return name;
	}

	/**
	 * Sets the track title text.
	 * 
	 * @param text
	 *            String that contains the audio title.
	 */
	private void setTrackTitle(String text) {
		// Kept for the saved Bundle and for the checks against the no_track string in the audio
		// receiver.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expands the playlist into a full list of tracks not just the baseline ones loaded from a resource
	 */
	private void expandPlaylist() {
		// Registers a bare playlist (id, stored modes, activity class) as the manager's current
		// playlist and sends the resource arrays to expand it into. The manager is asked to save
		// after expanding, and refresh progress is shown until a PLAYLIST_EXPANDED broadcast, or
		// an ERROR broadcast carrying ERROR_EXPANDING, hides it.
		Intent intent = new Intent(
			"com.Obdator.Obdator.Audio249486.PlaylistManager.action.EXPAND",//$NON-NLS-1$
			null, getApplicationContext(), Audio249486_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio249486/playlist_729219_591227_249486";//$NON-NLS-1$
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio249486_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",//$NON-NLS-1$
			R.array.Audio249486_track_files);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",//$NON-NLS-1$
			R.array.Audio249486_track_titles);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",//$NON-NLS-1$
			R.array.Audio249486_track_descriptions);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",//$NON-NLS-1$
			R.array.Audio249486_track_types);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",//$NON-NLS-1$
			FILENAME_PLAYLIST);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING",//$NON-NLS-1$
			true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Shows the current playlist in the list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as both the click and context-menu
			// listener; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter la = new AudioListAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio249486);
				recyclerView.setAdapter(la);
			}
			else {
				AudioListAdapter la = (AudioListAdapter) recyclerView.getAdapter();
				if (la != null) {
					la.setPlaylist(playlist);
				}
			}
			// Scroll to the last saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll position that savePlaybackState wrote under "listIndex",
				// defaulting to the top.
				int savedPos = prefs.getInt("listIndex", 0); //$NON-NLS-1$
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedPos);
				}
			}				
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Since && binds tighter than ||, playback restarts at track 0 when the service is
				// stopped, or when it is paused on a different playlist.
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Loads the repeat mode.
	 * 
	 * @return repeat mode for the playlist
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Restore repeat state from shared preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode =
				Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Loads the shuffle mode.
	 * 
	 * @return shuffle mode for the playlist
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Restore shuffle state from shared preferences
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String shuffleText =
				prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
	 * player state and current track, and commits synchronously because it runs in onPause.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); //$NON-NLS-1$
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit(); // Synchronous save
				}
			}
		}
	}

	/**
	 * Checks if the audio service is using this activity's playlist.
	 * 
	 * @return true if the audio service's playlist is this activity's playlist
	 */
	private boolean isPlayingPlaylist() {
		// The basis for nearly every UI update: the receiver ignores broadcasts, and prev and next
		// stay local, unless this is true.
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// From API 23, writing system settings needs the user-granted special permission; on
		// earlier versions it is treated as always granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		// Does nothing until the time label has been looked up; otherwise it stops the timer and
		// leaves the label visible whatever phase the blink was in.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks whether this device has phone capabilities.
	 * 
	 * @return true if this is a phone
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules out
		// ringtones.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshItem() {
		// Expanding the refresh item's action view shows progress; before the menu exists, the
		// request is deferred through startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Request a later update
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears any deferred request, so a menu created later does not show stale progress.
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Initialises and synchronises the seek bar to the current position of the
	 * audio service. Starts the timer used by the progress updater, attaches a
	 * listener to the seekbar for position change events and updates the play
	 * and pause buttons. If the audio service is not available or is not
	 * playing this playlist then it disables the seekbar.
	 */
	private void updateSeekBar() {
		// Looked up again on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// If there is a seek bar in this view
		if (seekBar != null) {
			// Without a service, or while the service plays another list, the bar is disabled;
			// onServiceConnected calls this again once the service arrives.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Set seek bar range to be the duration of the track
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set seek bar position
					int newPosition = audioService.getPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar,
							int progress, boolean fromUser) {
						// Only react when the user has moved the bar
						if (fromUser && audioService != null) {
							// Only update song position if
							// playing this playlist
							if (isPlayingPlaylist()) {
 								// Rechecked because the service may have switched playlists after
 								// this listener was attached; the label still follows the user's
 								// drag.
 								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist as the playlist manager's current playlist and asks
	 * the playlist manager to save it to disk.
	 */
	private void savePlaylist() {
		// The playlist is published as the manager's current one before the save action is sent,
		// so the manager saves this instance.
		Intent intent =
			new Intent("com.Obdator.Obdator.Audio249486.PlaylistManager.action.SAVE",//$NON-NLS-1$
				null, this, Audio249486_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",//$NON-NLS-1$
			FILENAME_PLAYLIST);
		Audio249486_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each item's id is the track position and its group id is the action, which
		// onContextItemSelected reads back. The info item is added only for a non-null item, and
		// the ringtone item only on phone-capable devices.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
	 		}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio249486_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";//$NON-NLS-1$
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isReachable(this, "material");//$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// 50 is the request code from requestWriteSettingsPermission. If writing is now allowed
		// and a request is pending, the tone flow resumes at the storage permission step;
		// otherwise the request is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingToneType != -1 && pendingItemIndex != -1) {
					setToneWithPermission(pendingToneType, pendingItemIndex);
				}
			}
			else {
				pendingToneType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
	    // Forwarded to the superclass for every request code, including 50.
	    super.onActivityResult(requestCode, resultCode, data);			
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.play:
			// Hands this playlist to the service and plays from its current index, or from 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX",//$NON-NLS-1$
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);//$NON-NLS-1$
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service is on this playlist, the service moves; otherwise only the local
			// selection moves and the list is redrawn, so nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles based on the stored mode, not the playlist field, so the toggle and the icon
			// always agree.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} 
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The item id is read as the track position set by onCreateTrackMenu, and -1 goes to the
	 * superclass. Group ids 1..3 are tone types, 4 shares, 6 shows track info, and the other
	 * groups drive playback and cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		// Position -1 is not a track row and goes to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			case 14:
				// Play track immediately
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				// Play track from the menu
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause this track if it is the one playing
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop this track if it is the one playing
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Restart this track if it is playing, otherwise just reset its progress
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the playing track, this seeks to 0 and clears its cached progress; on any
					// other track, it only clears the cached progress, which needs a bound cache
					// service.
					boolean canRestartThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if (canRestartThis) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
		 				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		 				if (adapter != null) {
		 					adapter.notifyDataSetChanged();
		 				}
		 			}
				}
				break;
			case 6:
				// Track information
				if (playlist != null) {
					// Showing the progress dialog triggers onPrepareDialog, which starts the fetch
					// for pendingTrackItem.
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Shares describeTrack's text for the chosen row as plain text; if that text is
				// empty, the app name is wrapped in listening_to instead.
				if (shareMenuEnabled) {
					String body = "";//$NON-NLS-1$
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							body = describeTrack(item);
							if (body.length() == 0) {
								body =
									getString(R.string.listening_to,
										AppInfo.getAppName(this,
											theme_style));
							}
		
							// Configure an intent to share the data
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");//$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, body);
		
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Cache for offline use and play when done
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Only downloadable, non-stream items are cached. With no bound cache service,
					// the cache service is started with the uri and AUTOPLAY true, so playback
					// starts when the download ends.
					if (item != null && item.isDownloadable()) {
	 					boolean isStream = item.type.isLiveStream();
						if (!isStream) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri,
									false, true);
							}
							else {
								Intent intent =
									new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD",//$NON-NLS-1$
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.Obdator.Obdator.extra.FROM_URI",//$NON-NLS-1$
									item.uri);
								intent.putExtra(
									"com.Obdator.Obdator.extra.AUTOPLAY", true);//$NON-NLS-1$
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				// Cache without playing
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()) {
						boolean isStream = item.type.isLiveStream();
						if (!isStream) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri,
									false, false);
							}
							else {
								Intent intent =
									new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD",//$NON-NLS-1$
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.Obdator.Obdator.extra.FROM_URI",//$NON-NLS-1$
									item.uri);
								intent.putExtra(
									"com.Obdator.Obdator.extra.AUTOPLAY", false);//$NON-NLS-1$
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancel caching
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 19:
				// Delete cached track
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes through the bound cache service, or else by starting it with a
						// DELETE intent for the uri.
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						}
						else {
							Intent intent =
								new Intent("com.Obdator.Obdator.AudioCache.action.DELETE",//$NON-NLS-1$
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
								"com.Obdator.Obdator.extra.FROM_URI",//$NON-NLS-1$
								item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping handled = true
				// below.
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio249486_activity_title);
		
		// Inflates the control bar into the stub; if inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
	    	// If we could not inflate the stub then hide it
	        if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
	    }		
		if (play == null) {
			play = (ImageButton) findViewById(R.id.play);
		} 
		if (play != null) {
			play.setOnClickListener(this);
		} 
		if (pause == null) {
			pause = (ImageButton) findViewById(R.id.pause);
		} 
		if (pause != null) {
			pause.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle_mode = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_mode != null) {
			shuffle_mode.setOnClickListener(this);
		}
		ImageButton repeat_mode = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_mode != null) {
			repeat_mode.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used later without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (theme_style == -1) {
			theme_style = AppInfo.getAppNameId(this);
		}
		// resuming becomes true when a track info fetch was in progress at the time the state was
		// saved.
		boolean resuming = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			resuming = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		pendingRefresh = false;
		// If the manager is not already loading: an expandable list is loaded through the manager,
		// with max age 0 when restoring a dialog or fetch and otherwise 86,400,000 ms
		// (24*60*60*1000, one day); a plain list is built straight from the resource arrays and
		// shown at once.
		if (!Audio249486_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio249486_track_types,
				R.array.Audio249486_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || resuming ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = "Audio249486/playlist_729219_591227_249486";//$NON-NLS-1$
				expander = expander.withResources(this, R.array.Audio249486_track_files,
					R.array.Audio249486_track_titles,
					R.array.Audio249486_track_descriptions,
					R.array.Audio249486_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// A load is already running. On a fresh start the flags are derived from the
			// resources, and on recreation they came from the Bundle. Progress is shown if the
			// manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio249486_track_types,
					R.array.Audio249486_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio249486_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the tint from the toolbar theme; onToolbarSwatchReady
		// may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and forgets the pending item,
			// so no info dialog follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is captured for showRefreshItem, and a progress request deferred earlier
		// is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled so its callback does not post dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
	}

	/**
	 * Options menu events.
	 * 
	 * @param menuItem
	 *            item selected from menu
	 * @return true if the item has been handled and false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {

		case R.id.share:
			// Share button action
			String body = ""; //$NON-NLS-1$
			// Prefers the service's now-playing text, unless it is the no_track text, adding the
			// uri for remote items; otherwise it describes the local current track; if both are
			// empty, it falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, trackTitle);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isRemote()) {
					if (body.length() > 0) {
						body += " "; //$NON-NLS-1$
					} 
					body += nowPlaying.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				body = describeTrack(playlist.getCurrentItem());
			}
			if (body.length() == 0) {
				body = getString(R.string.listening_to, AppInfo.getAppName(this, theme_style));
			}

			// Configure an intent to share the data
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			// Stop button action
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// User wants to get an updated playlist
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
			.show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and player state are saved on every pause, not only when the activity
		// stops.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each section (artist, album, year, SHOUTcast, description) shows its heading,
			// divider and text only when its value is non-empty; otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				// SHOUTcast metadata
				View listenersHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View listenersLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView listeners = (TextView) trackInfoView.findViewById(
									R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (listenersHeading != null) {
						listenersHeading.setVisibility(View.VISIBLE);
					}
					if (listenersLine != null) {
						listenersLine.setVisibility(View.VISIBLE);
					}
					if (listeners != null) {
						listeners.setText(trackInfoShoutcast);
						listeners.setVisibility(View.VISIBLE);
					}
				} else {
					if (listenersHeading != null) {
						listenersHeading.setVisibility(View.GONE);
					}
					if (listenersLine != null) {
						listenersLine.setVisibility(View.GONE);
					}
					if (listeners != null) {
						listeners.setVisibility(View.GONE);
					}
				}
				// End of SHOUTcast metadata

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollview =
							((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollview != null) {
							// Posted so the scroll applies after the new text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Runs each time the progress dialog is shown. A stream whose uri is not marked bad
			// gets its status page fetched; a stream marked bad skips the fetch; an asset is read
			// through its file descriptor; any other file is read by uri. With no pending item,
			// the dialog is dismissed.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {

								// A page that is no status page is bad html; no answer is not.
								@Override
								public void onTrackInfoReady(ShoutcastMetadata metadata) {
									// The empty metadata instance marks the page as bad, so its
									// uri is remembered and later requests skip the fetch.
									if (metadata == ShoutcastMetadata.empty()) {
										onBadHtml(item.uri);
									}
									else {
										onMetadataReceived(metadata);
									}
								}

								public void onMetadataReceived(ShoutcastMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								public void onBadHtml(String url) {
									lastBadHtml = url;
									showTrackInfo(item, ShoutcastMetadata.empty());
								}
							};
						HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					// Attempt to load track info from the file
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {

						// The tags give artist, album and year; title and description are the item's.
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							if (trackInfo != null) {
								onFileMetadataReceived(item.description, item.title,
									trackInfo.artist, trackInfo.album, trackInfo.year);
							}
							else {
								onFileMetadataCancelled();
							}
						}

						public void onFileMetadataReceived(
								final String description, final String title,
								final String artist, final String album,
								final String year) {
							// Posted to the activity's thread because dialog calls must run there;
							// the fields are set before showDialog so onPrepareDialog fills the
							// view from them.
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										trackInfoTask = null;
										pendingTrackItem = null;
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoDescription = description;
										trackInfoTitle = title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";//$NON-NLS-1$
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}

						public void onFileMetadataCancelled() {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}

					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							// Load the asset file descriptor.
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when there is
							// one; for example, folder "tracks" and uri "a.mp3" open
							// "tracks/a.mp3".
							String path = folder != null && !"".equals(folder)//$NON-NLS-1$
								? folder + "/" + assetPath : assetPath;//$NON-NLS-1$
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSub = shuffleMode.getSubMenu();
			if (shuffleSub != null) {
				// Checks the submenu item that matches the stored mode, so the menu reflects
				// preferences rather than the playlist.
				MenuItem shuffleModeOn =
					shuffleSub.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeOn != null) {
					shuffleModeOn.setChecked(true);
				}
			}
		}
		MenuItem repeatMode =
			menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSub = repeatMode.getSubMenu();
			if (repeatSub != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeOn =
						repeatSub.findItem(id);
				if (repeatModeOn != null) {
					repeatModeOn.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the tone types passed in setToneWithPermission. A grant sets the
		// tone for the pending index; a denial or cancellation (empty results) does nothing.
		// Pending state is cleared in every case.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingToneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, an already EXPANDED manager state is expanded again, and a SAVED
		// one is reloaded with a one-day (86,400,000 ms) age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio249486_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Reset to false in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		state.putString(LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses an intent carrying the START action and player type 0; BIND_AUTO_CREATE
		// creates the service if needed.
		if (!serviceBound && !serviceStarted) {
			// Start the audio service and bind to it
			serviceStarted = true;
			Intent intent = new Intent("com.Obdator.Obdator.audio.action.START",//$NON-NLS-1$
				null, this, AudioService.class);
			intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);//$NON-NLS-1$
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, keeping registrations paired.
		if (serviceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.broadcast.ERROR");//$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");//$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_LOADED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_SAVED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");//$NON-NLS-1$
			filter.addAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.ERROR");//$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is not bound yet, this disables the bar until onServiceConnected runs it
		// again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist data, including current track
		if (playlistExpandable && !Audio249486_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel any pending cache activity for this activity
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Disconnect from audio service and unregister broadcast receivers
		if (serviceBound) {
			// Unbinding also resets serviceStarted so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are looked up again after restart because the lazy getters check for null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int textColor) {
		// -1 means no bar colour; the text colour is still applied, where -1 asks applyThemeColors
		// to use the theme.
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {//$NON-NLS-1$
				"com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);//$NON-NLS-1$
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist with the stored modes,
			// reconcile it with the service, redraw the list and update the icons. LOADED also
			// saves and refreshes the seek bar; EXPANDED hides the progress. NOT_LOADED starts an
			// expansion instead.
			String action = intent.getAction();
			if ("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {//$NON-NLS-1$
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old local one, in which case the service is handed the new list.
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Load the current playlist and repeat and shuffle settings
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio249486_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldRefreshSeekBar();
					updateSeekBar();
					isDebugEnabled();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					shouldAutoStart();
				}
			}
			else if ("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {//$NON-NLS-1$
				expandPlaylist();
			}
			else if ("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {//$NON-NLS-1$
				boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Load the current playlist and repeat and shuffle settings
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio249486_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIcons();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldAutoStart();
				}
				hideRefreshItem();
			}
			else if (!"com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)//$NON-NLS-1$
					&& "com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
				String statusMessage =
					intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");//$NON-NLS-1$
				if (statusMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			shouldAutoStart();
		}
	}

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist, so this
			// screen's controls never track a foreign list.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {//$NON-NLS-1$
				String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");//$NON-NLS-1$
				intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);//$NON-NLS-1$
				// Preparing and Playing show pause and stop the blink; Stopped and Paused show
				// play; only Paused starts blinking. Preparing and Stopped also reset the bar and
				// the time to 0:00. An unknown state name throws in valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:       
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					// Reset progress bar and current time
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(""); //$NON-NLS-1$
					}
					break;
				case Playing:
					shouldRefreshSeekBar();
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;     
				case Paused: 
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {//$NON-NLS-1$
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);//$NON-NLS-1$
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					isDebugEnabled();
				}
			}
			else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {//$NON-NLS-1$
				shouldShowNowPlaying();
				String nowPlaying = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");//$NON-NLS-1$
				// Empty text becomes the no_track string; non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = ""; //$NON-NLS-1$
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)//$NON-NLS-1$
					&& "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
				String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");//$NON-NLS-1$
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The activity field must be set before execute, because doInBackground dereferences it
	 * without a check. The task reconciles cache entries with the playlist and playback, and
	 * onPostExecute redraws the list if anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

		Audio249486 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CachePrefs.isCachingEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = samePlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlayingItem = item.matches(nowPlaying);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);
								// A saved flag stays only when caching is enabled and the file
								// still exists; otherwise it is cleared so no stale progress
								// shows.
								if (ci.saved && !(autoDelete && activity.cachedFileExists(uri))) {
									// Make sure item is unmarked as saved and no progress is shown
									activity.cacheService.setItemSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState currentStatus = ci.state;
								// Queued entries start downloading when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && (currentStatus == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((currentStatus == CacheItem.CacheState.PLAYING) || (currentStatus == CacheItem.CacheState.STREAMING)) {
									// An entry still marked playing or streaming is reset to
									// STOPPED once it is no longer the service's current track on
									// this playlist.
									if (!samePlaylist || !isNowPlayingItem) {
										// Make sure ex-playing track is unmarked
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track is then marked STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (samePlaylist && isNowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// Show streaming icon
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										// Show playing icon
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									// Make sure that paused track is marked
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the saved flags are reconciled, and no playback
					// status is changed.
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).saved
									&& !(autoDelete && activity.cachedFileExists(uri))) {
								// Make sure item is unmarked as saved and no progress is shown
								activity.cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the task was not cancelled, something changed and the list still
			// exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
 				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
 				if (adapter != null) {
 					adapter.notifyDataSetChanged();
 				}
 			}
		}
	}
}
