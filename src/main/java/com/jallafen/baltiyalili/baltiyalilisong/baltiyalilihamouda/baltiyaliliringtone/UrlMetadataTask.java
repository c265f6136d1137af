/*
 * fetch opens the URL in a MediaMetadataRetriever with no extra request headers and reads its
 * fields through AssetMetadataTask.read.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata a file at a URL carries.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected RingtoneData fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        } finally {
            // Runs even when setDataSource or reading throws, so the retriever is always released.
            retriever.release();
        }
    }
}
