/*
 * Shows a web page in a WebView hosted by a fragment, taking the page URL and title from intent
 * extras. The activity's onCreate stores the extras and itself in static fields, and the fragment
 * reads them later to configure and load the WebView. On the first intercepted request after the
 * view is built, login, culture and device cookie strings stored in shared preferences are copied
 * into the cookie manager for that URL. Links open either an attachment viewer or load in place. A
 * script-callable close hook or the back key can end the activity.
 */
package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;

public class MessageViewActivity extends BaseActivity {
	
	private static final int FILECHOOSER_RESULTCODE = 1;
	
	/**
	 * These are static so that the fragment, a static nested class, can reach the activity's URL,
	 * context and WebView. Each new activity or fragment overwrites them.
	 */
	private static View rootView;
	private static String urlStr;
	private static String mTitleName;
	private static WebView view;
	private static Context mContext;
	
	/**
	 * Counts requests seen by shouldInterceptRequest since the fragment last reset it to 0. Only
	 * the request that finds it at 0 syncs cookies.
	 */
	private static int times;
	private final static Log.ILogger logger = new Log.ILogger() {
        @Override
        public String tag() {
            return "MessageViewActivity";
        }

        @Override
        public int logLevel() {
            return Log.L_A;
        }
    };
    public static Handler h=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_view);
		// This must be set before the first web request, because getCookies returns an empty
		// string while mContext is null.
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			urlStr = bundle.getString("mUrl");
			Log.I(logger, "url:"+urlStr);
			mTitleName = bundle.getString("mTitleName");
		}
                
		
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Creates the sync manager instance and enables cookies. It then writes the stored cookies
	 * through getCookies and flushes them with sync(). The logged length is 0 when no context has
	 * been set yet.
	 */
	public static void synCookies(Context context, String url) {
		Log.I(logger, "step1");
	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    Log.I(logger, "step2");
	    String cookies = getCookies(url, cookieManager);
	    Log.I(logger, "cookies length:"+cookies.length());
	    CookieSyncManager.getInstance().sync();
	    Log.I(logger, "step4");
	  }
	
	/**
	 * Reads three stored cookie strings, sets each one on url, and returns them joined by
	 * semicolons. For stored values a=1, b=2 and c=3, the result is a=1;b=2;c=3. A missing
	 * preference yields null, which the concatenation renders as the text null.
	 */
	protected static String getCookies(String url, CookieManager cookieManager) {
		if(mContext == null)
			return "";
		
		SharedPreferences mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
		
		String CookieLoginId = mSharePre.getString(Constants.KEY_SHARE_COOKIE_LOGINID, null);
		String CookieCultureCode = mSharePre.getString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, null);
		String DeviceId = mSharePre.getString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, null);
		cookieManager.setCookie(url, CookieLoginId);
		cookieManager.setCookie(url, CookieCultureCode);
		cookieManager.setCookie(url, DeviceId);
	    return CookieLoginId+";"+CookieCultureCode+";"+DeviceId;
	}
	
	

	/**
	 * A placeholder fragment containing a simple view.
	 */
	@SuppressLint("ValidFragment")
	public  static class PlaceholderFragment extends Fragment {

		@SuppressLint("ValidFragment")
		public PlaceholderFragment() { 
	    }

		@SuppressLint({ "NewApi", "JavascriptInterface" })
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_message_view,
					container, false);
			// initialize controler
			view = rootView.findViewById(R.id.myview);
			view.setScrollBarStyle(2);
			WebSettings set = view.getSettings();
		    set.setBuiltInZoomControls(true);
		    set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		    set.setUseWideViewPort(true);
		    set.setLoadWithOverviewMode(true);
		    set.setJavaScriptEnabled(true);
		    set.setDomStorageEnabled(true);
		    set.setAllowFileAccess(true); 
		    // File access is on, but pages loaded from file URLs may not reach other file or web
		    // origins.
		    set.setAllowUniversalAccessFromFileURLs(false);
		    set.setAllowFileAccessFromFileURLs(false);
		    // Exposes GoClose to page script as GaiaMessage.GoClose(), which lets the page end
		    // this activity.
		    view.addJavascriptInterface(new Object(){
		    	@JavascriptInterface
		    	public void GoClose(){
		    		  // The finish is posted through h so it runs as a handler message rather than
		    		  // inside the script callback.
		    		  h.post(new Runnable() {
			                @Override
			                public void run() {	                    
			                	getActivity().finish();
			                }
			    		  });
		    	}
		    }, "GaiaMessage");
		    // Reset before loading so that cookies are synced on this view's first request.
		    times = 0;
		    view.loadUrl(urlStr);
		    view.setWebChromeClient(new WebChromeClient() {

		    @SuppressLint("NewApi")
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		           super.onProgressChanged(view, newProgress);
		     }
		    });
		    view.setWebViewClient(new WebViewClient(){
            	@Override
            	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		// Only a match past index 0 counts. For a normal URL the path follows the
            		// scheme and host, so the index is positive and the attachment viewer opens
            		// instead of the WebView.
            		if(url.indexOf("/file/download/") > 0){
            			 ((BaseActivity)getActivity()).StartAttachmentView(getActivity(), url,getString(R.string.WebView_lookattachment));
            		}else {
						   view.loadUrl(url);
            			
            		}
            		// Both branches return true, telling the WebView that this method handled the
            		// navigation.
            		return true;
            	}
            	@Override
            	public void onReceivedSslError(WebView view,
            			SslErrorHandler handler, SslError error) {
            		// Any certificate error cancels the load instead of proceeding.
            		handler.cancel();
            	}
            	@Override
            	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            		// cookies are synced once, before the first request
            		if (times == 0) {
            			synCookies(mContext, url);
            		}
            		times ++;
            		// The default implementation returns null, so the WebView fetches every
            		// resource itself.
            		return super.shouldInterceptRequest(view, url);
            	}
            	});
		    view.setOnKeyListener(new View.OnKeyListener() {
		    	@Override 
		    	public boolean onKey(View v, int keyCode, KeyEvent event) {
		    		// Non-down back events are consumed too, so the up event that follows a
		    		// handled down does not reach the activity.
		    		if (event.getAction() != KeyEvent.ACTION_DOWN) {
		    			return keyCode == KeyEvent.KEYCODE_BACK;
		    		}
		    		// Back walks the page history first and finishes the activity only when no
		    		// history is left. Other keys pass through.
		    		if (view.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
		    			view.goBack();
		    			return true;
		    		}else if(!view.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
		    			getActivity().finish();
		    			return true;
		    		}
		    		return false; 
		    	}
		    });
			return rootView;
	
		}


	}
}
