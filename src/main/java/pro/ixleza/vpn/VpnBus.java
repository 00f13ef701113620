package pro.ixleza.vpn;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The status bus between the VPN service and the screens: the current status, the running service
 * and the listeners that the main screen and the widgets set.
 */
public final class VpnBus {

    public static final VpnBus INSTANCE = new VpnBus();

    /**
     * Starts as disconnected, so screens opened before any service run show that.
     */
    private volatile String currentStatus = XrayVpnService.STATUS_DISCONNECTED;
    private volatile VpnCore service;
    /**
     * Volatile because the UI thread sets these while the service's worker thread reads them.
     */
    private volatile Function0<Unit> widgetRefresher;
    private volatile Function1<String, Unit> statusListener;
    private volatile Function1<String, Unit> logListener;

    private VpnBus() {}

    public final String getCurrentStatus() {
        return currentStatus;
    }

    public final VpnCore getService() {
        return service;
    }

    public final void setService(VpnCore service) {
        this.service = service;
    }

    public final void setWidgetRefresher(Function0<Unit> refresher) {
        this.widgetRefresher = refresher;
    }

    public final void setStatusListener(Function1<String, Unit> listener) {
        this.statusListener = listener;
    }

    public final void setLogListener(Function1<String, Unit> listener) {
        this.logListener = listener;
    }

    public final void publishStatus(String status) {
        // Stored before the listeners run, so a listener reading getCurrentStatus sees the new
        // value.
        currentStatus = status;
        // Each listener is read once into a local, so one cleared meanwhile by onDestroy is never
        // invoked as null.
        Function1<String, Unit> listener = statusListener;
        if (listener != null) listener.invoke(status);
        Function0<Unit> refresher = widgetRefresher;
        if (refresher != null) refresher.invoke();
    }

    public final void publishLog(String line) {
        Function1<String, Unit> listener = logListener;
        if (listener != null) listener.invoke(line);
    }

    /** What the main screen asks of the running VPN service. */
    public interface VpnCore {
        void selectOutbound(String tag);

        int ping(String tag);

        Map<String, Long> snapshotStats();
    }
}
