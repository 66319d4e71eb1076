/*
 * Runnable that sets a follow label from value in two steps. Kind 0 reposts a kind 1 copy onto the
 * captured activity's UI thread. Kind 1 shows the first label when value is 1 and the second
 * otherwise.
 */
package app.home;

public final class FollowTextUpdater implements Runnable {
    public final int kind;
    public final FollowCallback target;
    public final int value;

    public FollowTextUpdater(FollowCallback target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch(kind) {
        case 0:
            // Text views must be updated on the UI thread, hence this hop.
            target.captured.outer.activity.runOnUiThread(new FollowTextUpdater(target, value, 1));
            break;
        default:
            if (value == 1) {
                //取关
                target.captured.followText.setText("\u53d6\u5173");
            }else{
                //关注
                target.captured.followText.setText("\u5173\u6ce8");
            }
            break;
        }
    }
}
