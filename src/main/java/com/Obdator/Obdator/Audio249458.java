/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService for play, pause, stop, seek, skip, shuffle and repeat, using both intents and
 * direct calls. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio249458_PlaylistManager. The manager hands the result back through a static
 * current-playlist slot and a broadcast. Most controls first check with isSamePlaylist that the
 * service holds this screen's tracks. Bindings and receivers are set up in onStart and released in
 * onStop, and shuffle and repeat modes persist in shared preferences.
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
 * Serves as the click listener for every control button and, through the adapter built in
 * refreshList, as the item-click and context-menu listener, so list taps and long presses both
 * arrive here.
 */
public class Audio249458 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {
    // Private constants
    private static final String CACHE_FILENAME = "Audio249458_cache.dat";
    /**
     * The same file name goes with every LOAD, EXPAND and SAVE request to the playlist manager, so
     * a load reads what the last save or expansion wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio249458_playlist.json";
    /**
     * Id given to the playlist both when onCreate builds it from resources and when expandPlaylist
     * hands it to the manager.
     */
    private static final String PLAYLIST_URI = "Audio249458/playlist_729219_591227_249458";
    /**
     * Shared preferences file for the shuffle and repeat modes. List position, player state and
     * current track go to getPreferences(0) instead, a separate file private to this activity.
     */
    private static final String PREFERENCES_NAME =
        "com.Obdator.Obdator.AudioActivity";

