package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata an asset file carries, through its file descriptor, and closes the
 * descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected RingtoneData fetch(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } finally {
            // Both run whether the read succeeds or throws, so the descriptor is always closed
            // here and the caller must not use it afterwards.
            retriever.release();
            afd.close();
        }
    }

    /**
     * A file with no title of its own has no metadata to show: {@link RingtoneData#none()}.
     * Otherwise its title becomes the description, with its bitrate in kbit/s.
     */
    static RingtoneData read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null) || (title.length() == 0)) {
            return RingtoneData.none();
        }
        RingtoneData data = new RingtoneData(title);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The key is in bit/s: "128000" becomes 128. A non-numeric value throws
            // NumberFormatException out of read.
            data.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return data;
    }
}
