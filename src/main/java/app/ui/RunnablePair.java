package app.ui;

/**
 * The two actions of a toggling tool: onEnable runs when it is switched on, onDisable when it is
 * switched off.
 */
public final class RunnablePair {
    public final Runnable onEnable;
    public final Runnable onDisable;

    public RunnablePair(Runnable onEnable, Runnable onDisable) {
        this.onEnable = onEnable;
        this.onDisable = onDisable;
    }
}
