/*
 * Robolectric tests that drive the Audio436983 activity through AppHost for sharing and for the
 * track-info dialog of assets, live streams and remote files. Each test calls the activity's menu
 * handlers with RoboMenuItems whose group picks the action (4 shares, 6 asks for track info) and
 * whose item id picks the playlist row. It then settles the host so the background lookup
 * finishes, and reads views from the latest dialog. Asset metadata is keyed by the "asset@offset"
 * strings that setUp's transform and assetSource both build. Live streams talk to a loopback
 * HttpServer whose answer comes from statusCode and statusPage, with requests counted in hits.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private AppHost host;
  private ActivityController<Audio436983> controller;
  private Audio436983 activity;
  private HttpServer server;
  /**
   * The three volatile fields are written on the server's handler thread or the test thread and
   * read on the other.
   */
  private volatile int statusCode;
  private volatile String statusPage;
  private volatile int hits;

  /**
   * The transform is installed before launch, so every retriever lookup during the test uses the
   * same key form that assetSource returns.
   */
  @Before
  public void setUp() throws Exception {
    // The host's retriever knows an asset by its offset in the package.
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        return "asset@" + offset;
      }
    });
    host = new AppHost();
    controller = host.launch(Audio436983.class, null);
    activity = controller.get();
  }

  /**
   * The server is null when a test never served a page or already stopped it itself.
   */
  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void shareSendsTheRowFromLongPressAndWhatPlaysFromTheActionBar() {
    // Row 1 is shared from the long-press menu, and the action bar later shares row 2 once
    // onItemClick has started it playing.
    select(4, 1);
    assertShared("Listening to Tone C");
    activity.onItemClick(2);
    host.settle();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertShared("Listening to Tone E");
  }

  @Test
  public void trackInfoOfAnAssetShowsItsMetadataAfterTheProgressDialog() throws Exception {
    String source = assetSource("tone_c.wav");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle C");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Beeps");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    RoboMenuItem item = new RoboMenuItem(1);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    // The progress dialog is already showing before settle lets the lookup finish.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    host.settle();
    assertEquals("Track info", text(R.id.alertTitle));
    assertEquals("Middle C", text(R.id.title_text));
    assertEquals("The Beeps", text(R.id.artist_text));
    assertEquals("2001", text(R.id.year_text));
    assertEquals("A middle beep", text(R.id.description_text));
    // No album or shoutcast metadata was added, so those views stay hidden.
    assertFalse(shown(R.id.album_text));
    assertFalse(shown(R.id.shoutcast_text));

    // A rotation while it looks up: Android restores the progress dialog (Robolectric leaves that
    // out) before the playlist is back, and the item's own fields are shown.
    activity.removeDialog(2);
    activity.onContextItemSelected(item);
    controller.recreate();
    activity = controller.get();
    // Dialog 3 is the progress dialog and dialog 2 the info dialog, as removeDialog(2) elsewhere
    // shows.
    activity.onPrepareDialog(3, new ProgressDialog(activity));
    host.settle();
    assertEquals("Tone C", text(R.id.title_text));
    assertEquals("A middle beep", text(R.id.description_text));
  }

  @Test
  public void liveStreamInfoComesFromTheServersStatusPage() throws Exception {
    // The body parses by position: 5 listeners, 1 reads as online, 9 peak, 100 max, 4 unique, 128
    // kbps, and the rest is the song, whose own comma is kept.
    String url = serve(200, "<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>");
    select(6, addLiveStream(url));
    assertEquals(1, hits);
    // The item title and the song are joined by a blank line.
    assertEquals("Radio\n\nArtist - Song, live", text(R.id.title_text));
    assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
        + "Max listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
    assertEquals("Talk and songs", text(R.id.description_text));
  }

  @Test
  public void badOrUnreachableStatusPagesShowTheItemAndAreNotAskedAgain() throws Exception {
    String url = serve(404, "missing");
    int row = addLiveStream(url);
    select(6, row);
    // A 404 falls back to the item's own fields.
    assertItemFieldsOnly();
    // An HTTP error may pass: the next request asks again.
    select(6, row);
    assertEquals(2, hits);
    statusCode = 200;
    statusPage = "<html><body>offline</body></html>";
    // An answer that is not an error but cannot be parsed is remembered, so the following select
    // makes no request and hits stays at 3.
    select(6, row);
    assertItemFieldsOnly();
    select(6, row);
    assertEquals(3, hits);
    assertItemFieldsOnly();
    assertEquals(url, activity.lastStatusHtml);

    server.stop(0);
    server = null;
    // Appending "other" gives a new url, so the lookup is not answered from the earlier one, and
    // it hits the stopped port.
    int unreachable = addLiveStream(url + "other");
    select(6, unreachable);
    assertItemFieldsOnly();
    assertEquals(url + "other", activity.lastStatusHtml);
  }

  @Test
  public void remoteFilesUnreadableAssetsAndCancelling() throws Exception {
    // Cancelling the progress dialog cancels the lookup: no info dialog follows.
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    host.settle();
    // The latest dialog is still the cancelled progress dialog, so no info dialog was shown.
    assertTrue(progress == ShadowDialog.getLatestDialog());
    assertNull(activity.trackInfoTask);

    // The retriever throws for tone_a, and the dialog shows only the item's title and description.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource("tone_a.wav")),
        new IllegalArgumentException("not audio"));
    select(6, 0);
    assertEquals("Tone A", text(R.id.title_text));
    assertFalse(shown(R.id.artist_text));
    assertEquals("A low beep", text(R.id.description_text));

    AudioItem.Builder remote = new AudioItem.Builder();
    remote.file = "http://localhost/song.mp3";
    remote.title = "Remote song";
    remote.type = AudioItem.Type.FILE;
    ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.items.add(remote.build());
    // A non-asset file is keyed by its url as given, with no offset transform.
    ShadowMediaMetadataRetriever.addMetadata(remote.file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demos");
    // Row 3 is the item just appended after the three bundled tones.
    select(6, 3);
    assertEquals("Remote song", text(R.id.title_text));
    assertEquals("Demos", text(R.id.album_text));
  }

  private void select(int group, int row) {
    // Android prepares a managed dialog on each showDialog, Robolectric only when creating it:
    // dropping the info dialog has the next one prepared afresh.
    activity.removeDialog(2);
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.settle();
  }

  private void assertShared(String text) {
    // getNextStartedActivity consumes the intent, so consecutive calls check shares in the order
    // they were started.
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  private String assetSource(String track) throws IOException {
    // The descriptor is opened only to read its start offset and is closed at once.
    AssetFileDescriptor fd = app.getAssets().openFd("Audio436983/playlist_854271_731979_436983/" + track);
    fd.close();
    return "asset@" + fd.getStartOffset();
  }

  private int addLiveStream(String url) {
    AudioItem.Builder live = new AudioItem.Builder();
    live.file = url;
    live.title = "Radio";
    live.description = "Talk and songs";
    live.type = AudioItem.Type.LIVE_STREAM;
    Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    playlist.items.add(live.build());
    // The new row is the last one, so its index is size minus one.
    return playlist.size() - 1;
  }

  private String serve(int code, String page) throws IOException {
    statusCode = code;
    statusPage = page;
    // Port 0 lets the system pick a free loopback port.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Only /7.html is served, so a hit shows the activity asked for that path on the stream's host
    // and port.
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        hits++;
        // The fields are read on each request, so a test can change the next answer without
        // restarting the server.
        byte[] body = statusPage.getBytes("UTF-8");
        exchange.sendResponseHeaders(statusCode, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    // The port is read after start, because it was picked at bind time.
    return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  private void assertItemFieldsOnly() {
    assertEquals("Radio", text(R.id.title_text));
    assertFalse(shown(R.id.shoutcast_text));
    assertEquals("Talk and songs", text(R.id.description_text));
  }

  private String text(int id) {
    // The cast fails if the id is not a TextView in the latest dialog.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
  }
}
