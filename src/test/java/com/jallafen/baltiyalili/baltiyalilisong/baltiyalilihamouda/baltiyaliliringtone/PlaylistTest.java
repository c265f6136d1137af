/*
 * Tests Playlist on its own, without a screen. build makes a given number of tracks with chosen
 * repeat and shuffle modes; check and completed set the current index, move once, then compare the
 * returned flag and the new index. The other tests check several rules. A shuffle order must be a
 * permutation that advance and previous follow. A PlaylistFile written to app storage must read
 * back into an equal Playlist. A missing file and a truncated file must fail in different ways.
 * Index bounds and matching must hold, and a cancelled builder must add nothing.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Values follow the index: "track<i>.ogg" and "Track <i>". Only index 0 has type "stream",
     * which the round-trip test expects to read back as PlayerType.STREAM.
     */
    private static Playlist build(int count, Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
            titles[i] = "Track " + i;
            descriptions[i] = "Description " + i;
            types[i] = i == 0 ? "stream" : "audio";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        return builder.addTracks(files, titles, descriptions, types).build();
    }

    /**
     * move true calls advance with MANUAL and false calls previous. expected is the returned flag
     * and to is the index afterwards; e.g. check(off, 2, true, false, 2) means repeat OFF at the
     * last track refuses to move.
     */
    private static void check(Playlist playlist, int from, boolean move, boolean expected, int to) {
        playlist.setCurrentIndex(from);
        assertEquals(expected, move ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous());
        assertEquals(to, playlist.getCurrentIndex());
    }

    /**
     * Under ONE_TRACK a completed track repeats, so completed(one, 2, true, 2) succeeds, while the
     * manual check(one, 2, true, false, 2) does not move.
     */
    private static void completed(Playlist playlist, int from, boolean expected, int to) {
        playlist.setCurrentIndex(from);
        assertEquals(expected, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(to, playlist.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist off = build(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        check(off, 0, false, false, 0);
        check(off, 1, false, true, 0);
        check(off, 1, true, true, 2);
        check(off, 2, true, false, 2);
        completed(off, 2, false, 2);
        completed(off, 0, true, 1);
        // From -1, meaning no current track, a manual advance goes to the first item.
        check(off, -1, true, true, 0);

        Playlist one = build(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        completed(one, 2, true, 2);
        completed(one, 0, true, 0);
        check(one, 0, false, false, 0);
        check(one, 2, true, false, 2);
        check(one, 1, true, true, 2);

        Playlist all = build(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: forward from 2 to 0 and back from 0 to 2.
        check(all, 2, true, true, 0);
        completed(all, 2, true, 0);
        check(all, 0, false, true, 2);
        check(all, 1, false, true, 0);
    }

    @Test
    public void shuffleModeFollowsAPermutationOfTheItems() {
        Playlist playlist = build(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // shuffle is called explicitly here; a sorted copy equal to 0..5 proves each index appears
        // exactly once.
        playlist.shuffle();
        ArrayList<Integer> order = new ArrayList<>(playlist.shuffledItems);
        ArrayList<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        // Starting at order[0], each manual advance must step to the next shuffled entry, not to
        // index plus one.
        playlist.setCurrentIndex(order.get(0));
        for (int i = 1; i < order.size(); i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
        }
        // At the end of the shuffled order with repeat OFF, completion returns false and keeps the
        // index. previous then goes back one shuffled step, to order[4].
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(order.get(5).intValue(), playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(order.get(4).intValue(), playlist.getCurrentIndex());

        // With repeatMode switched to ALL_TRACKS, completion at the end of the shuffled order
        // wraps to order[0].
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order.get(5));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTripsThroughARealFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = build(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // Each field gets a distinct non-default value so the round trip checks that every one is
        // written and read; the accented album checks that non-ASCII text survives.
        playlist.folder = "tracks";
        playlist.basePath = "base";
        playlist.author = "Author";
        playlist.description = "About";
        playlist.artwork = "art.png";
        playlist.ownerClass = "Owner";
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
        playlist.items.get(1).album = "Album \u00e9";
        playlist.items.get(1).artist = "Artist";
        playlist.items.get(1).year = "2001";
        playlist.setCurrentIndex(1);

        // Taken before writing, so the file's timestamp must fall between this value and the time
        // of reading, which places it at write time.
        long before = System.currentTimeMillis();
        // Written to the app's private files under the same name that read is given below.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio440432_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "Audio440432_playlist.json");
        assertEquals(Playlist.PlaylistFile.State.COMPLETE, file.state);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());

        Playlist read = new Playlist(file, context, (byte) 0);
        assertEquals("list", read.id);
        assertEquals("List", read.title);
        assertEquals("tracks", read.folder);
        assertEquals("base", read.basePath);
        assertEquals("Author", read.author);
        assertEquals("About", read.description);
        assertEquals("art.png", read.artwork);
        assertEquals("Owner", read.ownerClass);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, read.source);
        assertEquals(Playlist.PlaylistBuilder.SourceType.RESOURCES, read.sourceType);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // Compared with equals, so this holds only if AudioItem equality covers the album, artist
        // and year set above.
        assertEquals(playlist.items, read.items);
        assertEquals(PlayerType.STREAM, read.items.get(0).playerType);
        // The read playlist must keep the shuffled order that was written, and the current index
        // 1.
        assertEquals(playlist.shuffledItems, read.shuffledItems);
        assertEquals(1, read.getCurrentIndex());

        // A saves the item in its instance state
        Parcel parcel = Parcel.obtain();
        read.items.get(1).writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing leaves the position at the end, where
        // createFromParcel would find no data.
        parcel.setDataPosition(0);
        assertEquals(playlist.items.get(1), AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void readingAMissingOrBrokenFileFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException rather than setting a state; fail is
            // reached only if nothing is thrown.
            new Playlist.PlaylistFile().read(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON stops inside the array, so read returns normally but marks the state
            // FAILED.
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "broken.json");
        assertEquals(Playlist.PlaylistFile.State.FAILED, file.state);
    }

    @Test
    public void indexChecksAndMatching() {
        Playlist playlist = build(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track: its index is -1 and getCurrentItem is null.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isValidIndex(-1));
        // Valid indexes run from 0 to size minus 1, so with two items 2 is out of range.
        assertFalse(playlist.isValidIndex(2));
        assertTrue(playlist.isValidIndex(1));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(2));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        // An out-of-range index does not keep the old value 1 or clamp; it leaves -1.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());

        // An empty playlist with id "list" matches, while null and one with id "other" but the
        // same title do not, so item count and title play no part here.
        assertTrue(playlist.matches(build(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.matches(new Playlist.PlaylistBuilder("other", "List").build()));
    }

    @Test
    public void cancelledBuilderStopsAddingTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        // After cancel, addTracks adds nothing and build still returns an empty playlist.
        builder.cancel();
        String[] one = {"a"};
        Playlist playlist = builder.addTracks(one, one, one, new String[]{"audio"}).build();
        assertTrue(builder.isCancelled());
        assertEquals(0, playlist.size());
    }
}
