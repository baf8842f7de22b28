package com.ralvevo.umer0116;

/**
 * Implemented by components that follow the audio cache.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }
}
