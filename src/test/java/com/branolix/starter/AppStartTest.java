/*
 * Runs the app under Robolectric without the shared test base and checks what application startup
 * provides. It covers the request queue and image loader, a receiver for download-complete
 * broadcasts, and the first layout of the login screen. It also checks that application onCreate
 * logs in and registers for push only when both auto login and privacy consent are stored.
 */
package com.branolix.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.branolix.utils.DownloadCompleteReceiver;
import com.branolix.webservice.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostStartsApplicationThenLauncher() {
        // Robolectric creates the application class named in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GaiaApplication);
        assertNotNull(RequestManager.getRequestQueue());
        assertNotNull(RequestManager.getImageLoader());
        boolean downloadReceiver = false;
        // Scans every receiver registered on the application; at least one must be a
        // DownloadCompleteReceiver whose filter has the completion action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            downloadReceiver |= wrapper.broadcastReceiver instanceof DownloadCompleteReceiver
                    && wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(downloadReceiver);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertNotNull(login.findViewById(R.id.login_user_name));
        assertNotNull(login.findViewById(R.id.login_user_password));
        // no server saved yet: no forgotten-password link
        assertEquals(View.INVISIBLE, login.findViewById(R.id.forget_password_text).getVisibility());
    }

    @Test
    public void startWithAutoLoginAndPrivacyAcceptedSetsLoginFlagAndRegistersPush() {
        GaiaApplication app = (GaiaApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("_gaia_setting", Context.MODE_PRIVATE);
        // onCreate is run again by hand on the existing application so that it rereads the current
        // preferences; idling then runs the work it posted.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("is_now_login"));
        assertFalse(prefs.contains("device_token"));

        // Once both flags are true, the rerun must set is_now_login and store a 64-character
        // device token.
        prefs.edit().putBoolean("auto_login", true).putBoolean("is_accepted_privacy", true).commit();
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("is_now_login", false));
        assertEquals(64, prefs.getString("device_token", "").length());
    }
}
