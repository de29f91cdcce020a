/*
 * Keeps the audio cache map in use, which maps each URL to its cache item, and drives the helper
 * services that download files and that load, save and update cache files. Requests arrive as
 * AudioCacheApi calls through the binder or as start intents, and each one starts a helper
 * service. Results come back as local broadcasts to four inner receivers registered in onCreate.
 * Those receivers update shared fields (cacheMap, currentFile, loadingFile, savingFile,
 * pendingUrls, activeCount and the change and save times) and rebroadcast under this service's own
 * actions. When activeCount falls to zero the map is saved if it changed, and the service leaves
 * the foreground.
 */
package com.solnorex.onepieceringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the AudioCacheLoader results. The MERGE_AND_DELETE extra picks between two modes. In
     * merge mode a loaded file is folded into the current file. In normal mode a load started by
     * loadFile for the current file is completed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                // A missing or empty file name makes the whole LOADED broadcast a no-op.
                if (file != null && file.length() > 0) {
                    // When true, the loaded file is another cache file to absorb into currentFile,
                    // not a file to switch to.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solnorex.onepieceringtone.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge request naming the current file itself falls through and does
                        // nothing.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map is looked up in the static registry by name. If
                            // nothing is registered under that name, the broadcast is dropped and
                            // no LOADED is sent.
                            AudioCacheMap startCache = getMap(file);
                            if (startCache != null) {
                                // The adopted map is rewired to this service's listeners, so its
                                // status changes and deletes turn into this service's broadcasts.
                                startCache.deleteListener = deleteListener;
                                startCache.statusCallback = statusCallback;
                                //merge in the current cache if we have one and it's a different map
                                if (startCache != cacheMap && cacheMap != null) {
                                    startCache.mergeFrom(cacheMap);
                                }
                                // The merged map becomes the map in use and is registered under
                                // currentFile. For example, with currentFile "a" and loaded file
                                // "b", b's map gets a's items and is then stored as "a".
                                cacheMap = startCache;
                                registerMap(currentFile, cacheMap);
                                //delete the merged cache file in the background
                                File mergedFile = getFileStreamPath(file);
                                final String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The delete result is ignored, so no broadcast follows either
                                    // outcome.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(mergedFilePath);
                                }
                                // The loaded file is flagged as not found in preferences, so
                                // wasNotFound reports it from now on. Nothing clears the flag.
                                markNotFound(AudioCacheService.this, file);
                                //drop the merged map from the registry
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                // Stamping the change time makes hasChanged true, so the next
                                // saveIfChanged writes the merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // We loaded the current file. Replace our current map with the loaded one
                        if (file.equals(currentFile)) {
                            // With merging on, the registered loaded map takes over and the items
                            // gathered in the map used meanwhile are merged into it. If no map is
                            // registered, switchToFile calls loadFile instead, which skips this
                            // name because loadingFile still holds it until the reset below.
                            switchToFile(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // Resetting loadingFile to idle only now lets loadFile accept this
                            // name again later.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only for the load in progress. Cancels for other names are
                // dropped.
                final String file = intent.getStringExtra(FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                // In merge mode a missing file is only recorded in preferences, where wasNotFound
                // can see it, and no error is sent. In normal mode an error is sent only for the
                // load in progress.
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnorex.onepieceringtone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnorex.onepieceringtone.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without any broadcast.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Completes a save started by startSave. Each outcome (saved, cancelled or error) returns
     * savingFile to idle and then starts loading queuedFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                // Matching against savingFile drops results for a save this service is not waiting
                // on.
                if (file != null && file.equals(savingFile)) {
                    // hasChanged compares lastChangeTime with this value. So a change stamped at
                    // 1000 followed by this save at 1500 makes hasChanged false until the next
                    // change after 1500.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction(SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(FILENAME, file);
                    broadcaster.sendBroadcast(saved);
                    // savingFile must be cleared before the queued load, and it frees startSave to
                    // save this name again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile clears queuedFile itself when the name it starts matches, and
                        // the reset below clears it in every case.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the AudioCacheUpdater results for downloads that FileDownloaderReceiver hands over
     * to cache files other than the current one. A DOWNLOADED broadcast goes out for every saved
     * key. The download count is lowered only for keys this service still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.solnorex.onepieceringtone.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.solnorex.onepieceringtone.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    // With autoplay set, the PendingIntent carried in the extras is fired. If it
                    // was cancelled, the exception is swallowed.
                    if (autoplay) {
                        final PendingIntent p = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (p != null) {
                            try {
                                p.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                                // not a fatal error, just don't do anything
                            }
                        }
                    }
                    // A pending key was counted in activeCount when its download started, so it is
                    // removed and counted off here. A key that is not pending is only rebroadcast.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // The set returns to null when empty. isPending and addPendingUrl
                                // both accept null.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        // The count is clamped at zero. On reaching zero, the map is saved if it
                        // changed and the foreground notification is removed.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.solnorex.onepieceringtone.extra.KEY");
                // Cancels and errors for keys that are not pending are ignored, because they never
                // raised activeCount.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.solnorex.onepieceringtone.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader reports. The AUDIO_CACHE_FILENAME extra carries the cache file that
     * was current when download started the transfer. isCurrent is true when that is still the
     * current file. Otherwise an event is applied only if the map in use also holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.solnorex.onepieceringtone.extra.AUDIO_CACHE_FILENAME");
            // A null file extra counts as not current.
            final boolean isCurrent = ((audioCacheFile != null) && audioCacheFile.equals(currentFile));
            if ("com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra(FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    // A download started under another file still updates this map when the map
                    // holds the same URL. Such URLs are added to pendingUrls here, so the later
                    // DOWNLOADED can count them off.
                    if (isCurrent || cacheMap.hasItem(url)) {
                        final String path = intent.getStringExtra(TO_PATH);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(url);
                        Intent downloading = new Intent();
                        downloading.setAction(DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra(FROM_URI, url);
                        downloading.putExtra(TO_PATH, path);
                        broadcaster.sendBroadcast(downloading);
                    }
                }

            }
            if ("com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(url)) {  // ignore it if it doesn't belong to us
                        final String path = intent.getStringExtra(TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED.
                        cacheMap.setPinned(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent p = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not a fatal error, just don't do anything
                                }
                            }
                        }
                        // Downloads for the current file are always counted off. For another file,
                        // the count is lowered only if the URL is pending. For example, a download
                        // started under "a", finished after switching to "b" whose map also holds
                        // the URL, is counted only when it is in pendingUrls.
                        boolean countDownload = true;
                        if (!isCurrent) {
                            countDownload = isPending(url);
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (countDownload) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so have that file updated
                    if (!isCurrent) {
                        final String path = intent.getStringExtra(TO_PATH);
                        if (audioCacheFile != null && !audioCacheFile.isEmpty()) {
                            if ((url != null) && !url.isEmpty()) {
                                if ((path != null) && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.solnorex.onepieceringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The original extras are copied first, so the explicit
                                        // puts below override any keys they share.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.solnorex.onepieceringtone.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                                    updaterIntent.putExtra("com.solnorex.onepieceringtone.extra.KEY", url);
                                    updaterIntent.putExtra("com.solnorex.onepieceringtone.extra.PATH", path);
                                    // ContextCompat uses startForegroundService from Android O on
                                    // and startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.solnorex.onepieceringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the notification text and bar. No broadcast is sent and
                // no counts change.
                String url = intent.getStringExtra(FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(url)) {  // ignore it if it doesn't belong to us
                        // Missing byte extras default to 0.
                        long progressBytes = intent.getLongExtra("com.solnorex.onepieceringtone.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.solnorex.onepieceringtone.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(TO_PATH);
                        String file = "";
                        if (path != null) {
                            // The name shown is the part after the last '/', or after the last
                            // '\\' if there is no '/'. For example, "/data/cache/x.mp3" gives
                            // "x.mp3". A path with no separator is shown whole, and a null path
                            // shows empty text.
                            int lastNdx = path.lastIndexOf('/');
                            if (lastNdx < 0) {
                                lastNdx = path.lastIndexOf('\\');
                            }
                            if (lastNdx >= 0) {
                                lastNdx++;
                                file = path.substring(lastNdx);
                            } else {
                                file = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The id matches the one passed to startForeground in download, so this
                        // updates the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solnorex.onepieceringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(url)) {  // ignore it if it doesn't belong to us
                        // The status is set for any matching URL. The count is lowered only for
                        // current-file or pending URLs.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solnorex.onepieceringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        // When the downloader supplied a message, it is sent with the URL.
                        // Otherwise the generic error with an empty FILE is sent.
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent error = new Intent();
                            error.setAction(ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(ERROR_MESSAGE, errorMessage);
                            error.putExtra(FILE, url);
                            broadcaster.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every outgoing broadcast goes through LocalBroadcastManager, so only
     * receivers in this process get them.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Turns a delete reported by the map into DELETED, or into ERROR with the formatted message
     * holding the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String urlOrFile, String path, boolean success) {
            if (success) {
                broadcastDeleted(urlOrFile, path);
            } else {
                broadcastErrorFor(urlOrFile, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of currentFile. It is replaced by switchToFile and by the merge path of the loader
     * receiver, and set to null in onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Actions this service broadcasts to local listeners.
     */
    private static final String STATUS_CHANGE =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.STATUS_CHANGE";
    private static final String SAVED =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.SAVED";
    private static final String LOADED =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.LOADED";
    private static final String CANCELLED =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.CANCELLED";
    private static final String ERROR =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.ERROR";
    private static final String DOWNLOADING =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.DELETED";
    private static final String ALREADY_IN_CACHE =
            "com.solnorex.onepieceringtone.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Actions accepted by onStartCommand.
     */
    private static final String ACTION_START =
            "com.solnorex.onepieceringtone.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE =
            "com.solnorex.onepieceringtone.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.solnorex.onepieceringtone.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM =
            "com.solnorex.onepieceringtone.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD =
            "com.solnorex.onepieceringtone.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.solnorex.onepieceringtone.AudioCache.action.DELETE";


    /**
     * Extra keys shared by incoming intents and helper-service intents.
     */
    private static final String FILENAME = "com.solnorex.onepieceringtone.extra.FILENAME";
    private static final String FROM_URI = "com.solnorex.onepieceringtone.extra.FROM_URI";
    private static final String OVERWRITE = "com.solnorex.onepieceringtone.extra.OVERWRITE";

    private static final String ERROR_MESSAGE =
            "com.solnorex.onepieceringtone.extra.ERROR_MESSAGE";
    private static final String AUTOPLAY =
            "com.solnorex.onepieceringtone.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT =
            "com.solnorex.onepieceringtone.extra.AUTOPLAY_INTENT";

    // these are returned in broadcasts
    private static final String FILE = "com.solnorex.onepieceringtone.extra.FILE";
    private static final String TO_PATH =
            "com.solnorex.onepieceringtone.extra.TO_PATH";
    private static final String STATUS =
            "com.solnorex.onepieceringtone.extra.STATUS";

    /**
     * An optional second receiver of status changes. statusCallback forwards each change to it
     * when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Downloads started by download and not yet finished. Each start adds one, and each counted
     * completion, cancel or error removes one, clamped at zero.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or "" when idle. While it is set, startSave refuses another
     * save of the same name.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or "" when idle. While it is set, loadFile refuses the same
     * name.
     */
    private String loadingFile;
    /**
     * Time of the last status change or merge. It is compared with lastSaveTime to decide whether
     * a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs with a download in flight, or null when there are none. Being a set, adding a URL twice
     * is harmless.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that cacheMap belongs to. It stays "" until switchToFile sets it, and
     * saves are skipped while it is empty.
     */
    String currentFile = "";
    /**
     * A file to load after the current save finishes. The saver receiver loads it and resets it to
     * "".
     */
    private String queuedFile = "";

    /**
     * A static, process-wide registry of maps by file name. It is created lazily on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and any other
     * map replaces it.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, or before any map was
     * registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Reads the flag stored by markNotFound from the private "AudioCacheService" preferences.
     * fileName must be non-null. An empty name returns false.
     */
    static boolean wasNotFound(final Context context, final String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
    /**
     * The flag is written with apply, so it reaches the in-memory preferences at once and the disk
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The two times start at zero, so nothing counts as changed until a status change or merge
     * stamps lastChangeTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentFile. If no file is current, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }
    /**
     * A request for the file already being saved is dropped, not queued. The map is registered
     * under the name before the saver starts, so getMap(fileName) returns it while the save runs.
     */
    private void startSave(final String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && !fileName.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, map);
            saver.putExtra(FILENAME, fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, saver);
        }
    }
    /**
     * The builder is created once and shared. Each caller's setContentText changes it for later
     * builds too. The "audio_cache" channel it names is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }
    /**
     * Each broadcast helper uses the DEFAULT category, which the receivers' filters in this class
     * also require.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * A generic error carries an empty FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorFor(String urlOrFile, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, message);
        intent.putExtra(FILE, urlOrFile);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUrl);
        intent.putExtra(TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUrl);
        intent.putExtra(TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }
    /**
     * Returns true when the URL is already pending, already cached with its file on disk (sending
     * ALREADY_IN_CACHE and setting READY), or newly started. Returns false for a null map, an
     * empty URL or disabled caching. overwrite=true skips the cached check and downloads again.
     */
    @Override
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, PendingIntent intent) {
        if (isPending(url)) {
            return true;
        }
        // The notification is built before the checks but is used only by startForeground below.
        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentText("");
        Notification notification = builder.build();
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                // A cached entry whose file is gone from disk falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction(ALREADY_IN_CACHE);
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra(FROM_URI, url);
                    alreadyInCache.putExtra(TO_PATH, path);
                    broadcaster.sendBroadcast(alreadyInCache);
                    return true;
                }
            }
            // When caching is disabled, false is returned. Only a download that is started raises
            // the count and takes the service to the foreground.
            if (CacheSettings.isEnabled()) {
                activeCount++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created first, so the downloader can write to the path
                // stored just after.
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();
                // The generated name is stored as the item's path and read back for TO_PATH.
                String file = cacheMap.createFileName(url);
                cacheMap.setPath(url, file);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(FROM_URI, url);
                downloader.putExtra(TO_PATH, cacheMap.getPath(url));
                downloader.putExtra("com.solnorex.onepieceringtone.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra(AUTOPLAY, autoplay);
                // Records which file was current, so FileDownloaderReceiver can tell later whether
                // the result still belongs to it.
                downloader.putExtra("com.solnorex.onepieceringtone.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloader.putExtra("com.solnorex.onepieceringtone.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloader.putExtra(AUTOPLAY_INTENT, intent);
                }
                downloader.putExtra(OVERWRITE, false);
                ArrayList<String> lst = new ArrayList<>();
                lst.add("text/html");
                // text/html is listed as unacceptable, so an HTML page returned in place of audio
                // is not accepted as audio.
                downloader.putStringArrayListExtra("com.solnorex.onepieceringtone.extra.UNACCEPTABLE_MIME_TYPES", lst);
                startService(downloader);
                // The URL is marked pending right after the downloader is started, so a second
                // request for it returns true at once.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * The default download neither overwrites nor autoplays, and has no PendingIntent.
     */
    @Override
    public final boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true whenever caching is on and the URL is cached, even with an empty path or a file
     * already gone. If the file is gone, the entry is unpinned and reset to READY at once, without
     * a DELETED broadcast. Otherwise the file is deleted by a background FileDeleteTask, whose
     * callback updates the entry and broadcasts DELETED or ERROR.
     */
    public final boolean delete(final String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (CacheSettings.isEnabled()) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);
                    if ((path != null) && (path.length() > 0)) {
                        File f = new File(path);
                        if (!f.exists()) {
                            cacheMap.setPinned(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                            return true;
                        }
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setPinned(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike delete, the file is deleted at once and the entry is reset to NONE, with its progress
     * set to the given value.
     */
    public final void clear(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.clear(url);
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Without a map, the shared empty item is returned instead of null.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Null-tolerant for both the set and the URL.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    @Override
    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean isFileCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final void setPinned(String url, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(url, pinned);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load started.
     * The map in use is not merged in that case. Otherwise the registered map is adopted and, if
     * mergeFiles is set, merged with the map in use. currentFile is updated last in both cases.
     */
    final void switchToFile(final String newFileName, final boolean mergeFiles) {
        AudioCacheMap startingMap = AudioCacheService.getMap(newFileName);
        if (startingMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.registerMap(newFileName, cacheMap);
            loadFile(newFileName);
        } else {
            startingMap.deleteListener = deleteListener;
            startingMap.statusCallback = statusCallback;
            //merge in the current cache if requested and it's a different map
            if (mergeFiles && (cacheMap != null) && (startingMap != cacheMap)) {
                startingMap.mergeFrom(cacheMap);
            }
            cacheMap = startingMap;
        }
        currentFile = newFileName;
    }

    /**
     * Every status change stamps lastChangeTime, which makes the next saveIfChanged write. Each
     * change is also broadcast as STATUS_CHANGE with the enum name and then forwarded to
     * statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(final String urlOrFile, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS, status.name());
            intent.putExtra(FILE, urlOrFile);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(urlOrFile, status);
            }
        }
    };

    /**
     * A second request for the name already loading is ignored. loadingFile is set before the
     * loader starts, so the receivers can match its reports.
     */
    final void loadFile(String newFileName) {
        if ((newFileName != null) && (newFileName.length() > 0) && !newFileName.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(FILENAME, newFileName);
            loadingFile = newFileName;
            startService(loader);
            if (newFileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * onUnbind returns true, so the system calls onRebind on later binds instead of onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later: hidden on the lock
     * screen, with no badge, lights or vibration. A null map, or the shared
     * AudioCacheMap.emptyMap, is replaced by a fresh map. Each receiver is registered once,
     * guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.solnorex.onepieceringtone.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solnorex.onepieceringtone.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solnorex.onepieceringtone.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // savingFile and loadingFile start idle once their receivers are listening.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast touches the fields being reset.
     * saveIfChanged must run before cacheMap is set to null, because it passes the map to
     * startSave, which registers it statically for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only the default low-memory handling runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Expects a non-null intent with an action. Save and load fall back to currentFile when no
     * file name is given. ONLY_IF_CHANGED skips the save when hasChanged is false.
     * START_NOT_STICKY keeps the system from recreating the service after a kill unless start
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.solnorex.onepieceringtone.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) &&
                (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Each download flag defaults to false, and a missing PendingIntent is passed as null.
            download(intent.getStringExtra(FROM_URI),
                    intent.getBooleanExtra(OVERWRITE, false),
                    intent.getBooleanExtra(AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(AUTOPLAY_INTENT));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            delete(intent.getStringExtra(FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Only the default handling runs when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
