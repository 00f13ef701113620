/*
 * Shared Robolectric setup for the VPN tests. It resets the VpnBus and TileBridge singletons
 * before each test and records published statuses and log lines. Its helpers start XrayVpnService,
 * feed bytes into its tun device and poll for the worker thread's results.
 */
package pro.ixleza.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import host.ShadowVpnServiceBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public abstract class VpnTestBase {

    static final String CONFIG = "{\"outbounds\":[{\"tag\":\"proxy\"},{\"tag\":\"direct\"}]}";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the service's worker thread adds to them while the test thread
     * reads.
     */
    final List<String> statuses = new CopyOnWriteArrayList<>();
    final List<String> log = new CopyOnWriteArrayList<>();

    @Before
    public void resetBus() {
        VpnBus.INSTANCE.setWidgetRefresher(null);
        VpnBus.INSTANCE.setService(null);
        VpnBus.INSTANCE.publishStatus(XrayVpnService.STATUS_DISCONNECTED);
        VpnBus.INSTANCE.setStatusListener(status -> { statuses.add(status); return Unit.INSTANCE; });
        VpnBus.INSTANCE.setLogListener(line -> { log.add(line); return Unit.INSTANCE; });
        // Discards any request left by an earlier test.
        TileBridge.INSTANCE.takePending();
    }

    static Intent startIntent(String config) {
        return new Intent(XrayVpnService.ACTION_START).putExtra(XrayVpnService.EXTRA_CONFIG, config);
    }

    static XrayVpnService start(Intent intent) {
        // Creates the service and delivers the intent as start id 1.
        return Robolectric.buildService(XrayVpnService.class, intent).create().startCommand(0, 1).get();
    }

    /** Writes bytes into the tun device, as the apps do. */
    static void appsSend(int bytes) throws IOException {
        new FileOutputStream(ShadowVpnServiceBuilder.established.appsEnd.getFileDescriptor())
                .write(new byte[bytes]);
    }

    /** Waits for the service's worker thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, before failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void awaitStatus(String status) throws InterruptedException {
        await(() -> status.equals(VpnBus.INSTANCE.getCurrentStatus()));
    }
}
