package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * One entry of an AudioCacheMap. filePath is the cache key, the file's name inside the cache
 * folder; inUse is the cached flag (true while the downloaded file is the one to play).
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    public String filePath;
    public boolean inUse;
    public int progress;
    public int position;

    /**
     * Returns a new item on each call, with state NONE and no file, so callers can change it
     * without sharing it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
