package com.telnoren.myword;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import adnetwork.InterstitialAd;

/**
 * The launcher activity: one WebView showing the server's pages, joined to the Android bridge.
 */
public class MainActivity
    extends MyBasicActivity
{
    private static final String NETWORK_ERROR_URL = "file:///android_asset/network_error.html";
    /**
     * This is static, so one ad slot is shared by every instance of the activity and outlives
     * recreation.
     */
    private static InterstitialAd interstitialAd1 = new InterstitialAd();
    private PrefService prefService = new PrefService();
    private LangService langService = new LangService();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
        // Page scripts call the bridge as Android.xxx, so this name must match theirs.
        webview.addJavascriptInterface(new WebAppInterface(this, webview), "Android");
        idUser = prefService.getIdUser(this);
        // The ad is loaded at start so that one is ready for the first show.
        loadInterstitialAd1(this, false);
        new NetworkTask(this, getMenuURL()).execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FullScreencall();
    }

    /**
     * Keeps the log for the next start, and sets or cancels the daily reminder as the settings say.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        log("onStop()");
        // The log is saved at every stop and is read back at the next start.
        prefService.saveLog(this, log);
        Map<String, String> settings = prefService.getMapFromJson(prefService.loadSettings(this));
        // Only exactly "1" sets the reminder; a missing key or any other value cancels it.
        if ("1".equals(settings.get("notification")))
            NotificationService.programNotificationForMotJour(this);
        else
            NotificationService.cancelNotification(this, langService.getResString(this, "notification_title"), langService.getResString(this, "notification_text"));
    }

    /**
     * An empty result means the fetch failed; the day's word is saved, a new one clearing that
     * language's saved game, before the game page; any other page is loaded as it is.
     */
    public void onNetworkTaskFinished(String result, String page)
    {
        log("onNetworkTaskFinished() page="+page);
        // An empty result means the fetch failed.
        if ("".equals(result))
        {
            webview.loadUrl(NETWORK_ERROR_URL);
        }
        else if (isPageApiMotJour(page))
        {
            Map<String, String> motJour = prefService.getMapFromJson(result);
            Map<String, String> saved = prefService.getMapFromJson(prefService.getMotJour(this, lang));
            // The fetched JSON must contain dtjour. A saved word without one counts as a different
            // day.
            if (!motJour.get("dtjour").equals(saved.get("dtjour")))
            {
                prefService.saveMotJour(this, lang, result);
                // Clearing the game keeps the previous word's board from being resumed against the
                // new word.
                prefService.saveGame(this, MODE_MOTJOUR, lang, "");
            }
            // The game page is loaded only after the word has been saved, so it finds the new one.
            webview.loadUrl(getIndexURL());
        }
        else
        {
            webview.loadUrl(page);
        }
    }

    /**
     * True while the word of the day (json, or the saved one when null) is not done or is not
     * today's.
     */
    public static boolean isButtonMotJourActif(Context context, String json)
    {
        PrefService prefService = new PrefService();
        if (json == null) json = prefService.getMotJour(context, lang);
        Map<String, String> motJour = prefService.getMapFromJson(json);
        // The date is in the phone's time zone, in the same yyyyMMdd form as dtjour, so a plain
        // string comparison works.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A word marked done from an older day still gives true. Today's word with no done key
        // gives false.
        return "0".equals(motJour.get("done")) || !today.equals(motJour.get("dtjour"));
    }

    public static void loadInterstitialAd1(Activity activity, boolean show)
    {
        log("loadInterstitialAd1() show="+show);
        interstitialAd1.load(activity);
        if (show) showInterstitialAd1(activity);
    }

    /**
     * Shows the loaded ad, if any, and loads the next one.
     */
    public static void showInterstitialAd1(Activity activity)
    {
        // With no ad loaded, nothing is shown and nothing is reloaded.
        if (!interstitialAd1.isLoaded()) return;
        interstitialAd1.show(activity);
        // Loading with show false, so this does not loop back into a show.
        loadInterstitialAd1(activity, false);
    }
}
