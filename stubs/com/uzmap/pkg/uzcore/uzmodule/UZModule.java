// Stand-in for the APICloud app engine's module base class: the engine makes each module with its web view.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    public UZModule(UZWebView webView) {
    }
}
