/*
 * Sends one POST with the given body and content type, adding the access token to the URL as a
 * query parameter, and returns the whole response text; every failure reaches the caller as an
 * exception.
 */
package com.torlabex.baiduFaceRec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * POST请求, access_token作为查询参数
 */
public class HttpUtil {

    public static String post(String requestUrl, String accessToken, String contentType, String params)
            throws Exception {
        // requestUrl must have no query of its own, because '?access_token=' is appended, and the
        // token is added without URL encoding.
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl + "?access_token=" + accessToken)
                .openConnection();
        BufferedReader reader = null;
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);

            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();

            // getInputStream throws IOException for a status of 400 or more, so only bodies of
            // successful replies are returned.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which leaves a JSON body intact but
                // changes multi-line text.
                result.append(line);
            }
            return result.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
    }
}
