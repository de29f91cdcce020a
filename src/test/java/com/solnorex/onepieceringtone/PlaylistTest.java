/*
 * Checks Playlist's stepping, file and identity rules under Robolectric. three() builds a
 * three-track list through PlaylistExpander with a chosen repeat mode and current index. step()
 * turns one next or previous call into a string of whether it moved plus the resulting index, so
 * each case is a single assertion. The file test writes a list with PlaylistFileStore and loads it
 * back into a new Playlist. It then drives Audio436983_PlaylistManager's LOAD intent through
 * managerLoad(), which reads the status the manager stored.
 */
package com.solnorex.onepieceringtone;

import static com.solnorex.onepieceringtone.Playlist.RepeatMode.ALL_TRACKS;
import static com.solnorex.onepieceringtone.Playlist.RepeatMode.OFF;
import static com.solnorex.onepieceringtone.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * The rules the soundboard's jobs rest on: the step at a track's end and at the list's bounds,
 * the playlist file and its age, and what counts as the same list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * The Robolectric application; its private files directory holds every playlist file these tests
   * write and load.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds tracks a.wav, b.wav and c.wav titled A, B and C, with id "list" and media type "audio";
   * only the third is a live stream, which the round trip checks. Callers pass -1 as the index to
   * start before the first track.
   */
  private static Playlist three(Playlist.RepeatMode mode, int current) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "audio");
    // The path must be set before expand(); the round trip reads it back as loaded.folder.
    expander.path = "folder";
    expander.expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
        new String[] {"a", "b", "c"}, new String[] {"FILE", "FILE", "LIVE_STREAM"});
    Playlist p = expander.getPlaylist();
    p.repeatMode = mode;
    p.setCurrentIndex(current);
    return p;
  }

  /** Steps once and returns "moved index" or "none index". */
  private static String step(Playlist p, boolean next, Playlist.AdvanceType type) {
    // previous() takes no advance type, so the type only affects next(). A move to index 2 gives
    // "2", and a refused step at 2 gives "none 2".
    boolean moved = next ? p.next(type) : p.previous();
    return (moved ? "" : "none ") + p.getCurrentIndex();
  }

  @Test
  public void theRepeatModeDecidesTheStepAtATracksEnd() {
    Playlist.AdvanceType end = Playlist.AdvanceType.AUTO;
    assertEquals("2", step(three(OFF, 1), true, end));
    // With OFF, an automatic advance at the last track refuses and the index stays at 2.
    assertEquals("none 2", step(three(OFF, 2), true, end));
    // ONE_TRACK replays the current track at its end: the index stays 1, yet the call counts as a
    // move.
    assertEquals("1", step(three(ONE_TRACK, 1), true, end));
    // ALL_TRACKS wraps from the last index, 2, to 0.
    assertEquals("0", step(three(ALL_TRACKS, 2), true, end));
    // From no current track (-1), the first automatic step lands on index 0.
    assertEquals("0", step(three(OFF, -1), true, end));
  }

  @Test
  public void nextAndPreviousStopAtTheBoundsUnlessAllTracksRepeat() {
    Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL;
    assertEquals("none 2", step(three(OFF, 2), true, manual));
    assertEquals("none 0", step(three(OFF, 0), false, manual));
    // A manual step ignores ONE_TRACK and goes from 1 to 2, unlike the AUTO case above.
    assertEquals("2", step(three(ONE_TRACK, 1), true, manual));
    assertEquals("0", step(three(ALL_TRACKS, 2), true, manual));
    // ALL_TRACKS also wraps backwards, from 0 to 2.
    assertEquals("2", step(three(ALL_TRACKS, 0), false, manual));
    // An expander built from the application alone yields a list with no tracks.
    Playlist none = new Playlist.PlaylistExpander(app).build();
    // || short-circuits, so previous() runs only when next() returned false; both must refuse for
    // the assertion to hold.
    assertFalse(none.next(manual) || none.previous());
  }

  @Test
  public void thePlaylistFileRoundTripsAndAStaleOrMissingOneIsNotLoaded() throws Exception {
    Playlist saved = three(ALL_TRACKS, 0);
    // Mode 0 is Context.MODE_PRIVATE; the file gets the same name that store.load reads back.
    DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0));
    new Playlist.PlaylistFileStore(saved).write(out);
    out.close();
    Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
    // The store is filled from the file first, and the Playlist constructor then takes its fields
    // from the store.
    store.load(app, "p.json");
    Playlist loaded = new Playlist(store, app);
    // savedTimeMillis comes from the write a moment ago, so it lies within a minute of now.
    assertTrue(System.currentTimeMillis() - store.savedTimeMillis < 60000);
    assertEquals(saved.items, loaded.items);
    // Folder, id, media type, mode and timestamp are joined into one string, so a single assertion
    // reports any field that differs.
    assertEquals("folder|list|audio|ALL_TRACKS|" + saved.timestamp, loaded.folder + "|" + loaded.id
        + "|" + loaded.mediaType + "|" + loaded.repeatMode + "|" + loaded.timestamp);
    assertTrue(loaded.getItem(2).type.isLiveStream());

    // Through the manager: older than the maximum age is stale, missing is not found, and
    // content that is no playlist is an error.
    Thread.sleep(20);
    // The 20 ms sleep makes the file older than the 5 ms maximum age, so the manager reports it as
    // stale.
    assertEquals(PlaylistStatus.STALE, managerLoad("p.json", 5));
    assertEquals(PlaylistStatus.NOT_FOUND, managerLoad("absent.json", 5));
    FileOutputStream bad = app.openFileOutput("bad.json", 0);
    // The content is valid JSON, but its items field is a number rather than a list.
    bad.write("{\"items\": 3}".getBytes("UTF-8"));
    bad.close();
    // Even with a maximum age of 0, the parse failure is what gets reported.
    assertEquals(PlaylistStatus.ERROR_LOADING, managerLoad("bad.json", 0));
  }

  /**
   * Runs one LOAD job on this thread: handleIntent() passes the intent straight to the service's
   * handler, so readStatus() afterwards sees what that job stored. The extra keys come from
   * SoundboardPlaybackTest's shared prefixes.
   */
  private PlaylistStatus managerLoad(String file, long maxAge) {
    Intent load = new Intent(SoundboardPlaybackTest.PREFIX + "action.LOAD", null, app,
        Audio436983_PlaylistManager.class)
        .putExtra(SoundboardPlaybackTest.EXTRA + "FILENAME", file)
        .putExtra(SoundboardPlaybackTest.EXTRA + "MAX_AGE_MILLISECS", maxAge);
    Robolectric.buildIntentService(Audio436983_PlaylistManager.class, load).create().handleIntent();
    return Audio436983_PlaylistManager.readStatus(app);
  }

  @Test
  public void theSameListIsTheOneWithTheSameIdWhateverItsItems() {
    Playlist a = three(OFF, 0);
    // This list has the same id and media type but no tracks at all.
    Playlist b = new Playlist.PlaylistExpander("list", "audio").build();
    // Items don't count towards isSame; b holds none of a's tracks.
    assertTrue(a.isSame(b));
    assertFalse(a.isSame(new Playlist.PlaylistExpander("other", "audio").build()));
    // A null argument gives false rather than throwing.
    assertFalse(a.isSame(null));
  }
}
