package com.Obdator.Obdator;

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
import android.text.format.DateUtils;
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

public class Audio249457 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Set from the toolbar swatch and used as the music controls' background colour.
	 */
	private int toolbarColor;

	/**
	 * Stays -1 until onCreate resolves it; used to fall back to the app's name when there is
	 * nothing else to share.
	 */
	int appInfo = -1;
	/**
	 * Last text put in the track title view. It is saved in the instance state and compared with
	 * the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Set once the player connection reports in, and cleared in onDestroy. Callers test it for
	 * null because intents and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * When this is null, download and delete requests go to the cache service as intents instead
	 * of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop so a scan never outlives the visible screen.
	 */
	private CacheScanTask cacheScanTask;

	/**
	 * Inflated the first time dialog 2 is built; onPrepareDialog fills its sections from the info
	 * fields below.
	 */
	private View infoView;
	/**
	 * Scroll offset of the track info text. It is captured in onSaveInstanceState and reapplied by
	 * a posted scrollTo after the dialog is laid out.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable so that a recreated
	 * activity can restart the fetch in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the network fetch and gets empty metadata
	 * instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list has to be expanded by the playlist manager. In that case
	 * the playlist is loaded from, and saved to, its JSON file.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the list are ready; whichever path uses
	 * it resets it to false.
	 */
	private boolean pendingAutoStart;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefresh;

	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. It can differ from the one the service is playing, which is why
	 * many paths check isSamePlaylist first.
	 */
	private Playlist currentPlaylist;

	private CacheRequest cacheController;

	private SeekBar seekBar;
	private TextView elapsedTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound type waiting on a permission prompt, stored as the context-menu group (1 ringtone, 2
	 * notification, 3 alarm); -1 means none. It doubles as the permission request code.
	 */
	private int pendingType = -1;
	/**
	 * List position paired with pendingType; both are reset to -1 together once the request is
	 * granted, refused or cancelled.
	 */
	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and reused, so that a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both colours are recomputed in applyToolbarColor; themeColor tints active controls and
	 * dimmedColor tints inactive mode indicators.
	 */
	private int themeColor = -536870913;
	private int dimmedColor = -536870913;

	private boolean serviceBound = false;
	/**
	 * Set while bindService is pending, so that onStart does not bind a second time before the
	 * connection callback arrives.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Which visibility the next blink tick applies to the elapsed-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity; dialog work coming from background callbacks
	 * is posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, which is read directly
			// because the service runs in this process.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Draws the seek bar, time labels and play or pause state for whatever the service is
			// already doing.
			updateSeekBar();
			isDebugLogging();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service holds a non-empty playlist from the same source, its instance is
			// adopted so the current index and player state follow the service. An empty or
			// missing service playlist is replaced by this activity's playlist instead.
			if (currentPlaylist != null && audioService != null) {
				Playlist onDeviceCurrentPlaylist = audioService.getPlaylist();
				if (onDeviceCurrentPlaylist != null && onDeviceCurrentPlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(onDeviceCurrentPlaylist)) {
						currentPlaylist = onDeviceCurrentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(onDeviceCurrentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isCacheEnabled());
				}

				isCacheEnabled();

				// Autostart waits for the connection because playTrack needs a live service to
				// send the play intent.
				if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this screen's cache data file as soon as it connects.
			audioCacheService.selectItem("Audio249457_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the cache request object along with the connection, since it belongs to the
			// service that just went away.
			cacheController = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick applies blinkVisible to the elapsed-time view and then flips it, so the time
	 * flashes while playback is paused. stopBlinking stops the timer and forces the view visible
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (elapsedTimeView != null) {
				if (blinkVisible) {
					elapsedTimeView.setVisibility(View.VISIBLE);
				} else {
					elapsedTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
	 * service is playing, so it ends by itself once playback pauses or stops.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position yet, so the label shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					isDebugLogging();
				}
			}
		}
	};

	/**
	 * Builds the text to share for a track: the title, then any of artist, album and year in
	 * parentheses, then the uri for remote items. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". A title-less item falls back to its uri alone, and a
	 * null item to an empty label. The result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label;
		if (item != null) {
			label = item.title;
			if (label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					label = details + ")";
				}

				if (item.isRemote()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Saves the request as pending, then either acts at once when storage permission is held or
	 * asks for it. The request code equals the menu group, so onRequestPermissionsResult can map
	 * it back; group 3 becomes setAsSound type 4, the alarm sound.
	 */
	private void requestSetAsSound(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user confirms first. Only the positive button goes on
			// to the system prompt; every other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio249457.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
				default:
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, passing how old the file may be.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.Obdator.Obdator.Audio249457.PlaylistManager.action.LOAD", null, this, Audio249457_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249457_playlist.json");
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream. With metadata, the heading becomes the item title,
	 * two line breaks, then the current song, and the stream block lists status, listeners, peak,
	 * maximum and bitrate. The metadata is compared by reference with ShoutcastMetadata.empty(),
	 * and that empty object or null leaves only the title. Streams have no artist, album or year,
	 * so those are always blanked.
	 */
	private void fillStreamInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				infoTitle = item.title;
			}

			// A status of 0 reads as offline; any other value reads as online.
			infoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			infoShoutcast = "";
		}

		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Called from the fetch task's callback or after an asset failed to open. The dialog swap is
	 * posted to the handler so that it runs on the main thread after the current callback. The
	 * progress dialog 3 is removed before the info dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamInfo(item, metadata);
					// A new track's details always open scrolled to the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the dimmed shuffle icon. SHUFFLE only changes the tint,
	 * keeping the drawable already on the button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's. When the two match, the
	 * service's copy is not shuffled a second time. The mode is then persisted as PLAYLIST_MODE,
	 * where getShuffleMode reads it back, and a toast is shown only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.matches(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Same preferences file as getShuffleMode and getRepeatMode; commit writes synchronously,
		// so a read right after sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the dimmed repeat icon. ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS to the plain repeat icon, both in the theme colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, the shown playlist, the indicator and the REPEAT_MODE preference in
	 * that order; null messages from menu items skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so every caller switches on the button id to tell OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while the service is playing this screen's playlist. Exactly
		// one of the two buttons is visible afterwards.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		// Views are looked up lazily because the control bar comes from an inflated stub and may
		// be missing.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isSeekBarEnabled() {
		return true;
	}

	private boolean cacheFileExists(String uri) {
		// False when no cache service is bound or the uri is null or empty; otherwise checks the
		// file at the path the cache service assigns to that uri.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isNewHtml(String html) {
		// A null uri never counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request as pending and, on confirmation, opens the system write-settings screen
	 * for this package with request code 50. onActivityResult picks it up from there. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.Obdator.Obdator"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	// Hands the playlist to the service, keeping its current track if the service already plays the same source.
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// If the service already holds a playlist matching ours, only the player state is
				// copied below.
				if (!servicePlaylist.matches(currentPlaylist)) {
					// A playlist from another source is left alone, so the service keeps playing
					// what it has.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's index is kept only if the new playlist has the same item
					// there; otherwise the service's current item is searched for, first as an
					// item and then by uri. Example: the service plays X at index 3 and the new
					// list holds X at 5, so index 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// When nothing is found the index stays -1, which fails this check and leaves
					// the playlist's own current index.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copying the state lets savePreferences and the list rows reflect what the
				// service is doing.
				playlist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist at all, in which case this one is
			// simply handed over.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are dropped instead of flashing an empty toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isDebugLogging() {
		return false;
	}

	/**
	 * A colour of -1 means no swatch was given, so the theme colour is the contrast colour of the
	 * toolbar theme. The dimmed colour is an inactive shade of it, falling back to themeColor when
	 * there is no toolbar theme. Both are then pushed to every control in the bar.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeResId));
			}
		} else {
			themeColor = color;
		}

		dimmedColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, themeResId), themeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeColor);
		}
	}

	/**
	 * Takes the system sound type (1 ringtone, 2 notification, 4 alarm), not the menu group. It
	 * needs mounted external storage, a playlist, a valid position and a track that is not a live
	 * stream. A ringtone also needs telephony. The work itself is handed to SetRingtoneService
	 * with the item, its folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item;
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * Moves the shown playlist to the position first, then proceeds only if the adapter has an
	 * item there and the service exists. The playlist is handed over and the service is started
	 * with the play action and that index.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view reference makes the next updateSeekBar look it up again and set
			// the title from the service's now-playing text.
			trackTitleView = null;

			// Before binding completes, the connection callback refreshes the seek bar; once
			// bound, it is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (elapsedTimeView == null) {
			elapsedTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (elapsedTimeView != null) {
			elapsedTimeView.setText(time);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps setAsSound's types to their display names. Any other value, including menu group 3,
	 * throws, so callers must translate groups first.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitle(String title) {
		// Stored even when the view is absent, so that the text survives recreation through the
		// instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a playlist stub with the id, modes and activity class through the manager's static
	 * holder, then asks the manager to expand the resource tracks and save the result to the JSON
	 * file. The PLAYLIST_EXPANDED broadcast delivers the result, and either that broadcast or
	 * ERROR_EXPANDING stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Obdator.Obdator.Audio249457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249457_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio249457/playlist_729219_591227_249457";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio249457_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249457_track_files);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249457_track_titles);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249457_track_descriptions);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249457_track_types);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249457_playlist.json");
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, with this activity as click and context-menu listener;
	 * later calls only swap its playlist. The list position saved by savePreferences is then
	 * restored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio249457));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoStart && currentPlaylist != null && audioService != null) {
				boolean onServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so autostart runs when the service is stopped, or when
				// it is paused on another playlist. Either way the flag is consumed.
				if (audioService.isStopped() || audioService.isPaused() && !onServicePlaylist) {
					playTrack(0);
				}
				pendingAutoStart = false;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF when absent. The playlist, service and OFF
	 * fallbacks apply only when the preferences object is null. valueOf throws if the stored name
	 * is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null) {
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a playlist
	 * it also saves the player state name and current track index.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is known and its playlist comes from the same source as the
		// shown one.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 no special permission exists, so writing settings is always allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		if (blinkTimer != null && elapsedTimeView != null) {
			blinkTimer.stop();
			elapsedTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
		// none, which hides the ringtone entry and blocks ringtone setting.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is recorded in refreshAnimating and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar on every call, because onStop drops the reference. It is enabled only
	 * while the service plays this screen's playlist. With a track loaded, the max, the position,
	 * both time labels and the play or pause state are set, and the one-second updater is started
	 * if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only after playTrack or onStop cleared
					// the view reference, so a broadcast title is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static holder before the manager writes
	 * it to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.Obdator.Obdator.Audio249457.PlaylistManager.action.SAVE", null, this, Audio249457_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249457_playlist.json");
		Audio249457_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Redraws both indicators from the stored preferences, not from the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info is offered only when the playlist returns an item for this position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio249457_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50/*write_settings*/:
				// Code 50 comes from requestWriteSettings. If the user granted the permission, the
				// pending request resumes through requestSetAsSound, which next checks storage
				// permission; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestSetAsSound(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index, or 0 without a
	 * playlist. Prev and next go through the service when it plays this playlist. Otherwise they
	 * only move the shown playlist's index and redraw the list. Shuffle toggles between its two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int track = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
					startIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", track);
					startIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);

					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.TrackAdvance.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position and the group id the action; a position of -1 and unknown
	 * groups go to the superclass. Groups 1–3 first check write-settings permission, then storage,
	 * through the request helpers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetAsSound(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								String track = buildTrackLabel(audioItem);
								if (track.length() == 0) {
									// An empty label falls back to the app name, looked up with
									// the id resolved in onCreate.
									track = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, track);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case 6:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							pendingTrackItem = audioItem;
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the fetch for pendingTrackItem.
							showDialog(3/* track_info */);
						}
					}
					handled = true;
					break;
				case 12:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						// Groups 12 and 11 both download only downloadable items that are not live
						// streams. They differ only in the autoplay flag, false here and true in
						// group 11, sent either as a direct call or as an intent extra.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 11:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 13:
					if (currentPlaylist != null && audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 19:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && currentPlaylist != null) {
						boolean changed;

						// Restarting the service's current track seeks it to 0 and resets its
						// stored progress. Any other track only has its stored progress reset,
						// which needs the cache service. The list is redrawn only when something
						// changed.
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the position is the service's
					// current track of this playlist.
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}

					handled = true;
					break;
				case 17:
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					handled = true;

					break;
				default:
					return super.onContextItemSelected(item);
			}

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the control bar from its stub, wires every control to onClick and sets up the list.
	 * Saved track info and refresh state are then restored. The playlist comes from one of three
	 * paths: loading the file when expandable, building it at once from resource arrays, or
	 * waiting for a load already running in the manager.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio249457_activity_title);

		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfo == -1) {
			appInfo = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or a visible info dialog both count as pending track info.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Autostart is disabled here, so opening the screen never starts playback on its own.
		pendingAutoStart = false;

		// Starting a second load while one is running would duplicate work; in that case the
		// result arrives by broadcast once onStart registers the receiver.
		if (!Audio249457_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio249457_track_types, R.array.Audio249457_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// A file up to one day old is accepted normally. With track info showing or
				// pending, 0 is passed instead.
				final long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio249457/playlist_729219_591227_249457";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this, R.array.Audio249457_track_files, R.array.Audio249457_track_titles, R.array.Audio249457_track_descriptions, R.array.Audio249457_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				currentPlaylist = tracksExpander.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio249457_track_types, R.array.Audio249457_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio249457_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch task and removes itself. Both are
	 * managed dialogs, so they come back after recreation and are filled again in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setView(infoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			case 3/* track_info */:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action with its icon; otherwise it is removed from
		// the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and a pending animation starts as
		// soon as it does.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running fetch and stops the blink timer so neither touches the destroyed
	 * activity; the service reference is dropped too.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
			case R.id.share:
				String trackName = "";
				// The service's now-playing text is preferred unless it is the no_track
				// placeholder, and remote items get their uri appended. Without a loaded track,
				// the shown playlist's current item is labelled instead. The app name is the last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, title);
					}

					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null) {
						if (streamItem.isRemote()) {
							if (trackName.length() > 0) {
								trackName += " ";
							}
							trackName += streamItem.uri;
						}
					}
				} else {
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
						AudioItem track = currentPlaylist.getCurrentItem();

						trackName = buildTrackLabel(track);
					}
				}

				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the list returns there once the expanded
				// playlist is shown.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are saved whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream details, description) shows its heading,
		// divider and text only when the value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleTextView = (TextView)infoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (infoTitle == null || infoTitle.length() <= 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} else {
						titleTextView.setText(infoTitle);
					}
				}

				View heading;
				View line;

				heading = infoView.findViewById(R.id.artist_heading);
				line = infoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so that it happens after the new text is laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3/* track_info */) {
			// Starts the background fetch for the pending item, keeping the task in trackInfoTask
			// so cancel and onDestroy can stop it.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch station metadata unless the uri equals lastBadHtml, in which
				// case the dialog opens with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;

						final TrackInfoTask.Listener notifier = new TrackInfoTask.Listener() {
							public final void onTrackInfoReady(ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						HtmlFetchTask metadataTask = new HtmlFetchTask(notifier);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrackItem = item;

					final TrackInfoListener notifier = new TrackInfoListener() {
						public final void onTrackInfo(TrackInfo trackInfo) {
							// The heading and description are the item's own. The tags fill album,
							// artist and year, which stay empty when the source could not be read.
							infoTitle = item.title;
							infoAlbum = trackInfo != null ? trackInfo.album : "";
							infoArtist = trackInfo != null ? trackInfo.artist : "";
							infoYear = trackInfo != null ? trackInfo.year : "";
							infoDescription = item.description;
							infoShoutcast = "";

							showingTrackInfo = true;
							removeDialog(3/* track_info */);
							showDialog(2);
						}
					};

					// Asset tracks are opened under the playlist folder when it is set. Example:
					// folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null folder
					// uses the uri alone.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(notifier);
						trackInfoTask = assetTask;
						try {
							String file = item.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask streamTask = new FileMetadataTask(notifier);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, such as a restored progress dialog, the progress dialog is
				// removed instead of spinning forever.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				switch (repeatMode) {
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

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the menu group from requestSetAsSound; group 3 maps to sound type 4.
		// Nothing happens unless the first result is a grant.
		switch (requestCode) {
			case 1/* ringtone */:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 1);
				}
				break;
			case 2/* notification */:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 2);
				}
				break;
			case 3/* alarm */:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, including for codes handled by the
		// superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, a manager status of EXPANDED triggers a new expansion and
		// SAVED triggers a reload of a file up to one day old.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio249457_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The scroll offset is captured only while
	 * the info dialog is on screen.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action creates the service if needed; serviceBinding prevents a
		// second bind before the callback arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, and onStop unregisters it and clears the
		// field so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Writes the playlist file unless the manager is already saving, cancels the cache scan,
	 * unbinds the player and unregisters all three receivers. View references are dropped, so they
	 * are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio249457_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheScanTask != null) {
			cacheScanTask.cancel(true);
			cacheScanTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	/**
	 * A theme of -1 leaves the control bar background unchanged; the colour is applied to the
	 * controls in any case.
	 */
	@Override
	protected void onToolbarSwatchReady(int theme, int color) {
		if (theme != -1) {
			toolbarColor = theme;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(color);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * playlist's events never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
					intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
					// valueOf needs the extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
						// Preparing shows the new title and the pause button and rewinds the time
						// to 0:00 before the track starts.
						case Preparing:

							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						case Playing:

							isSeekBarEnabled();
							// updateSeekBar restarts the one-second updater, which stopped itself
							// when playback last paused or stopped.
							updateSeekBar();
							updatePlayButtons(true);

							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetSeekBar();

							updatePlayButtons(false);

							stopBlinking();

							// On stop the title is blanked, unless it already shows the no_track
							// placeholder.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}

					// Rows show playback state, so the whole list is redrawn after any state
					// change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						isDebugLogging();
					}
				} else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingEnabled();
					String nowPlaying = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Text arriving while stopped is
					// blanked unless the title is currently the placeholder.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}

					setTrackTitle(nowPlaying);
				} else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
					// A null message leaves the title as it is.
					if (message == null) {
						return;
					}

					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into screen updates. Loaded and expanded playlists
	 * replace the shown one, and a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean onServicePlaylist;
				if (audioService != null) {
					// Computed before currentPlaylist is replaced, so it compares against the old
					// playlist. A service with no playlist counts as already on this one.
					onServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
				} else {
					onServicePlaylist = false;
				}

				// Modes come from preferences and override whatever the file stored, so the user's
				// latest choice wins.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio249457_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = savedRepeatMode;
					currentPlaylist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshList();

					updateModeIndicators();

					// The loaded playlist is written back right away, now carrying the current
					// modes.
					savePlaylistFile();
					if (onServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					isSeekBarEnabled();
					updateSeekBar();
					isDebugLogging();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				}
			} else if ("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean onServicePlaylist;
				if (audioService != null) {
					onServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
				} else {
					onServicePlaylist = false;
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio249457_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = savedRepeatMode;
					currentPlaylist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshList();

					updateModeIndicators();

					if (onServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					isCacheEnabled();
				}

				stopRefreshAnimation();
			} else if ("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation; other statuses are ignored.
				final String statusString = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Reconciles the cache state of each playlist item with the files on disk and the player state.
	final class CacheScanTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio249457 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled, every saved flag is cleared below, because a file only
				// counts as cached while caching is enabled.
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onServicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, matching against the empty item
					// means no row counts as current.
					AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved flag is cleared when caching is off or the file has gone
								// from disk.
								if (cacheItem.saved && !(cachingEnabled && activity.cacheFileExists(uri))) {
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items restart their download when auto-download is
								// allowed, but only for downloadable tracks that are not live
								// streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (onServicePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the saved flags are checked.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).saved && !(cachingEnabled && activity.cacheFileExists(uri))) {
								activity.audioCacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.currentPlaylist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the main thread and redraws the list only if the scan changed an item and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
