// Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: no network, no ads.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    /**
     * This stub ignores both arguments, whereas the SDK initializes with the app id here.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
