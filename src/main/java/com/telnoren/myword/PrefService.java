/*
 * Stores the game's data in the default SharedPreferences as one value per key: JSON strings for
 * the daily word, settings, saved games and statistics, plus the log, language, user id and a
 * yyyyMMdd rating-popup date. Each method opens the preferences itself and writes with commit, so
 * a value is on disk when the call returns. Keys for games and daily words end with the language
 * code, and keys for games and statistics depend on the game mode, so reading needs the same mode
 * and language as saving.
 */
package com.telnoren.myword;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PrefService
{
    /**
     * A key counts as present when a string is stored under it.
     */
    public boolean iskeyExist(Context context, String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(key, null);
        if (json==null)
            return false;
        else
            return true;
    }

    public void removeKey(Context context, String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    public void saveMotJour(Context context, String lang, String json)
    {
        MainActivity.log("myword", "saveMotJour() json="+json);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("motJour"+lang, json);
        editor.commit();
    }

    public String getMotJour(Context context, String lang)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a stored word a default JSON with dtjour x and done 1 is returned, never null.
        String json = pref.getString("motJour"+lang, "{\"dtjour\":\"x\",\"done\":\"1\"}");
        return json;
    }

    /**
     * Gson fills a raw Map, so the String value type is not checked.
     */
    public Map<String, String> getMapFromJson(String json)
    {
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        return map;
    }
    public void saveSettings(Context context, String json)
    {
        MainActivity.log("myword", "saveSettings() json="+json);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("settings", json);
        editor.commit();
    }

    public String loadSettings(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored settings a default with 5 letters, difficulty 1, notification on and
        // language fr is used.
        String json = pref.getString("settings","{\"nbLettre\":\"5\",\"difficulte\":\"1\",\"grammaire\":\",,\",\"notification\":\"1\",\"lang\":\"fr\"}");
        // Settings saved without notification or lang get them inserted before }; replace acts on
        // every }, so this relies on a flat object whose only } is the closing one, e.g.
        // {"nbLettre":"5"} becomes {"nbLettre":"5","notification":"1"}.
        if (!json.contains("notification"))
            json = json.replace("}", ",\"notification\":\"1\"}");
        if (!json.contains("lang"))
            json = json.replace("}", ",\"lang\":\""+MainActivity.lang+"\"}");
        MainActivity.log("loadSettings() json="+json);
        return json;
    }

    // La clé de récupération de la partie est construite par le type de partie 'classique, mot du jour'
    // et de la langue
    public void saveGame(Context context, String modeJeu, String lang, String json)
    {
        MainActivity.log("myword", "saveGame() modeJeu="+modeJeu+" lang="+lang);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Any mode other than MODE_CLASSIQUE, an empty one included, uses the gameDay key; a
        // classic game in fr is stored under gamefr.
        String keyJson = (modeJeu.equals(MainActivity.MODE_CLASSIQUE))? "game":"gameDay";
        editor.putString(keyJson+lang, json);
        editor.commit();
    }

    public String getLog(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString("log", "");
        return json;
    }

    public void saveLog(Context context, String log)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("log", log);
        editor.commit();
    }

    public String loadGame(Context context, String modeJeu, String lang)
    {
        MainActivity.log("myword", "loadGame() modeJeu="+modeJeu+" lang="+lang);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String keyJson = (modeJeu.equals(MainActivity.MODE_CLASSIQUE))? "game":"gameDay";
        // An empty string means no saved game.
        String json = pref.getString(keyJson+lang,"");
        return json;
    }

    public int getIdUser(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is returned until a user id has been saved.
        int idUser = pref.getInt("idUser",0);
        return idUser;
    }

    public void setIdUser(Context context, int idUser)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("idUser", idUser);
        editor.commit();
    }

    public Date getDateNote(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no date is stored or it cannot be parsed; the parse error is logged.
        String dateString = pref.getString("dateNote",null);
        Date date = null;
        if (dateString!=null)
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                // yyyyMMdd keeps only the day, so the parsed date is local midnight.
                date = dateFormat.parse(dateString);
            }
            catch(Exception ex)
            {
                MainActivity.loge("myword", "getDateNote()"+ex.getMessage());
            }
        return date;
    }

    public void setDateNote(Context context, Date date)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        editor.putString("dateNote", dateFormat.format(date));
        editor.commit();
    }

    public void setStats(Context context, String modeJeu, Stats stats)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(stats);
        // Statistics are shared across languages; only the mode chooses the key.
        String keyJson = (modeJeu.equals(MainActivity.MODE_CLASSIQUE))? "stats":"statsMotJour";
        editor.putString(keyJson, json);
        editor.commit();
    }

    public Stats getStats(Context context, String modeJeu)
    {
        Stats stats = new Stats();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String keyJson = (modeJeu.equals(MainActivity.MODE_CLASSIQUE))? "stats":"statsMotJour";
        String json = pref.getString(keyJson, "");
        // Missing statistics give a new Stats with every counter at 0.
        if (!"".equals(json))
        {
            Gson gson = new Gson();
            stats = gson.fromJson(json, Stats.class);
        }
        return stats;
    }

    public String getLang(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no language has been saved.
        String lang = pref.getString("lang", "");
        return lang;
    }

    public void saveLang(Context context, String lang)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lang", lang);
        editor.commit();
    }
}
