/*
 * Sets flags[0] to false whatever kind holds; the array is held by reference, so whoever passed it
 * in sees the cleared flag.
 */
package app.callbacks;

/** Post callback — clears a shared boolean flag -------------------------- */
public final class BooleanResetTask implements Runnable {

    public final int kind;
    public final boolean[] flags;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                flags[0] = false;
                break;
            default:
                flags[0] = false;
                break;
        }
    }

    public BooleanResetTask(boolean[] flags, int kind) {
        this.kind = kind;
        this.flags = flags;
    }

}
