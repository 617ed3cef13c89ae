// Stand-in for the APICloud app engine's web view, which no registry serves: the module only hands it on.
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
