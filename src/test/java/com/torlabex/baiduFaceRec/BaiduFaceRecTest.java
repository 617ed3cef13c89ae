/*
 * Checks the module's getAuth, detect and match methods end to end against a FaceApiServer on a
 * free local port, calling each one by reflection. All tests share one server, one module and two
 * generated PNG pictures. Each call gets a Callback, and the test then waits on that Callback's
 * future for the first success or error reply. A reply is read back either as the JSON passed to
 * success or as the err object passed to error, and a server refusal arrives as the server's raw
 * body inside msg.
 */
package com.torlabex.baiduFaceRec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import faceapi.FaceApiServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaiduFaceRecTest {
    /**
     * As a ClassRule, one folder serves the whole class and is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static FaceApiServer server;
    private static BaiduFaceRec module;
    private static String face, otherFace;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and only the pair AK/SK is granted tokens.
        server = new FaceApiServer(0, "AK", "SK");
        module = module(server);
        // The two pictures differ in size and colour, so detect can tell them apart and match
        // scores them below 100.
        face = picture("face.png", 20, 30, Color.ORANGE);
        otherFace = picture("other.png", 40, 40, Color.BLUE);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void getAuthReturnsTheTokenBody() throws Exception {
        JSONObject ret = call("getAuth", "ak", "AK", "sk", "SK").await("success");
        assertTrue(ret.getString("access_token").length() > 0);
    }

    @Test
    public void detectReturnsTheFaceOfThePicture() throws Exception {
        String token = token();
        // Both calls are made before either is awaited, so the test holds whether the module
        // answers at once or later, since each call has its own Callback.
        Callback first = call("detect", "filePath", face, "access_token", token);
        Callback second = call("detect", "filePath", otherFace, "access_token", token);
        JSONObject location = first.await("success").getJSONObject("result").getJSONArray("face_list")
                .getJSONObject(0).getJSONObject("location");
        // The server reports the whole picture as the face, so the 20x30 picture gives width 20
        // and height 30.
        assertEquals(20, location.getInt("width"));
        assertEquals(30, location.getInt("height"));
        assertEquals(40, second.await("success").getJSONObject("result").getJSONArray("face_list")
                .getJSONObject(0).getJSONObject("location").getInt("width"));
    }

    @Test
    public void matchScoresTheTwoPictures() throws Exception {
        String token = token();
        Callback first = call("match", "filePath1", face, "filePath2", face, "access_token", token);
        Callback second = call("match", "filePath1", face, "filePath2", otherFace, "access_token", token);
        // The same file gives the same gray pixels, so the difference is 0 and the score is
        // exactly 100, checked with delta 0.
        assertEquals(100, first.await("success").getJSONObject("result").getDouble("score"), 0);
        assertTrue(second.await("success").getJSONObject("result").getDouble("score") < 100);
    }

    @Test
    public void aRefusedPairGivesTheServersBody() throws Exception {
        JSONObject err = call("getAuth", "ak", "AK", "sk", "wrong").await("error");
        // msg carries the server's body as text, so it is parsed a second time.
        assertEquals("invalid_client", new JSONObject(err.getString("msg")).getString("error"));
    }

    @Test
    public void aTokenTheServerDidNotIssueGivesItsBody() throws Exception {
        JSONObject err = call("detect", "filePath", face, "access_token", "unknown").await("error");
        assertEquals(110, new JSONObject(err.getString("msg")).getInt("error_code"));
    }

    @Test
    public void anUnreachableServerGivesAnError() throws Exception {
        // A server that was started and then stopped gives a URL that nothing is expected to
        // answer on.
        FaceApiServer stopped = new FaceApiServer(0, "AK", "SK");
        stopped.stop();
        BaiduFaceRec unreachable = module(stopped);
        assertTrue(call(unreachable, "getAuth", "ak", "AK", "sk", "SK").await("error").has("msg"));
        assertTrue(call(unreachable, "detect", "filePath", face, "access_token", "t").await("error").has("msg"));
        assertTrue(call(unreachable, "match", "filePath1", face, "filePath2", face, "access_token", "t")
                .await("error").has("msg"));
    }

    @Test
    public void emptyParametersAreReportedWithoutARequest() throws Exception {
        // Each case leaves out or empties one required parameter, and the module reports it
        // without contacting the server.
        assertEquals("ak参数为空", call("getAuth", "sk", "SK").await("error").getString("msg"));
        assertEquals("sk参数为空", call("getAuth", "ak", "AK", "sk", "").await("error").getString("msg"));
        assertEquals("filePath参数为空", call("detect", "access_token", "t").await("error").getString("msg"));
        assertEquals("access_token参数为空", call("detect", "filePath", face).await("error").getString("msg"));
        assertEquals("filePath1参数为空", call("match", "filePath2", face, "access_token", "t").await("error")
                .getString("msg"));
        assertEquals("filePath2参数为空", call("match", "filePath1", face, "access_token", "t").await("error")
                .getString("msg"));
        assertEquals("access_token参数为空", call("match", "filePath1", face, "filePath2", face).await("error")
                .getString("msg"));
    }

    @Test
    public void imageToBase64OfAnEmptyPathIsNull() {
        assertNull(new BaiduFaceRec(new UZWebView()).imageToBase64(""));
    }

    private static String token() throws Exception {
        // Every call signs in afresh, so each test gets its own token.
        return call("getAuth", "ak", "AK", "sk", "SK").await("success").getString("access_token");
    }

    /** Makes the module as the example does, calling the given server. */
    private static BaiduFaceRec module(FaceApiServer server) {
        BaiduFaceRec module = new BaiduFaceRec(new UZWebView());
        module.authHost = server.url() + "/oauth/2.0/token?";
        module.faceHost = server.url() + "/rest/2.0/face/v3/";
        return module;
    }

    private static Callback call(String name, String... pairs) throws Exception {
        return call(module, name, pairs);
    }

    /** Calls jsmethod_NAME with the given key, value pairs, as the engine does. */
    private static Callback call(BaiduFaceRec module, String name, String... pairs) throws Exception {
        JSONObject params = new JSONObject();
        // pairs must have an even length, because an odd count throws
        // ArrayIndexOutOfBoundsException when the last key is read.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        Callback callback = new Callback(params);
        // Any exception thrown by the jsmethod reaches the test wrapped in
        // InvocationTargetException.
        BaiduFaceRec.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, callback);
        return callback;
    }

    private static String picture(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        // The oval is drawn on the image's initial black, so the pictures differ in pixels as well
        // as in size.
        graphics.fillOval(0, 0, width, height);
        graphics.dispose();
        // newFile throws if the name already exists in the folder, so each name can be used only
        // once per class.
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** A module context that hands its one callback to the test waiting on it. */
    private static class Callback extends UZModuleContext {
        /**
         * A CompletableFuture completes only once, so the first callback wins and any later one is
         * dropped.
         */
        private final CompletableFuture<String> answer = new CompletableFuture<>();

        Callback(JSONObject params) {
            super(params);
        }

        @Override
        public void success(JSONObject ret, boolean delete) {
            // The kind is prefixed so that await can check which callback arrived.
            answer.complete("success " + ret);
        }

        @Override
        public void error(JSONObject ret, JSONObject err, boolean delete) {
            answer.complete("error " + err);
        }

        JSONObject await(String kind) throws Exception {
            // Waits at most 20 seconds and then throws TimeoutException, so a callback that never
            // comes fails the test instead of hanging it.
            String got = answer.get(20, TimeUnit.SECONDS);
            // If the wrong kind arrived, the assertion message shows the whole reply.
            assertTrue(got, got.startsWith(kind + " "));
            // The code strips the prefix and its space: for "success {"a":1}", kind.length()+1 = 8
            // leaves {"a":1}.
            return new JSONObject(got.substring(kind.length() + 1));
        }
    }
}
