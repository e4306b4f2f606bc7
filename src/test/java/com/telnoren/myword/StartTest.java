package com.telnoren.myword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest
{
    @Test
    public void startFetchesTheMenuAndSetsItUp()
    {
        prefs.setIdUser(context, 7);
        start();
        assertTrue(lastPage().startsWith(server.url() + "menu"));
        assertCalled("setLang('");
        assertCalled("setSettings(");
        assertEquals(1, calls("initMenu(true, \"Jouer\",0,7,").size());
        assertTrue(page.getWebViewClient() instanceof MyWebViewClient);
    }
}
