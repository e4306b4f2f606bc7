package com.telnoren.myword;

import org.junit.Test;

/**
 * The README's start: MainActivity under Robolectric against the game server stand-in; prints the
 * app log. Its name keeps it out of the test run.
 */
public class StartExample extends AppTest
{
    @Test
    public void run()
    {
        start();
        // This holds every entry since startServer cleared the log.
        System.out.println(MainActivity.log);
    }
}
