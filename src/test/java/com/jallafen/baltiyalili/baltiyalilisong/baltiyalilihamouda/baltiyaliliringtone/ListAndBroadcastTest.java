package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The rules the screen's jobs rest on: the list shows every track and keeps its scroll position
 * across starts, and broadcasts sent from a service's worker thread reach the screen's matching
 * receivers on the main thread, and only while the screen is started.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAndBroadcastTest {
    /**
     * Ends with a dot. Action strings built from it must equal the ones the screen registers for,
     * or nothing is delivered.
     */
    private static final String PREFIX =
            "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.";
    private static final String NOT_LOADED = PREFIX + "Audio440432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPAND = PREFIX + "Audio440432.PlaylistManager.action.EXPAND";

    /** The list area of this screen size shows one and a half rows, so the list must scroll. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void listShowsEveryTrackAndKeepsItsScrollPosition() {
        AppHost host = new AppHost();
        host.app.getSharedPreferences("Audio440432", Context.MODE_PRIVATE).edit()
                .putInt("listIndex", 1).commit();
        Audio440432 activity = host.start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio440432_track_titles);
        for (String title : titles) {
            ArrayList<View> found = new ArrayList<>();
            list.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches case-insensitive substrings, so only exact titles are
            // kept. Otherwise a title contained in another would be counted twice.
            found.removeIf(view -> !title.contentEquals(((TextView) view).getText()));
            assertEquals(title, 1, found.size());
        }
        // With every title found exactly once, this also rules out extra rows.
        assertEquals(titles.length, list.getAdapter().getItemCount());

        // The saved row is scrolled to the top and is the first one wholly visible.
        assertTrue(list.getScrollY() > 0);
        assertEquals(1, activity.layoutManager.findFirstCompletelyVisibleItemPosition());

        // Scrolled to the end, the last row is the first wholly visible one; pausing saves it.
        list.fullScroll(View.FOCUS_DOWN);
        // fullScroll puts the last row at the top, so it is the first wholly visible one.
        assertEquals(titles.length - 1, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        // Only pausing is asserted to save the index. The value is read back from the same
        // preferences file.
        host.controller.pause();
        assertEquals(titles.length - 1, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void workerBroadcastsReachMatchingReceiversOnTheMainThreadWhileStarted() throws Exception {
        AppHost host = new AppHost();
        host.start();
        // The playlist manager's "not loaded" answer makes the screen ask it to expand the playlist.
        Intent other = new Intent(NOT_LOADED);
        other.addCategory("other");
        assertFalse(sendFromWorker(host, other));
        idleMain();
        assertNull(expandRequest(host));

        Intent notLoaded = new Intent(NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // A match returns true at once, but delivery is posted to the main looper. So nothing may
        // be started before idleMain().
        assertTrue(sendFromWorker(host, notLoaded));
        assertNull("delivered on the sender's thread", shadowOf(host.app).peekNextStartedService());
        idleMain();
        assertNotNull(expandRequest(host));

        // After stop the receivers must be gone. The send result is not asserted; only the absence
        // of an expand request after idling is.
        host.controller.pause().stop();
        host.drain();
        sendFromWorker(host, notLoaded);
        idleMain();
        assertNull(expandRequest(host));
    }

    private static boolean sendFromWorker(AppHost host, Intent intent) throws InterruptedException {
        // Array so the lambda can store the result. join() makes the worker's write visible here.
        boolean[] sent = new boolean[1];
        Thread worker = new Thread(() ->
                sent[0] = LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent));
        worker.start();
        worker.join();
        return sent[0];
    }

    private static void idleMain() {
        // Runs the tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next expand request the screen started, skipping other started intents. */
    private static Intent expandRequest(AppHost host) {
        Intent intent;
        // getNextStartedService consumes each intent. Every call empties the queue up to the first
        // expand request, dropping other started intents.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (EXPAND.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
