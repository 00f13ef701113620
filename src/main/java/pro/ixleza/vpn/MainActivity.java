/*
 * Keeps the VPN settings in the "settings" SharedPreferences and restores them into the fields on
 * create. On connect it saves them again and, once the system's VPN consent is in place, starts
 * XrayVpnService with them as intent extras. Status and log lines come through the VpnBus
 * singleton's listeners, which may fire off the UI thread, so each update is posted to the UI
 * thread; onDestroy clears these listeners. A connect request left in TileBridge is taken on
 * create and on each new intent. The connect button toggles, sending ACTION_STOP while connecting
 * or connected.
 */
package pro.ixleza.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/** The main screen: the connection's settings, the connect button, the status, stats and log. */
public final class MainActivity extends Activity {

    /**
     * Request code for the consent screen; onActivityResult starts the VPN only for this code with
     * RESULT_OK, so a cancelled consent starts nothing.
     */
    private static final int REQUEST_VPN = 1;
    /** The text fields, and the keys they are kept under in SharedPreferences. */
    private static final int[] FIELDS = {R.id.config, R.id.dns, R.id.include_apps, R.id.exclude_apps};
    /**
     * Parallel to FIELDS: index i pairs a view with its key, so both arrays must keep the same
     * order and length.
     */
    private static final String[] KEYS = {XrayVpnService.EXTRA_CONFIG, XrayVpnService.EXTRA_DNS,
            XrayVpnService.EXTRA_INCLUDE_APPS, XrayVpnService.EXTRA_EXCLUDE_APPS};

    private SharedPreferences prefs;
    private CheckBox ipv6Box;
    private TextView connectButton;
    private TextView statusText;
    private TextView logText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ipv6Box = findViewById(R.id.ipv6);
        connectButton = findViewById(R.id.connect);
        statusText = findViewById(R.id.status);
        logText = findViewById(R.id.log);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A key never saved restores as an empty field.
        for (int i = 0; i < FIELDS.length; i++) field(FIELDS[i]).setText(prefs.getString(KEYS[i], ""));
        ipv6Box.setChecked(prefs.getBoolean(XrayVpnService.EXTRA_IPV6, false));

        // The bus holds one listener of each kind, so this replaces whatever was set before; the
        // service may publish from its worker thread, hence the post to the UI thread.
        VpnBus.INSTANCE.setStatusListener(status -> {
            runOnUiThread(new MainActivityTask(this, status, 0));
            return Unit.INSTANCE;
        });
        VpnBus.INSTANCE.setLogListener(line -> {
            runOnUiThread(new MainActivityTask(this, line, 1));
            return Unit.INSTANCE;
        });
        // The listeners report only later changes, so the status already current on the bus is
        // shown once here.
        showStatus(this, VpnBus.INSTANCE.getCurrentStatus());

        connectButton.setOnClickListener(v -> toggle());
        findViewById(R.id.show_stats).setOnClickListener(v -> showStats());
        // Runs last so that connect() reads fields already restored from preferences.
        takePendingConnect();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The tile or widget can record a request while this screen already exists; it is taken
        // when the screen gets the new intent.
        takePendingConnect();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the bus stops calling into a destroyed screen; log lines published after this
        // are dropped.
        VpnBus.INSTANCE.setStatusListener(null);
        VpnBus.INSTANCE.setLogListener(null);
        super.onDestroy();
    }

    /** Shows a status, and the connect button's label by it. */
    static void showStatus(MainActivity activity, String status) {
        activity.statusText.setText(status);
        // Only connecting and connected count as active, so error, stopping or disconnected show
        // the connect label.
        activity.connectButton.setText(isActive(status) ? "Отключить" : "Подключить");
    }

    /** Adds a line to the log. */
    static void appendLog(MainActivity activity, String line) {
        activity.logText.append(line + "\n");
    }

    private static boolean isActive(String status) {
        return XrayVpnService.STATUS_CONNECTED.equals(status)
                || XrayVpnService.STATUS_CONNECTING.equals(status);
    }

    private TextView field(int id) {
        return findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString().trim();
    }

    private void takePendingConnect() {
        // takePending also clears the request, so one recording connects at most once; any other
        // value is dropped.
        if ("connect".equals(TileBridge.INSTANCE.takePending())) connect();
    }

    private void toggle() {
        // A tap while still connecting also sends stop, because isActive counts connecting.
        if (isActive(VpnBus.INSTANCE.getCurrentStatus())) {
            startService(new Intent(this, XrayVpnService.class)
                    .setAction(XrayVpnService.ACTION_STOP));
        } else {
            connect();
        }
    }

    private void connect() {
        SharedPreferences.Editor editor =
                prefs.edit().putBoolean(XrayVpnService.EXTRA_IPV6, ipv6Box.isChecked());
        // Saved trimmed and before consent is asked, so the values persist even if the user
        // declines.
        for (int i = 0; i < FIELDS.length; i++) editor.putString(KEYS[i], text(FIELDS[i]));
        editor.apply();
        // prepare returns null once consent is granted; otherwise its intent opens the system's
        // consent screen and onActivityResult carries on.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            startVpn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startVpn();
    }

    private void startVpn() {
        // The config and the IPv6 flag are always sent, even when the config field is blank.
        Intent start = new Intent(this, XrayVpnService.class)
                .setAction(XrayVpnService.ACTION_START)
                .putExtra(XrayVpnService.EXTRA_CONFIG, text(R.id.config))
                .putExtra(XrayVpnService.EXTRA_IPV6, ipv6Box.isChecked());
        // Blank values are left out, so that the service's defaults hold.
        String dns = text(R.id.dns);
        if (!dns.isEmpty()) start.putExtra(XrayVpnService.EXTRA_DNS, dns);
        putPackages(start, XrayVpnService.EXTRA_INCLUDE_APPS, R.id.include_apps);
        putPackages(start, XrayVpnService.EXTRA_EXCLUDE_APPS, R.id.exclude_apps);
        startService(start);
    }

    /** Puts the field's comma-separated package names, if any, as the extra. */
    private void putPackages(Intent start, String extra, int id) {
        List<String> names = new ArrayList<>();
        // For "org.example.a, ,org.example.b" the split gives three parts and the blank middle one
        // is dropped, leaving two names. An empty field splits into one empty part, so no extra is
        // put.
        for (String name : text(id).split(",")) {
            name = name.trim();
            if (!name.isEmpty()) names.add(name);
        }
        if (!names.isEmpty()) start.putExtra(extra, names.toArray(new String[0]));
    }

    private void showStats() {
        VpnBus.VpnCore service = VpnBus.INSTANCE.getService();
        // With no running service on the bus there is nothing to query.
        if (service == null) {
            field(R.id.stats).setText("Нет подключения");
            return;
        }
        // Each snapshot gives uplink and downlink since the previous one plus running totals, so a
        // second click shows only traffic since the first; a missing key prints as null.
        Map<String, Long> stats = service.snapshotStats();
        field(R.id.stats).setText("↑ " + stats.get("uplink") + " Б  ↓ " + stats.get("downlink")
                + " Б\nвсего ↑ " + stats.get("uplinkTotal") + " Б  ↓ "
                + stats.get("downlinkTotal") + " Б");
    }
}
