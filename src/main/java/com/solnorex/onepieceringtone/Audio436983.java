/*
 * Shows a soundboard screen: the bundled tracks appear in a RecyclerView, play through a bound
 * audio service, and can be set as ringtone, notification or alarm sound, shared, cached or
 * inspected. The playlist is either built at once from four parallel resource arrays or loaded and
 * expanded by the playlist manager service. The manager's results arrive as local broadcasts and
 * replace the playlist field. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each step, so the service references are only live between those
 * calls. Playback state comes back through broadcasts and a self-reposting seek bar runnable,
 * while set-as-sound requests wait in pendingSoundType and pendingItemIndex through a
 * two-permission chain.
 */
package com.solnorex.onepieceringtone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio436983 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnContextMenuListener {
  // Input
  private static final String  EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  // Dialogs
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills or
   * starts it on every show.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  // State
  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the material theme is enabled.
   */
  private static AndromoActivity.ThemeChecker themeHelper       =
      new AndromoActivity.ThemeChecker();
  /**
   * Stays -1 until onCreate reads the theme color from settings; it is later passed to
   * SettingsHelper.getDisplayName when building the fallback share text.
   */
  int themeColor    = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting on
   * a permission answer; -1 means nothing is waiting. It is reset together with pendingItemIndex
   * whenever the request completes, is refused or is cancelled.
   */
  private int pendingSoundType = -1;
  /**
   * Playlist row of the waiting set-as-sound request. onActivityResult resumes only when both
   * pending fields are set.
   */
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerPreference = PlayerType.STREAM;
  // Messages
  private Toast statusToast = null;
  // Services
  private AudioService      audioService;
  /**
   * audioCacheService and audioService are assigned only in the service connection callbacks, so
   * both stay null until binding completes; onDestroy nulls audioService again.
   */
  private AudioCacheService audioCacheService;
  // Receivers
  private AudioServiceReceiver     audioServiceReceiver;
  /**
   * Each receiver field is non-null exactly while that receiver is registered with
   * broadcastManager: set in onStart, unregistered and nulled in onStop.
   */
  private SetRingtoneReceiver      setRingtoneReceiver;
  private PlaylistManagerReceiver  playlistManagerReceiver;
  private LocalBroadcastManager    broadcastManager;
  // Async tasks
  private CacheSyncTask          cacheSyncTask;
  /**
   * Inflated when the track info dialog is first created; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset from it.
   */
  private View   trackInfoView;
  /**
   * Vertical scroll of the track info text, saved across recreation and reset to 0 each time new
   * track info is prepared.
   */
  int trackInfoScrollY;
  /**
   * The track* strings are what the track info dialog displays; all are written to the instance
   * state so the dialog can be rebuilt after recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up; it is parcelled into the
   * instance state so the fetch starts again after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and nulled once results are shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with an item uri by isNewStatus; saved and restored under its own bundle key.
   */
  volatile String lastStatusHtml;
  private int     lastTrackPosition        = -536870913;
  private int     lastTrackDuration        = -536870913;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound             = false;
  /**
   * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time before the
   * connection callback arrives; onStop clears it after unbinding.
   */
  private boolean serviceBindRequested     = false;
  /**
   * Set when a non-configuration instance is retained, which happens on a configuration change;
   * onDestroy and onUserLeaveHint then leave playback running. onPause clears it again.
   */
  private boolean retainingConfig;
  /**
   * Whether the options menu keeps its refresh item; true whenever the playlist is manager-backed.
   */
  private boolean needRefreshAction;
  /**
   * Records that a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  private MenuItem refreshMenuItem;
  /**
   * True when the playlist comes from the playlist manager; only then is it reloaded on restart
   * and saved on stop.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh launch not opened from a notification; track 0 then plays once both the
   * playlist and the service are ready, and the flag is cleared after one attempt.
   */
  private boolean autoPlayOnStart;
  /**
   * Cleared when the track info dialog is dismissed with OK or cancelled; saved so the dialog
   * reappears after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Row named by the launch intent's AutoPlayTrack extra, or -1. It takes priority over
   * autoPlayOnStart and is consumed once.
   */
  private int autoPlayTrack = -1;
  /**
   * Switches for the context menu entries and the share action; all start true and this class
   * never changes them.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareAction = true;
  // Layout
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView   titleView;
  /**
   * Last text given to setStatusText, kept so it can be shown again after recreation.
   */
  private String     statusText;
  private SeekBar    seekBar;
  private TextView   currentTimeView;
  private Playlist   playlist;
  /**
   * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
   * leaving the screen.
   */
  private int        lastRotation         = -1;
  /**
   * Updated from onToolbarSwatchReady whenever the swatch is not -1.
   */
  private int        toolbarColor;
  // Service connections
  private ServiceConnection audioServiceConnection   = new ServiceConnection() {
    // On connect, decides which playlist the service and the activity share. An empty service
    // takes this playlist. A service already holding the same playlist (isSame) keeps its own
    // instance, and the activity and adapter adopt it so both see one current index. A service
    // holding a different playlist is left alone. Pending autoplay then runs, but only if the
    // activity already has a playlist; otherwise refreshAdapter performs it once the playlist
    // arrives.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the cast assumes the bound service returns
      // a ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // followPlayback reads audioService, so it has to run after the field is assigned.
      followPlayback();
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null
              || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoResume(false);
          } else if (playlist.isSame(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoResume(false);
            PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioPlaylistAdapter != null) {
              audioPlaylistAdapter.setPlaylist(servicePlaylist);
            }
          }
          // A track named in the launch intent wins over autoplay of track 0. Both flags are
          // cleared so a later reconnection does not start playback again.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayOnStart = false;
          } else if (autoPlayOnStart) {
            playTrack(0);
            autoPlayOnStart = false;
          }
          return;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private AudioCacheApi     audioCacheApi;
  private ServiceConnection cacheServiceConnection    = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The cache service is pointed at the shared "audio_cache.dat" file first, and a merge of
      // this screen's own cache file is queued after that. CacheSyncTask then reconciles cache
      // entries with the playlist.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      {
        AudioCacheService cacheService = audioCacheService;
        String cacheFilename = "audio_cache.dat";
        if (cacheFilename.length() > 0) {
          // If a map is loaded from another named file, that map is registered and saved under its
          // own name before switching, with false as the second argument. When no file is current,
          // the switch passes true instead. With no map loaded at all, it switches with false.
          if (cacheService.cacheMap != null) {
            if (!cacheFilename.equals(cacheService.currentFile)) {
              if (cacheService.currentFile == null
                  || cacheService.currentFile.length() <= 0) {
                cacheService.switchToFile(cacheFilename, true);
              } else {
                AudioCacheService.registerMap(cacheService.currentFile, cacheService.cacheMap);
                cacheService.saveCache(cacheService.currentFile);
                cacheService.switchToFile(cacheFilename, false);
              }
            }
          } else {
            cacheService.switchToFile(cacheFilename, false);
          }
        }
      }
      {
        AudioCacheService cacheService = audioCacheService;
        String legacyFilename = "Audio436983_cache.dat";
        // The per-screen file is handed to AudioCacheLoader with MERGE_AND_DELETE set. This
        // happens only if the cache service has not recorded that file as not found and the file
        // is not already the current one.
        if (legacyFilename.length() > 0
            && !AudioCacheService.wasNotFound(cacheService, legacyFilename)
            && !legacyFilename.equals(cacheService.currentFile)) {
          Intent intent = new Intent(cacheService, AudioCacheLoader.class);
          intent.putExtra("com.solnorex.onepieceringtone.extra.FILENAME", legacyFilename);
          intent.putExtra("com.solnorex.onepieceringtone.extra.MERGE_AND_DELETE", true);
          cacheService.startService(intent);
        }
      }
      // The task reads activity.playlist and activity.audioCacheService, so it starts only after
      // the cache service field is set. onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio436983.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      audioCacheApi = null;
    }
  };
  private boolean cacheServiceBound;
  // Handlers
  private final Handler       handler        = new Handler();
  /**
   * Each run flips currentTimeView between visible and invisible, making the elapsed time flash.
   * followPlayback starts it while paused and stops it otherwise; onStop also stops it.
   */
  private BlinkRunner blinkTask     = new BlinkRunner(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (toggleVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        toggleVisible = !toggleVisible;
      }
    }
  });
  /**
   * Visibility the next blink run applies; flipped after every run.
   */
  private boolean toggleVisible  = false;
  /**
   * Copies the service position into the seek bar and time label. It re-posts itself every 1000 ms
   * only while the service reports playing, so the chain ends by itself after pause or stop. A
   * position of -1 shows "0:00". The label is looked up lazily because onStart does not find it.
   */
  private Runnable progressRunnable   = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int playPosition = audioService.getPosition();
          seekBar.setProgress(playPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(playPosition != -1 ? TimeFormatter.format(playPosition) : "0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Follows the service: the seek bar spans the track and is refreshed while it plays, and the
   * time blinks while it is paused.
   */
  private void followPlayback() {
    if (audioService != null && seekBar != null) {
      // The maximum is reset from the duration on every call, so a new track rescales the bar.
      seekBar.setMax(audioService.getDuration());
      // Removing pending copies first keeps repeated calls from stacking several update chains.
      seekBar.removeCallbacks(progressRunnable);
      seekBar.post(progressRunnable);
    }
    if (audioService != null && audioService.isPaused()) {
      blinkTask.start();
    } else {
      blinkTask.stop();
      // Stopping the blink can leave the label invisible, so it is forced visible here.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds the share sentence by formatting R.string.listening_to with a description of the item.
   * The description is the title plus any non-empty episode, season and year in parentheses,
   * joined by ", ". For example, title "Intro" with season "2" and year "1999" gives "Intro (2,
   * 1999)". Web links also get a space and their uri. Without a title the uri alone is used, and
   * with neither, or a null item, the format argument is "".
   */
  private String describeItem(AudioItem item) {
    String str = "";
    if (item != null) {
      String report_title = item.title;
      if (report_title != null
          && report_title.length() > 0) {
        String episode = item.episode;
        String season = item.season;
        String year = item.year;
        boolean hasEpisode = episode != null && episode.length() > 0;
        boolean hasSeason = season != null && season.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        boolean hasDetails = hasEpisode || hasSeason || hasYear;
        if (hasDetails) {
          report_title = report_title + " (";
          if (hasEpisode) {
            report_title = report_title + episode;
            if (hasSeason) {
              report_title = report_title + ", " + season;
            }
            if (hasYear) {
              report_title = report_title + ", " + year;
            }
          } else if (hasSeason) {
            report_title = report_title + season;
            if (hasYear) {
              report_title = report_title + ", " + year;
            }
          } else if (hasYear) {
            report_title = report_title + year;
          }
          report_title = report_title + ")";
        }
        if (item.isWebLink()) {
          if (report_title.length() > 0) {
            report_title = report_title + " ";
          }
          report_title = report_title + item.uri;
        }
        str = report_title;
      } else {
        String url = item.uri;
        if (url != null
            && url.length() > 0) {
          str = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  /**
   * Second step of set-as-sound. It makes sure WRITE_EXTERNAL_STORAGE is granted, then maps type
   * 1, 2 or 3 to the RingtoneManager type and calls setAsSound. The type doubles as the permission
   * request code, so onRequestPermissionsResult can tell which sound to set once the answer
   * arrives.
   */
  private void saveSoundWithPermission(int type, int index) {
    this.pendingSoundType = type;
    this.pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, a confirm dialog comes first: OK requests the
      // permission, and Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // The negative button shares this listener, so any button other than positive
                // drops the request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio436983.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingSoundType);
                    break;
                  default:
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
              }
            });
        return;
      }
      // Returning here keeps the pending fields for onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    // A type outside 1 to 3 sets nothing but still clears the pending request.
    switch (type) {
      case 1:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
    }
    this.pendingSoundType = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeInMillis as
   * the maximum age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast; the second makes the receiver expand the playlist from resources.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent intent = new Intent("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.LOAD",
        null, this, Audio436983_PlaylistManager.class);
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.FILENAME",
        "Audio436983_playlist.json");
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMillis);
    startService(intent);
  }

  /**
   * Replaces the progress dialog with the track info dialog for a live stream. The dialog work is
   * posted to the handler's thread. A null or empty track shows only the item title. Otherwise the
   * title becomes the item title, two line separators and the song title, or just the item title
   * when the song title is empty. The stream block lists online status, current and unique
   * listeners, peak, maximum and bitrate, one per line.
   */
  void showTrackInfo(final AudioItem item, final AudioTrack track) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (track == null
              || track == AudioTrack.empty()) {
            Audio436983.this.trackTitle = item.title;
            Audio436983.this.trackShoutcast = "";
          } else {
            String line_ending = System.getProperty("line.separator");
            Audio436983.this.trackTitle = track.getSongTitle();
            if (Audio436983.this.trackTitle.length() > 0) {
              Audio436983.this.trackTitle = item.title + line_ending + line_ending + track.getSongTitle();
            } else {
              Audio436983.this.trackTitle = item.title;
            }
            Audio436983.this.trackShoutcast = getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + line_ending
                + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                + line_ending
                + getString(R.string.metadata_peak_listeners, track.peakListeners)
                + line_ending
                + getString(R.string.metadata_max_listeners, track.maxListeners)
                + line_ending
                + getString(R.string.metadata_bitrate, track.bitrate);
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections for
          // streams.
          Audio436983.this.trackArtist = "";
          Audio436983.this.trackAlbum = "";
          Audio436983.this.trackYear = "";
          Audio436983.this.trackDescription = item.description;
          Audio436983.this.trackInfoScrollY = 0;
          Audio436983.this.showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * Same title that onCreate sets on the toolbar.
   */
  void setupWindowTitle() {
    setToolbarTitle(R.string.Audio436983_activity_title);
  }

  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Play is enabled unless a connected service is already playing.
   */
  void updatePlayButton() {
    findViewById(R.id.play).setEnabled(audioService == null || !audioService.isPlaying());
  }

  /**
   * Applies the mode to the service and the playlist, then stores its enum name under REPEAT_MODE
   * in the preference file that repeatMode() reads back. A non-empty message reuses one Toast, so
   * rapid taps update the visible toast's text instead of queueing new ones.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.solnorex.onepieceringtone.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null
        && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(Audio436983.this,
            "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * OK and Cancel share one listener, so callers branch on the which argument; cancelListener
   * covers back and outside taps.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder
        = new AlertDialog.Builder(this);
    dialogBuilder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * False for a null uri; true when the uri differs from lastStatusHtml.
   */
  private boolean isNewStatus(String uri) {
    return uri != null
            && !uri.equals(lastStatusHtml);
  }

  /**
   * First step when the app may not write system settings: after confirmation it opens the system
   * write-settings screen for this package with request code 50. onActivityResult then resumes the
   * pending request if the permission was granted; declining clears it.
   */
  private void requestSettingsWritePermission(int type, int index) {
    this.pendingSoundType = type;
    this.pendingItemIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                grantIntent.setData(Uri.parse("package:com.solnorex.onepieceringtone"));
                startActivityForResult(grantIntent, 50);
                break;
              default:
                pendingSoundType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded playlist to the service while keeping track of what is playing. The
   * receivers assign playlist before calling, so current and newPlaylist are the same object
   * there. The service's playlist is then compared field by field with it. If they differ and the
   * service's list is not isSame with the new one, the method returns and the service keeps its
   * own list. When the service has no playlist, the new one is handed over directly.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        Playlist current = playlist;
        boolean unchanged;
        if (current == servicePlaylist) {
          unchanged = true;
        } else if (current != null) {
          unchanged = EqualsHelper.equal(servicePlaylist.title, current.title)
              && EqualsHelper.equal(servicePlaylist.id, current.id)
              && EqualsHelper.equal(servicePlaylist.sortMode, current.sortMode)
              && EqualsHelper.equal(servicePlaylist.folder, current.folder)
              && EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
              && EqualsHelper.equal(servicePlaylist.source, current.source)
              && EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
              && EqualsHelper.equal(servicePlaylist.timestamp, current.timestamp)
              && EqualsHelper.equal(servicePlaylist.items, current.items)
              && EqualsHelper.equal(servicePlaylist.name, current.name);
        } else {
          unchanged = false;
        }
        if (!unchanged) {
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          // The service's own index is kept if it still points at the item the service reports as
          // current. Otherwise that item is searched for in the new list, first with equals and
          // then by uri ignoring case.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // look the playing item up in the new playlist, first exactly, then by uri
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++) {
                  if (currentItem.equals(newPlaylist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int n = 0; n < size; n++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          // A result of -1 or an out-of-range index leaves the new playlist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied whenever the service had a playlist, so the adapter can mark the row being
        // played.
        newPlaylist.playingIndex = audioService.getTrackIndex();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * titleView is looked up lazily because onStop and playTrack null it.
   */
  private void setStatusText(String status) {
    statusText = status;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(status);
    }
  }

  /**
   * Makes trackIndex current, then, if the adapter's playlist has an item there and the service is
   * connected, gives this playlist to the service and sends the play action with TRACK_INDEX.
   * startService is used so playback outlives the binding. Without a connected service only the
   * current index changes.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = adapter != null
        ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
        : null;
    if (track != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.solnorex.onepieceringtone.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      titleView = null;
      // Binding again covers the case where the connection dropped after audioService was set.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Final step of set-as-sound. External storage must be mounted, a playlist and an item at index
   * must exist, and the item must not be a live stream. Ringtones additionally need telephony.
   * Only then are the item, playlist folder and RingtoneManager type sent to SetRingtoneService.
   * Each failed check shows its own long toast.
   */
  private void setAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds are allowed on any device; a ringtone only where
            // hasTelephony is true.
            boolean settable = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;
            if (settable) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.solnorex.onepieceringtone.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.solnorex.onepieceringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.solnorex.onepieceringtone.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(Audio436983.this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio436983.this,
                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio436983.this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio436983.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio436983.this,
          getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display label; any other value throws
   * IllegalArgumentException. The callers here pass only the three handled types.
   */
  private String soundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private static String eventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
   * afterwards. It first publishes, through setCurrentPlaylist, a playlist built with this
   * screen's asset path, manual sort, the current shuffle and repeat modes, and the class name as
   * id. The refresh spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
   * it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio436983_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio436983/playlist_854271_731979_436983";
    expander.sortMode = Playlist.SortMode.MANUAL;
    expander.shuffleMode = shuffleMode();
    expander.repeatMode = repeatMode();
    expander.id = getClass().getName();
    Audio436983_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436983_track_files);
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436983_track_titles);
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436983_track_descriptions);
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436983_track_types);
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.FILENAME", "Audio436983_playlist.json");
    intent.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Installs the adapter or gives it the current playlist, then scrolls to the row stored under
   * listIndex by saveScrollPosition. If the service is connected, it then runs pending autoplay.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter uncastedAdapter = recyclerView.getAdapter();
    if (uncastedAdapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) uncastedAdapter;
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    int scrollToIndex = 0;
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      scrollToIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollToIndex);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a service that is playing anything, or is paused on this list, is left alone.
        // autoPlayTrack is consumed either way.
        if (autoPlayTrack >= 0) {
          boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
          boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(0);
          }
        }
        // Cleared whenever the service is connected, even if nothing was started.
        autoPlayOnStart = false;
      }
    }
  }

  /**
   * Reads the stored enum name under REPEAT_MODE, defaulting to OFF. valueOf throws
   * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist and
   * service fallbacks are reached only if the preference file or its value is null.
   */
  private Playlist.RepeatMode repeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.solnorex.onepieceringtone.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  private Playlist.ShuffleMode shuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row under listIndex in this activity's preferences.
   * NO_POSITION, for example when no row is fully visible, is stored as 0. refreshAdapter scrolls
   * back to it.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * Gate for prev and next and for the playback broadcasts: true only when both objects exist and
   * the service holds a playlist isSame with this one.
   */
  private boolean isServicePlayingThisList() {
    return (audioService != null)
        && (playlist != null)
        && playlist.isSame(audioService.getPlaylist());
  }

  /**
   * From API 23 writing system settings needs the user's grant; earlier versions grant it at
   * install, so the result is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE means the device cannot
   * take calls, and then the ringtone option is hidden and refused.
   */
  private boolean hasTelephony() {
    boolean hasTelephony;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      hasTelephony = true;
    } else {
      hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  /**
   * With the menu item present the spinner appears now and the deferred flag is cleared. Otherwise
   * refreshSpinning stays true and onCreateOptionsMenu shows the spinner once the item exists.
   */
  private void showRefreshProgress() {
    refreshSpinning = true;
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      refreshSpinning = false;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshSpinning = false;
  }

  /**
   * Asks the manager to save this screen's playlist to its JSON file. The playlist itself is
   * passed through setCurrentPlaylist, not the intent.
   */
  private void savePlaylist() {
    Intent savePlaylist = new Intent("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.SAVE",
        null, this, Audio436983_PlaylistManager.class);
    savePlaylist.putExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.FILENAME", "Audio436983_playlist.json");
    Audio436983_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(savePlaylist);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and its
   * item id carries the row position; onContextItemSelected decodes both. The ringtone entry also
   * needs telephony. With no playlist or an invalid row, the menu stays empty.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    AudioItem audioItem;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set ringtone
        if (allowRingtone
            && this.hasTelephony()) {
          menu.add(1, position,
              0, R.string.audio_context_menu_ringtone);
        }
        // Set notification sound
        if (allowNotificationSound) {
          menu.add(2, position,
              0, R.string.audio_context_menu_notification_sound);
        }
        // Set alarm
        if (allowAlarmSound) {
          menu.add(3, position,
              0, R.string.audio_context_menu_alarm_sound);
        }
        // Share
        if (allowShare) {
          menu.add(4, position,
              0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio436983_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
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
   * The up navigation is offered only while the material theme is enabled.
   */
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isThemeEnabled(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestSettingsWritePermission. If the
   * grant is now in place and a complete request is pending, saveSoundWithPermission resumes it
   * and moves on to the storage permission. Otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingSoundType != -1
            && this.pendingItemIndex != -1) {
          saveSoundWithPermission(this.pendingSoundType, this.pendingItemIndex);
        }
      } else {
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and sends the play action with the playlist's current
   * index, or 0 with no playlist. Pause and stop only forward actions. Prev and next go through
   * the service only when it holds this playlist; otherwise they move the local current index and
   * redraw the list. The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF,
   * with a toast for each.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.solnorex.onepieceringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        audioIntent.putExtra("com.solnorex.onepieceringtone.extra.PLAYER_TYPE", 1);
        startService(audioIntent);
        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(),
            null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isServicePlayingThisList()) {
        startService(new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Audio436983.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isServicePlayingThisList()) {
        startService(new Intent(audioService.getNextAction(),
            null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Audio436983.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        getString(R.string.audio_shuffle_is_on);
      } else {
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = repeatMode();
      switch (repeatMode) {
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

  /**
   * The item id is the row index and the group id the action. Group 6 fetches track info. Groups 1
   * to 3 first check the write-settings grant and then the storage permission. Group 4 shares.
   * Groups 11 to 19 act on the cache or on playback. Item id -1 and unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem selectedAudio;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        groups:
        switch (groupId) {
          case 1:
            if (this.allowRingtone) {
              if (this.canWriteSettings()) {
                this.saveSoundWithPermission(1, trackIndex);
              } else {
                this.requestSettingsWritePermission(1, trackIndex);
              }
              return true;
            }
            break;
          case 2:
            if (this.allowNotificationSound) {
              if (this.canWriteSettings()) {
                this.saveSoundWithPermission(2, trackIndex);
              } else {
                this.requestSettingsWritePermission(2, trackIndex);
              }
              return true;
            }
            break;
          case 3:
            if (this.allowAlarmSound) {
              if (this.canWriteSettings()) {
                this.saveSoundWithPermission(3, trackIndex);
              } else {
                this.requestSettingsWritePermission(3, trackIndex);
              }
              return true;
            }
            break;
          // The share text comes from describeItem. When it is empty, the app display name is
          // formatted into the same sentence instead.
          case 4:
            if (this.allowShare) {
              Intent shareIntent = null;
              int messageToastId;
              if (playlist != null) {
                AudioItem shareItem = playlist.getItem(trackIndex);
                if (shareItem != null) {
                  String shareText = describeItem(shareItem);

                  // if no message, fall back to a default one
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        SettingsHelper.getDisplayName(this, themeColor));
                  }

                  // display share intent
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                  messageToastId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, messageToastId,
                          Toast.LENGTH_LONG).show();
                }
              } else {
                messageToastId = R.string.error_no_playlist;
                Toast.makeText(this, messageToastId,
                        Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              // Download then play: builds a play intent for AudioService carrying the row, the
              // player type, the playlist id, the manager prefix, the title and a PendingIntent
              // that reloads the saved playlist. The wrapped play intent is handed to the cache
              // download, directly to a bound cache service or through a DOWNLOAD intent with
              // AUTOPLAY. Each PendingIntent gets a fresh NotificationIds.nextId request code, so
              // they do not overwrite one another.
              case 11:
                if (playlist != null) {
                  selectedAudio = playlist.getItem(trackIndex);
                  if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                    int playRequestCode = NotificationIds.nextId();
                    Playlist cacheablePlaylist = playlist;
                    String cacheableTitle = selectedAudio.title;
                    Intent autoPlayServiceIntent = new Intent("com.solnorex.onepieceringtone.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.TRACK_INDEX", trackIndex);
                    autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.PLAYER_TYPE", 1);
                    if (cacheablePlaylist != null) {
                      autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_ID",
                              cacheablePlaylist.id);
                    }
                    autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio436983_PlaylistManager.getPrefix());
                    if (cacheableTitle != null
                            && !cacheableTitle.isEmpty()) {
                      autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.TITLE", cacheableTitle);
                    }
                    Intent playlistLoadIntent = Audio436983_PlaylistManager.createLoadIntent(this, "Audio436983_playlist.json");
                    autoPlayServiceIntent.putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    NotificationIds.nextId(), playlistLoadIntent, 0));
                    PendingIntent onPlay = PendingIntent.getService(this, playRequestCode,
                            autoPlayServiceIntent, 0);
                    if (onPlay != null) {
                      if (audioCacheService != null) {
                        audioCacheService.download(selectedAudio.uri, false, true, onPlay);
                      } else {
                        Intent cacheIntent = new Intent("com.solnorex.onepieceringtone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solnorex.onepieceringtone.extra.FROM_URI", selectedAudio.uri);
                        cacheIntent.putExtra("com.solnorex.onepieceringtone.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.solnorex.onepieceringtone.extra.AUTOPLAY_INTENT", onPlay);
                        startService(cacheIntent);
                      }
                      // A plain break leaves only the inner switch, so the analytics calls below
                      // run; break groups skips them. Both paths end by returning true.
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              // Download without autoplay, for cacheable items that are not live streams.
              case 12:
                if (this.playlist != null) {
                  selectedAudio = playlist.getItem(trackIndex);
                  if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.type.isLiveStream()) {
                    if (audioCacheService != null) {
                      audioCacheService.downloadDefault(selectedAudio.uri);
                      return true;
                    }
                    Intent downloadService = new Intent("com.solnorex.onepieceringtone.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.solnorex.onepieceringtone.extra.FROM_URI", selectedAudio.uri);
                    downloadService.putExtra("com.solnorex.onepieceringtone.extra.AUTOPLAY", false);
                    startService(downloadService);
                    return true;
                  }
                }
                break groups;
              // Cancels a download only while its cache status is QUEUED or DOWNLOADING.
              // FileDownloader gets the uri, the current time and the cache file name.
              case 13:
                if (this.playlist != null && audioCacheService != null) {
                  selectedAudio = playlist.getItem(trackIndex);
                  if (selectedAudio != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String uri = selectedAudio.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                      CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.solnorex.onepieceringtone.FileDownloader.action.CANCEL",
                            null, cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.solnorex.onepieceringtone.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.solnorex.onepieceringtone.extra.TIMESTAMP",
                            System.currentTimeMillis());
                        cancelIntent.putExtra("com.solnorex.onepieceringtone.extra.AUDIO_CACHE_FILENAME",
                            cacheService.currentFile);
                        cacheService.startService(cancelIntent);
                        return true;
                      }
                    }
                  }
                }
                break groups;
              case 14:
              case 15:
                playTrack(trackIndex);
                break;
              // Pause (16) and stop (17) apply only when the row is the current item of the
              // playlist the service holds.
              case 16:
                if (audioService != null && this.playlist != null
                    && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 1;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if (audioService != null && this.playlist != null
                    && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 1;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              // If the row is the item being played, the service releases its player before the
              // cached copy is cleared; other rows are just cleared. Both need a bound cache
              // service. The list is redrawn when something changed.
              case 18:
                if (audioService != null && this.playlist != null) {
                  boolean changed = false;
                  if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                    audioService.release();
                    if (audioCacheService != null) {
                      audioCacheService.clear(this.playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                  } else if (audioCacheService != null) {
                    audioCacheService.clear(this.playlist.getUri(trackIndex), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              // Deletes the cached file, through the bound cache service or else a DELETE intent.
              case 19:
                if (this.playlist != null) {
                  selectedAudio = playlist.getItem(trackIndex);
                  if (selectedAudio != null) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.delete(selectedAudio.uri);
                      return true;
                    }
                    Intent stopService = new Intent("com.solnorex.onepieceringtone.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    stopService.putExtra("com.solnorex.onepieceringtone.extra.FROM_URI", selectedAudio.uri);
                    startService(stopService);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (playlist != null) {
        // Group 6: the item is remembered and the progress dialog shown; onPrepareDialog starts
        // the actual fetch.
        selectedAudio = playlist.getItem(trackIndex);
        if (selectedAudio != null) {
          pendingTrackItem = selectedAudio;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Restores saved dialog and menu state, reads autoplay settings from the launch intent, then
   * gets a playlist. A manager-backed playlist is loaded asynchronously and arrives through
   * PlaylistManagerReceiver; otherwise it is built synchronously here from the four parallel
   * resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio436983_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = SettingsHelper.getThemeColor(this);
    }
    boolean trackInfoPending;
    if (bundle != null) {
      // Track info is pending if the info dialog was showing or a fetch was in progress.
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastStatusHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackTitle = bundle.getString("TrackInfoTitle");
      trackAlbum = bundle.getString("TrackInfoAlbum");
      trackArtist = bundle.getString("TrackInfoArtist");
      trackYear = bundle.getString("TrackInfoYear");
      trackShoutcast = bundle.getString("TrackInfoShoutcast");
      trackDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay only on a fresh creation, not on recreation or when opened from a notification.
    autoPlayOnStart = (bundle == null) && !fromNotification;
    // While the manager is already loading or expanding, no new request is sent; only the menu
    // flags and the spinner are restored.
    if (!Audio436983_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // reload a saved playlist older than a day, or any age while track info is shown
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio436983/playlist_854271_731979_436983";
        expander.state = Playlist.PlaylistExpander.State.STARTED;
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Audio436983_track_files);
        String[] titles = resources.getStringArray(R.array.Audio436983_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio436983_track_descriptions);
        String[] trackTypes = resources.getStringArray(R.array.Audio436983_track_types);
        expander.items = null;
        expander.state = Playlist.PlaylistExpander.State.STARTED;
        build:
        {
          // The arrays are parallel, one entry per track. All four must be present and equally
          // long, or the playlist gets no items: with 10 files and 9 descriptions, items stays
          // null.
          if (files != null
              && titles != null
              && descriptions != null
              && trackTypes != null
              && files.length == titles.length
              && files.length == descriptions.length
              && files.length == trackTypes.length) {
            expander.items = new ArrayList<AudioItem>(files.length);
            for (int i = 0, count = files.length; i < count; i++) {
              if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                break build;
              }
              String file = files[i];
              // valueOf throws IllegalArgumentException for a type string that is not an
              // AudioItem.Type constant.
              AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
              AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.file = file;
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = trackType;
              AudioItem item = itemBuilder.build();
              expander.items.add(item);
            }
          }
          // Timestamp and FINISHED are set even when the arrays were rejected.
          expander.timestamp = System.currentTimeMillis();
          expander.state = Playlist.PlaylistExpander.State.FINISHED;
        }
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      if (Audio436983_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    if (display != null) {
      // Baseline for the rotation check in onPause.
      lastRotation = display.getRotation();
    }
  }

  /**
   * The progress dialog is indeterminate, and cancelling it cancels the running fetch. The info
   * dialog's OK or cancel clears showingTrackInfo. Its content is filled in onPrepareDialog,
   * because a managed dialog is created once and then reused. The progress dialog is removed
   * rather than dismissed, so each fetch creates it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface progressDialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder dialogBuilder
            = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.track_info_dialog_title);
        dialog = dialogBuilder.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is pinned to the toolbar when sharing is allowed, or removed. The refresh item
   * is kept only when needRefreshAction is set, and a spinner deferred by showRefreshProgress is
   * started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (allowShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Outside a configuration change, destroying the screen stops playback. Any running info fetch
   * is cancelled.
   */
  @Override
  protected void onDestroy() {
    if (audioService != null) {
      if (!retainingConfig) {
        if (audioService.isPlaying()) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
      }
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and then re-expands the playlist. Share builds text from the
   * service's now-playing text when it is active, ignoring the no_track placeholder, and adds a
   * web link's uri; otherwise it uses describeItem on the playlist's current item. The repeat
   * entries apply and persist a mode only when a playlist exists; shuffle entries go straight to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null
              && audioItem.isWebLink()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + audioItem.uri;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          shareText = describeItem(audioItem);
        }

        // if no message, fall back to a default one
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              SettingsHelper.getDisplayName(this, themeColor));
        }

        // display share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_off:
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_on:
        return super.onOptionsItemSelected(item);
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        // stop player
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * When the service is playing and the rotation matches the value saved in onCreate, leaving the
   * screen stops playback; a rotated display keeps it playing through the recreation.
   * retainingConfig is cleared so the next onDestroy or leave hint judges afresh.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (audioService != null) {
      if (audioService.isPlaying()) {
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
          int currentRotation = display.getRotation();
          if (lastRotation == currentRotation) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
        }
      }
    }
    saveScrollPosition();
    retainingConfig = false;
  }

  /**
   * For the info dialog, each of artist, album, year, stream and description is shown with its
   * heading and divider only when its text is non-empty, and set GONE otherwise; a missing title
   * shows track_has_no_title. For the progress dialog, the fetch is started according to the
   * pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackArtist);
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackAlbum);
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackYear);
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackShoutcast);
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll applies after the text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
              return;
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
      }
      break;
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // Live streams use ShoutcastInfoTask when isNewStatus is true for the uri; otherwise the
          // dialog shows the item without stream data.
          if (item.type.isLiveStream()) {
            if (isNewStatus(item.uri)) {
              pendingTrackItem = item;
              ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));
              trackInfoTask = shoutcastInfoTask;
              shoutcastInfoTask.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, AudioTrack.empty());
            return;
          }
          pendingTrackItem = item;
          // Title falls back to the item title when the reader returns none; the stream block is
          // blanked for non-stream tracks.
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackTitle = title != null && title.length() > 0 ? title : item.title;
              trackArtist = artist;
              trackAlbum = album;
              trackYear = year;
              trackShoutcast = "";
              trackDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // Asset tracks are read from the APK. The path is the playlist folder plus "/" plus the
          // uri, or just the uri when the folder is null or empty, or the playlist is not back yet.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackTitle = item.title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          // Any other item is read remotely from its uri.
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
          trackInfoTask = remoteTask;
          remoteTask.execute(new String[]{item.uri});
          return;
        }
        // Without a pending item there is nothing to fetch, so the progress dialog is removed; the
        // removal is posted because the dialog is being prepared at this moment.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Checks the submenu entry matching the stored repeat mode, defaulting to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = repeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = repeatMenu.findItem(menuId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound types passed by saveSoundWithPermission. The sound is set
   * only when the first result is PERMISSION_GRANTED. The pending request is cleared for every
   * request code, including those handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingSoundType = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * For manager-backed playlists, an EXPANDED status re-expands from resources, and a SAVED status
   * reloads the saved file with a one-day (86400000 ms) maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Audio436983_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Called during a configuration change; the flag keeps onDestroy from stopping playback.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match the ones onCreate reads. The info dialog's scroll offset is captured only while it
   * is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastStatusHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the soundboard service with player type 1 unless a bind is already requested;
   * audioServiceConnection treats it as an AudioService. It also binds the cache service and
   * registers the playback, ringtone and playlist receivers with LocalBroadcastManager, so only
   * broadcasts from within the app reach them.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerPreference = PodcastPreferences.getPlayerType(this);
    seekBar = (SeekBar) findViewById(R.id.seek_bar);
    if (!serviceBound) {
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        Intent intent = new Intent("com.solnorex.onepieceringtone.soundboard.action.START",
            null, this, SoundboardService.class);
        intent.putExtra("com.solnorex.onepieceringtone.extra.PLAYER_TYPE", 1);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter playbackFilter = new IntentFilter("com.solnorex.onepieceringtone.broadcast.STATE_CHANGED");
      playbackFilter.addAction("com.solnorex.onepieceringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playbackFilter.addAction("com.solnorex.onepieceringtone.broadcast.POSITION_CHANGED");
      playbackFilter.addAction("com.solnorex.onepieceringtone.broadcast.TRACK_CHANGED");
      playbackFilter.addAction("com.solnorex.onepieceringtone.broadcast.ERROR");
      playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.solnorex.onepieceringtone.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.solnorex.onepieceringtone.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }
  }

  /**
   * Saves a manager-backed playlist unless the manager is already saving or expanding. Then it
   * cancels the cache sync, unbinds both services, unregisters all three receivers and drops view
   * references; onStart finds the seek bar again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio436983_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    blinkTask.stop();
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int index) {
    if (swatch != -1) {
      this.toolbarColor = swatch;
    }
  }

  /**
   * Leaving through home or a similar action stops playback unless a configuration change is in
   * progress.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null) {
      if (!retainingConfig) {
        if (audioService.isPlaying()) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.solnorex.onepieceringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.solnorex.onepieceringtone.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored repeat and
   * shuffle modes, sync it to the service and refresh the list. LOADED also saves it; EXPANDED
   * instead hides the spinner. NOT_LOADED falls back to expanding from resources. Of the errors,
   * only ERROR_EXPANDING changes the screen, by hiding the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, since isSame has to compare the service's list with
        // the old one; the service is updated only if it was empty or held this screen's list.
        boolean updateService = audioService != null
          && (audioService.getPlaylist() == null
              || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = Audio436983.this.repeatMode();
        Playlist.ShuffleMode shuffleMode = Audio436983.this.shuffleMode();
        Playlist currentPlaylist = Audio436983_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = Audio436983.this.repeatMode();
        Playlist.ShuffleMode shuffleMode = Audio436983.this.shuffleMode();
        Playlist currentPlaylist = Audio436983_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshProgress();
      } else if ("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.solnorex.onepieceringtone.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with the files on storage and
   * with playback. Pinned entries whose file is missing are unpinned. DOWNLOADED entries are
   * pinned if the file exists and reset to NONE if not. QUEUED entries are downloaded when
   * auto-cache is on. It returns whether anything changed, and onPostExecute redraws the list only
   * then. The activity's fields are read from the worker thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio436983 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean updated = false;
      Playlist playlistRef = activity.playlist;
      AudioCacheService cache = activity.audioCacheService;
      if (playlistRef != null && cache != null) {
        boolean storageMounted;
        {
          String state = Environment.getExternalStorageState();
          storageMounted =
              Environment.MEDIA_MOUNTED.equals(state)
                  || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }
        boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
        if (activity.audioService != null) {
          // Playback counts only when the service holds this playlist; otherwise the empty item
          // stands in as the playing item.
          boolean playing = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem playingItem;
          if (playing) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean matchFound = false;
              if (playingItem != null
                  && item.uri != null
                  && playingItem.uri != null) {
                // Uris are compared after normalizeUri and ignoring case.
                String transformedItemUri = AudioItem.normalizeUri(item.uri);
                String transformedPlayingItemUri = AudioItem.normalizeUri(playingItem.uri);
                matchFound = transformedItemUri.equalsIgnoreCase(transformedPlayingItemUri);
              }
              if (cache.hasItem(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.pinned) {
                  // A file counts as present only if storage is mounted, even read-only, and the
                  // entry has a non-empty file name.
                  boolean fileExists = storageMounted
                      && cache != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0
                      ? new File(cache.getPath(uri)).exists()
                      : false;
                  if (!fileExists) {
                    cache.setPinned(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileExists = storageMounted
                      && cache != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0
                      ? new File(cache.getPath(uri)).exists()
                      : false;
                  if (fileExists) {
                    cache.setPinned(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.Status.NONE);
                  }
                  updated = true;
                }
                CacheItem.Status cacheItemStatus = cacheItem.status;
                // A PLAYING or STREAMING entry that is not the item being played is reset to
                // STOPPED.
                if (autoCacheEnabled && cacheItemStatus == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    cache.downloadDefault(item.uri);
                  }
                } else if ((cacheItemStatus == CacheItem.Status.PLAYING
                        || cacheItemStatus == CacheItem.Status.STREAMING)
                    && !(playing && matchFound)) {
                  cache.setStatus(uri, CacheItem.Status.STOPPED);
                  updated = true;
                }
              }
              // The played item is marked STREAMING or PLAYING while playing, or PAUSED while
              // paused. When the service is neither playing nor paused, the item is left as it is.
              if (playing && matchFound) {
                if (activity.audioService.isPlaying()) {
                  cache.setStatus(uri,
                      activity.audioService.isStreaming()
                          ? CacheItem.Status.STREAMING
                          : CacheItem.Status.PLAYING);
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cache.setStatus(uri, CacheItem.Status.PAUSED);
                }
                updated = true;
              }
            }
          }
        } else {
          // Without a connected audio service only the file checks run.
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cache.hasItem(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                boolean fileExists = storageMounted
                    && cache != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    ? new File(cache.getPath(uri)).exists()
                    : false;
                if (cacheItem.pinned) {
                  if (fileExists) {
                    continue;
                  }
                  cache.setPinned(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (fileExists) {
                    cache.setPinned(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean from doInBackground decides the redraw; a cancelled task never redraws.
      Boolean updated = (Boolean) result;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws the list
   * and restarts followPlayback. POSITION_CHANGED moves the seek bar and label to SEEK_POSITION,
   * defaulting to 0. ERROR shows the service's message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServicePlayingThisList()) {
        return;
      }
      if ("com.solnorex.onepieceringtone.broadcast.STATE_CHANGED".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        followPlayback();
      } else if ("com.solnorex.onepieceringtone.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.solnorex.onepieceringtone.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      } else if ("com.solnorex.onepieceringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.solnorex.onepieceringtone.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.solnorex.onepieceringtone.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.solnorex.onepieceringtone.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }
}
