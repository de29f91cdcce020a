/*
 * Exercises the soundboard screen Audio436983 against SoundboardService and the
 * Audio436983_PlaylistManager intent service, all run in an AppHost. setUp gives every media
 * source a 2000 ms duration. It also records each manager broadcast as its action's last segment
 * plus any STATUS extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND", so whole sequences compare as one
 * string. Helpers reach rows of the recycler, click views and advance the main looper's clock,
 * each settling the host afterwards. PlaylistTest reuses the action and extra prefixes.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard screen and its playlist manager, through the activity and its services.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardPlaybackTest {
  /**
   * Prefix of the manager's actions and broadcasts; EXTRA is the prefix of its extras.
   */
  static final String PREFIX = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.";
  static final String EXTRA = "com.solnorex.onepieceringtone.PlaylistManager.extra.";
  /**
   * The file the manager saves to and loads from in the app's files directory.
   */
  static final String FILE = "Audio436983_playlist.json";

  private final Application app = RuntimeEnvironment.getApplication();
  private AppHost host;
  private final List<String> broadcasts = new ArrayList<String>();

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    // Tracks of two seconds here, so the seek bar moves while one plays.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // Duration 2000 ms and preparation delay 0, so a track ends 2000 ms after it starts.
        return new ShadowMediaPlayer.MediaInfo(2000, 0);
      }
    });
    IntentFilter filter = new IntentFilter();
    for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + a);
    }
    // An intent filter matches only if it holds every category the intent carries, so
    // CATEGORY_DEFAULT is added in case the broadcasts carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // replaceAll keeps what follows the last dot, so PREFIX + "broadcast.ERROR" with status
        // ERROR_LOADING is recorded as "ERROR ERROR_LOADING".
        broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
      }
    }, filter);
  }

  private SoundboardService service() {
    return host.service(SoundboardService.class);
  }

  private View row(Audio436983 activity, int index) {
    // getChildAt counts laid-out children, so the index equals the track index only while every
    // row fits, as it does with three tracks.
    return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
  }

  private String rowText(Audio436983 activity, int index) {
    return ((TextView) row(activity, index).findViewById(R.id.row_title)).getText() + " / "
        + ((TextView) row(activity, index).findViewById(R.id.row_description)).getText();
  }

  private void tap(Audio436983 activity, int index) {
    row(activity, index).performClick();
    host.settle();
  }

  private void click(Audio436983 activity, int id) {
    activity.findViewById(id).performClick();
    host.settle();
  }

  /**
   * Moves the main looper's clock forward by ms, so delayed tasks due by then run, such as
   * seek-bar updates and the track end.
   */
  private void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.settle();
  }

  @Test
  public void openingListsTheTracksExpandedThenLoadedFromTheSavedFile() {
    ActivityController<Audio436983> first = host.launch(Audio436983.class, null);
    // On first launch there is no saved file: the manager reports NOT_FOUND, then expands the
    // track arrays, then saves.
    assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
        broadcasts.toString());
    assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildCount());
    assertEquals("Tone A / A low beep", rowText(first.get(), 0));
    assertEquals("Tone E / A high beep", rowText(first.get(), 2));
    assertTrue(new File(app.getFilesDir(), FILE).length() > 0);
    // The first screen is torn down so that the second launch starts from the saved file.
    first.pause().stop().destroy();
    host.settle();

    broadcasts.clear();
    Audio436983 second = host.launch(Audio436983.class, null).get();
    // Only the first broadcast is checked; the list now comes from the file.
    assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    assertEquals("Tone C / A middle beep", rowText(second, 1));
  }

  @Test
  public void tappingARowPlaysItsAssetMarksTheRowAndTheSeekBarFollows() {
    Audio436983 activity = host.launch(Audio436983.class, null).get();
    tap(activity, 1);
    assertTrue(service().isPlaying());
    // uri holds the asset's file name.
    assertEquals("tone_c.wav", service().getCurrentItem().uri);
    assertTrue(row(activity, 1).isActivated());
    assertFalse(row(activity, 0).isActivated());

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
    TextView time = (TextView) activity.findViewById(R.id.time_current);
    // The maximum is the 2000 ms duration from setUp.
    assertEquals(2000, seekBar.getMax());
    idleFor(1000);
    // After 1000 ms, progress lies in [1000, 1100), allowing for the update interval.
    assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
    // The time shows as m:ss, so 1000 ms reads "0:01".
    assertEquals("0:01", time.getText().toString());

    click(activity, R.id.pause);
    assertTrue(service().isPaused());
    // While paused, the current time blinks: hidden right after pausing, visible again 500 ms
    // later.
    assertEquals(View.INVISIBLE, time.getVisibility());
    idleFor(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    click(activity, R.id.play);
    idleFor(500);
    assertTrue(service().isPlaying());
    // Once playing again, the time stays visible.
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void transportButtonsAndMenuStopReachTheService() {
    Audio436983 activity = host.launch(Audio436983.class, null).get();
    click(activity, R.id.stop);
    assertTrue(service().isStopped());
    // A stopped service leaves no row activated.
    assertFalse(row(activity, 0).isActivated());
    click(activity, R.id.next);
    // Next from a stopped service at 0 goes to 1; the next and prev that follow bring it back to
    // 1.
    assertEquals(1, service().getTrackIndex());
    click(activity, R.id.next);
    click(activity, R.id.prev);
    assertEquals(1, service().getTrackIndex());
    click(activity, R.id.pause);
    click(activity, R.id.play);
    assertTrue(service().isPlaying());
    assertEquals(1, service().getTrackIndex());
    // Stop from the options menu reaches the service just as the button does.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    host.settle();
    assertTrue(service().isStopped());

    // A screen whose playlist has not arrived yet.
    Audio436983 empty = Robolectric.buildActivity(Audio436983.class).setup().get();
    empty.findViewById(R.id.next).performClick();
    assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());
    int shown = ShadowToast.shownToastCount();
    empty.findViewById(R.id.prev).performClick();
    // The text matches the previous toast, so the count proves that prev showed one too.
    assertEquals(shown + 1, ShadowToast.shownToastCount());
  }

  @Test
  public void repeatCyclesWithToastsIsCheckedInTheMenuPersistsAndRulesTheTrackEnd() {
    Audio436983 activity = host.launch(Audio436983.class, null).get();
    // Each tap on the indicator moves the mode one step: the current song, then all songs, then
    // off, each with its toast.
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    // Picking a mode from the menu makes onPrepareOptionsMenu check that item and leave the others
    // unchecked.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

    // At the last track's end ALL_TRACKS wraps to the first.
    tap(activity, 2);
    // 2100 ms runs past the 2000 ms end of the last track.
    idleFor(2100);
    assertTrue(service().isPlaying());
    assertEquals(0, service().getTrackIndex());

    // The mode outlives the screen; with OFF the service stops after the last track.
    Audio436983 again = host.launch(Audio436983.class, null).get();
    // A new screen still sees ALL_TRACKS, so the mode is kept outside the screen.
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    again.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
    tap(again, 2);
    idleFor(2100);
    // With OFF, the end of the last track stops the service.
    assertTrue(service().isStopped());
  }

  @Test
  public void refreshExpandsAgainWithProgressOnTheItemUntilExpanded() {
    Audio436983 activity = host.launch(Audio436983.class, null).get();
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    broadcasts.clear();
    activity.onOptionsItemSelected(refresh);
    // The action view is a ProgressBar right after the choice, before settling, and is cleared
    // once PLAYLIST_EXPANDED has arrived.
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    host.settle();
    assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
    assertNull(refresh.getActionView());
  }

  @Test
  public void leavingStopsPlaybackRotatingKeepsItAndTheState() {
    ActivityController<Audio436983> controller = host.launch(Audio436983.class, null);
    // One tap on the indicator sets ONE_TRACK, which must survive the rotation.
    click(controller.get(), R.id.indicator_repeat);
    tap(controller.get(), 1);
    RoboMenuItem info = new RoboMenuItem(0);
    // Group 6 opens the track info and sets showingTrackInfo.
    info.setGroupId(6);
    controller.get().onContextItemSelected(info);
    host.settle();
    assertTrue(controller.get().showingTrackInfo);
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // Rotating and then recreating gives a configuration change, which must not stop the service.
    controller.recreate();
    host.settle();
    Audio436983 rotated = controller.get();
    assertTrue(service().isPlaying());
    assertTrue(row(rotated, 1).isActivated());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    assertEquals(0, rotated.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    assertTrue(rotated.showingTrackInfo);
    assertEquals("Tone A", rotated.trackTitle);
    // The service keeps its place in the list loaded again.
    click(rotated, R.id.next);
    // Next from track 1 goes to 2.
    assertEquals(2, service().getTrackIndex());

    // Pausing without a configuration change counts as leaving the screen, and playback stops.
    controller.pause();
    host.settle();
    assertTrue(service().isStopped());
  }

  @Test
  public void managerIntentsWorkAsItsCodeSays() throws Exception {
    // An empty file name makes LOAD fail with ERROR_LOADING.
    start(load("", 0L));
    // The file has not been saved yet, so LOAD gives NOT_FOUND.
    start(load(FILE, 86400000L));
    Audio436983_PlaylistManager.setCurrentPlaylist(null);
    // EXPAND with no current playlist gives ERROR_EXPANDING.
    start(expand(false));
    Audio436983_PlaylistManager.setCurrentPlaylist(unexpanded());
    start(expand(false));
    // Expanding without saving writes no file.
    assertFalse(new File(app.getFilesDir(), FILE).exists());
    Audio436983_PlaylistManager.setCurrentPlaylist(unexpanded());
    start(expand(true));
    // The expanded list's folder comes from the expander path set in unexpanded().
    assertEquals("Audio436983/playlist_854271_731979_436983",
        Audio436983_PlaylistManager.getCurrentPlaylist().folder);
    // SAVE writes the current list; it is the second PLAYLIST_SAVED, the first coming from the
    // saving EXPAND.
    start(new Intent(PREFIX + "action.SAVE", null, app, Audio436983_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILE));
    start(load(FILE, 86400000L));
    // A file saved moments ago is within a day's maximum age, so the status is FRESH.
    assertEquals(PlaylistStatus.FRESH, Audio436983_PlaylistManager.readStatus(app));
    assertEquals("[ERROR ERROR_LOADING, PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING,"
        + " PLAYLIST_EXPANDED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED]",
        broadcasts.toString());

    // CANCEL, acted on at once, turns the next job of the same service into a cancelled one.
    broadcasts.clear();
    Audio436983_PlaylistManager manager =
        Robolectric.buildService(Audio436983_PlaylistManager.class).create().get();
    // onStartCommand acts on CANCEL at once, outside the work queue, and the next job handled on
    // the same instance then reports CANCELLED_LOADING.
    manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app,
        Audio436983_PlaylistManager.class), 0, 1);
    manager.onHandleIntent(load(FILE, 0L));
    // Local broadcasts are delivered on the main looper, so it is idled before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());
  }

  @Test
  public void playIntentWithAnotherPlaylistLoadsItThenPlaysTheTrack() {
    host.launch(Audio436983.class, null);
    // The PLAY intent names track 2, the playlist id and a PendingIntent that produces the list.
    // The service fires that intent, waits for PLAYLIST_LOADED, then plays tone_e.wav.
    Intent play = new Intent("com.solnorex.onepieceringtone.audio.action.PLAY", null, app,
        AudioService.class)
        .putExtra("com.solnorex.onepieceringtone.extra.TRACK_INDEX", 2)
        .putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_ID", Audio436983.class.getName())
        .putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
            app, 1, Audio436983_PlaylistManager.createLoadIntent(app, FILE), 0));
    broadcasts.clear();
    app.startService(play);
    host.settle();
    AudioService audio = host.service(AudioService.class);
    assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
    assertTrue(audio.isPlaying());
    assertEquals("tone_e.wav", audio.getCurrentItem().uri);

    // A list the manager has to expand first plays once expanded.
    Playlist other = unexpanded();
    // The id "other" differs from the list the service holds, so it fires the EXPAND intent
    // instead; request codes 1 and 2 keep the two PendingIntents apart.
    other.id = "other";
    Audio436983_PlaylistManager.setCurrentPlaylist(other);
    app.startService(play.putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_ID", "other")
        .putExtra("com.solnorex.onepieceringtone.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 2, expand(false), 0)));
    host.settle();
    assertEquals("other", audio.getPlaylist().id);
    assertEquals("tone_e.wav", audio.getCurrentItem().uri);
  }

  /**
   * A trackless list with the asset folder as its path and the screen's class name as its id;
   * EXPAND fills in its tracks.
   */
  private static Playlist unexpanded() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
    expander.path = "Audio436983/playlist_854271_731979_436983";
    expander.id = Audio436983.class.getName();
    return expander.build();
  }

  private Intent load(String file, long maxAge) {
    return new Intent(PREFIX + "action.LOAD", null, app, Audio436983_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  private Intent expand(boolean save) {
    // The resource ids point at the screen's track arrays; SAVE_AFTER_EXPANDING decides whether
    // EXPAND also writes FILE.
    return new Intent(PREFIX + "action.EXPAND", null, app, Audio436983_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio436983_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio436983_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio436983_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio436983_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
  }

  private void start(Intent intent) {
    // Starts the service through the application and settles, so the job and its broadcasts have
    // finished before the caller checks them.
    app.startService(intent);
    host.settle();
  }
}
