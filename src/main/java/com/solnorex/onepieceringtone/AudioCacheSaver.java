/*
 * For each start intent it goes to the foreground with a bare download-done notification and finds
 * the map AudioCacheService holds for FILENAME. It writes that map with AudioCacheMap.save and
 * reports SAVED or ERROR as a local broadcast carrying the request's extras.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground.
        startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        String fileName = intent.getStringExtra("com.solnorex.onepieceringtone.extra.FILENAME");
        // Only a map already registered can be saved; this never loads one from disk.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR stands until the save succeeds, so a missing map and a failed write report the
        // same action.
        String action = "com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.solnorex.onepieceringtone.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
