/*
 * Exercises the phone-side parts under Robolectric through the bridge and the WebView's clients:
 * settings, language, the rating prompt, clipboard sharing, links, logging and the daily reminder.
 * Assertions read back through PrefService, Robolectric's shadows of Android services and the URLs
 * the page recorded.
 */
package com.telnoren.myword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Settings, language, rating, sharing, links, toasts and the daily reminder. */
public class PhoneTest extends AppTest
{
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.telnoren.myword";

    /**
     * Builds the settings JSON the settings page sends, with the grammar fixed to ",,".
     */
    private String settings(String nbLettre, String difficulte, String notification, String lang)
    {
        return "{\"nbLettre\":\"" + nbLettre + "\",\"difficulte\":\"" + difficulte + "\",\"grammaire\":\",,\","
                + "\"notification\":\"" + notification + "\",\"lang\":\"" + lang + "\"}";
    }

    @Test
    public void changedSettingsResetAClassicGameOnItsFirstLineOnly()
    {
        prefs.saveLang(context, "fr");
        start();
        prefs.saveGame(context, MainActivity.MODE_CLASSIQUE, "fr", "{\"currentLine\":1}");
        android.onValiderSettings(settings("6", "1", "1", "fr"));
        assertEquals("{}", prefs.loadGame(context, MainActivity.MODE_CLASSIQUE, "fr"));
        prefs.saveGame(context, MainActivity.MODE_CLASSIQUE, "fr", "{\"currentLine\":2}");
        android.onValiderSettings(settings("6", "2", "1", "fr"));
        assertEquals("{\"currentLine\":2}", prefs.loadGame(context, MainActivity.MODE_CLASSIQUE, "fr"));
        prefs.saveGame(context, MainActivity.MODE_CLASSIQUE, "fr", "{\"currentLine\":1}");
        // Only the notification changes here, which keeps even a first-line game.
        android.onValiderSettings(settings("6", "2", "0", "fr"));
        assertEquals("{\"currentLine\":1}", prefs.loadGame(context, MainActivity.MODE_CLASSIQUE, "fr"));
        // The settings are stored exactly as sent.
        assertEquals(settings("6", "2", "0", "fr"), prefs.loadSettings(context));
    }

    @Test
    public void changedLanguageSwitchesTheStringsAndReloadsTheMenu()
    {
        prefs.saveLang(context, "fr");
        start();
        // French strings are in force after a start with "fr" saved.
        assertEquals("C'est parti !", new LangService().getResString(activity, "toast_ready"));
        android.onValiderSettings(settings("5", "1", "1", "en"));
        settle();
        assertEquals("en", MainActivity.lang);
        assertEquals("en", prefs.getLang(context));
        assertTrue(MainActivity.log.contains("toast_ready=Ready!"));
        // One menu load comes from the start and one from the language change.
        assertEquals(2, page.loaded.stream().filter(u -> u.startsWith(server.url() + "menu")).count());
        assertCalled("setLang('en')");
    }

    @Test
    public void languageAtStartIsTheSavedOneElseThePhonesElseFrench()
    {
        // Nothing is saved, so the phone's language decides; Robolectric's default locale is
        // English, which the app has strings for.
        start();
        assertEquals("en", MainActivity.lang);
        assertEquals("Ready!", new LangService().getResString(activity, "toast_ready"));
        // German is not among the app's languages, so French is chosen.
        RuntimeEnvironment.setQualifiers("de-rDE");
        start();
        assertEquals("fr", MainActivity.lang);
        // A saved language wins over the phone's.
        prefs.saveLang(context, "en");
        start();
        assertEquals("en", MainActivity.lang);
    }

    @Test
    public void ratingPromptMovesItsNextDate()
    {
        start();
        // Each answer moves the next prompt date: -1 by a year, 0 by ten years with the store page
        // opened, 5 by five days and "later" by three days.
        android.onClickNote("-1");
        assertEquals(day(Calendar.YEAR, 1), noteDate());
        android.onClickNote("0");
        assertEquals(day(Calendar.YEAR, 10), noteDate());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.telnoren.myword", store.getDataString());
        android.onClickNote("5");
        assertEquals(day(Calendar.DAY_OF_MONTH, 5), noteDate());
        android.onClickNote("later");
        assertEquals(day(Calendar.DAY_OF_MONTH, 3), noteDate());
        // Until -2, the menu's third initMenu argument is expected to stay 0; after -2 and a menu
        // reload it is expected to be 1.
        assertEquals(1, calls("initMenu(true, \"Jouer\",0,").size());
        android.onClickNote("-2");
        android.onClickButtonMenu();
        settle();
        assertEquals(1, calls("initMenu(true, \"Jouer\",1,").size());
    }

