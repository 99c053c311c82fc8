/*
 * A compound button inflates a layout holding an image, a label and a number badge into itself,
 * then exposes setters that update those three child views; the constructor must finish before any
 * setter runs, since the setters read the fields it fills.
 */
package com.branolix.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branolix.starter.R;

public class ImageTextNumberButton extends RelativeLayout {

    private TextView textView;
    private TextView numberTextView;
    private ImageView imageView;

    public ImageTextNumberButton(Context context) {
        this(context, null);
    }

    public ImageTextNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this makes the inflated views children of the button, so the following
        // findViewById calls can find them.
        LayoutInflater.from(context).inflate(R.layout.common_button_number, this, true);
        textView = findViewById(R.id.button_img_text);
        numberTextView = findViewById(R.id.button_img_number);
        imageView = findViewById(R.id.button_img);

        // Lets the whole button, not just its children, take clicks and focus.
        setClickable(true);
        setFocusable(true);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    // Shows the badge only for non-zero counts
    public void setNumber(String number) {
        // Compares the exact string, so "00" or " 0" still shows the badge, and a null argument
        // throws.
        if(!number.equals("0")){
            numberTextView.setVisibility(View.VISIBLE);
            numberTextView.setText(number);
        }else{
            // GONE also frees the badge's layout space; its previous text is left unchanged.
            numberTextView.setVisibility(View.GONE);
        }

    }

    public void setNumberViewGone(){
        numberTextView.setVisibility(View.GONE);
    }

    public void setImgDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
