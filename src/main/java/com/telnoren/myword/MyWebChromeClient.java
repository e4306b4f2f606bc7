/*
 * Copies each JavaScript console message from the WebView, with its level, into the app log.
 */
package com.telnoren.myword;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {

    @Override
         public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // message console.log appelé par le Javascript WebView
              MainActivity.log("console.log() "+consoleMessage.messageLevel().toString() +" "+consoleMessage.message());
              // Returning true marks the message as handled by the app.
              return true;
        }

}
