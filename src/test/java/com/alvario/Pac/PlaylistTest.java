/*
 * Covers the playlist's life through Audio114841_PlaylistManager, a started service that loads,
 * expands and saves the list and answers each request with a broadcast. Tests open the screen, let
 * Host deliver its intents and wait on the broadcasts Robolectric records, counted by action
 * through count and last. They check the cold start, a later load of the saved file and its
 * rejection when old, and refresh and save on stop. They also check that the screen builds the
 * list itself when the manifest flag is off, and the manager's error and cancel answers when it is
 * driven with intents directly.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's actions and broadcasts; tests append action.X or broadcast.X.
     */
    private static final String MANAGER = "com.alvario.Pac.Audio114841.PlaylistManager.";
    private static final String FILE = "Audio114841_playlist.json";
    private Host host;

    @Before
    public void setUp() {
        Audio114841_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
    }

    /**
     * Counts every matching broadcast sent since this test's application was created, so counts
     * only grow within a test.
     */
    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ((MANAGER + "broadcast." + broadcast).equals(intent.getAction()))
                n++;
        return n;
    }

    /**
     * Returns the latest matching broadcast, or null when none was sent.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ((MANAGER + "broadcast." + broadcast).equals(intent.getAction()))
                found = intent;
        return found;
    }

    private static PlaylistAdapter adapter(Audio114841 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private ActivityController<Audio114841> startScreen() {
        ActivityController<Audio114841> controller = Robolectric.buildActivity(Audio114841.class).setup();
        // Three items means the adapter shows the finished list, whether it was loaded or
        // expanded.
        host.until("the list", () -> adapter(controller.get()) != null && adapter(controller.get()).getItemCount() == 3);
        return controller;
    }

    @Test
    public void coldStartFindsNoFileThenExpandsShowsAndSavesTheList() {
        Audio114841 screen = startScreen().get();
        // With no saved file yet, the manager reports NOT_FOUND, expands once and saves once, and
        // none of it is a load.
        host.until("the save", () -> count("PLAYLIST_SAVED") == 1);
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals(0, count("PLAYLIST_LOADED"));
        Playlist shown = adapter(screen).playlist;
        assertEquals("Track One", shown.getItem(0).title);
        assertEquals("A tone in E", shown.getItem(2).description);
        assertEquals("Audio114841", shown.assetFolder);
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void laterStartLoadsTheSavedFileUnlessItIsADayOld() throws Exception {
        startScreen().pause().stop().destroy();
        // The manager is not bound, so Host destroys it once it stops itself after its last
        // intent; finished then means every save has run.
        host.until("the saves", () -> host.finished(Audio114841_PlaylistManager.class));
        assertTrue(count("PLAYLIST_SAVED") >= 1);

        ActivityController<Audio114841> second = startScreen();
        // The second start finds the saved file, so it loads and does not expand again.
        host.until("the load", () -> count("PLAYLIST_LOADED") == 1);
        second.pause().stop().destroy();
        host.until("its saves", () -> host.finished(Audio114841_PlaylistManager.class));
        assertEquals(1, count("PLAYLIST_EXPANDED"));

        File file = host.app.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 hours back, 90,000,000 ms, makes the file more than a day old while keeping the rest
        // of its content.
        saved.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        startScreen();
        // The old file is rejected as STALE, so a second expansion happens and the load count
        // stays at 1.
        host.until("the new expansion", () -> count("PLAYLIST_EXPANDED") == 2);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));
        assertEquals(1, count("PLAYLIST_LOADED"));
    }

    @Test
    public void refreshReexpandsWithTheSpinnerAndStopSaves() {
        ActivityController<Audio114841> controller = startScreen();
        host.until("the first save", () -> count("PLAYLIST_SAVED") == 1);
        MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Refreshing puts a progress view on the menu item until the expansion answers, then
        // removes it.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
        assertNotNull("spinner", MenuItemCompat.getActionView(refresh));
        host.until("the expansion", () -> count("PLAYLIST_EXPANDED") == 2);
        assertNull("spinner", MenuItemCompat.getActionView(refresh));

        host.until("the save after expanding", () -> count("PLAYLIST_SAVED") == 2);
        controller.pause().stop();
        // Stopping the screen asks for one more save, the third in this test.
        host.until("the save on stop", () -> count("PLAYLIST_SAVED") == 3);
    }

    @Test
    public void withoutTheManagerTheScreenBuildsTheSameList() {
        // Turning this manifest flag off makes the screen build the list itself, with no manager
        // and no waiting.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.alvario.Pac.Audio114841.PLAYLIST_EXPANDABLE", false);
        Audio114841 screen = Robolectric.buildActivity(Audio114841.class).setup().get();
        assertEquals(3, adapter(screen).getItemCount());
        assertEquals("Track Two", adapter(screen).playlist.getItem(1).title);
        // Draining the started-service queue checks that no start of the manager was requested.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; )
            assertNotEquals("no manager is started", Audio114841_PlaylistManager.class.getName(), started.getComponent().getClassName());
        // Refresh is only offered when the manager is used.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    private Intent managerIntent(String action, String fileName) {
        return new Intent(MANAGER + "action." + action, null, host.app, Audio114841_PlaylistManager.class)
                .putExtra("com.alvario.Pac.PlaylistManager.extra.FILENAME", fileName);
    }

    @Test
    public void managerReportsCancelsMissingFilesAndFailedSaves() {
        // Driving the manager directly with start ids 1 to 6 skips Host's delivery, so Host never
        // tracks or destroys it here.
        Audio114841_PlaylistManager manager = host.service(Audio114841_PlaylistManager.class);
        manager.onStartCommand(managerIntent("LOAD", "none.json"), 0, 1);
        host.until("not found", () -> count("PLAYLIST_NOT_LOADED") == 1);
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));

        // The current playlist is still null from setUp, so this save fails with ERROR_SAVING.
        manager.onStartCommand(managerIntent("SAVE", FILE), 0, 2);
        host.until("a failed save", () -> count("ERROR") == 1);
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.infileUri = "Audio114841/playlist";
        Audio114841_PlaylistManager.setCurrentPlaylist(builder.build());
        // With a list present but an empty file name, the save also fails.
        manager.onStartCommand(managerIntent("SAVE", ""), 0, 3);
        host.until("a save with no file name", () -> count("ERROR") == 2);
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));

        // A cancel holds for the manager's queued work too: a load and an expansion after it end cancelled.
        manager.onStartCommand(managerIntent("CANCEL", null), 0, 4);
        // A load after a cancel answers CANCELLED_LOADING rather than reporting the file as
        // missing.
        manager.onStartCommand(managerIntent("LOAD", "none.json"), 0, 5);
        host.until("a cancelled load", () -> count("ERROR") == 3);
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));
        manager.onStartCommand(managerIntent("EXPAND", FILE), 0, 6);
        host.until("a cancelled expansion", () -> count("ERROR") == 4);
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS"));
        // The cancelled expansion names the list it was for, the infileUri set above.
        assertEquals("Audio114841/playlist", last("ERROR").getStringExtra("com.alvario.Pac.PlaylistManager.extra.PLAYLIST_ID"));
        // Runs rounds for about 300 ms to show that no second ERROR arrives for the same
        // expansion.
        host.settle();
        assertEquals("one answer to the cancelled expansion", 4, count("ERROR"));
    }
}
