/*
 * For each start intent it goes to the foreground and takes the registered map for
 * AUDIO_CACHE_FILENAME, or else loads it from disk. It marks KEY as downloaded and pinned with
 * PATH's file name, saves the map back, and broadcasts SAVED or ERROR with the request's extras.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = url, PATH = file) as pinned and downloaded in
 * the cache file AUDIO_CACHE_FILENAME, which is not the cache service's current one. The
 * broadcast carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground.
        startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        String fileName = intent.getStringExtra("com.solnorex.onepieceringtone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solnorex.onepieceringtone.extra.KEY");
        String path = intent.getStringExtra("com.solnorex.onepieceringtone.extra.PATH");
        String action;
        try {
            // A map still registered for that file is kept up to date too.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the name is kept because getPath joins it with the cache directory; a PATH of
            // ".../audio/x_a.mp3" is stored as "x_a.mp3".
            map.setPath(key, new File(path).getName());
            map.setPinned(key, true);
            // Through setStatus, a registered map with a status callback is told of the change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written only after all three fields are set, so the file never holds a
            // half-recorded download.
            map.save(this, fileName);
            action = "com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.solnorex.onepieceringtone.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
