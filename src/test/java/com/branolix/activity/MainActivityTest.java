/*
 * Robolectric tests of the app grid shown after login. Each test logs in through
 * AppTestBase.logIn, starts MainActivity with the returned intent, waits until the grid is
 * visible, and clicks apps by label or position while editing the stub's JSON data to steer the
 * server's answers. The cases cover badge polling and its pause, icon paths per server version,
 * empty and refused app lists, logout, the intent each kind of app opens, the error toasts, and a
 * pushed message. The controller field holds the latest grid so tests can pause or resume it and
 * @After can stop it.
 */
package com.branolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolix.AppTestBase;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;
import com.branolix.webservice.WebWrapper.WSPortalAllRsp;
import com.branolix.webservice.RequestManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivityTest extends AppTestBase {

    /**
     * The latest grid built; tests reassign it with each new grid, so only the newest one is
     * paused after the test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void pauseGrid() {
        // a grid left resumed (or finished, which the host does not pause) goes on polling
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Logs in with the given account, then builds and resumes MainActivity from the intent the
     * login started.
     */
    private MainActivity grid(String user, String password) {
        controller = Robolectric.buildActivity(MainActivity.class, logIn(user, password)).setup();
        return controller.get();
    }

    private GridView loaded(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.mygridview);
        // The grid counts as loaded once it has an adapter and is VISIBLE; an empty or refused
        // list leaves it GONE with the reload button shown.
        waitFor(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
        return grid;
    }

    private static String name(GridView grid, int position) {
        // Builds a fresh cell view for that position and reads its label, so the result reflects
        // the adapter's current data.
        return grid.getAdapter().getView(position, null, grid).<TextView>findViewById(R.id.button_img_text).getText().toString();
    }

    /**
     * Clicks every cell whose label equals appName and returns the next started activity; with no
     * match, nextStarted's 15-second wait fails the test.
     */
    private Intent open(MainActivity activity, String appName) {
        GridView grid = loaded(activity);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name(grid, i).equals(appName)) {
                grid.performItemClick(null, i, i);
            }
        }
        return nextStarted();
    }

    @Test
    public void gridShowsUsersAppsWithBadges() {
        MainActivity activity = grid("alice", "alice-pw");
        GridView grid = loaded(activity);
        // alice's data in the stub yields six apps, with Messages first.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_reloading).getVisibility());
        assertEquals("Gaia Demo", ((TextView) activity.findViewById(R.id.head_titleName)).getText().toString());
        assertEquals("Messages", name(grid, 0));

        // the badge count is polled every RequestInterval seconds
        waitFor(() -> grid.getAdapter().getView(0, null, grid).findViewById(R.id.button_img_number).getVisibility() == View.VISIBLE);
        // The stub's message count for alice (users[0]) is 3.
        assertEquals("3", grid.getAdapter().getView(0, null, grid).<TextView>findViewById(R.id.button_img_number).getText().toString());

        // paused, the polling stops
        controller.pause();
        // Half a second lets any poll already in flight finish before the count is changed.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        stub.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("counts").addProperty("messages", 7);
        // Waits 2.5 seconds while paused; the badge must still show 3, proving no poll ran.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("3", grid.getAdapter().getView(0, null, grid).<TextView>findViewById(R.id.button_img_number).getText().toString());

        // a count of 0 hides the badge
        stub.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("counts").addProperty("messages", 0);
        // Resuming reloads the grid; a count of 0 is then written into the badge text but the
        // badge is INVISIBLE.
        controller.resume();
        GridView reloaded = loaded(activity);
        waitFor(() -> "0".equals(reloaded.getAdapter().getView(0, null, reloaded).<TextView>findViewById(R.id.button_img_number).getText().toString()));
        assertEquals(View.INVISIBLE, reloaded.getAdapter().getView(0, null, reloaded).findViewById(R.id.button_img_number).getVisibility());
    }

    @Test
    public void iconPathFollowsServerVersion() {
        GridView grid = loaded(grid("alice", "alice-pw"));
        // The icon view keeps its address in a private "mUrl" field, read by reflection.
        String icon = ReflectionHelpers.getField(grid.getAdapter().getView(0, null, grid).findViewById(R.id.button_img), "mUrl");
        assertEquals(stub.address() + "/file/DownloadImage/11", icon);

        // The first grid is paused so that only the grid built for serverVersion "7799" is
        // running.
        controller.pause();
        stub.data().getAsJsonObject("site").addProperty("serverVersion", "7799");
        GridView old = loaded(grid("alice", "alice-pw"));
        icon = ReflectionHelpers.getField(old.getAdapter().getView(0, null, old).findViewById(R.id.button_img), "mUrl");
        // With that server version the icon path uses /file/Download rather than
        // /file/DownloadImage.
        assertEquals(stub.address() + "/file/Download/11", icon);
    }

    @Test
    public void noAppsShowsReloadWhichLoadsAgain() {
        // carol (users[2]) has no apps, so the no-data toast and the reload button appear instead
        // of the grid.
        MainActivity activity = grid("carol", "carol-pw");
        waitFor(() -> activity.getString(R.string.loading_nodata_msg).equals(ShadowToast.getTextOfLatestToast()));
        View reload = activity.findViewById(R.id.btn_reloading);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mygridview).getVisibility());

        // Giving carol the "Portal" app makes the next load show exactly one cell.
        stub.data().getAsJsonArray("users").get(2).getAsJsonObject().getAsJsonArray("apps").add(new JsonPrimitive("Portal"));
        reload.performClick();
        assertEquals(1, loaded(activity).getAdapter().getCount());
    }

    @Test
    public void refusedListShowsReload() {
        MainActivity activity = grid("alice", "alice-pw");
        loaded(activity);
        // Blanking the saved CookieLoginId makes the stub refuse the reload, which shows the
        // failure toast and keeps the reload button.
        prefs().edit().putString("CookieLoginId", "").commit();
        activity.findViewById(R.id.btn_reloading).performClick();
        waitFor(() -> activity.getString(R.string.loading_failure_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reloading).getVisibility());
    }

    @Test
    public void logoutClearsLoginFlag() {
        MainActivity activity = grid("alice", "alice-pw");
        // The header's right button logs out, clearing is_now_login and returning to the login
        // screen.
        activity.findViewById(R.id.main_head_right_button).performClick();
        assertFalse(prefs().getBoolean("is_now_login", true));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageAppOpensCordovaView() throws Exception {
        Intent next = open(grid("alice", "alice-pw"), "Messages");
        assertEquals(CordovaApp.class.getName(), next.getComponent().getClassName());
        // The Messages app opens a bundled asset page whose query carries the UTF-8-encoded server
        // address, the title and a culture code.
        assertTrue(next.getStringExtra("mUrl").startsWith("file:///android_asset/GaiaPortal/indexIC.html?baseurl="
                + URLEncoder.encode(stub.address(), "utf-8") + "&titlename=Messages&culturecode="));
    }

    @Test
    public void portalAppOpensInsideViewOnFirstRecord() {
        Intent next = open(grid("alice", "alice-pw"), "Portal");
        assertEquals(InsideViewActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("mUrl");
        // The portal URL ends in "&id=" and the intent carries the two records for
        // InsideViewActivity.
        assertTrue(url.startsWith("file:///android_asset/GaiaPortal/indexPortal.html?") && url.endsWith("&id="));
        assertEquals(2, ((WSPortalAllRsp) next.getSerializableExtra("PortalAllRsp")).Records.size());

        InsideViewActivity portal = Robolectric.buildActivity(InsideViewActivity.class, next).setup().get();
        assertEquals("Portal", ((TextView) portal.findViewById(R.id.head_titleName)).getText().toString());
        ListView records = portal.findViewById(R.id.portal_list);
        assertEquals("Events", records.getAdapter().getItem(1));
        // At start the first record's id, P100, is appended; clicking row 1 loads P200 instead.
        assertEquals(url + "P100", shadowOf(portal.<android.webkit.WebView>findViewById(R.id.myview)).getLastLoadedUrl());
        records.performItemClick(null, 1, 1);
        assertEquals(url + "P200", shadowOf(portal.<android.webkit.WebView>findViewById(R.id.myview)).getLastLoadedUrl());
    }

    @Test
    public void webAppsOpenWithSsoTicket() {
        MainActivity activity = grid("alice", "alice-pw");
        Intent wiki = open(activity, "Wiki");
        assertEquals(OutsideViewActivity.class.getName(), wiki.getComponent().getClassName());
        // \Q...\E quotes the server address so its dots and colon match literally; the ticket is
        // 64 hex characters.
        assertTrue(wiki.getStringExtra("mUrl").matches("\\Q" + stub.address() + "/wiki/index?ticket=\\E[0-9a-f]{64}"));
        assertEquals("Wiki", wiki.getStringExtra("mTitleName"));

        Intent ehr = open(activity, "eHR");
        assertEquals(MessageViewActivity.class.getName(), ehr.getComponent().getClassName());
        // eHR opens in MessageViewActivity, with lang=en placed before the ticket.
        assertTrue(ehr.getStringExtra("mUrl").matches("\\Q" + stub.address() + "/ehr/index?lang=en&ticket=\\E[0-9a-f]{64}"));

        // a host that ends in "&" takes the ticket as it is
        stub.data().getAsJsonArray("apps").get(2).getAsJsonObject().addProperty("StartupArgument1", "{server}/wiki/index?a=1&");
        // The old adapter is kept so the wait can tell when the reload has swapped in a new one.
        Object before = loaded(activity).getAdapter();
        activity.findViewById(R.id.btn_reloading).performClick();
        waitFor(() -> loaded(activity).getAdapter() != before);
        wiki = open(activity, "Wiki");
        assertTrue(wiki.getStringExtra("mUrl").matches("\\Q" + stub.address() + "/wiki/index?a=1&ticket=\\E[0-9a-f]{64}"));

        // an account with a character that a query reserves reaches the SSO service as it is
        controller.pause();
        // deepCopy keeps alice's password and apps, so only the account and userId differ.
        JsonObject dan = stub.data().getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        dan.addProperty("account", "dan+ops");
        dan.addProperty("userId", "U1004");
        stub.data().getAsJsonArray("users").add(dan);
        wiki = open(grid("dan+ops", "alice-pw"), "Wiki");
        assertEquals(OutsideViewActivity.class.getName(), wiki.getComponent().getClassName());
    }

    @Test
    public void absoluteSecureCountAddressIsUsedAsItIs() {
        // Port 1 is not the stub's; the test only checks that the queue received this exact URL
        // unchanged, not that the request succeeded.
        String secure = "https://127.0.0.1:1/api/message/Count?app=messages";
        stub.data().getAsJsonArray("apps").get(0).getAsJsonObject().addProperty("MessageServiceUrl", secure);
        List<String> urls = new CopyOnWriteArrayList<String>();
        // The listener records every request URL; a CopyOnWriteArrayList lets Volley's threads add
        // to it while the test reads it.
        RequestManager.getRequestQueue().addRequestEventListener((request, event) -> urls.add(request.getUrl()));
        grid("alice", "alice-pw");
        waitFor(() -> urls.contains(secure));
    }

    @Test
    public void nativeAppNeedsItsPackageThenGetsTicket() {
        MainActivity activity = grid("alice", "alice-pw");
        GridView grid = loaded(activity);
        // Position 4 is Mail, whose package is not installed yet, so a toast appears instead of a
        // launch.
        grid.performItemClick(null, 4, 4);
        waitFor(() -> activity.getString(R.string.MainActivity_noapp).equals(ShadowToast.getTextOfLatestToast()));

        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        // Registering a PackageInfo in the shadow package manager makes com.example.mail visible
        // to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mail);
        Intent next = open(activity, "Mail");
        assertEquals("com.example.mail", next.getComponent().getPackageName());
        assertEquals("com.example.mail.MainActivity", next.getComponent().getClassName());
        // The native app's "paras" extra carries the SSO ticket followed by the app's own
        // argument.
        assertTrue(next.getStringExtra("paras").matches("ticket=[0-9a-f]{64}&folder=inbox"));
    }

    @Test
    public void otherTypeStartsLocalComponent() {
        // Notes starts a local component, OutsideViewActivity, with an empty "paras" extra.
        Intent next = open(grid("alice", "alice-pw"), "Notes");
        assertEquals(OutsideViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("paras"));
    }

    @Test
    public void missingArgumentsAndRefusedSsoToast() {
        // App 0 gets an empty start argument, app 2 loses its SSO system name, and app 3 names an
        // SSO system, "NOPE", that the stub refuses; each gives its own toast.
        JsonArray apps = stub.data().getAsJsonArray("apps");
        apps.get(0).getAsJsonObject().addProperty("StartupArgument1", "");
        apps.get(2).getAsJsonObject().remove("SsoSystemName");
        apps.get(3).getAsJsonObject().addProperty("SsoSystemName", "NOPE");
        MainActivity activity = grid("alice", "alice-pw");
        GridView grid = loaded(activity);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> activity.getString(R.string.no_startup_items).equals(ShadowToast.getTextOfLatestToast()));
        grid.performItemClick(null, 2, 2);
        waitFor(() -> activity.getString(R.string.startup_items).equals(ShadowToast.getTextOfLatestToast()));
        grid.performItemClick(null, 3, 3);
        waitFor(() -> ("Sso:" + activity.getString(R.string.request_interface_error)).equals(ShadowToast.getTextOfLatestToast()));
        // getNextStartedActivity removes what it returns, so null here means none of the three
        // clicks started anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pushedMessageOpensItsPageOnce() throws Exception {
        Intent intent = logIn("alice", "alice-pw");
        MiPushMessage message = new MiPushMessage();
        // The pushed content is URL-encoded; the app decodes it and opens the page in
        // MessageViewActivity.
        message.setContent(URLEncoder.encode(stub.address() + "/news?id=7", "utf-8"));
        intent.putExtra("key_message", message);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent next = nextStarted();
        assertEquals(MessageViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stub.address() + "/news?id=7", next.getStringExtra("mUrl"));

        // Pausing and resuming must not open the pushed page a second time.
        controller.pause().resume();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
