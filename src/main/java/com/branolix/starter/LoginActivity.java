/*
 * Runs the sign-in screen: it restores saved settings and credentials, fetches the server logo and
 * logon configuration, and sends the login on a background thread through UserManager. onCreate
 * applies the saved language, starts the logo download and wires the buttons. Each onResume then
 * calls CheckPrivacy, loadDatas, setDatas and checkConfig; setDatas may start an auto login, and
 * checkConfig may run it again once the server config arrives. A login result leads to
 * MainActivity, MessageViewActivity, a one-time-code dialog or a toast. All of these read and
 * write the same SharedPreferences file, and static fields keep the one-time-code state when the
 * activity is recreated.
 */
package com.branolix.starter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.branolix.activity.LoginSetActivity;
import com.branolix.activity.MainActivity;
import com.branolix.activity.MessageViewActivity;
import com.branolix.activity.OutsideViewActivity;
import com.branolix.adapter.AppListAdapter;
import com.branolix.adapter.RVImageAdapter;
import com.branolix.events.NetworkExceptionEvent;
import com.branolix.manager.UserManager;
import com.branolix.utils.AesEncrypt;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;
import com.branolix.utils.Utils;
import com.branolix.webservice.RequestManager;
import com.branolix.webservice.WebWrapper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {
	private  static final Log.ILogger LOGGER = new Log.ILogger() {
		
		 @Override
		 public String tag() {
			 return "LoginActivity";
		 }
		 
		 @Override
		 public int logLevel() {
			 return Log.L_A;
		 }
	};

	
	/**
	 * Used both as the managed dialog id (showDialog, removeDialog, onCreateDialog) and as the
	 * login result code that asks for a one-time code.
	 */
	private final static int MSG_SHOW_DIALOG = 0x3ea;
	private Button btnLogin;
	private ImageView btnLoginSet;
	private Context mContext;
	private SharedPreferences mSharePre = null;
	private String mUser, mPassword;
	private EditText mUserNametxt, mPasswordtxt;
	private String mCurrentLanguage;
	private boolean mAutoLogin; // auto login
	private boolean mIsEncrypt; // is Encrypt
	/**
	 * Re-read from preferences in onCreate, loadDatas and setDatas; an empty value means no server
	 * is set, which skips the logo fetch and the config request and hides the forgot-password
	 * link.
	 */
	private  static String mServerAddress = "";
	public ProgressDialog mProgressDialog = null;
	public ProgressDialog mLoadingDialog = null;
	/**
	 * Counts logins started since the last onResume; setDatas auto-logs-in only while it is still
	 * 0, so at most one automatic attempt is made per resume.
	 */
	private int mAutoTime = 0;
	/**
	 * Holds the password exactly as sent, plain or encrypted, so the background login thread can
	 * read it.
	 */
	private String desPassword = "";
	private String mSiteCode = "";
	ImageView mLogo = null;
    /**
     * These three are static so they outlive a recreated activity: onResume reopens the code
     * dialog with the saved title, and checkConfig puts the saved password back into the field.
     */
    private static boolean mIsInputOtpCode = false;
    private static String mOtpWindowTitle = "";
	private static String mTempPassword = "";
	private RequestQueue mRequestQueue = null;
	private String mDeviceToken = "";
	private TextView mForgetPasswordText = null;
	private ListView mOAuthGridView;
	private RecyclerView mRecyclerView = null;
	private List<String> mImageUrlList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		 // load setting
    	if(mSharePre ==null){
    		mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
		}
	
		// Runs before setContentView, so the saved language is applied before the layout is
		// inflated.
		Utils.updateResources(this, mSharePre.getString(Constants.KEY_SHARE_SELECTED_LANGUE, ""));
		
		setContentView(R.layout.activity_login);
		// EventBus calls handleNetworkException by name for each NetworkExceptionEvent; onDestroy
		// removes this registration.
		EventBus.getDefault().register(this, "handleNetworkException",
				NetworkExceptionEvent.class);

		mServerAddress = mSharePre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
		mSiteCode = mSharePre.getString(Constants.KEY_SHARE_SITE_CODE, "");
		if(!mServerAddress.equals("")) {
			 mLogo = findViewById(R.id.login_image);
			 mRequestQueue = Volley.newRequestQueue(this);
			 // The logo is requested from the server's resource endpoint with name=logo.png, the
			 // stored site code and appDevice=3 as query parameters.
			 String url = mServerAddress + Constants.WEBAPI_URL_RESOURCE + "?" + "name=" + "logo.png&" + "siteCode=" + mSiteCode + "&appDevice=3";
			 ImageRequest request = new ImageRequest(
					 url,
					    new Response.Listener<Bitmap>() {
					        @Override
					        public void onResponse(Bitmap bitmap) {
					            mLogo.setImageDrawable(new BitmapDrawable(LoginActivity.this.getResources(), bitmap));

					        }
					    }, 0, 0, Bitmap.Config.ARGB_8888,
					    new Response.ErrorListener() {
					        @Override
					        public void onErrorResponse(VolleyError error) {
					            // Any download or decode error falls back to the bundled logo.
					            mLogo.setImageResource(R.drawable.logo);

					        }
					    });
			mRequestQueue.add(request);
		}

		initControls();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	private void initControls() {
		btnLogin = this.findViewById(R.id.login_button);
		mUserNametxt = this.findViewById(R.id.login_user_name);
		mPasswordtxt = this.findViewById(R.id.login_user_password);  
	
        btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null code makes this a first-step login with no one-time code.
				login(null);
			}

		});
		btnLoginSet = this.findViewById(R.id.login_Setting);
		
		btnLoginSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadLoginSetActivity();
			}

		});
		mForgetPasswordText = this.findViewById(R.id.forget_password_text);
		mForgetPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the forgot-password page under the server base URL inside
				// MessageViewActivity.
				launcherMessageViewActivity("/account/forgetpsw");
			}

		});
		// Uses the address read in onCreate; INVISIBLE hides the link but keeps its space in the
		// layout.
		if (mServerAddress.equals("")) {
			mForgetPasswordText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Checks run in order (user name, password, server address, privacy acceptance, encryption);
	 * each failure shows a toast and returns before any request starts. otpCode is null for a
	 * normal login and holds the trimmed dialog input for the second step.
	 */
	private void login(String otpCode) {
		Log.I(LOGGER, "mAutoTime = " + mAutoTime);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordtxt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		if (TextUtils.isEmpty(mUserNametxt.getText().toString())){
			Utils.showToast(R.string.my_account_login_username);
			return;
		}  else if(TextUtils.isEmpty(mPasswordtxt.getText().toString())){
			Utils.showToast(R.string.my_account_login_password);
			return;
		} else {
			SharedPreferences shre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
			String serverName = "";
			if(shre != null) {
				serverName = shre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
			}
			if(TextUtils.isEmpty(serverName)) {
				Utils.showToast(R.string.pls_set_Servername);
				// With no server set, the settings screen opens 1.5 s later, after the toast has
				// appeared.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(LoginActivity.this,
								LoginSetActivity.class);
						startActivity(intent);
					}
				}, 1500);
				return;
			}
 
			boolean isAcceptPrivacy = false;
			if(shre != null) {
				isAcceptPrivacy = shre.getBoolean(Constants.KEY_SHARE_ACCEPTED_PRIVACY, false);
			}
			if (!isAcceptPrivacy) {
				Utils.showToast(getString(R.string.accept_privacy_msg));
				return;
			}

			// The progress dialog is created once and reused on later attempts.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, "", this.getString(R.string.pullrefresh_Logining) + "...");
			} else {
				mProgressDialog.show();
			}
			// Back closes only the progress dialog; the login thread keeps running and its
			// callback still acts on the result.
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

						mProgressDialog.dismiss();

						return true;

					}

					else {
						return false; // 默认返回 false
					}
				}
			});
						
	
			desPassword =  mPasswordtxt.getText().toString();
			// password encrypt
			if(mIsEncrypt) {
				try{					
					desPassword = Utils.encryptPWD(desPassword, mContext);
				}catch(Exception ex) {
					Log.I(LOGGER, ex.getMessage());
					desPassword = "";
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					Utils.showToast(ex.toString());
					return;
				}				
			}
			if(mSharePre ==null){
	    		mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
	    	}
			
			mDeviceToken =  mSharePre.getString(Constants.KEY_SHARE_DEVICE_TOKEN, "");
			mCurrentLanguage = mSharePre.getString(Constants.KEY_SHARE_SELECTED_LANGUE, "");
			
			// Incremented before the thread starts, so a later setDatas call in the same resume
			// cycle does not start a second automatic login.
			mAutoTime = mAutoTime + 1;
			// The network login runs off the UI thread; it reads the user name from the field and
			// the password from desPassword.
			new Thread() {
				public void run() {
					try {
						UserManager.getInstance().login(mContext, mUserNametxt.getText().toString(), desPassword,
								otpCode, false, mIsEncrypt, mDeviceToken, mCurrentLanguage, new UserManager.OnLoginListener() {
									@Override
									public void onLogin(int loginResult, WebWrapper.WSLoginRsp loginRsp) {
										String loginMsg = loginRsp.Message;
										if (loginResult == UserManager.LOGIN_RESULT_OK) {

											if(mSharePre ==null){
									    		mSharePre= mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
									    	}
											// KEY_IS_NOW_LOGIN set to true is one of the
											// conditions setDatas checks before auto-logging-in on
											// a later resume.
											SharedPreferences.Editor ed = mSharePre.edit();
											ed.putBoolean(Constants.KEY_IS_NOW_LOGIN, true);
											
											ed.putString(Constants.KEY_SHARE_HOME_URL, loginRsp.ReturnUrl);
											ed.commit();					
											ed.clear();
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
											// Clearing the code state stops onResume from
											// reopening the code dialog.
											mIsInputOtpCode = false;
											mTempPassword = "";

											// An empty ReturnUrl or one without "mobile/home"
											// opens MainActivity and finishes this screen;
											// otherwise the URL is appended to the base URL and
											// shown in MessageViewActivity, which leaves this
											// screen on the stack.
											if (TextUtils.isEmpty(loginRsp.ReturnUrl) ||
												!loginRsp.ReturnUrl.contains("mobile/home")) {
												launcherMainActivity();
											} else {
												launcherMessageViewActivity(loginRsp.ReturnUrl);
											}
										}  else if (loginResult == MSG_SHOW_DIALOG) {
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
											Log.I(LOGGER, loginMsg);
											// The server message becomes the dialog title; the
											// typed password goes into mTempPassword so
											// checkConfig can restore it if the activity is
											// recreated before the code is entered.
											Bundle bundle = new Bundle();
											bundle.putString("title", loginMsg);
											
									      
											mIsInputOtpCode = true;
											mOtpWindowTitle = loginMsg;
											mTempPassword = mPasswordtxt.getText().toString();
											showDialog(MSG_SHOW_DIALOG, bundle);
										}else {
											// Any other result only closes the progress dialog and
											// shows the server message when there is one.
											if (!TextUtils.isEmpty(loginMsg)) {
												Utils.showToast(loginMsg);
											}
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
										}
									}

								});
					} catch (Exception ex) {
						// An exception thrown while making the call gets the same cleanup as a
						// failed result, with the exception text shown.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Utils.showToast(ex.toString());
						Log.I(LOGGER, ex.toString());
					}
				}
			}.start();
		}
	}

	@SuppressWarnings("unused")
	public void handleNetworkException(NetworkExceptionEvent event) {
		Log.I(LOGGER, "handleNetworkException");
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// removeDialog drops the managed code dialog, so onCreateDialog builds it again with fresh
		// arguments when onResume shows it.
		dismissLoadingDialog();
		// Cancels this context's pending RequestManager requests while the screen is paused.
		RequestManager.cancelAll(mContext);
		removeDialog(MSG_SHOW_DIALOG);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this, NetworkExceptionEvent.class);
		if (mRequestQueue != null) {
			// The logo queue exists only when a server address was set in onCreate.
			mRequestQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * dismiss progress dialog
	 */
	private void dismissLoadingDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}
	}

	private void loadLoginSetActivity() {
		Intent intent = new Intent(this, LoginSetActivity.class);
		startActivity(intent);
	}
	
	private void launcherMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing keeps Back on the main screen from returning to the login form.
		this.finish();
	}

	private void launcherMessageViewActivity(String suffixURL) {
		Intent intent = new Intent(this, MessageViewActivity.class);
		Bundle bundle = new Bundle();
		// For example, "/account/forgetpsw" is appended to the base URL from Utils.getUrl and
		// passed as the "mUrl" extra.
		String url = Utils.getUrl(this) + suffixURL;
		bundle.putString("mUrl", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		 if(mSharePre ==null){
	    		mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
	    	}
		 SharedPreferences.Editor ed = mSharePre.edit();
		 // The WebView user agent string is stored again on every resume under KEY_SHARE_UA.
		 ed.putString(Constants.KEY_SHARE_UA, (new WebView(this.mContext)).getSettings().getUserAgentString());
		 ed.commit();
	     // Order matters here. loadDatas fills mUser and mPassword, which setDatas copies into the
	     // fields, and setDatas may start an auto login. checkConfig may call setDatas a second
	     // time, which logs in only if the first call started no login.
	     mAutoTime = 0;
	     CheckPrivacy();
		loadDatas();
		setDatas();
		checkConfig();
		
	    // A login that was waiting for a one-time code reopens its dialog with the saved title.
	    if (mIsInputOtpCode) {
	    	Bundle bundle = new Bundle();
			bundle.putString("title", mOtpWindowTitle);
	    	showDialog(MSG_SHOW_DIALOG, bundle);
	    }
	}
	
	/**
	 * With no server address it only calls setDatas. Otherwise the config request is asynchronous:
	 * on success it saves the server rules and calls setDatas again, which logs in only if no
	 * login has started since resume. Errors are ignored and the saved settings stay as they were.
	 */
	private void checkConfig() {
		if (!TextUtils.isEmpty(mServerAddress)) {
			 WebWrapper.WSLogonConfigReq req = new WebWrapper.WSLogonConfigReq(Constants.APP_CODE, Utils.getCurrentSystemLanguage(), mContext);
			 
			 WebWrapper.getWSLogonConfig(this.mContext, req, new WebWrapper.WSLogonConfigCb() {
		            @Override
		            public void onResponse(int resultCode, WebWrapper.WSLogonConfigRsp rsp) {
		                if (resultCode == UserManager.LOGIN_RESULT_OK) {        
		                	// save config  
		                	saveDatas(rsp.IsAllowAutoLogon, rsp.IsEncrypt, rsp.AppEncryptKey);  
		                	setDatas();
		                	if (mIsInputOtpCode) {
		                		// setDatas has just written the saved password into the field, so
		                		// the password from the pending code step is put back.
		                		mPasswordtxt.setText(mTempPassword);
		                	}

							// Version Detector
		                	if (rsp.ServerVersion != null)
		                		AppListAdapter.mServerVersion = Integer.parseInt(rsp.ServerVersion);
							// A VersionDetector of "0" or "1", ignoring surrounding spaces, shows
							// the update dialog; "0" also disables login once OK is pressed.
							if (rsp.VersionDetector != null
									&& (rsp.VersionDetector.equals("0") || rsp.VersionDetector.trim().equals("0")
											|| rsp.VersionDetector.equals("1") || rsp.VersionDetector.trim().equals("1"))) {
									showConfigDialog(rsp.VersionMessage, rsp.VersionDetector);
							}

							// support languages
							if (rsp.SupportLanguages != null) {
								// The supported language list reaches LoginSetActivity through its
								// static field.
								LoginSetActivity.SupportLanguages = rsp.SupportLanguages;
							}

							if (rsp.OAuthProviders != null) {
								loadOauthProvider(rsp.OAuthProviders);
							}

							// gaia config
							SharedPreferences.Editor ed = mSharePre.edit();
							// The server's custom app name is saved on every successful config
							// response.
							ed.putString(Constants.KEY_APP_CUSTOM_NAME, rsp.AppCustomName);
							ed.commit();
		                }
		            }
		            
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            }
		        }, false);
		}  else {
			setDatas();
		}
	}

	/**
	 * Splits the provider list on ";" and builds one icon URL per entry, e.g. "a;b" gives
	 * ".../content/images/oauth/a.png" and ".../b.png" under the server address, then shows them
	 * in a horizontal list.
	 */
	private void loadOauthProvider(String oauthProviders) {
		List<String> imageUrlList = new ArrayList<String>();
		String providers[]=oauthProviders.split(";");
		for (String provider : providers) {
			String url = String.format("%s/content/images/oauth/%s.png", mServerAddress, provider);
			imageUrlList.add(url);
		}

		mRecyclerView = this.findViewById(R.id.recyclerView);
		// An empty provider string hides the list and leaves the OAuth tip as it is.
		if (TextUtils.isEmpty(oauthProviders)) {
			mRecyclerView.setVisibility(View.INVISIBLE);
			return;
		} else {
			this.findViewById(R.id.oauth_tips).setVisibility(View.VISIBLE);
		}
		RVImageAdapter mRVImageAdapter = new RVImageAdapter(mContext, imageUrlList, this.mServerAddress);
		mRecyclerView.setAdapter(mRVImageAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(layoutManager);    

	}
	
	
	
	/**
	 * The dialog cannot be cancelled, so only OK closes it; with detector "0" the login button
	 * stays disabled, and nothing in this class enables it again.
	 */
	private void showConfigDialog(String aMsg, final String aDetector) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(aMsg);
		builder.setCancelable(false);
		builder.setTitle(R.string.title_update);

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (aDetector.equals("0") || aDetector.trim().equals("0")) {
				btnLogin.setEnabled(false);
				}
			}

		});
		builder.create().show();
	}
	

	/**
	 * load data
	 */
	private void loadDatas() {
		// Decrypts the stored password with the master AES key; any decryption exception leaves
		// the password blank. mIsEncrypt defaults to true when the server has never sent a
		// setting.
		if(mSharePre ==null){
    		mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
    	}
		
		mUser = mSharePre.getString(Constants.KEY_SHARE_USER_NAME, "");
		String desPassword = mSharePre.getString(Constants.KEY_SHARE_PASSWORD, "");
		try {
			mPassword = AesEncrypt.decrypt(AesEncrypt.MASTER_AES_PWD, desPassword);
		} catch (Exception e) {
			Log.I(LOGGER, e.getMessage());
			mPassword = "";
		}
		mServerAddress = mSharePre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
		mAutoLogin = mSharePre.getBoolean(Constants.KEY_SHARE_AUTO_LOGIN, false);
		mIsEncrypt = mSharePre.getBoolean(Constants.KEY_SHARE_IS_ENCRYPT, true); //default true
	}
	
	/**
	 * Auto login runs when auto_login is set and is_now_login is true or missing, and no login has
	 * started since the screen resumed (mAutoTime counts them).
	 */
	private void setDatas() {
		// Each call overwrites whatever the user typed with the loaded values.
		mUserNametxt.setText(mUser); //user name		
		mPasswordtxt.setText(mPassword); //password
		mServerAddress = mSharePre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");		
		
		// KEY_IS_NOW_LOGIN defaults to true, so when it is missing the stored auto-login flag
		// alone decides.
		if(mAutoTime == 0 && mSharePre.getBoolean(Constants.KEY_SHARE_AUTO_LOGIN, false) && mSharePre.getBoolean(Constants.KEY_IS_NOW_LOGIN, true)) {
			login(null);
		}
		if(mSharePre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, null) == null) {
			SharedPreferences.Editor ed = mSharePre.edit();			
			ed.commit();					
			ed.clear();
		}

	}
		
	/**
	 * save data  
	 * WSLogonConfigCb ret
	 */
	private void saveDatas(boolean isAllowAutoLogin, boolean isEncrypt,String key) {		
		if(mSharePre ==null){
			mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
	    }	
		SharedPreferences.Editor ed = mSharePre.edit();
		//save is auto login
		if(isAllowAutoLogin) {
			ed.putBoolean(Constants.KEY_SHARE_ALLOW_AUTO_LOGIN, true);
		} else {
			ed.putBoolean(Constants.KEY_SHARE_ALLOW_AUTO_LOGIN, false);
			ed.putBoolean(Constants.KEY_SHARE_AUTO_LOGIN, false);
			ed.putString(Constants.KEY_SHARE_PASSWORD, "");
			mPassword = "";
			if (mAutoLogin) {
				Utils.showToast(R.string.login_timeout);
			}
		}
		//save is encrypt
		ed.putBoolean(Constants.KEY_SHARE_IS_ENCRYPT, isEncrypt);
		//save encrypt key
		ed.putString(Constants.KEY_SHARE_ENCRYPT_KEY, key);
		
		ed.commit();					
		ed.clear();

	}

	/**
	 * A missing preference key means the user has never answered, while false means they declined.
	 * The tip is shown in both cases, but the privacy page opens on its own, 1.5 s later, only
	 * when no answer is stored.
	 */
	private void CheckPrivacy() {
		if(mSharePre ==null){
			mSharePre= this.mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_PRIVATE);
		}
		boolean hasPrivacyKey = mSharePre.contains(Constants.KEY_SHARE_ACCEPTED_PRIVACY);
		boolean isAcceptPrivacy = mSharePre.getBoolean(Constants.KEY_SHARE_ACCEPTED_PRIVACY, false);
		TextView privacyText = findViewById(R.id.privacy_tip_text);
		if (!isAcceptPrivacy) {
			// show privacy tip
			SpannableString spanString = LoginSetActivity.getClickableSpan(mContext, R.string.accept_privacy_msg);
			int strLen = spanString.length();
			// Colours the whole clickable text white, over any colour the span already had.
			spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, strLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			privacyText.setText(spanString);
			privacyText.setMovementMethod(LinkMovementMethod.getInstance());
			privacyText.setVisibility(View.VISIBLE);
			// open the privacy page only when the user has never answered
			if (!hasPrivacyKey) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(LoginActivity.this, OutsideViewActivity.class);
						String url = "http://portal.example/app/privacy.aspx";
						Bundle bundle = new Bundle();
						bundle.putString("mUrl", url);
						bundle.putString("mTitleName", "");
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}, 1500);
			}
		} else {
			privacyText.setVisibility(View.INVISIBLE);
		}
	}
    
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The id is not checked, so every managed dialog id gets the code dialog; a missing title
        // becomes an empty string.
        String title = args.getString("title");
		if (title == null) {
			title = "";
        }
        return showDialog(mContext, title);
    }
    
    /**
     * Builds the one-time-code dialog. OK calls login with the trimmed input, which runs every
     * check again and sends the password field with the code. Cancel clears the input and closes
     * the dialog, and the code state stays set.
     */
    private Dialog showDialog(Context context, String title) {
		if (context == null) {
			throw new NullPointerException("context is null!");
		}
		final View otpCodeInputView = LayoutInflater.from(this).inflate(R.layout.view_dialog_edit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(otpCodeInputView);

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText otpCodeInputET = otpCodeInputView.findViewById(R.id.input);
				String otpCode = otpCodeInputET.getText().toString().trim();
				login(otpCode);
			}
		});

		builder.setNegativeButton(R.string.my_account_Cancel_Button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText otpCodeInputET = otpCodeInputView.findViewById(R.id.input);
				otpCodeInputET.setText("");
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
