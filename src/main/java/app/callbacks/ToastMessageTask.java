/*
 * Marks a shared request as finished and records a failure message. Both kinds set flags[0] to
 * false and write one of two fixed texts into messages[0]: one for kind 0 and the other for any
 * other kind.
 */
package app.callbacks;

/** Clears a shared flag and stores a failure message ---------------------- */
public final class ToastMessageTask implements Runnable {

    public final int kind;
    public final boolean[] flags;
    public final String[] messages;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                flags[0] = false;
                messages[0] = "\u7f51\u7edc\u4e0d\u987a\u7545\uff0c\u8d85\u65f6\u4e86~";
                break;
            default:
                flags[0] = false;
                messages[0] = "\u7248\u672c\u843d\u540e\uff0c\u8bf7\u5347\u7ea7APP~";
                break;
        }
    }

    public ToastMessageTask(boolean[] flags, String[] messages, int kind) {
        this.kind = kind;
        this.flags = flags;
        this.messages = messages;
    }
}
