// Stand-in for Baidu's API server (sign-in and face recognition), which no machine here reaches. Bound to
// 127.0.0.1, it issues tokens for the one ak/sk pair it was started with and answers detect and match from the
// pictures' bytes and pixels; it does no face recognition. Every answer is HTTP 200 with a JSON body.
package faceapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceApiServer {
    private static final int SIDE = 32;

    private final String ak, sk;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public FaceApiServer(int port, String ak, String sk) throws IOException {
        this.ak = ak;
        this.sk = sk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** java faceapi.FaceApiServer PORT AK SK: PORT 0 takes any free port; prints the base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new FaceApiServer(Integer.parseInt(args[0]), args[1], args[2]).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(exchange).toString();
        } catch (Exception e) {
            // Any failure while answering gets this single code, such as a body that isn't JSON or
            // an image that can't be read. Baidu's service gives distinct codes for such causes.
            body = "{\"error_code\":222203,\"error_msg\":\"image check fail\"}";
        }
        byte[] out = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth/2.0/token")) {
            return token(query);
        }
        boolean detect = path.equals("/rest/2.0/face/v3/detect");
        if (!detect && !path.equals("/rest/2.0/face/v3/match")) {
            return error(3, "Unsupported openapi method");
        }
        // Tokens are kept in memory and never expire here, despite expires_in, whereas Baidu's
        // lapse.
        if (!tokens.contains(query.get("access_token"))) {
            return error(110, "Access token invalid or no longer valid");
        }
        String body = read(exchange.getRequestBody());
        return detect ? detect(new JSONObject(body)) : match(new JSONArray(body));
    }

    private JSONObject token(Map<String, String> query) throws JSONException {
        JSONObject body = new JSONObject();
        // Only the client id and secret are checked, and grant_type is ignored, whereas Baidu's
        // token endpoint requires it.
        if (!ak.equals(query.get("client_id")) || !sk.equals(query.get("client_secret"))) {
            body.put("error", "invalid_client");
            body.put("error_description", "unknown client id or client secret");
            return body;
        }
        String token = new BigInteger(128, random).toString(16);
        tokens.add(token);
        body.put("access_token", token);
        body.put("expires_in", 2592000);
        return body;
    }

    private JSONObject detect(JSONObject image) throws IOException, JSONException {
        byte[] bytes = bytes(image);
        BufferedImage picture = picture(bytes);
        JSONObject location = new JSONObject();
        location.put("width", picture.getWidth());
        location.put("height", picture.getHeight());
        JSONObject face = new JSONObject();
        face.put("face_token", digest(bytes));
        face.put("location", location);
        JSONObject result = new JSONObject();
        // Always one face, sized to the whole picture whatever it shows, whereas Baidu reports
        // only the faces it finds.
        result.put("face_num", 1);
        result.put("face_list", new JSONArray().put(face));
        return success(result);
    }

    private JSONObject match(JSONArray images) throws IOException, JSONException {
        byte[] first = bytes(images.getJSONObject(0));
        byte[] second = bytes(images.getJSONObject(1));
        int[] a = gray(picture(first));
        int[] b = gray(picture(second));
        long difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        JSONObject result = new JSONObject();
        // Here the score is 100 minus the mean gray difference over 32x32 pixels, whereas Baidu
        // scores face likeness: if every pixel differs by 51, 51*1024/(255*1024) = 0.2 gives 80.
        result.put("score", 100.0 * (1 - difference / (255.0 * a.length)));
        result.put("face_list", new JSONArray()
                .put(new JSONObject().put("face_token", digest(first)))
                .put(new JSONObject().put("face_token", digest(second))));
        return success(result);
    }

    private static byte[] bytes(JSONObject image) {
        return Base64.getMimeDecoder().decode(image.optString("image"));
    }

    /** The picture, or IllegalArgumentException for what javax.imageio can't read. */
    private static BufferedImage picture(byte[] bytes) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
        if (picture == null) {
            throw new IllegalArgumentException("not a picture");
        }
        return picture;
    }

    /** The picture scaled to SIDE x SIDE, as one gray level a pixel. */
    private static int[] gray(BufferedImage picture) {
        BufferedImage scaled = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(picture, 0, 0, SIDE, SIDE, null);
        graphics.dispose();
        return scaled.getRaster().getPixels(0, 0, SIDE, SIDE, (int[]) null);
    }

    private static String digest(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject success(JSONObject result) throws JSONException {
        return error(0, "SUCCESS").put("result", result);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", msg);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
