/*
 * A single action with no arguments and no result, run through execute.
 */
package app.ui;

public interface Command {
    void execute();
}
