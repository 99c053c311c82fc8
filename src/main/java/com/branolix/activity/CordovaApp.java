/*
 * Hosts the Cordova web app. After Cordova's init it sets stored login cookies on the saved server
 * address, loads the "mUrl" extra or the configured launch URL, and replaces the web view client.
 * It also exposes a GaiaMessage object to page scripts; its GoClose and viewAttachment calls are
 * posted through the handler h to close this activity or open AttachmentViewActivity. The back key
 * leaves the web app for MainActivity.
 */
package com.branolix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Utils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaApp extends CordovaActivity {

    private String mTitleName;

    /**
     * Made on the thread that creates the activity, so posted runnables run on the main thread;
     * script interface methods run on a WebView thread and use it to reach UI calls.
     */
    public Handler h = new Handler() {
        public void handleMessage(Message MSG) {
            super.handleMessage(MSG);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init creates appView, which the cookie setup and the later engine casts need.
        super.init();

        String preURL = this.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_APPEND)
                .getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
        // Cookies go in before loadUrl so the first request carries them.
        synCookies(appView.getContext(), preURL);

        // The "mUrl" extra replaces the launch URL only when present; mTitleName is read from the
        // same extras.
        String url = super.launchUrl;
        Bundle bundleBackward = getIntent().getExtras();
        if (bundleBackward!=null){
            if( bundleBackward.getString("mUrl")!=null){
                url = bundleBackward.getString("mUrl");
            }

            mTitleName = bundleBackward.getString("mTitleName");
        }

        loadUrl(url);

        SystemWebViewEngine sysEngine = (SystemWebViewEngine)(appView.getEngine());
        SystemWebView sWebView = (SystemWebView)(appView.getEngine().getView());
        // Extends Cordova's client so its handling stays in place, while certificate errors are
        // cancelled and URL loads and errors are logged.
        sWebView.setWebViewClient(new SystemWebViewClient(sysEngine) {

            @Override
            public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LOG.d("userwebview", "shouldOverrideUrlLoading(" + url + ")");

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LOG.d("userwebview", "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);

                // Passes the error on to Cordova's handling only when Utils.IsContinueSSL returns
                // true; otherwise it is only logged.
                if(Utils.IsContinueSSL())
                    super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Page scripts reach these methods through window.GaiaMessage; only the methods marked
        // JavascriptInterface are visible to them.
        sWebView.addJavascriptInterface(new Object() {

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void GoClose() {

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void viewAttachment(final String openUrl) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        CordovaApp.this.StartAttachmentView(openUrl, getString(R.string.WebView_lookattachment));
                    }
                });
            }
        }, "GaiaMessage");

    }

    /**
     * Same cookie steps as AttachmentViewActivity.synCookies, except that it also accepts cookies
     * for file URLs and has no third-party setting.
     */
    public void synCookies(Context context, String url) {

        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);


        getCookies(url, cookieManager);

        CookieSyncManager.getInstance().sync();

    }

    /**
     * Sets the stored login id, culture code and device id as separate cookies on url; synCookies
     * ignores the joined return value.
     */
    String getCookies(String url, CookieManager cookieManager ) {
        SharedPreferences shared = this.getBaseContext().getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);

        String CookieLoginId = shared.getString(Constants.KEY_SHARE_COOKIE_LOGINID, null);
        String CookieCultureCode = shared.getString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, null);
        String DeviceId = shared.getString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, null);

        cookieManager.setCookie(url, CookieLoginId);
        cookieManager.setCookie(url, CookieCultureCode );
        cookieManager.setCookie(url, DeviceId);

        return CookieLoginId + ";" + CookieCultureCode + ";" + DeviceId;

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always starts MainActivity and finishes this activity, so the page's own history is
        // not walked back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent(super.getBaseContext(), MainActivity.class);
            startActivity(intent);

            this.finish();


            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Private to this class, which does not extend BaseActivity; passes the same extras keys that
     * AttachmentViewActivity reads.
     */
    private void StartAttachmentView( final String openUrl, final String mTitleName ) {
        Intent intentForward = new Intent(super.getBaseContext(), AttachmentViewActivity.class);

        Bundle bundleForward = new Bundle();
        bundleForward.putString("mUrl", openUrl);
        bundleForward.putString("mTitleName", mTitleName);
        intentForward.putExtras(bundleForward);

        startActivity(intentForward);
    }

}
