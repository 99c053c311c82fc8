/*
 * Builds a ClientInfoUpdate request whose extra map carries device identifier values and a space
 * id, then sends it as a Notification. The send is skipped when m.d_3() is true, or when j.d gives
 * null and ba's check also fails.
 */
package com.xiaomi.mipush.sdk;

import android.text.TextUtils;

import com.xiaomi.push.ba;
import com.xiaomi.push.bp;
import com.xiaomi.push.hj;
import com.xiaomi.push.ht;
import com.xiaomi.push.ii;
import com.xiaomi.push.service.bd;

import java.util.HashMap;

final class MiPushClient$3 implements Runnable {
 @Override
 public void run(){
  String secondId;
  ii request;
  ba extraInfoSource;
  if((com.xiaomi.push.m.d_3()) || (com.xiaomi.push.j.d(MiPushClient.sContext) == null && (!ba.a(MiPushClient.sContext).a()))) {
  }
  else {
    // Send a client info update carrying the hashed device ids and the space id.
    request = new ii();
    request.b(b.a_3(MiPushClient.sContext).a_4());
    request.c(ht.ClientInfoUpdate.a_3);
    request.a(bd.a());
    request.a(new HashMap());
    String imeiMd5 = "";
    String deviceId = com.xiaomi.push.j.d(MiPushClient.sContext);
    if(!TextUtils.isEmpty(deviceId)) {
      // imeiMd5 starts empty, so after this it holds only bp.a's result for deviceId.
      imeiMd5 = imeiMd5 + bp.a(deviceId);
    }

    secondId = com.xiaomi.push.j.f(MiPushClient.sContext);
    // secondId is appended only after a first value exists, giving "x,y". A secondId on its own is
    // dropped.
    if((!TextUtils.isEmpty(imeiMd5)) && (!TextUtils.isEmpty(secondId))) {
      imeiMd5 = imeiMd5 + "," + secondId;
    }

    if(!TextUtils.isEmpty(imeiMd5)) {
      request.a_4().put("imei_md5", imeiMd5);
    }

    extraInfoSource = ba.a(MiPushClient.sContext);
    extraInfoSource.a(request.a_4());
    int spaceId = com.xiaomi.push.j.a();
    // A negative spaceId is left out of the map.
    if(spaceId >= 0) {
      request.a_4().put("space_id", Integer.toString(spaceId));
    }

    ao.a(MiPushClient.sContext).a(request, hj.Notification, false, null);
  }
}
}
