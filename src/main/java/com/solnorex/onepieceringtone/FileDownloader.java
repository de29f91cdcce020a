/*
 * Downloads a URL to a file, one request at a time on the IntentService worker thread, and reports
 * each stage through LocalBroadcastManager. Cancel intents are handled at once in onStartCommand
 * on the main thread: a cancel for the running download sets the shared volatile flags, while one
 * for another URI is stored in cancelRequests so onHandleIntent can skip that request when it is
 * dequeued. downloadFile resolves the destination, holds a Wi-Fi lock and hands the transfer to
 * Downloader with a ProgressListener that broadcasts progress and returns the cancel flag.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Timestamp of the request being handled, 0 if none was given; written on the worker thread
     * and read by onStartCommand to compare with cancel timestamps.
     */
    private volatile long timestamp;
    /**
     * URI of the current or most recent download, which cancel intents are matched against.
     */
    private volatile String fromUri;
    /**
     * Cleared at the start of each request and checked after downloadFile returns, so a cancel
     * yields CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Cancel requests for a uri that was not running, by uri: the cancel's timestamp.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Set in onCreate; all status broadcasts go through it, so only receivers in this process see
     * them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, replaced per download; cancels and onDestroy set its flag
     * directly.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a transfer still running on the worker thread also sees the
        // cancel.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_CANCELED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which request the broadcast
        // belongs to; FROM_URI is then set on top.
        if(originalIntent!=null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage,
            Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued too, but they were already acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel checks treat as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            // A download that was cancelled while it waited in the queue is not started.
            Long cancelTime = cancelRequests.remove(fromUri);
            // Example: a pending cancel at 100 skips a request stamped 90 but lets one stamped 120
            // run, since that was queued after the cancel; a 0 on either side always skips. The
            // entry is removed either way, so one cancel affects at most one queued request.
            if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

            // Checked before the result, so a download cancelled while finishing is still reported
            // as cancelled.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // A null result here means downloadFile has already broadcast the error.
            if (result != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent!=null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, result.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when the URI or destination is missing; FROM_URI in this broadcast may
            // itself be null.
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        // Guards direct calls; onHandleIntent has already checked both values.
        if (fromUri == null || toPath == null) return null;

        File destination = new File(toPath);
        if (destination.isDirectory()) {
            // The filename is guessed from the source URL and placed inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            destination = new File(destination, filename);
        }

        // An existing file is kept and returned as a success without a DOWNLOADING broadcast.
        if (!overwrite && destination.exists()) return destination;

        // The Wi-Fi lock keeps the radio on for the length of the transfer.
        final WifiManager.WifiLock wifiLock =
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                // DOWNLOADING carries the resolved absolute destination, before any bytes arrive.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent!=null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, destination.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);

                // Stored in the field before the transfer starts, so a cancel arriving in
                // onStartCommand can reach it.
                listener = new ProgressListener(fromUri, new Intent(intent));
                Downloader.download(fromUri, destination, acceptHeader,
                        unacceptableMimeTypes, listener);
                return destination;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message is forwarded to receivers and the method falls through to
                // return null.
                broadcastError(fromUri, e.getMessage(), intent);
            }
        } finally {
            // Runs on every exit, including exceptions, so the lock is never left held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a cancel takes effect even while the worker
        // is busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                final boolean timestampOk = (timestamp == 0 || this.timestamp == 0 ||
                        timestamp >= this.timestamp);
                // A null URI cancels whatever is running; an empty URI cancels nothing and is not
                // stored.
                if (fromUri == null ||
                    (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                } else if (fromUri.length() > 0) {
                    // A later cancel for the same URI overwrites the stored timestamp.
                    cancelRequests.put(fromUri, timestamp);
                }
            }
        }
        // Cancel intents are also passed on here, so they are queued for onHandleIntent like any
        // request, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and hands the cancel flag back to
     * Downloader.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, so earlier PROGRESS broadcasts report a total of
         * 0.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast once cancelled; the flag is returned either way.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent!=null) broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB, while 10 MiB
            // gives 0.5 MiB and so 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Cancel intents carry FROM_URI and an optional TIMESTAMP.
     */
    public final static String ACTION_CANCEL = "com.solnorex.onepieceringtone.FileDownloader.action.CANCEL";

    /**
     * Request extras read by onHandleIntent; OVERWRITE defaults to true.
     */
    public static final String EXTRA_FROM_URI = "com.solnorex.onepieceringtone.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.solnorex.onepieceringtone.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.solnorex.onepieceringtone.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.solnorex.onepieceringtone.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solnorex.onepieceringtone.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.solnorex.onepieceringtone.extra.OVERWRITE";

    /**
     * Extras on PROGRESS broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.solnorex.onepieceringtone.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.solnorex.onepieceringtone.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.solnorex.onepieceringtone.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT, the request's extras and FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.solnorex.onepieceringtone.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.solnorex.onepieceringtone.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.solnorex.onepieceringtone.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELED = "com.solnorex.onepieceringtone.FileDownloader.broadcast.CANCELLED";

}
