// Replacement for the RateMe library, which no registry here serves: counts launches from the
// first one and tells when the rate dialog is due.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

public class RateMeDialogTimer {
    private static final String PREFERENCES = "rateme";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(FIRST_LAUNCH)) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).apply();
    }

    public static boolean shouldShowRateDialog(Context context, int days, int launches) {
        SharedPreferences preferences = preferences(context);
        long since = System.currentTimeMillis() - preferences.getLong(FIRST_LAUNCH, System.currentTimeMillis());
        return !preferences.getBoolean(ANSWERED, false)
                && preferences.getInt(LAUNCHES, 0) >= launches
                && since >= days * DAY_MILLIS;
    }

    static void setAnswered(Context context) {
        preferences(context).edit().putBoolean(ANSWERED, true).apply();
    }
}
