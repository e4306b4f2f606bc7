package com.telnoren.myword;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the app's language and answers string resources in it.
 */
public class LangService
{
    /**
     * The languages the app has strings for; French is the default resources.
     */
    private static final List<String> LANGS = Arrays.asList("fr", "en");
    private PrefService prefService = new PrefService();

    /**
     * Sets MainActivity.lang to the saved language; with none saved, to the phone's when the app
     * has strings for it, else to French.
     */
    public void setLang(Context context)
    {
        // An empty string means no language has been saved yet.
        String lang = prefService.getLang(context);
        if ("".equals(lang))
        {
            // This reads the system configuration rather than the app's, so a locale forced
            // earlier by updateAndroidLocale does not change what the phone's language is taken to
            // be.
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            // A phone in a language with no strings falls back to French; a German phone ("de"),
            // for example, gets "fr".
            if (!LANGS.contains(lang)) lang = "fr";
        }
        MainActivity.lang = lang;
    }

    /**
     * Applies the locale to the context's resources and returns a context made for it.
     */
    public Context updateAndroidLocale(Context context, String lang)
    {
        Resources res = context.getResources();
        Configuration config = localeConfiguration(res, lang);
        // This changes the existing resources in place, while the returned context carries the
        // same locale for whatever is built from it.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    /**
     * The string resource of that name in the current language.
     */
    public String getResString(Context context, String name)
    {
        // The id does not depend on the locale. An unknown name gives 0, and getString then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // The configuration is rebuilt from MainActivity.lang on each call, so the string follows
        // the current language even when this context's resources are still in another one.
        Configuration config = localeConfiguration(context.getResources(), MainActivity.lang);
        return context.createConfigurationContext(config).getResources().getString(id);
    }

    private Configuration localeConfiguration(Resources res, String lang)
    {
        // This works on a copy, so the resources' own configuration is only changed where
        // updateConfiguration is called.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(lang));
        return config;
    }
}
