package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * How a track is played: a file (asset or URL) or a live stream. The track type arrays hold the
 * names in lower case ("audio", "stream").
 */
public enum PlayerType {
    /**
     * The type arrays are parsed by upper-casing, so renaming a constant makes those entries
     * throw.
     */
    AUDIO,
    STREAM;

    public boolean isStream() {
        return this == STREAM;
    }
}
