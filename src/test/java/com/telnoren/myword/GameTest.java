/*
 * Drives games through the Android bridge as the menu and game pages would, against a local
 * GameServer. Each test then checks preferences, the javascript: calls sent to the page, the ads
 * shown and the logs the server received. Results that arrive through fetches or posted work are
 * read only after settle() has run the main thread. Each test starts as a French user with id 7
 * unless it overwrites that.
 */
package com.telnoren.myword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import adnetwork.InterstitialAd;

/** The games, as the menu and game pages drive them through the Android bridge. */
public class GameTest extends AppTest
{
    /**
     * Same yyyyMMdd form as the dtjour of saved and served words, so it compares directly with
     * them.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Runs after AppTest's startServer, so the language and id are saved before any start() reads
     * them.
     */
    @Before
    public void knownFrenchUser()
    {
        prefs.saveLang(context, "fr");
        prefs.setIdUser(context, 7);
    }

    @Test
    public void classicGameAsksForAWordWithTheSavedSettings()
    {
        prefs.saveSettings(context, "{\"nbLettre\":\"6\",\"difficulte\":\"2\",\"grammaire\":\"n,,\",\"notification\":\"1\",\"lang\":\"fr\"}");
        start();
        // InterstitialAd.shown is static and grows across tests and during start(). The count is
        // therefore taken just before the click, and exactly one more ad is expected.
        int shown = InterstitialAd.shown.size();
        android.onClickMenuJeuClassique();
        settle();
        assertEquals(shown + 1, InterstitialAd.shown.size());
        String request = lastPage();
        assertTrue(request, request.startsWith(server.url() + "api.php?method=getMotCommun"));
        // Settings map onto the request: nbLettre 6 gives nbl=6 and difficulte 2 gives niveau=2.
        // The grammar and language pass through as saved, with the user id 7 set up before the
        // start.
        assertTrue(request, request.contains("&nbl=6&id_user=7&niveau=2&grammaire=n,,&lang=fr"));
        assertCalled("setIdUser(7)");
        assertCalled("startNewGame(\"CLASSIQUE\")");
        assertCalled("setStats(0, 0, 0, 0,0,");
    }

    @Test
    public void wordOfTheDayIsSavedPlayedAndThenDone() throws Exception
    {
        start();
        android.onClickMenuMotJour();
        settle();
        Map<String, String> motJour = prefs.getMapFromJson(prefs.getMotJour(context, "fr"));
        assertEquals(today, motJour.get("dtjour"));
        assertEquals("0", motJour.get("done"));
        assertTrue(lastPage().startsWith(server.url() + "index"));
        // setMot receives the word's JSON inside a quoted string, so its inner quotes arrive
        // escaped.
        assertCalled("setMot(\"{\\\"dtjour\\\":\\\"" + today + "\\\",\\\"mot\\\":\\\"" + motJour.get("mot"));
        assertCalled("startNewGame(\"MOTJOUR\")");
        // The game is already counted once it starts, before any finish.
        assertEquals(1, prefs.getStats(context, MainActivity.MODE_MOTJOUR).parties);

        android.onGameFinishMotJour(1, motJour.get("mot"), 40);
        settle();
        assertEquals("1", prefs.getMapFromJson(prefs.getMotJour(context, "fr")).get("done"));
        assertEquals(40, prefs.getStats(context, MainActivity.MODE_MOTJOUR).score);
        // One game and one win give 100 %. The score is 40, and the current and record streaks are
        // both 1.
        assertCalled("showPopupEnd(1, 1, 100, 40, 1,1,\"Gagné !\",true,false,40,\"\");onPauseGame()");
        // The LogTask runs inline because AppTest replaced the AsyncTask executor, so the server
        // has the log by now.
        assertEquals("7", server.logs.get(0).get("id_user"));
        assertTrue(server.logs.get(0).get("log").contains("onGameFinishMotJour()"));

        android.onClickButtonMenu();
        settle();
        // Once today's word is done, isButtonMotJourActif gives false, and the reloaded menu is
        // expected to open with false.
        assertEquals(1, calls("initMenu(false,").size());
    }

    @Test
    public void newUserIsCreatedThenPlays()
    {
        prefs.setIdUser(context, 0);
        start();
        android.onClickMenuMotJour();
        settle();
        assertCalled("createUser()");
        assertCalled("showPopupHelp()");
        assertCalled("setMot(");
        // A non-numeric id must throw before anything is saved, leaving the stored id at 0.
        assertThrows(NumberFormatException.class, () -> android.onCreateUser("abc"));
        assertEquals(0, prefs.getIdUser(context));
        android.onCreateUser("42");
        settle();
        assertEquals(42, prefs.getIdUser(context));
        assertEquals(42, MainActivity.idUser);
        assertCalled("startNewGame(\"MOTJOUR\")");
    }

    @Test
    public void pausedGameIsResumedInItsModeAndLanguageOnly()
    {
        start();
        android.onClickMenuJeuClassique();
        settle();
        android.onGamePaused(MainActivity.MODE_CLASSIQUE, "{\"currentLine\":3}");
        android.onClickMenu();
        settle();
        assertCalled("onPauseGame()");
        assertEquals("", MainActivity.modeJeu);
        assertTrue(lastPage().startsWith(server.url() + "menu"));

        android.onClickMenuJeuClassique();
        settle();
        assertCalled("resumeGame(\"CLASSIQUE\",\"{\\\"currentLine\\\":3}\")");
        android.onClickMenuMotJour();
        settle();
        // Only the classic mode resumes; the word-of-the-day click adds no second resumeGame.
        assertEquals(1, calls("resumeGame(").size());
        // Saved games are kept per language, so the English slot stays empty.
        assertEquals("", prefs.loadGame(context, MainActivity.MODE_CLASSIQUE, "en"));
    }

