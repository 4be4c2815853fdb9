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
 * Playlist screen for one audio section. It lists the tracks and drives AudioService through start
 * intents and a binding. It keeps shuffle and repeat modes in shared preferences and sets tracks
 * as ringtone, notification or alarm sound.
 */
public class Audio249572
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean firstRun = true;

  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  private int toolbarColor;

  private String statusText;

  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  private boolean cacheServiceBound;

  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;

  int trackInfoScrollY;

  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  AudioItem pendingTrackItem;

  TrackInfoTask trackInfoTask;

  volatile String lastBadHtml;

  private boolean playlistExpandable;

  private boolean refreshPending;

  private boolean activityRetained;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;

  private boolean showRefreshSpinner;

  private boolean needRefreshAction;

  boolean showingTrackInfo;

  private Playlist playlist;

  private CacheRequest cacheTask;

  private SeekBar seekBar;

  private TextView currentTime;

  private TextView totalTime;

  private TextView status;

  private ImageButton playButton;

  private ImageButton pauseButton;

  int appNameResId = -1;

  private int requestCode = -1;

  private int ringtoneType = -1;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  private int accentColor = -536870913;

  private int iconColor = -536870913;

  private boolean serviceBound = false;

  private boolean serviceBindRequested = false;

  private boolean ringtoneMenuEnabled = true;

  private boolean notificationMenuEnabled = true;

  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  private boolean shareActionEnabled = true;

  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  private int displayRotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio249572.this.audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
      Audio249572.this.serviceBound = true;
      Audio249572.this.updateSeekBar();
      // If the service was already paused before this activity bound, the blinking time label
      // resumes.
      if (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Paused)
        Audio249572.this.startBlinking();
      if ((Audio249572.this.playlist != null) && (Audio249572.this.audioService != null))
      {
        Playlist localPlaylist = Audio249572.this.audioService.getPlaylist();
        // If the service already holds a non-empty playlist equal in content to ours, the activity
        // adopts the service's instance so that index and state are shared. A service playlist
        // that does not match is left alone, and nothing is pushed to it.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio249572.this.playlist.isSamePlaylist(localPlaylist))
          {
            Audio249572.this.playlist = localPlaylist;
            Audio249572.this.audioService.startIndex = 0;
            Audio249572.this.audioService.setAutoStart(false);
            AudioListAdapter localAudioListAdapter = (AudioListAdapter) Audio249572.this.recyclerView.getAdapter();
            if (localAudioListAdapter != null)
              localAudioListAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // The service has no playlist yet. It gets ours with auto-start off, so binding alone
          // never starts playback.
          Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
          Audio249572.this.audioService.startIndex = 0;
          Audio249572.this.audioService.setAutoStart(false);
        }
        // A refresh that finished before the service was bound starts the first track now.
        if (Audio249572.this.refreshPending)
        {
          Audio249572.this.playTrackAt(0);
          Audio249572.this.refreshPending = false;
        }
      }
      Audio249572.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio249572.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio249572.this.audioCacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
      Audio249572.this.cacheServiceBound = true;
      // The cache file name is set as soon as the service connects.
      Audio249572.this.audioCacheService.selectItem("Audio249572_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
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
        // The label alternates between VISIBLE (0) and INVISIBLE (4), never GONE, so the layout
        // does not shift on each tick.
        if (Audio249572.this.blinkVisible)
          Audio249572.this.currentTime.setVisibility(0);
        else
          Audio249572.this.currentTime.setVisibility(4);
        Audio249572.this.blinkVisible = !Audio249572.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second and re-posts itself only while playback is running, so it
   * stops on its own after pause or stop. A position of -1 shows as 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio249572.this.audioService != null) && (Audio249572.this.seekBar != null))
      {
        int i = Audio249572.this.audioService.getPosition();
        if (i != -1)
        {
          Audio249572.this.seekBar.setProgress(i);
          Audio249572.this.setCurrentTimeText(TimeFormatter.format(i));
        }
        else
        {
          Audio249572.this.seekBar.setProgress(i);
          Audio249572.this.setCurrentTimeText("0:00");
        }
        if (Audio249572.this.audioService.isPlaying())
          Audio249572.this.seekBar.postDelayed(Audio249572.this.progressRunnable, 1000L);
      }
    }
  };

  /**
   * Builds the share text for one item. For example, title "Siren", artist "X", album "Y" and no
   * year give "Siren (X, Y)". An item without a title uses only its URI, and a null item gives an
   * empty string. The result is wrapped in the listening_to format string.
   */
  private String getNowPlayingText(AudioItem paramAudioItem)
  {
    String str1;
    if (paramAudioItem != null)
    {
      str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.year;
        boolean hasArtist = (str3 != null) && (str3.length() > 0);
        boolean hasAlbum = (str4 != null) && (str4.length() > 0);
        boolean hasYear = (str5 != null) && (str5.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String str6 = str1 + " (";
          if (hasArtist)
          {
            str6 = str6 + str3;
            if (hasAlbum)
              str6 = str6 + ", " + str4;
            if (hasYear)
              str6 = str6 + ", " + str5;
          }
          else if (hasAlbum)
          {
            str6 = str6 + str4;
            if (hasYear)
              str6 = str6 + ", " + str5;
          }
          else if (hasYear)
          {
            str6 = str6 + str5;
          }
          str1 = str6 + ")";
        }
        // For a remote item, the URI follows the text, separated by a space.
        if (paramAudioItem.isRemote())
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + paramAudioItem.uri;
        }
      }
      else
      {
        String str2 = paramAudioItem.uri;
        if ((str2 != null) && (str2.length() > 0))
          str1 = paramAudioItem.uri;
        else
          str1 = "";
      }
    }
    else
    {
      str1 = "";
    }
    return getString(R.string.listening_to, str1);
  }

  private void ensureStoragePermissionThenSet(int paramInt1, int paramInt2)
  {
    this.requestCode = paramInt1;
    // Despite its name, ringtoneType holds the playlist position here, because every caller passes
    // the row index as the second argument, and setRingtoneFromItem later receives it as the
    // index. Both fields stay at -1 whenever no request is pending, and every path that ends a
    // request puts them back to -1.
    this.ringtoneType = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // -1 is the positive button and -2 the negative one. Any answer other than positive
            // abandons the pending request.
            switch (paramInt)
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
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio249572.this.requestCode = -1;
            Audio249572.this.ringtoneType = -1;
          }
        });
      }
      else
      {
        // The request code doubles as the permission request code, so onRequestPermissionsResult
        // can tell from it which sound type to set.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Request codes 1, 2 and 3 map to the RingtoneManager types 1 (ringtone), 2 (notification)
      // and 4 (alarm). getRingtoneTypeLabel accepts only these three values and throws on anything
      // else.
      switch (paramInt1)
      {
      case 1:
        setRingtoneFromItem(paramInt2, 1);
        break;
      case 2:
        setRingtoneFromItem(paramInt2, 2);
        break;
      case 3:
        setRingtoneFromItem(paramInt2, 4);
        break;
      default:
        break;
      }
      this.requestCode = -1;
      this.ringtoneType = -1;
    }
  }

  private void loadPlaylistWithMaxAge(long paramLong)
  {
    // Asks the manager to load the playlist JSON file, passing the max age in milliseconds. The
    // outcome is handled in PlaylistManagerReceiver.
    Intent localIntent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.LOAD", null, this, Audio249572_PlaylistManager.class);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Only non-null metadata that is not the empty() instance (compared by reference) adds the
   * song title below the title, after a blank line, plus the status block. Artist, album
   * and year are always cleared on this path.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastMetadata paramShoutcastMetadata)
  {
    if ((paramShoutcastMetadata != null) && (paramShoutcastMetadata != ShoutcastMetadata.empty()))
    {
      String str = System.getProperty("line.separator");
      if (paramShoutcastMetadata.getSongTitle().length() > 0)
        this.trackInfoTitle = paramAudioItem.title + str + str + paramShoutcastMetadata.getSongTitle();
      else
        this.trackInfoTitle = paramAudioItem.title;
      // A streamStatus of 0 reads as offline, and any other value as online.
      this.trackInfoShoutcast = new StringBuilder()
          .append(paramShoutcastMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(str)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramShoutcastMetadata.currentListeners), Integer.valueOf(paramShoutcastMetadata.uniqueListeners))).append(str)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramShoutcastMetadata.peakListeners))).append(str)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramShoutcastMetadata.maxListeners))).append(str)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramShoutcastMetadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * The pending request is cleared first. The dialog work then runs through the handler, which was
   * created on the UI thread together with the activity.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastMetadata paramShoutcastMetadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio249572.this.removeDialog(3);
          Audio249572.this.fillTrackInfo(paramAudioItem, paramShoutcastMetadata);
          Audio249572.this.trackInfoScrollY = 0;
          Audio249572.this.showingTrackInfo = true;
          Audio249572.this.showDialog(2);
          Audio249572.this.isNewHtml(paramAudioItem.uri);
        }
      });
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to both the activity's and the service's playlist, updates the indicator and
   * persists the mode name under PLAYLIST_MODE. A non-empty message is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service may hold the very same instance as the activity, which was just shuffled. When
      // its order already equals ours, it is not shuffled a second time.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to the service and the activity's playlist, updates the indicator and
   * persists the mode name under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * The pause button shows only while the service is playing this activity's playlist. Exactly one
   * of the two buttons is visible (0 is VISIBLE, 8 is GONE).
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
    }
  }

  /**
   * Returns false without a bound cache service or a non-empty URI. Otherwise it checks for the
   * file at the cache path.
   */
  private boolean isCachedFilePresent(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }

  /**
   * True when the URI differs from the last one whose page failed to parse. A null URI is never
   * new.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  private void ensureWriteSettingsThenSet(int paramInt1, int paramInt2)
  {
    this.requestCode = paramInt1;
    this.ringtoneType = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -2:
          Audio249572.this.requestCode = -1;
          Audio249572.this.ringtoneType = -1;
          break;
        case -1:
          // Opens the system screen where this package can be allowed to modify system settings.
          // Result code 50 comes back in onActivityResult, which then continues with the storage
          // permission step.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.Obdator.Obdator"));
          Audio249572.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio249572.this.requestCode = -1;
        Audio249572.this.ringtoneType = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.checkConsistency();
        // Only a distinct service instance needs its position carried over. If it is the same
        // object as the activity's playlist, the index is already shared.
        if (!localPlaylist.matches(this.playlist))
        {
          // A service playing some other list keeps it, and the new playlist is not pushed at all.
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's own index is preferred while it still points at the item being played.
          // Otherwise the item is looked up in the new list, first by identity and then by URI. A
          // result of -1 leaves the new list's index untouched.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(paramPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new list takes over the service's playback state so that row states show correctly.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means there is no swatch colour, so the accent becomes the toolbar theme's primary text
   * colour when a theme is set. Icons use that theme's secondary text colour and otherwise fall
   * back to the accent.
   */
  private void applyToolbarColor(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0)
        this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, i));
    }
    else
    {
      this.accentColor = paramInt;
    }
    this.iconColor = this.accentColor;
    int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (j != 0)
      this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, j), this.accentColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.accentColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.accentColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.accentColor);
  }

  private void setRingtoneFromItem(int paramInt1, int paramInt2)
  {
    // Setting a sound needs mounted external storage, a playlist and a valid index. Live streams
    // are refused, and so is a ringtone on a device without phone service. SetRingtoneService does
    // the actual work.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(paramInt2)), 1).show();
          }
          else if ((!hasPhoneService()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(paramInt2)), 1).show();
    }
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTime == null)
      this.totalTime = ((TextView)findViewById(R.id.time_total));
    if (this.totalTime != null)
      this.totalTime.setText(paramString);
  }

  /**
   * Nothing is sent unless the adapter has an item at this position and the service is connected.
   * The playlist is then handed over with auto-start off, and the track index travels in the start
   * intent.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((localAudioListAdapter != null) ? (AudioItem)localAudioListAdapter.getItem(paramInt) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the cached title view makes updateSeekBar set the title from the service again.
      this.status = null;
      // If the connection is down, the same intent is used to bind, so the connection callback
      // picks up the state once it arrives.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(localIntent, this.audioServiceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTime == null)
      this.currentTime = ((TextView)findViewById(R.id.time_current));
    if (this.currentTime != null)
      this.currentTime.setText(paramString);
  }

  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeLabel(int paramInt)
  {
    String str;
    switch (paramInt)
    {
    case 1:
      str = getString(R.string.ringtone);
      break;
    case 2:
      str = getString(R.string.notification_sound);
      break;
    case 4:
      str = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }

  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.status == null)
      this.status = ((TextView)findViewById(R.id.track_title));
    if (this.status != null)
      this.status.setText(paramString);
  }

  private void expandPlaylist()
  {
    // The manager receives a prebuilt playlist through its static setter before the service
    // starts, together with the resource array ids to expand from. The result is saved to the same
    // JSON file that loadPlaylistWithMaxAge reads.
    Intent localIntent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249572_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.id = "Audio249572/playlist_729219_591227_249572";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = loadShuffleMode();
    localPlaylistExpander.repeatMode = loadRepeatMode();
    localPlaylistExpander.activityClassName = getClass().getName();
    Audio249572_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249572_track_files);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249572_track_titles);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249572_track_descriptions);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249572_track_types);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }

  /**
   * The adapter is created once and afterwards only receives the new playlist.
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
        AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (localAudioListAdapter != null)
          localAudioListAdapter.setPlaylist(this.playlist);
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(i);
      }
      // A pending refresh starts the first track only when the service is stopped, or is paused on
      // another list.
      if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrackAt(0);
        this.refreshPending = false;
      }
    }
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    // Enum.valueOf never returns null and throws on a stored name that is not a constant. The
    // fallback chain below therefore runs only when no preferences object is returned.
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
    // Follows the same rules as loadRepeatMode: valueOf throws on an unknown stored name, and the
    // fallback runs only without preferences.
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, in activity-private
   * preferences, and refreshPlaylistView scrolls back to it. Playback state and current track are
   * stored only when a playlist exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean canWriteSystemSettings()
  {
    // Before API 23 the write-settings permission is granted at install time, so there is nothing
    // to check at runtime.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private void stopBlinking()
  {
    if ((this.playPauseBlinker != null) && (this.currentTime != null))
    {
      this.playPauseBlinker.stop();
      this.currentTime.setVisibility(0);
    }
  }

  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as a phone. Only a phone type of 0 (no radio) removes the
    // ringtone option and refuses ringtone type 1.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * If the options menu does not exist yet, the request is kept in showRefreshSpinner and replayed
   * by onCreateOptionsMenu. The flag also survives recreation.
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

  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.showRefreshSpinner = false;
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void updateSeekBar()
  {
    // The bar is looked up on every call because onStop drops the reference.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      // The controls are live only when the service is playing this activity's playlist. Otherwise
      // the bar is disabled and its position left as is.
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.status == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int i = this.audioService.getPosition();
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int j = this.audioService.getDuration();
          if (j != -1)
            setTotalTimeText(TimeFormatter.format(j));
          else
            setTotalTimeText("0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            // Only user drags seek, and only when the service is on this playlist. The time label
            // follows the thumb in either case.
            if ((paramBoolean) && (Audio249572.this.audioService != null))
            {
              if (Audio249572.this.isPlayingCurrentPlaylist())
                Audio249572.this.audioService.seekTo(paramInt);
              Audio249572.this.setCurrentTimeText(TimeFormatter.format(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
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

  private void savePlaylistFile()
  {
    Intent localIntent = new Intent("com.Obdator.Obdator.Audio249572.PlaylistManager.action.SAVE", null, this, Audio249572_PlaylistManager.class);
    localIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249572_playlist.json");
    // The playlist reaches the manager through its static setter, so it must be set before the
    // save is requested.
    Audio249572_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.playPauseBlinker != null)
      this.playPauseBlinker.start();
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt >= 0)
    {
      playTrackAt(paramInt);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Track info is offered only when the row resolves to an item.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with phone service.
      if ((this.ringtoneMenuEnabled) && (hasPhoneService()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // On return from the write-settings screen, the stored request continues only if settings are
    // now writable and a request is still pending. Otherwise the request is dropped.
    if (paramInt1 == 50)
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent localIntent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, the play intent asks for index 0.
          localIntent1.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent1.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
          startService(localIntent1);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (i == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (i == R.id.prev)
      {
        // When the service is on another list, prev and next only move this list's selection and
        // redraw it.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
          if (localAdapter1 != null)
            localAdapter1.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
          if (localAdapter2 != null)
            localAdapter2.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat)
      {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    boolean bool;
    if (i != -1)
    {
      // The group id picks the action and the item id is the playlist position the menu was opened
      // for, as added in onCreateTrackMenu. Groups 1 to 3 become request codes 1 to 3
      // (ringtone, notification, alarm), and the position travels on as the second argument.
      switch (paramMenuItem.getGroupId())
      {
      case 1:
        if (this.ringtoneMenuEnabled)
        {
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(1, i);
            break;
          }
          ensureWriteSettingsThenSet(1, i);
        }
        break;
      case 2:
        if (this.notificationMenuEnabled)
        {
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(2, i);
            break;
          }
          ensureWriteSettingsThenSet(2, i);
        }
        break;
      case 3:
        if (this.alarmMenuEnabled)
        {
          if (canWriteSystemSettings())
          {
            ensureStoragePermissionThenSet(3, i);
            break;
          }
          ensureWriteSettingsThenSet(3, i);
        }
        break;
      case 4:
        if (this.shareMenuEnabled)
        {
          Intent localIntent1;
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(i);
            if (localAudioItem1 != null)
            {
              String str1 = getNowPlayingText(localAudioItem1);
              String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : str1;
              localIntent1 = new Intent("android.intent.action.SEND");
              localIntent1.setType("text/plain");
              localIntent1.putExtra("android.intent.extra.TEXT", str2);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              localIntent1 = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            localIntent1 = null;
          }
          if (localIntent1 != null)
            startActivity(localIntent1);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(i);
          if (localAudioItem2 != null)
          {
            localAudioItem2.type.isLiveStream();
            this.pendingTrackItem = localAudioItem2;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem localAudioItem3 = this.playlist.getItem(i);
          // Group 11 downloads with autoplay and group 12 without. With no bound cache service,
          // the request goes to the cache service as a started intent instead.
          if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(localAudioItem3.uri, false, true);
            }
            else
            {
              Intent localIntent2 = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.Obdator.Obdator.extra.FROM_URI", localAudioItem3.uri);
              localIntent2.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
              startService(localIntent2);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem localAudioItem4 = this.playlist.getItem(i);
          if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(localAudioItem4.uri, false, false);
              break;
            }
            Intent localIntent3 = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent3.putExtra("com.Obdator.Obdator.extra.FROM_URI", localAudioItem4.uri);
            localIntent3.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
            startService(localIntent3);
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem localAudioItem5 = this.playlist.getItem(i);
          if (localAudioItem5 != null)
            this.audioCacheService.cancelDownload(localAudioItem5.uri);
        }
        break;
      case 14:
        playTrackAt(i);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(i);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause, stop and rewind act only when the service plays this playlist and the row is
        // playable.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean bool1;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // Rewinding also resets the stored cache progress for the file. When the service is
            // not on this list, only that progress is reset.
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
            bool1 = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
            bool1 = true;
          }
          else
          {
            bool1 = false;
          }
          if (bool1)
          {
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem localAudioItem6 = this.playlist.getItem(i);
          if (localAudioItem6 != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteItem(localAudioItem6.uri);
              break;
            }
            Intent localIntent4 = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent4.putExtra("com.Obdator.Obdator.extra.FROM_URI", localAudioItem6.uri);
            startService(localIntent4);
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
      }
      bool = true;
    }
    else
    {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio249572_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 (NO_ID) keeps whatever id the inflated layout declares.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1)
      this.appNameResId = AppInfo.getAppNameId(this);
    boolean bool;
    if (paramBundle != null)
    {
      boolean showing = this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A pending track-info fetch counts as a showing dialog for the max-age choice below.
      bool = this.pendingTrackItem != null ? true : showing;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.showRefreshSpinner = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    this.refreshPending = false;
    // A manager that is already running is not started again. Its result arrives through
    // PlaylistManagerReceiver.
    if (!Audio249572_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Resource arrays for track types and files make the playlist expandable, which brings the
      // refresh action and the asynchronous load.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249572_track_types, R.array.Audio249572_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A restored instance that was showing or fetching track info passes a max age of 0.
        // Otherwise the max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day).
        loadPlaylistWithMaxAge((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        // Without those arrays, the playlist is built here synchronously from the resource arrays
        // and shown at once.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.id = "Audio249572/playlist_729219_591227_249572";
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.withResources(this, R.array.Audio249572_track_files, R.array.Audio249572_track_titles, R.array.Audio249572_track_descriptions, R.array.Audio249572_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = loadShuffleMode();
        localPlaylistExpander2.repeatMode = loadRepeatMode();
        localPlaylistExpander2.activityClassName = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A fresh start while the manager is running still has to work out whether the playlist is
      // expandable. A recreated instance already took that from the bundle.
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249572_track_types, R.array.Audio249572_track_files);
      if (Audio249572_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Stream 3 is the music stream, so the hardware volume keys change playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localObject;
    switch (paramInt)
    {
    // Dialog 2 shows track info, and dialog 3 is the progress shown while that info is fetched.
    // Closing dialog 2 either way clears showingTrackInfo, which is the flag onSaveInstanceState
    // records.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localObject = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio249572.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio249572.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localObject = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress stops the running fetch and removes the dialog, so the next
          // request builds a new one through onCreateDialog.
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
      localObject = super.onCreateDialog(paramInt);
      break;
    }
    return localObject;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. Keeping the reference lets later show
    // and hide calls reach it.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.showRefreshSpinner)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // A running info fetch is cancelled, and the pending item dropped, when the activity is
    // destroyed.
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.share:
      String str2 = "";
      // The share text prefers the track the service holds, skipping the no-track label, and then
      // the playlist's current item. An empty result falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str3 = this.audioService.getNowPlayingText();
        if ((str3 != null) && (str3.length() > 0) && (!str3.equals(getString(R.string.no_track))))
          str2 = getString(R.string.listening_to, str3);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str2.length() > 0)
            str2 = str2 + " ";
          str2 = str2 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str2 = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String str4 = str2.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : str2;
      Intent localIntent2 = new Intent("android.intent.action.SEND");
      localIntent2.setType("text/plain");
      localIntent2.putExtra("android.intent.extra.TEXT", str4);
      startActivity(localIntent2);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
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
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(paramMenuItem));
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.activityRetained = false;
  }

  private void showSection(View paramHeading, View paramLine, TextView paramText, String paramValue)
  {
    if ((paramValue != null) && (paramValue.length() > 0))
    {
      if (paramHeading != null)
        paramHeading.setVisibility(0);
      if (paramLine != null)
        paramLine.setVisibility(0);
      if (paramText != null)
      {
        paramText.setText(paramValue);
        paramText.setVisibility(0);
      }
    }
    else
    {
      if (paramHeading != null)
        paramHeading.setVisibility(8);
      if (paramLine != null)
        paramLine.setVisibility(8);
      if (paramText != null)
        paramText.setVisibility(8);
    }
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // The sections are filled from the trackInfo fields, which survive recreation through the
      // saved state. An empty value hides its heading, rule and text.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(R.string.track_has_no_title));
        }
        showSection(this.trackInfoView.findViewById(R.id.artist_heading), this.trackInfoView.findViewById(R.id.artist_line), (TextView)this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
        showSection(this.trackInfoView.findViewById(R.id.album_heading), this.trackInfoView.findViewById(R.id.album_line), (TextView)this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
        showSection(this.trackInfoView.findViewById(R.id.year_heading), this.trackInfoView.findViewById(R.id.year_line), (TextView)this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
        showSection(this.trackInfoView.findViewById(R.id.shoutcast_heading), this.trackInfoView.findViewById(R.id.shoutcast_line), (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null)
            localView9.setVisibility(0);
          if (localView10 != null)
            localView10.setVisibility(0);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so that it runs after the new text has been laid out, which
            // restores the saved offset.
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio249572.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (localView9 != null)
            localView9.setVisibility(8);
          if (localView10 != null)
            localView10.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null)
      {
        // For live streams the station page is fetched and parsed as Shoutcast metadata. A URI
        // whose page failed to parse earlier is held in lastBadHtml, and for it the dialog opens
        // with empty metadata instead of fetching again.
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            this.pendingTrackItem = localAudioItem;
            TrackInfoTask.Listener localListener = new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfoReady(ShoutcastMetadata localShoutcastMetadata)
              {
                // A page that is not a status page (empty metadata; null is no answer) marks this URI
                // so that later requests skip the fetch. The dialog still opens, showing the title alone.
                if (localShoutcastMetadata == ShoutcastMetadata.empty())
                  Audio249572.this.lastBadHtml = localAudioItem.uri;
                Audio249572.this.showTrackInfo(localAudioItem, localShoutcastMetadata);
              }
            };
            HtmlFetchTask localHtmlFetchTask = new HtmlFetchTask(localListener);
            this.trackInfoTask = localHtmlFetchTask;
            localHtmlFetchTask.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfo(localAudioItem, ShoutcastMetadata.empty());
          }
        }
        else
        {
          this.pendingTrackItem = localAudioItem;
          TrackInfoListener localMetadataListener = new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(final TrackInfo paramFileMetadata)
            {
              Audio249572.this.trackInfoTask = null;
              Audio249572.this.pendingTrackItem = null;
              if (Audio249572.this.handler != null)
                Audio249572.this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio249572.this.removeDialog(3);
                    Audio249572.this.trackInfoTitle = localAudioItem.title;
                    // Null metadata leaves artist, album and year empty, which hides those
                    // sections.
                    Audio249572.this.trackInfoAlbum = paramFileMetadata != null ? paramFileMetadata.album : "";
                    Audio249572.this.trackInfoArtist = paramFileMetadata != null ? paramFileMetadata.artist : "";
                    Audio249572.this.trackInfoYear = paramFileMetadata != null ? paramFileMetadata.year : "";
                    Audio249572.this.trackInfoShoutcast = "";
                    Audio249572.this.trackInfoDescription = localAudioItem.description;
                    Audio249572.this.trackInfoScrollY = 0;
                    Audio249572.this.showingTrackInfo = true;
                    Audio249572.this.showDialog(2);
                  }
                });
            }
          };
          // Bundled assets are read through an asset file descriptor. Everything else is fetched
          // by URI.
          if (localAudioItem.isAsset())
          {
            AssetMetadataTask localFileMetadataTask = new AssetMetadataTask(localMetadataListener);
            this.trackInfoTask = localFileMetadataTask;
            try
            {
              String str1 = localAudioItem.uri;
              String str2 = this.playlist != null ? this.playlist.folder : null;
              // Asset paths get the playlist folder as a prefix when one is set. For example,
              // folder "sounds" and URI "siren.mp3" open "sounds/siren.mp3".
              String str = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
              localFileMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str) });
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio249572.this.removeDialog(3);
                    Toast.makeText(Audio249572.this, R.string.unable_to_get_track_info, 0).show();
                  }
                });
            }
          }
          else
          {
            FileMetadataTask localRemoteMetadataTask = new FileMetadataTask(localMetadataListener);
            this.trackInfoTask = localRemoteMetadataTask;
            localRemoteMetadataTask.execute(new String[] { localAudioItem.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        // Without a pending item there is nothing to look up, so the progress dialog is closed
        // with a short message.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio249572.this.removeDialog(3);
            Toast.makeText(Audio249572.this, R.string.unable_to_get_track_info, 0).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu1 = localMenuItem.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem1 = localSubMenu1.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem1 != null)
          localMenuItem1.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        int i2;
        switch (loadRepeatMode())
        {
        case OFF:
          i2 = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          i2 = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i2 = R.id.repeat_mode_all;
          break;
        default:
          i2 = R.id.repeat_mode_off;
          break;
        }
        MenuItem localMenuItem2 = localSubMenu2.findItem(i2);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      // An empty result array means the permission request was interrupted. Only a grant of the
      // first permission goes on to set the sound.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.ringtoneType, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending request is cleared whatever the outcome, including request codes handled by the
    // superclass.
    this.requestCode = -1;
    this.ringtoneType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are reloaded. An expanded playlist is expanded again, and a saved
    // one is reloaded with the one-day max age.
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus localPlaylistStatus = Audio249572_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise no
    // offset is stored, and a restore falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.showRefreshSpinner);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested prevents a second bind while the first connection is still pending.
    // Both flags are cleared together on unbind in onStop. Flag 1 creates the service if it is not
    // running.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent localIntent = new Intent("com.Obdator.Obdator.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioServiceConnection, 1);
    }
    // Receivers exist only between onStart and onStop. The null checks keep each one registered at
    // most once.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.Obdator.Obdator.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is written back on stop unless the manager reports it is busy.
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
    // Cached view references are dropped so that they are looked up again after the activity
    // restarts.
    this.status = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means the swatch gave no background colour, so the controls keep their current
    // background.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(paramInt2);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.Obdator.Obdator.SetRingtoneService.ERROR".equals(str);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      boolean bool = true;
      String str1 = paramIntent.getAction();
      if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // This check runs before the playlist is swapped. The new list is pushed to the service
        // afterwards only when the service exists and either has no playlist or has one matching
        // the old activity playlist.
        if ((Audio249572.this.audioService == null) || ((Audio249572.this.audioService.getPlaylist() != null) && (!Audio249572.this.audioService.getPlaylist().isSamePlaylist(Audio249572.this.playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode = Audio249572.this.loadRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio249572.this.loadShuffleMode();
        Playlist localPlaylist = Audio249572_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio249572.this.playlist = localPlaylist;
          Audio249572.this.playlist.repeatMode = localRepeatMode;
          Audio249572.this.playlist.shuffleMode = localShuffleMode;
          Audio249572.this.syncServicePlaylist(Audio249572.this.playlist);
          Audio249572.this.refreshPlaylistView();
          Audio249572.this.updateModeIndicators();
          // A loaded playlist is written back right away with the current modes applied.
          Audio249572.this.savePlaylistFile();
          if (bool)
          {
            Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
            Audio249572.this.audioService.startIndex = 0;
          }
          Audio249572.this.updateSeekBar();
          // Blinking resumes when the service is paused on the freshly loaded list.
          if ((Audio249572.this.audioService != null) && (Audio249572.this.isPlayingCurrentPlaylist()) && (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio249572.this.startBlinking();
        }
      }
      else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // A failed load falls back to expanding the playlist from the resource arrays.
        Audio249572.this.expandPlaylist();
      }
      else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Audio249572.this.audioService == null) || ((Audio249572.this.audioService.getPlaylist() != null) && (!Audio249572.this.audioService.getPlaylist().isSamePlaylist(Audio249572.this.playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode1 = Audio249572.this.loadRepeatMode();
        Playlist.ShuffleMode localShuffleMode1 = Audio249572.this.loadShuffleMode();
        Playlist localPlaylist1 = Audio249572_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Audio249572.this.playlist = localPlaylist1;
          Audio249572.this.playlist.repeatMode = localRepeatMode1;
          Audio249572.this.playlist.shuffleMode = localShuffleMode1;
          Audio249572.this.syncServicePlaylist(Audio249572.this.playlist);
          Audio249572.this.refreshPlaylistView();
          Audio249572.this.updateModeIndicators();
          if (bool)
          {
            Audio249572.this.audioService.setPlaylist(Audio249572.this.playlist);
            Audio249572.this.audioService.startIndex = 0;
          }
        }
        // The refresh indicator stops once expansion reports back, whether or not a playlist came
        // with it.
        Audio249572.this.hideRefreshAction();
      }
      else if ((!"com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
          && ("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // Only an expansion error stops the refresh indicator. PlaylistStatus.valueOf throws on
          // an unknown status name.
          switch (PlaylistStatus.valueOf(str2))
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist, so playback
      // of another list never touches these controls.
      if (Audio249572.this.isPlayingCurrentPlaylist())
      {
        if ("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(str1))
        {
          String str2 = paramIntent.getStringExtra("com.Obdator.Obdator.extra.STATE");
          paramIntent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(str2))
          {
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
            Audio249572.this.resetSeekBar();
            Audio249572.this.updatePlayPauseButtons(false);
            Audio249572.this.stopBlinking();
            if ((Audio249572.this.statusText != null) && (!Audio249572.this.statusText.equals(Audio249572.this.getString(R.string.no_track))))
              Audio249572.this.setTrackTitle("");
            break;
          case Playing:
            Audio249572.this.updateSeekBar();
            Audio249572.this.updatePlayPauseButtons(true);
            Audio249572.this.stopBlinking();
            break;
          case Paused:
            Audio249572.this.updatePlayPauseButtons(false);
            Audio249572.this.startBlinking();
            break;
          default:
            break;
          }
          RecyclerView.Adapter localAdapter = Audio249572.this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else if ("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(str1))
        {
          if (Audio249572.this.seekBar != null)
          {
            int i = paramIntent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
            Audio249572.this.seekBar.setProgress(i);
            Audio249572.this.setCurrentTimeText(TimeFormatter.format(i));
          }
        }
        else if ("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
        {
          String str3 = paramIntent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
          if ((str3 != null) && (str3.length() != 0))
          {
            // While the service is stopped, incoming now-playing text is blanked unless the title
            // already shows the no-track label.
            if ((Audio249572.this.audioService != null) && (Audio249572.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio249572.this.statusText != null) && (!Audio249572.this.statusText.equals(Audio249572.this.getString(R.string.no_track))))
              str3 = "";
          }
          else
          {
            // Missing or empty text falls back to the no-track label.
            str3 = Audio249572.this.getString(R.string.no_track);
          }
          Audio249572.this.setTrackTitle(str3);
        }
        else if ((!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(str1))
            && ("com.Obdator.Obdator.broadcast.ERROR".equals(str1)))
        {
          String str4 = paramIntent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
          if (str4 != null)
            Audio249572.this.setTrackTitle(str4);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio249572 activity;

    @Override
    protected final Boolean doInBackground(Void... paramArrayOfVoid)
    {
      boolean bool;
      // Both a playlist and a bound cache service are required. Without either, nothing changes
      // and the task reports false.
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageAvailable = CachePrefs.isCachingEnabled();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is playing another list, AudioItem.empty() is used as the current
          // item for the comparisons below.
          AudioItem localCurrentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          bool = false;
          // Cancellation is checked before each row, so onStop can end the pass early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              boolean isSameItem = localAudioItem.matches(localCurrentItem);
              if (this.activity.audioCacheService.hasItem(str))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(str);
                // A downloaded flag is cleared when external storage is unavailable or the cached
                // file is missing from the cache path.
                if ((localCacheItem.saved) && (!((storageAvailable) && (this.activity.isCachedFilePresent(str)))))
                {
                  this.activity.audioCacheService.setItemSaved(str, false);
                  bool = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // Queued entries are started only while downloads are allowed. Non-downloadable
                // items and live streams are skipped.
                if ((downloadAllowed) && (localState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    this.activity.audioCacheService.startDownload(localAudioItem.uri, false, false);
                }
                else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!isCurrent) || (!isSameItem)))
                {
                  // A PLAYING or STREAMING state left on any row other than the service's current
                  // item is reset to STOPPED.
                  this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. It is left as is when stopped.
              if ((isCurrent) && (isSameItem))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.STREAMING);
                    bool = true;
                  }
                  else
                  {
                    this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.PLAYING);
                    bool = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setItemStatus(str, CacheItem.CacheState.PAUSED);
                  bool = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound player, only stale downloaded flags are cleared.
          int count = this.activity.playlist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              if ((this.activity.audioCacheService.hasItem(str)) && (this.activity.audioCacheService.getItem(str).saved) && (!((storageAvailable) && (this.activity.isCachedFilePresent(str)))))
              {
                this.activity.audioCacheService.setItemSaved(str, false);
                bool = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null)
        {
          AudioCacheService localAudioCacheService = this.activity.audioCacheService;
        }
        bool = false;
      }
      return new Boolean(bool);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // A cancelled task skips the redraw even if its loop completed.
      if ((!isCancelled()) && (paramBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
