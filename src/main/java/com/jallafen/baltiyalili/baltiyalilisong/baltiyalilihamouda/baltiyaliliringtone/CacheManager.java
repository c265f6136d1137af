package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers to the screens: entry state, cached flag, local
 * path, download and delete, all keyed by the track URL.
 */
public interface CacheManager {
    void setProgress(String id, int percentComplete);

    void setState(String id, CacheItem.CacheState state);

    CacheItem getItem(String id);

    boolean isPresent(String id);

    boolean isCached(String id);

    String getLocalPath(String id);

    void setMarked(String id, boolean isMarked);

    boolean download(String id, boolean overwrite, boolean playOnDownload, PendingIntent autoplayIntent);

    boolean download(String id);

    boolean delete(String id);

    interface StatusListener {
        /**
         * Receives each change of an entry's state, keyed by the track URL like the other methods.
         */
        void onStatusChanged(String id, CacheItem.CacheState newStatus);
    }
}
