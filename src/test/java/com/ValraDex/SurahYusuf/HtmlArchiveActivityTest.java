/*
 * Robolectric tests for the HTML archive screen: which URL it loads first, how its WebViewClient
 * turns non-web links into intents or toasts, and the refresh item that follows page loading. They
 * also cover Back through WebView history, the retry dialog for a failed main page, geolocation
 * prompts and downloads. open() builds the activity from an intent naming it, runs the full setup,
 * and keeps the WebView shadow and client, whose callbacks the tests then call directly. setUp
 * opens with no page and no saved state, so most tests begin on START.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlArchiveActivityTest {
    /**
     * The start page inside the app's assets. A NAVIGATION_PAGE such as "/page2.html" resolves
     * against this page's folder.
     */
    private static final String START = "file:///android_asset/Html68148/index.html";

    private ActivityController<HtmlArchiveActivity> controller;
    private HtmlArchiveActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    /** Opens the screen as the launcher does, with an optional NAVIGATION_PAGE extra. */
    private void open(String page, Bundle state) {
        // MainActivity only supplies a Context for setClassName. The target activity is named by
        // its full class name.
        Intent intent = new Intent().setClassName(Robolectric.setupActivity(MainActivity.class), "com.ValraDex.SurahYusuf.HtmlArchiveActivity");
        if (page != null) {
            intent.putExtra("com.ValraDex.SurahYusuf.NAVIGATION_PAGE", page);
        }
        controller = Robolectric.buildActivity(HtmlArchiveActivity.class, intent);
        // Passing saved state restores the screen. The first test shows that no URL is then loaded
        // by the activity itself.
        controller = state == null ? controller.setup() : controller.setup(state);
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
        // Runs work posted during setup so its loads are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        open(null, null);
    }

    /** Lets the activity start intents for the given action and scheme only (no MIME type). */
    private void onlyAppFor(String action, String scheme) {
        // With activity checking on, an intent that no registered activity resolves fails as it
        // would on a device. The single fake handler accepts only this action and scheme, so every
        // other link finds no app.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName handler = new ComponentName("other.app", "other.app.Handler");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /**
     * Asserts the client consumed the URL, then returns the intent the activity started for it, or
     * null if it started none.
     */
    private Intent routed(String url) {
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startPageLoadsThenNavigationPageThenRestoredState() {
        assertEquals(START, web.getLastLoadedUrl());

        open("/page2.html", null);
        assertEquals("file:///android_asset/Html68148/page2.html", web.getLastLoadedUrl());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        open(null, state);
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void linksOfRoutedSchemesStartTheirIntents() {
        Intent dial = routed("tel:123456789");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123456789", dial.getDataString());
        // These schemes are all opened with ACTION_VIEW and the URL unchanged as data.
        for (String url : new String[] {"mailto:a@b.c", "geo:0,0?q=Cairo", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = routed(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        Intent sms = routed("sms:123?body=Hello");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:123", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));
        Intent slashed = routed("sms://5550177?body=Hi");
        assertEquals("sms:5550177", slashed.getDataString());
        assertEquals("Hi", slashed.getStringExtra("sms_body"));

        // Web links are not overridden, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutBlankRedispatchesTheLastHandledScheme() {
        // about:blank replays the intent of the last scheme the client routed, here the dial
        // intent for tel:555.
        routed("tel:555");
        Intent again = routed("about:blank");
        assertEquals(Intent.ACTION_DIAL, again.getAction());
        assertEquals("tel:555", again.getDataString());

        // after a web link, about:blank loads that link again in the WebView
        client.shouldOverrideUrlLoading(activity.webView, "https://example.com/a");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("https://example.com/a", web.getLastLoadedUrl());
    }

    @Test
    public void noAppForALinkShowsAToast() {
        // Only an https viewer exists, so mailto, sms and the andromo link each fail, and each
        // failure shows its own toast message.
        onlyAppFor(Intent.ACTION_VIEW, "https");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:a@b.c"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "sms:1"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "andromo://Missing"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Missing"), ShadowToast.getTextOfLatestToast());
        // an empty URL is swallowed
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, ""));
    }

    @Test
    public void appLinkOpensTheNamedScreen() {
        Intent screen = routed("andromo://HtmlArchiveActivity");
        assertEquals(HtmlArchiveActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void refreshStaysOnTheActionBarFollowsLoadingAndReloadsCurrentUrl() {
        // the start page begins loading before the options menu exists
        controller = Robolectric.buildActivity(HtmlArchiveActivity.class).create();
        activity = controller.get();
        client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, START, null);
        controller.start().postCreate(null).resume().visible();
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(activity.webView, START);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
        // After loading ends, the collapsed refresh item stays on the action bar as an action
        // button.
        assertTrue(((MenuItemImpl) activity.refreshMenuItem).isActionButton());
        client.onPageStarted(activity.webView, "file:///android_asset/Html68148/page2.html", null);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());

        activity.webView.loadUrl("about:blank");
        // Even though about:blank was loaded directly, refresh reloads page2, the URL last
        // reported through onPageStarted.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("file:///android_asset/Html68148/page2.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebViewHistory() {
        // With history available, Back calls goBack once and the activity does not finish.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // after the renderer is gone, Back leaves the page to the activity
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void failedMainPageShowsRetryDialogOnlyWhileResumed() {
        client.onPageStarted(activity.webView, START, null);
        // a failing subresource is ignored
        client.onReceivedError(activity.webView, -2, "failed", "file:///android_asset/Html68148/missing.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the main page swaps in about:blank and shows a retry dialog. Its positive
        // button loads START again.
        client.onReceivedError(activity.webView, -2, "failed", START);
        assertEquals("about:blank", web.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, web.getLastLoadedUrl());

        // Once paused, a new main-page error must not show another dialog, so the latest dialog is
        // still the earlier one.
        controller.pause();
        client.onReceivedError(activity.webView, -2, "failed", START);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void geolocationIsDeniedAndDownloadsGoToAViewerElseTheBrowser() {
        // A one-element array lets the anonymous callback hand back its answer.
        final Boolean[] allowed = new Boolean[1];
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        assertFalse(allowed[0]);

        // With no activity checking, the download starts a viewer intent typed with the MIME type.
        web.getDownloadListener().onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/mpeg", viewer.getType());

        onlyAppFor(Intent.ACTION_VIEW, "https");
        // Once only the https viewer resolves, the typed intent fails and a plain VIEW of the URL
        // with no type is started instead. That intent is recorded on the application's shadow
        // rather than the activity's.
        web.getDownloadListener().onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 1);
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNull(browser.getType());
        assertEquals("https://example.com/a.mp3", browser.getDataString());
        assertNotSame(viewer, browser);
    }
}
