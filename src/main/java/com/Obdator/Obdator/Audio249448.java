/*
 * Runs the audio-player screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors download and cache state from AudioCacheService. The playlist
 * comes from one of two places. It is built directly from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded or expanded by Audio249448_PlaylistManager, whose
 * result broadcasts PlaylistManagerReceiver adopts, syncs into the service and shows. onStart
 * binds the player service and registers the receivers, and onStop undoes both, so every UI update
 * that reads audioService or seekBar must tolerate either being null. Track info runs in three
 * steps: a context-menu pick opens a waiting dialog, onPrepareDialog starts a background fetch,
 * and its callback posts to the handler to open the info dialog.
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

public class Audio249448 extends AndromoActivity
		implements View.OnClickListener
			, AudioListAdapter.ItemClickListener
			, AudioListAdapter.ContextMenuListener {

	/**
	 * Bundle key that onSaveInstanceState writes lastBadHtml under and onCreate reads it back
	 * from; the key text is stored as written, so a saved bundle only matches while this value is
	 * unchanged.
	 */
	private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
	/**
	 * The six trackInfo strings are the text of the track-info dialog. setTrackInfo or the tag
	 * callback in onPrepareDialog fills them, and they round-trip through the instance bundle so
	 * the dialog can be refilled after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info scroll view. It is captured in onSaveInstanceState
	 * only while the dialog is showing, reapplied by a posted scrollTo in onPrepareDialog, and
	 * reset to 0 whenever a fresh dialog opens.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it. On
	 * restore it also feeds browsingDevice in onCreate, which changes the playlist load max age to
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once per dialog creation in onCreateDialog; onPrepareDialog and onSaveInstanceState
	 * find the dialog's subviews through it, so it must not be null while showingTrackInfo is
	 * acted on.
	 */
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
	 * cleared when a result arrives or the waiting dialog is cancelled, and saved as a parcelable
	 * so a recreated activity can restart the fetch in onPrepareDialog.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Holds the last page that gave no metadata and is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Fetch currently running for the info dialog; it is kept so that cancelling the waiting
	 * dialog or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
