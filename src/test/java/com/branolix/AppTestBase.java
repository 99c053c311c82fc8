package com.branolix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.branolix.activity.LoginSetActivity;
import com.branolix.activity.MainActivity;
import com.branolix.activity.OutsideViewActivity;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;
import com.branolix.stubs.WebServiceStub;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the web service stand-in on 127.0.0.1 and saves it as the app's server, with the privacy
 * policy accepted, as a user who has set the app up would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WebServiceStub stub;

    @Before
    public void startStub() throws Exception {
        stub = WebServiceStub.start();
        // the host keeps the app's statics from one test to the next, as a long-lived process would
        LoginSetActivity.SupportLanguages = null;
        for (Class<?> screen : new Class<?>[] {MainActivity.class, OutsideViewActivity.class}) {
            Field prefs = screen.getDeclaredField("mSharePre");
            prefs.setAccessible(true);
            prefs.set(null, null);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        prefs().edit().putString("server_address", stub.address()).putString("BQC", "GAIA01")
                .putBoolean("is_accepted_privacy", true).commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("_gaia_setting", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen as the user would; returns the intent that opens the app grid. */
    protected Intent logIn(String user, String password) {
        // types once the screen has its config, whose answer refills the fields
        prefs().edit().remove("encrypt_key").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> prefs().contains("encrypt_key"));
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_user_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return nextStarted();
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
