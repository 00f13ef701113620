/*
 * Tests XrayVpnService through its intents and the tun builder's recorded calls. A start publishes
 * connecting then connected and sets up the tun; stop and revoke publish stopping then
 * disconnected and close the tun. A bad config or missing consent ends in the error status, and
 * stats report uplink per snapshot and in total. The core runs on a worker thread, so results are
 * awaited through the bus.
 */
package pro.ixleza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.ShadowVpnServiceBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

public class XrayVpnServiceTest extends VpnTestBase {

    private static void assertTunClosed() {
        // A closed ParcelFileDescriptor throws IllegalStateException from getFd, which is how
        // these tests see that the tun was closed.
        assertThrows(IllegalStateException.class, ShadowVpnServiceBuilder.established.tunEnd::getFd);
    }

    private static void assertStats(Map<String, Long> stats, long up, long upTotal) {
        assertEquals(Map.of("uplink", up, "downlink", 0L, "uplinkTotal", upTotal, "downlinkTotal", 0L),
                stats);
    }

    @Test
    public void connectBringsUpTunAndCore() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        XrayVpnService service = start(startIntent(CONFIG)
                .putExtra(XrayVpnService.EXTRA_IPV6, true)
                .putExtra(XrayVpnService.EXTRA_DNS, "9.9.9.9")
                .putExtra(XrayVpnService.EXTRA_INCLUDE_APPS, new String[] {"org.example.browser"})
                .putExtra(XrayVpnService.EXTRA_EXCLUDE_APPS, new String[] {"org.example.bank"}));
        awaitStatus(XrayVpnService.STATUS_CONNECTED);

        assertEquals(List.of("connecting", "connected"), statuses);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        // With IPv6 on, an IPv6 address and route are added beside the IPv4 ones.
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("9.9.9.9"), tun.dnsServers);
        assertEquals(List.of("org.example.browser"), tun.allowedApps);
        assertEquals(List.of(app.getPackageName()), tun.disallowedApps);
        // The core's startup line lists the outbound tags in config order.
        assertEquals(List.of("Xray core started, outbounds: proxy, direct"), log);

        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.established;
        // A second start while connected sets up a fresh tun, and the first builder's tun end must
        // be closed.
        service.onStartCommand(startIntent(CONFIG), 0, 2);
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        assertThrows(IllegalStateException.class, first.tunEnd::getFd);
    }

    @Test
    public void stopAndRevokeDisconnect() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        XrayVpnService service = start(startIntent(CONFIG));
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        // Bytes sent before the stop must not appear in the stats afterwards.
        appsSend(10);
        service.onStartCommand(new Intent(XrayVpnService.ACTION_STOP), 0, 2);
        assertEquals(List.of("connecting", "connected", "stopping", "disconnected"), statuses);
        assertNull(VpnBus.INSTANCE.getService());
        // Stopping resets the counters: 10 bytes were sent, yet both figures read 0.
        assertStats(service.snapshotStats(), 0, 0);
        assertTunClosed();

        statuses.clear();
        XrayVpnService revoked = start(startIntent(CONFIG));
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        // Revocation by the system takes the same path as a stop.
        revoked.onRevoke();
        assertEquals(List.of("connecting", "connected", "stopping", "disconnected"), statuses);
        assertTunClosed();

        // Stop while the core starts (the worker waits in its log line).
        statuses.clear();
        log.clear();
        // Spinning on getService ties the worker's release to the stop, which clears the service
        // from the bus.
        VpnBus.INSTANCE.setLogListener(line -> {
            log.add(line);
            while (VpnBus.INSTANCE.getService() != null) Thread.onSpinWait();
            return Unit.INSTANCE;
        });
        XrayVpnService stopped = start(startIntent(CONFIG));
        await(() -> !log.isEmpty());
        stopped.onStartCommand(new Intent(XrayVpnService.ACTION_STOP), 0, 2);
        // Gives the released worker time to publish; it must not report connected after the stop.
        Thread.sleep(200);
        assertEquals(List.of("connecting", "stopping", "disconnected"), statuses);
    }

    @Test
    public void brokenConfigOrNoConsentIsAnError() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // An empty config fails to parse, so the core never starts.
        XrayVpnService service = start(startIntent(""));
        await(() -> VpnBus.INSTANCE.getService() == null);
        assertEquals(XrayVpnService.STATUS_ERROR, VpnBus.INSTANCE.getCurrentStatus());
        assertEquals(List.of("ошибка запуска ядра Xray: End of input at character 0 of "), log);
        // The failure is also written to a file in the app's files directory.
        assertTrue(new File(service.getFilesDir(), "last_error.txt").exists());
        assertTunClosed();

        log.clear();
        // A non-null prepare result means consent is missing, which ends in the error status with
        // its own log line.
        ShadowVpnService.setPrepareResult(new Intent());
        start(startIntent(CONFIG));
        // Waits for both, since the log line and the cleared service both come from the worker.
        await(() -> !log.isEmpty() && VpnBus.INSTANCE.getService() == null);
        assertEquals(XrayVpnService.STATUS_ERROR, VpnBus.INSTANCE.getCurrentStatus());
        assertEquals(List.of("ошибка запуска ядра Xray: android: нет разрешения VPN"), log);
    }

    @Test
    public void statsCountUplinkPerCallAndInTotal() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Created without any start, the service still answers snapshotStats with zeros.
        XrayVpnService service = Robolectric.buildService(XrayVpnService.class).create().get();
        assertStats(service.snapshotStats(), 0, 0);

        service.onStartCommand(startIntent(CONFIG), 0, 1);
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        VpnBus.VpnCore core = VpnBus.INSTANCE.getService();
        appsSend(100);
        assertStats(core.snapshotStats(), 100, 100);
        appsSend(50);
        // Each snapshot restarts the per-call count: 100 then 50 bytes give 50 for this call and
        // 150 in total.
        assertStats(core.snapshotStats(), 50, 150);
    }
}
