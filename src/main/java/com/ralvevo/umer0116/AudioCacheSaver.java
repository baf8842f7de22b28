package com.ralvevo.umer0116;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that cache file on its worker thread. It is
 * started with startForegroundService, so it stays in the foreground while it works. CANCEL is
 * acted on in onStartCommand, so it reaches a save that is already running.
 */
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_CANCEL = "com.ralvevo.umer0116.AudioCacheSaver.action.CANCEL";

    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache worker started with startForegroundService in the foreground on the
     * audio_cache channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build());
    }

    /**
     * Writes map to the cache file unless the worker was cancelled, and gives the result's name:
     * SAVED, CANCELLED or ERROR.
     */
    static String save(Context context, AudioCacheMap map, String filename, boolean cancelled) {
        if (cancelled) {
            return "CANCELLED";
        }
        try {
            map.save(context, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = map == null ? "ERROR" : save(this, map, filename, this.cancelled);
        Intent resultIntent = new Intent("com.ralvevo.umer0116.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
