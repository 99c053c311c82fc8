/*
 * Lets the user edit login settings (server address, user name, password, auto-login switch and
 * language) and stores them in a private SharedPreferences file. onCreate applies the saved
 * language and attaches PlaceholderFragment, whose onCreateView fills the static view fields and
 * builds the language spinner. onResume then reads preferences through loadDatas and pushes them
 * into those views through setDatas. Confirming runs saveDatas, which validates and stores the
 * values, fetches logon config from the server, and then leaves through launcherLoginActivity. The
 * activity, the static fragment and the listeners share state through static fields.
 */
package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.branolix.manager.UserManager;
import com.branolix.starter.GaiaApplication;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;
import com.branolix.utils.AesEncrypt;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;
import com.branolix.utils.Log.ILogger;
import com.branolix.utils.Utils;
import com.branolix.webservice.WebWrapper;
import com.branolix.webservice.WebWrapper.LanguageType;
import com.branolix.webservice.WebWrapper.WSLogonConfigReq;
import com.branolix.webservice.WebWrapper.WSLogonConfigRsp;
import com.branolix.widgets.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class LoginSetActivity extends FragmentActivity {
	/**
	 * Points at the latest created activity; the static fragment, initLanguage and the web
	 * callbacks all use it as their Context.
	 */
	private static Context mContext;
	private SharedPreferences mSharePre;
	/**
	 * Static so the fragment's focus listener can write it; saveDatas overwrites it from the text
	 * field anyway.
	 */
	private static String mServerAddress;
	private String mUser;
	private String mPassword;
	/**
	 * Stored language, or the system language when none is stored; sent with the logon config
	 * request and saved back unchanged.
	 */
	private String mLangue;
	/**
	 * Controls whether the auto-login switch is clickable; the server response can turn it off in
	 * storage.
	 */
	private boolean mAllowAutoLogin = true;
	private boolean mAutoLogin = false;
	/**
	 * The spinner's current choice, written by its listener and persisted only by saveDatas.
	 */
	private static String mSelectedLangue;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Item id matched in onOptionsItemSelected to run done.
	 */
	private static final int ACTION_DONE_MENU_ID = 0;
	private static View rootView;
	private boolean isActive = true;

	private static final ILogger LOG = new ILogger() {

		@Override
		public String tag() {
			return "LoginSetActivity";
		}

		@Override
		public int logLevel() {
			return Log.L_A;
		}

	};

	/**
	 * Language Combo
	 */
	private static Spinner languageSpinner;
	private static ArrayAdapter<LanguageType> adapter;
	/**
	 * Holds the four built-in languages when SupportLanguages is null, and in that case it is the
	 * same object as SupportLanguages.
	 */
	private static List<LanguageType> list = new ArrayList<LanguageType>();
	/**
	 * Set true by any touch on the language spinner and never reset in this class; it makes
	 * launcherLoginActivity end the process instead of opening LoginActivity.
	 */
	private static boolean mIsChangeLanguage = false;

	/**
	 * If still null when initLanguage runs, it is set to the built-in list; while it is null,
	 * setDatas skips choosing a spinner position.
	 */
	public static List<LanguageType> SupportLanguages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Preferences are read before setContentView so the saved language is applied before the
		// layout inflates; an empty string is passed when nothing is saved.
		if (mSharePre == null)
			mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
		Utils.updateResources(this,
				mSharePre.getString(Constants.KEY_SHARE_SELECTED_LANGUE, ""));
		setContentView(R.layout.activity_login_set);
		ActionBar mActionBar = getActionBar();
		String title_name = GaiaApplication.isMainLand ? this.getString(R.string.app_version)
				: "t" + this.getString(R.string.app_version);

		if (mActionBar != null) {
			mActionBar.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.drawable_actionbar_bg_color));
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setTitle(this.getString(R.string.title_name) + " "
					+ title_name);
			mActionBar.show();
		}
		// The fragment is added only on a fresh start, because on recreation the framework
		// restores it and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ACTION_DONE_MENU_ID, 1, R.string.Title_confirm)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ACTION_DONE_MENU_ID) {
			done();
		}
		// After done runs, the item still goes to super, so the selection is not marked as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}

	public void done() {
		saveDatas();
	}

	/**
	 * Underlines and makes clickable the whole text, which is the Privacy string unless titleId is
	 * positive; a tap opens showPrivacy with an empty title.
	 */
	public static SpannableString getClickableSpan(final Context context,
			int titleId) {
		String title = context.getString(R.string.Privacy);
		if (titleId > 0) {
			title = context.getString(titleId);
		}
		SpannableString spanableInfo = new SpannableString(title);
		int start = 0;
		int end = spanableInfo.length();
		spanableInfo.setSpan(new UnderlineSpan(), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(new ClickableSpan() {
			public void onClick(View v) {
				showPrivacy(context, "http://privacy.example/privacy.aspx",
						"");
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanableInfo;
	}

	/**
	 * Passes the URL and title to OutsideViewActivity under the keys "mUrl" and "mTitleName".
	 */
	public static void showPrivacy(final Context context, String Url,
			String title) {
		Intent intent = new Intent(context, OutsideViewActivity.class);
		Bundle b = new Bundle();
		b.putString("mUrl", Url);
		b.putString("mTitleName", title);
		intent.putExtras(b);
		context.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so field edits that were never saved are replaced by the stored
		// values when the user returns.
		loadDatas();
		setDatas();
	}

	private void loadDatas() {
		if (mSharePre == null)
			mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
		mServerAddress = mSharePre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
		// Defaults: auto-login is allowed but off when nothing is stored.
		mAllowAutoLogin = mSharePre.getBoolean(Constants.KEY_SHARE_ALLOW_AUTO_LOGIN, true);
		mAutoLogin = mSharePre.getBoolean(Constants.KEY_SHARE_AUTO_LOGIN, false);
		mUser = mSharePre.getString(Constants.KEY_SHARE_USER_NAME, "");
		String password = mSharePre.getString(Constants.KEY_SHARE_PASSWORD, "");
		try {
			// The password is stored encrypted; if decryption throws, the field gets an empty
			// password instead of a crash.
			mPassword = AesEncrypt.decrypt(AesEncrypt.MASTER_AES_PWD, password);
		} catch (Exception e) {
			Log.I(LOG, e.getMessage());
			mPassword = "";
		}
		mLangue = mSharePre.getString(Constants.KEY_SHARE_LANGUE, "");
		if (TextUtils.isEmpty(mLangue))
			mLangue = Utils.getCurrentSystemLanguage();

		mSelectedLangue = mSharePre.getString(Constants.KEY_SHARE_SELECTED_LANGUE, "");
	}

	private void setDatas() {
		// The switch reflects stored state even when it is not clickable, because setChecked works
		// regardless of clickability.
		mtbAutoLogin.setClickable(mAllowAutoLogin);
		mServerNametxt.setText(mServerAddress);
		mtbAutoLogin.setChecked(mAutoLogin);
		mUserNametxt.setText(mUser);
		// The password is shown only when auto-login is on; otherwise it is blanked so no stored
		// password appears in the field.
		mPassWordtxt.setEnabled(mAutoLogin);
		if (!mAutoLogin)
			mPassword = "";
		mPassWordtxt.setText(mPassword);
		// Falls back to index 0 when nothing matches. For example, a selected "vi-VN" with the
		// built-in list gives index 3; an empty selection uses mLangue.
		int selectedIndex = 0;
		if (SupportLanguages != null) {
			mSelectedLangue = TextUtils.isEmpty(mSelectedLangue) ? mLangue
					: mSelectedLangue;
			for (int i = 0; i < SupportLanguages.size(); i++) {
				if (SupportLanguages.get(i).Language
								.equals(mSelectedLangue)) {
					selectedIndex = i;
					break;
				}
			}

			languageSpinner.setSelection(selectedIndex);
		}
	}

	private void saveDatas() {
		// Every branch below must dismiss this dialog: the address check, both server callbacks
		// and the local launch path.
		mProgressDialog = ProgressDialog.show(LoginSetActivity.this, "",
				getString(R.string.pullrefresh_loading));
		mProgressDialog.setOnKeyListener(ONKEYLISTENER);
		mServerAddress = mServerNametxt.getText().toString().trim();
		mAutoLogin = mtbAutoLogin.isChecked();
		mUser = mUserNametxt.getText().toString().trim();
		mPassword = mPassWordtxt.getText().toString().trim();
		if (mSharePre == null)
			mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
		Editor editor = mSharePre.edit();
		if (TextUtils.isEmpty(mServerAddress)
				|| (!mServerAddress.toLowerCase().startsWith("http://") && !mServerAddress
						.toLowerCase().startsWith("https://"))) {
			Utils.createDialog(mContext, R.string.URL_Begin).show();
			mProgressDialog.dismiss();
		} else {
			if (mServerAddress.lastIndexOf("/") == mServerAddress.length() - 1) {
				mServerAddress = mServerAddress.substring(0,
						mServerAddress.length() - 1);
			}
			editor.putString(Constants.KEY_SHARE_SERVER_ADDRESS, mServerAddress);
			editor.putBoolean(Constants.KEY_SHARE_AUTO_LOGIN, mAutoLogin);
			// The now-login flag mirrors the auto-login choice.
			editor.putBoolean(Constants.KEY_IS_NOW_LOGIN, mAutoLogin);
			editor.putString(Constants.KEY_SHARE_USER_NAME, mUser);
			String password = "";
			try {
				// If encryption throws, the plain password is stored under the same key.
				password = AesEncrypt.encrypt(AesEncrypt.MASTER_AES_PWD, mPassword);
			} catch (Exception e) {
				password = mPassword;
				Log.I(LOG, e.getMessage());
			}

			editor.putString(Constants.KEY_SHARE_PASSWORD, password);
			editor.putString(Constants.KEY_SHARE_LANGUE, mLangue);
			editor.putString(Constants.KEY_SHARE_SELECTED_LANGUE, mSelectedLangue);
			editor.commit();

			// The selected language is also written to the app's default preferences, separate
			// from the settings file above.
			SharedPreferences appPrefs = PreferenceManager
					.getDefaultSharedPreferences(GaiaApplication.getAppContext());
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			appPrefsEditor.putString(Constants.KEY_SHARE_SELECTED_LANGUE,
					mSelectedLangue);
			appPrefsEditor.commit();

			if (!TextUtils.isEmpty(mServerAddress))
				WebWrapper.getWSLogonConfig(mContext,
						new WSLogonConfigReq(Constants.APP_CODE, mLangue,
								mContext), new WebWrapper.WSLogonConfigCb() {
							@Override
							public void onResponse(int responseCode,
									WSLogonConfigRsp response) {
								// Only LOGIN_RESULT_OK applies the response; any other code goes
								// to onErrorResponse(null), which still opens the login screen.
								if (responseCode == UserManager.LOGIN_RESULT_OK) {
									if (mSharePre == null)
										mSharePre = mContext
												.getSharedPreferences(
														Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
									Editor editor = mSharePre.edit();
									// When the server forbids auto logon, auto-login and the
									// stored password are cleared, with a toast only if the user
									// had turned auto-login on.
									if (response.IsAllowAutoLogon) {
										editor.putBoolean(
												Constants.KEY_SHARE_ALLOW_AUTO_LOGIN,
												true);
									} else {
										if (mAutoLogin) {
											Utils.showToast(R.string.diable_auto_login);
										}
										editor.putBoolean(
												Constants.KEY_SHARE_ALLOW_AUTO_LOGIN,
												false);
										editor.putBoolean(
												Constants.KEY_SHARE_AUTO_LOGIN, false);
										editor.putString(Constants.KEY_SHARE_PASSWORD,
												"");
									}
									// Custom name, site code and encryption flag are stored
									// whichever way auto logon was decided.
									editor.putString(Constants.KEY_APP_CUSTOM_NAME,
											response.AppCustomName);
									editor.putString(Constants.KEY_SHARE_SITE_CODE,
											response.SiteCode);
									editor.putBoolean(Constants.KEY_SHARE_IS_ENCRYPT,
											response.IsEncrypt);
									editor.commit();
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									launcherLoginActivity();
								} else {
									onErrorResponse(null);
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								// when exception, and still could into login
								launcherLoginActivity();
							}
						}, true);
			else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				launcherLoginActivity();
			}
		}
	}

	/**
	 * After a spinner touch, System.exit(0) ends the process instead of opening LoginActivity.
	 * Otherwise this activity is finished so Back from LoginActivity does not return here.
	 */
	private void launcherLoginActivity() {
		if (mIsChangeLanguage) {
			System.exit(0);
		} else {
			Intent mIntent = new Intent(LoginSetActivity.this,
					LoginActivity.class);
			startActivity(mIntent);
			finish();
		}
	}

	@SuppressLint("ValidFragment")
	public static class PlaceholderFragment extends Fragment {
		@Override
		public Context getContext() {
			return super.getContext();
		}

		@SuppressLint("ValidFragment")
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_login_set, container,
					false);

			mServerNametxt = rootView
					.findViewById(R.id.server_address);
			mServerNametxt
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								mServerAddress = mServerNametxt.getText()
										.toString().trim();
								if (mServerAddress == null)
									return;
								if (!mServerAddress.toLowerCase().startsWith(
										"http://")
										&& !mServerAddress
												.toLowerCase()
												.startsWith("https://")) {
									Utils.createDialog(mContext,
											R.string.URL_Begin).show();
								}
							}
						}
					});
			mUserNametxt = rootView.findViewById(R.id.setting_user);
			mPassWordtxt = rootView
					.findViewById(R.id.setting_password);
			mPassWordtxt
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only key events with the Enter key trigger done, so IME actions that
							// arrive with a null event are ignored. Returning false keeps the
							// default editor handling.
							if (event != null) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
									((LoginSetActivity) PlaceholderFragment.this
											.getActivity()).done();
								}
							}
							return false;
						}
					});

			mtbAutoLogin = rootView.findViewById(R.id.auto_switch);
			// Turning auto-login off clears the password, so saveDatas then encrypts and stores an
			// empty string.
			mtbAutoLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					boolean autoLogin = mtbAutoLogin.isChecked();
					mPassWordtxt.setEnabled(autoLogin);
					if (!autoLogin)
						mPassWordtxt.setText("");
				}
			});
			TextView textview_privacy = rootView
					.findViewById(R.id.privacy);
			// Passing 0 keeps the default Privacy text; LinkMovementMethod is what lets the
			// ClickableSpan receive taps.
			textview_privacy.setText(getClickableSpan(mContext, 0));
			textview_privacy.setMovementMethod(LinkMovementMethod.getInstance());
			initLanguage(rootView);

			return rootView;
		}
	}

	/**
	 * initial language combo
	 * 
	 * @param view
	 */
	private static void initLanguage(View view) {
		// Rebuilds the adapter on each fragment view creation from SupportLanguages, or from the
		// built-in list if that is null.
		if (SupportLanguages == null) {
			list.clear();
			list.add(new LanguageType("简体中文", "zh-CN"));
			list.add(new LanguageType("繁體中文", "zh-TW"));
			list.add(new LanguageType("English", "en-US"));
			list.add(new LanguageType("Tiếng Việt", "vi-VN"));
			SupportLanguages = list;
		} else
			list = SupportLanguages;
		languageSpinner = view.findViewById(R.id.language);
		adapter = new ArrayAdapter<WebWrapper.LanguageType>(mContext,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(adapter);
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Child 0 is the spinner's displayed item view, recolored on each selection;
				// onNothingSelected reuses this static reference.
				textview = (TextView) languageSpinner.getChildAt(0);
				textview.setTextColor(Color.BLACK);
				parent.setVisibility(View.VISIBLE);
				LanguageType item = (LanguageType) languageSpinner
						.getSelectedItem();
				// The choice updates resources at once but is persisted only when saveDatas runs.
				mSelectedLangue = item.Language;
				Utils.updateResources(mContext, item.Language);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				textview.setText("NONE");
				parent.setVisibility(View.VISIBLE);
			}

		});
		languageSpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mIsChangeLanguage = true;
				Log.I(LOG, "Spinner Touch事件被触发!");
				// Returning false lets the spinner still open its dropdown after the flag is set.
				return false;
			}
		});
	}

	private static ClearEditText mServerNametxt;

	private static TextView textview;
	private static EditText mUserNametxt, mPassWordtxt;
	private static Switch mtbAutoLogin;

	private DialogInterface.OnKeyListener ONKEYLISTENER = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Back on the progress dialog dismisses it and consumes the key on ACTION_DOWN only; a
			// request already sent is not cancelled.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				mProgressDialog.dismiss();
				return true;
			}
			return false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves through launcherLoginActivity and then still reaches super, which by
			// default also finishes the activity.
			launcherLoginActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops the preferences reference; each user re-fetches it through its null check.
		mSharePre = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}
}
