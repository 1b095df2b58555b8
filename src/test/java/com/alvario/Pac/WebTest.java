/*
 * Tests the Facebook53207 web screen through Robolectric's WebView shadow: what it loads and keeps
 * across a recreate, its refresh spinner, its back key, how it routes links to other apps,
 * downloads and geolocation. The tests call the screen's WebViewClient, WebChromeClient and
 * DownloadListener directly, as a page would. They read the outcome from the last loaded URL, the
 * started intents and the toasts. installViewer registers apps in the package manager, so the same
 * link is tried both with and without an app that takes it.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static final String PAGE = "https://m.facebook.com/";
    private ActivityController<Facebook53207> controller;
    private Facebook53207 screen;

    @Before
    public void setUp() {
        // With checkActivities on, startActivity throws when no activity matches, so a link that
        // no app takes must reach the screen's own fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller = Robolectric.buildActivity(Facebook53207.class).setup();
        screen = controller.get();
    }

    private WebView web() {
        return screen.findViewById(R.id.webView1);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /** An app that takes VIEW intents of this scheme or type. */
    private static void installViewer(String action, String scheme, String type) throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View" + scheme + type);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        if (scheme != null)
            filter.addDataScheme(scheme);
        if (type != null)
            filter.addDataType(type);
        // The activity is added before an intent filter is attached to it; the component name
        // includes scheme and type, so each call adds a separate activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void opensItsPageOrTheGivenAssetPageAndRestoresItsState() {
        assertEquals("Facebook", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
        // The pushed entry must be current again after recreate, so the screen restores the
        // WebView's saved state instead of loading PAGE again.
        shadowOf(web()).pushEntryToHistory(PAGE + "next");
        controller.recreate();
        screen = controller.get();
        assertEquals(PAGE + "next", web().copyBackForwardList().getCurrentItem().getUrl());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), Facebook53207.class).putExtra("com.alvario.Pac.NAVIGATION_PAGE", "/index.html");
        screen = Robolectric.buildActivity(Facebook53207.class, start).setup().get();
        assertEquals("file:///android_asset/Facebook53207/index.html", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndTheSpinnerShowsWhileAPageLoads() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        // The spinner is the refresh item's action view: it is set when a page starts loading and
        // cleared when the page finishes.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        client().onPageStarted(web(), PAGE, null);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        client().onPageFinished(web(), PAGE);
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        // While there is history, the back key is consumed by one goBack and the screen stays
        // open.
        shadowOf(web()).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        // With no history, a full down-and-up back press falls through to the default handling and
        // finishes the screen, with no further goBack.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksGoToTheAppsThatTakeThemOrLoadInThePage() throws Exception {
        // Each special link returns true, so the WebView never loads it on its own. A tel link
        // with no dialer ends in a toast, and with a dialer it starts ACTION_DIAL.
        assertTrue(client().shouldOverrideUrlLoading(web(), "tel:123"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        installViewer(Intent.ACTION_DIAL, "tel", null);
        assertTrue(client().shouldOverrideUrlLoading(web(), "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());

        assertTrue(client().shouldOverrideUrlLoading(web(), "mailto:a@b.c"));
        // A mailto link with no mail app falls back to being loaded in the WebView.
        assertEquals("no mail app: the page", "mailto:a@b.c", shadowOf(web()).getLastLoadedUrl());
        installViewer(Intent.ACTION_VIEW, "geo", null);
        assertTrue(client().shouldOverrideUrlLoading(web(), "geo:1,2"));
        assertEquals("geo:1,2", shadowOf(screen).getNextStartedActivity().getDataString());

        // An intent: URI is parsed into the intent it holds, here the geo scheme with the path,
        // and started with the browsable category added.
        assertTrue(client().shouldOverrideUrlLoading(web(), "intent://scan/#Intent;scheme=geo;end"));
        Intent handled = shadowOf(screen).getNextStartedActivity();
        assertEquals("geo://scan/", handled.getDataString());
        assertTrue(handled.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A link on the page's own site is also overridden, and the screen loads it in the same
        // WebView.
        assertTrue(client().shouldOverrideUrlLoading(web(), PAGE + "other"));
        assertEquals(PAGE + "other", shadowOf(web()).getLastLoadedUrl());
        client().shouldOverrideUrlLoading(web(), "mailto:x@y.z");
        assertTrue(client().shouldOverrideUrlLoading(web(), "about:blank"));
        assertEquals("about:blank reloads the last link", "mailto:x@y.z", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToAViewerOfTheirTypeElseToTheUrlsApp() throws Exception {
        installViewer(Intent.ACTION_VIEW, "https", null);
        // With only an https viewer installed, the download opens as a plain VIEW of its URL with
        // no type, read from the application's started activities.
        shadowOf(web()).getDownloadListener().onDownloadStart(PAGE + "a.pdf", "", "", "application/pdf", 10);
        Intent opened = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertNull(opened.getType());
        assertEquals(PAGE + "a.pdf", opened.getDataString());

        // Once a viewer of application/pdf exists, the same download opens with its MIME type set.
        installViewer(Intent.ACTION_VIEW, "https", "application/pdf");
        shadowOf(web()).getDownloadListener().onDownloadStart(PAGE + "a.pdf", "", "", "application/pdf", 10);
        assertEquals("application/pdf", shadowOf(screen).getNextStartedActivity().getType());
    }

    @Test
    public void geolocationIsRefusedWhileItIsOff() {
        // The answer starts as true, so the test also fails if the prompt never calls back.
        boolean[] answer = {true};
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }
}
