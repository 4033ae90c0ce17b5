// Replacement for the PreferencesManager library, which no registry here serves: only what the
// app calls, opening the app's SharedPreferences under a given name.
package com.shawnlin.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static SharedPreferences preferences;

    private final Context context;
    private String name;

    public PreferencesManager(Context context) {
        this.context = context;
    }

    public PreferencesManager setName(String name) {
        this.name = name;
        return this;
    }

    public void init() {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
