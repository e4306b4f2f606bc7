/*
 * Posts the user id and the app log as a URL-encoded form to the server's setLog method, off the
 * main thread. It then writes the response code, or the exception met on the way, to the app log
 * through MainActivity. Nothing comes back to the caller.
 */
package com.telnoren.myword;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the user id and the app log to the game server off the main thread.
 */
public class LogTask extends AsyncTask<String, Void, Void>
{
    /**
     * A relative path, appended to MainActivity.getRootURL() when the request is built.
     */
    private static String URL_LOG = "api.php?method=setLog";

    public LogTask(MainActivity activity)
    {
    }

    /**
     * params: the user id, then the log.
     */
    @Override
    protected Void doInBackground(String... params)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(MainActivity.getRootURL()+URL_LOG).openConnection();
            // Three-second limits on connecting and on reading keep an unreachable or slow server
            // from holding the background thread for long.
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            // With output enabled and a body written, HttpURLConnection sends the request as a
            // POST.
            con.setDoOutput(true);
            String body = "id_user="+URLEncoder.encode(params[0], "UTF-8")
                    +"&log="+URLEncoder.encode(params[1], "UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code waits for the server's answer, so the logged code tells
            // whether the form was taken.
            MainActivity.log("myword", "LogTask() code="+con.getResponseCode());
        }
        catch (Exception ex)
        {
            // A null exception message is replaced, so the error line always carries some text.
            MainActivity.loge("myword", "LogTask() erreur="+(ex.getMessage()==null?"erreur : msg inconnu":ex.getMessage()));
        }
        return null;
    }
}
