// Stand-in for the APICloud app engine's module context: it holds the parameter object of one JavaScript call
// and hands the callbacks' JSON to the caller, which here means printing it on standard output.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject params;

    public UZModuleContext(JSONObject params) {
        this.params = params;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    /**
     * Here the delete flag is ignored, whereas the engine uses it to decide whether the JavaScript
     * callback may fire again.
     */
    public void success(JSONObject ret, boolean delete) {
        System.out.println("success: " + ret);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        System.out.println("error: " + err);
    }
}
