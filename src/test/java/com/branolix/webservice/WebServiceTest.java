/*
 * Exercises the login request's response parsing and the shared error listener under Robolectric.
 * The first test stores two cookies in the "_gaia_setting" preferences, feeds a response that sets
 * only the culture cookie, and reads both back. The second hands a 401 failure to the error
 * listener, drains the main looper, and checks the text of the latest toast.
 */
package com.branolix.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.branolix.starter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * This is the preferences file the assertions read the stored cookies from.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("_gaia_setting", Context.MODE_PRIVATE);
    }

    @Test
    public void loginAnswerWithoutLoginCookieKeepsTheStoredOne() {
        // commit writes synchronously, so both values are in place before the response is parsed.
        prefs().edit().putString("CookieLoginId", "BENQGURU.GAIA.USERID=U1001; path=/")
                .putString("CookieCultureCode", "BENGGURU.GAIA.CULTURE_CODE=en-US; path=/").commit();
        LoginRequest<WebWrapper.WSLoginRsp> request = new LoginRequest<WebWrapper.WSLoginRsp>(Request.Method.POST,
                "http://localhost/api/logon", "{}", WebWrapper.WSLoginRsp.class, RuntimeEnvironment.getApplication(),
                null, response -> { }, error -> { });
        // The body has Flag false and the only Set-Cookie header is the culture one, so the stored
        // login cookie must survive while the culture cookie is replaced with vi-VN.
        request.parseNetworkResponse(new NetworkResponse(200, "{\"Flag\":false}".getBytes(), false, 0,
                Collections.singletonList(new Header("Set-Cookie", "BENGGURU.GAIA.CULTURE_CODE=vi-VN; path=/"))));
        assertEquals("BENQGURU.GAIA.USERID=U1001; path=/", prefs().getString("CookieLoginId", null));
        assertEquals("BENGGURU.GAIA.CULTURE_CODE=vi-VN; path=/", prefs().getString("CookieCultureCode", null));
    }

    @Test
    public void refusalThatNamesNoErrorToastsServerError() {
        // The 401 body "{}" carries no error detail, so the generic server_error string is the
        // expected toast.
        WebService.getWebService().errorListener(true).onErrorResponse(new AuthFailureError(
                new NetworkResponse(401, "{}".getBytes(), false, 0, Collections.<Header>emptyList())));
        // Runs work queued on the main looper, such as a posted toast, before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_error),
                ShadowToast.getTextOfLatestToast());
    }
}
