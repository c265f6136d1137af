/*
 * Downloads run one at a time on the IntentService worker, while onStartCommand runs first on the
 * main thread and records each URI in queued, or in cancelled when a CANCEL arrives for a queued
 * URI. The worker checks cancelled before it starts a download and again before writing each
 * chunk, so a cancel takes effect between reads. Every outcome becomes a local broadcast built by
 * broadcastIntent, carrying all of the request's extras so receivers can tell which URI and path
 * it concerns. Both sets are concurrent because the main thread and the worker use them at the
 * same time.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra FROM_URI to extra TO_PATH, one request after another. The file is written under
 * a temporary name and renamed when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR, each echoing the request's extras. A CANCEL request for a URI stops its
 * running or queued download at once.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs whose download request has not finished yet; a cancel is only recorded for URIs held
     * here.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * URIs to stop, written from the main thread and read by the worker between chunks.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, on the main thread, because the worker is busy with the download to cancel.
        String uri = intent.getStringExtra(PREFIX + ".extra.FROM_URI");
        // A cancel for a URI that is not queued is dropped, so it cannot stop a later request for
        // the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (queued.contains(uri)) {
                cancelled.add(uri);
            }
        } else {
            queued.add(uri);
        }
        // Hands the intent to the worker queue; the bookkeeping above has to come first, because
        // the worker can pick the intent up as soon as it is queued.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel intents reach the worker too but carry no work; their effect already happened
            // in onStartCommand.
            return;
        }
        String uri = intent.getStringExtra(PREFIX + ".extra.FROM_URI");
        try {
            download(intent, uri);
        } finally {
            // Both marks are cleared whatever the outcome, so a later request for the same URI
            // starts without a stale cancel.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri) {
        File target = new File(request.getStringExtra(PREFIX + ".extra.TO_PATH"));
        // Cancelled while still waiting in the queue, so nothing is fetched.
        if (cancelled.contains(uri)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is true, and in that
        // case no connection is opened.
        if (target.exists() && !request.getBooleanExtra(PREFIX + ".extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        // Bytes go to a sibling with ".part" appended, so a half-written file never sits at the
        // target path; for target song.mp3 the temporary file is song.mp3.part.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + ".extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; a 404, for example, is reported as "HTTP
            // 404", the server's message, and the URI.
            if (code < 200 || code >= 300) {
                broadcast(request, "ERROR", "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast(request, "ERROR", "Unacceptable content type " + contentType + ": " + uri);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and receivers then get -1
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the write, so the chunk read after a cancel is discarded
                    // rather than written.
                    if (cancelled.contains(uri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // Throttles progress to at most one broadcast per 500 ms of uptime, however
                    // small the chunks are.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(request, "PROGRESS");
                        progress.putExtra(PREFIX + ".extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + ".extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The streams are closed by this point, so the partial file can be deleted or renamed.
            if (wasCancelled) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
            } else if (temp.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                temp.delete();
                broadcast(request, "ERROR", "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // Network and file failures remove the partial file and report the exception text as
            // ERROR_MESSAGE.
            temp.delete();
            broadcast(request, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String result) {
        // The action names the outcome, e.g. PREFIX + ".FileDownloader.broadcast.DOWNLOADED", so a
        // receiver can filter for just the results it wants.
        Intent intent = new Intent(PREFIX + ".FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent intent = broadcastIntent(request, result);
        if (errorMessage != null) {
            intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
