package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** "Track info" from a row's context menu, against a SHOUTcast status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The status page's body is a comma list: 3 current listeners, 1 online, 7 peak, 50 maximum, 5
     * total, 128 kbps bitrate, and everything after the sixth comma, commas included, as the song:
     * "Artist - Song, Live".
     */
    private static final String PAGE = "<html><body>3,1,7,50,5,128,Artist - Song, Live</body></html>";
    /**
     * The server's handler runs on its own thread, so the list is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Count one, so it only marks that the first reply has been sent.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Written by the test thread and read by the server thread, hence volatile; they default to a
     * 200 answer with PAGE.
     */
    private volatile int status = 200;
    private volatile String body = PAGE;
    /**
     * When set, the handler holds every reply until it is counted down, or for at most ten
     * seconds.
     */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private AppHost host;
    private Audio440432 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body is sent with any status, so failure cases still get a full page.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            answered.countDown();
        });
        server.start();
        host = new AppHost();
        activity = host.start();
    }

    @After
    public void tearDown() {
        if (gate != null) {
            // Releases a held reply, so the handler thread is not left waiting after the test.
            gate.countDown();
        }
        server.stop(0);
    }

    private String streamUrl() {
        // The screen does not fetch this path itself; streamTrackShowsTheServerStatus shows it
        // asks the same host for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void loadStreamPlaylist(String description) {
        loadPlaylist(streamUrl(), "stream", description);
    }

    /** Hands the screen a playlist of one track as the playlist manager does on a load. */
    private void loadPlaylist(String url, String type, String description) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/list", "Tracks");
        // One track, always titled Radio, whose type string decides whether the screen treats it
        // as a stream.
        builder.addTracks(new String[]{url}, new String[]{"Radio"},
                new String[]{description}, new String[]{type});
        // The manager's current playlist is set first, so the screen finds it when the
        // PLAYLIST_LOADED broadcast arrives.
        Audio440432_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.drain();
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void chooseTrackInfo(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The track rows sit inside the recycler's first child.
        assertTrue(((ViewGroup) list.getChildAt(0)).getChildAt(position).performLongClick());
        host.drain();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu entry is found by its label, so its place in the list does not
            // matter.
            if (label.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the latest dialog only if it is showing and holds the info layout; a progress or
        // context-menu dialog, or none, gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean progressShown() {
        // Looks through every dialog shown during the test, so this stays true after the progress
        // dialog has gone.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionOnly() {
        chooseTrackInfo(0);
        host.drain();
        // Even a bundled track briefly shows the progress dialog before its info.
        assertTrue(progressShown());
        Dialog info = infoDialog();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A rising two-note chime", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        // With no server status, the SHOUTcast heading is removed as well as its text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void streamTrackShowsTheServerStatus() {
        loadStreamPlaylist("Talk and music");
        chooseTrackInfo(0);
        host.drain();
        // The fetch goes to /7.html on the stream's host and port, not to the stream path.
        assertEquals(Collections.singletonList("/7.html"), requests);
        Dialog info = infoDialog();
        // The track title, a blank line, then the song named by the server.
        assertEquals("Radio\n\nArtist - Song, Live", text(info, R.id.title_text));
        // Listeners shows current of total, here 3 of 5, and the bitrate gets a kbps unit.
        assertEquals("Stream is online\nListeners: 3 of 5\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("Talk and music", text(info, R.id.description_text));
    }

    @Test
    public void fileUrlTrackShowsItsEmbeddedTitle() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Robolectric's retriever answers from this table for the URL, giving the embedded title
        // shown in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded");
        loadPlaylist(url, "audio", "");
        chooseTrackInfo(0);
        host.drain();
        assertEquals("Radio\n\nEmbedded", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void failedServerToastsThenTheSameUrlShowsBasicInfoWithoutFetching() {
        status = 500;
        loadStreamPlaylist("Talk");
        chooseTrackInfo(0);
        host.drain();
        // A 500 answer gives a toast and no info dialog.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());

        chooseTrackInfo(0);
        host.drain();
        // Still one request: the second choice of the same URL does not fetch again and shows only
        // the basic info.
        assertEquals(1, requests.size());
        Dialog info = infoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // Holds the server's reply, so the progress dialog is still up when it is cancelled.
        gate = new CountDownLatch(1);
        loadStreamPlaylist("Talk");
        chooseTrackInfo(0);
        host.drain();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        gate.countDown();
        // Waits until the held reply has really been sent, so the draining that follows sees the
        // finished fetch.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        host.drain();
        assertFalse(progress.isShowing());
        assertNull(infoDialog());
        // After a cancel, neither an info dialog nor an error toast may appear.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recreatingBringsTheInfoDialogBackAtItsScroll() {
        StringBuilder longText = new StringBuilder();
        // Eighty lines make the description tall enough to scroll by 120 pixels.
        for (int i = 0; i < 80; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        loadStreamPlaylist(longText.toString());
        chooseTrackInfo(0);
        host.drain();
        infoDialog().findViewById(R.id.scrollview).scrollTo(0, 120);
        assertEquals(120, infoDialog().findViewById(R.id.scrollview).getScrollY());
        host.controller.recreate();
        activity = host.controller.get();
        host.drain();
        Dialog info = infoDialog();
        assertTrue(text(info, R.id.description_text).startsWith("Line 0"));
        // The recreated screen must show the dialog again at the same scroll position.
        assertEquals(120, info.findViewById(R.id.scrollview).getScrollY());
    }

    /** Runs the stream task on url and gives what its callback received. */
    private static Object fetch(String url) throws Exception {
        // A one-element array lets the anonymous callback hand back either the data or the error
        // it was given.
        final Object[] result = new Object[1];
        StreamMetadataTask task = new StreamMetadataTask(new MetadataCallback() {
            @Override
            public void onMetadataReceived(RingtoneData data) {
                result[0] = data;
            }

            @Override
            public void onMetadataError(Exception e) {
                result[0] = e;
            }
        });
        task.execute(url);
        // Waits at most ten seconds for the task, failing the test with a timeout if it takes
        // longer.
        task.get(10, TimeUnit.SECONDS);
        return result[0];
    }

    @Test
    public void statusPageParsingAndItsErrors() throws Exception {
        RingtoneData data = (RingtoneData) fetch(streamUrl());
        assertEquals("Artist - Song, Live", data.getDescription());
        assertEquals(3, data.currentListeners);
        assertEquals(1, data.online);
        assertEquals(7, data.peakListeners);
        assertEquals(50, data.maxListeners);
        assertEquals(5, data.totalListeners);
        assertEquals(128, data.bitrate);

        // Only four fields, fewer than the page needs, so the callback gets an error.
        body = "<html><body>3,1,7,50</body></html>";
        assertTrue(fetch(streamUrl()) instanceof Exception);
        // A non-numeric online field must also end in an error.
        body = "<html><body>3,x,7,50,5,128,Song</body></html>";
        assertTrue(fetch(streamUrl()) instanceof Exception);
        body = PAGE;
        // A 404 fails even though the body is a good page.
        status = 404;
        assertTrue(fetch(streamUrl()) instanceof Exception);

        int closedPort;
        // Binds a free local port and closes it at once, so connecting to it afterwards is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(fetch("http://127.0.0.1:" + closedPort + "/stream") instanceof Exception);
    }
}
