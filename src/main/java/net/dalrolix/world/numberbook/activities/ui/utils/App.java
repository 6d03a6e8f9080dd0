package net.dalrolix.world.numberbook.activities.ui.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.work.WorkManager;

import net.dalrolix.world.numberbook.activities.ui.constants.Constants;

import java.util.Locale;

/**
 * The Application. Keeps itself and its context in statics for code that has no context of its own.
 */
public class App extends Application {

    public static App app;
    public static Context context;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        context = getApplicationContext();
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
        }
    }

    /**
     * Applies the stored language ("en" or "ar") to the given context's resources, so strings and
     * layout direction follow it. Nothing changes while no language has been chosen.
     */
    public void initAppLanguage(Context context) {
        String lang = MyPreferenceManager.getFromSharedPreferences(context, Constants.Companion.getLang());
        if (lang.equals("")) {
            return;
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
