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

public class Audio249572
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean firstRun = true;

  /**
   * Shared by all instances; isParentReachable delegates to it with the "material" key.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * Toolbar background from the last swatch whose background was not -1; it is painted onto the
   * music controls bar.
   */
  private int toolbarColor;

  /**
   * Last text passed to setTrackTitle, kept even while the title view is missing so
   * onSaveInstanceState can store it and onCreate can put it back; AudioServiceReceiver compares
   * it with the no_track string.
   */
  private String statusText;

  /**
   * Null until onServiceConnected and again after onDestroy, which is why nearly every control
   * path checks it before use.
   */
  private AudioService audioService;

  /**
   * onStart creates and registers it only while it is null, and onStop unregisters it and sets it
   * back to null, so it is registered at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private boolean cacheServiceBound;

  /**
   * When null, the cache actions in onContextItemSelected fall back to sending intents to
   * AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Cancelled and dropped in onStop so a running sync stops touching the playlist once the screen
   * is stopped.
   */
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;

  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog is up
   * and reapplied by onPrepareDialog after layout; reset to 0 for each new track.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo fields here hold the text shown by dialog 2. They are filled either by
   * fillTrackInfo or by the file metadata listener, rendered by onPrepareDialog, and saved and
   * restored with the instance state so a recreated activity can redraw the dialog without
   * fetching again.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose information is being fetched while progress dialog 3 is up. onContextItemSelected
   * sets it before showDialog(3), onPrepareDialog reads it to start the fetch, and the completion
   * and failure paths clear it; a non-null value is saved as "GettingTrackInfo".
   */
  AudioItem pendingTrackItem;

  /**
   * The running metadata fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * URI of the last live stream whose page gave empty metadata; isNewHtml compares against it so
   * that stream skips the fetch next time. Being volatile, a write made on one thread is seen by
   * reads on another.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand; it
   * decides in onCreate between loading a saved playlist and building one directly, and gates the
   * reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;

  /**
   * When set, the next refreshPlaylistView or service connection starts track 0 and clears it;
   * onCreate resets it to false.
   */
  private boolean refreshPending;

  private boolean activityRetained;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Refresh item of the options menu, or null before the menu exists or when the refresh action
   * has been removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that the refresh action should be expanded once the menu item exists;
   * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so it
   * survives recreation.
   */
  private boolean showRefreshSpinner;

  /**
   * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while track info dialog 2 should show its contents; the dialog's OK and cancel handlers
   * clear it.
   */
  boolean showingTrackInfo;

  /**
   * The activity's playlist; when the service already holds the same playlist, the service's
   * instance replaces it so both share the current index and player state.
   */
  private Playlist playlist;

  private CacheRequest cacheTask;

  private SeekBar seekBar;

  private TextView currentTime;

  private TextView totalTime;

  private TextView status;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * -1 until onCreate resolves the app name resource; the resolved id feeds the share text
   * fallback.
   */
  int appNameResId = -1;

  /**
   * Pending set-sound request kept across the permission dialogs: 1 ringtone, 2 notification, 3
   * alarm, -1 none. Every path that ends the request resets it and ringtoneType together.
   */
  private int requestCode = -1;

  /**
   * Holds the playlist index of the track in the pending set-sound request, or -1 when there is
   * none.
   */
  private int ringtoneType = -1;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Tint for the playback controls and for the active state of the mode indicators; replaced by
   * applyToolbarColor.
   */
  private int accentColor = -536870913;

  /**
   * Tint for inactive mode indicators; applyToolbarColor derives it from the toolbar color and
   * accentColor.
   */
  private int iconColor = -536870913;

  private boolean serviceBound = false;

  /**
   * Set as soon as a bind is issued, so onStart and playTrackAt don't bind a second time before
   * onServiceConnected runs; onStop resets it together with serviceBound.
   */
  private boolean serviceBindRequested = false;

  /**
   * These flags decide which entries onCreateTrackMenu adds and which actions
   * onContextItemSelected and the options menu carry out.
   */
  private boolean ringtoneMenuEnabled = true;

  private boolean notificationMenuEnabled = true;

  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  private boolean shareActionEnabled = true;

  /**
   * Phase of the paused blink: each BlinkTimer tick applies it to the current time label, then
   * flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that constructs the activity, so runnables posted to it run there;
   * metadata callbacks post through it before touching dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Receives the AudioService binder. Besides storing the service, it reconciles playlists: a
   * non-empty service playlist that is the same list replaces the activity's own, an empty or
   * missing one is given the activity's list, and a different non-empty list is left alone so
   * playback of that list continues.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
      Audio249572.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio249572.this.serviceBound = true;
      // Seek bar and blinking are synced first, from whatever the service is already doing.
      Audio249572.this.updateSeekBar();
      if (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Paused)
        Audio249572.this.startBlinking();
      if ((Audio249572.this.playlist != null) && (Audio249572.this.audioService != null))
      {
        Playlist servicePlaylist = Audio249572.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio249572.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio249572.this.playlist = servicePlaylist;
            // As everywhere a playlist is handed to or adopted from the service, startIndex goes
            // to 0 and auto start is switched off.
            Audio249572.this.audioService.startIndex = 0;
            Audio249572.this.audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) Audio249572.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
          Audio249572.this.audioService.startIndex = 0;
          Audio249572.this.audioService.setAutoStart(false);
        }
        // A refresh requested before the service was bound starts the first track now.
        if (Audio249572.this.refreshPending)
        {
          Audio249572.this.playTrackAt(0);
          Audio249572.this.refreshPending = false;
        }
      }
      // The indicators follow the stored preference modes, not those of a playlist adopted from
      // the service.
      Audio249572.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio249572.this.serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService: once connected, the cache service selects this screen's
   * "Audio249572_cache.dat" item; on disconnect the pending cacheTask is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio249572.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio249572.this.cacheServiceBound = true;
      Audio249572.this.audioCacheService.selectItem("Audio249572_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio249572.this.cacheServiceBound = false;
      Audio249572.this.cacheTask = null;
    }
  };

  // Toggles the current time label on and off while playback is paused
  private BlinkTimer playPauseBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio249572.this.currentTime != null)
      {
        if (Audio249572.this.blinkVisible)
          Audio249572.this.currentTime.setVisibility(View.VISIBLE);
        else
          Audio249572.this.currentTime.setVisibility(View.INVISIBLE);
        Audio249572.this.blinkVisible = !Audio249572.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second while the service reports playing; because it reposts
   * itself only in that case, polling ends by itself after pause or stop, and updateSeekBar starts
   * it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio249572.this.audioService != null) && (Audio249572.this.seekBar != null))
      {
        int position = Audio249572.this.audioService.getPosition();
        // -1 means the service has no position, so the label shows 0:00.
        if (position != -1)
        {
          Audio249572.this.seekBar.setProgress(position);
          Audio249572.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio249572.this.seekBar.setProgress(position);
          Audio249572.this.setCurrentTimeText("0:00");
        }
        if (Audio249572.this.audioService.isPlaying())
          Audio249572.this.seekBar.postDelayed(Audio249572.this.progressRunnable, 1000L);
      }
    }
  };

  /**
   * Builds the share text for an item. A titled item becomes "title (artist, album, year)" with
   * only the non-empty parts, so title "Intro", empty artist, album "Live" and year "2001" give
   * "Intro (Live, 2001)", and a title alone stays bare. An untitled item falls back to its URI, or
   * to an empty label. The label is finally formatted into the listening_to string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String label;
    if (item != null)
    {
      label = item.title;
      if ((label != null) && (label.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses appear only when at least one of artist, album or year is present, and
        // commas only between present parts.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = label + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasYear)
          {
            text = text + year;
          }
          label = text + ")";
        }
        // For a remote item, the URI follows the text, separated by a space.
        if (item.isRemote())
        {
          if (label.length() > 0)
            label = label + " ";
          label = label + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          label = item.uri;
        else
          label = "";
      }
    }
    else
    {
      label = "";
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * First step of setting a sound once write-settings access is settled. It stores the request,
   * then either asks for WRITE_EXTERNAL_STORAGE, showing an explanation dialog first when the
   * system says a rationale is due, or performs the request when already granted. The permission
   * request uses soundRequest as its request code, so onRequestPermissionsResult receives 1, 2 or
   * 3 and finishes the job with the stored track index.
   */
  private void ensureStoragePermissionThenSet(int soundRequest, int trackIndex)
  {
    this.requestCode = soundRequest;
    this.ringtoneType = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // One listener serves both buttons: -1 is the positive (OK) button, which continues to
            // the system prompt, and -2 the negative one, which abandons the request.
            switch (which)
            {
            case -2:
              Audio249572.this.requestCode = -1;
              Audio249572.this.ringtoneType = -1;
              break;
            case -1:
              ActivityCompat.requestPermissions(Audio249572.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio249572.this.requestCode);
              break;
            default:
              Audio249572.this.requestCode = -1;
              Audio249572.this.ringtoneType = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio249572.this.requestCode = -1;
            Audio249572.this.ringtoneType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundRequest);
      }
    }
    else
    {
      // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, matching RingtoneManager's
      // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and the values getRingtoneTypeLabel
      // accepts.
      switch (soundRequest)
      {
      case 1:
        setRingtoneFromItem(trackIndex, 1);
        break;
      case 2:
        setRingtoneFromItem(trackIndex, 2);
        break;
      case 3:
        setRingtoneFromItem(trackIndex, 4);
        break;
      default:
        break;
      }
      // The request is done at this point, so the pending state is cleared here; on the
      // asynchronous paths the dialog or onRequestPermissionsResult clears it instead.
      this.requestCode = -1;
      this.ringtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age it
   * should accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver answers the latter by expanding the playlist from resources.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis)
  {
    Intent intent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.LOAD", null, this, Audio249572_PlaylistManager.class);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Only non-null metadata that is not the empty() instance (compared by reference) adds the
   * song title below the title, after a blank line, plus the status block. Artist, album
   * and year are always cleared on this path.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata)
  {
    if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
    {
      // The platform line separator joins the title, the song title and each status line.
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      else
        this.trackInfoTitle = item.title;
      // Example: a non-zero status, 3 current and 2 unique listeners, peak 10, max 50 and bitrate
      // 128 give five lines in this order, online, current listeners, peak, max and bitrate, each
      // formatted from its string resource.
      this.trackInfoShoutcast = new StringBuilder()
          .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Completion path for live-stream metadata. The fetch bookkeeping is cleared at once so
   * onSaveInstanceState no longer records a pending fetch, while the dialog switch is posted to
   * the handler so it runs on the handler's thread whichever thread calls the listener.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Progress dialog 3 closes before info dialog 2 opens; onPrepareDialog for id 2 draws
          // the fields only because showingTrackInfo is set first.
          Audio249572.this.removeDialog(3);
          Audio249572.this.fillTrackInfo(item, metadata);
          Audio249572.this.trackInfoScrollY = 0;
          Audio249572.this.showingTrackInfo = true;
          Audio249572.this.showDialog(2);
          Audio249572.this.isNewHtml(item.uri);
        }
      });
  }

  /**
   * In SHUFFLE the current drawable is kept and only tinted with the accent color; any other mode
   * restores the shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's playlist, shows it,
   * stores it and optionally toasts a message. The activity's list is shuffled first; the
   * service's list is shuffled only when there is no activity list or when hasSameOrder reports
   * that its order differs, so it is not shuffled again when it already matches.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    // Stored under PLAYLIST_MODE in the shared AudioActivity preferences file, which
    // loadShuffleMode and the playlist builders read back; commit writes synchronously.
    SharedPreferences preferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both of these with the accent tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
        view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Mirrors setShuffleMode for repeat: the service receives the mode directly, then the activity's
   * playlist, the indicator and the REPEAT_MODE preference are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; dismissing
   * with back or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service
   * holds this activity's playlist. Each button is looked up when not yet cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty URI and an existing file at the path the
   * cache service maps that URI to.
   */
  private boolean isCachedFilePresent(String uri)
  {
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getFilePath(uri)).exists());
  }

  /**
   * False for a null URI and for the URI last recorded in lastBadHtml, so a live stream whose page
   * held no metadata is not fetched again.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Shown when the app may not yet write system settings, which this screen requires before any
   * sound is set. OK opens the system write-settings screen for this package with request code 50,
   * and onActivityResult then continues with the storage permission step using the stored request.
   * Cancel or dismissal clears the request.
   */
  private void ensureWriteSettingsThenSet(int soundRequest, int trackIndex)
  {
    this.requestCode = soundRequest;
    this.ringtoneType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          Audio249572.this.requestCode = -1;
          Audio249572.this.ringtoneType = -1;
          break;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.Obdator.Obdator"));
          Audio249572.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio249572.this.requestCode = -1;
          Audio249572.this.ringtoneType = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio249572.this.requestCode = -1;
        Audio249572.this.ringtoneType = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // Index carrying happens only when the service's playlist differs from the activity's
        // current one; if it is not even the same list as newPlaylist the method returns without
        // handing anything over.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's index is reused when the new list has the service's current item there;
          // otherwise the item is searched with indexOf, then with indexOfUri. Example: the
          // service plays X at index 3 and the new list has one extra track in front, so
          // getItem(3) is not X, indexOf finds X at 4, and the new list's current index becomes 4.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index that isValidIndex rejects, such as -1, leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes over the service's player state, which savePlaybackState later
        // stores.
        newPlaylist.playerState = this.audioService.getState();
      }
      // When the service has no playlist, the new one is handed over without index carrying.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * One Toast instance is created on first use and then reused, its text replaced for each
   * message.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets accentColor and iconColor and tints the player controls. A swatch of -1 means none, so
   * the accent becomes the contrast color of the theme's toolbar color; otherwise the swatch is
   * used. iconColor equals the accent unless a toolbar theme exists, in which case
   * getInactiveColor derives it from the toolbar color and accent. Play, pause, prev, next, title
   * and time labels take the accent, the shuffle and repeat indicators iconColor.
   */
  private void applyToolbarColor(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeResId));
    }
    else
    {
      this.accentColor = swatchColor;
    }
    this.iconColor = this.accentColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme), this.accentColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.accentColor);
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(this.accentColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(this.accentColor);
  }

  /**
   * Final step of setting a sound. It needs mounted external storage, a playlist, a valid index,
   * an item that is not a live stream, and for type 1 a phone; each failure shows a long toast
   * instead. On success SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int trackIndex, int soundType)
  {
    // Environment.getExternalStorageState returns "mounted" (MEDIA_MOUNTED) when storage is
    // readable and writable.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasPhoneService()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", soundType);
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
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTime == null)
      this.totalTime = ((TextView)findViewById(R.id.time_total));
    if (this.totalTime != null)
      this.totalTime.setText(text);
  }

  /**
   * Starts playback of the given index: it becomes the playlist's current index, and if the
   * adapter has an item there and the service is known, the playlist is handed over and the
   * service is started with the play action and TRACK_INDEX.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar look it up again and fill it from the
      // service's now-playing text.
      this.status = null;
      // Without a live connection the same intent binds the service, flag 1 being
      // BIND_AUTO_CREATE; otherwise the seek bar is refreshed at once.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.audioServiceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * Both time label setters look their view up lazily, since onCreate and onStop leave the cached
   * references empty.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTime == null)
      this.currentTime = ((TextView)findViewById(R.id.time_current));
    if (this.currentTime != null)
      this.currentTime.setText(text);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps ringtone types 1, 2 and 4 to their display names for messages; any other value throws
   * IllegalArgumentException, so callers must pass one of those three.
   */
  private String getRingtoneTypeLabel(int soundType)
  {
    String label;
    switch (soundType)
    {
    case 1:
      label = getString(R.string.ringtone);
      break;
    case 2:
      label = getString(R.string.notification_sound);
      break;
    case 4:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return label;
  }

  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.status == null)
      this.status = ((TextView)findViewById(R.id.track_title));
    if (this.status != null)
      this.status.setText(text);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
   * without the arrays but with the same id, source, stored modes and activity class is registered
   * as the manager's current playlist first, and the intent carries the array resource ids and the
   * file name with SAVE_AFTER_EXPANDING set. The refresh action stays expanded until
   * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, collapses it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249572_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio249572/playlist_729219_591227_249572";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio249572_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249572_track_files);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249572_track_titles);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249572_track_descriptions);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249572_track_types);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Pushes the current playlist into the list, with a new adapter on first use and setPlaylist on
   * the existing one afterwards, then scrolls to the row saved as listIndex by savePlaybackState.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio249572));
      }
      else
      {
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.playlist);
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      // A pending refresh starts track 0 only when the service is stopped, or paused on a
      // different list; a service playing, or paused on this list, is left alone, and the flag
      // clears either way.
      if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(0);
        this.refreshPending = false;
      }
    }
  }

  /**
   * The REPEAT_MODE preference wins, defaulting to OFF when unset; an unknown stored name makes
   * valueOf throw IllegalArgumentException. Since valueOf does not return null, the fallback to
   * the playlist or service mode is reached only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (preferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as loadRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
   * player state name and current index, in this activity's private preferences. Called from
   * onPause and before a manual refresh, so refreshPlaylistView can scroll back to that row.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The gate for most UI syncing: true only when the service exists and isSamePlaylist says it
   * holds this activity's playlist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 this permission is granted at install time, so the check only runs on newer
   * versions.
   */
  private boolean canWriteSystemSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Visibility is restored on stop so the time label is not left hidden mid-blink.
   */
  private void stopBlinking()
  {
    if ((this.playPauseBlinker != null) && (this.currentTime != null))
    {
      this.playPauseBlinker.stop();
      this.currentTime.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing TelephonyManager counts as having a phone; otherwise phone type 0 (PHONE_TYPE_NONE)
   * means no phone, which hides the ringtone menu entry and refuses type 1.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * If the options menu is not built yet, the request is remembered in showRefreshSpinner and
   * replayed by onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.showRefreshSpinner = false;
    }
    else
    {
      this.showRefreshSpinner = true;
    }
  }

  /**
   * Also clears a remembered request, so a later menu build does not expand the action.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.showRefreshSpinner = false;
  }

  /**
   * Used on Stopped: progress and label go back to the start, the bar being looked up again if
   * onStop cleared it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Rebuilds the seek bar state from the service. The view is looked up on every call because
   * onStop drops the cached reference. The bar is enabled only while the service holds this
   * activity's playlist; with a track loaded it takes the duration as maximum, shows position and
   * total time (0:00 for -1), restarts the once-a-second poll while playing and updates the
   * play/pause buttons.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // Fills the title only when no title view is cached, which playTrackAt and onStop bring
          // about by nulling it.
          if (this.status == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each call. Only user drags seek, and only
        // while the service still plays this playlist; the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio249572.this.audioService != null))
            {
              if (Audio249572.this.isPlayingCurrentPlaylist())
                Audio249572.this.audioService.seekTo(progress);
              Audio249572.this.setCurrentTimeText(TimeFormatter.format(progress));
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
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Registers the activity's playlist as the manager's current one and asks the manager to save it
   * to the JSON file; called from onStop and after a load.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.SAVE", null, this, Audio249572_PlaylistManager.class);
    intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    Audio249572_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.playPauseBlinker != null)
      this.playPauseBlinker.start();
  }

  /**
   * The indicators follow the stored preferences rather than the playlist fields.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Row taps start the tapped track; negative positions are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex)
  {
    if (trackIndex >= 0)
    {
      playTrackAt(trackIndex);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry uses the action's group id and the row's
   * position as item id, which onContextItemSelected decodes. The info entry (group 6) needs a
   * real item and the ringtone entry also needs a phone; nothing is added for an invalid position.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex)))
    {
      AudioItem item = this.playlist.getItem(trackIndex);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasPhoneService()))
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio249572_activity_title);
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

  /**
   * Parent reachability is delegated to the shared ParentChecker.
   */
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by ensureWriteSettingsThenSet. The result
   * code is ignored and the permission checked again; if it is now granted the stored request
   * continues to the storage step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int activityRequestCode, int resultCode, Intent data)
  {
    if (activityRequestCode == 50)
    {
      if (canWriteSystemSettings())
      {
        if ((this.requestCode != -1) && (this.ringtoneType != -1))
          ensureStoragePermissionThenSet(this.requestCode, this.ringtoneType);
      }
      else
      {
        this.requestCode = -1;
        this.ringtoneType = -1;
      }
    }
    super.onActivityResult(activityRequestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play hands the playlist to the service and starts it at the
   * playlist's current index, or 0 without a playlist. Prev and next go through the service only
   * when it plays this playlist; otherwise they just move the playlist's selection and redraw the
   * list without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        // Shuffle toggles between the two modes based on the stored preference, not on the
        // playlist field.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (loadRepeatMode())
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
    // The item id is the row position; -1 marks an item that did not come from a track menu, which
    // is left to the base class.
    int trackIndex = menuItem.getItemId();
    boolean handled;
    if (trackIndex != -1)
    {
      // The group id picks the action and the item id is the playlist position the menu was opened
      // for, as added in onCreateTrackMenu. Groups 1 to 3 become request codes 1 to 3
      // (ringtone, notification, alarm), and the position travels on as the second argument.
      switch (menuItem.getGroupId())
      {
      case 1:
        if (this.ringtoneMenuEnabled)
        {
          // Setting a sound takes two permissions in order: write settings first, through
          // ensureWriteSettingsThenSet and onActivityResult, then external storage.
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(1, trackIndex);
            break;
          }
          ensureWriteSettingsThenSet(1, trackIndex);
        }
        break;
      case 2:
        if (this.notificationMenuEnabled)
        {
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(2, trackIndex);
            break;
          }
          ensureWriteSettingsThenSet(2, trackIndex);
        }
        break;
      case 3:
        if (this.alarmMenuEnabled)
        {
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(3, trackIndex);
            break;
          }
          ensureWriteSettingsThenSet(3, trackIndex);
        }
        break;
      case 4:
        if (this.shareMenuEnabled)
        {
          Intent shareIntent;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              String label = getNowPlayingText(audioItem);
              // The share text is the item's now-playing label, or the app name placed in
              // listening_to when that label is empty.
              String shareText = label.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : label;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            // Only the item is recorded here; showing dialog 3 calls onPrepareDialog, which starts
            // the matching metadata fetch.
            this.pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          // Download requests need a downloadable, non-live item. Group 11 asks for autoplay after
          // the download and group 12 does not; both use the bound cache service when available,
          // otherwise an intent to AudioCacheService.
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, false);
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
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
            this.audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause (16), stop (17) and restart (18) act on the service only for the current track of
        // this playlist; restart also resets the cached progress, and without that track it still
        // resets progress when the cache service is bound.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          // The list is redrawn only when something changed.
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // Deletes the cached copy directly through the bound service, or with a DELETE intent
            // when none is bound.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteItem(audioItem.uri);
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
      // Any group listed above counts as handled even when its guard did nothing; unknown groups
      // go to the base class.
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Sets up the screen and obtains a playlist. The music controls are inflated into their ViewStub
   * and the buttons wired to onClick, and saved state restores the track info and refresh fields.
   * If the playlist manager is idle, an expandable playlist is loaded from its saved file and
   * arrives later by broadcast, while a plain one is built straight from the resource arrays and
   * shown. If the manager is busy, its broadcast delivers the playlist and only the refresh action
   * is restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio249572_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 (View.NO_ID) keeps the id the inflated layout root already has.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1)
      this.appNameResId = AppInfo.getAppNameId(this);
    boolean trackInfoRequested;
    if (savedInstanceState != null)
    {
      // The flag goes to the field and a local at once; the local and the pending item decide
      // below whether track info is involved.
      boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      trackInfoRequested = this.pendingTrackItem != null ? true : showing;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoRequested = false;
    }
    this.refreshPending = false;
    if (!Audio249572_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249572_track_types, R.array.Audio249572_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // With no track info dialog involved, a saved playlist up to a day old is accepted;
        // otherwise 0 is passed as the maximum age.
        loadPlaylistWithMaxAge((!this.showingTrackInfo) && (!trackInfoRequested) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable playlist is built straight from the four resource arrays with the
        // stored modes, under the same id that expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio249572/playlist_729219_591227_249572";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio249572_track_files, R.array.Audio249572_track_titles, R.array.Audio249572_track_descriptions, R.array.Audio249572_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = loadShuffleMode();
        resourceExpander.repeatMode = loadRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start the expandable flag is computed here too, since no saved state supplies
      // it.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249572_track_types, R.array.Audio249572_track_files);
      if (Audio249572_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the indeterminate
   * progress dialog shown while metadata loads. Cancelling dialog 3 cancels the fetch and removes
   * the dialog, so the next showDialog(3) builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // Keeping the inflated view lets onPrepareDialog and onSaveInstanceState reach its fields
      // and scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio249572.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio249572.this.showingTrackInfo = false;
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
          if (Audio249572.this.trackInfoTask != null)
          {
            Audio249572.this.trackInfoTask.cancel(true);
            Audio249572.this.trackInfoTask = null;
            Audio249572.this.pendingTrackItem = null;
            Audio249572.this.removeDialog(3);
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
   * Builds the options menu. The share item is forced into the action bar (2 is
   * SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is kept only when needRefreshAction is
   * set, and a remembered refresh request is replayed now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.showRefreshSpinner)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels a running metadata fetch, stops the blinker and drops the service reference; unbinding
   * is left to onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    if (this.playPauseBlinker != null)
      this.playPauseBlinker.stop();
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.share:
      String text = "";
      // Share text comes from the service when it has a track: the now-playing text in
      // listening_to, skipped when it is the no_track text, plus the item's URI for remote items.
      // Otherwise the playlist's current item supplies it, and with neither the app name fills
      // listening_to.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    case R.id.refresh:
      // Scroll position and playback state are saved before expanding so the rebuilt list can
      // scroll back to the same row.
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The shuffle and repeat items change the mode without a toast; shuffle items report
    // unhandled, repeat items report handled only with a playlist, and unhandled items reach the
    // base class.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps listIndex and the player state current for the next refresh or
    // launch.
    savePlaybackState();
    this.activityRetained = false;
  }

  /**
   * Shows the heading, divider and text of one dialog section together when value is non-empty,
   * and hides all three otherwise.
   */
  private void showSection(View heading, View line, TextView textView, String value)
  {
    if ((value != null) && (value.length() > 0))
    {
      if (heading != null)
        heading.setVisibility(View.VISIBLE);
      if (line != null)
        line.setVisibility(View.VISIBLE);
      if (textView != null)
      {
        textView.setText(value);
        textView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (heading != null)
        heading.setVisibility(View.GONE);
      if (line != null)
        line.setVisibility(View.GONE);
      if (textView != null)
        textView.setVisibility(View.GONE);
    }
  }

  /**
   * Fills the dialogs each time they are shown. For 2 the fields are drawn only while
   * showingTrackInfo is set; for 3 this is where the metadata fetch for pendingTrackItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        showSection(this.trackInfoView.findViewById(R.id.artist_heading), this.trackInfoView.findViewById(R.id.artist_line), (TextView)this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
        showSection(this.trackInfoView.findViewById(R.id.album_heading), this.trackInfoView.findViewById(R.id.album_line), (TextView)this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
        showSection(this.trackInfoView.findViewById(R.id.year_heading), this.trackInfoView.findViewById(R.id.year_line), (TextView)this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
        showSection(this.trackInfoView.findViewById(R.id.shoutcast_heading), this.trackInfoView.findViewById(R.id.shoutcast_line), (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio249572.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Live streams fetch their status page with HtmlFetchTask unless isNewHtml rejects the URI,
      // in which case the dialog opens right away with empty metadata. Other items read their
      // tags: AssetMetadataTask for assets, FileMetadataTask otherwise.
      final AudioItem audioItem = this.pendingTrackItem;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          if (isNewHtml(audioItem.uri))
          {
            this.pendingTrackItem = audioItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfoReady(ShoutcastMetadata metadata)
              {
                // A page that is not a status page (empty metadata; null is no answer) marks this URI
                // so that later requests skip the fetch. The dialog still opens, showing the title alone.
                if (metadata == ShoutcastMetadata.empty())
                  Audio249572.this.lastBadHtml = audioItem.uri;
                Audio249572.this.showTrackInfo(audioItem, metadata);
              }
            };
            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
            this.trackInfoTask = htmlFetchTask;
            htmlFetchTask.execute(new String[] { audioItem.uri });
          }
          else
          {
            showTrackInfo(audioItem, ShoutcastMetadata.empty());
          }
        }
        else
        {
          this.pendingTrackItem = audioItem;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(final TrackInfo trackInfo)
            {
              // The bookkeeping is cleared immediately; the dialog swap is posted so it runs on
              // the handler's thread.
              Audio249572.this.trackInfoTask = null;
              Audio249572.this.pendingTrackItem = null;
              if (Audio249572.this.handler != null)
                Audio249572.this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio249572.this.removeDialog(3);
                    Audio249572.this.trackInfoTitle = audioItem.title;
                    // A null TrackInfo leaves artist, album and year empty, which hides those
                    // sections.
                    Audio249572.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    Audio249572.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    Audio249572.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    Audio249572.this.trackInfoShoutcast = "";
                    Audio249572.this.trackInfoDescription = audioItem.description;
                    Audio249572.this.trackInfoScrollY = 0;
                    Audio249572.this.showingTrackInfo = true;
                    Audio249572.this.showDialog(2);
                  }
                });
            }
          };
          if (audioItem.isAsset())
          {
            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
            this.trackInfoTask = assetMetadataTask;
            try
            {
              String uri = audioItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
              // opens the URI as given.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened the fetch does not start, so the bookkeeping is
              // cleared here and the progress dialog is replaced by a toast.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio249572.this.removeDialog(3);
                    Toast.makeText(Audio249572.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                  }
                });
            }
          }
          else
          {
            FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
            this.trackInfoTask = fileMetadataTask;
            fileMetadataTask.execute(new String[] { audioItem.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        // With no pending item the progress dialog closes and an error toast is shown.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio249572.this.removeDialog(3);
            Toast.makeText(Audio249572.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId;
        switch (loadRepeatMode())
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
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Receives the storage permission answer for request codes 1 to 3 from
   * ensureStoragePermissionThenSet. An empty result array, as for an interrupted request, counts
   * as a refusal. On grant the stored track index is set as ringtone (1), notification (2) or
   * alarm (4) sound, and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults)
  {
    switch (permissionRequestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 4);
      break;
    default:
      super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
      break;
    }
    this.requestCode = -1;
    this.ringtoneType = -1;
  }

  /**
   * On return to an expandable playlist: if the manager's status is EXPANDED the list is expanded
   * again, if SAVED the saved file is reloaded with a one-day limit; other statuses change
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus playlistStatus = Audio249572_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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

  /**
   * Records that the instance is kept across a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info and refresh state under the keys onCreate reads. The dialog's scroll
   * offset is saved only while the dialog is showing; otherwise onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.showRefreshSpinner);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService unless it is bound or a bind is already pending, and registers the three
   * receivers, each only when not yet registered, so playlist and playback broadcasts reach this
   * screen only between onStart and onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
      filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
      filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
      filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, filter);
    }
    // Syncs the seek bar with whatever the service already reports, even before the connection
    // callback arrives.
    updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds and clears both bind flags so onStart binds again,
   * and unregisters the receivers. The cached title and seek bar views are dropped so they are
   * looked up again, and the refresh action collapses.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio249572_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylistFile();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.status = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * A background of -1 means no swatch color and leaves the controls' background as it is; the
   * foreground goes to applyToolbarColor, where -1 selects the theme-derived accent.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(foregroundColor);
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
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED replace the
   * activity's playlist with the manager's current one, apply the stored modes, reconcile it with
   * the service and redraw; an ERROR carrying ERROR_EXPANDING collapses the refresh action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean pushToService = true;
      String action = intent.getAction();
      if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced, so it compares the service's list with the list
        // this screen showed before: no service, or a service holding another list, means the new
        // list is not pushed.
        if ((Audio249572.this.audioService == null) || ((Audio249572.this.audioService.getPlaylist() != null) && (!Audio249572.this.audioService.getPlaylist().isSamePlaylist(Audio249572.this.playlist))))
          pushToService = false;
        Playlist.RepeatMode repeatMode = Audio249572.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio249572.this.loadShuffleMode();
        Playlist loadedPlaylist = Audio249572_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio249572.this.playlist = loadedPlaylist;
          Audio249572.this.playlist.repeatMode = repeatMode;
          Audio249572.this.playlist.shuffleMode = shuffleMode;
          Audio249572.this.syncServicePlaylist(Audio249572.this.playlist);
          Audio249572.this.refreshPlaylistView();
          Audio249572.this.updateModeIndicators();
          // A loaded playlist is written back to its file; an expanded one is not, since the
          // expand intent already asked for SAVE_AFTER_EXPANDING.
          Audio249572.this.savePlaylistFile();
          if (pushToService)
          {
            Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
            Audio249572.this.audioService.startIndex = 0;
          }
          Audio249572.this.updateSeekBar();
          // Restarts the paused blink if the service is paused on this list.
          if ((Audio249572.this.audioService != null) && (Audio249572.this.isPlayingCurrentPlaylist()) && (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio249572.this.startBlinking();
        }
      }
      else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved playlist the list is rebuilt from resources.
        Audio249572.this.expandPlaylist();
      }
      else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio249572.this.audioService == null) || ((Audio249572.this.audioService.getPlaylist() != null) && (!Audio249572.this.audioService.getPlaylist().isSamePlaylist(Audio249572.this.playlist))))
          pushToService = false;
        Playlist.RepeatMode repeatMode = Audio249572.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio249572.this.loadShuffleMode();
        Playlist expandedPlaylist = Audio249572_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio249572.this.playlist = expandedPlaylist;
          Audio249572.this.playlist.repeatMode = repeatMode;
          Audio249572.this.playlist.shuffleMode = shuffleMode;
          Audio249572.this.syncServicePlaylist(Audio249572.this.playlist);
          Audio249572.this.refreshPlaylistView();
          Audio249572.this.updateModeIndicators();
          if (pushToService)
          {
            Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
            Audio249572.this.audioService.startIndex = 0;
          }
        }
        // The refresh action collapses even when the manager returns no playlist.
        Audio249572.this.hideRefreshAction();
      }
      else if ((!"com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it does not
          // know.
          switch (PlaylistStatus.valueOf(statusName))
          {
          case ERROR_EXPANDING:
            Audio249572.this.hideRefreshAction();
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
   * Mirrors AudioService broadcasts on the controls, but only while the service plays this
   * activity's playlist; broadcasts about another list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio249572.this.isPlayingCurrentPlaylist())
      {
        if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
          intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
          // The state extra must name a PlaybackState; a missing or unknown name makes valueOf
          // throw.
          switch (AudioService.PlaybackState.valueOf(stateName))
          {
          // Preparing: title from the service, pause button shown, blink stopped and time reset to
          // 0:00.
          case Preparing:
            if (Audio249572.this.audioService != null)
              Audio249572.this.setTrackTitle(Audio249572.this.audioService.getNowPlayingText());
            Audio249572.this.updatePlayPauseButtons(true);
            Audio249572.this.stopBlinking();
            if (Audio249572.this.seekBar != null)
              Audio249572.this.seekBar.setProgress(0);
            Audio249572.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped: seek bar and time reset, play shown, and the title cleared unless it is the
            // no_track text.
            Audio249572.this.resetSeekBar();
            Audio249572.this.updatePlayPauseButtons(false);
            Audio249572.this.stopBlinking();
            if ((Audio249572.this.statusText != null) && (!Audio249572.this.statusText.equals(Audio249572.this.getString(R.string.no_track))))
              Audio249572.this.setTrackTitle("");
            break;
          case Playing:
            // Playing: updateSeekBar restarts the once-a-second poll.
            Audio249572.this.updateSeekBar();
            Audio249572.this.updatePlayPauseButtons(true);
            Audio249572.this.stopBlinking();
            break;
          // Paused: play is shown and the current time starts blinking.
          case Paused:
            Audio249572.this.updatePlayPauseButtons(false);
            Audio249572.this.startBlinking();
            break;
          default:
            break;
          }
          // The list is redrawn after every state change so its rows can reflect the new state.
          RecyclerView.Adapter adapter = Audio249572.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio249572.this.seekBar != null)
          {
            // A missing position extra counts as 0.
            int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
            Audio249572.this.seekBar.setProgress(position);
            Audio249572.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string; while the service is stopped, non-empty text
          // blanks the title unless it already shows no_track.
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
          {
            if ((Audio249572.this.audioService != null) && (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio249572.this.statusText != null) && (!Audio249572.this.statusText.equals(Audio249572.this.getString(R.string.no_track))))
              nowPlayingText = "";
          }
          else
          {
            nowPlayingText = Audio249572.this.getString(R.string.no_track);
          }
          Audio249572.this.setTrackTitle(nowPlayingText);
        }
        else if ((!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action))
            && ("com.Obdator.Obdator.broadcast.ERROR".equals(action)))
        {
          // Errors replace the title with the service's message.
          String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            Audio249572.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Owning activity; it must be set before execute, as every step reads the playlist and
     * services through it.
     */
    Audio249572 activity;

    /**
     * Runs off the main thread. With a service, for each item: a saved flag is dropped when
     * caching is disabled or the file is gone, a QUEUED item starts downloading when auto-download
     * is on, a PLAYING or STREAMING item other than the service's current one becomes STOPPED, and
     * the current item takes STREAMING, PLAYING or PAUSED from the service. Without a service only
     * the saved flags are checked. The result says whether anything changed.
     */
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageAvailable = CachePrefs.isCachingEnabled();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, the comparison item is AudioItem.empty().
          AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked for each item, so the cancel in onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isSameItem = audioItem.matches(currentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if ((cacheItem.saved) && (!((storageAvailable) && (this.activity.isCachedFilePresent(uri)))))
                {
                  this.activity.audioCacheService.setItemSaved(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    this.activity.audioCacheService.startDownload(audioItem.uri, false, false);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrent) || (!isSameItem)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((isCurrent) && (isSameItem))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if ((this.activity.audioCacheService.hasItem(uri)) && (this.activity.audioCacheService.getItem(uri).saved) && (!((storageAvailable) && (this.activity.isCachedFilePresent(uri)))))
              {
                this.activity.audioCacheService.setItemSaved(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null)
        {
          AudioCacheService cacheService = this.activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list only after an uncancelled run that changed something, and only while the
     * list view exists.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
