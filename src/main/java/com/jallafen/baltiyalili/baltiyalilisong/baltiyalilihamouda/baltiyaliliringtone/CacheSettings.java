package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Whether tracks are downloaded into the audio cache. This app always caches.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isEnabled() {
        // Constant, so a branch on a disabled cache never runs.
        return true;
    }
}
