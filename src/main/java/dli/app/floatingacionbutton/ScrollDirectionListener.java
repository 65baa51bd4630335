/*
 * Callback contract for reacting to a scroll moving down or up.
 */
package dli.app.floatingacionbutton;

public interface ScrollDirectionListener {
    void onScrollDown();

    void onScrollUp();
}
