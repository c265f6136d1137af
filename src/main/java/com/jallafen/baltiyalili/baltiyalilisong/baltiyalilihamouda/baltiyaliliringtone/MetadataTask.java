package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.os.AsyncTask;

/**
 * Reads one item's metadata in the background and hands it to the callback from there. A task
 * that was cancelled calls no callback.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, RingtoneData> {
    private final MetadataCallback callback;

    protected MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    protected abstract RingtoneData fetch(Params source) throws Exception;

    @Override
    protected RingtoneData doInBackground(Params... sources) {
        RingtoneData data = null;
        try {
            // Only the first source is read.
            data = fetch(sources[0]);
        } catch (Exception e) {
            // Cancellation is checked after fetch, so a task cancelled while fetching reports
            // nothing.
            if (!isCancelled()) {
                callback.onMetadataError(e);
            }
            return null;
        }
        if (!isCancelled()) {
            callback.onMetadataReceived(data);
        }
        // Null after an error.
        return data;
    }
}
