package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network's full-screen (interstitial) ads: the real network is not rebuilt.
 * An ad is loaded at once, with no network, shown once over the activity, and what was shown is
 * logged and kept in {@link #shown}.
 */
public class InterstitialAd
{
    /** Every ad shown so far, in order. */
    public static final List<String> shown = new ArrayList<>();
    private static int loadedCount = 0;
    private String ad;

    public void load(Context context)
    {
        ad = "interstitial #"+(++loadedCount);
        Log.d("adnetwork", "loaded "+ad);
    }

    public boolean isLoaded()
    {
        return ad != null;
    }

    /** Shows the loaded ad, which is then used up. */
    public void show(Activity activity)
    {
        Log.d("adnetwork", "showed "+ad+" over "+activity.getClass().getSimpleName());
        shown.add(ad);
        ad = null;
    }
}
