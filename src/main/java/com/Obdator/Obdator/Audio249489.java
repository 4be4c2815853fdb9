/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, while AudioService does the playing. The playlist comes either straight from resource
 * arrays or from Audio249489_PlaylistManager, which answers load, expand and save requests with
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers three
 * receivers, and onStop undoes both. Service broadcasts then drive the seek bar, the play/pause
 * buttons and the blinking time label. Shuffle and repeat modes persist in shared preferences.
 * Track-info and set-as-sound requests keep pending state across dialogs, permission prompts and
 * recreation.
 */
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

/**
 * The activity is its own click listener for the control buttons, its own row-tap listener and its
 * own context-menu builder for AudioListAdapter. Most fields here are filled lazily or by
 * asynchronous callbacks, so nearly every method null-checks the service, playlist and views
 * before use.
 */
public class Audio249489
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Until the bind completes it is
	 * null, which is why playback actions silently do nothing before then.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache service connects. Download, delete and progress actions call it directly
	 * when present, and otherwise start AudioCacheService with an intent carrying the URI.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a reconciliation pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it from the
	 * live view, and onPrepareDialog scrolls back to it after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2. They are filled by showTrackInfo or the
	 * metadata listener in onPrepareDialog, and survive recreation through the saved-instance
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", so a recreated activity can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status fetch came back as the empty metadata.
	 * onPrepareDialog skips a new fetch for that same URI and shows empty info at once. The field
	 * is volatile because the fetch listener writes it.
	 */
	volatile String lastFailedHtml;
	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next onServiceConnected or refreshPlaylistView starts track 0 and then clears
	 * the flag. onCreate resets it to false.
	 */
	private boolean pendingDisplayRefresh;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null when the menu is not built yet or has no refresh action.
	 * If it is null, showRefreshAction only records startProgressWhenReady, and
	 * onCreateOptionsMenu replays that record.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId, and it names the app
	 * in share text.
	 */
	int stationId = -1;
	/**
	 * Both pending values are -1 when no set-as-sound request is in flight. They carry the sound
	 * type and row across the confirm dialog, the system settings screen and the permission
	 * prompt.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors once the theme or toolbar colour is known. The initial value
	 * only matters before then.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Constructed on the thread that creates the activity, so runnables posted from fetch
	 * callbacks run on the main thread, where dialogs and toasts may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Adopts the bound service, then reconciles playlists. If the service already holds a
	 * non-empty playlist equal to the local one, the activity switches to the service's object so
	 * both share one index and state. If the service holds nothing, it receives the local playlist
	 * without autostart. A different non-empty service playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Must follow the assignment of audioService, because updateSeekBar only enables the
			// bar when the service is known and holds this playlist.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startProgressBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Replacing the local reference with the service's instance means later
						// index changes made by the service show up in the list without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Runs after the playlist handover above, so playTrackAt(0) starts from the
				// playlist the service now holds.
				if (pendingDisplayRefresh)
				{
					playTrackAt(0);
					pendingDisplayRefresh = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so calls
			// made before then still reach the old object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache data file before any item
			// lookups are made.
			cacheService.selectItem("Audio249489_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Clearing the loader with the binding prevents later use of a request tied to the
			// lost connection.
			cacheLoader = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// setVisibility(View.INVISIBLE) is INVISIBLE rather than GONE, so the label keeps its space and
				// the controls beside it do not shift while it blinks.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after applying makes the label alternate on each tick. blinkVisible
				// starts false, so the first tick hides the label and the second shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the bar and the current-time label from the service once per second. It
	 * reschedules itself only while the service reports playing, so pausing or stopping ends the
	 * loop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The label then falls back
					// to "0:00" instead of formatting a negative time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting through the seek bar runs the update on the UI thread tied to
						// that view.
						seekBar.postDelayed(Audio249489.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. The title is followed by whichever of artist, album and
	 * year are non-empty, in brackets and comma-separated, and a remote item also gets its URI.
	 * Example: title "Song", artist "A", no album, year "1999", local item gives "Song (A, 1999)"
	 * inside the listening_to string. With no title, the URI alone is used. With neither title nor
	 * URI, or a null item, an empty string is inserted into the same template.
	 */
	private String formatTrackTitle(AudioItem audioItem)
	{
		String text;
		if (audioItem != null)
		{
			text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				} else
				{
					hasArtist = false;
				}
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				} else
				{
					hasAlbum = false;
				}
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				} else
				{
					hasYear = false;
				}
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else
					if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else
					if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if (audioItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			} else
			if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				text = audioItem.uri;
			} else
			{
				text = "";
			}
		} else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is 0, so only devices that report no phone radio are treated as lacking
		// telephony. A missing TelephonyManager also counts as telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Takes the menu's sound type, 1 ringtone, 2 notification, 3 alarm, and the row. If storage
	 * writing is already granted (0 is PERMISSION_GRANTED), it applies the sound at once and maps
	 * 3 to the alarm code 4 that setTrackAsSound and getSoundTypeName use. Otherwise the sound
	 * type itself becomes the permission request code, so onRequestPermissionsResult knows which
	 * sound to apply.
	 */
	private void requestSetAsSound(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. showConfirmDialog gives
						// both buttons this one listener, so the button index is the only way to
						// tell them apart.
						switch (which)
						{
							case -2:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							case -1:
								// Reuses the stored sound type as the request code, which keeps
								// the row index in pendingTrackIndex until the result arrives.
								ActivityCompat.requestPermissions(Audio249489.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} else
		{
			switch (soundType)
			{
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			// The request has finished on this path, so the pending pair is reset and a later
			// onActivityResult cannot replay it.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is passed through as the MAX_AGE_MILLISECS extra. Callers pass DAY_IN_MILLIS, which
	 * is 86,400,000 ms or one day, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both; a not-loaded reply leads to expandPlaylist.
		Intent intent = new Intent("com.Obdator.Obdator.Audio249489.PlaylistManager.action.LOAD", null, this, Audio249489_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249489_playlist.json");
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by the live-stream fetch listener. It clears the task and pending item immediately,
	 * then on the main thread removes progress dialog 3, fills the trackInfo fields and shows
	 * dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio249489.this.removeDialog(3);
					// Compares by identity with the shared empty instance, so only real metadata
					// produces the server status block.
					if (metadata != null && metadata != ShoutcastMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// Example: item title "Radio X" and song title "Track" give "Radio X",
							// two line separators, then "Track".
							trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
						} else
						{
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = new StringBuilder()
								.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								.append(separator)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
								.append(separator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
								.append(separator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
								.append(separator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
								.toString();
					} else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata carries no artist, album or year, so those sections are
					// blanked and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastFailure(audioItem.uri);
				}
			});
		}
	}

	/**
	 * For SHUFFLE only the tint changes and the drawable already on the button is kept; every
	 * other mode resets the shuffle drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both the local and the service playlist get the new mode. The service copy is shuffled
	 * separately only when hasSameOrder reports that it does not share the local playlist's
	 * order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reordering happens only when switching into SHUFFLE; switching back to
				// SEQUENTIAL changes the mode field alone.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		} else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle;
				if (playlist != null)
				{
					needShuffle = !servicePlaylist.hasSameOrder(playlist);
				} else
				{
					needShuffle = true;
				}
				if (needShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newShuffleMode);
		// Mode 0 is MODE_PRIVATE. The value is stored by enum name, and loadShuffleMode reads it
		// back with valueOf, so renaming an enum constant would break stored values.
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit writes synchronously, so a loadShuffleMode call right after sees the new
				// mode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, while OFF and ALL_TRACKS both use the plain
	 * repeat drawable and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist through its field. The
	 * enum name is then persisted under REPEAT_MODE, which onClick and the options menu read back
	 * to cycle or check the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener, and dismissing by back or outside touch goes to the
	 * separate cancel listener. Callers therefore reset their pending state in both places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service is playing this activity's playlist. If another
		// playlist is playing, the play button stays visible so the user can switch to this one.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String url)
	{
		// Checks the cache service's file path for the URL on disk. It is false whenever the cache
		// service is not bound or the URL is null or empty.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	private boolean isDifferentFromLastFailure(String url)
	{
		// Also false for a null URL, so an item without a URI never triggers a fetch.
		return url != null && !url.equals(lastFailedHtml);
	}

	/**
	 * Used below API 23 never, because canWriteSystemSettings is then true. The positive button
	 * opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches to resume the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case -2:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.Obdator.Obdator"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist already matches the local one, only the player state is copied
		// before the handover. If it differs and is not the same playlist at all, the method
		// returns and the service keeps what it plays.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Keeps the service's index when the new playlist holds the same item there.
					// Otherwise it searches by item, then by URI. Example: service at index 3
					// playing X, new list has X at 5, so indexOf gives 5 and the new playlist's
					// current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					// A miss leaves index at -1, which fails isValidIndex, so the new playlist's
					// own current index is kept.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created and reused, so rapid taps change its text rather than stacking
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive the active colour as the contrast of the toolbar theme's colour;
	 * any other value is used directly. The inactive colour is then derived from the toolbar
	 * colour and the active one. Transport icons and time labels take the active colour, and the
	 * shuffle and repeat icons start inactive until their update methods retint them.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
			}
		} else
		{
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int attrValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrValue != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, attrValue), this.activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(this.activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(this.activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(this.activeColor);
		}
	}

	/**
	 * soundType here is 1, 2 or 4. Checks run in order: external storage mounted, a playlist, a
	 * valid row, not a live stream, and telephony for ringtones only. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				} else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// getSoundTypeName names the sound in the message; it throws for any type
						// other than 1, 2 or 4.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else
					if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local index first, then reads the item through the adapter and hands the whole
	 * playlist to the service with a play intent carrying TRACK_INDEX. It does nothing without
	 * both an adapter item and a service.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter audioListAdapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem audioItem;
		if (audioListAdapter != null)
		{
			audioItem = (AudioItem) audioListAdapter.getItem(index);
		} else
		{
			audioItem = null;
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar read the now-playing text from
			// the service again, because it only sets the title when titleView is null.
			titleView = null;
			if (!serviceBound)
			{
				serviceStartRequested = true;
				// Flag 1 is BIND_AUTO_CREATE. serviceStartRequested stops onStart from binding a
				// second time while this bind is pending.
				bindService(intent, audioServiceConnection, 1);
			} else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType)
	{
		String name;
		switch (soundType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTrackTitleText(String text)
	{
		// statusText is what onSaveInstanceState keeps, so the title survives recreation even when
		// the view has not been found yet.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Hands the manager an empty playlist shell with this activity's id, saved modes and class
	 * name, then sends EXPAND with the resource array ids and asks for a save afterwards. The
	 * finished list comes back as PLAYLIST_EXPANDED, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Obdator.Obdator.Audio249489.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio249489_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio249489/playlist_729219_591227_249489";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		// The shell must be set before startService, because the manager works from its current
		// playlist when the intent arrives.
		Audio249489_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio249489_track_files);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio249489_track_titles);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio249489_track_descriptions);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio249489_track_types);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
				"Audio249489_playlist.json");
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				// The first call creates the adapter with this activity as row-click and menu
				// listener; later calls only swap in the new playlist so scroll and view holders
				// are kept.
				playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio249489));
			} else
			{
				AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				// Restores the scroll row saved by savePlaybackState from this activity's own
				// preferences, not the shared mode file.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingDisplayRefresh && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback restarts from track 0 when the service is
				// stopped, or when it is paused on a different playlist; a paused track from this
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				pendingDisplayRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant. A missing key yields OFF. The fallbacks below are reached only when the
			// preferences object is null.
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
		if (sharedPreferences != null)
		{
			// Same scheme as loadRepeatMode, with SEQUENTIAL as the default when the key is
			// absent.
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example during a fling or on an empty
			// list; 0 is stored then so the restore scroll stays valid.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(0);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The player state and current index go next to the scroll row in the same
						// commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// Despite the name, this only checks that the service holds the same playlist, not that it
		// is playing. Receivers and controls use it to ignore broadcasts for other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings()
	{
		// Below API 23 writing system settings needs no runtime grant, so it counts as always
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopProgressBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			// Forcing VISIBLE after stopping prevents the label from staying hidden if the blink
			// stopped mid-cycle.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			// Expanding the action view shows the refresh progress; the deferred flag is cleared
			// since the request has been served.
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred flag is cleared even without a menu item, so a later menu build will not
		// show progress.
		startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is only live when the service holds this playlist; otherwise it is disabled
			// so dragging cannot seek a different playlist's track.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Max is the track duration, so progress and seekTo share the service's units.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					} else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek the service; progress set by code, such as the
						// per-second updater, would otherwise seek back into the track.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.Obdator.Obdator.Audio249489.PlaylistManager.action.SAVE", null, this, Audio249489_PlaylistManager.class);
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249489_playlist.json");
		// The manager saves its current playlist, so it is set before the service is started.
		Audio249489_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startProgressBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int position)
	{
		// RecyclerView reports -1 for a tap on a row without a position, so negative values are
		// ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu entry uses its group id for the action and its item id for the row position;
	 * onContextItemSelected decodes both. Ringtone entries appear only when telephony is present.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio249489_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the code requestWriteSettingsPermission starts the settings screen with. On
		// return, if writing is now allowed, the stored request resumes and may still need the
		// storage permission; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					requestSetAsSound(pendingSoundType, pendingTrackIndex);
				}
			} else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the current playlist over and starts at its current index, or 0 without a
			// playlist, with PLAYER_TYPE 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Toggles from the persisted mode rather than the playlist field, so the button
				// works even before a playlist exists.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled;
		// The item id carries the row position; -1 means no row, and such items go to the
		// superclass.
		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Groups 1 to 3 are ringtone, notification and alarm. Each first needs permission
				// to write system settings, then requestSetAsSound handles storage permission.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestSetAsSound(1, itemId);
							break;
						}
						requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestSetAsSound(2, itemId);
							break;
						}
						requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestSetAsSound(3, itemId);
							break;
						}
						requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if (shareTrackEnabled)
					{
						Intent intent;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String title = formatTrackTitle(audioItem);
								// The empty-text case falls back to naming the app found by
								// stationId.
								String shareText = title.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : title;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
							// fetch for pendingTrackItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						// Groups 11 and 12 queue a download, with and without autoplay. Only
						// downloadable, non-live items qualify, and the cache intent stands in
						// when the service is not bound.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true);
							} else
							{
								Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause, stop and restart act only when the service plays this playlist and
					// the position is its current track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean refreshList;
						// Group 18 restarts: for the current track the service seeks to 0 and the
						// cached progress resets; for other rows only the cached progress resets,
						// which needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							refreshList = true;
						} else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
							refreshList = true;
						} else
						{
							refreshList = false;
						}
						if (refreshList)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								// Group 19 deletes the cached copy, directly or through a DELETE
								// intent.
								cacheService.deleteItem(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Builds the controls, wires the buttons and list, restores saved state, then picks the
	 * playlist source. When the manager is idle, expandable resources are loaded through the
	 * manager and plain ones are built at once. When it is busy, only flags are set and the
	 * refresh progress shows during expansion.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio249489_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id; onToolbarSwatchReady
			// finds it again as R.id.music_controls.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the list that row changes do not resize the RecyclerView itself.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (stationId == -1)
		{
			stationId = AppInfo.getAppNameId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null)
		{
			boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastFailedHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// An in-flight fetch counts as restoring track info even if the dialog was not yet
			// showing.
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}
		pendingDisplayRefresh = false;
		if (!Audio249489_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio249489_track_types, R.array.Audio249489_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// DAY_IN_MILLIS is 86,400,000 ms (one day). While track info is being shown or
				// restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio249489/playlist_729219_591227_249489";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio249489_track_files, R.array.Audio249489_track_titles, R.array.Audio249489_track_descriptions, R.array.Audio249489_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = loadShuffleMode();
				playlistExpander.repeatMode = loadRepeatMode();
				playlistExpander.activityClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else
		{
			if (bundle == null)
			{
				// Without a saved bundle the flags are recomputed from resources; with one, the
				// restored values are kept while the manager finishes.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio249489_track_types, R.array.Audio249489_track_files);
			}
			if (Audio249489_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Lets the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive colours from the theme until the toolbar swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress; cancelling it cancels the running fetch task and removes the dialog
	 * so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar rather than the
				// overflow.
				shareItem.setShowAsAction(2);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a progress request recorded
		// before the menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Stopping the blinker here ends its scheduled toggles with the activity.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled;
		switch (menuItem.getItemId())
		{
			// Prefers the service's now-playing text plus the URI for remote items. Without a
			// track it uses the local current item. The no_track placeholder is never shared.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatTrackTitle(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll row first so refreshPlaylistView can restore it after
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items return false, so the superclass also sees the selection.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				// This item always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here, not in onStop, captures the scroll row even when the activity is only
		// partly hidden.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills the reused view and hides each heading, divider and text whose value is
	 * empty. For dialog 3, starts the right fetch for pendingTrackItem. Live streams use the
	 * status-page fetch, assets and files use metadata readers, and all of them end in dialog 2 or
	 * a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					} else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out the text;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastFailure(item.uri))
					{
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfoReady(ShoutcastMetadata metadata)
							{
								// An answer that is no status page comes as the empty metadata.
								boolean success = metadata != ShoutcastMetadata.empty();
								if (metadata != null)
								{
									// A failed fetch that still returns metadata records the URL
									// and shows what came back. A null result shows the
									// unable_to_get_track_info message instead.
									if (!success)
									{
										lastFailedHtml = item.uri;
									}
									showTrackInfo(item, metadata);
								} else
								{
									pendingTrackItem = null;
									removeDialog(3);
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												Toast.makeText(Audio249489.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						};
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{item.uri});
					} else
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else
				{
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(TrackInfo mediaMetadata)
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							if (mediaMetadata != null)
							{
								trackInfoTitle = mediaMetadata.title;
								trackInfoArtist = mediaMetadata.artist;
								trackInfoAlbum = mediaMetadata.album;
								trackInfoYear = mediaMetadata.year;
							} else
							{
								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
						trackInfoTask = assetMetadataTask;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give the asset path
							// "audio/a.mp3"; an empty or null folder leaves the URI as is.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioException)
						{
							ioException.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio249489.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else
					{
						FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Audio249489.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the radio item that matches the persisted shuffle mode each time the menu
				// opens.
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode)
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type from requestSetAsSound. 0 in grantResults is
		// PERMISSION_GRANTED, and code 3 maps to alarm type 4. The pending pair is cleared for
		// every code, including ones the superclass handles.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload. An EXPANDED status re-runs the expansion, and a SAVED
		// status loads the saved file if under a day old.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio249489_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause resets this flag, so it is true only between a configuration-change retain and
		// the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The misspelt-looking key must stay as it is, because onCreate reads it back under the
		// same name.
		bundle.putString("LastBad7Html", lastFailedHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				// Read from the live view, since the field is only updated here and when a dialog
				// opens.
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceStartRequested prevents a second bind while a connection is pending; onStop
		// resets both flags after unbinding.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, 1);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.Obdator.Obdator.broadcast.ERROR");
			// The DEFAULT category is added to each filter; broadcasts are matched on action and
			// category.
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Views were dropped in onStop, so the bar is found and refreshed again here.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes of the playlist
		// file do not overlap.
		if (playlistExpandable && !Audio249489_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Resetting both flags lets the next onStart bind again.
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached view references are dropped so the next lookup finds fresh views.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int foreColor, int backColor)
	{
		// -1 means no foreground colour; the control bar then keeps its background.
		if (foreColor != -1)
		{
			toolbarColor = foreColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// backColor may also be -1, in which case applyThemeColors falls back to the theme.
		applyThemeColors(backColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * handToService is decided before the local playlist is replaced, so it compares the service
	 * with the old playlist. It is false without a service or when the service holds a different
	 * non-null playlist. LOADED adopts the manager's playlist, reapplies saved modes, syncs,
	 * redraws and saves it. NOT_LOADED triggers expansion, EXPANDED is like LOADED without the
	 * save, and only ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean handToService = true;
			String action = intent.getAction();
			if ("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio249489_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded file carried, so the toolbar
					// toggles stay authoritative.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused track from this playlist resumes the blinking time label after a
					// reload.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startProgressBlink();
					}
				}
			} else if ("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else if ("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio249489_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner never stays up after the
				// reply.
				hideRefreshAction();
			} else if (!"com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles service broadcasts only while the service holds this playlist. STATE_CHANGED updates
	 * the bar, buttons and blink for each state, then redraws rows. POSITION_CHANGED moves the
	 * bar. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR puts the message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
					intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
					// valueOf throws for a null or unknown state extra.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopProgressBlink();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopProgressBlink();
							// After a stop the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopProgressBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startProgressBlink();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0)
					{
						// A stopped service with a real status keeps the title blank rather than
						// showing stale now-playing text.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					} else
					{
						// An empty or missing text shows the no_track placeholder.
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitleText(nowPlaying);
				} else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Obdator.Obdator.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	// Reconciles the cache service's item states with the playlist and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio249489 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepSaved = CachePrefs.isCachingEnabled();
				boolean resumeDownloads = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked every iteration so onStop's cancel ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: a saved entry with caching disabled makes keepSaved
								// false, so the whole condition is true and the entry is unsaved.
								if (cacheItem.saved && !(keepSaved && activity.isCachedFileAvailable(url)))
								{
									activity.cacheService.setItemSaved(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).saved && !(keepSaved && activity.isCachedFileAvailable(url)))
							{
								activity.cacheService.setItemSaved(url, false);
								changed = true;
							}
						}
					}
				}
			} else
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.cacheService;
				}
				changed = false;
			}
			// The returned flag tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread, so the adapter is refreshed there, and only
			// when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
