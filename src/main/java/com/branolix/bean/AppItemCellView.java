/*
 * Holds the three child views of one app cell, so a recycled view skips findViewById.
 */
package com.branolix.bean;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class AppItemCellView {
	
	public NetworkImageView phone_function_pic;
	
	public TextView phone_function_name;
	
	public TextView phone_function_number;
}
