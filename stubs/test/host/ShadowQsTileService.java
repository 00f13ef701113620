/*
 * Stand-in for the Quick Settings host (the system UI): Robolectric's TileService shadow with the
 * PendingIntent form of startActivityAndCollapse (API 34), which the host answers by starting the
 * activity.
 */
package host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsTileService extends ShadowTileService {

    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
    }
}
