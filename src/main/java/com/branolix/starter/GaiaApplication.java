/*
 * Sets up process-wide state when the app starts: the resource language, the push client, the
 * web-service layer, the auto-login flag and a receiver for finished downloads. attachBaseContext
 * runs first and applies the saved language, read from the default preferences. onCreate then
 * points mSharePre at the named settings file and registers push only if the privacy flag is set.
 * It also keeps the application context in a static field for getAppContext, and registers the
 * download receiver. A static slot lets any caller store one object and read it back later through
 * setExtraData and getExtraData.
 */
package com.branolix.starter;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.branolix.utils.Constants;
import com.branolix.utils.DownloadCompleteReceiver;
import com.branolix.utils.Log;
import com.branolix.utils.Utils;
import com.branolix.webservice.WebWrapper;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class GaiaApplication extends Application {

    private static final Log.ILogger L = new Log.ILogger() {
        @Override
        public String tag() {
            return "GaiaApplication";
        }

        @Override
        public int logLevel() {
            return Log.L_A;
        }
    };

    private static String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    /**
     * A final true, so onCreate always keeps the mainland push identifiers.
     */
    public static final Boolean isMainLand = true;

    private static Context sContext;

    private static Object mExtraDataObject;
    private SharedPreferences mSharePre;

    @Override
    public void onCreate() {
        super.onCreate();
        if(!isMainLand) {
            APP_ID = "YOUR_MIPUSH_GLOBAL_APP_ID";
            APP_KEY = "YOUR_MIPUSH_GLOBAL_APP_KEY";
        }

        // Opened before push registration, because the privacy flag stored here decides whether
        // registration happens.
        mSharePre = getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
        boolean acceptedPrivacy = mSharePre.getBoolean(Constants.KEY_SHARE_ACCEPTED_PRIVACY, false);

        // push is only registered once the privacy policy has been accepted
        if (acceptedPrivacy) {
            registerPushClient();
        }

        // Set only here, so getAppContext returns null for any caller that runs before onCreate
        // reaches this line.
        sContext = getApplicationContext();

        initWebService();

        if (mSharePre == null) {
            mSharePre = getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
        }

        // With auto login on, KEY_IS_NOW_LOGIN is saved as true. commit writes it synchronously,
        // before onCreate goes on.
        boolean autoLogin = mSharePre.getBoolean(Constants.KEY_SHARE_AUTO_LOGIN, false);
        if (autoLogin) {
            SharedPreferences.Editor editor = mSharePre.edit();
            editor.putBoolean(Constants.KEY_IS_NOW_LOGIN, true);
            editor.commit();
            editor.clear();
        }
        Log.I(L, "onRestartApplication");
        DownloadCompleteReceiver completeReceiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application itself, so it receives download-complete broadcasts for as
        // long as the process runs.
        registerReceiver(completeReceiver, intentFilter);
    }

    public static void setExtraData(Object data) {
        mExtraDataObject = data;
    }

    public static Object getExtraData() {
        return mExtraDataObject;
    }

    private void initWebService() {
        WebWrapper.initWebService(this);
    }

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.I(L, "onConfigurationChanged");
    }

    public void registerPushClient() {
        // Application.onCreate also runs in any secondary process of the app, and this check keeps
        // push registration out of those.
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
    }

    // true only in the app's main process
    private boolean shouldInit() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Both the pid and the name must match. A process with our pid but the name pkg:remote
        // yields false, and so does an empty process list.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // On the first call onCreate has not run yet, so mSharePre is still null and the language
        // comes from the default preferences.
        if (mSharePre == null) {
            mSharePre = PreferenceManager.getDefaultSharedPreferences(base);
        }
        String language = mSharePre.getString(Constants.KEY_SHARE_SELECTED_LANGUE, "");
        Utils.updateResources(base, language);
        // The configuration context is built after updateResources, so it picks up whatever
        // configuration that call left on the base context's resources.
        super.attachBaseContext(base.createConfigurationContext(base.getResources().getConfiguration()));
    }
}
