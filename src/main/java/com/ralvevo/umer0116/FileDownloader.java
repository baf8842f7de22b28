/*
 * Handles queued download requests one at a time on the worker thread. It checks the HTTP status
 * and then the content type before any byte is written, and it spaces out progress broadcasts by
 * elapsed time. The cancelled flag links onStartCommand on the main thread to the copy loop on the
 * worker thread.
 */
package com.ralvevo.umer0116;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread. It broadcasts DOWNLOADING, then
 * PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR; every result carries the start
 * intent's extras back. A failed or cancelled download leaves no partial file. CANCEL is acted on
 * in onStartCommand, so it reaches a download that is already running.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.ralvevo.umer0116.FileDownloader.action.CANCEL";

    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.ralvevo.umer0116.extra.TO_PATH"));
        // Sent before connecting, so listeners see DOWNLOADING even when the connection then
        // fails.
        broadcast(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.ralvevo.umer0116.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or more becomes an ERROR broadcast whose message reads, for
            // example, HTTP 404 Not Found.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg". The list entries must therefore be lowercase, and a missing type is
            // compared as the empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralvevo.umer0116.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // An unknown length of -1 is clamped to 0, so a TOTAL_BYTES of 0 means the size is
            // unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            // Starting one interval in the past lets the first chunk always report: at now = 100,
            // 100 - (-250) = 350, which is at least 250.
            long lastProgress = -PROGRESS_INTERVAL_MILLIS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // Cancel is checked before each read, so at most one more 16384-byte buffer is
                // written after it is set.
                while (!this.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // With chunks at 0, 100 and 260 ms, only the first and third send PROGRESS.
                    // The final count may go unsent, since DOWNLOADED follows.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(result("PROGRESS", intent).putExtra("com.ralvevo.umer0116.extra.PROGRESS_BYTES", done).putExtra("com.ralvevo.umer0116.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (this.cancelled) {
                file.delete();
                broadcast(result("CANCELLED", intent));
            } else {
                broadcast(result("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Status and type rejections happen before the file is opened, so in those cases this
            // deletes whatever already sat at TO_PATH.
            file.delete();
            broadcast(result("ERROR", intent).putExtra("com.ralvevo.umer0116.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(String result, Intent start) {
        Intent intent = new Intent("com.ralvevo.umer0116.FileDownloader.broadcast." + result);
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(start.getExtras());
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
