/*
 * Shows one playlist of tracks, plays them through a bound AudioService, and offers per-track
 * actions: ringtone, notification or alarm sound, share, and a track info dialog. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio249492_PlaylistManager. That manager hands the result over through a static holder and a
 * broadcast caught by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them; between those calls, service callbacks and
 * AudioServiceReceiver broadcasts drive the seek bar, time texts, play/pause buttons and title.
 * Shuffle and repeat modes persist in a shared preferences file and are read back by
 * loadShuffleMode and loadRepeatMode.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio249492
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean sDebugMode = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared against the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null in onDestroy. Nearly every caller checks it for
     * null, because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private Audio249492.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheServiceConnection. When it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView, captured on save and reapplied after the dialog
     * is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text shown in the track info dialog. They are filled by
     * showTrackInfo and the metadata listener, and survive recreation through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When it is non-null after recreation, onCreate treats that
     * as a fetch to resume.
     */
    AudioItem trackBeingFetched;
    /**
     * Running fetch task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoFetchTask;
    /**
     * Compared by isDifferentFromLastBad and saved under the "LastBad7Html" key; volatile because
     * background fetch code may touch it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs the playlist manager to expand it; this decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList starts track 0. onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    int brandColor = Color.WHITE;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is restored from the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheRequest cacheTarget;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Permission request in flight: the requested action (1 ringtone, 2 notification, 3 alarm) and
     * the list position. A value of -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * White with alpha 0xDF until applyToolbarColors replaces it. The primary tint colors active
     * controls; the secondary tint colors inactive shuffle and repeat icons.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBound tracks a live connection, and serviceBindRequested stops onStart and playTrack
     * from binding twice while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Phase of the pause blink: each progressBlinker tick shows the time when this is true and
     * hides it when false, then flips it.
     */
    private boolean pendingRefreshBlink = false;
    /**
     * Created with the activity on the main thread, so posting to it moves task callbacks back
     * onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the AudioService binding and reconciles the service's playlist with the one this
     * screen shows.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; fetching it first is required,
            // because updateSeekBar and every later step read audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A paused service starts the time blink at once, so the pause state shows without
            // waiting for a STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                // An empty service list receives this playlist without auto start, so binding
                // alone never begins playback.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // The service has no tracks yet, so give it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // The service already holds the same playlist, so share its instance.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Using the service's instance means later index, shuffle and state
                        // changes made by the service are seen here and by the adapter.
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh that arrived before the binding starts playback now, from the first
                // track.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons reflect the stored modes, not the service's, because the preferences are
            // the source the toggles read.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheServiceBound = true;

            // Tells the cache service which cache file this screen uses.
            cacheService.selectItem("Audio249492_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache target is dropped along with the connection.
            cacheTarget = null;
        }
    };

    /**
     * Called on every timer tick while paused. Starting with pendingRefreshBlink false, the first
     * tick hides the current time and the second shows it again, giving a blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (pendingRefreshBlink)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                pendingRefreshBlink = !pendingRefreshBlink;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own once playback pauses or
     * stops.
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
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00
                    // rather than formatting -1.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus a parenthesised list of the non-empty
     * artist, album and year, then the URI when the item is remote. For example, title "Intro"
     * with only the album "Live" gives "Intro (Live)". An item with no title uses its URI alone.
     * The result always goes through the listening_to format string, including when the item is
     * null.
     */
    private String getNowPlayingLabel(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            s = item.title;
            if (s != null && s.length() > 0)
            {
                String name = item.artist;
                String theme = item.album;
                String purpose = item.year;

                boolean nameSet = name != null && name.length() > 0;
                boolean themeSet = theme != null && theme.length() > 0;
                boolean purposeSet = purpose != null && purpose.length() > 0;
                if (nameSet || themeSet || purposeSet)
                {
                    s += " (";
                    if (nameSet)
                    {
                        s += name;
                        if (themeSet)
                            s += ", " + theme;
                        if (purposeSet)
                            s += ", " + purpose;
                    }
                    else if (themeSet)
                    {
                        s += theme;
                        if (purposeSet)
                            s += ", " + purpose;
                    }
                    else if (purposeSet)
                    {
                        s += purpose;
                    }
                    s += ")";
                }

                if (item.isRemote())
                {
                    if (s.length() > 0)
                    s += " ";
                    s += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    s = item.uri;
                }
                else
                {
                    s = "";
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Runs a ringtone-type action once external storage write permission is held. If it is
     * missing, the action is parked in pendingType/pendingItemIndex and the permission is
     * requested with the action value as the request code, so onRequestPermissionsResult can
     * finish it. When Android says a rationale should be shown, a confirm dialog comes first, and
     * cancelling it clears the pending action.
     */
    private void applyRingtoneWithPermission(int type, int itemIndex)
    {
        pendingType = type;
        pendingItemIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio249492.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Action values map to RingtoneManager types: 1 becomes TYPE_RINGTONE (1), 2 becomes
            // TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4), so the alarm case cannot pass
            // the action value straight through.
            switch (type)
            {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is younger than maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.Obdator.Obdator.Audio249492.PlaylistManager.action.LOAD",
                null,
                this,
                Audio249492_PlaylistManager.class);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249492_playlist.json");
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo* fields without showing anything. With stream metadata, the title gains
     * the current song after a blank line, and a block lists status, listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared here, so a file or asset listener must
     * set them afterwards. The metadata is compared to ShoutcastMetadata.empty() by reference.
     */
    private void showTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String NEWLINE = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            String statusString =
                    metadata.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                    statusString + NEWLINE +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream info fetch: it clears the fetch state at once, then on the main thread swaps
     * the progress dialog for the filled track info dialog with its scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoFetchTask = null;
        trackBeingFetched = null;
        final Handler handler = this.handler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    showTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, then
     * persists it. When the service list already has the same order as the list that was just
     * shuffled, for example when both are the same instance, it is not shuffled a second time, so
     * the two stay aligned. commit writes the preference synchronously. The toast is skipped when
     * null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PrefsKeys.PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Tints the shuffle icon. SHUFFLE changes only the tint and keeps whatever drawable is set,
     * while the other modes reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    Drawable drawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Repeat icon: ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS and OFF use the plain
     * drawable, and only the two active modes get the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        Drawable drawable;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    drawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable =
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    // This filter replaces the one set just above, so the primary tint is what
                    // shows.
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, updates the icon, stores
     * the mode name under REPEAT_MODE, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PrefsKeys.REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The same listener serves both buttons, which is why callers switch on the button constant
     * they receive.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the caller reports
     * playback and the service is on this screen's playlist. Both buttons are looked up lazily,
     * because they live in the inflated controls layout.
     */
    private void updatePlayPauseButtons(boolean fromPlayback)
    {
        boolean pauseLit = fromPlayback && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (pauseLit)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (pauseLit)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a cache service is bound, the URI is non-empty, and the path that the cache
     * service maps the URI to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileOnDisk(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI never counts as different, so the caller treats it like a known bad one.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        boolean different = html != null && !html.equals(lastBadHtml);
        return different;
    }

    private String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * On API levels where writing system settings needs the user's consent, this parks the action
     * and asks for confirmation. OK opens the system write-settings screen for this package, and
     * its result returns to onActivityResult under WRITE_SETTINGS_REQUEST, which resumes the
     * parked action.
     */
    private void requestWriteSettings(int type, int itemIndex)
    {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Obdator.Obdator"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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
     * Recolors the player controls. Color.WHITE means no explicit color, so the primary tint
     * becomes the contrast color of the toolbar theme; if there is no toolbar theme, the previous
     * tint stays. The secondary tint starts equal to the primary and, when a toolbar theme exists,
     * becomes the inactive variant of that toolbar color.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.primaryTint = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryTint = primaryColor;
        }
        this.secondaryTint = this.primaryTint;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme), this.primaryTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Validates the item, then starts SetRingtoneService with the item, its playlist folder and
     * the RingtoneManager type. It refuses with a toast when external storage is not mounted, the
     * index is invalid, the item is a live stream, or a ringtone is requested on a device without
     * phone service. The toasts call getRingtoneTypeName, which throws for any type other than the
     * three ringtone types.
     */
    private void setRingtone(int itemIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            Playlist p = playlist;
            if (p != null)
            {
                AudioItem item = null;
                if (p.isValidIndex(itemIndex))
                    item = p.getItem(itemIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Negative positions, such as a row no longer attached to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(
            int position)
    {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track in this screen's playlist, then, if the adapter has that row and the
     * service is known, hands the playlist to the service and sends the play intent with the
     * index. Clearing trackTitleView makes the next updateSeekBar refresh the title. When the
     * service is not bound yet, it binds with the same intent, and onServiceConnected runs
     * updateSeekBar later.
     */
    private void playTrack(int index)
    {
        Playlist p = playlist;
        if (p != null)
            p.setCurrentIndex(index);

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Every entry uses its action as the group ID and the
     * list position as the item ID, which is how onContextItemSelected decodes them. The ringtone
     * entry appears only on devices with phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        Playlist p = playlist;
        if (p != null && p.isValidIndex(position))
        {
            AudioItem item = p.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(
                        6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                if (hasPhoneService())
                {
                    contextMenu.add(
                            1,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                contextMenu.add(
                        2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                contextMenu.add(
                        3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                contextMenu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the screen title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio249492_activity_title);
    }

    /**
     * Always returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName()
    {
        String avClassName = "Audio";
        return avClassName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value, such as a raw action number 3.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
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

    /**
     * statusText is stored before the view lookup, so the title survives into the instance state
     * even when the controls are absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Registers an empty playlist built from the stored shuffle and repeat modes as the manager's
     * current list. It then asks the manager to expand it from the resource arrays and save the
     * result to the JSON file. Completion arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.Obdator.Obdator.Audio249492.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio249492_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio249492/playlist_729219_591227_249492";
        expander.source  = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio249492_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio249492_track_files);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio249492_track_titles);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio249492_track_descriptions);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio249492_track_types);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249492_playlist.json");
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, so list state is
     * kept. It restores the scroll position that savePosition stored, then honours a pending
     * refresh by starting track 0. That happens only if the service is stopped, or paused on a
     * different list, so a paused track of this list is not restarted.
     */
    private void setupList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio249492));
            }
            else
            {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                int savedPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(savedPosition);
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is saved; an unknown stored name
     * makes valueOf throw. The fallback to the playlist or the service is reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(PrefsKeys.REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null)
        {
            Playlist p = playlist;
            if (p != null)
                repeatMode = p.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(PrefsKeys.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null)
        {
            Playlist p = playlist;
            if (p != null)
                shuffleMode = p.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state name and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same list as this screen's; most
     * playback UI updates depend on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) writing settings needs no consent, so it returns true.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private void startRefreshAnimation()
    {
        // Without a refresh menu item yet, remember to start once the menu is created.
        if (refreshMenuItem != null)
        {
            // The refresh item's expanded action view serves as the progress indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu exists, and cancels any deferred start in either case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the write-settings screen returns, a granted permission re-enters
     * applyRingtoneWithPermission, which may still ask for storage permission. A refusal drops the
     * parked action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings())
                {
                    // Permission granted: proceed with the pending item, if any.
                    if (pendingType != -1 && pendingItemIndex != -1)
                    {
                        applyRingtoneWithPermission(pendingType, pendingItemIndex);
                    }
                }
                else
                {
                    // Permission denied: drop the pending item.
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, hand it to the service, and rebuild the list; LOADED also
     * saves it back. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is switched to the new list only if it exists and has no list or the
                // same list. A service on another playlist keeps it, and no service at all leaves
                // nothing to switch.
                boolean playServiceList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio249492.this.playlist))
                {
                    playServiceList = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The list arrives through the manager's static holder, not an intent extra, so it
                // must be read while handling this broadcast.
                Playlist fromExtra = Audio249492_PlaylistManager.getCurrentPlaylist();

                if (fromExtra != null)
                {
                    playlist = fromExtra;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);
                    setupList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    savePlaylist();

                    if (playServiceList)
                    {
                        // The service was using the previous list (or none), so switch it to the loaded one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this list, the time blink resumes, because no
                    // STATE_CHANGED broadcast follows a reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playServiceList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio249492.this.playlist))
                {
                    playServiceList = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist fromExtra = Audio249492_PlaylistManager.getCurrentPlaylist();

                if (fromExtra != null)
                {
                    playlist = fromExtra;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);
                    setupList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playServiceList)
                    {
                        // The service was using the previous list (or none), so switch it to the expanded one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped whatever happened above, so a null result still ends the animation.
                stopRefreshAnimation();
            }
            else if ("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusArg = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
                if (statusArg != null)
                {
                    // The status arrives as an enum name, and valueOf throws on a name the enum
                    // lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusArg);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but ignores every broadcast while the service
     * plays a different playlist. STATE_CHANGED updates buttons, seek bar, blink and title per
     * state and refreshes the rows; the other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateExtra = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
                    intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                    switch (state)
                    {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Leaving the paused state stops the blink and forces the time
                            // visible, in case the last tick hid it.
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar reference is cleared in onStop, so it is looked up
                            // again here.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title unless it already shows "no track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time text
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                    }

                    // Rows are redrawn so their per-track state matches the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPos = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatTime(seekPos));
                    }
                }
                else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While stopped, the title is blanked instead,
                    // unless it already reads no_track.
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped player: clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.Obdator.Obdator.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts at the
     * playlist's current index. Prev and next go to the service when it plays this list; otherwise
     * they only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null)
                        startIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode;
                // The toggle flips the stored mode rather than the playlist's field, so it stays
                // consistent with the icon that loadShuffleMode drove.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    mode = Playlist.ShuffleMode.SHUFFLE;
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                String toast;
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    toast = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toast);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the list position as their item ID and the action as their
        // group ID. The group IDs used in onCreateTrackMenu are 1 to 4 and 6.
        boolean handled = false;

        // The list position is stored as the menu item ID.
        int itemIndex = item.getItemId();
        // An item ID of -1 carries no position, so the base class handles it.
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings consent is checked first; only then does
                        // applyRingtoneWithPermission check storage permission.
                        if (canWriteSettings())
                            applyRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
                        else
                            requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(REQUEST_TYPE_NOTIFY, itemIndex);
                        else
                            requestWriteSettings(REQUEST_TYPE_NOTIFY, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(REQUEST_TYPE_ALARM, itemIndex);
                        else
                            requestWriteSettings(REQUEST_TYPE_ALARM, itemIndex);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String mimeType = "text/plain";

                                // The share text comes from getNowPlayingLabel, with the app name
                                // as a fallback when the text is empty.
                                String label = getNowPlayingLabel(audioItem);
                                String text = label;
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType(mimeType);
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 11: // download, then play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // With a bound cache service the download starts directly, and the
                                // third argument matches the AUTOPLAY extra that the fallback
                                // intent sends.
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // For the current track of the list the service is playing, this seeks to 0 and
                // clears the saved progress; for any other track it only clears the saved
                // progress. Rows are redrawn only when something changed.
                case 18: // restart the track from the beginning
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete locally cached or saved track
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.Obdator.Obdator.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14: // play
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Sends the pause action when the selected item is the current track of this playlist.
                    Playlist p = playlist;
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; other rows are ignored.
                    if (audioService != null && p != null)
                    {
                        if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    // Sends the stop action when the selected item is the current track of this playlist.
                    p = playlist;
                    if (audioService != null && p != null)
                    {
                        if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // reads trackBeingFetched and starts the fetch.
                            trackBeingFetched = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                default:
                    // Returns directly, so unknown groups skip the handled flag set below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the player controls, wires the buttons, restores saved state, and then picks a
     * playlist source. If the manager is idle, an expandable list is loaded from the saved file
     * and a fixed list is built straight from the resource arrays. If the manager is busy, its
     * broadcast will deliver the list, so only the refresh animation is restarted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio249492_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the ID from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts as Color.WHITE, so the first creation replaces it with
        // AppInfo.getAppNameId's value, which later feeds AppInfo.getAppName in share text.
        if (brandColor == Color.WHITE)
            brandColor = AppInfo.getAppNameId(this);

        boolean resume = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackBeingFetched = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            resume = (trackBeingFetched != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // Loading or expanding is started only when the manager reports neither already running,
        // so a recreated screen does not start a second request.
        if (!Audio249492_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio249492_track_types,
                    R.array.Audio249492_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 24 hours. When a track info dialog was showing or a fetch is
                // being resumed, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || resume)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio249492/playlist_729219_591227_249492";
                expander = expander.withResources(
                        this,
                        R.array.Audio249492_track_files,
                        R.array.Audio249492_track_titles,
                        R.array.Audio249492_track_descriptions,
                        R.array.Audio249492_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                Playlist fromStaticExpander = expander.build();
                this.playlist = fromStaticExpander;
                setupList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable check sets both flags together, so the refresh
                // action appears.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio249492_track_types,
                        R.array.Audio249492_track_files);
            }

            if (Audio249492_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Color.WHITE makes applyToolbarColors derive the tints from the toolbar theme;
        // onToolbarSwatchReady may recolor them later.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Hands a freshly loaded or expanded list to the bound service. If the service already holds a
     * different list object, it only takes the new one when isSamePlaylist says both are the
     * same list; otherwise it returns early and keeps playing its own list. The current-track
     * selection is carried over so playback position in the list is not lost.
     */
    private void assignPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Both branches below compare against the field this.playlist; the two receiver
                // callers assign the field before calling, so it equals the argument there.
                Playlist.checkConsistency();
                if (!serviceList.matches(this.playlist))
                {
                    if (!serviceList.isSamePlaylist(playlist))
                        return;

                    // Keep the service's current track selected in the new list.
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept when the new list has the service's current item
                    // there. Otherwise the item is searched by identity and then by URI. For
                    // example, if the current item moved from index 3 to 5, index becomes 5; if it
                    // is absent, -1 leaves the selection alone.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                                index = playlist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so rows and saved state report
                // it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list is placed in the manager's static holder before the SAVE intent, because the
     * service reads it from there rather than from the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.Obdator.Obdator.Audio249492.PlaylistManager.action.SAVE",
                null, this, Audio249492_PlaylistManager.class);
        intent.putExtra(
                "com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
                "Audio249492_playlist.json");

        Audio249492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in a field so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog, so it is recreated fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
            }
            break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoFetchTask != null)
                        {
                            trackInfoFetchTask.cancel(true);
                            trackInfoFetchTask = null;
                            trackBeingFetched = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Share shows as an always-visible action; refresh stays only when needRefreshAction is set. A
     * refresh animation requested before the menu existed starts now. The final call is the base
     * class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch and stops the blink timer so neither touches this activity afterwards,
     * then drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoFetchTask != null)
        {
            trackInfoFetchTask.cancel(true);
            trackInfoFetchTask = null;
        }
        trackBeingFetched = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, adding the stream URI for remote items.
     * Without a loaded track it uses the label of the playlist's current item, and it falls back
     * to the app name. Menu items left unhandled here reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int id = item.getItemId();
        if (id == R.id.share)
        {
            String toastText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    toastText = getString(R.string.listening_to, trackTitle);

                AudioItem streamInfo = audioService.getCurrentItem();
                if (streamInfo != null && streamInfo.isRemote())
                {
                    if (toastText.length() > 0)
                        toastText += " ";
                    toastText += streamInfo.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    toastText = getNowPlayingLabel(playlist.getCurrentItem());
            }

            if (toastText.length() == 0)
                toastText = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, toastText);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePosition();

        retainingInstance = false;
    }

    /**
     * For the track info dialog, each section's heading, divider and text are shown only when its
     * field is non-empty, and a missing title shows track_has_no_title. For the progress dialog,
     * the fetch for trackBeingFetched starts: live streams go through HtmlFetchTask, assets
     * through AssetMetadataTask, and other items through FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Fill the track info views from the saved track info fields.
            if (showingTrackInfo && trackInfoView != null)
            {
                View sectionHeading;
                View sectionLine;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                sectionLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                sectionLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                sectionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out, when the
                            // ScrollView has content to scroll to.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Start fetching the info of the selected track.
            AudioItem item = trackBeingFetched;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Skip the fetch if this URL failed before.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        TrackInfoTask task = null;
                        trackBeingFetched = item;
                        final TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfoReady(ShoutcastMetadata metadata)
                                    {
                                        trackInfoFetchTask = null;
                                        trackBeingFetched = null;
                                        // The listener may run off the main thread, so dialog work
                                        // is posted to the handler.
                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    showTrackInfoDialog(item, metadata);
                                                }
                                            });
                                        }
                                    }
                                };


                        task = new HtmlFetchTask(listener);
                        this.trackInfoFetchTask = task;
                        String url = item.uri;
                        task.execute(new String[] {url});
                    }
                    else
                    {
                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    TrackInfoTask task = null;
                    trackBeingFetched = item;
                    // The tags of an asset or a file fill the artist, album and year sections.
                    final TrackInfoListener listener =
                            new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo trackInfo)
                                {
                                    trackInfoFetchTask = null;
                                    trackBeingFetched = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_PROGRESS);
                                                showTrackInfo(item, null);
                                                // Artist, album and year are copied after
                                                // showTrackInfo, because showTrackInfo clears them.
                                                if (trackInfo != null)
                                                {
                                                    trackInfoArtist = trackInfo.artist;
                                                    trackInfoAlbum = trackInfo.album;
                                                    trackInfoYear = trackInfo.year;
                                                }
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_SHOW_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    // Get audio file metadata using appropriate task
                    if (item.isAsset())
                    {
                        task = new AssetMetadataTask(listener);
                        trackInfoFetchTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder. With folder "audio"
                            // and URI "a.mp3", the opened path is "audio/a.mp3"; an empty folder
                            // leaves the URI unchanged.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoFetchTask = null;
                            trackBeingFetched = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(
                                                Audio249492.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        task = new FileMetadataTask(listener);
                        trackInfoFetchTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, for example after recreation lost it, the dialog closes
                // with an error toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(
                                    Audio249492.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any mode other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                final int id;
                Playlist.ShuffleMode mode = loadShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                final int id;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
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

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the action values passed by applyRingtoneWithPermission; each maps to
     * its RingtoneManager type. The parked action is cleared whether or not the permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_TYPE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the screen returns, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED re-expands, SAVED reloads if under a day old, and any other status leaves
     * it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio249492_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the keys onCreate reads back. The dialog's scroll is
     * captured only while it is showing, and the item being fetched is stored only if a fetch is
     * in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackBeingFetched != null)
        {
            outState.putParcelable("GettingTrackInfo", trackBeingFetched);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, and registers
     * each of the three receivers once, since onStop nulls them. updateSeekBar then reflects
     * whatever the service already knows.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
            filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio249492_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A non-white swatch colors the controls' background; the tints are always recomputed from
     * primaryColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryColor);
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

    /**
     * Looks the seek bar up again and enables it only while the service plays this list. With a
     * loaded track it sets the maximum to the duration, shows position and total time (0:00 for
     * -1), starts progressUpdater if playing, and installs a listener that seeks on user drags.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1)
                        setTotalTimeText(formatTime(dur));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek; programmatic setProgress calls come back with
                        // fromTouch false and are ignored.
                        if (fromTouch)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the disk and the playback state on a
     * background thread, reading the activity's fields directly, so activity must be set before
     * execute. It returns whether any record changed, and onPostExecute redraws the rows only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio249492 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Without playingThisList, currentItem is an empty item; isCurrent is only
                    // used together with playingThisList, so no row counts as current.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, isCurrent only appears together with
                    // playingThisList, so no item is treated as current whatever matches returns.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The saved flag is cleared when caching is off or the cached file
                                // is gone from disk.
                                if (cacheItem.saved && !(cacheEnabled && activity.isCachedFileOnDisk(uri)))
                                {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams it, and PAUSED while paused.
                            if (playingThisList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(cacheEnabled && activity.isCachedFileOnDisk(uri)))
                            {
                                activity.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Cancelled tasks and unchanged results leave the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * IDs for the managed dialogs in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Preference keys in the shared preferences file that holds the shuffle and repeat mode names.
     */
    private static abstract interface PrefsKeys
    {
        public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        public static final String REPEAT_MODE = "REPEAT_MODE";
    }

    /**
     * Action values shared by the context menu groups 1 to 3, the parked pendingType, and the
     * permission request codes.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFY = 2;
    private static final int REQUEST_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
}
