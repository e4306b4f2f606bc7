/*
 * Fetches one page in the background and hands its text back to MainActivity. The address comes
 * from the constructor and doInBackground reads it on a worker thread; any exception is logged and
 * yields an empty result. onPostExecute then passes the result and the address to
 * onNetworkTaskFinished on the main thread.
 */
package com.telnoren.myword;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class NetworkTask extends AsyncTask<String, Void, String>
{
    private String page = "";
    private MainActivity activity;

    public NetworkTask(MainActivity activity, String page)
    {
        this.activity = activity;
        this.page = page;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected String doInBackground(String... urls)
    {
        String js = "";
        try
        {
            js = readUrl(page);
        }
        catch (Exception ex)
        {
            // Some exceptions carry no message, so a fixed text is logged instead.
            String message = (ex.getMessage()==null?"erreur : msg inconnu":ex.getMessage());
            MainActivity.loge("myword", "readUrl() erreur="+message);
        }
        return js;
    }

    @Override
    protected void onPostExecute(String result)
    {
        activity.onNetworkTaskFinished(result, page);
    }

    private String readUrl(String urlString) throws IOException
    {
        MainActivity.log("myword", "readUrl() " + urlString);
        URL url = new URL(urlString);
        URLConnection con = url.openConnection();
        // Connecting and each read wait at most 3000 ms before throwing, which ends the task with
        // an empty result.
        con.setConnectTimeout(3000); //set the timeout in milliseconds
        con.setReadTimeout(3000); //set the read timeout
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without line breaks and reading stops once at least 500
                // characters are held; the whole current line is kept, so the result can exceed
                // 500.
                buffer.append(line);
                if (buffer.length() >= 500) break;
            }
        }
        finally
        {
            // Closing in finally releases the stream even when a read throws.
            reader.close();
        }
        line = buffer.toString();
        MainActivity.log("myword", "data.size=" + line.length());
        return line;
    }
}
