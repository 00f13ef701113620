/*
 * Stand-in for libv2ray's core controller (the Xray core's Android binding, not served here). It
 * parses the config, reports its outbound tags and counts what the apps write into the tun device
 * as uplink of the first outbound, the core's default route; it has no remote end, so it proxies
 * nothing and downlink stays 0.
 */
package libv2ray;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {

    private final CoreCallbackHandler handler;
    private String defaultTag;
    private FileInputStream tun;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws JSONException, IOException {
        JSONObject json = new JSONObject(config);
        JSONArray outbounds = json.optJSONArray("outbounds");
        List<String> tags = new ArrayList<>();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            tags.add(outbounds.getJSONObject(i).optString("tag"));
        }
        defaultTag = tags.isEmpty() ? null : tags.get(0);
        tun = new FileInputStream("/proc/self/fd/" + tunFd);
        handler.startup();
        handler.onEmitStatus(0, "Xray core started, outbounds: " + String.join(", ", tags));
    }

    public void stopLoop() throws IOException {
        if (tun != null) tun.close();
        tun = null;
        handler.shutdown();
    }

    /** Bytes since the last query: what waits on the tun device is read and dropped. */
    public long queryStats(String tag, String direction) throws IOException {
        FileInputStream in = tun;
        if (in == null || !tag.equals(defaultTag) || !"uplink".equals(direction)) return 0;
        byte[] buf = new byte[8192];
        long count = 0;
        for (int n = in.available(); n > 0; n = in.available()) {
            count += in.read(buf, 0, Math.min(n, buf.length));
        }
        return count;
    }
}
