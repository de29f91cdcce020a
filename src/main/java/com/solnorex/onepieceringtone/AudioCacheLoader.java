/*
 * Runs once per start intent: reads the named file with AudioCacheMap.load, registers the map,
 * then reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from the app's private file and registers it with AudioCacheService under the
 * file's name. The broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solnorex.onepieceringtone.extra.FILENAME");
        String action;
        try {
            // The map is registered only when the whole file was read.
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
            action = "com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.solnorex.onepieceringtone.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras lets a receiver tell which file the result is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
