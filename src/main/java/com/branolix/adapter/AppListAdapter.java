/*
 * Backs a list or grid with the apps from one web-service response, one cell per entry of its Apps
 * list. getView inflates the cell layout only when no recycled view is given, keeps the three
 * child views in an AppItemCellView tag, then fills in the icon, name and count badge. The icon
 * path depends on the static mServerVersion, which all instances share, so it has to be set before
 * cells are bound.
 */
package com.branolix.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.branolix.bean.AppItemCellView;
import com.branolix.starter.R;
import com.branolix.utils.Utils;
import com.branolix.webservice.WebWrapper;

public class AppListAdapter extends BaseAdapter{
	
	private Context mContext = null;
	
	private WebWrapper.WSMyAppRsp myAppRsp= null;
	
	private LayoutInflater inflater;

    /**
     * Static, so one assignment changes the icon path for every adapter. It is read again each
     * time a cell is bound.
     */
    public static int mServerVersion;
	
	public AppListAdapter(Context context, WebWrapper.WSMyAppRsp myAppRsp) {
		mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) mContext).getLayoutInflater();
		this.myAppRsp = myAppRsp;
	}
 
	@Override
	public int getCount() {
		// A null Apps list counts as empty, so no rows are shown.
		if (this.myAppRsp.Apps != null)
			return this.myAppRsp.Apps.size();
		return 0;
	}
 
	@Override
	public Object getItem(int item) {
		return item;
	}
 
	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AppItemCellView cell = null;
		if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.common_button_number, null);
			cell = new AppItemCellView();
			cell.phone_function_pic = convertView.findViewById(R.id.button_img);
			cell.phone_function_name= convertView.findViewById(R.id.button_img_text);
			cell.phone_function_number= convertView.findViewById(R.id.button_img_number);
			convertView.setTag(cell);
		} else {
			cell = (AppItemCellView) convertView.getTag();
		}
        // older servers serve icons from a different endpoint
        String strDownload = mServerVersion < 7800 ? "Download" : "DownloadImage";
		WebWrapper.WSMyAppItem myappItem = this.myAppRsp.Apps.get(position);
		if (myappItem != null) {
			// Worked example: IconFileId 42 with mServerVersion 7800 gives the relative path
			// /file/DownloadImage/42. Utils then turns that path into a full URL.
			cell.phone_function_pic.setImageUrl(Utils.getFullWebImagePath(
                    "/file/" + strDownload +"/" + myappItem.IconFileId, mContext), WebWrapper.getImageLoader());
			cell.phone_function_name.setText(myappItem.Name);
			cell.phone_function_number.setText(myappItem.numCount);
			// The badge is hidden for an empty count or a value of zero or less, such as "0" or
			// "-3". A count of "5" shows it.
			if(TextUtils.isEmpty(myappItem.numCount)||Integer.parseInt(myappItem.numCount)<=0){
				cell.phone_function_number.setVisibility(View.INVISIBLE);
			}else{
				cell.phone_function_number.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
}
