/*
 * Stand-in for the tun device: a Robolectric shadow of VpnService.Builder, which cannot add an
 * address or establish under Robolectric. It keeps what it was given for tests to read, and
 * establish() returns the read end of ParcelFileDescriptor.createPipe() (under Robolectric, a file
 * that both ends share); the write end stands for the apps' traffic.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The builder that established last. */
    public static ShadowVpnServiceBuilder established;

    @RealObject private VpnService.Builder builder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    /** The tun device as the VPN service got it, and the apps' end of it. */
    public ParcelFileDescriptor tunEnd;
    public ParcelFileDescriptor appsEnd;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder;
    }

    /**
     * This always returns a pipe end, unlike Android's establish(), which returns null while the
     * app is not prepared or its VPN is revoked.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tunEnd = pipe[0];
        appsEnd = pipe[1];
        established = this;
        return tunEnd;
    }
}
