package dli.app.wowbwow.extend;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A FragmentTabHost that hides the fragments of the other tabs instead of detaching them, so each
 * tab keeps its views and state while another tab is shown.
 */
public class CustomFragmentTabHost extends FragmentTabHost {

	/**
	 * These three lists run in parallel, one entry per tab in the order the tabs were added.
	 */
	private final ArrayList<String> tags = new ArrayList<String>();
	private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> args = new ArrayList<Bundle>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private OnTabChangeListener listener;

	public CustomFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		// The listener is kept here and called only after the fragments have switched. It is not
		// passed to the super class.
		listener = l;
	}

	@Override
	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The tab is recorded before super.addTab, so onTabChanged can find its class and
		// arguments.
		tags.add(tabSpec.getTag());
		classes.add(clss);
		this.args.add(args);
		super.addTab(tabSpec, clss, args);
	}

	/** Shows the tab's fragment, made on its first visit under the tab's tag, and hides the rest. */
	@Override
	public void onTabChanged(String tabId) {
		if (manager != null) {
			FragmentTransaction ft = manager.beginTransaction();
			for (int i = 0; i < tags.size(); i++) {
				Fragment f = manager.findFragmentByTag(tags.get(i));
				if (!tags.get(i).equals(tabId)) {
					if (f != null)
						ft.hide(f);
				} else if (f == null) {
					ft.add(containerId, Fragment.instantiate(context, classes.get(i).getName(), args.get(i)), tabId);
				} else {
					// A fragment the super class detached is attached again before it is shown.
					if (f.isDetached())
						ft.attach(f);
					ft.show(f);
				}
			}
			ft.commit();
			// Runs the transaction now, so the shown fragment's views exist before the listener
			// hears of the change.
			manager.executePendingTransactions();
		}
		if (listener != null)
			listener.onTabChanged(tabId);
	}
}
