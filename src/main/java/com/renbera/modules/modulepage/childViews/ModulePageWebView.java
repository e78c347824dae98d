package com.renbera.modules.modulepage.childViews;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of a module page: a web view that loads its URL and keeps its links inside.
 */
public class ModulePageWebView extends WebView {

    public ModulePageWebView(Context context, String url) {
        super(context);
        setWebViewClient(new WebViewClient());
        loadUrl(url);
    }
}
