/*
 * Builds the button from the application context alone and checks, through its child views, that
 * the text, image and number badge follow the setters.
 */
package com.branolix.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branolix.starter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageTextNumberButtonTest {

    @Test
    public void showsTextImageAndBadgeForCountsOtherThanZero() {
        ImageTextNumberButton button = new ImageTextNumberButton(RuntimeEnvironment.getApplication());
        ColorDrawable image = new ColorDrawable(0xFF00FF00);
        button.setText("Mail");
        button.setImgDrawable(image);
        assertEquals("Mail", ((TextView) button.findViewById(R.id.button_img_text)).getText().toString());
        assertEquals(image, ((ImageView) button.findViewById(R.id.button_img)).getDrawable());

        // Badge visibility is expected to hinge on the value being exactly "0": "12" shows it, "0"
        // hides it, and an empty string shows it again.
        TextView badge = button.findViewById(R.id.button_img_number);
        button.setNumber("12");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("12", badge.getText().toString());
        button.setNumber("0");
        assertEquals(View.GONE, badge.getVisibility());
        // Empty is not treated like zero, so the badge must be visible again.
        button.setNumber("");
        assertEquals(View.VISIBLE, badge.getVisibility());
    }
}
