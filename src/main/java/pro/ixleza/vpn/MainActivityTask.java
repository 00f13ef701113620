/*
 * Wraps one piece of text for a MainActivity as a Runnable, so the text can be posted to run later
 * and routed by an integer code to either the activity's status display or its log.
 */
package pro.ixleza.vpn;

public final class MainActivityTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final String text;

    /**
     * The argument order differs from the field order: the text comes before the routing code.
     */
    public MainActivityTask(MainActivity mainActivity, String str, int i) {
        this.type = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        // Type 0 goes to showStatus. Any other value, not only 1, goes to appendLog.
        switch (this.type) {
            case 0:
                MainActivity.showStatus(this.activity, this.text);
                return;
            default:
                MainActivity.appendLog(this.activity, this.text);
                return;
        }
    }
}
