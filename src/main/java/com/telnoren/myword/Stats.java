package com.telnoren.myword;

// statistiques de jeu, stockées en json dans les préférences
public class Stats
{
    /**
     * All counters start at zero; the whole object is stored as one JSON string per mode.
     */
    public int parties=0;
    public int victoires=0;
    public int score=0;
    public int victoiresEnCours=0;
    public int victoiresRecord=0;
}
