/*
 * Runs an Android VPN tunnel whose packets are handed to an Xray core from libv2ray, and reports
 * its state to the rest of the app through VpnBus. Start and stop requests arrive as intent
 * actions. A start registers the service on the bus and promotes it to the foreground. Then, on a
 * single worker thread, it releases any earlier core and tunnel, builds the TUN interface and
 * starts the core on that interface's file descriptor. Stop, revoke and failed starts all end in
 * cleanup, which holds the same lock as the worker's handover of controller. Traffic counters are
 * read on demand through snapshotStats, and the core's status lines come back through Callback.
 */
package pro.ixleza.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class XrayVpnService extends VpnService implements VpnBus.VpnCore {

    private static final String TAG = "XrayVpnService";
    private static final String NOTIF_CHANNEL = "ixleza_vpn";
    private static final int NOTIF_ID = 0x4242;

    public static final String ACTION_START = "pro.ixleza.vpn.XRAY_START";
    public static final String ACTION_STOP = "pro.ixleza.vpn.XRAY_STOP";

    /**
     * These are the intent extra keys read for ACTION_START. Absent extras fall back to an empty
     * config, IPv4 only, a fixed DNS server and no per-app lists.
     */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_IPV6 = "ipv6";
    public static final String EXTRA_DNS = "dns";
    public static final String EXTRA_INCLUDE_APPS = "includeApps";
    public static final String EXTRA_EXCLUDE_APPS = "excludeApps";

    /**
     * These status strings are published on VpnBus. A normal start goes from connecting to
     * connected, a stop goes from stopping to disconnected, and any failed start ends in error.
     */
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_CONNECTED = "connected";
    public static final String STATUS_DISCONNECTED = "disconnected";
    public static final String STATUS_STOPPING = "stopping";
    public static final String STATUS_ERROR = "error";

    public static final Companion Companion = new Companion();

    /**
     * A single thread makes tunnel starts run strictly in submission order, so they never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This stays null until the core loop has started, and again after cleanup. It is volatile so
     * that snapshotStats can see the worker's assignment without taking the lock.
     */
    private volatile CoreController controller;
    /**
     * The descriptor is closed and nulled together with controller, either in cleanup or before a
     * restart.
     */
    private ParcelFileDescriptor tunFd;

    // Кумулятивные байты для интегральной статистики.
    private volatile long upTotal;
    /**
     * These are running sums of every value queryStats returned since the last completed start.
     * They survive a stop and are zeroed only when a new tunnel connects.
     */
    private volatile long downTotal;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is registered on every service creation so the bus can ask the widget
        // provider to redraw. The lambda returns Unit because the bus expects a Kotlin function.
        VpnBus.INSTANCE.setWidgetRefresher(() -> {
            ElbrusWidgetProvider.Companion.refresh(getApplicationContext());
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A sticky restart can deliver a null intent. With no action nothing is started and the
        // service just stays alive; unknown actions fall through the switch the same way.
        if (action == null) return START_STICKY;
        switch (action) {
            case ACTION_START: {
                String cfg = intent.getStringExtra(EXTRA_CONFIG);
                if (cfg == null) cfg = "";
                boolean ipv6 = intent.getBooleanExtra(EXTRA_IPV6, false);
                String dns = intent.getStringExtra(EXTRA_DNS);
                if (dns == null) dns = "1.1.1.1";
                String[] inc = intent.getStringArrayExtra(EXTRA_INCLUDE_APPS);
                String[] exc = intent.getStringArrayExtra(EXTRA_EXCLUDE_APPS);
                // Missing per-app lists become empty lists, so establishTun never receives null.
                List<String> include = inc != null ? ArraysKt.asList(inc) : CollectionsKt.emptyList();
                List<String> exclude = exc != null ? ArraysKt.asList(exc) : CollectionsKt.emptyList();
                startTunnel(cfg, ipv6, dns, include, exclude);
                break;
            }
            case ACTION_STOP:
                stopTunnel();
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Revocation by the system is torn down exactly like an explicit stop.
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        try {
            // This attempts to interrupt a start still running on the worker. Any failure is
            // ignored so that super.onDestroy still runs.
            worker.shutdownNow();
        } catch (Throwable t) {
        }
        super.onDestroy();
    }

    private void startTunnel(String configJson, boolean ipv6, String dns,
                             List<String> includeApps, List<String> excludeApps) {
        // Registering first lets a stop that arrives during the start clear this entry, and the
        // worker checks for that after startLoop.
        VpnBus.INSTANCE.setService(this);
        VpnBus.INSTANCE.publishStatus(STATUS_CONNECTING);

        // Promotion happens on the calling thread before any worker job is queued. On failure the
        // bus entry is removed, so no half-started service stays registered.
        if (!promoteToForeground()) {
            VpnBus.INSTANCE.publishLog("система не разрешила foreground-сервис");
            VpnBus.INSTANCE.publishStatus(STATUS_ERROR);
            VpnBus.INSTANCE.setService(null);
            stopSelf();
            return;
        }

        worker.execute(() -> {
            try {
                // The lock stops cleanup on another thread from interleaving with the release of
                // the previous core and descriptor.
                synchronized (this) {
                    // An earlier start's core and tunnel are let go first.
                    if (controller != null) controller.stopLoop();
                    controller = null;
                    if (tunFd != null) tunFd.close();
                    tunFd = null;
                }
                // establishTun throws if VPN consent is missing. A null result is turned into an
                // exception here so the catch block reports it the same way.
                ParcelFileDescriptor pfd = establishTun(ipv6, dns, includeApps, excludeApps);
                if (pfd == null) {
                    throw new IllegalStateException("VpnService.Builder.establish() вернул null (нет разрешения VPN?)");
                }
                tunFd = pfd;

                Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
                CoreController core = Libv2ray.newCoreController(new Callback());
                // The core reads and writes packets directly on the TUN descriptor. If this
                // throws, controller stays null and control goes to the catch block.
                core.startLoop(configJson, pfd.getFd());
                // controller is set only after startLoop returns. Until then snapshotStats reports
                // zeros, and cleanup() has no loop to stop.
                // A stop meanwhile is finished here.
                synchronized (this) {
                    controller = core;
                    if (VpnBus.INSTANCE.getService() != this) {
                        cleanup();
                        return;
                    }
                }
                // The counters restart only for a start that was not cancelled, so a cancelled
                // start leaves the previous totals untouched.
                upTotal = 0;
                downTotal = 0;

                VpnBus.INSTANCE.publishStatus(STATUS_CONNECTED);
                Log.i(TAG, "xray tunnel started (config " + configJson.length() + " bytes)");
            } catch (Throwable th) {
                recordError("startTunnel", th);
                Log.e(TAG, "startTunnel failed", th);
                VpnBus.INSTANCE.publishLog("ошибка запуска ядра Xray: " + th.getMessage());
                VpnBus.INSTANCE.publishStatus(STATUS_ERROR);
                cleanup();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        });
    }

    private void stopTunnel() {
        // This runs on the calling thread, not the worker, so it can cut into a start that is
        // still in progress. The worker notices through the cleared bus entry.
        VpnBus.INSTANCE.publishStatus(STATUS_STOPPING);
        cleanup();
        VpnBus.INSTANCE.publishStatus(STATUS_DISCONNECTED);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Every step checks for null and catches its own errors: stopLoop failures are logged and
     * close failures are ignored. So the bus entry is cleared even when stopping fails, and
     * repeated calls do nothing extra.
     */
    private synchronized void cleanup() {
        try {
            CoreController c = controller;
            if (c != null) c.stopLoop();
        } catch (Throwable t) {
            Log.w(TAG, "stopLoop", t);
        }
        controller = null;
        try {
            if (tunFd != null) tunFd.close();
        } catch (Throwable t) {
        }
        tunFd = null;
        VpnBus.INSTANCE.setService(null);
    }

    private ParcelFileDescriptor establishTun(boolean ipv6, String dns,
                                              List<String> includeApps,
                                              List<String> excludeApps) {
        // prepare returns an intent while the user has not granted VPN consent to this app, and
        // without consent the tunnel cannot be built.
        if (VpnService.prepare(this) != null) {
            throw new IllegalStateException("android: нет разрешения VPN");
        }
        Builder b = new Builder()
                .setSession("IxleZa")
                .setMtu(1500)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(dns);
        if (ipv6) {
            // When IPv6 is enabled, a /126 address and the :: default route capture IPv6 traffic
            // as well. Otherwise IPv6 traffic is not routed into the tunnel.
            b.addAddress("fdfe:dcba:9876::1", 126);
            b.addRoute("::", 0);
        }
        // setMetered exists only from API 29; older versions keep the builder's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false);
        try {
            // This keeps the app's own traffic, including the in-process core's connections, out
            // of the tunnel so it does not loop back into it.
            b.addDisallowedApplication(getPackageName());
        } catch (Throwable t) {
        }
        // A non-empty include list is used instead of the exclude list. Any package the builder
        // rejects, such as one that is not installed, is skipped without failing the start.
        if (!includeApps.isEmpty()) {
            for (String pkg : includeApps) {
                try {
                    b.addAllowedApplication(pkg);
                } catch (Throwable t) {
                }
            }
        } else {
            for (String pkg : excludeApps) {
                try {
                    b.addDisallowedApplication(pkg);
                } catch (Throwable t) {
                }
            }
        }
        return b.establish();
    }

    /**
     * Поднимает foreground-сервис. Возвращает true, если сервис реально стал
     * фоновым. Все вызовы обёрнуты: любое SecurityException / ForegroundService*
     * НЕ роняет процесс, а даёт вернуть false,
     * чтобы startTunnel() штатно откатился через STATUS_ERROR, а не упал.
     */
    private boolean promoteToForeground() {
        try {
            // Notification channels exist only from API 26. A failure here is ignored and does
            // not block promotion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(new NotificationChannel(
                        NOTIF_CHANNEL, "IxleZa VPN", NotificationManager.IMPORTANCE_LOW));
            }
        } catch (Throwable t) {
        }

        // Tapping the notification opens MainActivity. Android 12 and later require an explicit
        // mutability flag on a PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notif = new Notification.Builder(this, NOTIF_CHANNEL)
                .setContentTitle("IxleZa VPN")
                .setContentText("Туннель активен")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();

        // On API 34 and later the typed call is tried first. If it throws, the error is recorded
        // and the untyped call gets one more try before promotion is reported as failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                return true;
            } catch (Throwable t) {
                recordError("startForeground(typed)", t);
            }
        }
        try {
            startForeground(NOTIF_ID, notif);
            return true;
        } catch (Throwable t) {
            recordError("startForeground", t);
            return false;
        }
    }

    /** Пишет стектрейс последней ошибки в файл. */
    private void recordError(String where, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            FilesKt.writeText(
                new File(getFilesDir(), "last_error.txt"),
                "[" + where + "] " + t + "\n" + sw, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Receives callbacks from the core. startup and shutdown do nothing and return 0.
     */
    public final class Callback implements CoreCallbackHandler {
        @Override
        public long startup() {
            return 0;
        }

        @Override
        public long shutdown() {
            return 0;
        }

        @Override
        public long onEmitStatus(long code, String status) {
            // Любой непустой вывод ядра Xray — пробрасываем в лог.
            if (status != null && !StringsKt.isBlank(status)) {
                VpnBus.INSTANCE.publishLog(status);
            }
            return 0;
        }
    }

    @Override
    public void selectOutbound(String tag) {
        // Переключение outbound делает Dart перезапуском туннеля; здесь только лог.
        Log.i(TAG, "selectOutbound -> " + tag + " (рестарт инициирует Dart)");
    }

    @Override
    public int ping(String tag) {
        // Возвращаем -1 как сигнал «недоступно».
        return -1;
    }

    @Override
    public Map<String, Long> snapshotStats() {
        // The field is read once into a local so that the null check and both queries use the same
        // controller, even if cleanup clears the field meanwhile.
        CoreController core = controller;
        if (core == null) {
            return MapsKt.mapOf(
                    new Pair<>("uplink", 0L), new Pair<>("downlink", 0L),
                    new Pair<>("uplinkTotal", this.upTotal),
                    new Pair<>("downlinkTotal", this.downTotal));
        }
        // A failed query counts as 0 for that direction. For example, totals of 1000 and 500 with
        // queries returning 100 and 50 give uplink 100, downlink 50, uplinkTotal 1100 and
        // downlinkTotal 550.
        long up, down;
        try {
            up = core.queryStats("proxy", "uplink");
        } catch (Throwable t) {
            up = 0L;
        }
        try {
            down = core.queryStats("proxy", "downlink");
        } catch (Throwable t) {
            down = 0L;
        }
        this.upTotal += up;
        this.downTotal += down;
        // The LinkedHashMap keeps the keys in the same order as the map returned when no core is
        // running.
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("uplink", up);
        result.put("downlink", down);
        result.put("uplinkTotal", this.upTotal);
        result.put("downlinkTotal", this.downTotal);
        return result;
    }

    /**
     * An empty holder whose only instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {}
    }
}
