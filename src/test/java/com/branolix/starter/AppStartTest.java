package com.branolix.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.branolix.webservice.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostStartsApplicationThenLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GaiaApplication);
        assertNotNull(RequestManager.getRequestQueue());
        assertNotNull(RequestManager.getImageLoader());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertNotNull(login.findViewById(R.id.login_user_name));
        assertNotNull(login.findViewById(R.id.login_user_password));
        // no server saved yet: no forgotten-password link
        assertEquals(View.INVISIBLE, login.findViewById(R.id.forget_password_text).getVisibility());
    }
}
