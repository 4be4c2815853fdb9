/*
 * Runs a screen that shows one audio playlist, plays it through a bound AudioService and lets the
 * user control playback, shuffle, repeat, sharing, ringtones and cached downloads. The activity
 * binds the player service in onStart and unbinds it in onStop. While bound, the connection
 * callback reconciles the activity's playlist with the service's, and broadcasts from the service
 * drive the title, seek bar, play/pause buttons and blinking time label. Playlists either come
 * straight from resource arrays or are loaded and expanded by Audio249437_PlaylistManager, which
 * is started with intents and answers with broadcasts; the receiver for those broadcasts swaps in
 * the new playlist and hands it to the service. Shuffle and repeat modes live in shared
 * preferences and are read back whenever icons, menus or a new playlist need them. Track details
 * are fetched by background tasks while progress dialog 3 is up, shown in dialog 2, and carried
 * across recreation in the instance state.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter. Row taps therefore arrive in onItemClick, and
 * long-press menus arrive in onCreateTrackMenu and onContextItemSelected.
 */
public class Audio249437 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so it is shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Swatch colour received in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and re-applied in
     * onCreate. Stop handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. It is null until the first bind
     * completes, so every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop.
     * This keeps it to at most one registration per start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Assigned only by cacheConnection. Cache actions fall back to sending intents to
     * AudioCacheService whenever this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCheckTask infoTask;
    /**
     * Content view of the track-info dialog. onCreateDialog(2) inflates it, and onPrepareDialog
     * and onSaveInstanceState read its children.
     */
    private View infoDialogView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured on save, re-applied by a
     * posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int infoScrollY;
    /**
     * The infoTitle through infoDescription fields hold the text for the info dialog. They are
     * filled by fillTrackInfo or the file metadata listener and saved across recreation. A null or
     * empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being looked up. It is non-null while dialog 3 waits, and it is saved
     * under GettingTrackInfo so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for pendingItem. The progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares this with a stream's uri. When they are equal, the network fetch is
     * skipped and empty metadata is shown instead.
     */
    volatile String lastInfoHtml;
    /**
     * True when the track resources need the playlist manager to expand them. In that case the
     * playlist is loaded from its saved file, saved on stop, and reloaded or re-expanded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action taken from the options menu. It is null before the menu exists or when no
     * refresh action is wanted; spinner requests made then are remembered in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. OK or cancel on the dialog clears it, and
     * onCreate uses it to pick a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Playlist owned by this screen. After the service connects it may be the very object the
     * service holds, so changes to one are seen by the other.
     */
    private Playlist playlist;
    private CacheRequest playlistLoader;
    /**
     * The seekBar through pauseButton fields cache views that are looked up lazily by their
     * setters. onStop drops the seek bar and title view, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 for unset. onCreate fills it from AppInfo.getAppNameId, and sharing passes it
     * to AppInfo.getAppName for the fallback text.
     */
    int appThemeColor = -1;
    /**
     * Together with pendingTrackIndex, this keeps a ringtone request alive across permission
     * dialogs and the settings screen; -1 in both means nothing is pending. Request types are 1
     * ringtone, 2 notification and 3 alarm, which setRingtone receives as types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons. applyToolbarTheme recomputes both before the
     * controls are themed.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect.
     * serviceBindRequested stops onStart and playTrack from calling bindService again while a bind
     * is still in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share action in the options menu. Each handler checks its flag again.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label. Each tick of blinkTimer flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reconciles playlists once AudioService is bound. If the service already holds a non-empty
     * copy of the same playlist, the activity adopts the service's instance, keeping its current
     * track and state. Otherwise the service receives the activity's playlist. In both cases it is
     * told not to auto start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Reaches the service object directly through the reference carried by ServiceBinder,
            // as a local bound service allows.
            Audio249437.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio249437.this.serviceBound = true;
            // Position and duration can be read now, so the seek bar, labels and buttons are
            // brought up to date.
            Audio249437.this.updateSeekBar();
            // A service that is already paused gets the same blinking label the receiver would
            // start on a Paused broadcast.
            if (Audio249437.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio249437.this.startBlinking();
            }
            if (Audio249437.this.playlist != null && Audio249437.this.audioService != null) {
                Playlist servicePlaylist = Audio249437.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's instance replaces the activity's, so the adapter is pointed at
                    // it too and both show the same current track.
                    if (Audio249437.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio249437.this.playlist = servicePlaylist;
                        // startIndex 0 plus auto start off is the pair this class sets whenever it
                        // hands a playlist over without also sending a play intent.
                        Audio249437.this.audioService.startIndex = 0;
                        Audio249437.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio249437.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it adopts the activity's.
                    Audio249437.this.audioService.setPlaylist(Audio249437.this.playlist);
                    Audio249437.this.audioService.startIndex = 0;
                    Audio249437.this.audioService.setAutoStart(false);
                }
                // A refresh that was waiting for the service starts the first track now and is
                // consumed.
                if (Audio249437.this.pendingPlaylistRefresh) {
                    Audio249437.this.playTrack(0);
                    Audio249437.this.pendingPlaylistRefresh = false;
                }
            }
            // Mode icons are refreshed last, after any playlist swap, from the stored preferences.
            Audio249437.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio249437.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it records the service and selects this
     * screen's cache data file by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio249437.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio249437.this.cacheBound = true;
            Audio249437.this.cacheService.selectItem("Audio249437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops the playlist loader reference.
            Audio249437.this.cacheBound = false;
            Audio249437.this.playlistLoader = null;
        }
    };

    // Toggles the current time label on each tick so it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each timer tick and does nothing until the time label has been looked up.
        @Override
        public final void run() {
            if (Audio249437.this.currentTimeView != null) {
                // Because blinkVisible starts false, the first tick hides the label, the second
                // shows it, and so on. stopBlinking forces the label visible without resetting the
                // flag, so a later blink run can begin in either phase.
                if (Audio249437.this.blinkVisible) {
                    Audio249437.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio249437.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio249437.this.blinkVisible = !Audio249437.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while isPlaying is true. Once
     * playback stops, the chain ends by itself, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio249437.this.audioService != null) {
                if (Audio249437.this.seekBar != null) {
                    int position = Audio249437.this.audioService.getPosition();
                    // -1 means the service has no position. The bar still receives that value, but
                    // the label shows 0:00.
                    if (position != -1) {
                        Audio249437.this.seekBar.setProgress(position);
                        Audio249437.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio249437.this.seekBar.setProgress(position);
                        Audio249437.this.setCurrentTimeText("0:00");
                    }
                    if (Audio249437.this.audioService.isPlaying()) {
                        Audio249437.this.seekBar.postDelayed(Audio249437.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track. The title comes first, followed by whichever of artist,
     * album and year are non-empty, joined by ", " inside parentheses; for remote items the uri is
     * appended after a space. An item with no title falls back to its uri or to an empty string.
     * For example, title "Siren", artist "Band" and album "Live" give "Siren (Band, Live)", which
     * is then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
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
                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    // The first present detail is written without a separator and each later one
                    // with ", ". With album and year but no artist, the result is "(album, year)".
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
                // A remote item also carries its uri, separated from the title text by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title, the uri alone is used, or an empty string when the uri is also
                // missing.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Runs a stored ringtone request once external-storage write permission is held. Without it,
     * the request is remembered and either a rationale dialog or the system prompt is shown. The
     * request type doubles as the permission request code, so onRequestPermissionsResult can map
     * the answer back to the right ringtone type.
     */
    private void setAudioWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the dialog's negative button and -1 its positive button. Only the
                        // positive button goes on to the system prompt; anything else drops the
                        // pending request.
                        switch (which) {
                            case -2:
                                Audio249437.this.pendingRequestType = -1;
                                Audio249437.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the stored request type as the request code, because the
                                // dialog callback has no access to the method argument.
                                ActivityCompat.requestPermissions(Audio249437.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio249437.this.pendingRequestType);
                                break;
                            default:
                                Audio249437.this.pendingRequestType = -1;
                                Audio249437.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio249437.this.pendingRequestType = -1;
                        Audio249437.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        } else {
            // Maps request types to ringtone types: 1 to 1, 2 to 2 and 3 to 4. Other values do
            // nothing but still clear the pending state below.
            switch (requestType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the max-age extra. onCreate passes one day normally and 0 while track info is being shown or
     * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249437.PlaylistManager.action.LOAD", null, this, Audio249437_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249437_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info-dialog fields for a stream. With real metadata, the song title is added under
     * the track title and the stream section lists online status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. With null or the shared empty metadata, only
     * the title is kept and the stream section is emptied. Artist, album and year are cleared in
     * both cases, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Emptiness is a reference comparison with ShoutcastMetadata.empty(), so only that exact
        // instance is treated as empty.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A song title is shown under the track title after a blank line. For example,
                // title "Siren" with song title "Radio X" gives "Siren", two line separators, then
                // "Radio X".
                this.infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.infoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. Each later line comes
            // from a formatted string resource with its numbers boxed as Integer.
            this.infoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.infoTitle = item.title;
            this.infoShoutcast = "";
        }
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then posts the dialog switch to the main-thread handler.
     * That runnable removes progress dialog 3, fills the fields, resets the scroll, marks the info
     * as showing and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one.
                    Audio249437.this.removeDialog(3);
                    Audio249437.this.fillTrackInfo(item, metadata);
                    Audio249437.this.infoScrollY = 0;
                    Audio249437.this.showingTrackInfo = true;
                    Audio249437.this.showDialog(2);
                    Audio249437.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is set. Every other mode resets
     * the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist. The service
     * copy is reshuffled only when it reports a different order from the activity's, or when there
     * is no activity playlist. The icon is then updated, the mode is saved under PLAYLIST_MODE,
     * and the message is toasted if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // This preference file and key are the ones getShuffleMode reads back. Mode 0 is
        // Context.MODE_PRIVATE.
        SharedPreferences prefs = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so the stored mode is on disk
                // before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and are told apart only by the inactive versus active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, saves it under
     * REPEAT_MODE and toasts the message if it is non-empty. onClick cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissal by back press or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while the service is playing and its playlist is this screen's;
     * otherwise play is shown. Whenever both buttons are found, exactly one of them is visible and
     * the other is GONE.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the cache
     * service gives for that uri.
     */
    private boolean isFileCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null url is never new. Any other url counts as new unless it equals lastInfoHtml, which
     * also makes every url new while lastInfoHtml is null.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastInfoHtml);
    }

    /**
     * Used when canWriteSettings is false before a ringtone can be set. The request is stored, and
     * on OK the system write-settings screen for this package opens with request code 50, which
     * onActivityResult picks up to continue the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio249437.this.pendingRequestType = -1;
                        Audio249437.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri has to name this package so the settings screen opens on
                        // this app's toggle.
                        intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                        Audio249437.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio249437.this.pendingRequestType = -1;
                        Audio249437.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio249437.this.pendingRequestType = -1;
                Audio249437.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on. If
     * the service's playlist no longer matches but is the same playlist, the service's index is
     * reused when the new list has the same item there; otherwise the playing item is found by
     * identity and then by uri. For example, if the service is on index 3 with item X and X sits
     * at index 5 in the new list, index 5 becomes current. A service holding a different playlist
     * is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // A -1 index, or one whose item differs from the service's current item,
                    // triggers the lookup below.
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
                    // An invalid result such as -1 leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list shows the same playing or paused
                // state as the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created lazily, and its text is
     * replaced before it is shown.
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
     * A color of -1 means no tint was supplied, so the active tint is derived as a contrast colour
     * of the toolbar theme's colour. When a toolbar theme exists, the inactive tint is derived
     * from the toolbar colour and the active tint; otherwise it equals the active tint. Transport
     * buttons and time labels get the active tint, while shuffle and repeat start inactive until
     * the mode icons are updated.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // If no toolbar theme is found, activeTint keeps its previous value.
                this.activeTint = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeResId));
            }
        } else {
            this.activeTint = color;
        }
        this.inactiveTint = this.activeTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, themeResId), this.activeTint);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that for type 1 the device has telephony. Each failure shows
     * a long toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current, hands the playlist to the service and sends a play intent carrying
     * the index. The current index is set even when nothing is sent. Nothing is sent when the
     * adapter has no item at that index or the service is null. If the service is not bound yet,
     * the same intent is used to bind and the seek bar waits for the connection; otherwise the
     * seek bar is updated at once.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing text again,
            // because it sets the title only while titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // 1 is Context.BIND_AUTO_CREATE.
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 that setRingtone uses, and throws
     * IllegalArgumentException for anything else. A request type of 3 must therefore be mapped to
     * 4 before it reaches here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is stored even when no title view exists, so the text survives into the saved
     * state and can be re-applied in onCreate.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Publishes a playlist carrying the id, the current modes and this activity's class through
     * setCurrentPlaylist before the intent is sent. It then asks the manager service to expand it
     * from the four track resource arrays and save the result to the JSON file. The refresh
     * spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249437.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio249437_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio249437/playlist_729219_591227_249437";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio249437_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249437_track_files);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249437_track_titles);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249437_track_descriptions);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249437_track_types);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249437_playlist.json");
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the current playlist into it. It then
     * scrolls to the listIndex saved by savePlaybackState. A pending refresh starts track 0 when
     * the service is stopped, or when it is paused on a different playlist, and the flag is
     * cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio249437));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or (paused and not matching). A paused service on this same
                // playlist is therefore left alone, while a stopped one restarts at track 0.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Returns the REPEAT_MODE preference, defaulting to OFF when the key is absent. valueOf needs
     * a stored value that is a valid enum name. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves under listIndex the first fully visible row, or 0 when no row is fully visible, in the
     * activity's private preferences, along with the playlist's player state and current index.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both objects exist and the service's playlist is this same playlist. Most
     * service-driven UI updates and the receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so the
     * check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer and forces the label visible so a pause never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing telephony manager counts as telephony
     * present in this method.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu replays once the menu is built.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if there is one and always cancels any deferred spinner
     * request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Puts the bar at 0 and the label at 0:00, looking the bar up first if it is not cached yet.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service plays this
     * playlist. With a track loaded, it sets max to the duration, fills the position and total
     * labels (0:00 where the service reports -1), restarts the one-second updater while playing,
     * and sets the title if it is not cached. It then installs the drag listener and syncs the
     * buttons. Otherwise the bar is simply disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // A bound service with no track leaves the bar enabled at 0 and the labels
                    // untouched.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and the
                        // receivers, so only real drags reach the service. Seeking happens only
                        // for this playlist, but the label follows the thumb either way.
                        if (fromUser && Audio249437.this.audioService != null) {
                            if (Audio249437.this.isPlayingThisPlaylist()) {
                                Audio249437.this.audioService.seekTo(progress);
                            }
                            Audio249437.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so the
     * manager service writes this screen's list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Obdator.Obdator.Audio249437.PlaylistManager.action.SAVE", null, this, Audio249437_PlaylistManager.class);
        intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249437_playlist.json");
        Audio249437_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blink cycle on the time label; stopBlinking ends it.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative indices are ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index. onContextItemSelected switches on the group
     * and reads the index back from the item id. The ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item at a valid index still gets the ringtone, notification, alarm and
                // share entries, but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio249437_activity_title);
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
        // The parent class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the permission is now granted, the
     * stored request continues into the storage-permission step; otherwise it is dropped. The
     * superclass still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends its current index (0 without a playlist)
     * with player type 0. Pause and stop just send their actions. Prev and next go to the service
     * when it plays this playlist; otherwise they only move the playlist's current index and
     * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without the service on this list, stepping only changes which row is
                    // current, and the next play starts from there.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming each new mode.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the track index as the item id. Groups 1 to
     * 3 need write-settings permission and then storage permission before setRingtone runs. 4
     * shares the track, 6 starts the info lookup, 11 and 12 download with or without autoplay, 13
     * cancels a download, 14 and 15 play, and 16 and 17 pause or stop the current track. 18
     * rewinds stored progress and 19 deletes the cached file. Other groups, and item id -1, go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.showRingtoneMenu) {
                        // Settings permission comes first; once it is granted,
                        // setAudioWithPermission handles the storage permission.
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.showShareMenu) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = this.describeItem(item);
                                // An empty description falls back to the listening_to text built
                                // from the app name.
                                String shareText = description.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appThemeColor))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the lookup.
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                // A bound cache service starts the download directly; its last
                                // argument matches the AUTOPLAY extra used in the intent fallback
                                // below.
                                this.cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                            intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Acts only when the row is the current track of the playlist the service is
                    // playing; other rows do nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset;
                        // For the track being played, the service also seeks to 0 as well as
                        // having stored progress cleared. Other tracks only lose their cached
                        // progress. The list is redrawn only when something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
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
                            if (this.cacheService != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent starts the service to do it.
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons to onClick and sets up the list. It restores
     * dialog and refresh state from the bundle and then obtains a playlist. If the manager is
     * idle, an expandable playlist is requested from the saved file, while a plain one is built
     * straight from the resource arrays and shown at once. If the manager is busy, only the flags
     * are set, and its broadcast later delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio249437_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
            // A failed inflation hides the stub so no empty controls area remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appThemeColor == -1) {
            this.appThemeColor = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The saved ShowingTrackInfo flag is kept both in the field and locally for the
            // restore decision below.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in flight or the info dialog was showing. Either case makes
            // the playlist load below use a max age of 0.
            restoringTrackInfo = this.pendingItem != null ? true : wasShowingTrackInfo;
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applying the saved title restores the track line before any service broadcast
            // arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.pendingPlaylistRefresh = false;
        if (!Audio249437_PlaylistManager.isLoading(this)) {
            // Decides from the track type and file resource arrays whether the manager must expand
            // the list.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249437_track_types, R.array.Audio249437_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day normally and 0 while track info is showing or being
                // restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio249437/playlist_729219_591227_249437";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio249437_track_files,
                        R.array.Audio249437_track_titles, R.array.Audio249437_track_descriptions,
                        R.array.Audio249437_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                // A non-expandable playlist needs no service round trip, so it is built and shown
                // straight away.
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // With no saved state, expandability is computed here; both flags get the same value
            // because only expandable lists need the refresh action.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249437_track_types, R.array.Audio249437_track_files);
            }
            // An expansion already running shows the spinner, replayed later if the menu is not
            // built yet.
            if (Audio249437_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the tints come from the toolbar theme until a swatch colour arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Id 2 is the info dialog built around infoDialogView; OK or cancel clears showingTrackInfo so
     * it is not reopened after recreation. Id 3 is an indeterminate progress dialog whose cancel
     * also cancels the running lookup and discards the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio249437.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio249437.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled. Without one, the cancel simply
                        // dismisses the dialog.
                        if (Audio249437.this.pendingTask != null) {
                            Audio249437.this.pendingTask.cancel(true);
                            Audio249437.this.pendingTask = null;
                            Audio249437.this.pendingItem = null;
                            Audio249437.this.removeDialog(3);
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
     * Inflates the list menu. The share item is either pinned as an action with its icon or
     * removed. The refresh item is kept only when needRefreshAction is set, and it starts spinning
     * if a spinner request was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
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
            // Replays a startRefreshSpinner call made before the menu existed.
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            // Clearing the field makes later spinner calls record the request instead of touching
            // a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info lookup with interruption and stops the blink timer. The service
        // reference is released last.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder, and adds
     * the uri of a remote current item. Without a loaded track, it describes the playlist's
     * current item. For example, now playing "Siren" on a remote item gives listening_to("Siren"),
     * a space, then the uri. Empty text falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appThemeColor))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false so the shuffle items also reach the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This item shows a no_current_track toast and is reported as handled.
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
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is filled when its text is non-empty; otherwise its heading,
     * divider and text are set GONE. For dialog 3, the lookup for pendingItem starts. Streams
     * fetch metadata from their uri unless isNewHtml reports it unchanged, assets are opened from
     * the playlist folder, and other files are read by uri. Each result posts back through the
     * handler to replace dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoDialogView != null) {
                TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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

                View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
                View albumLine = this.infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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

                View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
                View yearLine = this.infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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

                View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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

                View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio249437.this.infoScrollY);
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
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastInfoHtml skips the fetch and shows the dialog with empty
                    // metadata at once.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(ShoutcastMetadata metadata) {
                                Audio249437.this.showTrackInfo(item, metadata);
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(metadataListener);
                        this.pendingTask = shoutcastTask;
                        // The task is kept in pendingTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // Clears the pending lookup before posting, so a save during the post
                            // no longer records it as in flight.
                            Audio249437.this.pendingTask = null;
                            Audio249437.this.pendingItem = null;
                            if (Audio249437.this.handler != null) {
                                Audio249437.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio249437.this.removeDialog(3);
                                        // Null metadata falls back to the item's title and blank
                                        // artist, album and year. The description always comes
                                        // from the item.
                                        if (metadata != null) {
                                            Audio249437.this.infoTitle = metadata.title;
                                            Audio249437.this.infoArtist = metadata.artist;
                                            Audio249437.this.infoAlbum = metadata.album;
                                            Audio249437.this.infoYear = metadata.year;
                                        } else {
                                            Audio249437.this.infoTitle = item.title;
                                            Audio249437.this.infoArtist = "";
                                            Audio249437.this.infoAlbum = "";
                                            Audio249437.this.infoYear = "";
                                        }
                                        Audio249437.this.infoShoutcast = "";
                                        Audio249437.this.infoDescription = item.description;
                                        Audio249437.this.infoScrollY = 0;
                                        Audio249437.this.showingTrackInfo = true;
                                        Audio249437.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        this.pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio249437.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio249437.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId;
                switch (this.getRepeatMode()) {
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
     * Request codes are the request types 1 to 3 sent by setAudioWithPermission. A grant runs
     * setRingtone with the stored index and the mapped type 1, 2 or 4. Pending state is cleared on
     * every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as when the
                // prompt is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. The list is re-expanded if the manager last
     * reported EXPANDED, or reloaded with a one-day max age if it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio249437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll position is captured only
     * while the info dialog is showing. Otherwise the previously stored infoScrollY is not written
     * at all, and onCreate then restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless a bind is done or pending, then registers the service, ringtone
     * and playlist-manager receivers if they are absent, and finally refreshes the seek bar with
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // With flag 1, Context.BIND_AUTO_CREATE, binding creates the service if it is not
            // running.
            Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, unbinds the player,
     * unregisters all three receivers and drops the cached title and seek bar. Stopping the
     * spinner also clears any deferred request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio249437_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the tint is still passed
        // on, where -1 means the tint is derived from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, re-apply the stored modes, sync it with the service, and refresh the list and
     * icons. LOADED also saves the list back and refreshes the seek bar and blinking. NOT_LOADED
     * falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the spinner,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. The service receives
                // the new list directly only when it exists and either has no playlist or holds
                // the same playlist as this screen.
                if (Audio249437.this.audioService == null
                        || Audio249437.this.audioService.getPlaylist() != null && !Audio249437.this.audioService.getPlaylist().isSamePlaylist(Audio249437.this.playlist)) {
                    updateService = false;
                }
                // Modes are read from the preferences first, so they override whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = Audio249437.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio249437.this.getShuffleMode();
                Playlist loadedPlaylist = Audio249437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio249437.this.playlist = loadedPlaylist;
                    Audio249437.this.playlist.repeatMode = repeatMode;
                    Audio249437.this.playlist.shuffleMode = shuffleMode;
                    Audio249437.this.syncServicePlaylist(Audio249437.this.playlist);
                    Audio249437.this.refreshList();
                    Audio249437.this.updateModeIcons();
                    // Saving right after loading writes the merged modes and synced index back to
                    // the file.
                    Audio249437.this.savePlaylist();
                    if (updateService) {
                        Audio249437.this.audioService.setPlaylist(Audio249437.this.playlist);
                        Audio249437.this.audioService.startIndex = 0;
                    }
                    Audio249437.this.updateSeekBar();
                    // Blinking starts only when the service is paused on this playlist, matching
                    // what a Paused broadcast would do.
                    if (Audio249437.this.audioService != null && Audio249437.this.isPlayingThisPlaylist()
                            && Audio249437.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio249437.this.startBlinking();
                    }
                }
            } else if ("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio249437.this.expandPlaylist();
            } else if ("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio249437.this.audioService == null
                        || Audio249437.this.audioService.getPlaylist() != null && !Audio249437.this.audioService.getPlaylist().isSamePlaylist(Audio249437.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio249437.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio249437.this.getShuffleMode();
                Playlist expandedPlaylist = Audio249437_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio249437.this.playlist = expandedPlaylist;
                    Audio249437.this.playlist.repeatMode = repeatMode;
                    Audio249437.this.playlist.shuffleMode = shuffleMode;
                    Audio249437.this.syncServicePlaylist(Audio249437.this.playlist);
                    Audio249437.this.refreshList();
                    Audio249437.this.updateModeIcons();
                    if (updateService) {
                        Audio249437.this.audioService.setPlaylist(Audio249437.this.playlist);
                        Audio249437.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops after every EXPANDED broadcast, even when no playlist was
                // published.
                Audio249437.this.stopRefreshSpinner();
            } else if (!"com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, when present, must hold a PlaylistStatus name for valueOf.
                String status = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio249437.this.stopRefreshSpinner();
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
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * updates the title, buttons, blinking and seek bar for the new state and then redraws the
     * list. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio249437.this.isPlayingThisPlaylist()) {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name for valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (Audio249437.this.audioService != null) {
                                Audio249437.this.setTrackTitle(Audio249437.this.audioService.getNowPlayingText());
                            }
                            Audio249437.this.updatePlayPauseVisibility(true);
                            Audio249437.this.stopBlinking();
                            if (Audio249437.this.seekBar != null) {
                                Audio249437.this.seekBar.setProgress(0);
                            }
                            Audio249437.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio249437.this.resetSeekBar();
                            Audio249437.this.updatePlayPauseVisibility(false);
                            Audio249437.this.stopBlinking();
                            // After a stop the title is blanked unless it already shows no_track.
                            if (Audio249437.this.statusText != null && !Audio249437.this.statusText.equals(Audio249437.this.getString(R.string.no_track))) {
                                Audio249437.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio249437.this.updateSeekBar();
                            Audio249437.this.updatePlayPauseVisibility(true);
                            Audio249437.this.stopBlinking();
                            break;
                        case Paused:
                            Audio249437.this.updatePlayPauseVisibility(false);
                            Audio249437.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = Audio249437.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio249437.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        Audio249437.this.seekBar.setProgress(position);
                        Audio249437.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track; for example, a late "Siren" after a
                    // stop leaves the title empty.
                    if (text == null || text.length() == 0) {
                        text = Audio249437.this.getString(R.string.no_track);
                    } else if (Audio249437.this.audioService != null && Audio249437.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio249437.this.statusText != null && !Audio249437.this.statusText.equals(Audio249437.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio249437.this.setTrackTitle(text);
                } else if (!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio249437.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist. It clears the saved flag
     * where the file no longer counts as cached, starts queued downloads when auto download is on,
     * marks stale PLAYING or STREAMING entries STOPPED, and marks the service's current track
     * STREAMING, PLAYING or PAUSED. It returns whether anything changed, and the list is redrawn
     * only then. owner must be set before execute.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio249437 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // A saved entry keeps its flag only when isCachingEnabled is true and isFileCached
                // finds its file.
                boolean autoDelete = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(). isCurrentItem is
                    // only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The cancellation check runs before each item, so a cancelled pass stops at
                    // the next track.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.saved && !(autoDelete && this.owner.isFileCached(uri))) {
                                    this.owner.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Status is written after the stale check, so the current track ends
                            // up with the service's real state even if it was just marked STOPPED.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the saved flags are reconciled; download and
                    // playing status are left as they are.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasItem(uri) && this.owner.cacheService.getItem(uri).saved && !(autoDelete && this.owner.isFileCached(uri))) {
                                this.owner.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.owner.playlist != null) {
                    AudioCacheService service = this.owner.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skips the redraw for a cancelled task or when nothing changed.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
