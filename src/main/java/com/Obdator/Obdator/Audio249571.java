/*
 * Runs an audio playlist screen: it keeps a Playlist in step with a bound AudioService, shows
 * playback state in the music controls and the track list, and offers per-track actions from a
 * context menu. The playlist comes either straight from resource arrays in onCreate or, when it is
 * expandable, from Audio249571_PlaylistManager. That manager is driven by LOAD, SAVE and EXPAND
 * intents and answers with broadcasts, which PlaylistManagerReceiver turns into a new playlist
 * handed on to the service. onStart binds the service and registers the receivers and onStop
 * undoes both, so playback broadcasts reach AudioServiceReceiver only between them. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the local and the service
 * playlist. Setting a sound goes through a write-settings check and a storage permission request
 * before SetRingtoneService starts, and background tasks gather track info for managed dialogs.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for the control buttons wired in onCreate, and is passed three times to
 * the AudioListAdapter constructor in refreshPlaylistView, so list row clicks arrive at
 * onItemClick and context menus are built by onCreateTrackMenu. Most state lives in fields shared
 * between UI callbacks, the two service connections, the broadcast receivers and posted runnables.
 */
public class Audio249571 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file that stores only the shuffle and repeat mode names; the
     * list position and player state go to the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREFS = "com.Obdator.Obdator.AudioActivity";

    /**
     * Both modes are stored as enum constant names and read back with valueOf, so a stored name
     * that no longer matches a constant makes valueOf throw IllegalArgumentException when the mode
     * is loaded.
     */
    private static final String SAVED_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String SAVED_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys in the activity's private preferences, written together by savePlaylistState on each
     * pause; refreshPlaylistView reads the list index back to scroll to the first row that was
     * fully visible.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    private static final String SAVED_PLAYER_STATE_KEY = "playerState";
    private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and matched in onActivityResult. It is kept apart from the values 1 to 3, which serve as
     * storage permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The cache file name is given to the cache service in cacheConnection, and the playlist file
     * name travels as the FILENAME extra on each LOAD, SAVE and EXPAND intent to the playlist
     * manager.
     */
    private static final String FILENAME_CACHE = "Audio249571_cache.dat";
    private static final String FILENAME_PLAYLIST = "Audio249571_playlist.json";

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; it is not
     * cleared by onServiceDisconnected or by unbinding in onStop.
     */
    private AudioService audioService;

    private static boolean firstLaunch = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, which keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with cancel(true) and set to null in onStop; its doInBackground checks isCancelled
     * between tracks, so a cancel takes effect at the next track.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, filled by setTrackInfo and by the tag listener in
     * onPrepareDialog, and saved and restored with the instance state so the dialog shows the same
     * text after the activity is recreated. trackInfoScrollY is reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS), because
     * onPrepareDialog reads it to choose and start the fetch; it is cleared when the info is shown
     * or the fetch cancelled, and saved as a parcelable across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelling the progress dialog and onDestroy both call cancel(true) on it
     * and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose status page was invalid. It is null after a valid read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. Then the playlist is
     * loaded from and saved to FILENAME_PLAYLIST, refreshed in onRestart and saved in onStop;
     * otherwise onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are available, either
     * in onServiceConnected or in refreshPlaylistView, and the flag is cleared there. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction is true; it is null before the
     * options menu exists, which is why startRefreshAnimation falls back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found. needRefreshAction decides whether the refresh item stays
     * in the menu. Both survive recreation through the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * True from the moment the track dialog is shown until its OK button or a cancel clears it.
     * onCreate reads the saved value to ask for a playlist load with a zero age limit instead of
     * one day.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected, by the manager's loaded or expanded playlist in PlaylistManagerReceiver,
     * or built from resources in onCreate, so a reference held elsewhere may point at an older
     * object.
     */
    private Playlist playlist;

    /**
     * Set by cacheConnection; while audioCacheService is null, the download and delete actions
     * fall back to intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingTask;

    /**
     * Views looked up lazily and cached. onStop sets seekBar and trackTitleView back to null, and
     * playTrack nulls trackTitleView so the next updateProgressBar takes the title from the
     * service again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause are shown one at a time by updatePlayPauseButtons; each is looked up on first
     * use if it was not found earlier.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and it is passed to
     * AppInfo.getAppName when share text falls back to the app's name.
     */
    int themeResId = -1;

    /**
     * -1 in both means nothing pending. The code is the menu action (1 ringtone, 2 notification, 3
     * alarm) and doubles as the storage permission request code; the type field carries the track
     * position, because the menu handler passes the position there. For a notification sound on
     * track 5 the pair is 2 and 5.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, which changes its text and shows it again instead of making a
     * new toast per message.
     */
    private Toast toast = null;

    /**
     * Tints for the controls: primary for buttons and time labels, secondary for the shuffle and
     * repeat indicators when off. applyThemeColors replaces both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * serviceStarting marks a bind request in flight so onStart does not call bindService again
     * before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu entries and the share action; all start true, and
     * onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field while the activity is built on the main thread, so it posts there; track
     * info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService. onServiceConnected assigns audioService before anything
     * else, because updateProgressBar, the playlist reconciliation and the mode loaders all read
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateProgressBar();
            // A service that is already paused gets the blinking time label at once; later pauses
            // start it from AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // adopt the service's playlist when it is the same one,
            // otherwise hand the current playlist to the service
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with start index 0 and autostart turned off;
                // starting playback is left to the pendingRefresh check below or to a later play
                // intent.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // pendingRefresh is honoured here only when a local playlist exists; otherwise
                // refreshPlaylistView handles it after the playlist arrives.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons are redrawn from the stored modes, which loadShuffleMode and
            // loadRepeatMode read from preferences first.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; a disconnect clears the bound flag and drops
     * pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // let the service know which cache we are using
            audioCacheService.selectItem(FILENAME_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Toggles the current time label each tick while playback is paused. The Playing, Stopped and
     * Preparing cases in AudioServiceReceiver stop it and force the label visible again, and
     * onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called on return from the write-settings screen. If writing is now allowed, the stored
     * action resumes through setSoundWithPermission, for example code 1 and position 4 for a
     * ringtone on the fifth track; otherwise the pending pair is reset to -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingPermissionType != -1)) {
                        setSoundWithPermission(pendingPermissionCode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it only sets
     * progressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a request made before the menu existed is dropped as
     * well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the local playlist to the service after carrying over what the service knows. When the
     * service playlist is the same playlist but does not match, the current index is recovered:
     * the service's index is kept if the local item there is the service's current item, else the
     * item is found by equality and then by uri. Example: service at index 3, reloaded list with a
     * track inserted at 0, the item is found at 4 and the local index becomes 4. A different
     * playlist in the service returns early and nothing is handed over.
     */
    private void applyPlaylistToService() {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // checkConsistency is static and runs whenever the service has a playlist, before
            // the instances are compared.
            Playlist.checkConsistency();

            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                int currentIndex = servicePlaylist.getCurrentIndex();
                if ((currentIndex == -1) || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            // The player state is copied whenever the service has a playlist, so savePlaylistState
            // stores what the service is doing.
            playlist.playerState = audioService.getState();
        }

        // Also reached when the service has no playlist, in which case the local one is simply
        // handed over.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Asks the playlist manager service to read FILENAME_PLAYLIST with the given age limit; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 when track info is being restored and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.Obdator.Obdator.Audio249571.PlaylistManager.action.LOAD",
                null, this, Audio249571_PlaylistManager.class);
        loadIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        loadIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, not the intent,
     * so it is set before startService; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Obdator.Obdator.Audio249571.PlaylistManager.action.SAVE",
                null, this, Audio249571_PlaylistManager.class);
        saveIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio249571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist shell carrying the id, source, stored modes and this activity's
     * class name, and asks the manager to fill it from the four resource arrays and save it
     * afterwards. The shell goes through setCurrentPlaylist before startService, and the refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Obdator.Obdator.Audio249571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio249571_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Same id string as the playlist built directly in onCreate.
        builder.id = "Audio249571/playlist_729219_591227_249571";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();

        builder.activityClassName = this.getClass().getName();

        Audio249571_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio249571_track_files);
        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio249571_track_titles);
        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio249571_track_descriptions);
        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio249571_track_types);

        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        expandIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * list index saved by savePlaylistState, defaulting to row 0. Without a recycler view it does
     * nothing, pendingRefresh included.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio249571));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(SAVED_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // if this was a pending refresh, then now we can set the playlist
        // in the audio service, which will load and start playing it
        if (pendingRefresh && (playlist != null) && (audioService != null)) {
            // Track 0 is started when the service is stopped, or paused on another playlist; a
            // service paused on this playlist is left to resume where it was.
            boolean favePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !favePlaying)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION, as for an
     * empty list), plus the player state name and current index when a playlist exists. commit
     * writes synchronously, so the values are stored when this returns.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt(SAVED_LIST_INDEX_KEY, listIndex);
                if (playlist != null) {
                    editor.putString(SAVED_PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(SAVED_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored. Because getString gets a
     * default, the later fallbacks to the playlist, the service and SEQUENTIAL are used only when
     * no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (pref != null) {
            String strMode = pref.getString(SAVED_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Sets the mode on both playlists and persists it. Turning shuffle on shuffles the local
     * playlist, and the service playlist is shuffled only when hasSameOrder reports an order
     * different from the local one, or when there is no local playlist. Turning shuffle off only
     * sets the mode field here, without reordering.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(SAVED_PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, shows no toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential resets the shuffle drawable and tints it with the secondary colour; shuffle keeps
     * the current drawable and tints it with the primary colour. Without the indicator view
     * nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable drawable1 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable1);
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (pref != null) {
            String strMode = pref.getString(SAVED_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist; the local playlist field, icon and preference follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain repeat icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable wrappedDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(wrappedDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons report to okListener, whose which argument tells them apart; dismissing the
     * dialog by back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service counts only when it plays this activity's playlist, so while another
     * playlist plays the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar on each call and enables it only while the service plays this
     * activity's playlist. With a track loaded it sets max to the duration, shows position and
     * total (0:00 when either is -1) and, while playing, schedules progressRunnable one second
     * later; without a track progress goes to 0. The change listener is installed anew on each
     * call.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is taken from the service only when no title view is cached,
                        // which is the state playTrack and onStop leave behind.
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; progress set by code arrives with fromUser false and is
                // ignored. The time label follows the drag even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                // Refreshes the play and pause buttons from the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and current time once per second and reposts itself only while the
     * service is playing, so pausing ends the chain; onStop nulls seekBar, which also ends it at
     * the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null value that differs from the last uri stored for a failed metadata read.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // fills the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Metadata counts only when it is not null and not the shared empty instance, compared by
        // reference. A song title is put under the item title after a blank line, so item Radio
        // with song Tune gives Radio, two line separators, then Tune. A non-zero status selects
        // the online string, and the description comes from the item in both branches.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here; only the tags of an asset or a file fill them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, since
     * it is called from fetch callbacks. The posted step removes the progress dialog, stores the
     * info, resets the scroll position and opens the track dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime check and writing counts as allowed; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending action and asks the user first; OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues from there. Any
     * other button or a cancel resets the pending pair to -1.
     */
    private void requestWriteSettingsPermission(int code, int type) {
        pendingPermissionCode = code;
        pendingPermissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Second step after write-settings: with storage permission granted it maps the menu code to a
     * sound type (1 to 1, 2 to 2, 3 to 4), calls setAsSound with the position and resets the
     * pending pair. Otherwise it requests the permission with the menu code as request code, after
     * a rationale dialog when the system asks for one, and onRequestPermissionsResult finishes the
     * job.
     */
    private void setSoundWithPermission(int code, int type) {
        pendingPermissionCode = code;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio249571.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
                        });

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
        } else {
            switch (code) {
                case 1:
                    setAsSound(type, 1);
                    break;
                case 2:
                    setAsSound(type, 2);
                    break;
                case 3:
                    setAsSound(type, 4);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The request code is the menu code 1 to 3 and the stored type is the track position, so code
     * 3 granted for position 2 calls setAsSound(2, 4). A denial or an empty result does nothing,
     * and the pending pair is reset for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Ignores null or empty text; the single toast is created on first use.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the instance state still carries the
     * title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only while it plays this playlist;
     * otherwise they just move the local current index and redraw the list. Shuffle toggles
     * between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent musicIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                musicIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
                musicIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                startService(musicIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(backIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local current index, takes the item from the adapter and, when the service exists,
     * hands it the playlist and sends a play intent with the position. The title view is forgotten
     * so updateProgressBar reads the new title; if the service is not bound the same intent is
     * used to bind, otherwise the progress bar is refreshed now. With no item or no service
     * nothing is sent, and recyclerView must exist since its adapter is read without a check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent musicIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                musicIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", position);
                startService(musicIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(musicIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgressBar();
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id carries the action, which
     * onContextItemSelected decodes. Nothing is added for an invalid position, and a null item
     * only changes the header. The ringtone entry also depends on isWifiOnlyDevice().
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, MENU_ORDER_TRACK_INFO, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isWifiOnlyDevice()) {
                    contextMenu.add(MENU_GROUP_RINGTONE, position, MENU_ORDER_RINGTONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, MENU_ORDER_NOTIFICATION_SOUND,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, position, MENU_ORDER_ALARM_SOUND, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the action in onContextItemSelected, which also handles groups 11 to 19 as
     * literals, so a new group must avoid both sets. Every order value here is 0.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_ORDER_RINGTONE = 0;
    private static final int MENU_ORDER_NOTIFICATION_SOUND = 0;
    private static final int MENU_ORDER_ALARM_SOUND = 0;
    private static final int MENU_ORDER_TRACK_INFO = 0;

    /**
     * The item id is the track position, and -1 goes straight to super. The three sound groups
     * check writing permission first and continue in setSoundWithPermission or
     * requestWriteSettingsPermission; groups 11 to 19 download, cancel, play, pause, stop, rewind
     * or delete the track. Every handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    String message = "";

                    // The share text describes the track, falling back to the listening_to string
                    // with the app name when the description is empty.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            message = buildTrackDescription(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            break;
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingTrackItem is set before showDialog because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingTrackItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;
            case 11: {
                // download the item and play it when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Only downloadable items that are not live streams are downloaded. The
                        // bound cache service is called directly; without it the same request goes
                        // as a DOWNLOAD intent whose AUTOPLAY extra matches the third
                        // startDownload argument.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            }
            break;
            case 12: {
                // download the item without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Same as the previous group with autoplay off.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
            case 14:
            // Both groups start the track, the same as a row click.
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause acts only on the row that is the current track of the playlist the
                        // service is playing; other rows are ignored, and stop below follows the
                        // same rule.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
            }
            break;
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
            }
            break;
            // Rewinds the track: for the current track of the playing playlist the service seeks
            // to 0 and the cached progress is reset; for any other row only the cached progress is
            // reset, which needs the cache service. The list is redrawn when anything changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    // Deletion goes to the bound cache service, or as a DELETE intent when none is
                    // bound.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The share item is shown as an action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested before the menu existed starts
     * now; otherwise refreshMenuItem is nulled so the animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder, followed by
     * the uri of a remote current item; without a service track it describes the local current
     * item, and an empty result falls back to the app name. Refresh saves the list position before
     * expanding. The shuffle items leave handled false, so super.onOptionsItemSelected also runs,
     * and the repeat items apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackDescription(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeResId)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch (mode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text from the title, with artist, album and year in brackets joined by
     * commas, and the uri appended after a space for remote items. For title Song, artist A and
     * album B the name is Song (A, B). Without a title the uri is used alone and no details
     * follow; a null item gives an empty name. The name is always passed through the listening_to
     * string.
     */
    private String buildTrackDescription(AudioItem item) {
        String fileName = "";
        if (item != null) {
            fileName = item.title;
            if ((fileName == null) || fileName.isEmpty()) {
                fileName = item.uri;
                if ((fileName == null) || fileName.isEmpty()) {
                    fileName = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    fileName += " (";
                    if (hasArtist) {
                        fileName += artist;
                        if (hasAlbum) {
                            fileName += ", " + album;
                        }
                        if (hasYear) {
                            fileName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fileName += album;
                        if (hasYear) {
                            fileName += ", " + year;
                        }
                    } else if (hasYear) {
                        fileName += year;
                    }
                    fileName += ")";
                }

                if (item.isRemote()) {
                    if (fileName.length() > 0) {
                        fileName += " ";
                    }
                    fileName += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, fileName);
    }

    /**
     * Inflates the music controls, wires the buttons and list, and restores saved fields before
     * the playlist is chosen, because the restored flags steer that choice. When the playlist
     * manager is idle, an expandable playlist is loaded through it and any other is built from the
     * resource arrays at once; when it is busy, the activity waits for its broadcast and resumes
     * the animation if it is expanding. Theme colours are applied last, once the control views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio249571_activity_title);

        // The stub is given the controls layout; setInflatedId(View.NO_ID) leaves the inflated
        // root with its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getAppNameId(this);
        }

        boolean needTrackInfo = false;
        // The bundle keys match those written in onSaveInstanceState; a restored open dialog or a
        // pending fetch sets needTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = needTrackInfo || (pendingTrackItem != null);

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        if (!Audio249571_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio249571_track_types, R.array.Audio249571_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track dialog or fetch loads with age limit 0 instead of one day.
                loadPlaylist(!needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio249571/playlist_729219_591227_249571";
                builder = builder.withResources(this, R.array.Audio249571_track_files, R.array.Audio249571_track_titles, R.array.Audio249571_track_descriptions, R.array.Audio249571_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();

                builder.activityClassName = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the expandable flags; a restored instance keeps
                // its saved values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio249571_track_types, R.array.Audio249571_track_files);
            }
            if (Audio249571_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * -1 means derive the primary colour as the contrast colour of the toolbar theme, and leave it
     * unchanged when no such theme exists; any other value is used as given. The secondary colour
     * starts equal to the primary and becomes the inactive variant when a toolbar theme exists.
     * Buttons and time labels take the primary, the shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int primaryColorCandidate) {
        // Set the primary and secondary colors of the audio controls, we use the theme
        // unless we got one from the toolbar
        if (primaryColorCandidate == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
            }
        } else {
            primaryColor = primaryColorCandidate;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the content colour always goes to
     * applyThemeColors, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio249571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns audio_event on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog's scroll position is read from the live view only while the track dialog is
     * showing; otherwise no scroll key is written and onCreate restores 0. Every key here matches
     * one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED expands again and
     * SAVED reloads with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio249571_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isWifiOnlyDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service exists, a local playlist exists and the service holds the same
     * playlist; it gates seeking, skipping, button state and the handling of every service
     * broadcast.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Parameter order is position first, sound type second. It needs mounted external storage and
     * a valid position; live streams are refused, as is type 1 when isWifiOnlyDevice() returns
     * false. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isWifiOnlyDevice() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their names; any other value throws
     * IllegalArgumentException, so callers pass only these.
     */
    private String getSoundTypeName(int type) {
        String result = null;

        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Builds each managed dialog once; removeDialog discards it so the next showDialog builds it
     * afresh. The track dialog keeps its inflated view in trackInfoView, and OK or a cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels a running fetch, clears the pending
     * item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the track dialog each of artist, album, year, stream status
     * and description is shown with its heading and line only when its text is non-empty, and
     * hidden otherwise; an empty title becomes track_has_no_title. For the progress dialog it
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        if (title != null) {
                            titleView.setText(title);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll position is applied in a posted runnable, after the
                            // new text has been laid out.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A stream has its page fetched unless its uri equals lastBadHtml, in which case empty
            // metadata is shown at once. A valid result clears lastBadHtml, and an invalid one
            // stores the stream's uri.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            // A page that is no status page is remembered by the stream's uri;
                            // no answer at all is not.
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(ShoutcastMetadata metadata) {
                                    if (metadata != ShoutcastMetadata.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(item, metadata);
                                    } else {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                }
                            };

                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can stop it.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // The tags of an asset or a file fill the artist, album and year sections.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The callback clears the fetch state, removes the progress dialog
                                // and fills the fields through setTrackInfo with no metadata
                                // before the tags overwrite artist, album and year; a null result
                                // leaves them empty.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                setTrackInfo(item, null);
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK);
                            }
                        };

                        // Assets are opened by path, with the playlist folder prepended when it is
                        // non-empty: folder audio and uri a.mp3 give audio/a.mp3. If opening fails
                        // the info is shown without metadata.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String assetPath = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri by FileMetadataTask.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted step.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds the service with a START action unless it is bound or a bind is already in flight,
     * registers the three receivers, and refreshes the progress bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter(
                    "com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateProgressBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio249571_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cached views are dropped so the next start looks them up again, and any refresh
        // animation or deferred request for one is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info fetch and stops the blink timer; the service reference is
     * dropped here rather than on disconnect.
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * One ParentChecker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and reports whether anything
     * changed; onPostExecute then redraws the list. The activity field must be set before execute,
     * as doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // activity whose playlist is synchronized with the audio cache
        Audio249571 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean saveEnabled = CachePrefs.isCachingEnabled();
                boolean download = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as current,
                    // so no row is treated as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrent;

                            String uri = item.uri;
                            isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // a saved item stays saved only while saving is enabled and its file exists
                                    boolean validFile = false;
                                    if (saveEnabled) {
                                        boolean fileExists = false;
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            String filePath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        validFile = fileExists;
                                    }

                                    if (!validFile) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items
                                // start downloading; otherwise a PLAYING or STREAMING entry that
                                // is not the current track of the playing playlist is set to
                                // STOPPED.
                                if (download && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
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
                    // Without the service only the saved flags are checked, by the same file rule
                    // as above.
                    int nItems = activity.playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean validFile = false;
                                    if (saveEnabled) {
                                        boolean fileExists = false;
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            String filePath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        validFile = fileExists;
                                    }

                                    if (!validFile) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. The state name
     * is converted with valueOf, so an unknown name throws; after any state change the list is
     * redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            updateProgressBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopping resets the seek bar and time, shows the play button, stops
                            // the blink and blanks the title unless it already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            // Preparing takes the title from the service and shows the pause
                            // button while the position restarts at 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while a seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, a real text is
                    // blanked unless the title already reads no_track, matching the Stopped case.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message changes nothing.
                    String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager. needToSet is computed before the local playlist is
     * replaced, so it compares the service's playlist with the old local one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needToSet = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio249571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override those carried by the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService();

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The adopted playlist is saved back through the manager.
                    savePlaylist();

                    if (needToSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the resources instead.
                expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without a save here, since the expand
                // request already asked the manager to save; the refresh animation stops even when
                // no playlist arrived.
                boolean needToSet = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio249571_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService();

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (needToSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Obdator.Obdator.Audio249571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation; valueOf throws on an unknown
                // status name.
                String strStatus = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
