/*
 * Handles each intent in turn on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type extras. setSound opens the source, copies it into shared storage,
 * registers it with MediaStore and then makes it the default for that type. Any IOException or
 * RuntimeException along the way produces an ERROR broadcast with the exception text instead of
 * RINGTONE_SET, so each intent yields exactly one result broadcast.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an asset track, or a web track from its url, to the public folder of its sound type,
 * registers it in MediaStore and makes it the default sound of that type. The result
 * goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.solnorex.onepieceringtone.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.solnorex.onepieceringtone.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra, the sound is treated as a ringtone.
        int type = intent.getIntExtra("com.solnorex.onepieceringtone.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent("com.solnorex.onepieceringtone.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // A missing item also ends up here, as the NullPointerException thrown inside
            // setSound.
            result = new Intent("com.solnorex.onepieceringtone.SetRingtoneService.ERROR");
            result.putExtra("com.solnorex.onepieceringtone.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification, RingtoneManager.TYPE_ALL included, falls
        // through to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String name = new File(item.uri).getName();
        // A non-empty folder is prefixed to the asset path, so folder "audio" with uri "a.mp3"
        // opens "audio/a.mp3".
        InputStream in = item.isWebLink() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the extension alone and is null when the extension is not
        // recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // From Android 10 on, MediaStore names the file in the folder, and the copy is
            // written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The entry must exist before the copy, because the output stream is opened on its
            // uri.
            uri = insert(values);
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also returns false when the folder already exists, so its result is not
            // treated as a failure.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // On this branch the file is written first, and DATA points the new entry at it.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = insert(values);
        }
        // Runs last, after the copy and the MediaStore entry exist. If it throws, the file stays
        // registered but the ERROR broadcast is still sent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private Uri insert(ContentValues values) throws IOException {
        // A null uri from insert becomes an IOException, so it takes the same ERROR path as a
        // failed copy, with the values in the message.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams whether or not
     * the copy finished. Callers never close the streams themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
