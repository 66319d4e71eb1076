/*
 * Lifecycle of one load: start, pause, clear, and queries on its state.
 */
package app.imageoptions;

public interface Request {
    void begin();

    void clear();

    boolean isCancelled();

    boolean isComplete();

    boolean isRunning();

    void pause();
}
