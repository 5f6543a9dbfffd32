/*
 * Decides when to show a rate-this-app dialog, keeping all its state in the private "apprater"
 * preferences: dontshowagain, lastShowDate in epoch millis, and showAfterDays. app_launched seeds
 * lastShowDate and a one-day interval on the first run. checkAndShowRateDialog shows the dialog
 * once that interval has passed since lastShowDate, and resets lastShowDate to now before showing
 * it. The dialog's three buttons then either set the next interval or stop further prompts.
 */
package com.tormetec.telescopezoom;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AppRater {
    static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user has chosen to rate, no state is touched again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("lastShowDate", 0);
        // Zero is the default for a missing key, so only the first run stores now, which makes the
        // first prompt due one day later.
        if (date_firstLaunch == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastShowDate", System.currentTimeMillis());
            editor.putInt("showAfterDays", 1);
            editor.apply();
        }
    }

    public static void checkAndShowRateDialog(Activity act) {
        SharedPreferences prefs = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        int showAfterDays = prefs.getInt("showAfterDays", 1);
        long lastShowDate = prefs.getLong("lastShowDate", 0);
        // The interval product is computed in int arithmetic before widening, and 10 days gives
        // 864,000,000 ms. Example: with lastShowDate at 1,000,000 and a one-day interval, the
        // prompt is due once the clock reaches 87,400,000.
        if (lastShowDate + showAfterDays * 24 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
            SharedPreferences.Editor editor = prefs.edit();
            // Stamping now before showing makes the next interval count from this showing,
            // whichever button is pressed or if the dialog is just dismissed.
            editor.putLong("lastShowDate", System.currentTimeMillis());
            editor.apply();
            showRateDialog(act);
        }
    }

    private static void showRateDialog(final Activity act) {
        final Dialog dialog = new Dialog(act);
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_rate_app, null);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.show();

        TextView btnRate = view.findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tormetec.telescopezoom")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // This is reached even when no activity handles the store link, so prompts stop
                // either way.
                SharedPreferences prefs = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                editor.apply();
            }
        });

        view.findViewById(R.id.btnRemindMeLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Because lastShowDate was set when the dialog appeared, the next prompt comes one
                // day after this one.
                editor.putInt("showAfterDays", 1);
                editor.apply();
            }
        });

        view.findViewById(R.id.btnNoThanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs = act.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The next prompt comes ten days after this showing.
                editor.putInt("showAfterDays", 10);
                editor.apply();
            }
        });
    }
}
