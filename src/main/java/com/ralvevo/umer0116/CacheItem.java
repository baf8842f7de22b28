package com.ralvevo.umer0116;

/**
 * One cached uri: where its file lives, how large it is, how far its download got and whether it
 * is kept on disk.
 */
public class CacheItem {
    public enum State {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public final String uri;
    public String path = "";
    public int size;
    public State state = State.READY;
    public boolean keep;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The item for no uri, which getItem gives when nothing is there.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
