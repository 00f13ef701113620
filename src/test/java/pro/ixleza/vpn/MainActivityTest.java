/*
 * Robolectric tests of the main screen: status and log delivery from another thread, the
 * consent-then-start flow with the fields turned into extras, a connect request left by the tile
 * or widget, and the stats readout. Each test opens the screen with the app's launcher intent; the
 * base class resets the bus and records statuses and log lines.
 */
package pro.ixleza.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Starts the app as the launcher does: {@code mvn test -Dtest=MainActivityTest}. */
public class MainActivityTest extends VpnTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so onCreate's listeners and
        // pending connect have already run.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // Updates are posted from the bus listeners, so the main looper is idled before a view is
        // read.
        shadowOf(activity.getMainLooper()).idle();
        return view(id).getText().toString();
    }

    @Test
    public void statusAndLogReachTheScreen() throws Exception {
        launch();
        assertEquals("disconnected", text(R.id.status));
        // Publishing from a separate thread checks that updates reach the views by way of the UI
        // thread.
        Thread core = new Thread(() -> {
            VpnBus.INSTANCE.publishStatus("connecting");
            VpnBus.INSTANCE.publishLog("core says hi");
        });
        core.start();
        core.join();
        assertEquals("connecting", text(R.id.status));
        assertEquals("Отключить", text(R.id.connect));
        assertEquals("core says hi\n", text(R.id.log));

        controller.destroy();
        // onDestroy cleared the log listener, so this line must not reach the view.
        VpnBus.INSTANCE.publishLog("after the screen closed");
        assertEquals("core says hi\n", text(R.id.log));
    }

    @Test
    public void connectAsksConsentThenStartsTheServiceWithTheFields() throws Exception {
        launch();
        view(R.id.config).setText(CONFIG);
        view(R.id.dns).setText(" 9.9.9.9 ");
        // The click flips the IPv6 box from its restored false to true.
        view(R.id.ipv6).performClick();
        view(R.id.include_apps).setText("org.example.a, ,org.example.b");

        ShadowActivity screen = shadowOf(activity);
        // Until setPrepareResult(null), prepare returns a consent intent, so this click opens
        // consent; cancelling it must start no service.
        view(R.id.connect).performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(screen.getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // With consent already granted, the click starts the service directly.
        view(R.id.connect).performClick();
        Intent start = screen.getNextStartedService();
        assertEquals(CONFIG, start.getStringExtra(XrayVpnService.EXTRA_CONFIG));
        assertEquals("9.9.9.9", start.getStringExtra(XrayVpnService.EXTRA_DNS));
        assertEquals(true, start.getBooleanExtra(XrayVpnService.EXTRA_IPV6, false));
        // The blank entry between the commas is dropped, and the empty exclude field yields no
        // extra at all.
        assertArrayEquals(new String[] {"org.example.a", "org.example.b"},
                start.getStringArrayExtra(XrayVpnService.EXTRA_INCLUDE_APPS));
        assertFalse(start.hasExtra(XrayVpnService.EXTRA_EXCLUDE_APPS));
        // Runs the service with the very intent the screen sent, so the status can reach
        // connected.
        start(start);
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        assertEquals("connected", text(R.id.status));

        // While connected, the same button sends stop.
        view(R.id.connect).performClick();
        assertEquals(XrayVpnService.ACTION_STOP, screen.getNextStartedService().getAction());
    }

    @Test
    public void pendingConnectFromTileOrWidgetConnectsOnLaunch() {
        ShadowVpnService.setPrepareResult(null);
        // Saved settings with an empty DNS: the connect must use these restored fields and so send
        // no DNS extra.
        app.getSharedPreferences("settings", 0).edit()
                .putString(XrayVpnService.EXTRA_CONFIG, CONFIG).putString(XrayVpnService.EXTRA_DNS, "")
                .commit();
        TileBridge.INSTANCE.setPending("connect");
        launch();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CONFIG, start.getStringExtra(XrayVpnService.EXTRA_CONFIG));
        assertFalse(start.hasExtra(XrayVpnService.EXTRA_DNS));

        TileBridge.INSTANCE.setPending("connect");
        // A new intent to the running screen takes a second request, and none is left afterwards.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertEquals(XrayVpnService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertNull(TileBridge.INSTANCE.takePending());
    }

    @Test
    public void statsButtonShowsTheRunningServiceNumbers() throws Exception {
        launch();
        view(R.id.show_stats).performClick();
        assertEquals("Нет подключения", text(R.id.stats));

        ShadowVpnService.setPrepareResult(null);
        // Uplink counts what the apps write into the tun; on the first snapshot the per-call and
        // total figures are both 1200.
        start(startIntent(CONFIG));
        awaitStatus(XrayVpnService.STATUS_CONNECTED);
        appsSend(1200);
        view(R.id.show_stats).performClick();
        assertEquals("↑ 1200 Б  ↓ 0 Б\nвсего ↑ 1200 Б  ↓ 0 Б", text(R.id.stats));
    }
}
