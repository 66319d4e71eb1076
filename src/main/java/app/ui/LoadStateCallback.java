/*
 * Contract of three no-argument callbacks for show, hide and reset events.
 */
package app.ui;

public interface LoadStateCallback {
    void onShow();

    void onHide();

    void onReset();
}
