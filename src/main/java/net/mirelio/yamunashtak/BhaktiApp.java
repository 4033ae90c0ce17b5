/*
 * Initialises the preferences library once at process start, giving it the app_name string
 * resource as its name.
 */
package net.mirelio.yamunashtak;

import android.app.Application;

import com.shawnlin.preferencesmanager.PreferencesManager;

public class BhaktiApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        new PreferencesManager(getApplicationContext())
                .setName(getResources().getString(R.string.app_name))
                .init();
    }
}
