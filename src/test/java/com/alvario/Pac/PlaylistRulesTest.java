/*
 * Checks the Playlist rules without any screen or service. It covers how moveToNext and
 * moveToPrevious pick the current index under each repeat and shuffle mode, and how Serializer
 * writes a list and reads it back into an equal Playlist. It also covers when Expander builds
 * nothing. threeTracks supplies the shared fixture, a three-item list built from parallel arrays.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds from four parallel arrays with one entry per track; the serializer test expects the
     * id's part before the slash back as the asset folder.
     */
    private static Playlist threeTracks() {
        Playlist.Expander expander = new Playlist.Expander("Audio114841/list", "List");
        return expander.expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "FILE_URL", "LIVE_STREAM"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // With OFF at index 2, the last of three, a track's end has nowhere to go.
        assertFalse("OFF stops after the last track", playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK answers true for a track's end but keeps index 2, so the same track plays
        // again.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK repeats at a track's end", 2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns 2 into 0, and moveToPrevious then turns 0 back into 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("ALL_TRACKS wraps", 0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals("and wraps back", 2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        // 7 is outside 0 to 2, so the index stays at 0.
        playlist.setCurrentIndex(7);
        assertEquals("an invalid index is ignored", 0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        // In shuffle mode, moves follow shuffleOrder rather than the index. 2 is first in the
        // order 2, 0, 1, so next gives 0 and then 1. From 1, the end of the order, repeat OFF
        // makes it return false.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        playlist.shuffle();
        // A fresh shuffle must stay a permutation of 0, 1 and 2; sorting makes the check
        // independent of the random order.
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void savedFormKeepsTheListAndRejectsOtherFiles() throws IOException {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        playlist.setCurrentIndex(1);
        // A changed field on one item checks that per-item data survives the round trip, not only
        // the defaults.
        playlist.items.get(0).remixInfo = "Club";
        // Mode 0 is private mode, writing into the app's files directory, where read finds the
        // file by name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("saved.json", 0))) {
            new Playlist.Serializer(playlist).write(out);
        }
        Playlist.Serializer reader = new Playlist.Serializer();
        reader.read(app, "saved.json");
        // The Playlist is rebuilt from what the reader holds, so the read must come first.
        Playlist loaded = new Playlist(reader, app);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.timestamp, reader.timestamp);
        assertEquals(Arrays.asList(1, 2, 0), loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio114841", loaded.assetFolder);

        try {
            // A missing file is reported as FileNotFoundException.
            new Playlist.Serializer().read(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("other.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.Serializer other = new Playlist.Serializer();
        try {
            // Content that is not JSON fails with an IOException and leaves the reader in the
            // FAILED state.
            other.read(app, "other.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Serializer.State.FAILED, other.state);
        }
    }

    @Test
    public void expanderBuildsNothingWhenCancelledOrGivenUnevenArrays() {
        Playlist.Expander cancelled = new Playlist.Expander("Audio114841/list", "List");
        // Cancelling before expand makes build return null, and the cancelled flag stays readable.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build());
        assertTrue(cancelled.isCancelled());
        Playlist.Expander uneven = new Playlist.Expander("Audio114841/list", "List");
        // Arrays of different lengths, two names but one title, also build nothing.
        assertNull(uneven.expand(new String[] {"a", "b"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build());
        // Lists with different ids are not the same, here the three-track list and an empty one.
        assertFalse(threeTracks().isSameAs(new Playlist.Expander("Audio114841/other", "List")
                .expand(new String[0], new String[0], new String[0], new String[0]).build()));
    }
}
