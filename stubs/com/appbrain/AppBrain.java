// Stand-in for the AppBrain ad SDK entry point; it does nothing and its remote settings answer
// the defaults.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    private static final Settings settings = new Settings();

    public static void init(Context context) {
    }

    /**
     * The remote settings.
     */
    public static Settings getSettings() {
        return settings;
    }

    public static class Settings {

        /**
         * There are no remote settings, so every key answers its default value.
         */
        public String get(String key, String defaultValue) {
            return defaultValue;
        }
    }
}
