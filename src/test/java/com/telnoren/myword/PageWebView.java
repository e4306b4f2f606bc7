package com.telnoren.myword;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView's part under Robolectric: keeps every URL loaded and, as a WebView would once a page
 * (not a javascript: call) has loaded, reports it to the client's onPageFinished.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView
{
    /**
     * This is the WebView being shadowed, which is handed to onPageFinished.
     */
    @RealObject
    private WebView webView;
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url)
    {
        // The call to super keeps ShadowWebView's own record of the last URL.
        super.loadUrl(url);
        loaded.add(url);
        // Posting rather than calling directly makes the page finish at the next settle(), as a
        // real load would. A javascript: call finishes no page.
        if (!url.startsWith("javascript:"))
            new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(webView, url));
    }
}
