package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * Receives the result of a {@link MetadataTask}. Both methods are called on the task's background
 * thread; the receiver posts any UI work itself.
 */
public interface MetadataCallback {
    void onMetadataReceived(RingtoneData data);

    /**
     * Called instead of onMetadataReceived when fetch throws; the two are never both called.
     */
    void onMetadataError(Exception e);
}
