/*
 * Loading runs off the main thread: IntentService hands each queued request in turn to one worker
 * thread. The outcome reaches others only through the local broadcast, whose action suffix names
 * it.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files, registers the map with
 * AudioCacheService under that name and answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        String result;
        // A fresh map with no delete callback. It is registered only after the whole file has been
        // read, so a file that fails part way leaves no half-filled map behind.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            map.read(in);
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers, among others, a stored state name that CacheState.valueOf
            // does not know.
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + ".extra.FILENAME", fileName);
        // The flag is passed through untouched, and is false when the request lacked it.
        broadcast.putExtra(PREFIX + ".extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + ".extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
