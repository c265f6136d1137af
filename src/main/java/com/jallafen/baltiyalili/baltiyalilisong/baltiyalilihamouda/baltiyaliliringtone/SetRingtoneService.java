/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * track, an optional asset folder and a RingtoneManager type from the extras, copies the asset
 * into the public folder that getDirectoryName picks, registers the copy in the media store with a
 * MIME type from getMimeType, then makes it the default. Every outcome goes out through broadcast,
 * directly or via sendError.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the track's asset
 * into the shared storage folder for that kind of sound, registers the copy with the media store
 * as that kind and sets it as the default of the RingtoneManager type. Reports RINGTONE_SET or
 * ERROR (with a reason) through a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String EXTRA_REASON = PREFIX + "REASON";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Only tracks shipped in the assets have a file to copy; nothing is downloaded here.
        if (!audioItem.isAsset()) {
            sendError(getString(R.string.unable_to_set_not_asset));
            return;
        }
        String assetPath = audioItem.url;
        // A non-empty folder is put in front of the asset path, e.g. folder "tones" and url
        // "bells.wav" open the asset "tones/bells.wav".
        if ((folder != null) && !"".equals(folder)) {
            assetPath = folder + "/" + audioItem.url;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // When the folder cannot be made, opening the target file in copy throws
            // FileNotFoundException, which the catch below reports as an error.
            dir.mkdirs();
            // The copy is named after the url's last path segment, e.g. url "sub/bells.wav" gives
            // "bells.wav"; an existing file of that name is overwritten.
            File file = new File(dir, new File(audioItem.url).getName());
            copy(getAssets().open(assetPath), file);
            String path = file.getAbsolutePath();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(path));
            // For the three known types exactly one flag is true; any other type value leaves all
            // three false while the file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier entry for the same file is replaced rather than duplicated.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // insert returns null when the provider does not add the row; the current default is
            // then left unchanged.
            if (uri == null) {
                sendError(getString(R.string.unable_to_register_sound));
                return;
            }
            // This writes a system setting, so a missing write-settings permission surfaces as the
            // SecurityException caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            sendError(e.toString());
        }
    }

    /**
     * Types other than notification and alarm, TYPE_RINGTONE included, use the ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased, e.g. "/sdcard/Ringtones/Bells.WAV"
        // gives "wav"; a path without a dot gives an empty extension.
        String extension = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Closes the output before the input, and both even when reading or writing throws; the caller
     * hands over the open input stream.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void sendError(String reason) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_REASON, reason);
        broadcast(intent);
    }

    // Local broadcasts carry the default category that Audio440432's receiver filter asks for.
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