    /**
     * Today shifted by amount in the given Calendar field, formatted to a day. The comparison
     * therefore ignores the time of day.
     */
    private String day(int field, int amount)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
    }

    private String noteDate()
    {
        return new SimpleDateFormat("yyyyMMdd").format(prefs.getDateNote(context));
    }

    @Test
    public void scoreIsSharedInTheCurrentLanguage()
    {
        prefs.saveLang(context, "fr");
        prefs.setIdUser(context, 7);
        start();
        android.onClickMenuMotJour();
        settle();
        Stats stats = new Stats();
        stats.parties = 4;
        stats.victoires = 3;
        stats.score = 120;
        prefs.setStats(context, MainActivity.MODE_MOTJOUR, stats);
        // 3 wins in 4 games give 75 %. The ranking "12" adds a ranking line.
        android.copyScoreToClickBoard(1, 1, 3, "12");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("MyWord, mot du jour trouvé !\nScore : 120\nClassement : 12\nParties : 4\nVictoires : 75 %",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Score copié dans le presse-papier", ShadowToast.getTextOfLatestToast());

        MainActivity.lang = "en";
        android.onClickMenu();
        android.onClickMenuJeuClassique();
        settle();
        // A classic game in English with no stats: 0 score, 0 games and 0 % wins. With an empty
        // ranking, no ranking line is expected.
        android.copyScoreToClickBoard(1, 0, 6, "");
        assertEquals("MyWord, classic game\nScore: 0\nGames: 0\nWins: 0 %",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareLinksOpenTheChooserAndOtherLinksGoOut()
    {
        prefs.saveLang(context, "en");
        start();
        WebViewClient client = page.getWebViewClient();
        // A share: link is handled by the app, which returns true and opens a chooser around a
        // send intent instead of loading the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "share:score"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come and play MyWord with me: " + STORE, send.getStringExtra(Intent.EXTRA_TEXT));
        // Other link schemes are handed to the phone as a view intent with the same address.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "mailto:contact@wordgame.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:contact@wordgame.example", mail.getDataString());
    }

    @Test
    public void toastsAndPageMessagesGoToTheLog()
    {
        start();
        android.showToast("Bravo");
        assertEquals("Bravo", ShadowToast.getTextOfLatestToast());
        android.log("from the page");
        // Simulates the page's console reporting an error, which is expected to reach the app log
        // with its level.
        shadowOf(activity.webview).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("oops", "game.js", 3, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(MainActivity.log.contains("showToast() toast=Bravo"));
        assertTrue(MainActivity.log.contains("from the page"));
        assertTrue(MainActivity.log.contains("console.log() ERROR oops"));
    }

    @Test
    public void reminderIsSetAt18AndNotifiesWhileTodaysWordIsNotDone() throws Exception
    {
        prefs.saveLang(context, "fr");
        prefs.setIdUser(context, 7);
        start();
        // No settings are saved, and stopping is expected to schedule the reminder.
        controller.pause().stop();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at18 = Calendar.getInstance();
        // The expected trigger moves to the next day once the hour is 18 or later, then takes hour
        // 18. A two-minute margin is allowed.
        if (at18.get(Calendar.HOUR_OF_DAY) >= 18) at18.add(Calendar.DATE, 1);
        at18.set(Calendar.HOUR_OF_DAY, 18);
        assertTrue(Math.abs(alarm.triggerAtTime - at18.getTimeInMillis()) < 2 * 60 * 1000);
        assertTrue(shadowOf(alarm.operation).isImmutable());

        android.onClickMenuMotJour();
        settle();
        // Today's word is fetched and not done, so firing the alarm is expected to post the French
        // reminder.
        alarms.fireAlarm(alarm);
        settle();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Le mot du jour", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le mot du jour vous attend !", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.myword24x24, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clears the first notification, so the empty check below covers only the second firing.
        notifications.cancelAll();
        android.onGameFinishMotJour(1, "MONDE", 10);
        alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Even without a notification, a later alarm is expected to remain scheduled.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());

        controller.restart();
        // Turning notification to "0" is expected to cancel the reminder at the next stop.
        android.onValiderSettings(settings("5", "1", "0", "fr"));
        controller.pause().stop();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
