/*
 * A read-only content provider that serves files packed in the app's assets, addressed by the URI
 * path with its leading slash removed. Opens return a descriptor straight into the asset, and
 * query answers with a single-row cursor naming the file. Every URI reports the same MIME type,
 * and insert, update, delete and openFile do nothing.
 */
package com.solnorex.onepieceringtone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate; every open and query reads assets through it.
     */
    private AssetManager assets;

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports this type, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Formats the string resource with the URI as its argument, using the application singleton
     * rather than this provider's context.
     */
    private static String errorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {

        // Drops the leading slash, so a path of "/tones/a.mp3" becomes the asset path
        // "tones/a.mp3".
        String assetPath = uri.getPath().substring(1);
        if (assetPath == null) {
            throw new FileNotFoundException(errorMessage(uri));
        }
        try {
            // Any IOException from opening the asset is reported as FileNotFoundException with the
            // formatted message.
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(errorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Opens are served by openAssetFile and openTypedAssetFile, not by this method.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
            Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are ignored.
        String assetPath = uri.getPath().substring(1);
        if (assetPath == null) {
            throw new FileNotFoundException(errorMessage(uri));
        }
        try {
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(errorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        String assetPath = uri.getPath().substring(1);

        // Stays 0 if the asset cannot be opened, and a 0 length drops the SIZE column below.
        long length = 0;
        if (assetPath != null) {
            try {
                AssetFileDescriptor fd = assets.openFd(assetPath);
                if (fd != null) {
                    length = fd.getLength();
                    // The descriptor is opened only to read its length and is closed at once;
                    // close failures are ignored.
                    try { fd.close(); } catch (IOException ignore) {}
                }
            } catch (IOException ignore) {}
        }

        // For a 4096-byte asset "tones/a.mp3" the row is {"a.mp3", 4096, "image/jpeg", "a.mp3"}; a
        // missing or empty asset gets the same row without the SIZE column.
        String [] columns = length == 0 ?
                new String [] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Audio.Media.DATA} :
                new String [] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(length == 0 ?
                new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} :
                new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Nothing is writable, so no rows are ever reported as changed.
        return 0;
    }
}
