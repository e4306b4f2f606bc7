/*
 * Base activity that holds the game's shared static state (language, game mode, user id, tips
 * flag) and the in-memory log, and builds the page and API addresses the WebView loads. Android
 * calls attachBaseContext before onCreate, so the saved log is restored and the context is wrapped
 * with the chosen locale first. onCreate then keeps the screen on and forces day mode. The isPage
 * helpers match a loaded URL by substring against the same page and API names the builders use,
 * which is how the WebView client decides what to initialise.
 */
package com.telnoren.myword;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MyBasicActivity
    extends AppCompatActivity
{
    /**
     * Game mode values stored in modeJeu; PrefService picks its storage keys by comparing against
     * MODE_CLASSIQUE, so any other value uses the daily-word keys.
     */
    public static String MODE_CLASSIQUE = "CLASSIQUE";
    public static String MODE_MOTJOUR = "MOTJOUR";

    protected WebView webview;
    /**
     * Whole in-memory log, one time-prefixed line per message; restored from preferences in
     * attachBaseContext and grown by log and loge.
     */
    protected static String log = "";
    /**
     * lang is sent to the page and appended to API addresses; modeJeu selects which saved game and
     * statistics are used.
     */
    public static String lang = "fr", modeJeu = "";
    public static int idUser = 0; // identifiant de l'utilisateur
    private PrefService prefService = new PrefService();
    private LangService langService = new LangService();
    protected static String URL_PROD = "https://wordgame.example/myword/";
    protected static String URL_DEV = "http://192.168.1.17/wordgame/myword/";
    /**
     * Base for every address built below; getRootURL returns it unchanged.
     */
    protected static String URL = URL_PROD;

    /**
     * Page file names, used both to build addresses and, by substring, to recognise loaded pages.
     */
    protected static String INDEX = "index.1.82.html";
    protected static String MENU = "menu.1.82.html";

    protected static String URL_MOTJOUR = "api.php?method=getMotJour";
    protected static String URL_CLASSIQUE = "api.php?method=getMotCommun";

    public static boolean showTips = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        log("onCreate() ");
        langService.setLang(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // empeche le mode veille
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // previent le changement automatique de schema mode = valeur imposée
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

    }


    /** Callback from Android to set up the base context with the chosen language
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Android calls this before onCreate, so the saved log is reloaded here before the first
        // line is appended, and earlier entries are kept.
        log = prefService.getLog(newBase);
        log("attachBaseContext() ");
        langService.setLang(newBase);
        // The context returned by updateAndroidLocale for lang becomes the activity's base
        // context, so resources resolve in that language.
        super.attachBaseContext(langService.updateAndroidLocale(newBase, lang));
    }

    /** Callback from Android system when the configuration changes
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged() ");
        super.onConfigurationChanged(newConfig);
        // Apply a language on the resources objects
        langService.updateAndroidLocale(this, MainActivity.lang);
    }

    public static String getRootURL()
    {
        return URL;
    }
    public static String getIndexURL()
    {
        // The current time in milliseconds as dt makes each returned address differ from the
        // previous one.
        return getRootURL()+INDEX+"?dt="+(new Date().getTime());
    }
    public static String getMenuURL()
    {
        return getRootURL()+MENU+"?dt="+(new Date().getTime());
    }

    public static String getApiMotJourURL()
    {
        // API addresses already carry a query string, so dt and lang are joined with & rather than
        // ?.
        return getRootURL()+URL_MOTJOUR+"&dt="+(new Date().getTime())+"&lang="+lang;
    }
    public static String getApiMotClassiqueURL()
    {
        return getRootURL()+URL_CLASSIQUE+"&dt="+(new Date().getTime())+"&lang="+lang;
    }
    /**
     * Builds the classic-word request from saved settings: nbLettre, difficulte and grammaire from
     * the settings JSON, plus the user id and language; a setting missing from the map is appended
     * as the text null.
     */
    public static String BuildUrlApiMotClassique(Context context)
    {
        String url = "";
        PrefService prefService = new PrefService();
        String json = prefService.loadSettings(context);
        Map<String, String> mapSettings = prefService.getMapFromJson(json);
        url = MainActivity.getApiMotClassiqueURL();
        url += "&nbl="+mapSettings.get("nbLettre");
        url += "&id_user="+MainActivity.idUser;
        url += "&niveau="+mapSettings.get("difficulte");
        url += "&grammaire="+mapSettings.get("grammaire");
        url += "&lang="+MainActivity.lang;
        return url;
    }

    /**
     * Substring test, so a page name matches whatever query string follows it.
     */
    public static boolean isPageMenu(String url)
    {
        return url.contains(MENU);
    }
    public static boolean isPageIndex(String url)
    {
        return url.contains(INDEX);
    }
    public static boolean isPageApiMotJour(String url)
    {
        return url.contains(URL_MOTJOUR);
    }
    public static boolean isPageApiMotClassique(String url)
    {
        return url.contains(URL_CLASSIQUE);
    }

    public static void loge(String tag, String message)
    {
        String hour = (new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date());
        message = hour+" "+message;
        Log.e("myword", message);
        log = log+"ERROR : "+ message + "\n";
    }

    public static void log(String tag, String message)
    {
        log(message);
    }

    public static void log(String message)
    {
        // Each line is prefixed with the wall-clock time to the millisecond, written to Logcat
        // under myword and appended to the static log with a newline.
        String hour = (new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date());
        message = hour+" "+message;
        Log.d("myword", message);
        log = log+message+ "\n";
    }

    /**
     * Above Honeycomb and below KitKat only the hide-navigation flag is set; from KitKat the
     * sticky immersive flag is added so the bar hides again after a swipe shows it; on Honeycomb
     * and older nothing changes.
     */
    public void FullScreencall()
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        { // lower api
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
