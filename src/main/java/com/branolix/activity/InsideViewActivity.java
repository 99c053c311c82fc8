/*
 * Shows a portal page: onCreate copies the intent extras "mUrl", "mTitleName" and "PortalAllRsp"
 * into static fields, sets up the custom title bar, and adds a PlaceholderFragment on first
 * creation. The fragment builds a WebView and a list of the response's record names from those
 * same statics. Tapping a row, and at start the first row, loads the base URL with that record's
 * id appended. The fragment reads statics the activity writes, so onCreate must store them before
 * the fragment's view is created.
 */
package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.branolix.starter.R;
import com.branolix.webservice.WebWrapper.WSPortalAllItem;
import com.branolix.webservice.WebWrapper.WSPortalAllRsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal page: the names of the "PortalAllRsp" records, and "mUrl" (which ends in "&id=")
 * loaded with the chosen record's id, the first record's at start.
 */
public class InsideViewActivity extends BaseActivity {

	/**
	 * Base URL that a record id is appended to; static so the nested fragment and the static
	 * loadRecord can read it.
	 */
	private static String urlStr;
	private static String mTitleName;
	private static WSPortalAllRsp mPortalAllRsp;
	/**
	 * The latest fragment view's WebView, kept here so loadRecord can reach it.
	 */
	private static WebView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout set
		// with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_inside_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_head);
		Bundle bundle = getIntent().getExtras();
		// Without extras the statics keep whatever a previous launch stored, since they belong to
		// the class.
		if (bundle != null) {
			urlStr = bundle.getString("mUrl");
			mTitleName = bundle.getString("mTitleName");
			mPortalAllRsp = (WSPortalAllRsp) bundle.getSerializable("PortalAllRsp");
		}
		updateTitle();

		// On re-creation the fragment manager restores the fragment itself, so adding one again
		// would stack a second fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public void updateTitle() {
		setTitle(mTitleName);
		showBackKey(true, false);
		showRightKey(false, 0, "");
	}

	@Override
	public void showBackKey(boolean flag, boolean isSetCallClicked) {
		super.showBackKey(flag, isSetCallClicked);
		Button backButton = findViewById(R.id.main_head_left_return_button);
		// Runs after the base class has set up the button, then relabels it with a leading "<".
		backButton.setText("<" + getString(R.string.WebView_back));
	}

	/**
	 * Example: a base ending in "&id=" and a record with id "P100" loads "...&id=P100". Needs view
	 * and mPortalAllRsp set and a position within Records.
	 */
	private static void loadRecord(int position) {
		view.loadUrl(urlStr + mPortalAllRsp.Records.get(position).id);
	}

	@SuppressLint("ValidFragment")
	public static class PlaceholderFragment extends Fragment {

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_inside_view, container, false);
			view = rootView.findViewById(R.id.myview);
			WebSettings set = view.getSettings();
			set.setJavaScriptEnabled(true);
			set.setDomStorageEnabled(true);
			set.setAllowFileAccess(true);
			set.setAllowUniversalAccessFromFileURLs(true);
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to another app.
			view.setWebViewClient(new WebViewClient());
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back steps through the WebView's history while it has any; returning false
					// otherwise leaves the key to the activity.
					if (keyCode == KeyEvent.KEYCODE_BACK && view.canGoBack()) {
						view.goBack();
						return true;
					}
					return false;
				}
			});

			List<String> names = new ArrayList<String>();
			// With no response or no records the list stays empty and nothing is loaded.
			if (mPortalAllRsp != null && mPortalAllRsp.Records != null) {
				for (WSPortalAllItem record : mPortalAllRsp.Records) {
					names.add(record.name);
				}
			}
			ListView list = rootView.findViewById(R.id.portal_list);
			list.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					loadRecord(position);
				}
			});
			// Guarded because Records.get(0) on an empty list would throw.
			if (!names.isEmpty()) {
				loadRecord(0);
			}
			return rootView;
		}
	}
}
