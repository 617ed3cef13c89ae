/*
 * Runs one module method by hand, building its parameters the way BaiduFaceRecTest's call helper
 * does, with every value as a string.
 */
import com.torlabex.baiduFaceRec.BaiduFaceRec;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/*
 * Does the app engine's part: makes the module and calls jsmethod_ARGS[0] with the key=value arguments that follow.
 * With -Daip.host=http://127.0.0.1:PORT the module calls the stand-in of Baidu's API there.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BaiduFaceRec module = new BaiduFaceRec(new UZWebView());
        String host = System.getProperty("aip.host");
        if (host != null) {
            // These suffixes match BaiduFaceRecTest.module, so both reach the paths FaceApiServer
            // serves.
            module.authHost = host + "/oauth/2.0/token?";
            module.faceHost = host + "/rest/2.0/face/v3/";
        }
        JSONObject params = new JSONObject();
        for (int i = 1; i < args.length; i++) {
            // Splitting at the first '=' only lets a value contain '=': filePath=a=b gives key
            // filePath and value a=b.
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // An unknown method name throws NoSuchMethodException, and running with no arguments fails
        // on args[0].
        BaiduFaceRec.class.getMethod("jsmethod_" + args[0], UZModuleContext.class)
                .invoke(module, new UZModuleContext(params));
    }
}
