/*
 * Receives callbacks from the Xiaomi MiPush SDK and prints each event to standard output. Only
 * onCommandResult keeps state. After a successful register command, it writes the returned token
 * into the _gaia_setting SharedPreferences file under device_token, opening that file once per
 * receiver instance.
 */
package com.branolix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * @Title: MessageReceiver.java
 */

public class MessageReceiver extends PushMessageReceiver {
    private String mTopic;
    private String mAlias;
    private String mRegId;
    private String mStartTime;
    private String mEndTime;
    private String mAccount;
    private SharedPreferences mSharePre;


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        System.out.println("透传消息到达了");
        System.out.println("透传消息是" + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        System.out.println("用户点击了通知消息");
        System.out.println("通知消息是" + message.toString());
        System.out.println("点击后,会进入应用");
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        System.out.println("通知消息到达了");
        System.out.println("通知消息是" + message.toString());
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        System.out.println(command);
        if ("register".equals(command)) {
            // Result code 0 means success here; any other code only prints a failure line.
            if (message.getResultCode() == 0L) {
                System.out.println("注册成功");
                // The preferences are cached on this receiver instance, so a new instance opens
                // them again.
                if(mSharePre == null) {
                    mSharePre = context.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING,  Context.MODE_PRIVATE);
                }
                // Expects the token as the first command argument; an empty list would throw
                // IndexOutOfBoundsException.
                String token = arguments.get(0);
                SharedPreferences.Editor editor =  mSharePre.edit();
                editor.putString(Constants.KEY_SHARE_DEVICE_TOKEN, token);
                // commit writes synchronously. The clear() that follows only marks this editor and
                // is never committed, so the stored token stays.
                editor.commit();
                editor.clear();

            } else {
                System.out.println("注册失败");
            }

            return;
        }

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Unlike onCommandResult, this callback only prints and stores nothing.
        String command = message.getCommand();

        System.out.println(command);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                System.out.println("注册成功");
            } else {
                System.out.println("注册失败");
            }

        } else {
            System.out.println("其他情况" + message.getReason());
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        // hh is the 12-hour clock, so 2:05:09 in the afternoon formats with hour 02, with no AM/PM
        // marker.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}
