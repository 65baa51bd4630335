package dli.app.wowbwow.extend;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * App helpers: analytics events and popup list measuring.
 */
public class WowbWowFunction {

	/** The logged-in user, sent as the analytics user id. */
	public static int uid;

	/** Sends an analytics event; the label is "id_label". */
	public static void postGAEvent(Application app, int categoryStrRes, int actionStrRes, int id, String label) {
		// Nothing is sent unless posting is on and the app is a CaughtExceptionApplication.
		if (!CaughtExceptionApplication.CAN_POST_EVENT || !(app instanceof CaughtExceptionApplication))
			return;
		Tracker tracker = ((CaughtExceptionApplication) app).getDefaultTracker();
		// The user id is set only for a logged-in user (uid > 0). Before that, events go without
		// it.
		if (uid > 0)
			tracker.set("&uid", String.valueOf(uid));
		// id 12 with label "share" gives the label "12_share".
		tracker.send(new HitBuilders.EventBuilder().setCategory(app.getString(categoryStrRes))
				.setAction(app.getString(actionStrRes)).setLabel(id + "_" + label).build());
	}

	/** The widest item of the adapter, for ListPopupWindow.setContentWidth. */
	public static int MeasurePopupWidth(Context context, ListAdapter adapter) {
		return measure(context, adapter, true);
	}

	/** The summed item heights of the adapter. */
	public static int MeasurePopupHeight(Context context, ListAdapter adapter) {
		return measure(context, adapter, false);
	}

	private static int measure(Context context, ListAdapter adapter, boolean width) {
		int result = 0;
		View itemView = null;
		int itemType = 0;
		FrameLayout parent = new FrameLayout(context);
		// UNSPECIFIED lets each item take its natural size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			int type = adapter.getItemViewType(i);
			// A view is reused as convertView only for items of the same view type. A new type
			// starts with a fresh view.
			if (type != itemType) {
				itemType = type;
				itemView = null;
			}
			itemView = adapter.getView(i, itemView, parent);
			itemView.measure(spec, spec);
			if (width)
				result = Math.max(result, itemView.getMeasuredWidth());
			else
				result += itemView.getMeasuredHeight();
		}
		// An empty adapter gives 0.
		return result;
	}
}
