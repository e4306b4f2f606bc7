/*
 * Connects the game's WebView page to the Android side: the page calls the @JavascriptInterface
 * methods to log, copy a shareable score, save paused games, update statistics when a game ends,
 * switch game mode or language, and schedule the next rating prompt. Most methods read or write
 * the static state on MainActivity (modeJeu, lang, idUser, log) and store data through the shared
 * PrefService, so the mode must be set by a menu click before stats are read or written for it.
 * Replies reach the page as "javascript:" URLs loaded inside webview.post, because bridge calls
 * arrive on a background thread and the WebView must be driven from its own thread. Several
 * handlers run a NetworkTask with a URL built by MainActivity to load the next screen or word.
 */
package com.telnoren.myword;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class WebAppInterface {
    MainActivity activity;
    Context context;
    WebView webview;
    PrefService prefService = new PrefService();
    private LangService langService = new LangService();

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(MainActivity c, WebView webview) {
        this.activity = c;
        this.webview = webview;
        // context is the same object as activity, held as a Context for resource, preference and
        // system-service calls.
        context = this.activity;
    }

    @JavascriptInterface
    public void log(String msg) {
        MainActivity.log(msg);
    }

    @JavascriptInterface
    public void copyScoreToClickBoard(int isGameFinished, int isVictoire, int currentLine, String classement) {

        MainActivity.log("copyScoreToClickBoard() isGameFinished="+isGameFinished+" isVictoire="+isVictoire+" currentLine="+currentLine+" modeJeu="+ MainActivity.modeJeu+" classement="+classement);
        Stats stats = prefService.getStats(context, MainActivity.modeJeu);
        // Integer win percentage, truncated: 7 wins in 9 games gives 700/9 = 77; with no games it
        // is 0, which avoids a division by zero.
        int rate = stats.parties>0?stats.victoires*100/stats.parties:0;
        String shareScore;
        if (MainActivity.MODE_MOTJOUR.equals(MainActivity.modeJeu)){

                // A won daily word and an unfinished or lost one use different share templates.
                shareScore = (isVictoire==1)?langService.getResString(context, "share_score_motjour_win"):langService.getResString(context, "share_score_motjour");
                // Format arguments in template order: total score, a rank line (empty when
                // classement is empty, otherwise the share_rank text, the rank and a newline),
                // games played, win rate.
                shareScore = String.format(shareScore, stats.score+"", "".equals(classement)?"":langService.getResString(context, "share_rank") + classement+"\n", stats.parties+"", rate+"");

        }else{

            shareScore = String.format(langService.getResString(context, "share_score_classic"), stats.score+"", "".equals(classement)?"":langService.getResString(context, "share_rank") + classement+"\n", stats.parties+"", rate+"");

        }

        // Before Honeycomb only the text-only android.text.ClipboardManager exists; later versions
        // take a ClipData labelled "THE WORD".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(shareScore);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("THE WORD", shareScore);
            clipboard.setPrimaryClip(clip);
        }

        showToast(langService.getResString(context, "copy_clipboard"));
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        MainActivity.log("myword", "showToast() toast="+toast);
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void onClickMenu() {

        // Pauses the game in the page before the menu is fetched, so the running game can be saved
        // first.
        this.webview.post(new Runnable() {
            public void run() {
                WebAppInterface.this.webview.loadUrl("javascript:onPauseGame()");
            }
        });

        // Clears the mode while the menu is shown; a mode is set again when a menu entry is
        // chosen.
        MainActivity.modeJeu="";
        NetworkTask task = new NetworkTask(this.activity, MainActivity.getMenuURL());
        task.execute();
    }

    /**
     * Sends the log text collected in MainActivity.log, with the current user id, through a
     * LogTask.
     */
    public void saveLog(){
        LogTask logTask = new LogTask(this.activity);
        String l = MainActivity.log;
        // The buffer is emptied before the task runs, so entries logged from now on start a fresh
        // buffer instead of being sent twice.
        MainActivity.log="";
        logTask.execute(""+MainActivity.idUser, l);
    }

    @JavascriptInterface
    public void onGameFinishMotJour(int isVictoire, String mot, int score) throws ParseException {

        MainActivity.log("myword", "onGameFinishMotJour() modeJeu="+ MainActivity.modeJeu+" win="+isVictoire+" mot="+mot+" score="+score+" lang="+ MainActivity.lang);


        // On marque le mot du jour comme termin\u00e9
        String game = prefService.getMotJour(this.context, MainActivity.lang);
        // Marks the stored daily word as done by plain text replacement; it only matches the exact
        // form "done":"0" with no spaces.
        game = game.replace("\"done\":\"0\"", "\"done\":\"1\"");
        prefService.saveMotJour(this.context, MainActivity.lang, game);

        final Stats stats = this.prefService.getStats(context, MainActivity.modeJeu);
        // Copied into a final local so the posted Runnable can read it.
        final int win = isVictoire;
        // Only victories, score and streaks change here; parties keeps its stored value.
        stats.victoires = stats.victoires + win;
        stats.score = stats.score + score;
        // A win extends the streak and a loss resets it: with streak 4 and record 4, a win gives
        // streak 5 and then record 5.
        stats.victoiresEnCours = (win==1)? stats.victoiresEnCours + 1 : 0;
        if (stats.victoiresEnCours>stats.victoiresRecord){
            stats.victoiresRecord = stats.victoiresEnCours;
        }

        this.prefService.setStats(context, MainActivity.modeJeu, stats);

        this.webview.post(new Runnable() {
            public void run() {

                int rates = stats.parties>0?stats.victoires*100/stats.parties:0;

                String urlWord = "";
                // The answer is shown only on a loss, as a red link whose address is the
                // finish_url_wiki prefix followed by the lowercased word.
                if (win == 0) {
                    urlWord = langService.getResString(context, "finish_url_wiki");
                    urlWord = langService.getResString(context, "finish_word") + "<br>" +
                            "<a style=\"text-decoration: none;\" href=\""+urlWord+mot.toLowerCase()+"\">"+
                            "<span style=\"color:red\">"+mot+"</span> "+
                            "<img src=\"img/wiki.png\" style=\"vertical-align:middle;height: 16px\"></a>";
                }
                // Double quotes are escaped because urlWord is placed inside a double-quoted
                // JavaScript string in the showPopupEnd call.
                urlWord = urlWord.replace("\"","\\\"");

                String title = langService.getResString(context, (win==0?"finish_title_lost":"finish_title_win"));

                // Arguments: games, wins, rate, total score, streak, record, title, true, false,
                // this game's score, answer HTML. The ninth argument is false here and true in the
                // classic handler.
                String s = "javascript:showPopupEnd("+ stats.parties +", "+ stats.victoires +", "+rates+", "+ stats.score +", "+ stats.victoiresEnCours +","+ stats.victoiresRecord +",\""+title+"\",true,false,"+score+",\""+urlWord+"\");";
                // Appended after the semicolon so the same loaded URL also pauses the game.
                s+="onPauseGame()";
                MainActivity.log("myword", "onGameFinishMotJour() s="+s);
                WebAppInterface.this.webview.loadUrl(s);
            }
        });
        saveLog();
    }

    @JavascriptInterface
    public void onGameFinishJeuClassique(int isVictoire, String mot, int score) throws ParseException {
        MainActivity.log("myword", "onGameFinish() modeJeu="+ MainActivity.modeJeu+" win="+isVictoire+" mot="+mot+" score="+score);

        Stats stats = prefService.getStats(context, MainActivity.modeJeu);
        // Unlike the daily word, a classic game counts as one more game played.
        stats.parties = stats.parties + 1;
        stats.victoires = stats.victoires + isVictoire;
        stats.score = stats.score + score;
        stats.victoiresEnCours = (isVictoire==1)? stats.victoiresEnCours + 1 : 0;
        if (stats.victoiresEnCours>stats.victoiresRecord){
            stats.victoiresRecord = stats.victoiresEnCours;
        }

        prefService.setStats(context, MainActivity.modeJeu, stats);

        // Clears the saved classic game so the finished one is not resumed.
        prefService.saveGame(context, MainActivity.modeJeu, MainActivity.lang, "");

        String urlWord = "";
        if (isVictoire == 0) {
            urlWord = langService.getResString(this.context, "finish_url_wiki");
            urlWord = langService.getResString(this.context, "finish_word") + "<br>" +
                    "<a style=\"text-decoration: none;\" href=\""+urlWord+mot.toLowerCase()+"\">"+
                    "<span style=\"color:red\">"+mot+"</span> "+
                    "<img src=\"img/wiki.png\" style=\"vertical-align:middle;height: 16px\"></a>";
        }
        // Escapes quotes so the HTML can sit inside the JavaScript string literal below.
        urlWord = urlWord.replace("\"","\\\"");

        int rates = stats.parties>0?stats.victoires*100/stats.parties:0;

        String title = langService.getResString(this.context, (isVictoire==0?"finish_title_lost":"finish_title_win"));

        // Built on the bridge thread; the Runnable only loads it, because s is effectively final.
        String s = "javascript:showPopupEnd("+ stats.parties +", "+ stats.victoires +", "+rates+", "+ stats.score +", "+ stats.victoiresEnCours +","+ stats.victoiresRecord +",\""+title+"\",true,true,"+score+",\""+urlWord+"\");";
        MainActivity.log("myword", "onGameFinish() s="+s);
        this.webview.post(new Runnable() {
            public void run() {
                WebAppInterface.this.webview.loadUrl(s);
            }
        });
        saveLog();
    }

    @JavascriptInterface
    public void onStartNewGame() {
        MainActivity.log("myword", "onStartNewGame() L'utilisateur a cliqu\u00e9 sur REJOUER un jeu CLASSIQUE");
        String u = MainActivity.BuildUrlApiMotClassique(this.activity);
        MainActivity.log("myword", "onStartNewGame() url="+u);
        // Fetches a new classic word; the interstitial ad is then loaded and shown (flag true) on
        // the WebView's thread.
        new NetworkTask(this.activity, u).execute();

        this.webview.post(new Runnable() {
            public void run() {
                MainActivity.log("myword", "onStartNewGame() call loadInterstitialAd1() and show it");
                WebAppInterface.this.activity.loadInterstitialAd1(WebAppInterface.this.activity, true);
            }
        });
    }

    @JavascriptInterface
    public void onCreateUser(String id) {
        MainActivity.log("myword", "onCreateUser() idUser="+id);
        // A non-numeric id throws NumberFormatException here, before anything is stored or the
        // game restarted.
        MainActivity.idUser = Integer.parseInt(id);
        prefService.setIdUser(context, MainActivity.idUser);
        this.webview.post(new Runnable() {
            public void run() {
                // Once the user exists, the page starts a new game in the current mode.
                WebAppInterface.this.webview.loadUrl("javascript:startNewGame(\""+MainActivity.modeJeu+"\");");
            }
        });
    }

    @JavascriptInterface
    public void onGamePaused(String modeJeu, String json) {
        // Only the length of the game JSON is logged, not its content.
        MainActivity.log("myword", "onGamePaused() modeJeu="+ modeJeu +" json="+json.length());
        prefService.saveGame(context, modeJeu, MainActivity.lang, json );
    }

    @JavascriptInterface
    public void onClickNetworkRetry() {
        MainActivity.log("myword", "onClickNetworkRetry()");
        NetworkTask task = new NetworkTask(this.activity, MainActivity.getMenuURL());
        task.execute();
    }

    /**
     * Save Settings in shared Prefences (and reset game if settings changed)
     */
    @JavascriptInterface
    public void onValiderSettings(String json) {
        MainActivity.log("myword", "onValiderSettings() json=" + json);
        // Previous settings are read before being overwritten, so they can be compared with the
        // new ones.
        String lastSettings = prefService.loadSettings(this.context);
        prefService.saveSettings(this.context, json);

        if(hasSettingsOthersChanged(lastSettings, json)){
            MainActivity.log("Settings Others has changed");

            String game = prefService.loadGame(this.context, MainActivity.MODE_CLASSIQUE, MainActivity.lang);

            try {

                Gson gson = new Gson();
                JsonObject jsonGame = gson.fromJson(game, JsonObject.class);
                Integer currentLine = 1;

                if (jsonGame.get("currentLine")==null) {
                    currentLine = 1;
                }else{
                    currentLine = jsonGame.get("currentLine").getAsInt();
                }
                if ("1".equals(currentLine.toString())) {
                    MainActivity.log("R\u00e9initilisation de la partie en cours");
                    // "{}" stands for an empty saved game.
                    prefService.saveGame(this.context, MainActivity.MODE_CLASSIQUE, MainActivity.lang, "{}" );
                }
            }catch(Exception e){
                MainActivity.loge("myword", "onValiderSettings() erreur="+(e.getMessage()==null?"erreur : msg inconnu":e.getMessage()));
            }
        }
        // Compares the language in memory with the one in the new settings.
        if(hasSettingsLangChanged(MainActivity.lang, json)){

            MainActivity.log("Settings lang has changed");
            Map<String, String> map = prefService.getMapFromJson(json);
            String lang = map.get("lang");
            MainActivity.lang = lang;
            prefService.saveLang(this.context, lang);
            // The locale is updated before the menu is fetched again, so the menu text uses the
            // new language.
            langService.updateAndroidLocale(this.context, lang);
            MainActivity.log("Test getResString() toast_ready=" + langService.getResString(this.context, "toast_ready"));
            //Load menu again for changing some hardcoded text like log menu
            new NetworkTask(this.activity, MainActivity.getMenuURL()).execute();
        }
    }
    /**
     * Returns true when nbLettre, difficulte or grammaire differ. A key missing from json2 makes
     * equals(null) false, so it counts as a change. A key missing from json1 throws; the exception
     * is caught and the result found so far is kept, for example true if nbLettre already differed
     * and false if nbLettre itself was missing.
     */
    public boolean hasSettingsOthersChanged(String json1, String json2){

        boolean diff = false;
        try{
            Map<String, String> map1 = prefService.getMapFromJson(json1);
            Map<String, String> map2 = prefService.getMapFromJson(json2);
            diff = (!map1.get("nbLettre").equals(map2.get("nbLettre")));
            if (!map1.get("difficulte").equals(map2.get("difficulte"))) {
                diff = true;
            }
            if (!map1.get("grammaire").equals(map2.get("grammaire"))) {
                diff = true;
            }
        }catch(Exception e){
            MainActivity.loge("myword", "hasSettingsChanged() erreur="+(e.getMessage()==null?"erreur : msg inconnu":e.getMessage()));
        }
        return diff;
    }

    /**
     * Returns true when the lang in json2 differs from langInMemory. A missing lang counts as a
     * change. A null langInMemory or unreadable JSON throws, which is caught and gives false.
     */
    public boolean hasSettingsLangChanged(String langInMemory, String json2) {

        boolean diff = false;
        try{
            String lang = prefService.getMapFromJson(json2).get("lang");
            diff = (!langInMemory.equals(lang));
        }catch(Exception e){
            diff = false;
            MainActivity.loge("myword", "hasSettingsLangChanged() erreur="+(e.getMessage()==null?"erreur : msg inconnu":e.getMessage()));
        }
        return diff;
    }

    @JavascriptInterface
    public void onClickButtonMenu() {
        MainActivity.log("myword", "onClickButtonMenu()");
        new NetworkTask(this.activity, MainActivity.getMenuURL()).execute();
    }

    /**
     * Cliquer sur Jeu Classique dans le menu
     */
    @JavascriptInterface
    public void onClickMenuJeuClassique() {
        MainActivity.log("myword", "onClickMenuJeuClassique()");
        // The mode is set before the word is fetched, so the later stats and saves use the classic
        // mode.
        MainActivity.modeJeu = MainActivity.MODE_CLASSIQUE;

        this.webview.post(new Runnable() {
            public void run() {
                WebAppInterface.this.activity.showInterstitialAd1(WebAppInterface.this.activity);
            }
        });

        String u = MainActivity.BuildUrlApiMotClassique(this.activity);
        MainActivity.log("myword", "onClickMenuJeuClassique() url="+u);
        new NetworkTask(this.activity, u).execute();
    }
    /**
     * Cliquer sur mot du jour dans le menu
     */
    @JavascriptInterface
    public void onClickMenuMotJour() {
        MainActivity.log("myword", "onClickMenuMotJour()");
        // The daily-word mode is set before its word is fetched, so stats and saves during that
        // game go to this mode.
        MainActivity.modeJeu = MainActivity.MODE_MOTJOUR;

        this.webview.post(new Runnable() {
            public void run() {
                WebAppInterface.this.activity.showInterstitialAd1(WebAppInterface.this.activity);
            }
        });

        new NetworkTask(this.activity, MainActivity.getApiMotJourURL()).execute();
    }

    /**
     * Reporte la date de la prochaine demande de note selon l'action choisie
     * ("-1" : un an, "0" : ouvre le store et dix ans, sinon le nombre de jours)
     */
    @JavascriptInterface
    public void onClickNote(String action) {

        // The next rating prompt is scheduled from the current time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if ("-1".equals(action)){
            cal.add(Calendar.YEAR, 1);
        }else
        if ("0".equals(action)) {
            // Defers the prompt ten years and opens the app's store page through the market
            // scheme, falling back to the https store page when no app handles that scheme.
            cal.add(Calendar.YEAR, 10);
            try {
                String pkg = context.getPackageName();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="+pkg)));
                }
                catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="+pkg)));
                }
            }catch(Exception e){
                MainActivity.loge("myword", e.getMessage());
            }
        }else{
            // Any other action is a number of days, with 3 as the default: "7" defers seven days,
            // while "abc" fails to parse and defers three.
            int days = 3;
            try{
                days = Integer.parseInt(action);
            }catch(Exception e){
                MainActivity.loge("myword", e.getMessage());
            }
            cal.add(Calendar.DAY_OF_MONTH, days);
        }
        Date actionDate = cal.getTime();
        MainActivity.log("onClickNote() action="+action+" new date is "+actionDate);
        // Saves the date on which the rating prompt may be shown again.
        prefService.setDateNote(this.context, actionDate);
    }
}
