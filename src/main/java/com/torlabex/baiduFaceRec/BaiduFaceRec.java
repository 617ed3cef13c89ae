/*
 * Script-callable module that gets an OAuth access token from an API key and secret key, detects
 * faces in one image, and compares faces in two images, all through a remote face REST service.
 * Each jsmethod reads and checks its parameters on the calling thread, reports any missing one
 * through backErrorMessage and returns, then starts a new thread that does the HTTP request and
 * answers the same module context. Images are read from local file paths by imageToBase64 and sent
 * as Base64 strings in a JSON body through HttpUtil.post. The token comes back from getAuth, and
 * the caller must pass it to detect or match as access_token.
 */
package com.torlabex.baiduFaceRec;

import android.text.TextUtils;
import android.util.Base64;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduFaceRec extends UZModule {
    /**
     * Last token request URL built by getAuth, including the secret key; each getAuth call
     * overwrites it.
     */
    public String getAccessTokenUrl;
    /**
     * Base endpoints: getAuth appends the query string to authHost, and detect and match append
     * their operation name to faceHost.
     */
    public String authHost = "https://aip.baidubce.com/oauth/2.0/token?";
    public String faceHost = "https://aip.baidubce.com/rest/2.0/face/v3/";
    /**
     * Each call stores its parameters here; its worker thread reads copies taken when the call was
     * made, so a later call does not change them.
     */
    public String access_token, ak, sk, filePath, filePath1, filePath2;

    public BaiduFaceRec(UZWebView webView) {
        super(webView);
    }
    

    /*
     * 初始化
     */
    public void jsmethod_getAuth(final UZModuleContext moduleContext) {
        ak = moduleContext.optString("ak");
        sk = moduleContext.optString("sk");

        // Each check reports and returns, so no thread is started when a key is missing or empty.
        if (TextUtils.isEmpty(ak)) {
            backErrorMessage(moduleContext, "ak参数为空");
            return;
        }

        if (TextUtils.isEmpty(sk)) {
            backErrorMessage(moduleContext, "sk参数为空");
            return;
        }

        // Both keys are appended as given, so ak "abc" and sk "xyz" give authHost +
        // "grant_type=client_credentials&client_id=abc&client_secret=xyz".
        getAccessTokenUrl = authHost
                // 1. grant_type为固定参数
                + "grant_type=client_credentials"
                // 2. 官网获取的 API Key
                + "&client_id=" + ak
                // 3. 官网获取的 Secret Key
                + "&client_secret=" + sk;
        // Local copy for the worker thread, because getAccessTokenUrl is shared and a later
        // getAuth call may overwrite it before this request runs.
        final String tokenUrl = getAccessTokenUrl;


        // Network I/O runs on its own thread, so the success or error callback is delivered from
        // that thread, not from the caller's.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL realUrl = new URL(tokenUrl);
                    //打开和URL之间的连接
                    connection = (HttpURLConnection) realUrl.openConnection();

                    connection.setRequestMethod("GET");
                    // Connect and read each wait at most 8000 ms; a timeout throws and is reported
                    // through the catch block.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    connection.connect();
                    //获取URL的响应
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = "";
                    String result = "";

                    // readLine drops the line breaks, so the body is joined into one string, which
                    // JSON parsing does not need anyway.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    JSONObject ret = new JSONObject(result);
                    // Success is judged only by whether access_token is present; the whole
                    // response object goes to the caller, and any other body is returned as text
                    // in the error message.
                    if (ret.has("access_token")) {
                        moduleContext.success(ret, true);
                    } else {
                        backErrorMessage(moduleContext, ret.toString());
                    }


                } catch (Exception e) {
                    // Catches malformed URLs, network failures, HTTP error statuses
                    // (getInputStream throws for them) and bodies that are not JSON.
                    e.printStackTrace();
                    backErrorMessage(moduleContext, e.toString());
                } finally {
                    // Resources are released on both paths; connection and reader stay null if the
                    // failure came before they were created.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }


    /*
     * 人脸检测
     */
    public void jsmethod_detect(final UZModuleContext moduleContext) {
        filePath = moduleContext.optString("filePath");
        access_token = moduleContext.optString("access_token");

        if (TextUtils.isEmpty(filePath)) {
            backErrorMessage(moduleContext, "filePath参数为空");
            return;
        }

        if (TextUtils.isEmpty(access_token)) {
            backErrorMessage(moduleContext, "access_token参数为空");
            return;
        }
        final String imagePath = filePath, accessToken = access_token;

        new Thread(new Runnable() {
            public void run() {
                // The endpoint is faceHost plus the operation name.
                String url = faceHost + "detect";
                try {

                    Map<String, Object> map = new HashMap<>();
                    // imageToBase64 returns null when the file cannot be read, so the service
                    // reply then decides the outcome instead of a local error.
                    map.put("image", imageToBase64(imagePath));
                    // Requests these attributes for each detected face, in addition to its
                    // location.
                    map.put("face_field", "age,beauty,expression,faceshape,gender,glasses,landmark,race,quality,facetype");
                    map.put("image_type", "BASE64");

                    String param = GsonUtils.toJson(map);

                    // The token goes to HttpUtil.post separately from the JSON body.
                    String result = HttpUtil.post(url, accessToken, "application/json", param);
                    JSONObject ret = new JSONObject(result);
                    // getString throws when error_msg is absent, so such a body goes to the catch
                    // block, which reports the exception as the error.
                    String error_msg = ret.getString("error_msg");

                    // Success requires error_msg to be exactly "SUCCESS"; any other value sends
                    // the whole response text back as the error message.
                    if ("SUCCESS".equals(error_msg)) {
                        moduleContext.success(ret, true);
                    } else {
                        backErrorMessage(moduleContext, ret.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    backErrorMessage(moduleContext, e.toString());
                }

            }
        }).start();
    }

    /*
     * 人脸对比
     */
    public void jsmethod_match(final UZModuleContext moduleContext) {
        filePath1 = moduleContext.optString("filePath1");
        filePath2 = moduleContext.optString("filePath2");
        access_token = moduleContext.optString("access_token");

        if (TextUtils.isEmpty(filePath1)) {
            backErrorMessage(moduleContext, "filePath1参数为空");
            return;
        }

        if (TextUtils.isEmpty(filePath2)) {
            backErrorMessage(moduleContext, "filePath2参数为空");
            return;
        }

        if (TextUtils.isEmpty(access_token)) {
            backErrorMessage(moduleContext, "access_token参数为空");
            return;
        }
        final String imagePath1 = filePath1, imagePath2 = filePath2, accessToken = access_token;

        new Thread(new Runnable() {
            public void run() {
                // 请求url
                String url = faceHost + "match";
                try {
                    // match sends a JSON array with one object per image, in the order filePath1
                    // then filePath2.
                    List<Map<String, Object>> images = new ArrayList<>();
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("image", imageToBase64(imagePath1));
                    map1.put("image_type", "BASE64");

                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("image", imageToBase64(imagePath2));
                    map2.put("image_type", "BASE64");

                    images.add(map1);
                    images.add(map2);

                    String param = GsonUtils.toJson(images);

                    String result = HttpUtil.post(url, accessToken, "application/json", param);
                    JSONObject ret = new JSONObject(result);
                    // As in detect, a body without error_msg throws here and is reported by the
                    // catch block.
                    String error_msg = ret.getString("error_msg");

                    if ("SUCCESS".equals(error_msg)) {
                        moduleContext.success(ret, true);
                    } else {
                        backErrorMessage(moduleContext, ret.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    backErrorMessage(moduleContext, e.toString());
                }

            }
        }).start();
    }

    /*
    *  图片转Base64
    */
    public String imageToBase64(String filePath){
        // An empty or null path gives null, the same result as a read failure; callers never get
        // an exception.
        if (TextUtils.isEmpty(filePath)){
            return null;
        }

        InputStream is = null;
        byte[] data = null;
        String result = null;
        // The file is read with one read call into a buffer sized by available(), and
        // Base64.DEFAULT output has a line break after every 76 characters.
        try{
            is = new FileInputStream(filePath);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //写入数组
            is.read(data);

            //用默认的编码格式进行编码
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (IOException e) {
            // On an IOException the result stays null and the error is only printed.
            e.printStackTrace();
        } finally {
            // is stays null if the file could not be opened, so close is tried only on a stream
            // that was opened.
            if(null !=is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Wraps a plain string as {"content": content} and reports success; a JSON error is only
     * printed and sends no callback.
     */
    public void backSuccessMessage(UZModuleContext moduleContext, String content) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("content", content);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every error sent to the script has the form {"msg": msg}, with a null result object.
     */
    public void backErrorMessage(UZModuleContext moduleContext, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("msg", msg);
            moduleContext.error(null, err, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
