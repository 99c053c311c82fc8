/*
 * Checks the privacy consent flow. While no answer is stored under is_accepted_privacy, the login
 * screen opens the privacy page by itself. The agree and disagree buttons store the answer and
 * close the page. Agreeing leads to a 64-character device token that the next login sends to the
 * web service. Links in the login tip and the settings screen open the page again. Each test first
 * clears or sets the consent key, because the screens read that stored preference when they start.
 */
package com.branolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.branolix.AppTestBase;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PrivacyTest extends AppTestBase {

    /**
     * Builds the privacy page directly with the URL and empty title extras it reads, so the button
     * tests do not have to go through the login screen.
     */
    private OutsideViewActivity openPrivacy() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutsideViewActivity.class)
                .putExtra("mUrl", "http://privacy.example/privacy.aspx").putExtra("mTitleName", "");
        return Robolectric.buildActivity(OutsideViewActivity.class, intent).setup().get();
    }

    /**
     * A link inside styled text is a span rather than a view, so the first clickable span is found
     * and clicked directly; text with no span makes the index throw.
     */
    private static void clickLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void firstStartOpensPrivacyPageOnce() {
        prefs().edit().remove("is_accepted_privacy").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent page = nextStarted();
        assertEquals(OutsideViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://portal.example/app/privacy.aspx", page.getStringExtra("mUrl"));

        // answered once (here: disagreed), it no longer opens by itself
        prefs().edit().putBoolean("is_accepted_privacy", false).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Waiting for encrypt_key lets the second login screen get through its startup work before
        // the test asserts that nothing else was launched.
        waitFor(() -> prefs().contains("encrypt_key"));
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void agreeStoresAcceptanceAndRegistersPushWhoseTokenLoginSends() {
        prefs().edit().remove("is_accepted_privacy").commit();
        OutsideViewActivity page = openPrivacy();
        page.findViewById(R.id.agree_privacy).performClick();
        assertTrue(prefs().getBoolean("is_accepted_privacy", false));
        assertTrue(page.isFinishing());
        // Push registration finishes asynchronously, so the test polls until the stored token has
        // its 64-character length.
        waitFor(() -> prefs().getString("device_token", "").length() == 64);

        // the next login hands the device token to the web service
        logIn("alice", "alice-pw");
        assertEquals(prefs().getString("device_token", ""), stub.deviceTokenOf("alice"));
    }

    @Test
    public void disagreeStoresRefusal() {
        prefs().edit().remove("is_accepted_privacy").commit();
        OutsideViewActivity page = openPrivacy();
        page.findViewById(R.id.disagree_privacy).performClick();
        // Together these two checks require a stored false, not merely an absent key.
        assertTrue(prefs().contains("is_accepted_privacy"));
        assertFalse(prefs().getBoolean("is_accepted_privacy", true));
        assertTrue(page.isFinishing());
        idle();
        // After idling, the absence of any device token shows that refusing skips push
        // registration.
        assertFalse(prefs().contains("device_token"));
    }

    @Test
    public void loginTipAndSettingsLinkOpenPrivacyPage() {
        // A stored refusal keeps the login screen from opening the page on its own, so the next
        // started activity can only come from the link click.
        prefs().edit().putBoolean("is_accepted_privacy", false).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickLink(login.findViewById(R.id.privacy_tip_text));
        Intent page = nextStarted();
        assertEquals(OutsideViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://privacy.example/privacy.aspx", page.getStringExtra("mUrl"));

        LoginSetActivity settings = Robolectric.buildActivity(LoginSetActivity.class).setup().get();
        clickLink(settings.findViewById(R.id.privacy));
        assertEquals(OutsideViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
