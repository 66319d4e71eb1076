package app.callback;

/**
 * Receives the index picked in an option picker. A single abstract method, so a lambda can
 * implement it.
 */
public interface OptionCallback {
   void onOptionSelected(int index);
}
