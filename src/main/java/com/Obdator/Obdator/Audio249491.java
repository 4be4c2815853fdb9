/*
 * Runs a screen that lists the audio tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous and next buttons, a seek bar, shuffle and repeat
 * indicators, per-track context actions and a track-info dialog. The playlist comes either
 * straight from resource arrays or from Audio249491_PlaylistManager, which loads, expands or saves
 * it in the background and reports back by broadcast to PlaylistManagerReceiver. That receiver
 * adopts the new playlist, reconciles it with the service's playlist, refreshes the RecyclerView
 * adapter and persists nothing but the list file. The playlist field and the audioService
 * reference are the shared state most methods read, and shuffle and repeat modes live in one
 * shared-preferences file so they survive restarts. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist, so every callback that touches the
 * service must tolerate a null or unbound reference.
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

/**
 * Activity that is both the click target of the playback controls and the item-click and
 * context-menu listener handed to AudioListAdapter, so row taps and long-press menus come back
 * into this class by position.
 */
public class Audio249491 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Class constants ------------------------------------------------------------------------------------------------
    private static final int TOTAL_SECONDS_PER_DAY = 60 * 60 * 24;

    /**
     * Request codes sent with ActivityCompat.requestPermissions and kept in pendingRequestCode;
     * onRequestPermissionsResult and requestSetRingtone map each one back to a RingtoneManager
     * type, so the three values must stay distinct.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
     * share numbers with the permission codes but live in a separate namespace.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    // Static fields --------------------------------------------------------------------------------------------------
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent is reachable.
     */
    private static AndromoActivity.ParentChecker sThemeChecker = new AndromoActivity.ParentChecker();

    // Instance fields ------------------------------------------------------------------------------------------------
    private int toolbarColor;
    /**
     * Last text written to the track title view; saved in the instance state and restored in
     * onCreate, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy; nearly every caller checks it
     * for null because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only through cacheConnection; cache actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background sync of cache states; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState to fill sections and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and re-applied after
     * layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; setTrackInfo or the tag listener fills them,
     * and they are written to and read from the saved state so a recreated activity can rebuild
     * the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; parcelled into the saved
     * state and cleared once results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI in isNewErrorHtml to decide whether a live stream's metadata is
     * fetched; in this class it is assigned only from saved state.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it switches onCreate, onRestart and onStop between the manager path and the direct
     * resource build.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or adapter refresh starts track 0 and then clears
     * the flag so playback is not restarted twice.
     */
    private boolean pendingPlaylistRestore;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later; also carried through saved state.
     */
    private boolean refreshProgressShown;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu at all.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; saved across recreation and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; it is replaced by the service's playlist object when both hold
     * the same items, and by whatever the playlist manager delivers.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppInfo.getAppNameId and it is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * -1 in both fields means no ringtone request is pending; pendingRingtoneType holds the
     * playlist index passed as itemIndex, not a RingtoneManager type, and survives the permission
     * round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Mostly opaque white in ARGB until applyColorTheme derives the active and inactive tints from
     * the toolbar theme.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks while serviceStarted marks a bind already
     * requested; onStart binds only when both are false, which stops a second bind during the
     * connect delay, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Gates for the context-menu entries and the toolbar share action; onCreateTrackMenu and
     * onContextItemSelected both check them so a hidden entry cannot act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility to apply on the next blink tick; the blinker flips it after each use.
     */
    private boolean statusVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread even when task callbacks arrive elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotationValue = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, otherwise this cast throws; the service instance
            // comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service held at bind time.
            updateSeekBar();
            // A paused service on reconnect starts the blinking current-time display, the same as
            // a live Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same non-empty playlist, so this activity
                // adopts the service's object and its shuffle order; the service is empty or has
                // none, so ours is handed over; or it holds a different non-empty playlist, which
                // is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Follow the service's playlist so the play controls use the same order.
                        playlist = servicePlaylist;
                        // Resets the start index and turns auto start off so handing over or
                        // adopting a playlist does not by itself begin playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the same object so row highlighting follows
                        // the service's current index.
                        AudioListAdapter trackListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Deferred restore requested before the service was bound; it plays the first
                // track once and clears itself so a reconnect does not replay.
                if (pendingPlaylistRestore) {
                    playTrack(0);
                    pendingPlaylistRestore = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so
            // callers that check only for null may still reach a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; none of the shown lifecycle methods bind it, so
     * audioCacheService may stay null and cache actions then go through intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects this screen's cache data file in the cache service as soon as it connects.
            audioCacheService.selectItem("Audio249491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending cache request is dropped when the cache service goes away.
            pendingCacheRequest = null;
        }
    };

    // Toggles the current time view on every tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick shows or hides the current-time view and then inverts statusVisible, so
            // two ticks make one full blink.
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays; it reschedules itself through the seek bar
     * only when isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows 0:00
                    // instead of a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing sentence from title, artist, album and year, skipping empty
     * parts; for example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
     * and a title with no other parts gives just "Song".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String yearText = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Only the parts that are present go inside the parentheses, comma separated, in
                // the fixed order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artistName;
                        if (hasAlbum) {
                            nowPlayingText += ", ";
                            nowPlayingText += albumTitle;
                            if (hasYear) {
                                nowPlayingText += ", ";
                                nowPlayingText += yearText;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += yearText;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += albumTitle;
                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += yearText;
                        }
                    } else if (hasYear) {
                        nowPlayingText += yearText;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // For a remote item the URI follows after a space, so shared text carries a
                // playable link.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title the URI alone is used; with neither, the text is empty and only
                // the listening_to wrapper remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request first because the permission dialogs and onRequestPermissionsResult read
     * the pending fields later; when storage write access is already granted it starts the
     * ringtone job at once and clears the pending state.
     */
    private void requestSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user refused once, a rationale dialog comes first and the system request is
            // sent only on OK; otherwise the system dialog is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Negative, cancel and unknown buttons all clear the pending
                                    // request so a later grant from another path does not reuse a
                                    // stale index.
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is still set here, so the system result
                                    // comes back with the same code the user asked for.
                                    ActivityCompat.requestPermissions(
                                        Audio249491.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing but
            // still clears the pending fields below.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is not older than
     * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249491.PlaylistManager.action.LOAD",
                null, this, Audio249491_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249491_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Only null or the exact instance returned by ShoutcastMetadata.empty() counts as no metadata,
     * because this is a reference comparison.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // When the stream reports a song, the title becomes the item title, a blank line
                // and the song, for example "Station", blank line, "Current Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines built from the metadata: online or offline by a non-zero status, current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                (metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here; only the tags of an asset or a file fill them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item in both branches.
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch callbacks; clearing the task and pending item first keeps
     * onSaveInstanceState from persisting a finished fetch, and the dialog work is posted to the
     * UI-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, metadata);
                    // A new result always opens scrolled to the top; only a restored dialog keeps
                    // its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL and any other value reset the drawable and use the
     * inactive tint, while SHUFFLE keeps the current drawable and applies the active toolbar tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, refreshes the indicator,
     * persists it and optionally shows a toast; a null or empty toastMessage, as the options menu
     * passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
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
            // The service's playlist is reshuffled only when its order differs from the local one,
            // or when there is no local playlist to compare with.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Same preferences file that getShuffleMode and getRepeatMode read, so a persisted mode is
        // what the next launch shows.
        SharedPreferences sp = getSharedPreferences("com.Obdator.Obdator.AudioActivity",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // The mode is stored as the enum name and read back with valueOf in
                // getShuffleMode. Renaming a ShuffleMode constant makes stored values throw
                // there.
                spe.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                spe.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the local playlist, indicator,
     * preferences and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.Obdator.Obdator.AudioActivity",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * outside-tap cancellation goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist; in every
     * other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when a saved cache file exists for the given URI.
    boolean isCachedFileAvailable(String uri) {
        // All three must hold: a bound cache service, a non-empty URI, and a file at the path the
        // cache service maps that URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Null input gives false; any other string differs from lastErrorHtml unless it equals it
     * exactly.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Used on API 23 and up when the app cannot write system settings; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the pending ringtone request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Keeps the shuffle order and current track of the service's playlist
    // when the same items are loaded again, then hands the playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist; if the service has no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist still matches the activity's current one, the index
                // search is skipped and the new playlist keeps its own current index.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playlist with different items is left in place and the new one is
                    // not handed over, so another screen's playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Tries the service's index first, then searches by item and then by URI; for
                    // example, if the service is at index 3 playing X and the new list has X at 5,
                    // index 3 fails the check and indexOf returns 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state so the adapter shows the right state on the
                // adopted playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so a quick series of mode changes replaces the visible message instead
     * of queueing several.
     */
    private void showToast(String message) {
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

    /**
     * A customThemeColor of -1 derives the icon color as the contrast of the toolbar theme's
     * color; any other value is used as is, and the inactive tint is then derived from the toolbar
     * color and the active one, or equals the active one when no toolbar theme is set.
     */
    private void applyColorTheme(int customThemeColor) {
        if (customThemeColor == -1) {
            int defaultThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeRes != 0) {
                toolbarIconColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, defaultThemeRes));
            }
        } else {
            toolbarIconColor = customThemeColor;
        }
        inactiveIconColor = toolbarIconColor;
        int defaultThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultThemeRes != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getToolbarColor(this, defaultThemeRes), toolbarIconColor);
        }
        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator
        // and updateRepeatIndicator switch them to the active tint when their mode is on.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for a ringtone that the device is a phone; then
     * SetRingtoneService does the work and reports back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then starts playback only if the adapter has an item at that
     * position and the service is known; without a service only the local index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter trackListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(position) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next updateSeekBar write the service's
            // now-playing text, because it sets the title only when this view is null.
            trackTitleView = null;
            // The start intent is reused for binding when not yet bound, so the connection
            // callback finishes the setup.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getPlaylistEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup so the text survives in the saved state even when the view
        // is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Puts an empty playlist with the current id, modes and activity class into the manager's
     * static slot, then asks the manager to expand it from the four resource arrays and save the
     * result; the answer arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249491.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio249491_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.id = "Audio249491/playlist_729219_591227_249491";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.activityClassName = getClass().getName();
        Audio249491_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio249491_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio249491_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio249491_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio249491_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249491_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row stored under listIndex by savePlaylistState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio249491));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int firstVisibleItem = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            if (pendingPlaylistRestore && playlist != null && audioService != null) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                // With Java precedence this reads stopped, or paused with a different playlist; a
                // service paused on the same playlist is left to resume where it was.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatched) {
                    playTrack(0);
                }
                pendingPlaylistRestore = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, so a preferences object always yields a mode or valueOf
     * throws; the playlist, service and OFF fallbacks are reached only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.Obdator.Obdator.AudioActivity",
                MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sp = getSharedPreferences("com.Obdator.Obdator.AudioActivity",
                MODE_PRIVATE);
        if (sp != null) {
            // valueOf throws on a stored name that is no longer a ShuffleMode constant.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the first fully visible row so refreshAdapter can scroll back to it; -1 means no row
     * is fully visible and becomes 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPosition == -1) {
                startPosition = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startPosition);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist of ours, whatever its playback state,
     * so paused and stopped still count. Most control logic reads this as "our playlist is in the
     * service", not as "audio is playing".
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stops blinking and leaves the time shown, used once playback starts or stops.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules the
     * ringtone option out.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists its action view is expanded now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Always clears the remembered request, even when no menu item exists yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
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
     * Looks the seek bar up again on every call because onStop drops the reference; it stays
     * disabled unless the service holds this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // Without a current track the bar sits at 0; with one, max is the track duration and a -1
        // position or duration shows as 0:00.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is written here only after playTrack or onStop dropped the cached view, so
            // broadcast titles are not overwritten on every refresh.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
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
            // Starts the one-second progress loop only while the service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each call, so only one is ever attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser keeps programmatic setProgress calls from seeking; the time text
                // follows the thumb even when the service holds another playlist, but only this
                // playlist is seeked.
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is placed in the manager's static slot before the service is started, because
     * the manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Obdator.Obdator.Audio249491.PlaylistManager.action.SAVE",
                null, this, Audio249491_PlaylistManager.class);
        saveIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249491_playlist.json");
        Audio249491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the blink timer so the current time flashes; called when playback is paused.
     */
    private void stopBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getPlaylistEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry carries its action as the group id and the row position as the item id,
     * which onContextItemSelected decodes; the track-info entry appears only when the row has an
     * item, and the ringtone entry only on phones.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem remoteItem = playlist.getItem(position);
            if (remoteItem != null) {
                menu.setHeaderTitle(remoteItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249491_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared theme checker whether the "material" parent is reachable.
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; the result code is not consulted and the
        // permission is checked again directly, and on success the pending request continues with
        // the storage permission check in requestSetRingtone.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons; play, pause and stop act only when the service is known,
     * since they are sent as intents to the service's own class.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts from the local
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getPlaylistEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the list is redrawn so the
                // highlight follows.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the persisted mode
                // rather than the playlist.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // The item id carries the row position set in onCreateTrackMenu. -1 means the item did
        // not come from that menu.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids are the contract with onCreateTrackMenu: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info. Groups 11 to 19 act on the cache or the service. Unknown
        // groups go to super.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Writing system settings must be allowed first; only then does
                    // requestSetRingtone check storage access. Otherwise the write-settings dialog
                    // runs first and resumes through onActivityResult.
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                        break;
                    }
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        break;
                    }
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                        break;
                    }
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                }
                break;
            // Shares the row's now-playing text as plain text; a missing playlist or item shows an
            // error toast and starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String nowPlayingInfo = getNowPlayingText(playlistItem);
                            if (nowPlayingInfo.length() == 0) {
                                nowPlayingInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem remoteItem = playlist.getItem(itemIndex);
                    if (remoteItem != null) {
                        remoteItem.type.isLiveStream();
                        pendingTrackInfoItem = remoteItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Group 11 downloads with autoplay, group 12 without; both skip live streams and items
            // that are not downloadable, and use the bound cache service when present or an intent
            // to AudioCacheService when not.
            case 11:
                if (playlist != null) {
                    AudioItem remoteItem = playlist.getItem(itemIndex);
                    if (remoteItem != null && remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(remoteItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                    remoteItem.uri);
                            downloadIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getPlaylistEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem remoteItem = playlist.getItem(itemIndex);
                    if (remoteItem != null && remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(remoteItem.uri, false, false);
                            // This break leaves the switch, so the intent below is sent only when
                            // no cache service is bound.
                            break;
                        }
                        Intent downloadIntent = new Intent(
                                "com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                remoteItem.uri);
                        downloadIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem remoteItem = playlist.getItem(itemIndex);
                    if (remoteItem != null) {
                        audioCacheService.cancelDownload(remoteItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
                playTrack(itemIndex);
                getPlaylistEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemIndex);
                getPlaylistEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of this playlist in the
            // service, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 restarts from zero: the current track also seeks to 0, and any row with a
            // bound cache service has its stored progress reset; the list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        needRefresh = true;
                    } else {
                        needRefresh = false;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem remoteItem = playlist.getItem(itemIndex);
                    if (remoteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(remoteItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent(
                                "com.Obdator.Obdator.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI",
                                remoteItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores dialog and refresh
     * state, then picks the playlist source: the manager when the arrays need expansion, a direct
     * build from resources otherwise, or no new request when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio249491_activity_title);
        ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
        if (playControls != null) {
            playControls.setLayoutResource(R.layout.music_controls);
            playControls.setInflatedId(View.NO_ID);
            // If the stub does not inflate, it is hidden so no empty control bar takes space.
            if (playControls.inflate() == null) {
                playControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }
        boolean pendingQuickRefresh;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A quick refresh is pending when a fetch was running or the info dialog was open
            // before recreation.
            pendingQuickRefresh = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingQuickRefresh = false;
        }
        pendingPlaylistRestore = false;
        if (!Audio249491_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio249491_track_types,
                    R.array.Audio249491_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a playlist older than one day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !pendingQuickRefresh ? TOTAL_SECONDS_PER_DAY * 1000L : 0L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the persisted modes and shown immediately.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.id = "Audio249491/playlist_729219_591227_249491";
                Playlist.PlaylistExpander b2 = b.withResources(
                        this,
                        R.array.Audio249491_track_files,
                        R.array.Audio249491_track_titles,
                        R.array.Audio249491_track_descriptions,
                        R.array.Audio249491_track_types);
                b2.source = Playlist.PlaylistSource.AUTOMATIC;
                b2.shuffleMode = getShuffleMode();
                b2.repeatMode = getRepeatMode();
                b2.activityClassName = getClass().getName();
                playlist = b2.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch while the manager is still busy, the flags are computed from the
            // arrays; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio249491_track_types,
                        R.array.Audio249491_track_files);
            }
            // An expansion still running from an earlier instance shows the spinner again.
            if (Audio249491_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // -1 uses the theme's default toolbar colors; onToolbarSwatchReady may later apply a
        // custom color.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and refilled in onPrepareDialog; removeDialog discards
     * one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // rebuilt after recreation.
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running fetch and removes the
                        // dialog so a later request starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
        // The share item is forced into the toolbar with its icon, or removed entirely when the
        // share action is hidden.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for showRefreshAction and hideRefreshAction; a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch and stops the blinker; the service reference is dropped here while
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text plus the remote URI; without a track in the
            // service it uses the local current item, and as a last resort the app name inside
            // listening_to.
            case R.id.share: {
                String nowPlayingInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a song.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingInfo.length() > 0) {
                            nowPlayingInfo += " ";
                        }
                        nowPlayingInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingInfo = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingInfo.length() == 0) {
                    nowPlayingInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
                startActivity(shareIntent);
                success = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getPlaylistEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            // The shuffle entries return false so super.onOptionsItemSelected still runs after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            // Repeat entries apply only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            default:
                success = false;
                break;
        }
        // Handled items stop here; the rest go to the base activity.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position even if the process is later killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows its heading, divider and text only when its value is
     * non-empty; for the progress dialog, preparing it is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistMargin = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumMargin = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumMargin != null) {
                        albumMargin.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumMargin != null) {
                        albumMargin.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearMargin = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearMargin != null) {
                        yearMargin.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearMargin != null) {
                        yearMargin.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastMargin = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastMargin != null) {
                        shoutcastMargin.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastMargin != null) {
                        shoutcastMargin.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionMargin = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionMargin != null) {
                        descriptionMargin.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionMargin != null) {
                        descriptionMargin.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch their metadata when isNewErrorHtml allows it and otherwise
                // show the info dialog at once with the empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfoReady(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-live items read tags in the background, an asset through a file
                    // descriptor and anything else by URI.
                    pendingTrackInfoItem = item;
                    // The tags of an asset or a file fill the artist, album and year sections.
                    TrackInfoListener listener = new TrackInfoListener() {

                        // setTrackInfo with null metadata blanks artist, album and year, so the
                        // tag values must be written after it; a null result leaves them blank.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                            setTrackInfo(item, null);
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the URI, for
                            // example folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                            // empty folder uses the URI alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                        FileMetadataTask remoteTask = new FileMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed in a posted runnable, so the
                // removal runs after this prepare call returns.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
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
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the stored row index because the system result carries only the request code; an empty
     * grantResults array means no grant and nothing starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, handled or not, so each request is used once.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, refreshes ads and reads the manager's status: a finished expansion
     * is run again, and a saved playlist is reloaded if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio249491_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TOTAL_SECONDS_PER_DAY * 1000L);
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
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view here because only this moment has it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service only when no bind is active or pending, then registers the three
     * receivers, each created only if absent so it pairs with one unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent audioIntent = new Intent("com.Obdator.Obdator.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter(
                    "com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet, in which case the seek bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds,
     * unregisters every receiver and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio249491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the status-bar color is
     * then passed on as the icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int statusBarBackColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(statusBarBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for the result broadcasts of SetRingtoneService, registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted upon here.
            if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts; trackMatched is computed before the playlist is replaced and is
     * true only when the service is known and holds no playlist or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean trackMatched = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    trackMatched = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, and the persisted
                // modes override whatever it was saved with.
                Playlist loadedPlaylist = Audio249491_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving after a load rewrites the file, so it carries the current modes.
                    savePlaylist();
                    if (trackMatched) {
                        // trackMatched is only true with a known service, so this dereference
                        // follows from the earlier check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist of acceptable age means it must be built by expansion.
                expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean trackMatched = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    trackMatched = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist expandedPlaylist = Audio249491_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (trackMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is a PlaylistStatus name; only an expansion error has a
                    // visible effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Playback broadcasts are ignored unless the service holds this activity's playlist, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button and the new title and resets the
                        // position to 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar, shows play and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;
                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing, paused or
                    // stopped look stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra(
                                "com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text arriving while stopped is
                    // blanked unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put the service's message in the title slot; a track change
                    // alone updates nothing here.
                    String errorMessage = intent.getStringExtra(
                            "com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files
    // on disk and with what the audio service is currently playing.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio249491 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean forceRefresh;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching enabled decides whether a saved flag can stay, and auto download decides
                // whether queued items start.
                boolean shouldDelete = CachePrefs.isCachingEnabled();
                boolean shouldQueue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in for the
                    // current one so no row matches it.
                    AudioItem currentItem = playlistMatched
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    forceRefresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem remoteItem = activity.playlist.getItem(i);
                        if (remoteItem != null) {
                            String uri = remoteItem.uri;
                            boolean itemMatched = remoteItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved flag stays only with caching enabled and the file
                                // present; for example, with caching off every saved item is
                                // marked unsaved.
                                if (cacheItem.saved && !(shouldDelete && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    forceRefresh = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading when auto download is on,
                                // skipping live streams and items that cannot be downloaded.
                                if (shouldQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(remoteItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatched || !itemMatched)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    forceRefresh = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state as set above.
                            if (playlistMatched && itemMatched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        forceRefresh = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        forceRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    forceRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are checked.
                    int size = activity.playlist.size();
                    forceRefresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem remoteItem = activity.playlist.getItem(i);
                        if (remoteItem != null) {
                            String uri = remoteItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).saved
                                    && !(shouldDelete && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                forceRefresh = true;
                            }
                        }
                    }
                }
            } else {
                forceRefresh = false;
            }
            // Reports whether any cache state changed, so the list is redrawn only when needed.
            return forceRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; skips the redraw after cancellation, when nothing changed, or
         * when the list is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean forceRefresh = (Boolean) result;
            if (!isCancelled() && forceRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
