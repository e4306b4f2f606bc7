/*
 * Checks a known user's first start. The menu page is fetched from the local GameServer and
 * receives setLang, setSettings and a single initMenu carrying the user id 7. The WebView is left
 * with MyWebViewClient.
 */
package com.telnoren.myword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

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
        // Exactly one initMenu is expected at start, with the saved id 7 in fourth place.
        assertEquals(1, calls("initMenu(true, \"Jouer\",0,7,").size());
        // The deadline is today's 23:59:59 in Paris, on Paris's own offset of the day, as phone time.
        String paris2359 = ZonedDateTime.now(ZoneId.of("Europe/Paris")).with(LocalTime.of(23, 59, 59))
                .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertCalled("initMenu(true, \"Jouer\",0,7,\"" + paris2359 + "\",");
        assertTrue(page.getWebViewClient() instanceof MyWebViewClient);
    }
}
