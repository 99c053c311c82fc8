/*
 * Robolectric tests of the settings screen, run against AppTestBase's web-service stub. Each test
 * opens LoginSetActivity, fills the server, user, auto-login switch and password fields, and
 * confirms through menu item 0. It then checks what was written to the "_gaia_setting"
 * preferences, which screen opened next, and any dialog or toast. The cases cover a full save, a
 * server address without a scheme, a server that disallows auto login, a stopped server, and the
 * language spinner, whose choice is read back by the login screen and by a freshly attached
 * GaiaApplication.
 */
package com.branolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.branolix.AppTestBase;
import com.branolix.starter.GaiaApplication;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;
import com.branolix.utils.AesEncrypt;
import com.branolix.webservice.WebWrapper.LanguageType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginSetActivityTest extends AppTestBase {

    /**
     * Runs pending main-looper tasks after setup so work posted while the screen starts has
     * finished before a test touches its views.
     */
    private LoginSetActivity open() {
        LoginSetActivity activity = Robolectric.buildActivity(LoginSetActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Sets the four inputs; the user name is fixed to "alice".
     */
    private void fill(LoginSetActivity activity, String server, boolean autoLogin, String password) {
        ((EditText) activity.findViewById(R.id.server_address)).setText(server);
        ((EditText) activity.findViewById(R.id.setting_user)).setText("alice");
        ((Switch) activity.findViewById(R.id.auto_switch)).setChecked(autoLogin);
        ((EditText) activity.findViewById(R.id.setting_password)).setText(password);
    }

    @Test
    public void confirmSavesSettingsAndConfigThenOpensLogin() throws Exception {
        // Removes the address and code AppTestBase saved, so the values asserted below can only
        // have been written by this confirm and the config it fetches.
        prefs().edit().remove("server_address").remove("BQC").commit();
        LoginSetActivity activity = open();
        // The padding spaces and trailing slash must be stripped, since the saved address is
        // expected to equal stub.address() exactly.
        fill(activity, " " + stub.address() + "/ ", true, "alice-pw");
        shadowOf(activity).clickMenuItem(0);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(stub.address(), prefs().getString("server_address", ""));
        assertEquals("alice", prefs().getString("user_name", ""));
        // The password is stored encrypted with AesEncrypt.MASTER_AES_PWD; decrypting it must give
        // back the typed text.
        assertEquals("alice-pw", AesEncrypt.decrypt(AesEncrypt.MASTER_AES_PWD, prefs().getString("password", "")));
        assertTrue(prefs().getBoolean("auto_login", false));
        assertTrue(prefs().getBoolean("is_now_login", false));
        // The site name and the "BQC" code come from the stub's config answer, not from the form.
        assertEquals("Gaia Demo", prefs().getString("Guru Gaia", ""));
        assertEquals("GAIA01", prefs().getString("BQC", ""));
        assertTrue(prefs().getBoolean("is_encrypt", false));
        assertTrue(prefs().getBoolean("allow_auto_login", false));

        // the login screen reads the saved password back and logs in by itself
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverWithoutSchemeIsRefused() {
        LoginSetActivity activity = open();
        // An address without a scheme is refused with the URL_Begin message, and nothing from the
        // form is saved.
        fill(activity, "gaia.example", false, "");
        shadowOf(activity).clickMenuItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.URL_Begin), shadowOf(dialog).getMessage().toString());
        assertEquals(stub.address(), prefs().getString("server_address", ""));
        assertFalse(prefs().contains("user_name"));
    }

    @Test
    public void serverThatRefusesAutoLoginSwitchesItOff() {
        // The stub's site config turns allowAutoLogon off before the screen opens.
        stub.data().getAsJsonObject("site").addProperty("allowAutoLogon", false);
        LoginSetActivity activity = open();
        fill(activity, stub.address(), true, "alice-pw");
        shadowOf(activity).clickMenuItem(0);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The toast appears after the login screen has started, so the test waits for it; auto
        // login is then off and the saved password is an empty string.
        waitFor(() -> activity.getString(R.string.diable_auto_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("auto_login", true));
        assertFalse(prefs().getBoolean("allow_auto_login", true));
        assertEquals("", prefs().getString("password", null));
    }

    @Test
    public void serverDownStillOpensLogin() {
        // With the stub stopped the config request fails, yet the address is still saved and the
        // login screen still opens.
        stub.stop();
        LoginSetActivity activity = open();
        fill(activity, stub.address(), false, "");
        shadowOf(activity).clickMenuItem(0);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(stub.address(), prefs().getString("server_address", ""));
    }

    @Test
    public void chosenLanguageShowsOnLoginAndAtNextStart() {
        LoginSetActivity activity = open();
        Spinner languages = activity.findViewById(R.id.language);
        // With no server-supplied languages the spinner offers four built-in entries; index 3 is
        // vi-VN.
        assertEquals(4, languages.getAdapter().getCount());
        languages.setSelection(3);
        // Lets the spinner's selection callback run before the form is confirmed.
        idle();
        fill(activity, stub.address(), false, "");
        shadowOf(activity).clickMenuItem(0);
        assertEquals("vi-VN", prefs().getString("selected_langue", ""));
        // The choice is written both to "_gaia_setting" and to the default preferences.
        assertEquals("vi-VN", PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_langue", ""));
        nextStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Đăng nhập", ((Button) login.findViewById(R.id.login_button)).getText().toString());

        // the next start: GaiaApplication applies the saved language before anything shows
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("selected_langue", "zh-TW").commit();
        // A new GaiaApplication attached to the same base context acts as the next launch;
        // attachBaseContext is protected, hence the reflective call.
        GaiaApplication next = new GaiaApplication();
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class,
                        RuntimeEnvironment.getApplication().getBaseContext()));
        // The saved "zh-TW" must become Locale.TRADITIONAL_CHINESE and switch string resources to
        // Traditional Chinese.
        assertEquals(Locale.TRADITIONAL_CHINESE, next.getResources().getConfiguration().locale);
        assertEquals("登入", next.getString(R.string.login));
    }

    @Test
    public void serverLanguagesReplaceTheFour() {
        // A non-null static SupportLanguages takes the place of the four built-in entries;
        // AppTestBase resets it to null before each test.
        LoginSetActivity.SupportLanguages = new ArrayList<LanguageType>(Arrays.asList(new LanguageType("English", "en-US"),
                new LanguageType("Deutsch", "de-DE")));
        LoginSetActivity activity = open();
        Spinner languages = activity.findViewById(R.id.language);
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("Deutsch", languages.getAdapter().getItem(1).toString());
    }
}
