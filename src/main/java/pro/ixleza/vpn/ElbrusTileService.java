/*
 * Quick Settings tile that shows and toggles the VPN state read from VpnBus. A tap while the
 * status is "connected" or "connecting" sends the stop action to XrayVpnService. Any other status
 * records a pending "connect" in TileBridge, then opens the app's launch activity with a
 * "tile_action" extra and collapses the shade. The tile is redrawn after every tap and whenever it
 * starts listening, and only "connected" counts as active.
 */
package pro.ixleza.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Плитка в шторке Quick Settings.
 * onStartListening — обновляем иконку/состояние.
 * onClick           — переключаем соединение (или открываем приложение).
 */
public final class ElbrusTileService extends TileService {

    @Override
    public void onStartListening() {
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        // "connecting" also takes the stop path. Any exception from startService is swallowed so
        // the tile is still redrawn below.
        if ("connected".equals(VpnBus.INSTANCE.getCurrentStatus())
                || "connecting".equals(VpnBus.INSTANCE.getCurrentStatus())) {
            try {
                Intent stop = new Intent(this, XrayVpnService.class);
                stop.setAction("pro.ixleza.vpn.XRAY_STOP");
                startService(stop);
            } catch (Throwable t) {}
        } else {
            TileBridge.INSTANCE.setPending("connect");
            launchApp();
        }
        updateTile();
    }

    private void launchApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tile_action", "connect");
        // From Android 14, startActivityAndCollapse is called with a PendingIntent, and the Intent
        // overload is kept for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startActivityAndCollapse(pi);
        } else {
            startActivityAndCollapse(intent);
        }
    }

    private void updateTile() {
        Tile tile = getQsTile();
        // No tile object is available, so there is nothing to draw.
        if (tile == null) return;
        boolean connected = "connected".equals(VpnBus.INSTANCE.getCurrentStatus());
        tile.setState(connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("IxleZa VPN");
        tile.setContentDescription(connected ? "VPN включён" : "VPN выключен");
        try {
            // A failed icon load is ignored so the state, label and description still reach
            // tile.updateTile.
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_tile));
        } catch (Throwable t) {}
        tile.updateTile();
    }
}
