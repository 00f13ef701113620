/*
 * Stand-in for libv2ray, the Xray core's Android binding (a Go-built .aar that no registry here
 * serves). It has only the members that XrayVpnService calls and proxies nothing: see
 * CoreController.
 */
package libv2ray;

public final class Libv2ray {

    static volatile String envPath;

    private Libv2ray() {}

    public static void initCoreEnv(String path, String key) {
        envPath = path;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
