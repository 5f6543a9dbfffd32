package com.tormetec.telescopezoom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what the activities rely on: the image loader and the rating schedule. It also tracks
 * whether any of the app's activities is on screen, for the interstitial rule in MainActivity.
 */
public class NVApplication extends Application {

    /** Broadcast action sent when the gallery or the viewer is left; MainActivity shows an ad. */
    public static final String SHOW_AD = "com.tormetec.telescopezoom.SHOW_AD";

    private static NVApplication instance;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below so that getContext() is not null for anything they reach.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppRater.app_launched(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started minus stopped activities. During a switch the new activity starts
                // before the old one stops, so the count stays above zero between two of the app's
                // screens.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Only valid after onCreate has run, since it reads instance.
     */
    public static boolean isAnyActivityVisible() {
        return instance.startedActivities > 0;
    }
}
