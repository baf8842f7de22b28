package com.ralvevo.umer0116;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded and kept at PATH in the map of AUDIO_CACHE_FILENAME, and that file is written. It is
 * started with startForegroundService, so it stays in the foreground while it works. Every result
 * carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.ralvevo.umer0116.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.ralvevo.umer0116.AudioCacheUpdater.action.CANCEL";

    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralvevo.umer0116.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                map.load(this, filename);
            } catch (IOException e) {
                // A missing or unreadable file starts from the new, empty map.
            }
        }
        map.setPath(key, intent.getStringExtra("com.ralvevo.umer0116.extra.PATH"));
        map.setKeep(key, true);
        map.setState(key, CacheItem.State.DOWNLOADED);
        String result = AudioCacheSaver.save(this, map, filename, this.cancelled);
        Intent resultIntent = new Intent("com.ralvevo.umer0116.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