    /**
     * Modes are stored as enum name() strings and read back with valueOf. Renaming a ShuffleMode
     * or RepeatMode constant therefore makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Written by savePlaylistState into the activity's own preferences, next to LIST_INDEX_KEY,
     * which refreshList reads back to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * The INFO_ keys carry the pending track, the dialog's text fields, its open flag and its
     * scroll offset through onSaveInstanceState, so onCreate can rebuild the track-info dialog
     * after recreation.
     */
    private static final String INFO_TRACK_KEY = "GettingTrackInfo";
    private static final String INFO_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Bundle keys for the refresh-animation flags and the expandable flag, so a recreated activity
     * knows whether to keep and animate the refresh menu item.
     */
    private static final String PROGRESS_STARTED_KEY =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY =
        "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY =
        "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids of the managed dialogs: showDialog creates each one once through onCreateDialog and
     * refills it through onPrepareDialog every time it is shown.
     */
    private static final int METADATA_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3, which onRequestPermissionsResult handles.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstInstance = true;
    /**
     * Static, so one checker serves every instance when isParentReachable asks about the parent
     * activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Almost every control
     * checks it for null, because the binding arrives asynchronously after onStart.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection. While it is null, the context-menu cache actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheUpdateTask cacheTask;
    /**
     * View inflated for the track-info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It has to be set before showDialog(PROGRESS_DIALOG_ID),
     * because onPrepareDialog reads it to pick the fetch task. It is also saved so a recreated
     * activity can fetch again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the fetch and shows empty
     * metadata. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts the first track and then clears
     * the flag.
     */
    private boolean pendingPlaylistSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu replays showRefreshAction when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item is kept only while this is true; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves the app name id. Share texts fall back to the app name
     * through it.
     */
    int fallbackIndex = -1;
    /**
     * Pending settings or storage request kept across the permission dialogs. -1 means none; types
     * 1 to 3 mean ringtone, notification and alarm requests.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for the controls and the inactive indicators, until applyToolbarColors
     * derives them from the toolbar theme or swatch.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceStarting marks a bind
     * already issued but not yet connected, so onStart and playTrackAt do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches that decide which context-menu entries onCreateTrackMenu adds and which
     * ones onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick: the next tick shows the time text when it is true and hides it
     * when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, where the dialogs are shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection for the player service. It sets playerService, refreshes the controls and
     * reconciles the activity's playlist with the service's queue.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type fails this cast.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A player that is already paused makes the current time blink at once, matching what
            // the Paused broadcast does later.
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty queue with the same tracks, the activity
            // takes over that queue object, so both share the current index and order. When the
            // service has no queue or an empty one, the activity's playlist is handed to it. A
            // non-empty queue of other tracks is left untouched.
            if (playlist != null && playerService != null) {
                Playlist queue = playerService.getPlaylist();
                if (queue != null && queue.size() != 0) {
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        // Ensure the media service ignores the saved index
                        playerService.startIndex = 0;
                        // Handing over a playlist must not start playback by itself, so auto start
                        // stays off.
                        playerService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queue);
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                }
                // A sync requested before the service connected is carried out here by starting
                // the first track.
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
            // The indicators read the modes from preferences, so they show the stored settings
            // even before a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection for the cache service. It selects the cache file by name as soon as the
            // binder arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectItem(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service drops cacheHelper along with the bound flag.
            cacheHelper = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check lets the blinker keep ticking harmlessly before the time view has
            // been looked up.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position from the service. A position of -1 means there is none,
            // and the text then shows 0:00.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service is playing, so
                    // pausing or stopping ends the loop without an explicit cancel. onStop nulling
                    // seekBar also ends it.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Private methods
    private String describeTrack(AudioItem item) {
        // Builds share text from the title, then the non-empty artist, album and year in
        // parentheses, separated by commas. With title Song, artist A, no album and year 1999, the
        // text becomes Song (A, 1999). A null item gives an empty string, which still goes through
        // listening_to.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    text = details + ")";
                }
                // Remote items get their uri appended after any details, separated by one space.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else {
                // Without a title the uri stands in alone. The remote suffix is not added on this
                // path, so the uri never appears twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
            text = "";
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once settings can be written. It stores the request so the
     * permission callbacks can finish it later. It asks for external storage write permission when
     * that is missing, and otherwise sets the sound at once.
     */
    private void checkPermissionAndSet(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        // A return of 0 is PackageManager.PERMISSION_GRANTED, so any other value means the storage
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal, the user first sees an explanation dialog, and its OK
            // button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Only OK continues. Cancel, any other button or dismissing the dialog
                            // clears the pending request, so a later result does not act on it.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request type doubles as the request code, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm requests apart, while pendingRequestIndex keeps
                                    // the track.
                                    ActivityCompat.requestPermissions(Audio249458.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        }
        else {
            // Request types map to the sound type values that getRingtoneTypeName accepts. 1 stays
            // 1 and 2 stays 2, but 3 becomes 4, the alarm sound.
            switch (requestType) {
                case 1:
                    setItemAsType(index, 1);
                    break;
                case 2:
                    setItemAsType(index, 2);
                    break;
                case 3:
                    setItemAsType(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared here only on the granted path. On the other paths the request stays pending
            // until a dialog or the permission result clears it.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age it will
     * accept. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.Obdator.Obdator.Audio249458.PlaylistManager.action.LOAD",
            null, this, Audio249458_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields the track-info dialog shows, from the item and from optional stream
     * metadata.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Metadata that is null, or is the very object ShoutcastMetadata.empty() returns, leaves
        // the metadata section empty.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line. Item Radio One
            // with song Tune gives Radio One, an empty line, then Tune.
            if (metadata.getSongTitle().length() > 0)
                infoTitle = item.title + separator + separator + metadata.getSongTitle();
            else
                infoTitle = item.title;
            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            infoShoutcast = new StringBuilder()
                .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Artist, album and year are emptied here; only the tags of an asset or a file fill them.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description comes from the item whether or not metadata was found.
        infoDescription = item.description;
    }

    /**
     * Shows the info dialog for a finished or skipped fetch. The task and pending item are cleared
     * at once, so onSaveInstanceState will not store a fetch that is already done.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the activity's thread. The
            // progress dialog is removed first, then the fields are filled and the info dialog is
            // shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Repaints the shuffle button for a mode. The shuffle icon in the inactive colour shows the
     * sequential state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle keeps whatever icon is already set and only switches to the active
                // control colour.
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's queue, refreshes the
     * indicator, stores the mode and shows the optional message. Menu selections pass null, so
     * only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist queue;
        if (playerService != null)
            queue = playerService.getPlaylist();
        else
            queue = null;
        if (queue != null) {
            queue.shuffleMode = mode;
            // The service queue is shuffled only when its order differs from the activity's
            // playlist, or when that playlist is null. When both are the same object, the shuffle
            // just done above already applies.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !queue.hasSameOrder(playlist) : true))
                queue.shuffle();
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the next getShuffleMode reads the new value at once.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repaints the repeat indicator. ONE_TRACK uses the repeat-one icon and the other modes the
     * plain repeat icon. ONE_TRACK and ALL_TRACKS are drawn in the control colour and OFF in the
     * inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, repaints the indicator, stores the
     * mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null)
            playerService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons report to the same click listener, which tells OK from Cancel by the which
     * argument. Back presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while playing and while the service holds this activity's playlist;
     * otherwise play is visible. Both button lookups are cached after the first find.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service reports for it.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri counts as not new, so a live stream without a uri never starts a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shared by the seek bar, the time labels and the broadcasts, so every time shown uses one
     * format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Shows an explanation and, on OK, opens the system screen where the user lets this package
     * change system settings. The answer returns to onActivityResult with WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The package: data uri limits the settings screen to this app's own
                            // entry.
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse(
                                "package:com.Obdator.Obdator"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

    // Syncs the given playlist with the one currently held by the player
    // service
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no queue, the
        // new playlist is handed over without reindexing.
        if (playerService != null && newPlaylist != null) {
            Playlist queue = playerService.getPlaylist();
            if (queue != null) {
                Playlist.checkConsistency();
                // If the service queue does not match the activity's current playlist, it must at
                // least hold the same tracks as the new one. Otherwise the service keeps its queue
                // and the method returns early.
                if (!queue.matches(playlist)) {
                    if (!queue.isSamePlaylist(newPlaylist))
                        return;
                    // The queue's index is kept when the new playlist has the service's current
                    // item at that position. Otherwise the item is searched for, then its uri. If
                    // the current item moved from position 2 to 5, for example, the lookup finds
                    // 5.
                    int index = queue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state, so the saved state
                // reflects what is actually playing.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a second message replaces the text of the first instead of creating
     * another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets controlColor and indicatorColor and paints every control with them. A color of -1 means
     * none was given: the control colour then becomes a contrast colour for the toolbar theme, and
     * stays unchanged if no theme is set.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                controlColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
        }
        else
            controlColor = color;
        indicatorColor = controlColor;
        // The inactive indicator colour is derived from the toolbar colour and the control colour.
        // Without a toolbar theme, the indicators use the control colour.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            indicatorColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getToolbarColor(this, themeId), controlColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(controlColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(controlColor);
    }

    /**
     * Starts SetRingtoneService for the track at index with type 1, 2 or 4. It first checks
     * storage, the playlist, the index and the kind of stream, and reports each failure with a
     * long toast.
     */
    private void setItemAsType(int index, int type) {
        // Sound files need mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    // Live streams cannot become a system sound. The toast names the requested
                    // type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneCapability() && type == 1) {
                        // Ringtones (type 1) are refused on devices without a phone radio.
                        // Notification and alarm sounds are still allowed there.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type. Its
                        // result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra(
                            "com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. It relies on recyclerView being set up in onCreate. Nothing is sent when the
     * adapter has no item at that index or there is no service.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
                && playerService != null) {
            playerService.setPlaylist(playlist);
            // Ensure the media service ignores the saved index
            playerService.startIndex = 0;
            playerService.setAutoStart(false);
            Intent intent = new Intent(playerService.getPlayAction(), null,
                this, playerService.getClass());
            intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX",
                index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again, because it sets the title only while this reference is null.
            trackTitleView = null;
            // Binding here covers a click made before the first connection. With a connection
            // already in place, the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns the lowercase event name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type values to names for toasts: 1 is ringtone, 2 notification sound and 4 alarm
     * sound. Any other value, including request type 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Also stores the text in statusText, which the instance state keeps and the service receiver
     * compares with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save the
     * result, and starts the refresh animation. The finished playlist returns through the
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.Obdator.Obdator.Audio249458.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio249458_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_URI;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist built with the id and modes goes to the manager through its static slot,
        // since only the resource ids travel in the intent.
        Audio249458_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio249458_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio249458_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio249458_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio249458_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use, and otherwise swaps the current playlist into it. It then
     * scrolls to the saved position.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio249458));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // The position comes from the activity's own preferences, written by
            // savePlaylistState, and defaults to the top row.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // A pending sync plays the first track only when the service is stopped, or paused on
            // other tracks. A service paused on these tracks keeps its position. The flag is
            // cleared either way.
            if (pendingPlaylistSync && playlist != null && playerService != null) {
                boolean sameTracks = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !sameTracks)
                    playTrackAt(0);
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the playlist
     * and service fallbacks are reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (playerService != null)
                mode = playerService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (playerService != null)
                mode = playerService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index. With
     * no fully visible row, findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored
     * instead.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same tracks as the activity, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return playerService != null && playlist != null
            && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Permission to change system settings is needed only from API 23; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blinker and forces the time text visible, so it cannot stay hidden in the middle
     * of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means there is no
     * phone radio.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh item and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and the current time back to zero, looking the bar up again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes every playback control from the service. The seek bar is looked up anew each time
     * because onStop clears the reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this activity's playlist. Otherwise
            // it is disabled and the rest is skipped.
            if (playerService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // The maximum is the track duration, so progress and position share the unit
                    // the service reports.
                    seekBar.setMax(playerService.getDuration());
                    // The title is filled only when the view is not cached yet, which playTrackAt
                    // and onStop arrange by clearing the reference.
                    if (trackTitleView == null)
                        setTrackTitle(playerService.getNowPlayingText());
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(formatTime(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second updater while playing; it stops on its own when
                    // playback stops.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // Only drags by the user seek, and only while the service holds this playlist. The
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlaylistPlaying())
                                playerService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then asks the manager to write it
     * to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.Obdator.Obdator.Audio249458.PlaylistManager.action.SAVE",
            null, this, Audio249458_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio249458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    // List callbacks
    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other tap plays that row.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Group ids carry the action and item ids carry the row index, which onContextItemSelected
        // reads back through getItemId. Group 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm sound and 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a phone radio, matching the check in setItemAsType.
            if (ringtoneEnabled && hasPhoneCapability())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title and type strings reported with analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249458_activity_title);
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
        // Asks the shared static checker, with the argument material, whether a parent activity
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission with a pending request
        // continues into the storage permission check. A refusal drops the request.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    checkPermissionAndSet(pendingRequestType,
                        pendingRequestIndex);
            }
            else {
                // Permission denied
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Routes clicks on the music controls by view id.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    // Play hands the current playlist to the service and asks it to start at the
                    // playlist's current index, or at 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    // Ensure the media service ignores the saved index
                    playerService.startIndex = 0;
                    Intent intent = new Intent(
                        playerService.getPlayAction(), null,
                        this, playerService.getClass());
                    intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE",
                        0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(
                        playerService.getPauseAction(), null,
                        this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(
                        playerService.getStopAction(), null,
                        this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service when it holds this playlist. Otherwise only
                // the list's current row moves, and notifyDataSetChanged redraws the highlight
                // without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        playerService.getPreviousAction(), null,
                        this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                        playerService.getNextAction(), null,
                        this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffle and announces the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the row index set when the menu was built. -1 means there is none and
        // goes straight to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to change system settings. With it, the
                // storage check runs at once. Without it, the settings screen is requested and
                // onActivityResult resumes with the stored type and index.
                case 1:
                    /* Set as ringtone */
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    /* Set as notification sound */
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    /* Set as alarm sound */
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    /* Share item */
                    if (shareEnabled) {
                        // The share text is the track description, or listening_to with the app
                        // name when that comes out empty.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, fallbackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    /* Track Info item */
                    if (playlist != null) {
                        // onPrepareDialog reads pendingInfoItem, so it must be assigned before
                        // showDialog is called.
                        AudioItem ac = playlist.getItem(index);
                        if (ac != null) {
                            ac.type.isLiveStream();
                            // Set the item to be gotten
                            pendingInfoItem = ac;

                            // Show a progress dialog, which will in turn start the
                            // task and render the track info window once it's
                            // complete
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    /* Play buffered item */
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(index);
                        // Only downloadable items that are not live streams are buffered or
                        // downloaded.
                        if (ac != null && ac.isDownloadable() && !ac.type.isLiveStream()) {
                            // Group 11 downloads and then plays. With the cache service bound it
                            // is called directly; otherwise an intent with AUTOPLAY true makes the
                            // same request to AudioCacheService.
                            if (cacheService != null)
                                cacheService.startDownload(ac.uri, false, true);
                            else {
                                Intent intent = new Intent(
                                    "com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                    ac.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    /* Download item */
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(index);
                        // Group 12 is the same download without playing: false for the last
                        // argument and for AUTOPLAY.
                        if (ac != null && ac.isDownloadable() && !ac.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.startDownload(ac.uri, false, false);
                            else {
                                Intent intent = new Intent(
                                    "com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                    ac.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    /* Cancel download item */
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        AudioItem ac = playlist.getItem(index);
                        if (ac != null)
                            cacheService.cancelDownload(ac.uri);
                    }
                    break;
                case 14:
                    /* Jump to track item */
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    /* Start playing selected track */
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    /* Pause selected track */
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Ensure the media service ignores the saved index
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        Intent intent = new Intent(
                            playerService.getPauseAction(), null,
                            this, playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    /* Stop selected track */
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Ensure the media service ignores the saved index
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        Intent intent = new Intent(
                            playerService.getStopAction(), null,
                            this, playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    /* Reset selected track to the beginning */
                    if (playerService != null && playlist != null) {
                        boolean doRefresh;
                        // Resetting the current track seeks the player to 0 and zeroes its stored
                        // progress. Other rows only have their stored progress zeroed, which needs
                        // the cache service. The list is redrawn whenever something changed.
                        if (playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            // Ensure the media service ignores the saved index
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            doRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            doRefresh = true;
                        }
                        else
                            doRefresh = false;
                        if (doRefresh) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    /* Delete downloaded track */
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(index);
                        if (ac != null) {
                            // Deleting a cached file goes through a DELETE intent when the cache
                            // service is not bound.
                            if (cacheService != null)
                                cacheService.deleteItem(ac.uri);
                            else {
                                Intent intent = new Intent(
                                    "com.Obdator.Obdator.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                    ac.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups not handled here are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio249458_activity_title);
        // Inflates the music controls into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated layout with the id declared on its own root.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause may already be cached by updatePlayPauseButtons. Every control button
        // reports to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; share texts fall back on this id.
        if (fallbackIndex == -1)
            fallbackIndex = AppInfo.getAppNameId(this);
        boolean hasSavedState;
        // Restores the track-info state and the flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(INFO_LAST_BAD_HTML_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(INFO_TRACK_KEY);
            // A restored pending fetch or an open info dialog counts as saved state, which forces
            // a fresh playlist load below.
            hasSavedState = pendingInfoItem != null ? true : showingTrackInfo;
            infoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The title is restored straight away, so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(PROGRESS_STARTED_KEY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
            hasSavedState = false;

        // No sync is pending at creation.
        pendingPlaylistSync = false;
        // Playlist work starts here only when the manager is not already loading or expanding this
        // playlist.
        if (!Audio249458_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio249458_track_types,
                R.array.Audio249458_track_files);
            // The playlist field stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // fills it, so the controls take their no-playlist paths meanwhile. On a plain first
            // launch the maximum age passed is 86,400,000 ms; with saved track-info state it is 0.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload immediately while track info is being restored,
                // otherwise accept a saved playlist up to a day old
                requestPlaylistLoad(!showingTrackInfo && !hasSavedState ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays with the stored modes, so the list shows at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_URI;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Audio249458_track_files,
                    R.array.Audio249458_track_titles,
                    R.array.Audio249458_track_descriptions,
                    R.array.Audio249458_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Create the list view adapter with the populated playlist
                refreshList();
            }
        }
        else {
            // While the manager is still busy, a fresh start recomputes whether the playlist is
            // expandable, and a running expansion shows the refresh animation. The result arrives
            // by broadcast once onStart registers the receiver.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio249458_track_types,
                    R.array.Audio249458_track_files);
            if (Audio249458_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady repaints later with a real tint.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds each of the two managed dialogs once; their contents are set in onPrepareDialog
        // on every show.
        switch (id) {
            case METADATA_DIALOG_ID:
                // Setup a custom view containing the textviews
                infoDialogView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the instance state will not reopen
                // the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG_ID:
                // Indeterminate progress shown while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress; cancelling the dialog stops
                // the fetch.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancels the running task and removes the dialog, so the next request
                        // builds and prepares a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // Must remove the dialog so that a new one will be
                            // created if the user later attempts to show
                            // track info again
                            removeDialog(PROGRESS_DIALOG_ID);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            // Show the share action in the action bar
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Only show the refresh item for expandable playlists
        if (needRefreshAction) {
            // Keeps a reference to the refresh item and replays any animation that was requested
            // before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Animate the refresh item if the playlist is still being
            // expanded
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Without the refresh action the item and the reference are dropped, so
            // showRefreshAction only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch, stops the blinking and clears the service reference.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the uri of a remote current item. Without a track it
            // describes the playlist's current item, and it falls back to listening_to with the
            // app name.
            case R.id.share: {
                String name = "";
                if (playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        name = getString(R.string.listening_to, trackTitle);
                    AudioItem ac = playerService.getCurrentItem();
                    if (ac != null && ac.isRemote()) {
                        if (name.length() > 0)
                            name += " ";
                        name += ac.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    name = describeTrack(playlist.getCurrentItem());
                if (name.length() == 0) {
                    name = getString(R.string.listening_to,
                        AppInfo.getAppName(this, fallbackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);
                result = true;
                break;
            }
            // Stop is sent to the service as an intent.
            case R.id.stop:
                if (playerService != null)
                    startService(new Intent(playerService.getStopAction(), null,
                        this, playerService.getClass()));
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again from
                // resources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle choices return false, so the superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // The repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                    result = false;
                break;
            // Jumping to the current track always reports that there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }

        // Unhandled selections, and those that return false, fall through to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position and player state
        savePlaylistState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, refills the view from the info fields. For the progress dialog,
        // starts the fetch for the pending track.
        if (id == METADATA_DIALOG_ID) {
            // Update the track info and display it
            if (showingTrackInfo && infoDialogView != null) {
                // Update title
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead.
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        textView.setText(infoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Update the artist and show the section
                View headerView = (View)infoDialogView.findViewById(R.id.artist_heading);
                View lineView = (View)infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Artist, album, year, metadata and description each show their heading, rule and
                // text only when non-empty, and hide all three otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Update the album and show the section
                headerView = (View)infoDialogView.findViewById(R.id.album_heading);
                lineView = (View)infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Update the year and show the section
                headerView = (View)infoDialogView.findViewById(R.id.year_heading);
                lineView = (View)infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Update the shoutcast metadata and show the section
                headerView = (View)infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = (View)infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Update the description and desc header/line and show them
                headerView = (View)infoDialogView.findViewById(R.id.description_heading);
                lineView = (View)infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the last known scroll position
                        final ScrollView scroll =
                            (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID) {
            // Picks how to fetch info for the pending track. Without a pending track, the progress
            // dialog is removed and an error toast is shown.
            AudioItem ac = pendingInfoItem;
            if (ac != null) {
                // Live streams run HtmlFetchTask on their uri, unless the uri equals lastBadHtml,
                // in which case empty metadata is shown at once.
                if (ac.type.isLiveStream()) {
                    if (isNewHtml(ac.uri)) {
                        pendingInfoItem = ac;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(ShoutcastMetadata metadata) {
                                showTrackInfo(ac, metadata);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(ac.uri);
                    }
                    else
                        showTrackInfo(ac, ShoutcastMetadata.empty());
                }
                else {
                    // Try to get the track info in the background
                    pendingInfoItem = ac;

                    // The tags of an asset or a file fill the artist, album and year sections.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // Order matters here: fillTrackInfo empties artist, album and year,
                            // and then the found tags overwrite them. A null info leaves them
                            // empty.
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                            fillTrackInfo(ac, null);
                            if (info != null) {
                                infoArtist = info.artist;
                                infoAlbum = info.album;
                                infoYear = info.year;
                            }
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(METADATA_DIALOG_ID);
                        }
                    };
                    // Assets are opened through the AssetManager with the playlist folder as a
                    // prefix; other tracks pass their uri to FileMetadataTask.
                    if (ac.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String filename = ac.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder music and uri a.mp3, the asset path is music/a.mp3. A
                            // null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor asset = getAssets().openFd(filename);
                            task.execute(asset);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                showTrackInfo(ac, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(ac.uri);
                    }
                }
            }
            else {
                // Posting the cleanup lets showDialog return before the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio249458.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the Shuffle Mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu opens.
        if (item != null) {
            // Get submenu
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Get the current shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();

                // Check the shuffle mode menu item as appropriate
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                // Get a reference to the shuffle mode menu item
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Get the Repeat Mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            // Get submenu
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Get the current repeat mode
                Playlist.RepeatMode mode = getRepeatMode();

                // Check the repeat mode menu item as appropriate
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

                // Get a reference to the repeat mode menu item
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes equal the request types used in checkPermissionAndSet. A first result of 0
        // means granted, and code 3 maps to alarm type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsType(pendingRequestIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsType(pendingRequestIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsType(pendingRequestIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including for codes the superclass
        // handles.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Broadcasts sent while the activity is stopped are missed, because onStop unregisters the
        // receiver, so the manager's status is read instead. An expanded playlist is expanded
        // again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                Audio249458_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Resync the playlist with the latest saved playlist
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Set when the instance is retained across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the pending track so that the track info can be fetched
        // again after the activity is recreated
        if (pendingInfoItem != null)
            outState.putParcelable(INFO_TRACK_KEY, pendingInfoItem);
        // lastBadHtml and the open flag are always written; the pending track is written only when
        // present.
        outState.putString(INFO_LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(INFO_SHOWING_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && infoDialogView != null) {
            // Keep the scroll position so it can be restored with the
            // info window
            View scroll = infoDialogView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt(INFO_SCROLL_Y_KEY, infoScrollY);
            }
        }
        outState.putString(INFO_TITLE_KEY, infoTitle);
        outState.putString(INFO_ALBUM_KEY, infoAlbum);
        outState.putString(INFO_ARTIST_KEY, infoArtist);
        outState.putString(INFO_YEAR_KEY, infoYear);
        outState.putString(INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(INFO_DESCRIPTION_KEY, infoDescription);
        outState.putBoolean(PROGRESS_STARTED_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second bind from being issued while the first one is still
        // connecting.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // START with PLAYER_TYPE 0 and BIND_AUTO_CREATE creates the service if needed;
            // playerConnection handles the rest.
            Intent intent = new Intent("com.Obdator.Obdator.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, pairing with onStop, which unregisters it
        // and clears the field.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Obdator.Obdator.broadcast.STATE_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        // Covers every manager result: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Update the seekbar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio249458_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views ends the progress updater's loop and makes later calls look
        // the views up again.
        trackTitleView = null;
        seekBar = null;

        // The refresh animation stops with the screen; onRestart or a new expansion starts it
        // again.
        hideRefreshAction();
    }

    /**
     * Called when a toolbar color swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch colour, so the background stays as it is and only the tint is
        // applied, where -1 again means the colours come from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Update the color of buttons
        applyToolbarColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used for the activity's content.
        setContentView(R.layout.audio_main);
    }

    // Inner classes
    /**
     * The BroadcastReceiver which receives broadcasts from the audio
     * ringtone setter service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The BroadcastReceiver which receives broadcasts related to the playlist
     * manager service actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced. The service gets the loaded playlist
                // only when it has no queue, or one with the same tracks as the old activity
                // playlist, and never when the service is not bound.
                boolean replacePlaylist = true;
                if (playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(playlist))
                    replacePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio249458_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the stored modes instead of the ones it was saved
                // with.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist first reconciles the current index with the service's current
                    // item; replacePlaylist then decides whether to hand it over again.
                    adoptPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once.
                    savePlaylist();

                    if (replacePlaylist) {
                        playerService.setPlaylist(playlist);
                        // Ensure the player service ignores the saved index
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist makes the time text blink, as in the
                    // connection callback.
                    if (playerService != null && isPlaylistPlaying()
                            && playerService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist exists, so one is built from resources instead.
                expandPlaylist();
            }
            else if ("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // request already asked the manager to save. The refresh animation stops
                // afterwards whether or not a playlist came back.
                boolean replacePlaylist = true;
                if (playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(playlist))
                    replacePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio249458_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist) {
                        playerService.setPlaylist(playlist);
                        // Ensure the player service ignores the saved index
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent.getStringExtra(
                    "com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING stops the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    /**
     * The BroadcastReceiver which receives broadcasts from the audio
     * cache download service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The BroadcastReceiver which receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of other tracks does not change these controls.
            String action = intent.getAction();

            // Only react while this activity's playlist is the one playing
            if (!isPlaylistPlaying())
                return;
            if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra(
                    "com.Obdator.Obdator.extra.STATE");
                intent.getIntExtra(
                    "com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(value)) {
                // Preparing shows the next title and the pause button, and zeroes the seek bar.
                case Preparing:
                    if (playerService != null) {
                        // Show the next track title
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    // Reset seek bar
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop, a shown title is cleared, but the no_track placeholder stays.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // Playing refreshes the bar, which also restarts the once-a-second updater.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Pausing switches to the play button and makes the time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Ensure the current list item shows the indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws all rows so the current-track indicator follows the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Progress has changed
            else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                        "com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                }
            }

            // Playing text has changed
            else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                    "com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is not the placeholder, which keeps the title cleared after a
                // stop.
                if (text != null && text.length() != 0) {
                    // Keep the title cleared once playback has stopped
                    if (playerService != null
                            && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }

            // Track has changed
            else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Error getting stream
            else if ("com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                // Show error message
                String text = intent.getStringExtra(
                    "com.Obdator.Obdator.extra.ERROR_MESSAGE");
                // Error messages replace the title.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    // Syncs the cache states of the playlist items with the cache and
    // player services
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this reference.
         */
        Audio249458 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didUpdate;

            // Returns whether any cache entry changed. Without a playlist or a cache service,
            // nothing is checked.
            if (activity.playlist != null && activity.cacheService != null) {
                // A saved flag survives only when isCachingEnabled is true and the file still
                // exists at the cache service's path.
                boolean keepAudioFiles = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean sameTracks =
                        activity.playlist.isSamePlaylist(
                            activity.playerService.getPlaylist());
                    // When the service holds other tracks, AudioItem.empty() stands in for its
                    // current item.
                    AudioItem currentItem =
                        sameTracks ?
                        activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    didUpdate = false;
                    // Each row is checked in turn, and the loop stops early once the task is
                    // cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ac = activity.playlist.getItem(i);
                        if (ac != null) {
                            String uri = ac.uri;
                            boolean currentItemMatches = ac.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);

                                // Clear any lost cached links
                                if (cacheItem.saved
                                        && !(keepAudioFiles && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    didUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on, unless
                                // they are live streams or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start auto downloading
                                    if (ac.isDownloadable() && !ac.type.isLiveStream())
                                        activity.cacheService.startDownload(ac.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameTracks || !currentItemMatches)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set back to STOPPED.
                                    activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            // Set any current item state to match the service state
                            if (sameTracks && currentItemMatches) {
                                // The current row takes the service state: STREAMING or PLAYING
                                // while playing, PAUSED while paused. A stopped service leaves the
                                // row unchanged.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only lost saved flags are cleared.
                    int size = activity.playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ac = activity.playlist.getItem(i);
                        if (ac != null) {
                            String uri = ac.uri;

                            // Clear any lost cached links
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(keepAudioFiles && activity.hasCachedFile(uri))) {
                                activity.cacheService.setItemSaved(uri, false);
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else
                didUpdate = false;

            return new Boolean(didUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update the list items if needed
            Boolean didUpdate = (Boolean)result;
            // A cancelled task, or one with no changes, leaves the list as it is.
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
