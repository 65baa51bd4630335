/*
 * Shows one official account's page: a header (banner, icon, name, rounded follower count, follow
 * star, about text) built from the intent extras, above a message wall fed by OfficialMsgData.
 * onCreate builds the action bar and header and registers the activity with Singleton. The wall
 * only starts loading once setOperationData supplies op, which also attaches the two data
 * listeners. Listener callbacks push the stored list into the adapter. Scrolling to the footer
 * requests the next page, and the refresh menu reloads from the top; scrollbottomFlag, shared by
 * the listeners, the scroll handler and refresh, stops repeat page requests.
 */
package dli.app.wowbwow;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.msg.MsgRequest;
import dli.actor.user.OfficialRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.MsgWallAdapter;
import dli.controller.IExcerpt;
import dli.model.OfficialData;
import dli.model.OfficialMsgData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class OfficialContent extends BaseActivity implements IExcerpt
{

	private ProgressBar loading;
	private ProgressBar loadmore_load;
	/**
	 * While true, the scroll handler issues no load-more request. A load-more and a pager-true
	 * onMsgListLoaded set it; onMsgListProgress and refresh clear it.
	 */
	private boolean scrollbottomFlag = false;
	private ListView officialMsgList;
	private MsgWallAdapter adapter;
	private ImageView officialImage;

	/**
	 * Null until setOperationData runs; the click handlers and listener callbacks call it without
	 * a null check.
	 */
	private IOperationData op;
	private CustomActionBar csActionBar;
	private Bundle extrasData;

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageView icon;
	private ImageButton star, starSilver;
	private String countStatus;
	private TextView count, name, starStatus, aboutMe;

	@Override
	public void onCreate()
	{
		setContentView(R.layout.activity_official_content);

		csActionBar = new CustomActionBar(getApplicationContext(), this);
		csActionBar.setTitle(getString(R.string.menu_school));

		int[] resIcons = { R.drawable.ic_refresh };
		int[] resStrs = { R.string.menu_refresh };
		csActionBar.setMenus(resIcons, resStrs);
		setMenuClickListener(csActionBar.getMenus());

		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		officialMsgList = (ListView) findViewById(R.id.officialMsgList);
		loading = (ProgressBar) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);

		extrasData = getIntent().getExtras();

		// Names longer than 10 characters go through setWebTitle, shorter ones through setTitle,
		// replacing the school title set above.
		if (extrasData.getString("name").length() > 10)
			csActionBar.setWebTitle(extrasData.getString("name"));
		else csActionBar.setTitle(extrasData.getString("name"));

		// One banner drawable serves as placeholder, empty-URI image and failure image, so the
		// header slot is never blank; results are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.official_banner)
			.showImageForEmptyUri(R.drawable.official_banner)
			.showImageOnFail(R.drawable.official_banner)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();

		initMsgWall();
		// op, the listeners and the first page request wait for setOperationData; until then only
		// the header and an empty list are shown.
		Singleton.addExcerpt(this, this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with onResume, so the two listeners are removed while the activity is paused.
		updateListeners(false);
	}

	private void updateListeners(boolean turnOn)
	{
		if (turnOn)
		{
			Singleton.addListener(this, OfficialMsgListener);
			Singleton.addListener(this, officialListener);
		}
		else
		{
			Singleton.removeListener(this, OfficialMsgListener);
			Singleton.removeListener(this, officialListener);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateListeners(true);
	}

	@Override
	public void setOperationData(IOperationData data)
	{
		op = data;
		updateListeners(true);

		// The first page is requested with the same true flag the refresh menu uses, and only when
		// OfficialMsgData already holds data for op.
		if (OfficialMsgData.hasData(op))
			op.executeAction(new MsgRequest(extrasData.getInt("id"), true));
	}

	// ---------------------------------------------------------------------
	// Listener
	// ---------------------------------------------------------------------

	private OfficialMsgData.OfficialMsgListener OfficialMsgListener = new OfficialMsgData.OfficialMsgListener()
	{
		// Acts only when pager is true. It then refreshes the list, hides both spinners and sets
		// scrollbottomFlag, so reaching the footer requests nothing more until a progress callback
		// or refresh clears it.
		public void onMsgListLoaded(boolean pager)
		{
			if (adapter != null && pager)
			{
				adapter.updateList(OfficialMsgData.getData(op).getList());
				loading.setVisibility(View.INVISIBLE);
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = true;
			}
		}

		// Refreshes the list on every progress report and clears scrollbottomFlag, which lets the
		// next idle scroll to the footer request another page.
		public void onMsgListProgress(int totalMsg, int loadedMsg)
		{
			if (adapter != null)
			{
				adapter.updateList(OfficialMsgData.getData(op).getList());
				loading.setVisibility(View.INVISIBLE);
				loadmore_load.setVisibility(View.GONE);
				scrollbottomFlag = false;
			}
		}

		// Hides only the main spinner; a visible load-more spinner in the footer stays as it is.
		public void onOfficialMsgError(String msg)
		{
			ImageToast.makeError(OfficialContent.this, msg);
			loading.setVisibility(View.INVISIBLE);
		}

	};

	private OfficialData.OfficialListener officialListener = new OfficialData.OfficialListener()
	{
		public void onChangeFollow(int action)
		{
			// Action 0 is an unfollow, matching starBtnListener(0) on the gold star; any other
			// value is reported as a follow.
			if (action == 0) ImageToast.makeNormal(getApplicationContext(), R.string.unfollow);
			else ImageToast.makeNormal(getApplicationContext(), R.string.followed);

			// After the toast it sends OfficialRequest("1", "") and sets RESULT_OK as this
			// activity's result for whoever started it.
			op.executeAction(new OfficialRequest("1", ""));
			OfficialContent.this.setResult(RESULT_OK);
		}

		public void onOfficialError(String msg)
		{
			ImageToast.makeError(OfficialContent.this, msg);
			loading.setVisibility(View.INVISIBLE);
		}

	};

	// ---------------------------------------------------------------------
	// init
	// ---------------------------------------------------------------------

	private void initMsgWall()
	{
		// Starts with an empty JSONArray; rows arrive only through updateList in the message
		// listener.
		adapter = new MsgWallAdapter(this, new JSONArray(), "OfficialContent");

		if (officialMsgList != null)
		{
			officialMsgList.addHeaderView(LayoutInflater.from(this).inflate(
					R.layout.activity_official_content_header, null));

			officialMsgList.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.loadmore, null));

			officialImage = (ImageView) findViewById(R.id.officialImage);

			// Caps the banner at a share of the screen height, 0.32 on tablets and 0.275
			// otherwise; for a 1920 px tall screen that is 614 px or 528 px, after truncation to
			// int.
			if (CommonFunction.isTablet(this))
				officialImage.setMaxHeight((int) (getWindowManager().getDefaultDisplay().getHeight() * 0.32));
			else officialImage.setMaxHeight((int) (getWindowManager().getDefaultDisplay().getHeight() * 0.275));

			imageLoader.displayImage(extrasData.getString("image"), officialImage, options);

			icon = (ImageView) findViewById(R.id.officialIcon);

			// The icon extra must be present, since equals is called on it; an empty string
			// switches to a fixed drawable URI.
			if (extrasData.getString("icon").equals(""))
				imageLoader.displayImage("drawable://2130837814", icon, options);
			else imageLoader.displayImage(extrasData.getString("icon"), icon, options);

			name = (TextView) findViewById(R.id.officialName);
			name.setText(extrasData.getString("name"));

			// Rounds the follower count down to a multiple of 5: 23 gives 20 +, and 0 to 4 give 1
			// +.
			if ((extrasData.getInt("count") / 5) == 0) countStatus = "1 +";
			else countStatus = (extrasData.getInt("count") / 5) * 5 + " +";

			count = (TextView) findViewById(R.id.officialCount);
			count.setText(getString(R.string.follow) + " " + countStatus);

			star = (ImageButton) findViewById(R.id.star);
			starSilver = (ImageButton) findViewById(R.id.starSilver);
			starStatus = (TextView) findViewById(R.id.starStatus);

			// Only the exact string "1" counts as followed; that shows the gold star, while
			// anything else shows the silver one.
			if (extrasData.getString("star").equals("1"))
			{
				star.setVisibility(View.VISIBLE);
				starSilver.setVisibility(View.GONE);
				starStatus.setText(getString(R.string.followed));
			}
			else
			{
				star.setVisibility(View.GONE);
				starSilver.setVisibility(View.VISIBLE);
				starStatus.setText(getString(R.string.follow));
			}

			// The gold star sends action 0 (unfollow) and the silver star action 1 (follow).
			star.setOnClickListener(new starBtnListener(0));
			starSilver.setOnClickListener(new starBtnListener(1));

			aboutMe = (TextView) findViewById(R.id.aboutMe);

			// about_me must be present; an empty value hides the about section instead of showing
			// a bare label.
			if (extrasData.getString("about_me").length() > 0)
				aboutMe.setText(getString(R.string.about) + "：\n\n" + extrasData.getString("about_me"));
			else aboutMe.setVisibility(View.GONE);

			// The load-more spinner is looked up after the footer layout has been added above.
			loadmore_load = (ProgressBar) findViewById(R.id.loadmore_load);

			officialMsgList.setAdapter(adapter);
			officialMsgList.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// When user scroll down the ListView
					if (scrollState == 0)
					{
						// Triggers only when scrolling stops (state 0) with the last row in view.
						// getCount includes the header and footer, so the footer must be on
						// screen. The flag is set before the request so further idle events don't
						// repeat it.
						if (!scrollbottomFlag && view.getLastVisiblePosition() == view.getCount() - 1)
						{
							loadmore_load.setVisibility(View.VISIBLE);
							scrollbottomFlag = true;

							// scrollbottomFlag will be set "true" when pager setting is changed to prevent repeat update by OnScroll
							op.executeAction(new MsgRequest(extrasData.getInt("id"), false));
						}
					}

				}

				public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
				{

				}

			});
		}
	}

	/**
	 * Swaps the star views and their label at once, before the request result arrives, then sends
	 * the follow or unfollow request; officialListener confirms it with a toast.
	 */
	class starBtnListener implements View.OnClickListener
	{
		private int action;

		starBtnListener(int starAction)
		{
			action = starAction;
		}

		public void onClick(View v)
		{
			if (action == 1)
			{
				star.setVisibility(View.VISIBLE);
				starSilver.setVisibility(View.GONE);
				starStatus.setText(getString(R.string.followed));
			}
			else
			{
				star.setVisibility(View.GONE);
				starSilver.setVisibility(View.VISIBLE);
				starStatus.setText(getString(R.string.follow));
			}

			// action is 1 for follow and 0 for unfollow; the account is identified by the code
			// extra, not by id.
			op.executeAction(new OfficialRequest(action, extrasData.getString("code")));
		}

	}

	@SuppressWarnings("deprecation")
	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray)
	{
		// Each map links a menu label to its icon view; only the entry keyed by the refresh label
		// gets a handler.
		if (menuArray != null)
		{
			for (int i = 0; i < menuArray.size(); i++)
			{
				HashMap<String, ImageView> menu = menuArray.get(i);

				if (menu.containsKey(getString(R.string.menu_refresh)))
				{
					ImageView icon = menu.get(getString(R.string.menu_refresh));
					icon.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// Refresh shows the main spinner, requests the first page again,
							// scrolls to the top and clears scrollbottomFlag so paging works
							// again.
							loading.setVisibility(View.VISIBLE);
							op.executeAction(new MsgRequest(extrasData.getInt("id"), true));
							officialMsgList.setSelection(0);
							scrollbottomFlag = false;
						}
					});
				}
			}
		}
	}

}
