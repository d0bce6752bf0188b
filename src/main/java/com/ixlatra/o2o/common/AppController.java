/*
 * Application class that keeps the process-wide singletons: it records itself in onCreate so that
 * static getInstance callers can reach it, and it lazily builds one Volley request queue and one
 * image loader over that queue. Requests are added under a tag so that a screen can later cancel
 * its own group. The queue is created on first use, whether that comes from adding a request or
 * from getImageLoader. A subclass is expected to pass its request manager to
 * initializeRequestManager, which publishes it to the static O2OJsonRequestManager.getInstance.
 */
package com.ixlatra.o2o.common;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Base application: holds the single Volley queue and image loader shared by all screens.
 */
public class AppController extends Application {

    /**
     * Cache limit in bytes, because sizeOf measures each entry by its byte count: 4 * 1024 * 1024
     * = 4194304 bytes.
     */
    private static final int IMAGE_CACHE_BYTES = 4 * 1024 * 1024;

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static AppController sInstance;

    protected String mAppType;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public static AppController getInstance() {
        return sInstance;
    }

    /**
     * Depends on sInstance, so it may only be called after onCreate has run.
     */
    public static boolean isInSimulateEnvironment() {
        return sInstance.getResources().getBoolean(R.bool.simulate_environment);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come after super.onCreate so that every static caller gets a fully created
        // application.
        sInstance = this;
    }

    /**
     * Publishes the manager to O2OJsonRequestManager.getInstance, which returns null until this
     * runs; the manager's initialize must also be called before requests are built.
     */
    protected void initializeRequestManager(O2OJsonRequestManager requestManager) {
        O2OJsonRequestManager.sInstance = requestManager;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Created once on first use with the application context, so the queue outlives any
            // single activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // The cache lives inside this loader, so bitmaps are shared by every screen that uses
            // getImageLoader.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
                        IMAGE_CACHE_BYTES) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Gives the LRU cache its size in bytes; for example a 100x100 ARGB_8888
                        // bitmap counts as 40000 toward the 4194304-byte limit.
                        return bitmap.getByteCount();
                    }
                };

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, Object tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * If no request has been added yet the queue does not exist and there is nothing to cancel, so
     * this skips it rather than creating one.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Returns the versionName from the package info, or "" if the package lookup fails.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
