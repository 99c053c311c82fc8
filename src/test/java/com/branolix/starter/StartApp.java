/*
 * Starts the app as a device would and records what the login screen shows, without asserting
 * anything. It starts the web service stub and saves its address and BQC value the way the
 * settings screen stores them. It then launches the login screen and prints the visible views.
 * Finally it writes a 480 by 800 PNG screenshot, and it passes whenever nothing throws. Native
 * graphics mode makes drawing produce real pixels.
 */
package com.branolix.starter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branolix.stubs.WebServiceStub;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: the web service stand-in, saved as the app's server, then the app
 * as a device starts it: GaiaApplication and the launcher activity from the manifest. Prints what
 * the login screen shows and saves a screenshot of it to target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub stub = WebServiceStub.start();
        System.out.println("web service stand-in at " + stub.address());
        // as the settings screen saves them
        RuntimeEnvironment.getApplication().getSharedPreferences("_gaia_setting", Context.MODE_PRIVATE).edit()
                .putString("server_address", stub.address()).putString("BQC", "GAIA01").commit();
        // The image loader gets its context from this content provider, so the provider is set up
        // before the login screen loads its logo.
        Robolectric.setupContentProvider(PicassoProvider.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 100 rounds of a 10 ms idle plus a 10 ms sleep give background requests about two seconds
        // to answer and post their results to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        View root = login.getWindow().getDecorView();
        System.out.println("Login screen (" + login.getResources().getConfiguration().locale + "):");
        print(root);

        // Measuring and laying out at exactly the bitmap's 480 by 800 size makes the drawn view
        // fill the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/login-screen.png");
        stub.stop();
    }

    /**
     * Walks the view tree depth first. A text view prints its text, or its hint in brackets when
     * the text is empty. A leaf view with an id prints its resource entry name. A group prints
     * nothing itself and recurses into its children.
     */
    private static void print(View view) {
        // A group that is not visible hides its children too, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
