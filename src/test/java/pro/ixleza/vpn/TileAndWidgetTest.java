/*
 * Checks the Quick Settings tile and the home-screen widget against published statuses. While
 * connected or connecting, both send ACTION_STOP. Otherwise they start no service, leave a
 * "connect" request in TileBridge and open MainActivity, which takes it.
 */
package pro.ixleza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class TileAndWidgetTest extends VpnTestBase {

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Also checks that a stop leaves no connect request behind.
     */
    private void assertStopSent() {
        shadowOf(app.getMainLooper()).idle();
        assertEquals(XrayVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertNull(TileBridge.INSTANCE.takePending());
    }

    private void assertConnectLaunched() {
        // Starts made through posted work or pending intents happen only once the main looper
        // runs.
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("connect", TileBridge.INSTANCE.takePending());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileShowsStatusAndToggles() {
        ElbrusTileService tile = Robolectric.buildService(ElbrusTileService.class).create().get();
        // Published before onStartListening so that the tile reads it there.
        VpnBus.INSTANCE.publishStatus("connected");
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertStopSent();

        VpnBus.INSTANCE.publishStatus("connecting");
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertStopSent();

        VpnBus.INSTANCE.publishStatus("error");
        tile.onClick();
        assertConnectLaunched();
    }

    @Test
    public void widgetRedrawsOnServiceStatusAndToggles() {
        int id = widgets.createWidget(ElbrusWidgetProvider.class, R.layout.widget_elbrus);
        // The service is created before any status is published: the base class leaves the bus
        // with no widget refresher, and the rows below expect a redraw on each publish.
        Robolectric.buildService(XrayVpnService.class).create();
        // Each row holds the published status, the widget's status text and its button label.
        String[][] shown = {
            {"connected", "Под защитой", "Отключить"},
            {"connecting", "Подключение…", "Отключить"},
            {"error", "Ошибка", "Подключить"},
            {"stopping", "Отключено", "Подключить"},
        };
        for (String[] row : shown) {
            VpnBus.INSTANCE.publishStatus(row[0]);
            View widget = widgets.getViewFor(id);
            assertEquals(row[1], ((TextView) widget.findViewById(R.id.widget_status)).getText());
            assertEquals(row[2], ((TextView) widget.findViewById(R.id.widget_button)).getText());
        }
        // Clicks the whole widget while the last row's stopping status holds, which counts as
        // inactive.
        widgets.getViewFor(id).performClick();
        assertConnectLaunched();
        VpnBus.INSTANCE.publishStatus("connected");
        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        assertStopSent();
    }
}
