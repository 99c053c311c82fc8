/*
 * Gives Volley's ImageLoader an LruCache keyed by image URL. sizeOf returns each bitmap's byte
 * count, so the constructor's maxSize is a byte budget, and least recently used bitmaps are
 * evicted once it is exceeded.
 */
package com.branolix.webservice;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The ImageLoader's memory cache; maxSize is in bytes, as RequestManager computes it.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
