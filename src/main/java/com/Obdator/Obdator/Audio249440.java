/*
 * Shows a fixed list of audio tracks and drives playback through a bound AudioService, mirroring
 * its state in a seek bar, a title, play and pause buttons and the list rows. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio249440_PlaylistManager,
 * whose results come back as broadcasts; each new playlist is then reconciled with whatever
 * playlist the service already holds. Shuffle and repeat modes are stored in shared preferences
 * and copied onto both playlists. onStart binds the service and registers receivers, onStop
 * unbinds and unregisters them, and the track context menu leads through permission steps to
 * ringtone, share, cache and track-info actions.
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

public class Audio249440 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; only isParentReachable reads
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in
     * the instance state, and the stop handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * bind completes, so most callers test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; cacheService is read without checking this flag, by
     * testing it for null instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass over cache entries; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog (id 2) shows. postTrackInfo or the
     * metadata listener fills them, onPrepareDialog copies them into the views, and all are kept
     * in the instance state so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; it is saved as
     * GettingTrackInfo so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch returned ShoutcastMetadata.empty(); hasNewHtml
     * compares against it so that stream is not fetched again until a later fetch succeeds. Marked
     * volatile, so a write made on one thread is seen on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the PlaylistManager service to load or expand the
     * playlist; false means the playlist is built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter setup may start track 0, then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need one.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing; its OK and cancel handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameId(this), and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * These two carry a ringtone request across the permission dialogs, the system settings screen
     * and the permission callback; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values only; applyColorTheme, called at the end of onCreate, replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is set as soon as a bind is requested, so onStart does not bind a second
     * time while the first bind is still in flight; onStop clears both flags together.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Enable flags for the context-menu entries and the share action; both the menu builder and
     * the selection handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick: true shows the current time, false hides
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so Runnables
     * posted here run where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection for AudioService; the binder carries the service in serviceRef, which is read in
     * onServiceConnected.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles the two playlists. If the service holds a non-empty playlist that is the same
        // playlist, the activity and adapter adopt the service's instance, so list and playback
        // share one object and its current index; if it holds a different non-empty one, it is
        // left alone; if it holds none or an empty one, the activity's playlist is handed over.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio249440.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio249440.this.serviceBound = true;
            Audio249440.this.updateSeekBar();
            // A service that is already paused on reconnect makes the time label blink at once, as
            // the Paused broadcast would.
            if (Audio249440.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio249440.this.startBlinking();
            }
            if (Audio249440.this.playlist != null && Audio249440.this.audioService != null) {
                Playlist servicePlaylist = Audio249440.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps the activity's current index and player
                    // state in step with playback without copying fields.
                    if (Audio249440.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio249440.this.playlist = servicePlaylist;
                        Audio249440.this.audioService.startIndex = 0;
                        Audio249440.this.audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio249440.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // startIndex 0 and setAutoStart(false) follow every handoff here, matching
                    // playTrackAt and the receivers.
                    Audio249440.this.audioService.setPlaylist(Audio249440.this.playlist);
                    Audio249440.this.audioService.startIndex = 0;
                    Audio249440.this.audioService.setAutoStart(false);
                }
                // A pending refresh starts track 0 once the service is connected, then the flag is
                // cleared so it happens once.
                if (Audio249440.this.refreshPending) {
                    Audio249440.this.playTrackAt(0);
                    Audio249440.this.refreshPending = false;
                }
            }
            Audio249440.this.updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio249440.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect the service is told which cache file to use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio249440.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio249440.this.cacheBound = true;
            Audio249440.this.cacheService.selectItem("Audio249440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio249440.this.cacheBound = false;
            // A cache request cannot outlive the connection, so it is dropped with it.
            Audio249440.this.pendingCacheTask = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so two ticks make one hidden-and-shown
            // cycle. Nothing happens until setCurrentTime has looked up the time label.
            boolean nextBlinkOn = false;
            if (Audio249440.this.currentTimeView != null) {
                if (Audio249440.this.blinkOn) {
                    Audio249440.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio249440.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio249440 activity = Audio249440.this;
                if (!Audio249440.this.blinkOn) {
                    nextBlinkOn = true;
                }
                activity.blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * Polls the service position each second and reposts itself only while the service reports
     * playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio249440.this.audioService != null) {
                if (Audio249440.this.seekBar != null) {
                    int position = Audio249440.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the label falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio249440.this.seekBar.setProgress(position);
                        Audio249440.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio249440.this.seekBar.setProgress(position);
                        Audio249440.this.setCurrentTime("0:00");
                    }
                    if (Audio249440.this.audioService.isPlaying()) {
                        Audio249440.this.seekBar.postDelayed(Audio249440.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. Every action is ignored while the service plays
     * some other playlist, because isPlayingThisPlaylist is checked first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio249440.this.isPlayingThisPlaylist()) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant, since
                    // valueOf accepts nothing else.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: the title is read from the service, the pause
                        // button shows, blinking stops and the bar and label go back to zero.
                        case Preparing:
                            if (Audio249440.this.audioService != null) {
                                Audio249440.this.setTrackTitle(Audio249440.this.audioService.getNowPlayingText());
                            }
                            Audio249440.this.updatePlayPauseButtons(true);
                            Audio249440.this.stopBlinking();
                            if (Audio249440.this.seekBar != null) {
                                Audio249440.this.seekBar.setProgress(0);
                            }
                            Audio249440.this.setCurrentTime("0:00");
                            break;
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is left in place.
                        case Stopped:
                            Audio249440.this.resetSeekBar();
                            Audio249440.this.updatePlayPauseButtons(false);
                            Audio249440.this.stopBlinking();
                            if (Audio249440.this.statusText != null && !Audio249440.this.statusText.equals(Audio249440.this.getString(R.string.no_track))) {
                                Audio249440.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio249440.this.updateSeekBar();
                            Audio249440.this.updatePlayPauseButtons(true);
                            Audio249440.this.stopBlinking();
                            break;
                        // Paused leaves the bar where it is and starts the blinking time label.
                        case Paused:
                            Audio249440.this.updatePlayPauseButtons(false);
                            Audio249440.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their per-track state matches the
                    // service.
                    RecyclerView.Adapter adapter = Audio249440.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio249440.this.seekBar != null) {
                        int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        Audio249440.this.seekBar.setProgress(position);
                        Audio249440.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio249440.this.getString(R.string.no_track);
                    } else if (Audio249440.this.audioService != null && Audio249440.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio249440.this.statusText != null && !Audio249440.this.statusText.equals(Audio249440.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio249440.this.setTrackTitle(text);
                } else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is in the filter but needs no work here; only ERROR reaches
                    // this branch, and a non-null message replaces the title.
                    String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio249440.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the PlaylistManager's answers to LOAD and EXPAND. A loaded or expanded playlist
     * replaces the activity's, takes the current modes, goes to the service and adapter;
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reattach stays true only when the service exists and holds either no playlist or
            // this same playlist; otherwise the service keeps what it is playing.
            boolean reattach = true;
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio249440.this.audioService == null
                        || Audio249440.this.audioService.getPlaylist() != null && !Audio249440.this.audioService.getPlaylist().isSamePlaylist(Audio249440.this.playlist)) {
                    reattach = false;
                }
                // The modes are read before the playlist is replaced and then written onto the new
                // one, so the stored preferences win over whatever the file carried.
                Playlist.RepeatMode repeatMode = Audio249440.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio249440.this.getShuffleMode();
                Playlist loaded = Audio249440_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio249440.this.playlist = loaded;
                    Audio249440.this.playlist.repeatMode = repeatMode;
                    Audio249440.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService may already hand the playlist over; the reattach
                    // step below repeats setPlaylist for the case it was cleared to do so.
                    Audio249440.this.attachPlaylistToService(Audio249440.this.playlist);
                    Audio249440.this.setupAdapter();
                    Audio249440.this.updateModeIndicators();
                    // Only the LOADED path saves here; the expand request carries
                    // SAVE_AFTER_EXPANDING, so the manager saves the EXPANDED result itself.
                    Audio249440.this.savePlaylist();
                    if (reattach) {
                        // reattach is true only when audioService was non-null at the check above,
                        // which this dereference relies on.
                        Audio249440.this.audioService.setPlaylist(Audio249440.this.playlist);
                        Audio249440.this.audioService.startIndex = 0;
                    }
                    Audio249440.this.updateSeekBar();
                    if (Audio249440.this.audioService != null && Audio249440.this.isPlayingThisPlaylist()
                            && Audio249440.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio249440.this.startBlinking();
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio249440.this.expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio249440.this.audioService == null
                        || Audio249440.this.audioService.getPlaylist() != null && !Audio249440.this.audioService.getPlaylist().isSamePlaylist(Audio249440.this.playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = Audio249440.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio249440.this.getShuffleMode();
                Playlist expanded = Audio249440_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio249440.this.playlist = expanded;
                    Audio249440.this.playlist.repeatMode = repeatMode;
                    Audio249440.this.playlist.shuffleMode = shuffleMode;
                    Audio249440.this.attachPlaylistToService(Audio249440.this.playlist);
                    Audio249440.this.setupAdapter();
                    Audio249440.this.updateModeIndicators();
                    if (reattach) {
                        Audio249440.this.audioService.setPlaylist(Audio249440.this.playlist);
                        Audio249440.this.audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not the manager returned a playlist.
                Audio249440.this.stopRefreshAnimation();
            } else if (!"com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no work; an ERROR with status ERROR_EXPANDING stops the
                // refresh animation, and other statuses are ignored. The status extra must name a
                // PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio249440.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that lines cache entries up with files on disk and with playback, returning
     * whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * null check.
         */
        Audio249440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Both a playlist and a bound cache service are needed; otherwise nothing changes.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row of this list counts as current.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling from onStop ends the
                    // pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A saved mark is cleared when caching is off or the cached file
                                // is missing; with caching off every saved entry is unmarked.
                                if (cacheItem.saved && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, except
                                // items that are not downloadable or are live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved marks are checked.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).saved
                                    && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            // The flag is boxed because AsyncTask here is raw and passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text: the title with any of artist, album and year in parentheses, then the uri
     * for remote items, all wrapped in the listening_to string. For example title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parenthesised parts keep the order artist, album, year, joined by ", " with no
                // empty slots.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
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
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // With no title the uri alone is used, or an empty string when there is none.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request once storage write access is granted. permissionType doubles as the
     * permission request code, and grant maps menu types 1, 2 and 3 to ringtone types 1, 2 and 4;
     * an alarm request (type 3) calls startSetRingtone with 4.
     */
    private void ensureStoragePermissionAndSet(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        // A result other than 0, the granted value, means access must be requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // With a rationale to show, the dialog comes first; OK (-1) sends the request with the
            // pending type as code so onRequestPermissionsResult can resume, and Cancel (-2), any
            // other button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio249440.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio249440.this.pendingPermissionType);
                                return;
                            case -2:
                                Audio249440.this.pendingPermissionType = -1;
                                Audio249440.this.pendingItemIndex = -1;
                                return;
                            default:
                                Audio249440.this.pendingPermissionType = -1;
                                Audio249440.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio249440.this.pendingPermissionType = -1;
                        Audio249440.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The pending type and index stay set until onRequestPermissionsResult reads and
            // clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Access is already granted, so the request runs now and the pending values are cleared
        // after.
        switch (permissionType) {
            case 1:
                startSetRingtone(itemIndex, 1);
                break;
            case 2:
                startSetRingtone(itemIndex, 2);
                break;
            case 3:
                startSetRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * True for a non-null uri other than the last one whose fetch came back empty; for example
     * after stream X gave no metadata, hasNewHtml(X) is false and hasNewHtml(Y) is true.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise the file at
     * the cache service's path for that uri must exist.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the PlaylistManager to read the saved playlist file; the caller picks the age limit,
     * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED for
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249440.PlaylistManager.action.LOAD", null, this, Audio249440_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249440_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track-info fetch and opens the info dialog with the item's title and description plus
     * any stream details; artist, album and year are blanked here.
     */
    private void postTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        // The task and pending item are cleared before posting, so a later cancel of the progress
        // dialog finds no task to stop.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        // The dialog work is posted to mainHandler, so callers on other threads can use this
        // method too.
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio249440.this.removeDialog(3);
                    // Only null or the very ShoutcastMetadata.empty() instance counts as no stream
                    // data, since this is a reference comparison.
                    if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
                        Audio249440.this.trackInfoTitle = audioItem.title;
                        Audio249440.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line, giving "Title", empty line, "Song".
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            Audio249440.this.trackInfoTitle = audioItem.title + separator + separator + shoutcastMetadata.getSongTitle();
                        } else {
                            Audio249440.this.trackInfoTitle = audioItem.title;
                        }
                        // One line each for online status (non-zero status is online), current and
                        // unique listeners, peak, maximum and bitrate, separated by the platform
                        // line separator.
                        Audio249440.this.trackInfoShoutcast = new StringBuilder()
                                .append(shoutcastMetadata.status != 0 ? Audio249440.this.getString(R.string.metadata_status_online) : Audio249440.this.getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(Audio249440.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastMetadata.currentListeners), Integer.valueOf(shoutcastMetadata.uniqueListeners))).append(separator)
                                .append(Audio249440.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastMetadata.peakListeners))).append(separator)
                                .append(Audio249440.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastMetadata.maxListeners))).append(separator)
                                .append(Audio249440.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastMetadata.bitrate))).toString();
                    }
                    Audio249440.this.trackInfoArtist = "";
                    Audio249440.this.trackInfoAlbum = "";
                    Audio249440.this.trackInfoYear = "";
                    Audio249440.this.trackInfoDescription = audioItem.description;
                    Audio249440.this.trackInfoScrollY = 0;
                    Audio249440.this.showingTrackInfo = true;
                    Audio249440.this.showDialog(2);
                    Audio249440.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Opens the system screen that grants this package settings-write access, with request code
     * 50; onActivityResult picks the pending request up again.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -1 is the positive button and -2 the negative one; anything but OK clears the
                // pending request.
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                        Audio249440.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        Audio249440.this.pendingPermissionType = -1;
                        Audio249440.this.pendingItemIndex = -1;
                        return;
                    default:
                        Audio249440.this.pendingPermissionType = -1;
                        Audio249440.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio249440.this.pendingPermissionType = -1;
                Audio249440.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping playback position. If the service holds a
     * different playlist that neither matches the activity's nor is the same as the new one,
     * nothing is handed over. Otherwise the new playlist's current index is pointed at the item
     * the service is playing and it takes the service's player state.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service playlist matches the activity's, the index search is skipped
                // and only the player state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new playlist has the same item there;
                    // else the playing item is searched by value, then by uri. For example,
                    // playing index 3 with the item moved to 5 in the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service holds no playlist, which skips all of the matching
            // above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, updates the
     * indicator, stores it under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // When both fields hold the same instance, the first shuffle already made the orders
            // equal, so it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value straight after.
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator and stores it
     * under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is created lazily and reused, each call replacing its text; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A non-null showPause means the pause button should show.
        Object showPause = (!isPlaying || !isPlayingThisPlaylist()) ? null : 1;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != null) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only retints and keeps whatever drawable the button has.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the modes from preferences each time, so indicators follow what setShuffleMode and
     * setRepeatMode stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * The label is forced visible so stopping mid-cycle cannot leave it hidden; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then sets bar and label to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Chooses the tints for the controls. -1 takes a contrast color for the toolbar theme's color,
     * any other value is used as given; the inactive tint is derived from the toolbar color and
     * the active one, or equals the active tint when the theme has no toolbar style.
     */
    private void applyColorTheme(int tintColor) {
        if (tintColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
            }
        } else {
            this.activeColor = tintColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators get the inactive tint here whatever the mode, until
        // updateModeIndicators runs again.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts playback of one track. The local index is set first; playback is sent only when the
     * adapter has an item at that index and the service reference exists.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // recyclerView is read without a check; onCreate sets it before any click can arrive.
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The service is started with the playlist and the chosen index rather than called
            // directly, so it keeps running after unbinding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar read the now-playing text again.
            this.trackTitleView = null;
            // flag 1 is BIND_AUTO_CREATE; once connected, onServiceConnected refreshes the seek
            // bar, otherwise it is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even when the title view
     * is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Sends one track to SetRingtoneService as ringtone type 1, 2 or 4, with a toast for each case
     * that cannot proceed: no mounted external storage, no playlist, no item at the index, or a
     * live stream.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the service finds it when the intent runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249440.PlaylistManager.action.SAVE", null, this, Audio249440_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249440_playlist.json");
        Audio249440_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The stored name wins; a missing key gives SEQUENTIAL, so the playlist and service fallbacks
     * are reached only when no preferences object is returned. A stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    /**
     * Labels for the three ringtone types used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when service and playlist both exist and the service holds the same playlist as
     * the activity.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 settings-write access is always reported as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having phone service; otherwise any phone type but 0, the
     * platform's none value, counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the track resource arrays. The manager
     * is seeded with an empty playlist that carries the id, current modes and this class name,
     * then the EXPAND intent names the arrays and the file to save to.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249440_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio249440/playlist_729219_591227_249440";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The seed must be set before startService so the manager expands into it.
        Audio249440_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249440_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249440_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249440_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249440_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249440_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner at once or marks it for onCreateOptionsMenu; EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter once and later only swaps its playlist, then scrolls to the row
     * saved by saveListState.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio249440));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a pending refresh, track 0 starts if the service is stopped, or if it is paused
            // on a different playlist; a playing service, or one paused on this playlist, is left
            // alone. The flag is then cleared.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean startFirstTrack;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    startFirstTrack = true;
                } else if (this.audioService.isPaused()) {
                    startFirstTrack = !samePlaylist;
                } else {
                    startFirstTrack = false;
                }
                if (startFirstTrack) {
                    playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : repeatMode;
    }

    /**
     * Stores the first fully visible row for setupAdapter, plus the playlist's player state and
     * current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so row 0 is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Without the menu item the request is remembered in startProgressWhenReady and replayed in
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is looked up anew each call, because onStop
     * clears the field, and stays disabled while the service is absent or plays another playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                // With no track loaded the bar only goes to zero.
                if (this.audioService.hasTrack()) {
                    int time;
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is read from the service only when the title view is not cached,
                    // which is the case after playTrackAt or onStop cleared it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    time = this.audioService.getPosition();
                    // -1 from the service means unknown, shown as 0:00; the same holds for the
                    // duration below.
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second polling chain starts only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags act, and they seek the
                // service only while it plays this playlist, though the label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio249440.this.audioService != null) {
                            if (Audio249440.this.isPlayingThisPlaylist()) {
                                Audio249440.this.audioService.seekTo(progress);
                            }
                            Audio249440.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Negative indexes are ignored; others play that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the context menu for one row. Each entry's group says what it does (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone service, matching the check in
            // startSetRingtone.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249440_activity_title);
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

    /**
     * Checked by the shared parentChecker against the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the settings-write screen from requestWriteSettingsPermission; the return code
     * is not read, only whether access is now granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            } else if (!(this.pendingPermissionType == -1 || this.pendingItemIndex == -1)) {
                // With settings access granted and a request pending, the storage permission step
                // runs next for the same type and track.
                ensureStoragePermissionAndSet(this.pendingPermissionType, this.pendingItemIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands over the playlist and plays its current index (0 with no
     * playlist); prev and next move the service only when it plays this playlist, and otherwise
     * move just the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the activity's playlist to the service first, which
                    // replaces whatever the service was playing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Acts on a track context-menu choice; the item id is the track index and the group picks the
     * action. Each handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 carries no track index, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm first need settings-write access and then
                    // storage access; each step stores the pending request so the next can resume
                    // it.
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // Share sends describeItem text as plain text, falling back to
                        // listening_to with the app name when that text is empty.
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Group 11 downloads and then plays; without a bound cache service the request
                    // goes to AudioCacheService as an intent with AUTOPLAY true. Items that are
                    // not downloadable or are live streams are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true);
                        } else {
                            Intent downloadAndPlayIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAndPlayIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                            downloadAndPlayIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                            startService(downloadAndPlayIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Group 12 downloads without playing, by the bound service or by intent with
                    // AUTOPLAY false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Cancelling needs the bound cache service; with none, nothing is sent.
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen track.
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
                // Group 16 pauses and group 17 stops, each only when the service plays this
                // playlist and the chosen track is its current one.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Group 18 restarts the track: the current track of the playing playlist also
                    // seeks to 0; any other track only has its cached progress reset, which needs
                    // the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Group 19 deletes the cached copy, by the bound service or by a DELETE
                        // intent to AudioCacheService.
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen and decides how the playlist arrives: built at once from resources, loaded
     * through the PlaylistManager, or, when the manager is already busy, awaited from its
     * broadcast. Saved state restores the track-info fields before the playlist work, because they
     * set the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio249440_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated layout keeps the id its own root declares.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The layout must contain R.id.recycler, since the view is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or a visible dialog both count as track info being restored.
            restoringTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        if (!Audio249440_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249440_track_types, R.array.Audio249440_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Track info showing or being restored loads with age 0; otherwise a saved file up
                // to a day old is accepted.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built from the four resource arrays right here and
                // attached to the list with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio249440/playlist_729219_591227_249440";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio249440_track_files, R.array.Audio249440_track_titles, R.array.Audio249440_track_descriptions, R.array.Audio249440_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                this.playlist = withTracks.build();
                setupAdapter();
            }
        } else {
            // The manager is still loading or expanding, so its broadcast will bring the playlist;
            // only a fresh start recomputes the refresh flags.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249440_track_types, R.array.Audio249440_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio249440_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme for the theme's default tint; onToolbarSwatchReady may retint
        // later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose inflated view is kept for onPrepareDialog to fill;
     * dialog 3 is an indeterminate progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface trackInfoDialog, int which) {
                        Audio249440.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface trackInfoDialog) {
                        Audio249440.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface gettingInfoDialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so it is built anew next time; with no task running, cancel does nothing
                        // more.
                        if (Audio249440.this.trackInfoTask != null) {
                            Audio249440.this.trackInfoTask.cancel(true);
                            Audio249440.this.trackInfoTask = null;
                            Audio249440.this.pendingTrackItem = null;
                            Audio249440.this.removeDialog(3);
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

    /**
     * Share is shown in the bar (2 means always) with its icon when enabled, and removed
     * otherwise; refresh is kept only for expandable playlists, and a deferred animation starts
     * once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes start and stop of the animation no-ops until the menu
            // has a refresh item again.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The service was unbound in onStop; this drops the reference, cancels any fetch and stops the
     * blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        this.audioService = null;
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing data when it has
     * a track, from the local current item otherwise, and from the app name as a last resort;
     * refresh saves the scroll position and expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Object handled = null;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String text = "";
                // The now-playing text is used unless empty or equal to no_track, and remote items
                // add their uri after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no track; the playlist needs a current
                    // index.
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = 1;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                }
                break;
            // No current-track lookup exists here, so this entry always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            default:
                break;
        }
        // Any non-null value in handled means the item was handled. The shuffle items leave it
        // null, so they also pass to super.
        if (handled != null) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on each pause so setupAdapter can restore it.
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts a fetch
     * for pendingTrackItem each time it is shown: stream metadata for live streams, tag metadata
     * for assets and files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading, line
                // and text only when its value is non-empty, and hides all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio249440.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the last fetch for the same uri came
                // back empty, in which case the dialog opens at once without stream details.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(ShoutcastMetadata shoutcastMetadata) {
                                // An empty result remembers the uri so the next request for it
                                // skips the fetch; any real result clears the mark.
                                if (shoutcastMetadata != ShoutcastMetadata.empty()) {
                                    Audio249440.this.lastBadHtml = null;
                                } else {
                                    Audio249440.this.lastBadHtml = item.uri;
                                }
                                Audio249440.this.postTrackInfo(item, shoutcastMetadata);
                            }
                        });
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        postTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // The tags of an asset or a file fill the artist, album and year sections; the
                    // rest is filled as postTrackInfo fills it without stream metadata.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            Audio249440.this.trackInfoTask = null;
                            Audio249440.this.pendingTrackItem = null;
                            Audio249440.this.removeDialog(3);
                            Audio249440.this.trackInfoTitle = item.title;
                            Audio249440.this.trackInfoShoutcast = "";
                            Audio249440.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            Audio249440.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            Audio249440.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            Audio249440.this.trackInfoDescription = item.description;
                            Audio249440.this.trackInfoScrollY = 0;
                            Audio249440.this.showingTrackInfo = true;
                            Audio249440.this.showDialog(2);
                        }
                    };
                    // Assets are opened through the AssetManager; any other item is read by
                    // FileMetadataTask from its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder is prefixed when set; folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens with title
                            // and description, through postTrackInfo with no metadata.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio249440.this.postTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                // With no item to fetch the progress dialog is removed; the removal is posted so
                // it runs after this prepare call returns.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio249440.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermissionAndSet and map to ringtone types
     * 1, 2 and 4; the request runs only when the first result is 0, the granted value.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, granted or not.
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, a return to the screen refreshes ads and reacts to the manager's
     * last status: EXPANDED expands again and SAVED reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio249440_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration-change retain; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and registers the three receivers; each is registered only if
     * onStop has cleared it, so repeated starts do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind already done or in flight is not repeated.
        if (!(this.serviceBound || this.serviceStarting)) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }
        // Called before the bind completes, so the bar usually starts disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache pass, unbinds, unregisters receivers and collapses the refresh item.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio249440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinding only happens after a completed bind; a bind still in flight keeps
        // serviceStarting set.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and re-reads the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 means no toolbar color was found. tintColor goes to applyColorTheme, where -1 selects
     * the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // The control bar gets the toolbar color only when a color was found.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must contain the views this activity looks up, including the music_controls stub
     * and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
