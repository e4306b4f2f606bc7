/*
 * Drives the game pages shown in the WebView. Every navigation the page attempts is diverted to a
 * system intent, a share chooser for the share scheme and a view intent otherwise, so the WebView
 * never follows a link itself. When a page finishes loading, its URL is matched against the menu,
 * index and API names from MainActivity. The matching page is then initialised by injecting
 * javascript: calls carrying the language, settings, user id, saved game and statistics read from
 * PrefService, with double quotes escaped in any string placed inside those calls.
 */
package com.telnoren.myword;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyWebViewClient
    extends WebViewClient
{
    private PrefService prefService = new PrefService();
    private LangService langService = new LangService();

    /*
    Cette méthode vous permet de décider de l'URL à laquelle vous souhaitez naviguer vers.
    Pour ce faire, remplacez simplement shouldOverrideUrlLoading de WebViewClient et retournez true
    si vous souhaitez ignorer l'URL ou faux dans le cas contraire.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString)
    {
        // Used by older platform versions that pass a string; both overloads funnel into
        // handleUri.
        Uri uri = Uri.parse(urlString);
        return handleUri(view.getContext(), uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        Uri uri = request.getUrl();
        return handleUri(view.getContext(), uri);
    }

    /**
     * Always returns true, telling the WebView not to load the address; the share scheme opens a
     * text share chooser with the localized share message followed by the store link, and any
     * other address, http pages included, goes to whatever app handles ACTION_VIEW.
     */
    private boolean handleUri(Context context, Uri uri)
    {
        final String host = uri.getHost();
        final String scheme = uri.getScheme();
        // Détection et gestion d'un premier custom scheme spécifique au projet TheWord :"share"
        MainActivity.log("word", "handleUri() uri="+uri+" scheme="+scheme);
        if ("share".equals(scheme))
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, langService.getResString(context, "share")
                    + "https://play.google.com/store/apps/details?id=com.telnoren.myword");
            sendIntent.setType("text/plain");
            // A null title lets the chooser use its default heading.
            context.startActivity(Intent.createChooser(sendIntent, null));
        }
        else
        {
            // Otherwise allow the OS to handle things like tel, mailto, etc.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        MainActivity.log("myword", "onPageFinished() url="+url);
        // Pages whose address contains network_error get no initialisation.
        if (!url.contains("network_error"))
        {
            if (MainActivity.isPageApiMotJour(url)
                    || MainActivity.isPageApiMotClassique(url))
            {
                // API responses and the index page both set up the game view.
                initialiseJeu(view);
            } else
            if (MainActivity.isPageIndex(url))
            {
                initialiseJeu(view);
            } else
            if (MainActivity.isPageMenu(url))
            {
                initialiseMenu(view);
            }
        }
    }

    public void initialiseMenu(WebView view)
    {
        MainActivity.log("myword", "initialiseMenu()");
        // Language and settings are pushed before initMenu so the page has them when it builds the
        // menu.
        view.loadUrl("javascript:setLang('"+MainActivity.lang+"');");
        String settings = prefService.loadSettings(view.getContext());
        // \" pour eviter conflit "
        settings = settings.replace("\"", "\\\"");
        view.loadUrl("javascript:setSettings(\""+settings+"\");");
        String motjour = (MainActivity.isButtonMotJourActif(view.getContext(), null))?"true":"false";
        Date dtLastPopupNote = prefService.getDateNote(view.getContext());
        // On the first menu load no date is stored, so one three days ahead is saved; the rating
        // popup flag stays 0 until that date has passed.
        if (dtLastPopupNote==null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_MONTH, 3);
            dtLastPopupNote = cal.getTime();
            prefService.setDateNote(view.getContext(), dtLastPopupNote);
        }
        // The date is stored as yyyyMMdd, so later loads read it back as local midnight: saved on
        // a Monday afternoon as Thursday, it gives 1 from Thursday 00:00 onward.
        int displayNote = dtLastPopupNote.before(new Date())?1:0;
        MainActivity.log("dtLastPopupNote="+dtLastPopupNote+"<>"+new Date()+" displayNote="+displayNote);
        String dtparis2359 = getCurrentTimeParis2359();
        MainActivity.log("dtparis2359="+dtparis2359);
        // initMenu arguments in order: daily-word button state, the label Jouer, rating popup
        // flag, user id, the Paris 23:59:59 cut-off in local time, and the tips flag.
        String js = "javascript:initMenu("+motjour
                +", \""+"Jouer"+"\""
                +","+displayNote
                +","+MainActivity.idUser
                +",\""+dtparis2359+"\""
                +","+MainActivity.showTips+");";
        MainActivity.log(js);
        view.loadUrl(js);
        // Tips are requested for one menu load only; the flag is cleared once passed to the page.
        MainActivity.showTips = false;
    }


    /**
     * Returns today's 23:59:59 in Paris as local phone time, formatted "yyyy-MM-dd HH:mm:ss";
     * Paris is taken at its offset of the moment, UTC+1 in winter and UTC+2 in summer.
     */
    private String getCurrentTimeParis2359()
    {
        // on decale l'heure du téléphone pour retrouver l'heure de Paris (GMT+1 en hiver, GMT+2 en été)
        long msLocalToGMT = TimeZone.getDefault().getOffset(new Date().getTime());
        MainActivity.log("gmtOffsetMillis="+msLocalToGMT);
        // Example: in summer a phone at UTC-5 has offset -18000000 ms, so 7200+18000 = 25200 s, a
        // shift of +7 h to reach Paris.
        long secDiffGMTWithParis = TimeZone.getTimeZone("Europe/Paris").getOffset(new Date().getTime())/1000-(msLocalToGMT/1000);
        int sensDecalage = 1;
        // sens du decalage
        if (secDiffGMTWithParis<0) sensDecalage = -1;
        secDiffGMTWithParis = Math.abs(secDiffGMTWithParis );
        // The absolute difference is split into hours, minutes and seconds with the sign kept
        // apart, so each Calendar field is shifted by its signed part; 25200 s gives 7 h, 0 min, 0
        // s.
        long diffH = secDiffGMTWithParis/3600;
        long diffM = (secDiffGMTWithParis-diffH*3600)/60;
        long diffS = (secDiffGMTWithParis-((diffH*3600)+(diffM*60)));
        MainActivity.log("diffSecondesGMTWithParis=" + sensDecalage*secDiffGMTWithParis+" diffH="+diffH*sensDecalage+" diffM="+diffM*sensDecalage+" diffS="+diffS*sensDecalage);
        // Starts from the phone's local time; the shifts below turn these fields into Paris
        // wall-clock time.
        Calendar cal = Calendar.getInstance();
        MainActivity.log("heure locale="+cal.getTime());
        cal.add(Calendar.HOUR_OF_DAY, (int) (diffH*sensDecalage));
        cal.add(Calendar.MINUTE, (int) (diffM*sensDecalage));
        cal.add(Calendar.SECOND, (int) (diffS*sensDecalage));
        // Example for a phone at UTC-5 in summer at 20:00 on day D: adding 7 h gives 03:00 on D+1
        // in Paris, fixing the fields gives 23:59:59 on D+1, and subtracting 7 h returns 16:59:59
        // local on D+1.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        MainActivity.log("heure Paris 23h59="+cal.getTime());
        // on ramène l'heure Paris 23h59 dans le fuseau local du téléphone
        cal.add(Calendar.HOUR_OF_DAY, (int) (-diffH*sensDecalage));
        cal.add(Calendar.MINUTE, (int) (-diffM*sensDecalage));
        cal.add(Calendar.SECOND, (int) (-diffS*sensDecalage));
        Date parisDateHeure = cal.getTime();
        // Formatted in the phone's default time zone, so the string reads as local time.
        String datehourString = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(parisDateHeure);
        return datehourString;
    }

    /**
     * idUser 0 means no user id is known yet: the page is asked to create one and show help, and
     * only in daily-word mode is a game counted and the word sent. With a known user, a saved game
     * for the mode and language is resumed, otherwise a new game starts; statistics are sent only
     * in this case.
     */
    public void initialiseJeu(WebView view)
    {
        view.loadUrl("javascript:isAndroid=true;");
        view.loadUrl("javascript:setLang('"+MainActivity.lang+"');");
        Stats stats = prefService.getStats(view.getContext(), MainActivity.modeJeu);
        if (MainActivity.idUser==0)
        {
            view.loadUrl("javascript:createUser();");
            view.loadUrl("javascript:showPopupHelp();");
            if (MainActivity.modeJeu.equals(MainActivity.MODE_MOTJOUR))
            {
                stats.parties += 1; // nvelle partie démarrée
                prefService.setStats(view.getContext(), MainActivity.modeJeu, stats);
                String motj = prefService.getMotJour(view.getContext(), MainActivity.lang);
                // \" pour eviter conflit "
                motj = motj.replace("\"", "\\\"");
                view.loadUrl("javascript:setMot(\""+(motj)+"\");");
            }
        }
        else
        {
            view.loadUrl("javascript:setIdUser("+ MainActivity.idUser +");");
            String gameSaved = prefService.loadGame(view.getContext(), MainActivity.modeJeu, MainActivity.lang);
            MainActivity.log("myword", "initialiseJeu()");
            // A stored value of two characters or fewer, such as an empty string or {}, counts as
            // no saved game.
            if (gameSaved.length()<=2)
            {
                if (MainActivity.modeJeu.equals(MainActivity.MODE_MOTJOUR))
                {
                    // In daily-word mode the stored word is sent before startNewGame, and a game
                    // is counted for that mode's statistics.
                    String motj = prefService.getMotJour(view.getContext(), MainActivity.lang);
                    // \" pour eviter conflit "
                    motj = motj.replace("\"", "\\\"");
                    view.loadUrl("javascript:setMot(\""+(motj)+"\");");
                    stats.parties += 1; // nvelle partie démarrée
                    prefService.setStats(view.getContext(), MainActivity.modeJeu, stats);
                }
                view.loadUrl("javascript:startNewGame(\""+MainActivity.modeJeu+"\");");
            }
            else
            {
                // \" pour eviter conflit "
                gameSaved = gameSaved.replace("\"","\\\"");
                view.loadUrl("javascript:resumeGame(\""+MainActivity.modeJeu+"\",\""+(gameSaved)+"\")");
            }
            // The win rate is an integer percent truncated toward zero and stays 0 with no games,
            // which avoids dividing by zero; 3 wins in 8 games gives 300/8 = 37.
            int victoire = 0;
            if (stats.parties>0)
                victoire = stats.victoires*100/stats.parties; // exemple 40/200=0,2*100=20%
            view.loadUrl("javascript:setStats("+stats.parties+", "
                    + victoire
                    +", "+stats.score
                    +", "+stats.victoiresEnCours+","+stats.victoiresRecord+",\"\");");
        }
    }

    @Override
    public void onReceivedHttpError (WebView view,WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
        // HTTP error responses go to the default handling and are then recorded in the app log.
        MainActivity.log("myword", "onReceivedError() error="+errorResponse.toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        MainActivity.log("myword", "onReceivedError() error="+error.toString());
    }
}
