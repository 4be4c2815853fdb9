/*
 * Shows a playlist of audio tracks in a RecyclerView and drives AudioService through intents and a
 * bound connection, reflecting its state in a seek bar, time labels and play/pause buttons. The
 * playlist is either built directly from the track resource arrays or, when those arrays mark it
 * expandable, loaded or expanded by Audio249621_PlaylistManager, which hands it back through the
 * static setLoadedPlaylist/getLoadedPlaylist slot and a broadcast. Shuffle and repeat modes are
 * persisted in shared preferences and pushed to both the local playlist and the service's
 * playlist, and applyPlaylist keeps the service's current track when a new list arrives. Row
 * context menus set a track as ringtone, notification or alarm through a write-settings then
 * storage permission chain, share text, fetch track info into a dialog, or manage the audio cache.
 * onStart binds and registers receivers while onStop unbinds, unregisters and saves, so the two
 * must stay paired.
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
 * Acts as its own click, row-click and row context-menu listener: refreshList passes this for all
 * three adapter roles, and onCreate registers it on each transport button, so onClick, onItemClick
 * and onCreateTrackMenu are the entry points for user actions.
 */
public class Audio249621 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved and
     * restored with instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; setTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it only has a value after dialog 2 has been
     * created once.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open; set when the info is shown, cleared by the dialog's OK and
     * cancel listeners, and saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are written together by
     * showTrackInfo or by the file metadata callback and saved one by one in onSaveInstanceState,
     * so the dialog can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), read by onPrepareDialog, cleared once results arrive or the fetch is
     * cancelled, and saved under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when refresh progress is wanted but refreshMenuItem does not exist yet;
     * onCreateOptionsMenu calls showRefreshItem again once the item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistIsExpandable
     * and survives recreation through saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that goes through
     * Audio249621_PlaylistManager rather than being built in place; it turns on saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshList or service connection that sees both a playlist and the
     * service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private CacheRequest cacheController;
    /**
     * Obtained from the binder in serviceConnection; null until the first connection and again
     * after onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only if the field is null, and onStop unregisters and nulls it, which keeps
     * register and unregister calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These view references are looked up lazily on first use. onStop nulls titleView and seekBar
     * so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Uri of the last live stream whose metadata fetch returned null. hasNewHtml compares against
     * it so the same stream is not fetched again; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The metadata fetch currently running, if any; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId, and the share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * These two remember which set-as action (request code 1 ringtone, 2 notification, 3 alarm)
     * and which row are waiting on a permission; -1 means nothing is pending. The dialog
     * listeners, onActivityResult and onRequestPermissionsResult reset them to -1 once the request
     * is resolved.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarColors recomputes both from the toolbar theme or swatch,
     * and the shuffle and repeat indicators read them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceStarting is set before bindService is called, so a later onStart or playTrack does
     * not bind again while the connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu to decide
     * which set-as, share and share-action entries appear and run.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * True for any non-null uri other than lastBadHtml. With lastBadHtml "s1", a request for "s1"
     * returns false and the fetch is skipped, while "s2" returns true.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Toggled on every blink tick; its value decides whether the next tick shows or hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Makes the elapsed-time text blink. Each tick shows the view when blinkVisible is true, hides
     * it otherwise, and flips the flag, so starting from false the ticks go hidden, shown, hidden.
     * It is started on Paused and stopped on Preparing, Playing, Stopped and in onDestroy; the
     * receiver also forces the view visible when stopping it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible == true) ? false : true;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity; metadata callbacks post through it so
     * dialog and field changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate from the default display.
     */
    private int lastDisplayRotation = -1;

    /**
     * Finds the view on first call and keeps it; when the layout lacks it, the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for saved state even when
     * no title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playing is true and the
     * service holds this activity's playlist, play in every other case, including playback of
     * another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylistIsPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the indicator, persists the mode and shows the message if
     * one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // After onServiceConnected adopts the service's playlist, both references can be the same
        // object; the check below decides whether it is shuffled again.
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null == true) {
                    // If hasSameOrder reports that the service's playlist already matches
                    // the one just shuffled, it is not shuffled a second time.
                    if (activePlaylist.hasSameOrder(playlist) == false) {
                        activePlaylist.shuffle();
                    }
                } else {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously and getShuffleMode reads the same preferences file, so the
        // new mode is visible to the very next getShuffleMode call, such as the toggle in onClick.
        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * SHUFFLE only recolors the current drawable with activeColor; SEQUENTIAL also resets the
     * drawable to the plain shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter while the local playlist gets the field
     * directly; the mode is then persisted under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and end up
     * differing only in tint, activeColor versus inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Storage permission step of the set-as flow. The request code and row are stored first
     * because the dialog and the permission result arrive later. With permission granted, codes 1,
     * 2 and 3 map to ringtone, notification and alarm and the pending state is cleared; otherwise
     * a rationale dialog or the system request is shown and onRequestPermissionsResult finishes
     * the job.
     */
    private void setAsWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                            // showConfirmDialog attaches this one listener to both buttons.
                            case -1:
                                // Reads pendingRequestCode at click time, so the permission result
                                // comes back with the same code that selects the ringtone type.
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio249621.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch clears the pending request
                // just like the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings step, needed before setting sounds on API 23 and later. OK opens the system
     * screen for this package with request code 50; onActivityResult re-checks the permission
     * there and continues into setAsWithPermission with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream and, for a ringtone, that the device has telephony.
     * Only then are the item, its folder and the type handed to SetRingtoneService; each failure
     * shows its own toast.
     */
    private void setAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null here, which leads to the could-not-get-item toast
                // rather than an exception.
                AudioItem item = (playlist.isValidIndex(trackIndex) == true) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants the callers here pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, if a playlist
     * exists, its player state name and current index, all in the activity's private preferences.
     * refreshList reads listIndex back to restore the scroll. Nothing is stored before
     * layoutManager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the local playlist is missing; otherwise it defers to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the cache service for the local path of the uri and checks that the file exists; false
     * without a bound cache service or for a null or empty uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load Audio249621_playlist.json if the saved copy is no
     * older than maxAgeMilliseconds. The outcome returns as PLAYLIST_LOADED, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which calls expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249621.PlaylistManager.action.LOAD", null, this, Audio249621_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249621_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through the static setLoadedPlaylist slot, not the intent,
     * so it must be stored before startService for the manager to find it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249621.PlaylistManager.action.SAVE", null, this, Audio249621_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249621_playlist.json");
        Audio249621_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the id, the current modes and this activity's
     * class, plus the four track resource arrays, then starts expansion with saving afterwards.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the progress shown by showRefreshItem.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built in onCreate, so both paths produce playlists with one
        // identity string.
        expander.id = "Audio249621/playlist_729219_591227_249621";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio249621_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249621_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249621_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249621_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249621_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249621_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Called from fetch callbacks, so it clears the task state at once and posts the dialog work
     * to the handler: the progress dialog 3 is removed, the fields are filled and dialog 2 is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // This is an identity check. ShoutcastMetadata.empty() is the sentinel passed for
                    // streams that failed before, and it is treated like a null result.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Example: a track titled "Radio" with song title "Song A" gives "Radio",
                        // two line separators, then "Song A"; an empty song title leaves just
                        // "Radio".
                        String lineBreak = System.getProperty("line.separator");
                        int length = metadata.getSongTitle().length();
                        if (length > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online. The lines that follow list
                        // the current and unique listeners, the peak, the maximum and the bitrate,
                        // one per line.
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no tags, so these are emptied, which makes
                    // setTrackInfoDialog hide the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts at the top; only a restored dialog keeps a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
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

    /**
     * Below API 23 there is no runtime check for this, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist; then max, progress and both time labels come from the service, a 1000 ms
     * progressUpdater is posted while playing, a listener that seeks on user drags is installed,
     * and the play and pause buttons are synced. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, so the title is taken from the
                    // service's now-playing text the first time the bar is refreshed after those.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means the position is unknown; the bar and label then
                    // show 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags seek the service only when this playlist is the one playing; the time
                // label follows the thumb in either case. Programmatic setProgress calls arrive
                // with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain ends once
     * playback stops, or when seekBar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * For each of artist, album, year, stream details and description, the heading, divider and
     * text are shown together when the value is non-empty and hidden together otherwise. An empty
     * title is replaced by the track_has_no_title string. Nothing happens unless dialog 2 is
     * marked showing and its view exists.
     */
    private void setTrackInfoDialog(Dialog dialog) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the new text is laid out; trackInfoScrollY
                    // is 0 for a fresh result or the offset saved before recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * The persisted REPEAT_MODE wins and defaults to OFF when absent; valueOf throws for a stored
     * name that is not a RepeatMode. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the persisted PLAYLIST_MODE, defaulting to SEQUENTIAL, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; returns false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; before the menu is created it
     * only sets the flag, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears the pending flag, so a later menu creation does not restart the progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * A swatchTextColor of -1 means none is known; activeColor is then the contrast color of the
     * toolbar theme's color. inactiveColor starts equal to activeColor and is derived from the
     * toolbar color when a theme exists. Active tints the transport buttons and text, inactive
     * tints the shuffle and repeat indicators, which the indicator updaters later retint by mode.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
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
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the fields that are present. For example, title
     * "Siren" with album "B" and year "1999" gives "Siren (B, 1999)". isRemote adds " " and
     * the uri. An empty title falls back to the uri, and the result is always wrapped in
     * listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, so a null item still yields the listening_to string with an empty
        // argument.
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, comma separated. Artist "A" with year "1999"
                // and no album gives "title (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // For remote items the uri follows after a single space, after any closing
                // parenthesis.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used, with no artist, album or year suffix.
                String extraInfo = item.uri;
                if (extraInfo != null && extraInfo.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        String result = getString(R.string.listening_to, nowPlaying);
        return result;
    }

    /**
     * Returning false leaves window color handling to the base activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // AndromoActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        // Base-class hook returning this screen's title string; the next override returns the
        // fixed type "Audio".
        return getString(R.string.Audio249621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only audio_main is set here; onCreate later inflates music_controls into its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
     * flow continues at the storage step; otherwise the pending state is dropped. Every code still
     * reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which value; a separate
     * listener handles cancellation.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * No behaviour beyond the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and asks it to play the current index, or 0 with no
     * playlist. Prev and next go through the service when it is playing this playlist and
     * otherwise only move the local cursor and redraw. Shuffle toggles between the two modes;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the persisted mode, not the indicator, so the toggle stays correct after
                // recreation.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // AudioListAdapter.ContextMenuListener interface members
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry's group id is the action code that onContextItemSelected switches on and its
        // item id is the row index. Invalid rows get no menu; the track info entry needs a
        // non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index) == true) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone == true && hasTelephony() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification == true) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm == true) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare == true) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Activity overrides
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index rides in the item id; NO_POSITION goes to super. Group ids 1 to 3 run the
        // permission chain, 4 shares, 6 fetches track info, 11 to 19 control playback and the
        // cache, and anything else goes to super.
        boolean handled = true;
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // set as ringtone
                    if (allowRingtone == true) {
                        // Write-settings must be granted first; only then does the storage
                        // permission step run.
                        if (canWriteSettings()) {
                            setAsWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (allowNotification == true) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (allowAlarm == true) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (allowShare == true) {
                        Intent intent = null;
                        // Share text comes from formatNowPlaying for the chosen row; the app-name
                        // fallback covers an empty result.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = formatNowPlaying(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // pendingTrackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped. Groups 11
                        // and 12 differ only in the last startDownload argument and the AUTOPLAY
                        // extra, true here and false for group 12.
                        if (selectedItem != null && selectedItem.isDownloadable() == true &&
                                selectedItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // cache
                    if (playlist !=null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() == true &&
                                selectedItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is the current one; other rows leave playback alone.
                        boolean thisPlaylistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index);
                        if (thisPlaylistIsActive == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean thisPlaylistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(index);
                        if (thisPlaylistIsActive == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // reset cache progress
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        // For the active row the service also seeks to 0. Cached progress is reset
                        // only with a bound cache service, and the list is redrawn only when
                        // something changed.
                        boolean thisPlaylistIsActive = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index);
                        if (thisPlaylistIsActive == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    // Deletes the cached copy, directly when the cache service is bound, otherwise
                    // by intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }

                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // AudioListAdapter.ItemClickListener interface members
    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes such as NO_POSITION are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. With a service and an
     * item, it hands over the playlist and sends play for the index. titleView is cleared so the
     * next updateSeekBar reads the title from the service. If not bound it binds, and
     * onServiceConnected refreshes the seek bar; otherwise it refreshes now. recyclerView must
     * already exist.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (serviceBound == false) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set true only when restored state shows dialog 2 open or a fetch in progress, which
        // forces a fresh playlist load below.
        boolean isShowingTrackInfo;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio249621_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout; a null result hides
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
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

        // recyclerView and layoutManager are created before any playlist is applied, since
        // refreshList and playTrack use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }
        isShowingTrackInfo = false;
        
        // Restores the values written by onSaveInstanceState under the same keys; the title is
        // reapplied only when one was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isShowingTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file and a
        // fixed one is built from the resource arrays and shown at once. While the manager is
        // busy, the refresh flags are recomputed only on a fresh start, and progress is shown if
        // it is expanding.
        if (Audio249621_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio249621_track_types, R.array.Audio249621_track_files);
            if (playlistIsExpandable == true) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 24 hours. 0 is passed instead when the track info dialog was
                // showing or being fetched.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio249621/playlist_729219_591227_249621";
                expander = expander.withResources(this, R.array.Audio249621_track_files,
                        R.array.Audio249621_track_titles,
                        R.array.Audio249621_track_descriptions,
                        R.array.Audio249621_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The playlist is built synchronously here, so refreshList can bind the adapter
                // before the service connects.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio249621_track_types,
                        R.array.Audio249621_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio249621_PlaylistManager.isExpanding(this) == true) {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means no swatch text color yet; onToolbarSwatchReady calls this again with the real
        // one.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any fetch, stops the blink and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Dialog 2 is built around trackInfoView, and its OK and cancel listeners clear
     * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog; cancelling it cancels the fetch and removes the dialog, but only while a
     * task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int what) {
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
            case 3: // progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * The share item is forced onto the toolbar with its icon. The refresh item stays only when
     * needRefreshAction is set, and progress requested earlier is replayed now; otherwise the item
     * is removed and refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction == true) {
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
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady == true) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean created = super.onCreateOptionsMenu(inflater, menu, false);
        return created;
    }

    /**
     * With a current service track, the share text is listening_to around its now-playing text,
     * unless that equals no_track, followed by the uri of a remote item; otherwise
     * formatNowPlaying of the local current item is used. An empty result falls back to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(item1);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                // The scroll is saved before expansion replaces the playlist, so refreshList can
                // restore it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices do nothing without a playlist and then fall through to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the scroll and track survive even if the activity is later
        // destroyed.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 is the progress dialog shown while track info is fetched. Preparing it starts the
     * fetch. Live streams use HtmlFetchTask, assets use AssetMetadataTask on an opened
     * descriptor, and any other uri uses FileMetadataTask. Every path ends in showTrackInfo or in
     * the listener below, and each of these removes dialog 3 and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            setTrackInfoDialog(dialog);
        } else if (id == 3) {
            final AudioItem selectedItem = pendingTrackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // A live stream whose last fetch failed is not fetched again: empty metadata
                    // is shown directly, giving just the title and description.
                    boolean newContent = hasNewHtml(selectedItem.uri);
                    if (newContent) {
                        pendingTrackInfoItem = selectedItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(ShoutcastMetadata metadata) {
                                if (metadata == null) {
                                    // A null result records the uri so the next request for this
                                    // stream skips the fetch.
                                    lastBadHtml = selectedItem.uri;
                                }
                                showTrackInfo(selectedItem, metadata);
                            }
                        };
                        HtmlFetchTask metadataTask = new HtmlFetchTask(streamListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{selectedItem.uri});
                    } else {
                        showTrackInfo(selectedItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = selectedItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The tags are all null when the source could not be read.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            // The callback may run off the main thread, so every field and dialog
                            // change is posted to the handler.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(3);
                                        // An empty tag title falls back to the playlist title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : selectedItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFilename = selectedItem.uri;
                            // Builds the asset path from the playlist folder: folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3", while a null or empty folder gives
                            // "a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath == null || "".equals(assetPath)) {
                                assetPath = assetFilename;
                            } else {
                                assetPath += "/" + assetFilename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes, so the menu
     * reflects the stored settings each time it is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeItemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning with an expandable playlist, ads refresh and the playlist is reloaded by
     * status: EXPANDED expands again, SAVED loads the file if under a day old; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable == true) {
            AdHelper.refresh();
            PlaylistStatus status = Audio249621_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing beyond the base class; saved state is read in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainingInstance = true;
        final Object nonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        return nonConfigurationInstance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match those passed to requestPermissions by setAsWithPermission. An empty
        // grant array, as on an interrupted request, is treated as refused. The pending state is
        // cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        // Nothing beyond the base class.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here mirror those read in onCreate. The pending item is written only while a fetch
        // is in progress, and the scroll offset is taken from the live dialog view only while
        // dialog 2 is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds AudioService with the start action unless already bound or binding, and registers
        // the service, ringtone and playlist receivers that onStop removes. updateSeekBar runs
        // before the connection completes, so the bar may stay disabled until onServiceConnected
        // calls it again.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.Obdator.Obdator.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // sync task is cancelled, the service unbound, each receiver unregistered, the cached
        // title and seek bar references dropped and the refresh progress hidden, each step guarded
        // by its flag or null check.
        if (playlistIsExpandable == true) {
            if (Audio249621_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound == true) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Release all views
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    // AndromoActivity overrides
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch; then only the foreground colors are reapplied. Otherwise
        // the color is kept in toolbarColor and paints the music controls' background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Empty override; leaving the screen triggers nothing extra.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the seek bar and starts blinking if paused.
        // If the service has no playlist or an empty one it gets ours; if it already holds the
        // same playlist, this activity and the adapter adopt the service's object. A pending
        // refresh then plays track 0, and both indicators are synced.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service share one Playlist object, so local
                    // changes such as prev and next move the service's cursor too.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service, marks it bound and passes "Audio249621_cache.dat"
     * to selectItem; on disconnection it clears the bound flag and cacheController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectItem("Audio249621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Tracks cacheConnection's connected state.
     */
    private boolean cacheBound;

    /**
     * Creates the adapter once and later just swaps the playlist, then scrolls to the saved
     * listIndex. A pending refresh starts track 0 only when the service is stopped, or paused on a
     * different playlist; the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,  this, this, playlist,
                        R.layout.audio_list_row_audio249621));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameList != true)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells apart the two actions registered in onStart; neither branch changes any state.
            String action = intent.getAction();
            if ("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist.
            // STATE_CHANGED updates title, buttons, seek bar and blinking per state and then
            // redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR
            // update the title.
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == true) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already shows no_track.
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) != true) {
                                setTitleText("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text arriving while stopped
                    // becomes "" unless the title already reads no_track, matching the Stopped
                    // case above.
                    String nowPlayingText = getString(R.string.no_track);
                    String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && statusText.equals(getString(R.string.no_track)) != true) {
                            text = "";
                        }
                        nowPlayingText = text;
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    // PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's playlist with the persisted modes,
            // reconcile it with the service through applyPlaylist, redraw and update the
            // indicators; LOADED also saves it and refreshes the seek bar and blinking. NOT_LOADED
            // falls back to expansion, and among error statuses only ERROR_EXPANDING is acted on,
            // by hiding the progress.
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatch is computed before playlist is replaced, so it compares the
                // service's playlist with the one this activity showed before; a service with no
                // playlist also counts as a match.
                boolean playlistMatch = false;
                if (audioService != null) {
                    playlistMatch = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist));
                } else {
                    playlistMatch = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist fixedPlaylist = Audio249621_PlaylistManager.getLoadedPlaylist();
                if (fixedPlaylist != null) {
                    playlist = fixedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs after playlist already points at the new list, which is
                    // what its matches check compares against.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = false;
                if (audioService != null) {
                    playlistMatch = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist));
                } else {
                    playlistMatch = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist fixedPlaylist = Audio249621_PlaylistManager.getLoadedPlaylist();
                if (fixedPlaylist != null) {
                    playlist = fixedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's playlist does not
     * match the current one and is not the same playlist as newPlaylist, it returns without
     * changes. Otherwise the index is carried over: with the service at index 2 on item X and X at
     * index 4 in newPlaylist, getItem(2) differs, indexOf finds 4 and the cursor moves there; a
     * failed identity search retries by uri. The player state is copied too.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (currentPlaylist.matches(playlist) == false) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex) == true) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass bringing cache records in line with playback. For tracks with a cache
     * record, a saved flag is cleared unless caching is enabled and the file exists; with
     * auto-download on, queued downloadable non-live items start downloading; records marked
     * playing or streaming that are not the current track become STOPPED. The current track of
     * this playlist is marked PLAYING, STREAMING or PAUSED. The result is true when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio249621 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CachePrefs.isCachingEnabled();
                boolean cacheQueue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a saved item with caching enabled and its file present
                                // keeps its flag; with the file missing the flag is cleared and
                                // result becomes true.
                                if (cacheItem.saved == true && !(autoDelete && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheQueue == true && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() == true) {
                                        boolean validUrl = item.type.isLiveStream() != true;
                                        if (validUrl == true) {
                                            activity.audioCacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (playlistIsPlaying == false || itemIsCurrent == false)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (playlistIsPlaying && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only saved flags are reconciled; no playback states
                    // change.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).saved == true
                                    && !(autoDelete && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean resultBoxed = (Boolean) resultObj;
            if (isCancelled() == false && (Boolean) resultBoxed == true &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
