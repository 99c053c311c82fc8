/*
 * Drives the login screen against the web service stub. It covers loading the site configuration
 * (logo, language list, sign-in providers and update check), password and one-time-code logins,
 * and the order of input checks. It also covers server errors, auto login with a saved encrypted
 * password, and links that open a web view. Tests edit the stub data or preferences before start,
 * because the screen reads them when it is created. start returns only once encrypt_key is stored,
 * so each test acts on a screen whose startup work has reached that point.
 */
package com.branolix.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.branolix.AppTestBase;
import com.branolix.activity.LoginSetActivity;
import com.branolix.activity.MainActivity;
import com.branolix.activity.MessageViewActivity;
import com.branolix.utils.AesEncrypt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    /**
     * Kept so that the one-time-code test can recreate the same activity.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity start() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> prefs().contains("encrypt_key"));
        return controller.get();
    }

    /**
     * Fills both fields and presses login; the tests pass empty strings here to trigger the field
     * checks.
     */
    private void login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) activity.findViewById(R.id.login_user_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loadsItsSite() {
        // Adds a one-language list to the site configuration the stub returns, which the screen
        // must copy into SupportLanguages.
        JsonArray languages = new JsonArray();
        JsonObject english = new JsonObject();
        english.addProperty("Name", "English");
        english.addProperty("Language", "en-US");
        languages.add(english);
        stub.data().getAsJsonObject("site").add("languages", languages);

        LoginActivity activity = start();
        ImageView logo = activity.findViewById(R.id.login_image);
        // The logo counts as loaded once its drawable no longer comes from the bundled logo
        // resource.
        waitFor(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.logo);
        assertTrue(prefs().getBoolean("is_encrypt", false));
        assertEquals("Gaia Demo", prefs().getString("Guru Gaia", ""));
        assertEquals("en-US", LoginSetActivity.SupportLanguages.get(0).Language);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.oauth_tips).getVisibility());
        RecyclerView providers = activity.findViewById(R.id.recyclerView);
        // The stub data supplies two sign-in providers.
        assertEquals(2, providers.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forget_password_text).getVisibility());
    }

    @Test
    public void logoFallsBackToBundledOneOnError() {
        // With a different BQC value the test expects the error path, in which the logo ends up as
        // the bundled resource.
        prefs().edit().putString("BQC", "OTHER").commit();
        LoginActivity activity = start();
        ImageView logo = activity.findViewById(R.id.login_image);
        waitFor(() -> logo.getDrawable() != null && shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.logo);
    }

    @Test
    public void updateDetectorZeroDisablesLoginAndOneDoesNot() {
        // The detector value carries surrounding spaces, so it must be trimmed before it counts as
        // 0; once the dialog is confirmed, login stays disabled.
        stub.data().getAsJsonObject("site").addProperty("versionDetector", " 0 ");
        stub.data().getAsJsonObject("site").addProperty("versionMessage", "Please update");
        LoginActivity activity = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());

        // Clears the recorded dialog so that the second wait sees only the dialog from the new
        // screen.
        ShadowAlertDialog.reset();
        stub.data().getAsJsonObject("site").addProperty("versionDetector", "1");
        activity = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void passwordLoginOpensAppGrid() {
        LoginActivity activity = start();
        login(activity, "alice", "alice-pw");
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean("is_now_login", false));
        // This user gets an empty home URL, so the grid opens; only the prefix of each stored
        // cookie string is checked.
        assertEquals("", prefs().getString("home_url", null));
        assertTrue(prefs().getString("CookieLoginId", "").startsWith("BENQGURU.GAIA.USERID=U1001"));
        assertTrue(prefs().getString("CookieCultureCode", "").startsWith("BENGGURU.GAIA.CULTURE_CODE="));
        assertTrue(prefs().getString("DeviceID", "").startsWith("BENGGURU.GAIA.DEVICE_ID="));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeReturnUrlOpensWebView() {
        LoginActivity activity = start();
        login(activity, "carol", "carol-pw");
        Intent next = nextStarted();
        assertEquals(MessageViewActivity.class.getName(), next.getComponent().getClassName());
        // A relative home URL is joined with the server address to open the message view, while
        // the relative form is what gets stored.
        assertEquals(stub.address() + "/mobile/home/index", next.getStringExtra("mUrl"));
        assertEquals("/mobile/home/index", prefs().getString("home_url", null));
    }

    @Test
    public void loginChecksRunInOrder() {
        // Consent is refused, so valid credentials reach the privacy check after the user-name and
        // password checks, and each failing check shows its own toast.
        prefs().edit().putBoolean("is_accepted_privacy", false).commit();
        LoginActivity activity = start();
        login(activity, "", "x");
        waitFor(() -> activity.getString(R.string.my_account_login_username).equals(ShadowToast.getTextOfLatestToast()));
        login(activity, "alice", "");
        waitFor(() -> activity.getString(R.string.my_account_login_password).equals(ShadowToast.getTextOfLatestToast()));
        login(activity, "alice", "alice-pw");
        waitFor(() -> activity.getString(R.string.accept_privacy_msg).equals(ShadowToast.getTextOfLatestToast()));

        // Consent is still refused here, so the server message shows that the missing server is
        // caught before the privacy check; the settings screen then opens.
        prefs().edit().remove("server_address").commit();
        login(activity, "alice", "alice-pw");
        waitFor(() -> activity.getString(R.string.pls_set_Servername).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginSetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusedLoginToastsServerMessage() {
        LoginActivity activity = start();
        login(activity, "alice", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login closes the progress dialog and keeps the screen open.
        assertFalse(activity.mProgressDialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverDownToastsAndClosesProgress() {
        LoginActivity activity = start();
        // Stopping the stub before the click makes the request fail: progress shows first, then
        // closes, and the server error toast appears.
        stub.stop();
        login(activity, "alice", "alice-pw");
        assertTrue(activity.mProgressDialog.isShowing());
        waitFor(() -> !activity.mProgressDialog.isShowing());
        waitFor(() -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otpLoginAsksForCodeAgainAfterRecreate() {
        // This account asks for a one-time code, so login shows a dialog with an input field and
        // not the grid.
        prefs().edit().putString("user_name", "bob").commit();
        LoginActivity activity = start();
        login(activity, "bob", "bob-pw");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter the code sent to your phone", shadowOf(dialog).getTitle().toString());
        // The code the stub recorded as sent, entered after the recreate below.
        String code = stub.otpSentTo("bob");

        // Cancel clears the typed code
        EditText input = dialog.findViewById(R.id.input);
        input.setText("123");
        // The negative button must clear the typed code.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", input.getText().toString());

        LoginActivity first = controller.get();
        // Recreating must unregister the old instance from EventBus and show the code dialog again
        // on the new instance, with the password field restored.
        controller.recreate();
        assertFalse(EventBus.getDefault().isRegistered(first));
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter the code sent to your phone", shadowOf(again).getTitle().toString());
        waitFor(() -> "bob-pw".equals(((EditText) controller.get().findViewById(R.id.login_user_password)).getText().toString()));
        ((EditText) again.findViewById(R.id.input)).setText(" " + code + " ");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void autoLoginUsesSavedUserAndPassword() throws Exception {
        // The password is stored encrypted with the master key, so the screen must decrypt it
        // before it logs in.
        prefs().edit().putBoolean("auto_login", true).putBoolean("is_now_login", true)
                .putString("user_name", "alice")
                .putString("password", AesEncrypt.encrypt(AesEncrypt.MASTER_AES_PWD, "alice-pw")).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // at the next start the key is known: the login starts at once, and not again on the config answer
        prefs().edit().remove("Guru Gaia").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor(() -> prefs().contains("Guru Gaia"));
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordAndProviderOpenWebView() {
        LoginActivity activity = start();
        activity.findViewById(R.id.forget_password_text).performClick();
        Intent next = nextStarted();
        assertEquals(MessageViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stub.address() + "/account/forgetpsw", next.getStringExtra("mUrl"));

        RecyclerView providers = activity.findViewById(R.id.recyclerView);
        // Provider rows exist as children only after layout, so the test waits for both before
        // clicking the second one.
        waitFor(() -> providers.getChildCount() == 2);
        providers.getChildAt(1).performClick();
        next = nextStarted();
        assertEquals(MessageViewActivity.class.getName(), next.getComponent().getClassName());
        // The second provider's URL carries its name in the provider query parameter.
        assertEquals(stub.address() + "/oauth/login?provider=github", next.getStringExtra("mUrl"));
    }
}
