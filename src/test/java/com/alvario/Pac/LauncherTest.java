/*
 * Checks the app from its launcher entry points: each activity that answers the main launcher
 * intent is started, waited on and rendered to text by describe. That text records the toolbar
 * title, the menu items, the visible list rows, the controls' track title and, for the web screen,
 * the page it loaded. The second test follows Up from the web screen back to Audio114841 and
 * checks that the home screen shows no Up icon.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does, and prints what each of its screens shows:
 * mvn -q test -Dtest=LauncherTest
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Host host = new Host();

    /**
     * Text form of a screen; row and control lines appear only when the screen has a list, and the
     * test compares prefixes and substrings of this output.
     */
    private static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        text.append(activity.getClass().getSimpleName()).append(": toolbar \"").append(toolbar.getTitle()).append("\", menu [");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            text.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        text.append("]");
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (list != null) {
            list.measure(0, 0);
            // Measuring with 0 specs and laying out at 1080 by 1600 makes the list create its row
            // views; rows that don't fit in that area are not described.
            list.layout(0, 0, 1080, 1600);
            for (int i = 0; i < list.getChildCount(); i++)
                text.append("\n  row: ").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            // Any screen with the list is expected to have the track title view too; if it were
            // absent this line would throw.
            text.append("\n  controls: ").append(((TextView) activity.findViewById(R.id.track_title)).getText());
        }
        // The page is the last one the web view was asked to load, read from its shadow.
        if (activity instanceof Facebook53207)
            text.append("\n  page: ").append(shadowOf(((Facebook53207) activity).webView).getLastLoadedUrl());
        return text.toString();
    }

    @Test
    public void launcherStartsBothScreensWithTitleMenuAndContent() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> shown = new ArrayList<>();
        // The assertions below rely on the package manager returning Audio114841 first and the web
        // screen second.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), start).setup().get();
            // Only Audio114841 fills its list asynchronously; every other screen satisfies the
            // condition at once.
            host.until("the screen's content", () -> !(activity instanceof Audio114841)
                    || ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
            shown.add(describe(activity));
        }
        System.out.println(String.join("\n", shown));
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("Audio114841: toolbar \"Audio\", menu [Share, Refresh, Go to current track, Stop, Shuffle, Repeat]"));
        assertTrue(shown.get(0), shown.get(0).contains("row: Track One\n  row: Track Two\n  row: Track Three"));
        assertTrue(shown.get(1), shown.get(1).startsWith("Facebook53207: toolbar \"Facebook\", menu [Refresh]"));
        assertTrue(shown.get(1), shown.get(1).endsWith("page: " + host.app.getString(R.string.Facebook53207_webview_content)));
    }

    @Test
    public void upOnTheWebScreenReturnsToTheAudioScreenWhichHasNoUp() {
        Facebook53207 web = Robolectric.buildActivity(Facebook53207.class).setup().get();
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        assertNotNull("Up is shown", toolbar.getNavigationIcon());
        // Clicking the home item is what tapping the Up arrow delivers; the screen should then
        // start Audio114841 and finish itself.
        shadowOf(web).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(Audio114841.class.getName(), next.getComponent().getClassName());
        assertTrue(web.isFinishing());

        // A fresh home screen is built here, since the Up intent was only recorded, not launched.
        Audio114841 audio = Robolectric.buildActivity(Audio114841.class).setup().get();
        assertNull("the home screen has no Up", ((Toolbar) audio.findViewById(R.id.toolbar)).getNavigationIcon());
    }
}
