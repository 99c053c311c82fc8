/*
 * An EditText that adds nothing but the two-argument constructor used when inflating from layout
 * XML.
 */
package com.branolix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The settings screen's server address field.
 */
public class ClearEditText extends EditText {

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
