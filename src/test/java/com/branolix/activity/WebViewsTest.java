/*
 * Exercises the app's web-view screens under Robolectric: the outside view, the message view, the
 * attachment view and the Cordova host. It checks how each screen refuses certificate errors,
 * forwards the login cookie, exposes the page-callable bridge, handles back keys and title-bar
 * buttons, and downloads attachments through DownloadManager. Most tests log in first, so the
 * cookie store holds the user cookie that the screens pass on. The shadow web view has no engine,
 * so the tests call the client callbacks and listeners that the engine would call. They also seed
 * history with pushEntryToHistory before pressing back.
 */
package com.branolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.branolix.AppTestBase;
import com.branolix.plugin.JavaScriptBridgePlugin;
import com.branolix.starter.R;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebViewsTest extends AppTestBase {

    /**
     * Builds the intent that every screen reads: the URL to load and a fixed title.
     */
    private static Intent view(Class<?> screen, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mUrl", url).putExtra("mTitleName", "Page");
    }

    /**
     * Invokes every public bridge method with this name reflectively, as page script would, and
     * fails if one lacks JavascriptInterface, since only annotated methods are reachable from page
     * script; if no name matches, nothing runs and nothing fails, and idle then runs any
     * main-thread work the call posted.
     */
    private static void callPage(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                assertNotNull(method + " is callable from the page", m.getAnnotation(JavascriptInterface.class));
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    /** Back pressed and released, as the focused web view's key listener gets it from the engine. */
    private static void pressBack(WebView webView) {
        // the host's web view never calls its key listener
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // The listener is read from the view's private listener info because View has no getter
        // for it; a down event and then an up event are sent, as a real key press delivers them.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Counts the client's decisions so that a test can require exactly one cancel and no proceed.
     */
    private static class CountingSslHandler extends SslErrorHandler {
        int proceeded;
        int cancelled;

        @Override
        public void proceed() {
            proceeded++;
        }

        @Override
        public void cancel() {
            cancelled++;
        }
    }

    @Test
    public void webViewsStopOnCertificateErrorsAndKeepFilePagesIn() {
        logIn("alice", "alice-pw");
        String url = stub.address() + "/wiki/index";
        List<WebView> views = new ArrayList<WebView>();
        // The three native screens are built the same way, and each must refuse universal access
        // from file URLs.
        for (Class<? extends Activity> screen : Arrays.asList(OutsideViewActivity.class, MessageViewActivity.class,
                AttachmentViewActivity.class)) {
            WebView webView = Robolectric.buildActivity(screen, view(screen, url)).setup().get().findViewById(R.id.myview);
            assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
            views.add(webView);
        }
        // Only the message view, the second entry in the list, is also checked for file access
        // from file URLs.
        assertFalse(views.get(1).getSettings().getAllowFileAccessFromFileURLs());
        CordovaApp cordova = Robolectric.buildActivity(CordovaApp.class, view(CordovaApp.class, url)).setup().get();
        // The Cordova host keeps its web view inside the private appView field, so it is read
        // reflectively and put through the same SSL check.
        views.add((WebView) ReflectionHelpers.<CordovaWebView>getField(cordova, "appView").getView());
        for (WebView webView : views) {
            CountingSslHandler handler = new CountingSslHandler();
            // The SslError argument is null, so each client is expected to cancel without
            // inspecting the error.
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
            assertEquals(1, handler.cancelled);
            assertEquals(0, handler.proceeded);
        }
    }

    @Test
    public void cordovaViewLoadsPageWithCookiesAndPlugin() throws Exception {
        logIn("alice", "alice-pw");
        String url = "file:///android_asset/GaiaPortal/indexIC.html?titlename=Messages";
        CordovaApp cordova = Robolectric.buildActivity(CordovaApp.class, view(CordovaApp.class, url)).setup().get();
        idle();
        CordovaWebView appView = ReflectionHelpers.getField(cordova, "appView");
        WebView webView = (WebView) appView.getView();
        // Cordova loads its start URL asynchronously, so the test polls the shadow's last loaded
        // URL instead of checking it at once.
        waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(stub.address()).contains("BENQGURU.GAIA.USERID=U1001"));
        assertTrue(appView.getPluginManager().getPlugin("JavaScriptBridgePlugin") instanceof JavaScriptBridgePlugin);

        // The bridge is the object that the host registers under the name GaiaMessage;
        // viewAttachment must pass its URL unchanged to the attachment screen.
        Object bridge = shadowOf(webView).getJavascriptInterface("GaiaMessage");
        callPage(bridge, "viewAttachment", stub.address() + "/file/download/5");
        Intent attachment = nextStarted();
        assertEquals(AttachmentViewActivity.class.getName(), attachment.getComponent().getClassName());
        assertEquals(stub.address() + "/file/download/5", attachment.getStringExtra("mUrl"));
        // GoClose called from the page must finish the host activity.
        callPage(bridge, "GoClose");
        assertTrue(cordova.isFinishing());
    }

    @Test
    public void cordovaBackReturnsToGrid() {
        logIn("alice", "alice-pw");
        CordovaApp cordova = Robolectric.buildActivity(CordovaApp.class,
                view(CordovaApp.class, "file:///android_asset/GaiaPortal/indexIC.html")).setup().get();
        // onKeyDown is called directly on the activity; back must start the app grid and finish
        // the host.
        cordova.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(cordova.isFinishing());
    }

    @Test
    public void attachmentDownloadClosesProgressWhenItCompletes() {
        logIn("alice", "alice-pw");
        String url = stub.address() + "/file/Download/11";
        AttachmentViewActivity attachment = Robolectric.buildActivity(AttachmentViewActivity.class,
                view(AttachmentViewActivity.class, url)).setup().get();
        WebView webView = attachment.findViewById(R.id.myview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The engine would call this listener; the disposition names a file behind a
        // parent-directory path, and the destination must end with the base name only.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA",
                "attachment; filename=../reports/q3.pdf", "application/pdf", 100);
        // mProgressDialog and mDownloadId are static fields of the screen, so they are read from
        // the class and not from the instance.
        assertTrue(AttachmentViewActivity.mProgressDialog.isShowing());
        DownloadManager downloads = (DownloadManager) attachment.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(AttachmentViewActivity.mDownloadId);
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/q3.pdf"));
        String cookie = null;
        // If several Cookie headers were added, the loop keeps the last one.
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            cookie = header.first.equals("Cookie") ? header.second : cookie;
        }
        assertTrue(cookie, cookie.contains("BENQGURU.GAIA.USERID=U1001"));

        // A completion broadcast for a different id, one higher, must leave the progress dialog
        // showing; only the matching id closes it.
        Intent other = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AttachmentViewActivity.mDownloadId + 1);
        attachment.sendBroadcast(other);
        idle();
        assertTrue(AttachmentViewActivity.mProgressDialog.isShowing());
        attachment.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AttachmentViewActivity.mDownloadId));
        idle();
        assertFalse(AttachmentViewActivity.mProgressDialog.isShowing());

        // a quoted file name followed by other parameters
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA",
                "attachment; filename=\"q4-plan.pdf\"; size=100", "application/pdf", 100);
        // The second download replaced mDownloadId, so the request is looked up again; the quotes
        // and the trailing size parameter must be stripped from the file name.
        request = shadowOf(downloads).getRequest(AttachmentViewActivity.mDownloadId);
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/q4-plan.pdf"));
    }

    @Test
    public void attachmentTitleBarCloses() {
        logIn("alice", "alice-pw");
        AttachmentViewActivity attachment = Robolectric.buildActivity(AttachmentViewActivity.class,
                view(AttachmentViewActivity.class, stub.address() + "/file/Download/11")).setup().get();
        WebView webView = attachment.findViewById(R.id.myview);
        View close = attachment.findViewById(R.id.main_head_left_Close_button);
        // The close button starts invisible and must become visible once the client is asked to
        // navigate to another URL.
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.address() + "/file/Download/12");
        assertEquals(View.VISIBLE, close.getVisibility());
        // Two history entries make goBack possible, so one back press must go back once and keep
        // the screen open.
        shadowOf(webView).pushEntryToHistory(stub.address() + "/file/Download/11");
        shadowOf(webView).pushEntryToHistory(stub.address() + "/file/Download/12");
        pressBack(webView);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(attachment.isFinishing());
        // The right title-bar button finishes the screen even while there is history to go back
        // to.
        attachment.findViewById(R.id.main_head_right_button).performClick();
        assertTrue(attachment.isFinishing());
    }

    @Test
    public void messageViewOpensDownloadLinksAndGoesBackThenCloses() throws Exception {
        logIn("alice", "alice-pw");
        String url = stub.address() + "/mobile/home/index";
        MessageViewActivity message = Robolectric.buildActivity(MessageViewActivity.class,
                view(MessageViewActivity.class, url)).setup().get();
        WebView webView = message.findViewById(R.id.myview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The intercept call is what this test uses to trigger the cookie check for the page URL;
        // its return value is ignored.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("BENQGURU.GAIA.USERID=U1001"));

        // A download link must be handed to the attachment screen, while any other URL loads in
        // the same view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.address() + "/file/download/9");
        assertEquals(AttachmentViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.address() + "/news");
        assertEquals(stub.address() + "/news", shadowOf(webView).getLastLoadedUrl());
        // the host's web view keeps no history of its own: the two pages, as the engine loads them
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).pushEntryToHistory(stub.address() + "/news");

        pressBack(webView);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(message.isFinishing());
        // After the first goBack there is no earlier entry left, so the second press must finish
        // the screen.
        pressBack(webView);
        assertTrue(message.isFinishing());

        // GoClose on a screen that is already finishing must not throw, since invoke would rethrow
        // the error and fail the test.
        callPage(shadowOf(webView).getJavascriptInterface("GaiaMessage"), "GoClose");
    }

    @Test
    public void outsideViewBackKeyGoesBackThenCloses() {
        // No login in this test: the outside view must load its URL without a session.
        String url = stub.address() + "/wiki/index";
        OutsideViewActivity outside = Robolectric.buildActivity(OutsideViewActivity.class,
                view(OutsideViewActivity.class, url)).setup().get();
        WebView webView = outside.findViewById(R.id.myview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.address() + "/wiki/page2");
        assertEquals(View.VISIBLE, outside.findViewById(R.id.main_head_left_Close_button).getVisibility());
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).pushEntryToHistory(stub.address() + "/wiki/page2");

        // The title-bar return button behaves like the back key: it goes back while history allows
        // and finishes the screen otherwise.
        View back = outside.findViewById(R.id.main_head_left_return_button);
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(outside.isFinishing());
        back.performClick();
        assertTrue(outside.isFinishing());
    }
}
