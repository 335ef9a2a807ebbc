/*
 * Shows bundled or remote web pages in a WebView under a toolbar, with a refresh menu item and a
 * content ad. onCreate configures the WebView and picks the first page: an asset path from the
 * NAVIGATION_PAGE extra, then saved WebView state, then a URL string resource.
 * ArchiveWebViewClient routes each navigation through handleUrl, which hands tel, mailto, geo,
 * market, vnd.youtube, sms and app links to other activities and lets the WebView load ordinary
 * pages, recording lastLoadedUrl so an about:blank navigation can re-dispatch it. The same client
 * keeps currentUrl and pageLoading, which drive the refresh spinner, the refresh action and the
 * retry dialog on load errors. ArchiveWebChromeClient answers geolocation prompts, parking the
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it
 * under request code 1.
 */
package com.ValraDex.SurahYusuf;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills in the AndromoActivity hooks (analytics title and type, parent class names, toolbar,
 * content layout) and owns the WebView together with its two client inner classes, which read and
 * write this activity's fields directly.
 */
public class HtmlArchiveActivity extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    int initialPosition = -1;
    private int savedPosition = -1;
    /**
     * When true, handleUrl sends sms and smsto through the general branch and opens non-web
     * schemes in a browser via ProtocolUriBuilder.toExternalUri. It starts false.
     */
    private boolean externalHandlingEnabled = false;
    /**
     * Set in onResume and cleared in onPause; showRetryDialog shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Last URL whose load started, about:blank excepted; refresh and the retry button reload it,
     * and showRetryDialog reacts only to errors on it.
     */
    private String currentUrl;
    /**
     * Gates both the WebView geolocation setting in onCreate and every answer given in
     * onGeolocationPermissionsShowPrompt; when false, each origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Both location permissions are requested together under request code 1, and a grant needs
     * every entry granted.
     */
    private static String[] locationPermissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
    /**
     * One switch feeds five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open; it is paired with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; if the name does
                // not resolve, the NoSuchMethodException is swallowed and the call does nothing.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. It does nothing until
     * onCreateOptionsMenu has set refreshMenuItem, which is why that method calls it again when a
     * load is already running.
     */
    protected final void startRefreshIndicator() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html68148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html68148_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, needs
        // createInstance to have run first, so this stays early in onCreate.
        CookieSyncManager.createInstance(this);

        this.webView = findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new HtmlArchiveActivity.ArchiveWebChromeClient());
        // The WebView geolocation setting is switched on only when the activity flag allows it.
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new HtmlArchiveActivity.ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so com.ValraDex.SurahYusuf gives
        // "/data/data/com.ValraDex.SurahYusuf/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop (API 21),
        // hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden through
        // setDisplayZoomControls(false).
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are not saved by the WebView; they go to any activity that can VIEW the URL
        // with its MIME type, or to a browser when none exists.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    HtmlArchiveActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openInBrowser(HtmlArchiveActivity.this.webView.getContext(), url);
                }

            }
        });

        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and "".
        String navigationPage = "";
        Intent requestIntent = this.getIntent();
        if(requestIntent != null) {
            navigationPage = requestIntent.getStringExtra("com.ValraDex.SurahYusuf.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html68148".concat(navigationPage));
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html68148_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call when the base
        // class asks for a later load.
        LinearLayout mainLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, mainLayout, AdSettings.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item so startRefreshIndicator and onPageFinished can expand and
        // collapse its action view.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mainLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, mainLayout, AdSettings.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the refresh item is handled here; other items go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(this.webView != null) {
                // Reloading currentUrl rather than calling reload() matters after an error: the
                // WebView then shows about:blank, but currentUrl still holds the failed page, so
                // refresh asks for that page again.
                if(this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }

    /**
     * Pauses the WebView through reflection, stops cookie syncing and clears resumed so no retry
     * dialog opens while the activity is in the background.
     */
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with no prompt pending, go to the base class.
        if(requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allGranted = true;
        // An empty result array counts as a denial, and so does any entry other than
        // PERMISSION_GRANTED.
        if(grantResults.length > 0) {
            for(int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }

        // The third argument false tells the WebView not to remember the answer, so the origin is
        // asked again next time. Clearing both fields afterwards sends any later result to the
        // base class.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie sync and sets resumed.
     */
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * saveState stores the back/forward list that onCreate restores when no navigation extra is
     * given.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.webView != null) {
            this.webView.saveState(savedInstanceState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers the WebView's storage quota and geolocation requests on behalf of the activity.
     */
    final class ArchiveWebChromeClient extends WebChromeClient {
        private ArchiveWebChromeClient() {
        }

        /**
         * Grants twice the estimated size: a 5 MB estimate gets a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        /**
         * Flag off denies the origin. Both permissions already granted allows it. Otherwise the
         * callback is parked and the permissions are requested, either directly or after a
         * rationale dialog.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(HtmlArchiveActivity.this.geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    HtmlArchiveActivity.this.pendingGeoCallback = callback;
                    HtmlArchiveActivity.this.pendingGeoOrigin = origin;
                    // shouldShowRequestPermissionRationale is false on a first request, so the
                    // system prompt appears at once; after an earlier denial the rationale dialog
                    // is shown first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(HtmlArchiveActivity.this, HtmlArchiveActivity.locationPermissions, 1);
                    } else {
                        String message = HtmlArchiveActivity.this.getString(R.string.location_permission_request);
                        // One listener serves both buttons: the negative one denies the origin, and
                        // the positive one requests the permissions with code 1, whose result
                        // arrives in onRequestPermissionsResult.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                switch(buttonIndex) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        HtmlArchiveActivity.this.pendingGeoCallback.invoke(HtmlArchiveActivity.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(HtmlArchiveActivity.this, HtmlArchiveActivity.locationPermissions, 1);
                                    default:
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = (new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
                        // Dismissing the dialog with Back or an outside tap denies the origin, as
                        // the negative button does.
                        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                HtmlArchiveActivity.this.pendingGeoCallback.invoke(HtmlArchiveActivity.this.pendingGeoOrigin, false, false);
                            }
                        });
                        dialogBuilder.create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each navigation goes and tracks load state, errors and renderer loss for the
     * activity.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by handleUrl and both launch helpers; when the WebView is
         * sent to about:blank, this value is re-dispatched.
         */
        String lastLoadedUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Errors for URLs other than currentUrl, such as a failed image, are ignored. A failure of
         * the page itself is replaced by about:blank, whose onPageFinished clears history. The
         * dialog appears only while resumed and not finishing, and Retry reloads currentUrl.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if(HtmlArchiveActivity.this.currentUrl != null && HtmlArchiveActivity.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if(HtmlArchiveActivity.this.resumed && !HtmlArchiveActivity.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if(HtmlArchiveActivity.this.currentUrl != null) {
                                view.loadUrl(HtmlArchiveActivity.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        /**
         * Records the URL before launching so an about:blank re-dispatch can repeat it. Any
         * exception while building or starting the intent shows a toast and returns false.
         */
        private boolean launchSmsActivity(Uri uri, String scheme) {
            this.lastLoadedUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                HtmlArchiveActivity.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true means the WebView must not load the URI because it was handled here;
         * false lets the WebView load it. Checks run in order: app links, tel, sms, the other
         * external schemes, external handling, the asset webkit URL, about:blank, then everything
         * else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriUtils.isAppLink(uri)) {
                if(!IntentUtils.openAppLink(HtmlArchiveActivity.this, uri)) {
                    Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastLoadedUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in without placing a call.
                this.launchActivity(Intent.ACTION_DIAL, ProtocolUriBuilder.build(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(HtmlArchiveActivity.this.externalHandlingEnabled || !"sms".equals(scheme) && !"smsto".equals(scheme)) {
                if("mailto".equals(scheme)) {
                    this.launchActivity(Intent.ACTION_VIEW, ProtocolUriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if("geo".equals(scheme)) {
                    this.launchActivity(Intent.ACTION_VIEW, ProtocolUriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if("market".equals(scheme)) {
                    this.launchActivity(Intent.ACTION_VIEW, ProtocolUriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if("vnd.youtube".equals(scheme)) {
                    this.launchActivity(Intent.ACTION_VIEW, ProtocolUriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if(HtmlArchiveActivity.this.externalHandlingEnabled) {
                    // Web URIs return false so the WebView loads them; any other scheme is
                    // converted and opened in a browser.
                    Uri externalUri = null;

                    try {
                        if(UriUtils.isWebUri(uri)) {
                            this.lastLoadedUrl = url;
                            return false;
                        }

                        externalUri = ProtocolUriBuilder.toExternalUri(uri);
                        url = externalUri.toString();
                        IntentUtils.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = url;
                        return true;
                    } catch (Exception e) {
                        String message;
                        if(UriUtils.isWebUri(uri)) {
                            message = HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri)));
                        } else if(externalUri != null) {
                            Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastLoadedUrl = url;
                            return true;
                        } else {
                            message = HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                        }

                        Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = uri.toString();
                        return true;
                    }

                    this.lastLoadedUrl = url;
                    return true;
                } else if(!"file:///android_asset/webkit/".equals(url)) {
                    if("about:blank".equalsIgnoreCase(url)) {
                        // Re-dispatch the last URL if it used a scheme handled outside the WebView.
                        uri = Uri.parse(this.lastLoadedUrl);
                        // If lastLoadedUrl was "tel:555", handleUrl runs again and reopens the
                        // dialer; if it was an https page, the WebView loads it. Either way true
                        // is returned so the blank page is not loaded.
                        boolean handledScheme = false;
                        if(uri != null) {
                            scheme = uri.getScheme();
                            if("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                handledScheme = true;
                            }
                        }

                        if(handledScheme) {
                            this.handleUrl(view, uri);
                        } else {
                            view.loadUrl(this.lastLoadedUrl);
                        }

                        return true;
                    } else {
                        // An ordinary URL is recorded and left for the WebView to load.
                        this.lastLoadedUrl = url;
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                this.launchSmsActivity(ProtocolUriBuilder.build(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * Records the URI before trying, so a later about:blank re-dispatch repeats it. A msgId of
         * 0 suppresses the failure toast.
         */
        private boolean launchActivity(String action, Uri uri, int msgId) {
            this.lastLoadedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                HtmlArchiveActivity.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if(msgId != 0) {
                    Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, collapses the spinner and flushes cookies. Clearing history at
         * about:blank stops onKeyDown from going back to the failed page.
         */
        public final void onPageFinished(WebView view, String url) {
            HtmlArchiveActivity.this.pageLoading = false;
            if(HtmlArchiveActivity.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(HtmlArchiveActivity.this.refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        /**
         * about:blank is excluded so currentUrl keeps the failed page for refresh and retry.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                HtmlArchiveActivity.this.currentUrl = url;
            }

            HtmlArchiveActivity.this.pageLoading = true;
            HtmlArchiveActivity.this.startRefreshIndicator();
        }

        /**
         * Older error callback, which the WebView uses on versions without the request-based one.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showRetryDialog(view, failingUrl);
        }

        /**
         * This variant also reports subresource failures; the URL comparison in showRetryDialog
         * filters them out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            this.showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true keeps the app process alive after the renderer dies. The dead WebView is
         * destroyed and the field nulled, which is why invokeWebViewMethod, onKeyDown, refresh and
         * onSaveInstanceState check it for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(HtmlArchiveActivity.this.webView != null) {
                HtmlArchiveActivity.this.webView.destroy();
                HtmlArchiveActivity.this.webView = null;
            }

            return true;
        }

        /**
         * Passes every request through unchanged.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both shouldOverrideUrlLoading overloads feed handleUrl; this one is used from API 24.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is cancelled by returning true and still stored in
            // lastLoadedUrl.
            if(url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            }

            this.lastLoadedUrl = url;
            return true;
        }
    }
}
