/*
 * Empty Fragment subclass; it has only the behaviour it inherits from Fragment.
 */
package dli.app.wowbwow.fragment;

import android.support.v4.app.Fragment;

public class FollowMainFragment extends Fragment {

}
