/*
 * Static holder for one Volley request queue and image loader shared across the app, plus a list
 * of requests held back for sending later. init must run before anything else: addRequest,
 * resendCachedRequest and cancelAll use the queue directly, and both getters throw
 * IllegalStateException until init has run. addCachedRequest only stores a request.
 * resendCachedRequest queues every stored request in order and empties the list.
 */
package com.branolix.webservice;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.branolix.events.NetworkExceptionEvent;
import com.branolix.starter.R;
import com.branolix.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RequestManager {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static ArrayList<Request<?>> mCachedRequestList = new ArrayList<Request<?>>();

    private RequestManager() {
        // no instances
    }

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);

        final int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static void addRequest(Request<?> request, Object tag) {
        // With no connection the request is dropped rather than queued: an event is posted and a
        // toast shown, and Volley never calls its listeners.
        if (!Utils.isNetworkConnected()) {
            EventBus.getDefault().post(new NetworkExceptionEvent());
            Utils.showToast(R.string.network_error);
            return;
        }

        // A null tag leaves whatever tag the request already has.
        if (tag != null) {
            request.setTag(tag);
        }
        mRequestQueue.add(request);
    }

    public static void addCachedRequest(Request<?> request) {
        mCachedRequestList.add(request);
    }

    public static void clearAllCachedRequest() {
        mCachedRequestList.clear();
    }

    public static void resendCachedRequest() {
        // Cached requests skip the connectivity check that addRequest makes.
        for (int i = 0; i < mCachedRequestList.size(); i++) {
            Request<?> req = mCachedRequestList.get(i);
            mRequestQueue.add(req);
        }
        mCachedRequestList.clear();
    }

    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}
