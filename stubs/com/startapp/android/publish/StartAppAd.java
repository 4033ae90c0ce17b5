// Stand-in for the StartApp ad SDK: the splash and showAd show nothing, and loadAd answers on the
// main thread with an empty ad.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * This stub never calls onFailedToReceiveAd, which the SDK calls when loading fails.
     */
    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveAd(new Ad());
            }
        });
    }

    public void showAd() {
    }
}
