package com.telnoren.myword;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.stream.Collectors;

import gameserver.GameServer;

/**
 * Starts the game server stand-in and MainActivity against it; the bridge is then called as the
 * page would call it, on the main thread, with fetches run in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class AppTest
{
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebAppInterface android;
    protected PageWebView page;
    /**
     * Prefs written through this context before start() are the ones the activity reads.
     */
    protected Context context = RuntimeEnvironment.getApplication();
    protected PrefService prefs = new PrefService();

    @Before
    public void startServer() throws Exception
    {
        server = new GameServer().start();
        // These statics outlive the activity, so they are reset here to keep one test's state out
        // of the next.
        MainActivity.URL = server.url();
        MainActivity.idUser = 0;
        MainActivity.modeJeu = "";
        MainActivity.log = "";
        // AsyncTask work runs inline on the calling thread, but its results still wait on the main
        // looper until settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Starts the app as the launcher does and lets the first page load. */
    protected void start()
    {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This is a PageWebView because of the shadows named in @Config.
        page = Shadow.extract(activity.webview);
        android = (WebAppInterface) page.getJavascriptInterface("Android");
        // Without this, the first page's fetch result and its onPageFinished calls would not have
        // run yet.
        settle();
    }

    /** Runs what is waiting on the main thread: fetch results, page loads, posted calls. */
    protected void settle()
    {
        // This runs only the tasks that are due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The javascript: calls sent to the page so far whose text starts with the given call. */
    protected List<String> calls(String start)
    {
        return page.loaded.stream().filter(u -> u.startsWith("javascript:" + start)).collect(Collectors.toList());
    }

    protected String lastPage()
    {
        List<String> pages = page.loaded.stream().filter(u -> !u.startsWith("javascript:")).collect(Collectors.toList());
        // This throws when no page has been loaded yet.
        return pages.get(pages.size() - 1);
    }

    protected void assertCalled(String start)
    {
        // The failure message lists every URL loaded, to show what was sent instead.
        assertTrue(start + " not sent in " + page.loaded, !calls(start).isEmpty());
    }
}
