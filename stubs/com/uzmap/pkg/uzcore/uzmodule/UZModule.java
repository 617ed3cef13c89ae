// Stand-in for the APICloud app engine's module base class: it keeps the web view the engine made the module with.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }
}