    @Test
    public void classicGameOverKeepsStatsClearsTheGameAndSendsTheLog() throws Exception
    {
        start();
        android.onClickMenuJeuClassique();
        settle();
        android.onGamePaused(MainActivity.MODE_CLASSIQUE, "{\"currentLine\":4}");
        android.onGameFinishJeuClassique(1, "MONDE", 30);
        android.onGameFinishJeuClassique(1, "LIVRE", 20);
        android.onGameFinishJeuClassique(0, "PLAGE", 0);
        settle();
        Stats stats = prefs.getStats(context, MainActivity.MODE_CLASSIQUE);
        assertEquals(3, stats.parties);
        assertEquals(2, stats.victoires);
        // 30 + 20 + 0 = 50. The loss resets the current streak to 0, while the record stays at 2.
        assertEquals(50, stats.score);
        assertEquals(0, stats.victoiresEnCours);
        assertEquals(2, stats.victoiresRecord);
        assertEquals("", prefs.loadGame(context, MainActivity.MODE_CLASSIQUE, "fr"));
        // 2 wins in 3 games give 66 %, with the fraction dropped. The lost word appears
        // lower-cased in the link.
        assertCalled("showPopupEnd(3, 2, 66, 50, 0,2,\"Perdu !\",true,true,0,\"Le mot était :<br><a style=\\\"text-decoration: none;\\\" href=\\\"https://fr.wiktionary.org/wiki/plage\\\">");
        // One setLog per finished game.
        assertEquals(3, server.logs.size());
    }

    @Test
    public void playAgainAsksForANewWordAndShowsAnAd()
    {
        start();
        android.onClickMenuJeuClassique();
        settle();
        int shown = InterstitialAd.shown.size();
        android.onStartNewGame();
        settle();
        assertEquals(shown + 1, InterstitialAd.shown.size());
        assertTrue(lastPage().contains("method=getMotCommun"));
        // The first getMotCommun load came from the menu click, the second from playing again.
        assertEquals(2, page.loaded.stream().filter(u -> u.contains("method=getMotCommun")).count());
    }

    @Test
    public void noNetworkShowsTheErrorPageAndRetryFetchesTheMenu() throws Exception
    {
        server.stop();
        // With the server stopped, the start-up fetch fails and gives an empty result, which sends
        // the error page.
        start();
        assertEquals("file:///android_asset/network_error.html", lastPage());
        assertTrue(calls("").isEmpty());
        // GameServer restarts on the port it had, so MainActivity.URL still points at it.
        server.start();
        android.onClickNetworkRetry();
        settle();
        assertTrue(lastPage().startsWith(server.url() + "menu"));
        assertCalled("initMenu(");
    }

    @Test
    public void logIsKeptWhenTheActivityStopsAndReloadedAtTheNextStart()
    {
        start();
        controller.pause().stop();
        assertTrue(prefs.getLog(context).contains("onStop()"));
        MainActivity.log = "";
        start();
        assertTrue(MainActivity.log.contains("onStop()"));
    }

    @Test
    public void aNewDayWordReplacesTheSavedOneAndItsGame()
    {
        // With no word saved yet, dtjour is missing and never equals today, so the button is
        // active.
        assertTrue(MainActivity.isButtonMotJourActif(context, null));
        assertTrue(MainActivity.isButtonMotJourActif(context, "{\"dtjour\":\"20200101\",\"done\":\"1\"}"));
        assertTrue(MainActivity.isButtonMotJourActif(context, "{\"dtjour\":\"" + today + "\",\"done\":\"0\"}"));
        assertFalse(MainActivity.isButtonMotJourActif(context, "{\"dtjour\":\"" + today + "\",\"done\":\"1\"}"));

        prefs.saveMotJour(context, "fr", "{\"dtjour\":\"20200101\",\"mot\":\"VIEUX\",\"done\":\"1\"}");
        prefs.saveGame(context, MainActivity.MODE_MOTJOUR, "fr", "{\"currentLine\":6}");
        start();
        android.onClickMenuMotJour();
        settle();
        // A different dtjour replaces the saved word and clears that language's saved game, so a
        // new game starts.
        assertEquals(today, prefs.getMapFromJson(prefs.getMotJour(context, "fr")).get("dtjour"));
        assertCalled("startNewGame(\"MOTJOUR\")");

        // the same day's word again keeps what was saved
        prefs.saveMotJour(context, "fr", "{\"dtjour\":\"" + today + "\",\"mot\":\"GARDE\",\"done\":\"1\"}");
        prefs.saveGame(context, MainActivity.MODE_MOTJOUR, "fr", "{\"currentLine\":6}");
        android.onClickMenuMotJour();
        settle();
        assertEquals("GARDE", prefs.getMapFromJson(prefs.getMotJour(context, "fr")).get("mot"));
        assertCalled("resumeGame(\"MOTJOUR\"");
    }

    @Test
    public void emptyOrShortSavedGamesStartANewGame()
    {
        // A saved game with no line counts as nothing to resume.
        prefs.saveGame(context, MainActivity.MODE_CLASSIQUE, "fr", "{}");
        start();
        android.onClickMenuJeuClassique();
        settle();
        assertCalled("startNewGame(\"CLASSIQUE\")");
        assertTrue(calls("resumeGame(").isEmpty());
    }
}
