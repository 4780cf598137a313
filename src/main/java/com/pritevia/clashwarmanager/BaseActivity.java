/*
 * Applies the language saved in preferences to this activity's resources whenever a screen is
 * created. Any layout or string a subclass loads afterwards then comes out in that language.
 */
package com.pritevia.clashwarmanager;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

/**
 * Base of the app's screens: applies the language chosen in the main menu (preferences
 * "LanguageOptions", key "langCodeOption") to the resources before a subclass sets its content.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty default means no language was saved, so the system language stays in place.
        String langCode = getSharedPreferences("LanguageOptions", MODE_PRIVATE).getString("langCodeOption", "");
        if (!langCode.equals("")) {
            Locale locale = new Locale(langCode);
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }
}
