package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Metadata of a track: a stream's status figures from its server, or the description a file
 * carries. {@link #none()} stands for "no metadata".
 */
public class RingtoneData {
    /**
     * none() always returns this one instance, whose description is "".
     */
    private static final RingtoneData NONE = new RingtoneData("");

    private final String description;
    /**
     * These figures stay 0 unless a parser fills them; file metadata has no listener counts.
     */
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    RingtoneData(String description) {
        this.description = description;
    }

    public static RingtoneData none() {
        return NONE;
    }

    /**
     * The song title of a stream or the title a file carries; "" when there is none.
     */
    public String getDescription() {
        return description;
    }
}
