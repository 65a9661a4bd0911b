/*
 * Declares two callbacks, onShow and onHide, for implementers to receive.
 */
package hamburg.appbase.lib.androidutilities;

public interface VisibilityListener {
    void onShow();
    void onHide();
}
