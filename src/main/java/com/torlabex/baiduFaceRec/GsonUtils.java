/*
 * Turns any object into its JSON text through one shared Gson instance.
 */
package com.torlabex.baiduFaceRec;

import com.google.gson.Gson;

/*
 * 对象转JSON
 */
public class GsonUtils {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
