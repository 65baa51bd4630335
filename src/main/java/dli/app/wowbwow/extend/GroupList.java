/*
 * Inflates the community_list layout as a detached view tree and keeps a handle to its list view;
 * the View itself draws nothing. Call setContainer first so the inflated root takes its layout
 * params from that container.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dli.app.wowbwow.R;

public class GroupList extends View {
	private Context context;
	private View rootView;
	private LayoutInflater inflater;
	private ViewGroup container;
	private TextView qrh;
	private TextView selector;
	private ListView groupList;
	private boolean scrollbottomFlag;

	public GroupList(Context context) {
		super(context);
		this.context = context;
		inflater=LayoutInflater.from(getContext());
	}
	public void setContainer(ViewGroup container){
		this.container=container;
	}

	/**
	 * Every call inflates a fresh tree and replaces the stored root and list.
	 */
	public View getGroupList() {
		rootView = inflater.inflate(R.layout.community_list, container,
				false);
		groupList=(ListView) rootView.findViewById(R.id.list);
		return rootView;
	}

}
