/*
 * Home-screen widget that shows the VPN status from VpnBus and toggles it. Each render builds
 * RemoteViews with a status line and a button label, and wires both the root and the button to an
 * ACTION_TOGGLE broadcast back to this provider. onReceive handles that broadcast like the tile
 * does: it stops XrayVpnService when connected or connecting, or else marks a pending connect in
 * TileBridge and starts the launch activity. Both paths then redraw every placed widget through
 * Companion.refresh.
 */
package pro.ixleza.vpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class ElbrusWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_TOGGLE = "pro.ixleza.vpn.WIDGET_TOGGLE";
    public static final Companion Companion = new Companion();

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) render(context, mgr, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other broadcasts, such as widget updates, are already dispatched by super.onReceive.
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            if ("connected".equals(VpnBus.INSTANCE.getCurrentStatus())
                    || "connecting".equals(VpnBus.INSTANCE.getCurrentStatus())) {
                try {
                    Intent stop = new Intent(context, XrayVpnService.class);
                    stop.setAction("pro.ixleza.vpn.XRAY_STOP");
                    context.startService(stop);
                } catch (Throwable t) {}
            } else {
                launchConnect(context);
            }
            // Redraws all widgets from whatever status VpnBus holds right after the stop or launch
            // call.
            Companion.refresh(context);
        }
    }

    private static void launchConnect(Context context) {
        TileBridge.INSTANCE.setPending("connect");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // from an Activity.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        intent.putExtra("tile_action", "connect");
        try { context.startActivity(intent); } catch (Throwable t) {}
    }

    private void render(Context context, AppWidgetManager mgr, int id) {
        String status = VpnBus.INSTANCE.getCurrentStatus();
        boolean connected = "connected".equals(status);
        boolean connecting = "connecting".equals(status);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_elbrus);
        // For example, status "error" gives "Ошибка", and any other status that is not connected
        // or connecting, including null, gives "Отключено".
        v.setTextViewText(R.id.widget_status,
                connected  ? "Под защитой"     :
                connecting ? "Подключение…"    :
                "error".equals(status) ? "Ошибка" : "Отключено");
        v.setTextViewText(R.id.widget_button,
                (!connected && !connecting) ? "Подключить" : "Отключить");
        Intent toggle = new Intent(context, ElbrusWidgetProvider.class);
        toggle.setAction(ACTION_TOGGLE);
        // Request code 0 and the same intent for every widget id mean all widgets share one
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_root,   pi);
        v.setOnClickPendingIntent(R.id.widget_button, pi);
        mgr.updateAppWidget(id, v);
    }

    public static final class Companion {
        /** Перерисовать все размещённые виджеты. */
        public final void refresh(Context context) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            if (mgr == null) return;
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(context, ElbrusWidgetProvider.class));
            if (ids.length == 0) return;
            // render is an instance method but reads no instance state, so a fresh provider per id
            // draws the same result.
            for (int id : ids) new ElbrusWidgetProvider().render(context, mgr, id);
        }

        private Companion() {}
    }
}
