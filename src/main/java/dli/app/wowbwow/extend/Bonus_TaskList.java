/*
 * Builds a list screen inside a container: either a plain inflated list or, when
 * DefineCode.showBonus is set, a list wrapped by QuickReturnHeaderHelper with a header that shows
 * a bonus label. getList reads both the container and the observer, so setContainer (and
 * setListViewScrollObserver, if wanted) must be called first. Afterwards getListView and getHelpr
 * return what getList created, and getHelpr stays null on the plain path.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.tool.DefineCode;
import dli.app.wowbwow.R;

public class Bonus_TaskList extends View {

	private LayoutInflater inflater;

	private QuickReturnHeaderHelper qrhHelper;

	private ListViewScrollObserver observer;

	private View rootView;

	private ListView groupList;

	private ViewGroup container;

	private TextView selector;

	private TextView qrh;

	private Context context;
	private boolean scrollbottomFlag;

	public Bonus_TaskList(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(getContext());
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public View getList() {
		View rView = null;

		if (!DefineCode.showBonus) {
			rootView = inflater.inflate(R.layout.community_list, container,
					false);
			groupList = (ListView) rootView.findViewById(R.id.list);
		} else {
			// The helper combines the community_list layout, whose ListView is R.id.list, with the
			// qrh_header layout inside the given container.
			qrhHelper = new QuickReturnHeaderHelper(context,
					R.layout.community_list, R.layout.qrh_header, R.id.list,
					container);

			rootView = qrhHelper.getContent();
			groupList = qrhHelper.getListView();
			
			
			new ListViewScrollObserver() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					super.onScrollStateChanged(view, scrollState);
					if (scrollState == SCROLL_STATE_IDLE) {
						if (!scrollbottomFlag) {
							if (view.getLastVisiblePosition() == view
									.getCount() - 1) {
								view.setClickable(false);
								scrollbottomFlag = true;
							}
						}
					}
				}
			};
			
			// An observer supplied by the caller is attached both to the list and to the helper;
			// otherwise the helper gets a new observer bound to groupList.
			if (observer != null){
				groupList.setOnScrollListener(observer);
				qrhHelper.setObserver(observer);
			}
			else
				qrhHelper.setObserver(new ListViewScrollObserver(groupList));
			
			rView = qrhHelper.createView();

			qrh = (TextView) qrhHelper.getHeader().findViewById(R.id.qrh);

			// The header starts as the bonus label followed by "0".
			qrh.setText(getResources().getString(R.string.bonus) + "0");

			RelativeLayout frame = (RelativeLayout) qrhHelper.getHeader()
					.findViewById(R.id.frame);

			frame.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}
		
		// On the plain path the inflated root is returned as is; on the header path rView is the
		// view the helper created.
		if(!DefineCode.showBonus){
			rView = rootView;
		}

		return rView;
	}

	public QuickReturnHeaderHelper getHelpr() {
		return qrhHelper;
	}

	public ListView getListView() {
		return groupList;
	}

	public void setListViewScrollObserver(ListViewScrollObserver observer) {
		this.observer = observer;
	}
}
