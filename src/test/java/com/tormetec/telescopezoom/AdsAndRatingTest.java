/*
 * Robolectric tests for the interstitial schedule in MainActivity and the rating prompt in
 * AppRater. Ads are requested the way the gallery and viewer request them, with a local SHOW_AD
 * broadcast. An ad counts as shown only when a new dialog appears. The clock is moved with
 * Screens.idleFor, and the rating state is read from the apprater shared preferences.
 */
package com.tormetec.telescopezoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** The interstitial rule and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.tormetec.telescopezoom")
public class AdsAndRatingTest {

    /**
     * One day is 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    // SHOW_AD as the gallery and viewer send it; returns the ad it showed, or null.
    private static Dialog showAd() {
        // Comparing the latest dialog before and after tells a new dialog apart from one left over
        // by an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        LocalBroadcastManager.getInstance(Screens.app()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        // The broadcast is delivered through the main looper, so it is idled before the dialog is
        // checked.
        Screens.idle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    private static Dialog rate(Activity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        // Called directly with a plain activity, so these rating checks need no camera screen.
        AppRater.checkAndShowRateDialog(activity);
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    @Test
    public void interstitialEvery90sOnceLoaded() {
        MainActivity activity = Screens.startCamera().get();
        InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        // The ad is loaded right after start, yet the first request shows nothing because 90 s
        // have not passed.
        assertTrue(ad.isLoaded());
        assertNull(showAd());
        // 91 s covers the 90 s interval with a second to spare.
        Screens.idleFor(91000);
        assertTrue(showAd().isShowing());
        // Showing the ad uses it up.
        assertFalse(ad.isLoaded());

        // Due but not loaded: nothing shows, a load starts, and the next request shows.
        Screens.idleFor(91000);
        assertNull(showAd());
        // The idle inside the previous showAd is enough for that load to finish.
        Dialog second = showAd();
        assertTrue(second.isShowing());

        // Closing reloads; the next one waits another 90 s.
        second.dismiss();
        Screens.idle();
        assertTrue(ad.isLoaded());
        assertNull(showAd());
        Screens.idleFor(91000);
        assertNotNull(showAd());
    }

    @Test
    public void noInterstitialWhileHiddenOrRecording() {
        ActivityController<MainActivity> controller = Screens.startCamera();
        Screens.idleFor(91000);
        // Once stopped, the activity counts as hidden, so a due ad is held back even after 91 s.
        controller.pause().stop();
        assertNull(showAd());
        controller.start().resume();
        // Started again, the same due ad shows. It is dismissed so the recording check begins with
        // no ad open.
        showAd().dismiss();
        Screens.idleFor(91000);

        // Stopping a recording is not reached: Robolectric's media store refuses the "_data" column.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Screens.mediaDir();
        controller.get().findViewById(R.id.btnRecord).performClick();
        // While recording, SHOW_AD shows nothing, even with the screen visible and 91 s elapsed.
        assertNull(showAd());
    }

    @Test
    public void ratingPromptSchedule() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = Screens.app().getSharedPreferences("apprater", 0);
        long seeded = prefs.getLong("lastShowDate", 0);
        // NVApplication.onCreate has already called app_launched, which seeded lastShowDate with
        // the current time and a one day wait.
        assertEquals(ShadowSystem.currentTimeMillis(), seeded);
        assertEquals(1, prefs.getInt("showAfterDays", 0));
        Screens.idleFor(1000);
        AppRater.app_launched(Screens.app());
        // A second launch keeps the first date, so relaunching does not push the prompt back.
        assertEquals(seeded, prefs.getLong("lastShowDate", 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One minute short of a day is still too early for the prompt.
        Screens.idleFor(DAY - 60000);
        assertNull(rate(activity));
        Screens.idleFor(60000);
        rate(activity).findViewById(R.id.btnNoThanks).performClick();
        // No thanks sets a ten day wait: nothing shows at nine days and the prompt shows at ten.
        assertEquals(10, prefs.getInt("showAfterDays", 0));
        Screens.idleFor(9 * DAY);
        assertNull(rate(activity));
        Screens.idleFor(DAY);
        rate(activity).findViewById(R.id.btnRemindMeLater).performClick();
        // Remind me later sets the wait back to one day.
        assertEquals(1, prefs.getInt("showAfterDays", 0));
        Screens.idleFor(DAY);
        Dialog dialog = rate(activity);
        dialog.findViewById(R.id.btnRate).performClick();
        // Rate closes the dialog, opens this package's store page and sets dontshowagain. No
        // prompt shows even 30 days later.
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.tormetec.telescopezoom", market.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        Screens.idleFor(30 * DAY);
        assertNull(rate(activity));
    }

    @Test
    public void rateWithoutStoreAppStillStopsThePrompt() {
        // checkActivities(true) makes startActivity fail when nothing can handle the intent, as on
        // a device with no store app. The prompt must still be switched off.
        shadowOf(Screens.app()).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screens.idleFor(DAY);
        rate(activity).findViewById(R.id.btnRate).performClick();
        assertTrue(Screens.app().getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }
}
