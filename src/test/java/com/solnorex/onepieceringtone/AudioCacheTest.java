/*
 * Exercises the file downloader, the audio cache service and the soundboard's cache menu against a
 * real HTTP server on the loopback address. The handler shapes each reply by its path: "missing"
 * gives 404, "page" is labelled HTML, and "slow" pauses between two writes of the same 20000-byte
 * body; every request's path and Accept header is recorded. setUp clears the registered cache map
 * and builds a new AppHost before each test, so every test starts from an empty process state.
 * Tests then start services, call settle, and check files on disk, the gathered local broadcasts
 * and the recorded requests.
 */
package com.solnorex.onepieceringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads, the audio cache service and the soundboard's cache actions, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefixes for the intent extras, the downloader broadcasts, and the cache service's actions and
   * broadcasts.
   */
  private static final String X = "com.solnorex.onepieceringtone.extra.";
  private static final String FD = "com.solnorex.onepieceringtone.FileDownloader.broadcast.";
  private static final String AC = "com.solnorex.onepieceringtone.AudioCache.";
  /**
   * Shared by all tests; setUp fills every byte with 7 before each one.
   */
  private static final byte[] BODY = new byte[20000];
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Synchronized because the server's pool threads add to it while the test thread reads it.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Released once the first 1000 bytes of a slow path have been flushed, so a test can act while
   * that download is half done.
   */
  private final CountDownLatch slowRequested = new CountDownLatch(1);
  private AppHost host;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    Arrays.fill(BODY, (byte) 7);
    // Port 0 lets the system pick a free port; base is then built from the address actually bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
        if (path.contains("missing")) {
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
          return;
        }
        exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The announced length is the whole body, though it is written in two parts of 1000 and
        // 19000 bytes.
        exchange.sendResponseHeaders(200, BODY.length);
        OutputStream out = exchange.getResponseBody();
        out.write(BODY, 0, 1000);
        out.flush();
        if (path.contains("slow")) {
          slowRequested.countDown();
          try {
            // The pause keeps the slow response open long enough for the cancels sent in the
            // meantime.
            Thread.sleep(700);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
        out.write(BODY, 1000, BODY.length - 1000);
        exchange.close();
      }
    });
    // A cached pool lets a stalled slow response run beside later requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    // A new process: no registered cache map.
    AudioCacheService.registerMap("audio_cache.dat", null);
    host = new AppHost();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void downloadWritesTheFileWithProgressAndKeepsAnExistingOne() throws Exception {
    // Each broadcast is recorded as the last word of its action plus the url path.
    List<String> got = listen(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED");
    File to = new File(app.getFilesDir(), "a.mp3");
    app.startService(download("/tone.mp3", to, 1));
    host.settle();
    assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    // The number of PROGRESS broadcasts depends on how the body is read, so repeats are collapsed
    // before the order is compared.
    assertEquals(Arrays.asList("DOWNLOADING /tone.mp3", "PROGRESS /tone.mp3", "DOWNLOADED /tone.mp3"),
        new ArrayList<>(new LinkedHashSet<>(got)));
    // Exactly one request was made, and it carried the Accept header from the intent.
    assertEquals(Arrays.asList("/tone.mp3 audio/*"), requests);

    Files.write(to.toPath(), "old".getBytes());
    got.clear();
    // With OVERWRITE false and the file present, the downloader reports DOWNLOADED at once, keeps
    // the file and sends no request.
    app.startService(download("/tone.mp3", to, 2).putExtra(X + "OVERWRITE", false));
    host.settle();
    assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    assertEquals(Arrays.asList("DOWNLOADED /tone.mp3"), got);
    assertEquals(1, requests.size());

    // into a folder: the file is named after the url
    app.startService(download("/tone.mp3", app.getCacheDir(), 3));
    host.settle();
    assertArrayEquals(BODY, Files.readAllBytes(new File(app.getCacheDir(), "tone.mp3").toPath()));
  }

  @Test
  public void refusedTypeHttpFailureAndMissingExtrasBroadcastErrors() {
    final List<String> errors = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each error is recorded as its url followed by its message.
        errors.add(intent.getStringExtra(X + "FROM_URI") + " " + intent.getStringExtra(X + "ERROR_MESSAGE"));
      }
    }, filter(FD + "ERROR"));
    File to = new File(app.getFilesDir(), "b.mp3");
    // The server labels this reply text/html, which the intent lists as unacceptable.
    app.startService(download("/page.html", to, 1));
    app.startService(download("/missing.mp3", to, 2));
    // A null target path is rejected before any request, with the fixed message checked below.
    app.startService(download("/tone.mp3", to, 3).putExtra(X + "TO_PATH", (String) null));
    host.settle();
    // The errors arrive in the order the three intents were started.
    assertEquals(3, errors.size());
    assertTrue(errors.get(0), errors.get(0).contains("text/html"));
    assertTrue(errors.get(1), errors.get(1).contains("404"));
    assertEquals(base + "/tone.mp3 Invalid parameters.", errors.get(2));
    // None of the failed downloads leaves a file behind.
    assertFalse(to.exists());
  }

  @Test
  public void cancelMatchesTheUriAndIsNotOlderThanTheDownload() throws Exception {
    List<String> got = listen(FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
    FileDownloader downloader = host.service(FileDownloader.class);
    File dir = app.getFilesDir();
    // Intents go straight to onStartCommand in this order, without settle, while the downloader's
    // worker handles them one by one.
    downloader.onStartCommand(download("/slow.mp3", new File(dir, "s.mp3"), 100), 0, 1);
    assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
    // While the slow one runs: b is queued and cancelled later, c is queued after an older cancel.
    downloader.onStartCommand(download("/b.mp3", new File(dir, "b.mp3"), 100), 0, 2);
    // This cancel, stamped 200, is newer than b's download at 100, so b is cancelled before it is
    // fetched.
    downloader.onStartCommand(cancel("/b.mp3", 200), 0, 3);
    // This cancel, stamped 50, is older than the slow download at 100, so it is ignored and the
    // download completes.
    downloader.onStartCommand(cancel("/slow.mp3", 50), 0, 4);
    // An empty uri matches no download.
    downloader.onStartCommand(cancel("", 0), 0, 5);
    downloader.onStartCommand(cancel("/c.mp3", 200), 0, 6);
    // c's download, stamped 300, is newer than its cancel at 200, so it runs.
    downloader.onStartCommand(download("/c.mp3", new File(dir, "c.mp3"), 300), 0, 7);
    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
    looper.setAccessible(true);
    // Idling the downloader's worker looper lets every queued intent finish; idling the main
    // looper then delivers their broadcasts.
    shadowOf((Looper) looper.get(downloader)).idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("DOWNLOADED /slow.mp3", "CANCELLED /b.mp3", "DOWNLOADED /c.mp3"), got);
    // Only the slow download and c reached the server.
    assertEquals(2, requests.size());
    assertFalse(new File(dir, "b.mp3").exists());
  }

  @Test
  public void cacheIntentsDownloadSaveLoadAndDelete() throws Exception {
    AudioCacheService cache = host.service(AudioCacheService.class);
    final List<Integer> progress = new ArrayList<>();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // On each PROGRESS broadcast, records the download notification's current and maximum progress
    // as a pair.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
        progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      }
    }, filter(FD + "PROGRESS"));
    String url = base + "/tone.mp3";
    cache.switchToFile("audio_cache.dat", false);
    // The cache service's DOWNLOAD action, started through the app like any other service.
    app.startService(new Intent(AC + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
    host.settle();
    // getPath gives the file that the cache chose for the url.
    File file = new File(cache.getPath(url));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
    // the server may be read in one or more parts: the last notification shows the whole file
    assertEquals(Arrays.asList(BODY.length, BODY.length), progress.subList(progress.size() - 2, progress.size()));
    // The map has been written to its file in the app's files folder.
    assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());

    // a new service instance in a new process loads the map from its file
    cache.onDestroy();
    AudioCacheService.registerMap("audio_cache.dat", null);
    host = new AppHost();
    cache = host.service(AudioCacheService.class);
    cache.switchToFile("audio_cache.dat", false);
    // The map is not loaded yet: the entry counts as cached only after settle runs the pending
    // work.
    assertFalse(cache.isFileCached(url));
    host.settle();
    assertTrue(cache.isFileCached(url));
    assertEquals(file.getPath(), cache.getPath(url));
    // a cached file or an empty url starts no download and leaves the service out of the foreground
    assertTrue(cache.download(url, false, false, null));
    assertFalse(cache.download("", false, false, null));
    assertNull(shadowOf(cache).getLastForegroundNotification());

    List<String> deleted = listen(AC + "broadcast.DELETED");
    app.startService(new Intent(AC + "action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
    host.settle();
    // The DELETE action removes the file, resets the entry to READY and sends one DELETED
    // broadcast.
    assertFalse(file.exists());
    assertFalse(cache.isFileCached(url));
    assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    assertEquals(1, deleted.size());
  }

  @Test
  public void pendingDownloadsKeepTheServiceForegroundAndAnotherFileIsUpdated() throws Exception {
    final AudioCacheService cache = host.service(AudioCacheService.class);
    final List<Boolean> stopped = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // At each DOWNLOADED broadcast, records whether the service has already left the
        // foreground.
        stopped.add(shadowOf(cache).isForegroundStopped());
      }
    }, filter(AC + "broadcast.DOWNLOADED"));
    cache.switchToFile("a.dat", false);
    host.settle();
    String one = base + "/one.mp3";
    String two = base + "/two.mp3";
    assertTrue(cache.download(one, false, false, null));
    // A second request for a url that is already queued still returns true, yet only one request
    // reaches the server, as checked below.
    assertTrue(cache.download(one, false, false, null));
    assertTrue(cache.download(two, false, false, null));
    // the downloads were tagged with a.dat, which is no longer current when they finish
    cache.switchToFile("b.dat", false);
    host.settle();
    // The first download finishes while another is still pending, so the service stays in the
    // foreground; the second is the last one and leaves the foreground.
    assertEquals(Arrays.asList(false, true), stopped);
    assertEquals(2, requests.size());
    // b.dat, which is now current, never received these entries.
    assertFalse(cache.hasItem(one));
    // The entries and their status are found in a.dat on disk instead.
    AudioCacheMap a = AudioCacheMap.load(app, "a.dat");
    assertTrue(a.isCached(one) && a.isCached(two));
    assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(two));
    assertTrue(new File(a.getPath(two)).exists());
  }

  @Test
  public void legacyMapIsMergedAndDeletedAndAMissingFileIsDeletedAtOnce() throws Exception {
    // A map under the legacy file name, holding one pinned entry whose file a.mp3 does not exist.
    AudioCacheMap legacy = new AudioCacheMap(null);
    legacy.setPath("http://old/a.mp3", "a.mp3");
    legacy.setPinned("http://old/a.mp3", true);
    legacy.save(app, "Audio436983_cache.dat");
    // Launching the soundboard merges the legacy map into the current one.
    host.launch(Audio436983.class, null);
    AudioCacheService cache = host.service(AudioCacheService.class);
    // The legacy entry now lives in the current map, audio_cache.dat.
    assertEquals("audio_cache.dat", cache.currentFile);
    assertTrue(cache.isFileCached("http://old/a.mp3"));
    // The legacy file is deleted, remembered as not found, and its map is unregistered.
    assertFalse(new File(app.getFilesDir(), "Audio436983_cache.dat").exists());
    assertTrue(AudioCacheService.wasNotFound(app, "Audio436983_cache.dat"));
    assertEquals(null, AudioCacheService.getMap("Audio436983_cache.dat"));

    List<String> deleted = listen(AC + "broadcast.DELETED");
    // With no file on disk the delete completes at once, and no DELETED broadcast follows even
    // after settling.
    assertTrue(cache.delete("http://old/a.mp3"));
    assertFalse(cache.isFileCached("http://old/a.mp3"));
    assertEquals(CacheItem.Status.READY, cache.getItem("http://old/a.mp3").status);
    host.settle();
    assertEquals(0, deleted.size());
  }

  @Test
  public void soundboardCacheGroupsDownloadPlayCancelClearAndDelete() throws Exception {
    ActivityController<Audio436983> controller = host.launch(Audio436983.class, null);
    Audio436983 activity = controller.get();
    AudioCacheService cache = host.service(AudioCacheService.class);
    String tone = base + "/tone.mp3";
    String slow = base + "/slow.mp3";
    // A two-track playlist of the tone url and the slow url, both of type FILE, is made current
    // and then announced with PLAYLIST_LOADED.
    Playlist playlist = new Playlist.PlaylistExpander(Audio436983.class.getName(), "audio")
        .expand(new String[] {tone, slow}, new String[] {"Tone", "Slow"}, new String[] {"", ""},
            new String[] {"FILE", "FILE"}).getPlaylist();
    Audio436983_PlaylistManager.setCurrentPlaylist(playlist);
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.settle();

    // Group 12 downloads the row's track; the menu item id is the row index.
    assertTrue(select(activity, 12, 0));
    host.settle();
    File file = new File(cache.getPath(tone));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    // binding again runs CacheSyncTask, which keeps an entry whose file exists
    controller.stop().restart();
    host.settle();
    assertTrue(cache.isFileCached(tone));
    // Group 19 removes the cached file and its cache entry.
    assertTrue(select(activity, 19, 0));
    host.settle();
    assertFalse(file.exists());
    assertFalse(cache.isFileCached(tone));

    final List<DataSource> sources = new ArrayList<>();
    // From here on, every data source the player opens is recorded in order.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        sources.add(source);
        return new ShadowMediaPlayer.MediaInfo(500, 0);
      }
    });
    // Group 11 downloads the track and plays it from the local file rather than from the url.
    assertTrue(select(activity, 11, 0));
    host.settle();
    assertTrue(cache.isFileCached(tone) && file.exists());
    assertEquals(tone, host.service(AudioService.class).getCurrentItem().uri);
    assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
    // a tap on the cached row plays the file too, and the cache marks it PLAYING, not STREAMING
    assertTrue(select(activity, 14, 0));
    host.settle();
    assertEquals(DataSource.toDataSource(file.getPath()), sources.get(1));
    controller.stop().restart();
    host.settle();
    assertEquals(CacheItem.Status.PLAYING, cache.getItem(tone).status);
    // Group 18 takes effect without settling: the file is gone and the entry is back to NONE at
    // once.
    assertTrue(select(activity, 18, 0));
    assertFalse(file.exists());
    assertEquals(CacheItem.Status.NONE, cache.getItem(tone).status);

    // cancel a running download: the downloader runs it while the soundboard asks to cancel
    assertTrue(select(activity, 12, 1));
    // The downloader start that group 12 queued for the slow track is taken off the list and
    // delivered by hand, so it runs outside settle.
    Intent running = shadowOf(app).getNextStartedService();
    host.service(FileDownloader.class).onStartCommand(running, 0, 1000);
    assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
    // Group 13 asks for a cancel while the slow response is stalled between its two writes.
    assertTrue(select(activity, 13, 1));
    host.settle();
    assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
    // The partial file is removed.
    assertFalse(new File(cache.getPath(slow)).exists());

    SoundboardService player = host.service(SoundboardService.class);
    // The tone is no longer cached, so group 14 now streams the url itself.
    assertTrue(select(activity, 14, 0));
    host.settle();
    assertTrue(player.isPlaying() && player.isStreaming());
    assertEquals(DataSource.toDataSource(tone), sources.get(sources.size() - 1));
    // Groups 16, 15 and 17 pause, resume and stop the player, in that order.
    assertTrue(select(activity, 16, 0));
    host.settle();
    assertTrue(player.isPaused());
    assertTrue(select(activity, 15, 0));
    host.settle();
    assertTrue(player.isPlaying());
    assertTrue(select(activity, 17, 0));
    host.settle();
    assertTrue(player.isStopped());
  }

  /**
   * Builds a menu item whose id is the track index and whose group id picks the action, and
   * returns what the activity's handler returns.
   */
  private boolean select(Audio436983 activity, int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    return activity.onContextItemSelected(item);
  }

  private Intent download(String path, File to, long timestamp) {
    return new Intent(app, FileDownloader.class)
        .putExtra(X + "FROM_URI", base + path)
        .putExtra(X + "TO_PATH", to.getPath())
        .putExtra(X + "ACCEPT_HEADER", "audio/*")
        .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
        .putExtra(X + "TIMESTAMP", timestamp);
  }

  /**
   * An empty path sends an empty FROM_URI rather than the bare base url.
   */
  private Intent cancel(String path, long timestamp) {
    return new Intent("com.solnorex.onepieceringtone.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
        .putExtra(X + "FROM_URI", path.isEmpty() ? "" : base + path)
        .putExtra(X + "TIMESTAMP", timestamp);
  }

  private IntentFilter filter(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  /** Collects the last part of each action and the path of the url it names. */
  private List<String> listen(String... actions) {
    final List<String> got = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example, an action ending in ".PROGRESS" with FROM_URI of base plus "/tone.mp3"
        // gives "PROGRESS /tone.mp3"; without a url, only the last word of the action is kept.
        String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        String url = intent.getStringExtra(X + "FROM_URI");
        got.add(url != null ? name + " " + url.replace(base, "") : name);
      }
    }, filter(actions));
    return got;
  }
}
