/*
 * Handles each queued load request in turn on the worker thread and answers it with one local
 * broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The cancelled flag is
 * written by onStartCommand on the main thread and read by onHandleIntent.
 */
package com.ralvevo.umer0116;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap on its worker thread and registers it with
 * AudioCacheService.putCache. Every result carries FILENAME and MERGE_AND_DELETE back. CANCEL is
 * acted on in onStartCommand, so it reaches a load that is already running.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_CANCEL = "com.ralvevo.umer0116.AudioCacheLoader.action.CANCEL";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
        String result = "LOADED";
        try {
            if (filename == null || filename.length() == 0) {
                throw new IOException("No cache file named");
            }
            // With no delete listener, items that trim drops past the capacity during load have
            // their files deleted without any callback.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.load(this, filename);
            // Checked only after the whole file has been read, so a cancel that arrives during the
            // read still discards the map instead of registering it.
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must stay ahead of the
            // general one, or a missing file would report ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.ralvevo.umer0116.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
        resultIntent.putExtra("com.ralvevo.umer0116.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ralvevo.umer0116.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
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
