/*
 * Shows a page in a WebView under a custom title bar, with agree and disagree buttons that record
 * the user's privacy choice. onCreate stores the URL, title and context in static fields, installs
 * the header layout, wires its back button, and then adds the fragment, which builds the buttons
 * and WebView from those fields. Either choice writes the flag to shared preferences and then
 * clicks the stored back button, which steps back through page history or finishes the activity.
 * Accepting also registers the push client. Following any link reveals a close button that
 * finishes the activity directly.
 */
package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.branolix.starter.GaiaApplication;
import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;

public class OutsideViewActivity extends BaseActivity {

	/**
	 * These are static so that the nested fragment and the static helpers can reach the activity's
	 * views, URL and context. backButton is set by showBackKey and must exist before acceptPrivacy
	 * runs.
	 */
	private static View rootView;
	private static String urlStr;
	private static String mTitleName;
	private static WebView view;
	private static Button mAgree;
	private static Button mDisagree;
	private static Button backButton;
	private static Context mContext;
	private static SharedPreferences mSharePre;
	
	private final static Log.ILogger logger = new Log.ILogger() {
        @Override
        public String tag() {
            return "OutsideViewActivity";
        }

        @Override
        public int logLevel() {
            return Log.L_A;
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its header
		// layout can only be installed after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_outside_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_head);	
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			urlStr = bundle.getString("mUrl");
			mTitleName = bundle.getString("mTitleName");
		}
		// Runs after the header is installed, because showBackKey looks up its button in that
		// layout.
		updateTitle();

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.outside_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateTitle() {
		setTitle(mTitleName);
		showBackKey(true, false);
		showRightKey(false, 0, "");
	}
	
	@Override
	public void showBackKey(boolean flag, boolean isSetCallClicked){
		backButton = findViewById(R.id.main_head_left_return_button);
		// The lookup returns null when the header has no such button, and in that case nothing
		// changes.
		if(backButton != null && backButton instanceof Button){
			if(flag){
				backButton.setVisibility(View.VISIBLE);
				backButton.setText("<"+getString(R.string.WebView_back));

				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Steps back through the WebView history and finishes only once the first
						// page is reached.
						if (view.canGoBack()) {
							view.goBack();
						}else{
							finish();
						}
					}
				});
                
			}else{
				// INVISIBLE hides the button but keeps its space in the header.
				backButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
    @Override
    public void showCloseKey(boolean flag, boolean isSetCallClicked){
    	// This button is shown only after a link has been followed. Unlike back, it finishes at
    	// once, whatever the history holds.
    	Button closeButton = findViewById(R.id.main_head_left_Close_button);
		if(closeButton != null && closeButton instanceof Button){
			if(flag){
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setText(getString(R.string.WebView_close));

				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
                
			}else{
				closeButton.setVisibility(View.INVISIBLE);
			}
		}
    	
    }
    /**
     * Preferences are loaded on first use and cached in the static field. commit() writes
     * synchronously, so the flag is stored before the back click can finish the activity.
     */
    private static void acceptPrivacy(boolean flag){
    	if(mSharePre == null)
    		mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor edit = mSharePre.edit();
    	edit.putBoolean(Constants.KEY_SHARE_ACCEPTED_PRIVACY, flag);
		edit.commit();
		
		if(flag){
			// Both choices leave through the back button's handler, so a page that has history
			// goes back one step instead of closing.
			backButton.performClick();
			((GaiaApplication)mContext.getApplicationContext()).registerPushClient();
		}else{
			backButton.performClick();
		}
		
    }
    
    /**
     * Starts MainActivity with the IsExist extra in a fresh task, clearing the current task, and
     * then finishes this activity. mContext must be this activity for the cast to succeed.
     */
    private static void exitApp(){/* exit app */
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("IsExist", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
		((Activity)mContext).finish();
    }

	/**
	 * A placeholder fragment containing a simple view.
	 */
	@SuppressLint("ValidFragment")
	public  static class PlaceholderFragment extends Fragment {

		@SuppressLint("ValidFragment")
		public PlaceholderFragment() { 
	    }

		@SuppressLint({ "NewApi" })
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			rootView = inflater.inflate(R.layout.fragment_outside_view,container, false);
			// initialize controler
			mAgree = rootView.findViewById(R.id.agree_privacy);
			// Both buttons route to acceptPrivacy, passing in the user's choice.
			mAgree.setOnClickListener(new View.OnClickListener(){
			     @Override
			     public void onClick(View view){
			    	 acceptPrivacy(true);  
                     }

			});   
			mDisagree = rootView.findViewById(R.id.disagree_privacy);
			mDisagree.setOnClickListener(new View.OnClickListener(){
			     @Override
			     public void onClick(View view){
			    	 acceptPrivacy(false);  
                     }

			});   
			view = rootView.findViewById(R.id.myview);
			view.setScrollBarStyle(2);
			WebSettings set = view.getSettings();
			set.setAllowFileAccess(true); 
		    set.setBuiltInZoomControls(true);
		    set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		    set.setUseWideViewPort(true);
		    set.setLoadWithOverviewMode(true);
		    set.setJavaScriptEnabled(true);
		    set.setDomStorageEnabled(true);
		    // Pages from file URLs may not read content from other origins.
		    set.setAllowUniversalAccessFromFileURLs(false);
		    view.loadUrl(urlStr);
		    view.setWebChromeClient(new WebChromeClient() {

		    @SuppressLint("NewApi")
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		           super.onProgressChanged(view, newProgress);
		           // The title shows the loading string plus "..." until progress reaches 100,
		           // then switches back to the passed title.
		           if(newProgress == 100){
		   			   ((BaseActivity)getActivity()).setTitle(mTitleName);
		   		   }else{
		   			   ((BaseActivity)getActivity()).setTitle(getString(R.string.loading_loading)+"...");
		   		   }
		     }

		});
		   view.setWebViewClient(new WebViewClient(){
	    	  @Override
	    	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		  // Every followed link loads in this same view and shows the close button.
	    		  // Returning true tells the WebView that the navigation was handled.
	    		  view.loadUrl(url);
	    		  ((OutsideViewActivity)getActivity()).showCloseKey(true, false);
	    		  return true;
	    	  }
   		      @Override
   		      public void onReceivedSslError(WebView view,
  				          SslErrorHandler handler, SslError error) {
 		    	  // A certificate error cancels the load.
 		    	  handler.cancel();
   		      }
	      }
	   );
	    view.setOnKeyListener(new View.OnKeyListener() {
	    	@Override 
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		// Up and other non-down back events are consumed so they match the handled down
	    		// event. Back goes through history first and finishes the activity when none
	    		// remains.
	    		if (event.getAction() != KeyEvent.ACTION_DOWN) {
	    			return keyCode == KeyEvent.KEYCODE_BACK;
	    		}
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
