/*
 * Declares one callback, onDisplay, receiving an int page position.
 */
package dli.app.wowbwow.fragment;

public interface CommunityFragmentInterface {
	public void onDisplay(int pos);
}
