/*
 * Shows a remote page or attachment in a WebView under a custom header, and saves files the page
 * offers through the system download manager. onCreate reads the "mUrl" and "mTitleName" extras
 * into static fields and adds PlaceholderFragment. The fragment's onCreateView builds the WebView,
 * copies three stored cookies onto the saved server address through synCookies, then loads the
 * URL. The fragment is a static nested class, so the activity passes values to it through static
 * fields: onCreate must run before the fragment builds its view, and a newer instance overwrites
 * what an older one stored. Download requests from the page reach MyWebViewDownLoadListener, which
 * names the file and enqueues it.
 */
package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class AttachmentViewActivity extends BaseActivity {

    /**
     * Static so the static nested fragment can read the values onCreate stores; they stay null
     * when the intent carries no extras.
     */
    static private String urlStr;
    static private String mTitleName;
    static private View rootView;
    static private WebView view;
    private static final Log.ILogger L = new Log.ILogger() {

        public String tag() {
            return "OutsideViewActivity";
        }

        public int logLevel() {
            return Log.L_A;
        }
    };

    /**
     * Set in onCreate; getCookies returns an empty string while it is still null.
     */
    private static Context mContext;
    /**
     * Created per activity in onCreate and attached to the WebView in onCreateView; as an inner
     * class it reaches the activity for the progress dialog and the download service.
     */
    private static MyWebViewDownLoadListener mDownloadListener;
    public static ProgressDialog mProgressDialog = null;
    /**
     * Holds the id returned by the last DownloadManager.enqueue call, and is -99 until a download
     * starts.
     */
    public static long mDownloadId = -99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its header layout
        // can be set only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_attachment_view);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.main_head);

        mContext = this;

        mDownloadListener = new MyWebViewDownLoadListener();

        Bundle bundleBackward = getIntent().getExtras();
        if (bundleBackward != null) {
            urlStr = bundleBackward.getString("mUrl");
            mTitleName = bundleBackward.getString("mTitleName");
        }

        updateTitle();

        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // only on first creation avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attachment_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateTitle() {
        // Resolves to the String overload in BaseActivity, which writes into the header title
        // view.
        setTitle(mTitleName);

        // Hides the back button and shows the right button with the close label; resid 0 leaves
        // the right button without a background image.
        showBackKey(false, false);
        showRightKey(true, 0, getString(R.string.WebView_close));
    }

    @Override
    public void showRightKey(boolean show, int resid, String text) {
        // The base call sets text, background and visibility. The lines below then fix the
        // button's size to 180 by 80 pixels, with a 10 left and 20 top margin, and make it close
        // the activity whatever text is passed.
        super.showRightKey(show, resid, text);
        Button rightKey = findViewById(R.id.main_head_right_button);

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0,0);
        lparam.width = 180;
        lparam.height = 80;
        lparam.setMargins(10,20,0,0);

        rightKey.setLayoutParams(lparam);
        rightKey.setVisibility(View.VISIBLE);
        rightKey.setText(text);
        rightKey.setGravity(Gravity.RIGHT);
        rightKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachmentViewActivity.this.finish();
            }
        });
    }

    /**
     * Enables cookies, sets the three stored login cookies on url, then flushes them with the
     * legacy sync manager. The third-party setting reads the static view, so the WebView must
     * already be assigned, as onCreateView does before calling this.
     */
    public static void synCookies(Context context, String url) {
        Log.I(L, "step1");
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }
        Log.I(L, "step2");

        getCookies(url, cookieManager);

        // cookie values hold login data and are not written to the log
        Log.I(L, "cookies set");
        // Pushes the cookie store to storage so the later loadUrl sends these values.
        CookieSyncManager.getInstance().sync();
        Log.I(L, "step4");
    }

    /**
     * Reads the login id, culture code and device id entries from the settings preferences and
     * sets each one as a separate cookie string on url. synCookies ignores the joined return
     * value; a missing entry would appear in it as the text null.
     */
    protected static String getCookies(String url, CookieManager cookieManager ) {
        if( mContext==null ) { return ""; }

        SharedPreferences gaia = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);

        String CookieLoginId = gaia.getString(Constants.KEY_SHARE_COOKIE_LOGINID, null);
        String CookieCultureCode = gaia.getString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, null);
        String DeviceId = gaia.getString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, null);

        cookieManager.setCookie(url, CookieLoginId);
        cookieManager.setCookie(url, CookieCultureCode);
        cookieManager.setCookie(url, DeviceId);

        return CookieLoginId + ";" + CookieCultureCode + ";" + DeviceId;

    }

    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {

        }

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // rootView and view are static, so the activity's static helpers such as synCookies
            // can reach the WebView built here.
            rootView = inflater.inflate(R.layout.fragment_attachment_view, container, false);

            view = rootView.findViewById(R.id.myview);
            view.setScrollBarStyle(2);
            WebSettings webSettings = view.getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // Wide viewport with overview mode starts the page zoomed out to the screen width;
            // built-in zoom lets the user zoom back in.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            webSettings.setAllowUniversalAccessFromFileURLs(false);


            SharedPreferences shared = getActivity().getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_APPEND);
            String preURL = shared.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
            // Cookies are set on the stored server address before the first loadUrl, so the
            // initial request already carries them; a missing preference yields an empty address.
            synCookies(view.getContext(), preURL);

            view.loadUrl(urlStr);

            // The header shows the loading text until progress reaches 100, then the title from
            // the intent.
            view.setWebChromeClient(new WebChromeClient(){
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    if (progress == 100) {
                        ((BaseActivity) getActivity()).setTitle( mTitleName );
                    } else {
                        ((BaseActivity) getActivity()).setTitle(getString(R.string.loading_loading) + "...");
                    }
                }
            });
            view.setWebViewClient(new WebViewClient() {
                // Every link loads inside this same WebView rather than another app, and the close
                // key appears once the user has followed a link.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);

                    ((AttachmentViewActivity)getActivity()).showCloseKey(true, false);
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels that load, so a page with a failing
                    // certificate is not shown.
                    handler.cancel();
                }
            });
            view.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Releases of the back key are consumed so that only the press acts on it;
                    // other releases pass through.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                    // Back walks the WebView history while there is one and closes the activity
                    // once there is none.
                    if (view.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
                        view.goBack();
                        return true;
                    } else if (!view.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
                        getActivity().finish();
                        return true;
                    }
                    return false;
                }
            });

            view.setDownloadListener(mDownloadListener);

            return rootView;
        }

    }

    /**
     * Turns a download request from the page into a DownloadManager job saved in the public
     * Downloads directory.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {

            downloadBySystem(url, contentDisposition, mimetype);
        }

        private void downloadBySystem(String url,
                                      String contentDisposition, String mimetype) {
            // Shows a loading dialog while the request is built and keeps it in the static field.
            mProgressDialog = ProgressDialog.show(AttachmentViewActivity.this, "", getString(R.string.loading_loading));

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            // The notification stays visible during the download and after it completes; metered
            // and roaming networks are both allowed.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setAllowedOverMetered(true);

            request.setVisibleInDownloadsUi(true);
            request.setAllowedOverRoaming(true);

            // Starts from the platform's guess and prefers an explicit name in the
            // Content-Disposition header. For attachment; filename="docs/report.pdf"; size=10, the
            // text after the first filename= is cut at the first semicolon, unquoted and trimmed
            // to docs/report.pdf, and baseName leaves report.pdf. An empty, "." or ".." result
            // keeps the guessed name.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            if (contentDisposition.indexOf("filename=") >= 0) {
                String named = baseName(contentDisposition.split("filename=", 2)[1].split(";")[0].replace("\"", "").trim());
                if (named.length() > 0 && !named.equals(".") && !named.equals("..")) {
                    filename = named;
                }
            }

            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, filename);


            request.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            request.addRequestHeader("Accept-Language", "en-us,en;q=0.5");
            request.addRequestHeader("Accept-Encoding", "gzip, deflate");
            request.addRequestHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            request.addRequestHeader("Cache-Control", "max-age=0");

            // If the URL does not parse, host stays empty and the cookie lookup uses that empty
            // string.
            String host = "";
            try {
                URL urlend = new URL(url);
                host = urlend.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // The download runs outside the WebView, so the WebView's cookies for the host are
            // added to the request explicitly, with AcSe=0 appended.
            String cookie = CookieManager.getInstance().getCookie(host);


            request.addRequestHeader("Cookie",  cookie + "; AcSe=0");


            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            mDownloadId = downloadManager.enqueue(request);
        }

        /**
         * Keeps the part after the last forward or back slash, dropping any directory the header
         * names. With neither slash, the index is -1 and the whole name is returned; "a\b/c.txt"
         * becomes "c.txt".
         */
        private String baseName(String name) {
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            return name.substring(slash + 1);
        }
    }
}
