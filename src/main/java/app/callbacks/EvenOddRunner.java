/*
 * Runs every other task from a shared list in one pass: parity 0 runs the tasks at even indices,
 * and any other value runs the odd ones.
 */
package app.callbacks;

import java.util.ArrayList;

public final class EvenOddRunner implements Runnable {
    public final int parity;
    /**
     * The list is kept as given and read on each run; its elements must be `Runnable` or the cast
     * fails.
     */
    public final ArrayList runnables;

    @Override
    public final void run() {
        switch (this.parity) {
            case 0: {
                // Runs the tasks at even indices
                ArrayList task = this.runnables;
                // Example: with five tasks, parity 0 runs indices 0, 2 and 4; odd parity runs 1
                // and 3.
                for (int i = 0; i < task.size(); i += 2) {
                    ((Runnable) task.get(i)).run();
                }
                return;
            }
            default: {
                // Runs the tasks at odd indices
                ArrayList task2 = this.runnables;
                // The size is checked before each step, so an empty or one-item list runs nothing
                // here.
                for (int i2 = 1; i2 < task2.size(); i2 += 2) {
                    ((Runnable) task2.get(i2)).run();
                }
            }
        }
    }

    public EvenOddRunner(int parity, ArrayList runnables) {
        this.parity = parity;
        this.runnables = runnables;
    }
}