// <editor-fold defaultstate="collapsed" desc="Member Variables">
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

	/**
	 * These four keys save and restore the refresh-progress flags, the expandable flag and the
	 * title line across recreation.
	 */
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Ids for the framework-managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 play three roles: the set-as type in pendingType, the permission request code
	 * passed to requestPermissions, and the case label in onRequestPermissionsResult. 50 tags the
	 * return from the write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_AS_RINGTONE = 1;
	private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE = 50;

	/**
	 * Refresh item whose expandable action view shows progress. It stays null until
	 * onCreateOptionsMenu runs and whenever needRefreshAction is false, so showRefreshAction falls
	 * back to the startProgressWhenReady flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu replays it
	 * through showRefreshAction, which then clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Chooses how the playlist is obtained. When true, the list is loaded or expanded through the
	 * playlist manager service, saved in onStop and reloaded in onRestart; when false, it is built
	 * synchronously from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts playing track 0 and
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean playlistRefreshPending;
	private boolean retainedForConfigChange;
	/**
	 * Title view cached lazily by setTrackTitle. playTrackAt and onStop null it so that the next
	 * updateSeekBar, which sets the title only while this is null, rereads the now-playing text
	 * from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title line.
	 */
	private String statusText;

	/**
	 * Playlist shown in the list. It is replaced by the service's own object on connect when both
	 * are the same playlist, and by the manager's result on a load or expand broadcast.
	 */
	private Playlist playlist;

	protected RecyclerView sharedRecyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameId; the share paths pass
	 * it to AppInfo.getAppName for the fallback text.
	 */
	int appColor = -1;

	/**
	 * Set-as request that is waiting on a permission dialog or the write-settings screen; -1 in
	 * both means nothing is pending. Every path that finishes or abandons the request resets them.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * activeColor and inactiveColor share the same starting value until applyToolbarColor computes
	 * them; the shuffle and repeat indicators use them to show on and off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Together these stop a second bind. onStart binds only when neither flag is set, playTrackAt
	 * sets the request flag before it binds, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * The first name is passed to audioCacheService.selectItem on connect; the second is the file
	 * the playlist manager saves to and loads from.
	 */
	private static final java.lang.String AUDIO_STATES_FILENAME = "Audio249448_cache.dat";
	private static final java.lang.String AUDIO_STATES_FILENAME2 = "Audio249448_playlist.json";

	/**
	 * These flags control whether the set-as and share entries appear in the context menu and
	 * whether the share action stays in the toolbar.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheRequest cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Flipped on every blink tick; its value decides whether the next tick shows or hides the
	 * current-time label.
	 */
	private boolean blinkVisible = false;
	private CacheStateTask cacheStateTask;
	/**
	 * Created on the thread that builds the activity. Background fetch callbacks post through it
	 * so that dialog calls and field writes happen on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private static boolean defaultFlag = true;
	/**
	 * Static helper consulted by isParentReachable; it is shared by every instance of this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
// </editor-fold>

	private String buildNowPlayingText(final AudioItem item) {
		// Builds the share text for a track. A non-empty title gets album, artist and year
		// appended in brackets, in that order and comma-separated, skipping empty ones: title
		// Song, no album, artist Band, year 1999 gives "Song (Band, 1999)". A remote item then
		// gets a space and its uri. With no title the uri alone is used, or an empty string, and
		// the result is wrapped in the listening_to format string.
		String ng = "";
		String title;
		if (null != item) {
			title = item.title;
			if (null != title && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String file = item.uri;
				if (null != file && file.length() > 0) {
					title = item.uri;
				} else {
					title = ng;
				}
			}
		} else {
			title = ng;
		}
		String result = getString(R.string.listening_to, title);
		return result;
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Older releases grant write-settings at
	 * install time, so this returns true there.
	 */
	private boolean canWriteSettings() {
		boolean retValue;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			retValue = android.provider.Settings.System.canWrite(this);
		} else {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * A device counts as having telephony unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE; a missing manager is treated as telephony present.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null == tm
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Asks the cache service where the path's cached copy lives and checks that the file exists.
	 * It returns false whenever the cache service is not connected or the path is null or empty.
	 */
	private boolean isCachedFile(final String path) {
		return null != audioCacheService && null != path && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Stores the request as pending and asks the user to open the system write-settings screen.
	 * The answer comes back in onActivityResult under REQUEST_WRITE. Cancel, back or any
	 * non-positive button clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showPermissionDialog attaches this one listener to both buttons, so the which
				// argument is the only way to tell OK from Cancel.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.Obdator.Obdator");
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_WRITE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener OnCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(prompt, OkListener, OnCancelListener);
	}

	/**
	 * If the menu already exists, the progress is shown now. Otherwise the request is remembered,
	 * because onCreateOptionsMenu can run after a load or expand has already started.
	 */
	private void showRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The refresh item has not been created yet,
			// so start the progress once it is ready
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag even when there is no menu stops a later onCreateOptionsMenu from
		// showing progress for a finished operation.
		startProgressWhenReady = false;
	}

	/**
	 * Passing -1 derives the active colour as the contrast of the themed toolbar colour, and any
	 * other value is used as given. The inactive colour is then derived from the toolbar colour
	 * and the active one. If the theme id is 0, the active colour keeps its previous value and the
	 * inactive colour equals it.
	 */
	private void applyToolbarColor(final int toolbarItemsColor) {
		if (toolbarItemsColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, theme));
			}
		} else {
			activeColor = toolbarItemsColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != theme) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, theme), activeColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (null != view) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (null != view) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (null != view) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (null != view) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator
		// and updateRepeatIndicator retint them for the current modes once the service connects.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != view) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != view) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Starts a fresh expansion. A placeholder playlist carrying the id, the source and the stored
	 * modes is handed to the manager through the static setCurrentPlaylist before the EXPAND
	 * intent starts, so the service finds it ready. The manager answers with PLAYLIST_EXPANDED or
	 * ERROR, and PlaylistManagerReceiver hides the progress shown here.
	 */
	private void openPlaylistExpand() {
		// Start expander service
		final Intent expand = new Intent("com.Obdator.Obdator.Audio249448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249448_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio249448/playlist_729219_591227_249448";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Playlist list = expander.build();
		Audio249448_PlaylistManager.setCurrentPlaylist(list);
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249448_track_files);
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249448_track_titles);
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249448_track_descriptions);
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249448_track_types);
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", AUDIO_STATES_FILENAME2);
		// The manager is asked to save right after expanding, which is why the PLAYLIST_EXPANDED
		// branch of the receiver does not call savePlaylist itself.
		expand.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		showRefreshAction();
	}

	/**
	 * Gate for most playback UI. It is true only while the service is bound and its playlist is
	 * the same playlist as the one shown here.
	 */
	private boolean isPlayingPlaylist() {
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The blinker can leave the label invisible on any tick, so stopping it forces the label back
	 * to visible.
	 */
	private void stopBlinking() {
		if (null != progressBlinker && null != currentTimeView) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (null != progressBlinker) {
			progressBlinker.start();
		}
	}

	/**
	 * The seek bar may not be cached yet after onStop nulled it, so it is looked up before being
	 * zeroed.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id carries the track index;
		// onContextItemSelected switches on the group and reads the index back from the item id.
		// Nothing is added for an invalid index.
		if (null != playlist && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone; notification, alarm and share depend only on their
			// show flags.
			if (showRingtoneItem && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
    
// <editor-fold defaultstate="collapsed" desc="CacheStateTask">
	final class CacheStateTask extends AsyncTask {
	    /**
	     * Activity whose playlist, services and list this task reads and updates. It must be
	     * assigned before execute, because doInBackground dereferences it without a null check.
	     */
	    Audio249448 activity;

	    @Override
	    protected final void onCancelled () {
		}

	    @Override
	    protected final Object doInBackground (final Object[] args) {
			boolean mutated = false;
			if (null != activity.playlist && null != activity.audioCacheService) {
				boolean keepCached = CachePrefs.isCachingEnabled();
				boolean keepQueued = CachePrefs.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					// If the service is playing a different playlist, an empty item is used as the
					// current item so that no track here matches.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop rechecks isCancelled on each item so that onStop's cancel ends the
					// walk early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String path = item.uri;
							boolean isCurrentTrack = item.matches(audioItem);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A saved mark is cleared when caching is off or the cached file
								// is gone. For example, with caching disabled, every saved record
								// is reset even when its file exists.
								if (cacheItem.saved && !(keepCached && activity.isCachedFile(path))) {
									activity.audioCacheService.setItemSaved(path, false);
									mutated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// When auto-download is on, queued items are restarted, but only
								// if they are downloadable and not live streams.
								if (keepQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// one now playing here is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										mutated = true;
									}
								}
							}
							// The current track's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// leaves the record as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
										mutated = true;
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
										mutated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									mutated = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String path = item.uri;
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.saved && !(keepCached && activity.isCachedFile(path))) {
									activity.audioCacheService.setItemSaved(path, false);
									mutated = true;
								}
							}
						}
					}
				}
			}
	        // The flag is returned boxed because the task is declared with raw Object types;
	        // onPostExecute casts it back.
	        return new Boolean(mutated);
	    }

	    @Override
	    protected final void onPostExecute (final Object result) {
			Boolean mutated = (Boolean) result;
			if (!isCancelled() && mutated) {
				if (null != activity.sharedRecyclerView) {
					RecyclerView.Adapter adapter = activity.sharedRecyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="track info">
	private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Null metadata, or metadata that is the same object as ShoutcastMetadata.empty(), falls
		// back to the item's own title with no stream section. The reference comparison only
		// catches that exact empty instance.
		if (metadata == null || metadata == ShoutcastMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// The stream's song title goes under the item title after a blank line. The stream
			// section lists, one per line: online or offline (any non-zero status counts as
			// online), current and unique listeners, peak, maximum and bitrate.
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Stream metadata has no artist, album or year, so these are blanked and onPrepareDialog
		// hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// The task and pending item are cleared at once on the calling thread, before the UI work
		// is posted, so a late cancel of the waiting dialog finds nothing to cancel.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		final Handler handler = this.handler;
		if (null != handler) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					// A new dialog starts at the top rather than at the scroll offset of an
					// earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
// </editor-fold>

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// Both the shown playlist and the service's playlist get the mode; these can be distinct
		// objects when the service holds another list.
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist mediaServicePlaylist = null;
		if (null != audioService) {
			mediaServicePlaylist = audioService.getPlaylist();
		}
		if (null != mediaServicePlaylist) {
			mediaServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local playlist or
				// hasSameOrder reports that its order differs from the one just shuffled here.
				if (null != playlist ? !mediaServicePlaylist.hasSameOrder(playlist) : true) {
					mediaServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored in the same preferences file and key that getShuffleMode reads, so the choice
		// outlives the activity; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Only indicator taps pass a message; the menu entries pass null, so they change the mode
		// silently.
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void savePlaylist() {
		// Save the playlist to a file
        final Intent intent = new Intent("com.Obdator.Obdator.Audio249448.PlaylistManager.action.SAVE", null, this, Audio249448_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", AUDIO_STATES_FILENAME2);
        // The playlist is handed over through the static holder before the SAVE intent starts, so
        // the service reads the current list when it runs.
        Audio249448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator) {
			// SHUFFLE only changes the tint and keeps the current drawable; the other modes
			// restore the plain shuffle icon with the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Hands a newly obtained playlist to the service while keeping its place. If the service's
	 * list does not match the shown one but is the same playlist as the new one, the service's
	 * current track is carried over; if it is another playlist, the method returns without handing
	 * anything over. Both callers pass the playlist field itself.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when the new list has the same item there.
					// Otherwise the item is searched by equality, then by uri. Example: the
					// service is at index 3 on track X, the new list is reordered with X at 5, so
					// 5 becomes current; if X is absent, nothing is set.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (null != current) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied in, so the list rows can show what is
				// playing.
				newPlaylist.playerState = audioService.getState();
			}
			// As with every other setPlaylist call in this class, the hand-over is paired with
			// startIndex = 0.
			audioService.setPlaylist(newPlaylist);
			// With no service playlist, the new list is handed over directly; with no service or
			// no new list, nothing happens.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks the track current, then plays it through the service if one is bound. The adapter
	 * lookup is only a guard: an index that yields no item does nothing. The service receives the
	 * whole playlist and the track index in the play intent, with auto-start off.
	 */
	private void playTrackAt(final int trackIndex) {
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}
		// sharedRecyclerView is assigned in onCreate, before any click or broadcast can reach this
		// method.
		RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(trackIndex) : null;
		if (null != item) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar reread the
				// now-playing text for the new track.
				trackTitleView = null;
				// A service object can outlive its binding after onServiceDisconnected; in that
				// case the method binds again and leaves the seek-bar refresh to
				// onServiceConnected.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The service is told through setRepeatMode while the local playlist's field is set directly.
	 * The mode is persisted under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Second stage of set-as, entered once writing settings is allowed. It then needs storage
	 * permission. If that is missing, the type is used as the request code, so
	 * onRequestPermissionsResult knows which sound to set. If it is granted, the sound is set at
	 * once and the pending pair cleared.
	 */
	private void requestSetAs(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system says the user declined before;
			// otherwise the permission is requested straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio249448.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener OnCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(prompt, OkListener, OnCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// pendingPosition was assigned from position at the top of this method, so both hold
			// the same index here. A type other than the three codes sets nothing.
			switch (type) {
				case REQUEST_SET_AS_RINGTONE:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_AS_NOTIFICATION_SOUND:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_AS_ALARM_SOUND:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One listener serves both buttons, so its onClick must switch on which. The cancel listener
	 * covers back-press and outside taps, which neither button reports.
	 */
	private void showPermissionDialog(final String prompt,
			final DialogInterface.OnClickListener OkListener,
			final DialogInterface.OnCancelListener OnCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, OkListener)
				.setNegativeButton(android.R.string.cancel, OkListener)
				.setOnCancelListener(OnCancelListener)
				.create()
				.show();
	}

	/**
	 * The text is recorded in statusText even when no title view exists yet, so it can be restored
	 * after recreation.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(final String timeString) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeString);
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// is the playing service the same as the current playlist
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingPlaylist();
		// The pause button is shown only when the service is playing this playlist; in every other
		// case the play button is shown instead.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(final String timeString) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * OFF and the default case show the plain icon with the inactive tint, ONE_TRACK swaps in the
	 * repeat-one icon, and ALL_TRACKS shows the plain icon tinted active.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIndicator) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone request has a phone.
	 * Each failure gets its own toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setAsRingtone(final int position, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (null != playlist) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == type) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; setAsRingtone passes only those
	 * three, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Seeking is enabled only while the service is bound and playing this playlist;
			// otherwise the bar is disabled and left unchanged.
			if (null != audioService && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max, progress and both time labels all use the values the service reports,
					// so TimeFormatter must read them in the same unit.
					seekBar.setMax(audioService.getDuration());
					if (null == trackTitleView) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from the service means the position is unknown and is shown as 0 at 0:00;
					// the duration is treated the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress poll only while playing; a paused track
					// keeps its last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The playlist is checked again because playback may
						// have switched lists since the listener was set, but the time label
						// follows the drag either way.
						if (fromUser) {
							if (null != Audio249448.this.audioService) {
								if (isPlayingPlaylist()) {
									Audio249448.this.audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void showToast(final String message) {
		if (null != message && message.length() > 0) {
			// The Toast is created on first use and its text replaced afterwards, so repeated
			// messages do not stack.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void refreshPlaylistView() {
		if (null != sharedRecyclerView) {
			RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
			// The first call creates the adapter, with this activity as its context and as both
			// listener roles; later calls only swap the playlist into the existing adapter.
			if (null == adapter) {
	            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio249448);
				sharedRecyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
				if (null != audioListAdapter) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
			// The row saved by savePlaylistState is restored from this activity's own preferences,
			// which are separate from the shared file that holds the modes. A missing value
			// scrolls to the top.
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (null != preferences) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (playlistRefreshPending && null != playlist && null != audioService) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this "stopped, or paused on another playlist". So a pending
				// refresh starts track 0 when nothing is playing, or when the service is paused
				// elsewhere, but not when it is playing.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				playlistRefreshPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			// valueOf never returns null and throws on a stored string that is not a constant.
			// Because the key defaults to OFF, the fallbacks below run only when the preferences
			// object itself is null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else {
				if (null != audioService) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			// Same scheme as getRepeatMode: a missing key gives SEQUENTIAL, and the playlist and
			// service fallbacks run only when no preferences object is returned.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else {
				if (null != audioService) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		if (null != layoutManager) {
			// NO_POSITION, when no row is fully visible, is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						// Player state and current index are saved alongside the scroll position,
						// in the same preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another
	 * playlist's events never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
					intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
					// The state name must match a PlaybackState constant; valueOf throws on
					// anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (null != statusText
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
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
					// Rows show the player state, so the whole list is redrawn after any state
					// change.
					RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
					if (null != seekBar) {
						// A missing position extra reads as 0.
						int seekPos = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string. If the service is stopped and the
					// title line shows something other than no_track, the line is blanked instead,
					// matching the Stopped case above.
					if (null == text || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (null != statusText
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is registered in onStart, but this chain acts on ERROR only;
					// the error message replaces the title line.
					String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
					if (null != message) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	/**
	 * Polls the service position once a second and reposts itself on the seek bar only while the
	 * service is playing. The chain ends when playback stops, the service reference is dropped, or
	 * onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder holds the service through serviceRef; the returned object is cast to
			// AudioService and used directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// The bar is refreshed first, and blinking is restarted if the service was already
			// paused before this bind.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (null != playlist && null != audioService) {
				Playlist mediaServicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one gets the shown playlist without
				// auto-start, so binding alone never starts playback.
				if (null == mediaServicePlaylist || mediaServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// compare the resource playlist to what's currently active in the service
					if (playlist.isSamePlaylist(mediaServicePlaylist)) {
						// keep using the mediaServicePlaylist (it's active)
						playlist = mediaServicePlaylist;
						// Taking the service's own object means its current index and state appear
						// in the list; the adapter is switched to the same object.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) sharedRecyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(mediaServicePlaylist);
						}
					}
				}
				// A refresh that was waiting for the service plays track 0 now and is not
				// repeated.
				if (playlistRefreshPending) {
					playTrackAt(0);
					playlistRefreshPending = false;
				}
			}
			// The indicators are redrawn from the stored modes on every connect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The cache service is reached through its binder's reference, and the cache file name
			// is selected as soon as it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectItem(AUDIO_STATES_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag and cacheService are cleared here; audioCacheService keeps its
			// reference.
			cacheServiceBound = false;
			cacheService = null;
		}

	};

	/**
	 * Each tick flips the current-time label between visible and invisible while playback is
	 * paused; startBlinking and stopBlinking drive it from the state broadcasts.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone results are recognised, but neither branch does anything, so this
			// screen shows no feedback for them.
			if ("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist is adopted, given the stored repeat and shuffle modes, synced into
			// the service, shown, saved, and the seek bar refreshed.
			if ("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// does service have the selected playlist?
				boolean playlistChanged = !(null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist));

				// playlistChanged is computed before the playlist is replaced. It is true only
				// when the service is bound and its playlist is null or the same playlist as the
				// old one. That also means audioService is non-null wherever the flag is acted on.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist gotPlaylist = Audio249448_PlaylistManager.getCurrentPlaylist();
				if (null != gotPlaylist) {
					playlist = gotPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager, so later loads see the
					// copy that carries the current modes.
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Blinking resumes if the service is paused on this playlist, because the
					// paused state may predate this load.
					updateSeekBar();
					if (null != audioService && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, a fresh expansion from the resource arrays is
				// started instead.
				openPlaylistExpand();
			} else if ("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// does service have the selected playlist?
				boolean playlistChanged = !(null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Same adoption as for a load, except the manager already saved the list
				// (SAVE_AFTER_EXPANDING) and the seek bar is not refreshed. The progress shown by
				// openPlaylistExpand is hidden at the end.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist gotPlaylist = Audio249448_PlaylistManager.getCurrentPlaylist();
				if (null != gotPlaylist) {
					playlist = gotPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED falls through with no action. On ERROR only the ERROR_EXPANDING
				// status hides the progress, and a status name outside PlaylistStatus makes
				// valueOf throw.
				String statusName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	private void loadPlaylistService(final long maxAge) {

		// The manager loads the saved file if it is no older than maxAge, in milliseconds, and
		// replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent load = new Intent("com.Obdator.Obdator.Audio249448.PlaylistManager.action.LOAD", null, this, Audio249448_PlaylistManager.class);
		load.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", AUDIO_STATES_FILENAME2);
		load.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean retValue;
		// The item id is the track index set in onCreateTrackMenu, and -1 goes straight to the
		// base class. Each group id names an action and is handled in the cases below.
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// The fetch does not start here: showDialog shows the waiting dialog, and
				// onPrepareDialog starts the work for gettingTrackInfoItem.
				case 6: // track info
					if (null != playlist) {
						final AudioItem dialogItem = playlist.getItem(index);
						if (dialogItem != null) {
							dialogItem.type.isLiveStream();
							gettingTrackInfoItem = dialogItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Setting a sound takes two permissions in turn. Without write-settings access the
				// user is first sent to the system screen, and onActivityResult resumes with
				// requestSetAs.
				case 1: // set as ringtone
					if (showRingtoneItem) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_SET_AS_RINGTONE, index);
						} else {
							requestWriteSettings(REQUEST_SET_AS_RINGTONE, index);
						}
					}
					break;
				case 2: // set as notification sound
					if (showNotificationItem) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettings(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case 3: // set as alarm sound
					if (showAlarmItem) {
						if (canWriteSettings()) {
							requestSetAs(REQUEST_SET_AS_ALARM_SOUND, index);
						} else {
							requestWriteSettings(REQUEST_SET_AS_ALARM_SOUND, index);
						}
					}
					break;
				// The share text comes from buildNowPlayingText for the chosen track, not for the
				// playing one; an unknown item or a missing playlist shows a toast instead.
				case 4: // share
					if (showShareItem) {
						Intent intent = null;
						if (null != playlist) {
							AudioItem shareItem = playlist.getItem(index);
							if (null != shareItem) {
								String nowPlayingText = buildNowPlayingText(shareItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (null != intent) {
							startActivity(intent);
						}
					}
					break;
				// Play and replay both restart the chosen track through playTrackAt.
				case 14: // play
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // replay
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16: // pause
					if (null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // stop
					if (null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Rewinding the current track seeks the service to 0 and resets the cached
				// progress; any other track only gets its cached progress reset, which needs the
				// cache service. The list is redrawn only if something changed.
				case 18: // rewind to the start
					if (null != audioService && null != playlist) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (null != audioCacheService) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (null != audioCacheService) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletion goes to the connected cache service when there is one, or is started as
				// a DELETE intent otherwise.
				case 19: // delete the cached file
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem) {
							if (null != audioCacheService) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// The third startDownload argument and the AUTOPLAY extra carry the same choice:
				// true here, false for a background download. Items that are not downloadable, and
				// live streams, are skipped.
				case 11: // cache and play
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								final Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // cache in background
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								audioCacheService.startDownload(audioItem.uri, false, false);
							} else {
								final Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the connected cache service; with none connected, this does
				// nothing.
				case 13: // cancel caching
					if (null != playlist && null != audioCacheService) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Unknown groups return the base result directly; every handled group falls
				// through to return true.
				default:
					return super.onContextItemSelected(item);
			}
			retValue = true;
		} else {
			retValue = super.onContextItemSelected(item);
		}
		return retValue;
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio249448_activity_title);
        // The controls live in a ViewStub, so play, pause and the indicators can be found only
        // after inflate; that is why they are looked up after this block.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of taking one from
            // the stub.
            controls.setInflatedId(-1);
            View controlsInflated = controls.inflate();
            if (controlsInflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
	        playButton.setOnClickListener(this);
		}
        if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
	        pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
	        prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
	        nextButton.setOnClickListener(this);
		}
		ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != iButton) {
	        iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != iButton) {
	        iButton.setOnClickListener(this);
		}
		// Fixed size lets the RecyclerView skip relayout when only row contents change.
		sharedRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		sharedRecyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		sharedRecyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppInfo.getAppNameId(this);
		}
		boolean browsingDevice = false;
		// Restores the dialog, refresh and title state. An item still waiting for info, or a
		// dialog still showing, marks browsingDevice.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			browsingDevice = null != gettingTrackInfoItem || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
		}
		// Any refresh left pending in the previous instance is dropped.
		playlistRefreshPending = false;
		// If the manager is already loading or expanding, for example across a rotation, no second
		// request is sent; its broadcast will deliver the playlist to the receiver registered in
		// onStart.
		boolean isLoadingOrExpanding = Audio249448_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio249448_track_types, R.array.Audio249448_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// set the max age to a day unless track info is being restored
				long maxAge = !showingTrackInfo && !browsingDevice ? DateUtils.DAY_IN_MILLIS : 0L;
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms. A max age of 0 is used while track
				// info is being restored.
				loadPlaylistService(maxAge);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio249448/playlist_729219_591227_249448";
				expander = expander.withResources(this, R.array.Audio249448_track_files, R.array.Audio249448_track_titles
						, R.array.Audio249448_track_descriptions, R.array.Audio249448_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				// A non-expandable list is ready at once, so it is shown before the service even
				// connects.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flags are recomputed; on recreation they already
			// came from the bundle.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio249448_track_types, R.array.Audio249448_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown again only while an expansion is running; a plain load shows none.
			boolean expanding = Audio249448_PlaylistManager.isExpanding(this);
			if (expanding) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// Theme-derived colours are applied until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the fetch and stopping the blinker keep their callbacks from touching this
		// activity after it is destroyed.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		audioService = null;
	}

    @Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved when stopping unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio249448_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled so that it stops walking the playlist when the screen is no
		// longer visible.
		if (null != cacheStateTask) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbind from the service
		if (serviceBound) {
			// Each bind in onStart is paired with this unbind, and clearing both flags lets the
			// next onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Each receiver is unregistered and nulled so that onStart can create and register a fresh
		// one.
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views ends the progress poll, since it checks seekBar, and forces a
		// title reread after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending; onCreate reads null otherwise.
		if (null != gettingTrackInfoItem) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is stored only while the info dialog and its view exist; otherwise
		// onCreate reads the default 0.
		if (showingTrackInfo && null != trackInfoView) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollView) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
				}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeItem) {
			SubMenu ssubMenu = shuffleModeItem.getSubMenu();
			if (null != ssubMenu) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = ssubMenu.findItem(id);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu rsubMenu = repeatModeItem.getSubMenu();
			if (null != rsubMenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				final int resId;
				// The checked repeat entry follows the stored mode, and an unlisted value checks
				// "off".
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = rsubMenu.findItem(resId);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Managed dialogs are prepared on every showDialog and again when the framework restores
		// them after recreation, so each section is rebuilt from the trackInfo fields rather than
		// from any earlier view state.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && null != trackInfoView) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleTextView) {
					// An empty title shows the track_has_no_title string rather than a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, stream and description each have a heading, a divider and a
				// text view. All three are shown only when the text is non-empty and hidden with
				// GONE otherwise, so empty sections take no space.
				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (null != artistTitle) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistTextView) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistTitle) {
						artistTitle.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistTextView) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (null != albumTitle) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumTextView) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumTitle) {
						albumTitle.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumTextView) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (null != yearTitle) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearTextView) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearTitle) {
						yearTitle.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearTextView) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (null != shoutcastTitle) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastTextView) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastTitle) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastTextView) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (null != descriptionTitle) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionTextView) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog lays out its new
						// text; an immediate scrollTo would act on the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (null != descriptionTitle) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionTextView) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The pending item is read once into a local so that the callbacks keep it even after
			// the field is cleared.
			final AudioItem successItem = gettingTrackInfoItem;
			if (null != successItem) {
				if (successItem.type.isLiveStream()) {
					// A live stream is fetched over the network unless its uri equals lastBadHtml,
					// in which case it opens at once with empty metadata, showing the item's own
					// title and description.
					if (isNewHtml(successItem.uri)) {
						gettingTrackInfoItem = successItem;
						TrackInfoTask.Listener callBack = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfoReady(final ShoutcastMetadata metadata) {
								// A failed fetch gives null, and a page that gave no metadata
								// gives ShoutcastMetadata.empty(). The task hands out no page, so
								// lastBadHtml is not written here.
								showTrackInfo(successItem, metadata);
							}

						};
						// The task is kept in trackInfoTask so that cancelling the waiting dialog
						// can stop it.
						HtmlFetchTask task = new HtmlFetchTask(callBack);
						trackInfoTask = task;
						task.execute(new String[]{successItem.uri});
					} else {
						showTrackInfo(successItem, ShoutcastMetadata.empty());
					}
				} else {
					// Other items are read for tags; the callback runs the same clear-then-post
					// sequence as showTrackInfo but fills the dialog from the tags.
					gettingTrackInfoItem = successItem;
					TrackInfoListener callBack = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// Tags that could not be read (null) show the item's own info.
							if (null == trackInfo) {
								showTrackInfo(successItem, null);
								return;
							}
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (null != handler) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty tag title falls back to the item's title.
										// Album, artist and year come from the tags as they are,
										// and the stream section is blanked.
										trackInfoTitle = null != trackInfo.title && trackInfo.title.length() > 0 ? trackInfo.title : successItem.title;
										trackInfoAlbum = trackInfo.album;
										trackInfoArtist = trackInfo.artist;
										trackInfoYear = trackInfo.year;
										trackInfoShoutcast = "";
										trackInfoDescription = successItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are opened relative to the playlist folder. For example, folder audio
					// and uri a.mp3 open audio/a.mp3, and an empty or null folder uses the uri
					// alone.
					if (successItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callBack);
						trackInfoTask = task;
						try {
							String path = successItem.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (null != dir && !"".equals(dir)) {
								path = dir + "/" + path;
							}
							// openFd can throw IOException, for example for a missing asset or one
							// stored compressed; the catch below then shows the item's own info
							// instead.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(successItem, null);
									}
								});
							}
						}
					} else {
						// Anything that is not an asset is read by FileMetadataTask, using its uri
						// as a path.
						FileMetadataTask task = new FileMetadataTask(callBack);
						trackInfoTask = task;
						task.execute(new String[]{successItem.uri});
					}
				}
			} else {
				// With no item to fetch, as when a waiting dialog is restored without one, the
				// dialog is simply removed.
				if (null != handler) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView because onPrepareDialog fills it later and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Clearing the flag on OK or cancel stops onCreate from treating a
								// closed dialog as one to restore.
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops and clears a running fetch, so its callback does not
						// reopen the info dialog.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch colour was found, so the controls keep their background; the text
		// colour is still passed on, and -1 there selects theme colours.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (null != controls) {
	            controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			// After a stop and restart, an expandable playlist is refreshed according to the
			// manager's last status: EXPANDED starts a new expansion, SAVED reloads the file.
			PlaylistStatus status = Audio249448_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				openPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, the same age limit onCreate uses.
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylistService(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag stays true only until the next onPause clears it.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the set-as type passed by requestSetAs, and pendingPosition still
		// holds the chosen track. An empty result array means the request was cancelled, so
		// nothing is set.
		switch (requestCode) {
			case REQUEST_SET_AS_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_AS_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_AS_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later callback cannot reuse
		// it.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, the set-as flow continues into the
		// storage-permission step if access was granted; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestSetAs(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// onStart binds only when neither flag is set. The bind with BIND_AUTO_CREATE creates the
		// service if needed, and onServiceConnected does the rest.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			final Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		// Each receiver is created and registered only when onStop has nulled it, keeping
		// registration paired with unregistration.
		if (null == audioServiceReceiver) {
			filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
			filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
			// The default category is added to each filter alongside the actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (null == setRingtoneReceiver) {
			filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// The playlist manager's results arrive only while this receiver is registered, between
		// onStart and onStop.
		if (null == playlistManagerReceiver) {
			filter = new IntentFilter("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// If the service is still bound, this restores the seek bar, times and buttons right away
		// instead of waiting for a broadcast.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The visible row and current track are saved on every pause so that refreshPlaylistView
		// can scroll back to them.
		savePlaylistState();
		retainedForConfigChange = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is kept as an always-visible action with its icon, or removed when
		// showShareAction is false.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
			            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
		    	showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        // The base class overload takes the inflater as well; false is passed through as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
				String nowPlayingText = "";
				// The service's now-playing text is preferred unless it is empty or the no_track
				// string, and a remote track's uri is appended after it.
				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
				    if (null != title && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (null != item1 && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead;
					// an empty result falls back to the app name below.
					AudioItem item1 = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item1);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so the new list reopens at the same
            // row.
            case R.id.refresh:
				savePlaylistState();
				openPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
                handled = true;
                break;
			// The shuffle entries leave handled false, so the base class also receives them after
			// the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
            case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
            case R.id.repeat_mode_all:
				if (null != playlist) {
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio249448_activity_title);
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			int id = view.getId();
			// Play hands the shown playlist to the service and plays its current index, or index 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (null != playlist) {
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = sharedRecyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
				// toast naming the new state.
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast for each step.
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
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
	protected void onUserLeaveHint() {
	}

}
