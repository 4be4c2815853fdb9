/*
 * Runs one audio screen: a scrolling track list, a strip of playback controls, and a context menu
 * for each track. Playback goes through a bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio249475_PlaylistManager, which hands
 * the result back through its static current-playlist slot when a broadcast arrives. Shuffle and
 * repeat live in shared preferences and are copied into the playlist and the service. The track
 * menu can set a ringtone, notification or alarm sound after permission checks, share a track, or
 * show track details fetched by background tasks into managed dialogs. Binding and broadcast
 * receivers are set up in onStart and torn down in onStop.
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

import com.Obdator.Obdator.Playlist.RepeatMode;
import com.Obdator.Obdator.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control strip, and as the list adapter's row-click and
 * context-menu listener, so taps on rows reach onItemClick and onCreateTrackMenu.
 */
public class Audio249475 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Name passed to audioCacheService.selectItem as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio249475_cache.dat";
    /**
     * File name that the playlist manager is given for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio249475_playlist.json";
    /**
     * Id stamped on every playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio249475/playlist_729219_591227_249475";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which serve
     * as menu groups and as storage-permission request codes, so onActivityResult can tell the two
     * flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the control strip background.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string when the service stops or changes its now-playing text.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Every use checks it for null
     * because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers only when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so its result does not touch the list after the screen
     * stops.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and applied again after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. They are filled by showTrackInfoDialog or
     * the file metadata listener before showDialog, and saved in instance state so the dialog can
     * be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Restoring it from saved state counts as a pending info
     * request, which makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch that is running, if any; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a stream uri by isDifferentFromLastHtml to decide whether a stream's details
     * are fetched again; written and read across threads, hence volatile.
     */
    volatile String lastHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It selects between
     * loading and expanding through the manager and building the playlist in place, and gates
     * saving on stop and reloading on restart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next playlist hand-off in onServiceConnected or refreshPlaylistView starts
     * track 0 and clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only after onCreateOptionsMenu and only when needRefreshAction is
     * set; until then spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
     * saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it; saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name id, which the share actions use for their fallback
     * text.
     */
    int sourceId = -1;
    /**
     * The two pending fields carry a sound request across a permission prompt: the menu group (1
     * to 3) and the track index. -1 in either means nothing is pending, and every exit from a
     * prompt clears both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColors at the end of onCreate, and again
     * whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound tracks a live connection. serviceStartRequested stops onStart from issuing a
     * second bind while the first is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Each flag gates one track menu entry and the matching branch of onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; flipped by each run of blinkController.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks update
     * views and dialogs there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Hooks the activity up to the playback service and reconciles the two playlists once the
     * binding is live.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first because until now every call returned early without a
            // service.
            updateProgressControls();

            // A service that was already paused when the screen came up starts the elapsed-time
            // blink, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Both checks are needed: the activity may not have built its playlist yet, and a
            // disconnect can race with this callback.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // An idle service with no tracks takes this activity's playlist, with auto
                    // start off so binding alone never begins playback.
                    audioService.setPlaylist(Audio249475.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (Audio249475.this.playlist.isSamePlaylist(playlist)) {
                    // When the service already holds this same playlist, its instance is adopted,
                    // so the list shows the service's current track and state instead of a stale
                    // copy.
                    Audio249475.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter rowsAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (rowsAdapter != null) {
                        rowsAdapter.setPlaylist(playlist);
                    }
                }
                // A refresh requested before the service was available starts from the first track
                // now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn only now because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service, whose reference is used by the download, delete and progress
     * menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's cache file as soon as it is reachable.
            audioCacheService.selectItem(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A cache request belongs to one connection and is dropped when it ends.
            cacheRequest = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs make the
     * elapsed time blink while playback is paused; Playing, Preparing and Stopped stop it and
     * force the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second. It reposts itself only while the service is playing, so the
     * loop ends by itself when playback stops or when seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the time text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249475_activity_title);
    }

    /**
     * The parent screen counts as reachable according to the shared checker, keyed by "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding is requested at most once per start, and all three receivers are registered here so
     * broadcasts only arrive while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and playerConnection receives the binder.
            Intent playIntent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Filters the five service broadcasts. Adding CATEGORY_DEFAULT means only intents carrying
        // no category or that category match.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        // Results from the ringtone service arrive as RINGTONE_SET or ERROR.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager reports loading, saving, expanding and errors on these five
        // actions, all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Before the service connects this only disables the seek bar, since audioService is still
        // null.
        updateProgressControls();
    }

    /**
     * Everything onStart set up is released here, in roughly reverse order.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out, unless the manager is already saving or
        // expanding and would write the file anyway.
        if (playlistIsExpandable && !Audio249475_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also clears serviceStartRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        // Clearing the cached views makes the next lookup find them again; with seekBar null the
        // progress loop stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and drops any deferred spinner request.
        hideRefreshProgress();
    }

    /**
     * The scroll position is saved on every pause so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The fetch is cancelled and the pending item dropped so no callback shows a dialog on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /**
     * Only an expandable playlist is refreshed on return. EXPANDED status re-runs the expansion;
     * SAVED status reloads the stored file when it is less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio249475_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
     * Only the write-settings flow is handled here; other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_WRITE_SETTINGS_PERMISSION) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // The result code is not consulted. The grant is read from canWriteSettings after
        // returning.
        if (canWriteSettings()) {
            // Resumes the parked sound request only when both the menu group and the track index
            // are still set.
            if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                requestSetAsSound(pendingRequestCode, pendingTrackIndex);
            }
        } else {
            // Without the grant, the parked request is dropped.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager counts as telephony present; otherwise PHONE_TYPE_NONE (0) means a device
     * without a phone radio, where the ringtone entry is hidden and ringtone setting refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Parks the request, then asks the user before opening the system write-settings screen for
     * this package; the result comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the OK button; the negative button
                    // lands in default and clears the parked request.
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the text shared for a track, always wrapped in the listening_to string. A title gets
     * a bracket of whichever of artist, album and year are non-empty, in that order; for example
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)". A track without a title is
     * described by its uri alone, or by an empty string when that is empty too.
     */
    private String buildShareText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The commas go only between fields that are present, so album plus year gives
                // "(B, 1999)" and year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended, after a space, only for items that isRemote accepts.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // With no title, the uri is used as is and the remote check is skipped, so it is
                // never appended twice.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            // A null item still produces the listening_to text, with an empty argument.
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The shell playlist placed in the manager's static slot carries the id,
     * modes and activity class; PlaylistManagerReceiver reads the result back from that slot when
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249475.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249475_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The shell must be in the static slot before startService, because the intent itself
        // carries only resource ids and the file name.
        Audio249475_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249475_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249475_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249475_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249475_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * maxAgeMillis is sent as MAX_AGE_MILLISECS. Callers pass DAY_IN_MILLIS, or 0 when a track info dialog is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249475.PlaylistManager.action.LOAD", null, this, Audio249475_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and falls back to
        // expandPlaylist on PLAYLIST_NOT_LOADED.
        startService(intent);
    }

    /**
     * Writes the first fully visible row to this activity's private preferences, or 0 when no row
     * is fully visible, along with the playlist's player state name and current index. Nothing is
     * written before the layout manager exists.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition != -1) {
                listIndex = firstVisiblePosition;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the screen in a fixed order: inflate and wire the control strip, set up the list,
     * restore saved state, then choose where the playlist comes from, and finally apply volume,
     * ads and colours. The playlist source is one of three: wait for a manager job already under
     * way, load or expand through the manager, or build it in place from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio249475_activity_title);
        // The control strip is a ViewStub; NO_ID keeps the stub's own id on the inflated layout,
        // which onToolbarSwatchReady later looks up as music_controls.
        ViewStub actionBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (actionBarStub != null) {
            actionBarStub.setLayoutResource(R.layout.music_controls);
            actionBarStub.setInflatedId(View.NO_ID);
            View inflated = actionBarStub.inflate();
            if (inflated == null) {
                actionBarStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when still null, since updatePlayPauseButtons may already
        // have found them.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a dialog on screen both count as track info to bring back.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back on the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (Audio249475_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is only worked out on a fresh start; after recreation the saved flags
            // already hold it.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio249475_track_types, R.array.Audio249475_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion survives recreation, so its spinner is shown again, or deferred until
            // the menu exists.
            if (Audio249475_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio249475_track_types, R.array.Audio249475_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age 0 when restoring a track info dialog, otherwise one day.
                long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built right here from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Audio249475_track_files, R.array.Audio249475_track_titles, R.array.Audio249475_track_descriptions, R.array.Audio249475_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is recorded only when a display is available.
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Shows the current playlist in the list and scrolls back to the saved row. The adapter is
     * created once; later calls only swap its playlist, so rows keep their views.
     */
    private void refreshPlaylistView() {
        int listIndex = 0;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio249475));
            } else {
                AudioListAdapter rowsAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (rowsAdapter != null) {
                    rowsAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The saved index comes from saveListPosition; 0 when nothing was saved.
                listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; in every other case the flag is simply cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Copies the service's current track and state into the freshly loaded playlist, then hands it to the service.
    private void mergeService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service without a playlist is
        // handed the new one with no state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service still matches the old playlist, no remapping is done and only
                // the player state is copied over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist is left alone and is not handed
                        // the new one.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if the new playlist has the same item
                    // there. For example, if the service is on index 3 playing X and the new
                    // playlist holds X at 5, the check fails, indexOf finds 5, and 5 becomes
                    // current.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to matching by uri when the item itself is not found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, updates
     * the indicator, stores the mode and shows message when it is non-empty. Turning shuffle on
     * reshuffles the activity's playlist; the service's playlist is reshuffled only when
     * hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the shared audio preferences, where getShuffleMode
                // and onPrepareOptionsMenu read it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win, with SEQUENTIAL as their default; the playlist, the service and finally
     * SEQUENTIAL are used only when no preferences object is available. A stored name that is not
     * a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            shuffleMode = ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only tints the current drawable; the other modes also restore the plain shuffle icon
     * before applying the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, redraws the indicator, stores it under
     * REPEAT_MODE and shows message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", MODE_PRIVATE);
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
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            repeatMode = RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, tinted
     * active or inactive.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    // This two-argument filter is the last one set, so it replaces the
                    // theme-colour filter just before it.
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249475.PlaylistManager.action.SAVE", null, this, Audio249475_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio249475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the control strip. Play, pause and stop are forwarded to the service as intents.
     * Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * move the selection locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before the play intent, so the track
                        // index refers to it; with no current index the index sent is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    // Anything other than SEQUENTIAL counts as on, so one click turns it off.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        // With no service on this playlist, previous and next only move the
                        // current index and redraw the rows; nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen; most controls
     * and every service broadcast are gated by it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track index, which is how onContextItemSelected finds the track
     * again. Groups are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. An invalid
     * index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem rowData = playlist.getItem(trackIndex);
            if (rowData != null) {
                contextMenu.setHeaderTitle(rowData.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as the track index; an id of -1 goes to
     * super. Any group listed here returns true even if its action did nothing, and unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem rowData;
        Intent deleteIntent;
        Intent downloadAndPlayIntent;
        Intent downloadIntent;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 share one flow: set the sound straight away when system settings
                // can be written, otherwise ask for that grant first and resume from
                // onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            rowData = playlist.getItem(itemId);
                            if (rowData != null) {
                                String shareText = buildShareText(rowData);
                                // The fallback names the app, for shares where the built text
                                // comes back empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        rowData = playlist.getItem(itemId);
                        if (rowData != null) {
                            // The info request is handled the same way for streams and files: the
                            // progress dialog opens, and its onPrepareDialog starts the fetch for
                            // pendingTrackInfoItem.
                            rowData.type.isLiveStream();
                            pendingTrackInfoItem = rowData;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        rowData = playlist.getItem(itemId);
                        // Downloads are started only for downloadable items that are not live
                        // streams.
                        if (rowData != null && rowData.isDownloadable() && !rowData.type.isLiveStream()) {
                            // With the cache service bound the download starts directly; otherwise
                            // the service is started with a DOWNLOAD intent whose AUTOPLAY extra
                            // matches the last startDownload argument (true here, false for group
                            // 12).
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(rowData.uri, false, true);
                            } else {
                                downloadAndPlayIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", rowData.uri);
                                downloadAndPlayIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                                startService(downloadAndPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        rowData = playlist.getItem(itemId);
                        if (rowData != null && rowData.isDownloadable() && !rowData.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(rowData.uri, false, false);
                                break;
                            }
                            downloadIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", rowData.uri);
                            downloadIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        rowData = playlist.getItem(itemId);
                        if (rowData != null) {
                            audioCacheService.cancelDownload(rowData.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, and auto start is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restarting the current track seeks the player to 0 and resets its stored
                        // cache progress; for any other track only the stored progress is reset,
                        // which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // Rows are redrawn only when something was reset, so progress shown in the
                        // list goes back to zero.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        rowData = playlist.getItem(itemId);
                        if (rowData != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the bound cache service if there is one,
                                // otherwise through a DELETE intent.
                                audioCacheService.deleteItem(rowData.uri);
                                break;
                            }
                            deleteIntent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", rowData.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The menu group (1 to 3) also serves as the runtime permission request code. The group and
     * the track index are both parked in the pending fields.
     */
    private void requestSetAsSound(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked first; a result other than 0 (PERMISSION_GRANTED)
        // means it still has to be granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system advises a rationale, the user sees it first, and only OK (-1)
                // goes on to the permission request.
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio249475.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested at once, and the answer arrives
                // in onRequestPermissionsResult under the menu group's code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            }
        } else {
            // With the permission held, menu group 3 maps to sound type 4; groups 1 and 2 keep
            // their number. getSoundTypeName reads 1, 2 and 4 as ringtone, notification and alarm.
            switch (menuGroup) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Whether or not a sound was set, the parked request is finished here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type, after checks made in order:
     * storage is mounted, a playlist exists, the index is valid, the track is not a live stream,
     * and a ringtone (type 1) needs telephony. Each failed check shows a toast and stops.
     */
    private void setAsSound(int playlistIndex, int soundType) {
        AudioItem rowData = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(playlistIndex)) {
                    rowData = playlist.getItem(playlistIndex);
                }
                if (rowData != null) {
                    if (rowData.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || soundType != 1) {
                        // Live streams were rejected above; other types go ahead, and a ringtone
                        // goes ahead only on a device with telephony.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", rowData);
                        // The playlist's folder goes with the item, together with the sound type.
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", soundType);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Request codes 1 to 3 are the menu groups from requestSetAsSound. A first result of 0
     * (PERMISSION_GRANTED) sets the parked track, with group 3 mapped to type 4; for example group
     * 2 granted calls setAsSound with the parked index and type 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialog, the refresh state and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the stored
        // value is left out.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the two managed dialogs. Closing the info dialog clears showingTrackInfo. Cancelling
     * the progress dialog cancels the fetch, and removeDialog discards the instance so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cleanup happens only while a task is running; a cancel after the fetch
                        // finished leaves the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * showDialog calls this before each showing. For the info dialog it fills the view from the
     * trackInfo fields; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, Shoutcast and description sections follow one rule: an
                // empty value hides the heading, divider and text, and a non-empty one shows all
                // three with the value.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after layout through post, since
                            // scrolling before layout has no effect; it is only reached when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri differs from lastHtml is fetched again over HTML;
                    // otherwise the dialog opens at once with empty metadata.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener htmlListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(ShoutcastMetadata shoutcastMetadata) {
                                showTrackInfoDialog(audioItem, shoutcastMetadata);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                        trackInfoTask = htmlTask;
                        // The task's listener shows the dialog with whatever metadata it delivers.
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Files and assets have their tags read instead of stream metadata.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener fileListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Tags that could not be read count as none.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            // Empty tags are kept as they are; only the title falls back to the
                            // item's title below.
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The callback is moved to the handler's thread because it removes and
                            // shows dialogs.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // A file has no Shoutcast section, so that part of the
                                        // dialog stays hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the APK through a file descriptor; other items are
                    // passed to FileMetadataTask by uri.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty; folder "music"
                            // with uri "a.mp3" gives "music/a.mp3", and an empty or null folder
                            // gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears, with just
                            // the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The share action is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed entirely;
     * the refresh item is kept only when needRefreshAction is set, and a deferred spinner request
     * starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled means the item was consumed. Shuffle items, and repeat items without a list, fall
        // through to super.
        boolean handled = true;
        String shareText;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // A manual refresh saves the scroll position first, then re-expands the playlist
                // from its resources.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items are applied here yet reported as not handled, so super also sees
                // them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String text;
                shareText = "";
                // Sharing prefers what the service is playing: its now-playing text unless it is
                // the no_track string, followed by the uri of a remote item. Without a loaded
                // service track, the playlist's current item is described; failing both, the app
                // name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (!(text == null || text.length() <= 0 || text.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                text = shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Rebinds the seek bar to the service. It is disabled and everything else left untouched
     * unless the service is playing this playlist; otherwise it gets the duration, the position,
     * the time labels, a drag listener and the right play or pause button.
     */
    private void updateProgressControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is filled from the service only when no title view is cached yet, as
                // after onStop or playTrack clears it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 for the total.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The once-a-second updater runs only while playing; it stops itself when playback
                // stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are acted on; a drag seeks only while the service plays this
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state
     * and the stopped-state checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist; in every case
     * exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (!isPlaying || !isPlayingThisPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is deferred
     * to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills the info dialog for a stream from its metadata and shows it on the handler's thread
     * after removing the progress dialog. A null metadata, or the object returned by
     * ShoutcastMetadata.empty() compared by reference, gives just the item title and no Shoutcast
     * section.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is put under the item title after a blank line.
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast section is five lines: online or offline by whether status
                        // is non-zero, current and unique listeners, peak, maximum and bitrate.
                        StringBuilder builder = new StringBuilder();
                        if (metadata.status != 0) {
                            builder.append(getString(R.string.metadata_status_online));
                        } else {
                            builder.append(getString(R.string.metadata_status_offline));
                        }
                        builder.append(separator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(separator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(separator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(separator).append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        trackInfoShoutcast = builder.toString();
                    }
                    // Artist, album and year are blanked, which hides their sections for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastHtml, so those streams are not fetched again.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        if (uri == null || uri.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track current, then asks the service to play it, binding first if needed. The
     * track is looked up through the adapter; if there is no row or no service, only the current
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter rowsAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem rowData = rowsAdapter != null ? (AudioItem) rowsAdapter.getItem(trackIndex) : null;
        if (rowData != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateProgressControls fetch the new
            // now-playing text.
            trackTitleView = null;
            // Binding with the play intent lets a screen that lost its connection reconnect, and
            // the connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressControls();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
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
     * Works out the active and inactive control colours and applies them. tintColor -1 means the
     * active colour contrasts with the theme's toolbar colour; the inactive colour is derived from
     * the toolbar colour and the active one, or equals the active colour when there is no toolbar
     * theme. Shuffle and repeat start inactive until their indicators are redrawn.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeId));
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, themeId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Empty messages are ignored; the single toast is created on first use and its text replaced
     * afterwards.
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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 leaves the controls' background unchanged. tintColor goes to applyToolbarColors, where -1
        // means theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries a PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Paused:
                            // Paused shows the play button and starts the elapsed-time blink; the
                            // other states stop the blink and leave the time visible.
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Playing:
                            // Playing refreshes all controls, which also restarts the
                            // once-a-second progress updater.
                            updateProgressControls();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new track's text and resets the time to 0:00
                                // before playback starts.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped looks the seek bar up again because onStop may have cleared
                            // it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their play state matches the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the seek bar and time label to the position the service reports, 0
                        // when the extra is missing.
                        int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // An empty text reads as no_track. While the service is stopped and the
                        // title shows something other than no_track, new text is blanked instead
                        // of shown.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // The service's error message replaces the track title.
                    if ("com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes in the results of playlist manager jobs. Loaded and expanded playlists are adopted
     * from the manager's static slot with the stored modes, merged with the service and shown; a
     * playlist that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matches;
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches is computed before the playlist field is replaced, so it reflects
                // whether the service had no playlist or was on this screen's old one.
                matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio249475_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away; the expand path skips this
                    // since the expansion saves on its own.
                    savePlaylist();
                    // A service that had no playlist, or was on this screen's old one, is given
                    // the new instance directly.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressControls();
                    // A service already paused on this playlist starts the blink, as a Paused
                    // broadcast would.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
                        blinkController.start();
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the playlist is not saved here and the refresh
                // spinner is hidden at the end.
                matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio249475_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Of the error statuses, only ERROR_EXPANDING changes the screen: it stops the
                // refresh spinner.
                if ("com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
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

    // Brings the cache entries of the playlist's tracks in line with the player and storage state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio249475 activity;

        /**
         * Runs on a background thread and reports whether any cache entry changed. With a service,
         * each track's entry is checked: a saved flag is cleared when caching is disabled or the
         * file is gone, a QUEUED entry is downloaded when auto download is on, and a PLAYING or
         * STREAMING entry that is not the service's current track is marked STOPPED. The service's
         * current track is then marked STREAMING, PLAYING or PAUSED. Without a service only the
         * saved flags are checked. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved && !(storageReady && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Starting a download does not set changed, so it alone
                                        // does not redraw the list.
                                        activity.audioCacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrent) {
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
                    // Without a service, only the saved flags are brought in line with storage.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).saved && !(storageReady && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
