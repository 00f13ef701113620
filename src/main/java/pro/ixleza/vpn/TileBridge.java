package pro.ixleza.vpn;

/**
 * Hands a request from the Quick Settings tile or the widget to the main screen, which takes it
 * once when it opens.
 */
public final class TileBridge {

    public static final TileBridge INSTANCE = new TileBridge();

    /**
     * At most one request is held; a second setPending before it is taken replaces the first.
     */
    private String pending;

    private TileBridge() {}

    /**
     * Synchronized with takePending, so a request is never taken twice nor lost between read and
     * clear.
     */
    public final synchronized void setPending(String action) {
        this.pending = action;
    }

    /** Returns the recorded request, or null, and clears it. */
    public final synchronized String takePending() {
        String action = pending;
        pending = null;
        return action;
    }
}
