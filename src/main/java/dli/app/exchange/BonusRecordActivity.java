/*
 * Shows the user's bonus records as tabbed pages in a ViewPager, with a custom action bar carrying
 * a refresh icon and a banner ad. onCreate builds the views, opens the tab given by an optional
 * "page" extra and registers with Singleton. setOperationData then requests bonus data for the
 * current uid. The refresh icon is forwarded to whichever record fragment is on screen.
 */
package dli.app.exchange;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dli.actor.bonus.UserBonusRequest;
import dli.app.exchange.adapter.RecordPagerAdapter;
import dli.app.exchange.fragment.ExchangRecordFragment;
import dli.app.exchange.fragment.ExchangeUpcomingFragment;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.wowbwow.R;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.tab.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class BonusRecordActivity extends BaseActivity implements IExcerpt {

	private TabPageIndicator indicator;
	private ViewPager viewPager;
	private RecordPagerAdapter adapter;
	private IOperationData op;
	private CustomActionBar csActionBar;
	/**
	 * -1 means no tab was requested; only values above 0 move the pager, because tab 0 is shown
	 * already.
	 */
	private Integer page = -1;
	
	@Override
	protected void onCreate() {
		setContentView(R.layout.bonus_activity_bonusrecord);
		csActionBar = new CustomActionBar(getApplicationContext(),this);
		csActionBar.setTitle(getString(R.string.bonusRecord));
		int[] resIcons = {R.drawable.ic_refresh};
		// setMenuClickListener finds the refresh icon by this string's text.
		int[] resStrs = {R.string.menu_refresh, };
		csActionBar.setMenus(resIcons, resStrs);
		setMenuClickListener(csActionBar.getMenus());
		
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(
				android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		
		if (getIntent().hasExtra("page")) {
			page = getIntent().getExtras().getInt("page", -1);
		}
		
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		adapter = new RecordPagerAdapter(getApplicationContext(),getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		indicator.setTextSize(1, 20);
		indicator.setTextStyle(Typeface.NORMAL);
		indicator.setViewPager(viewPager);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest.Builder adRequest = new AdRequest.Builder();
		// Debug builds register the emulator and one fixed device as test devices, so those
		// devices receive test ads.
		if(RTILog.DEBUG){
			adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			adRequest.addTestDevice("687CA1C939F82FFF777F42BD3ACE129E");
		}
		mAdView.loadAd(adRequest.build());
		
		if (page>0)
			viewPager.setCurrentItem(page);
		
		Singleton.addExcerpt(this, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean check;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home closes the screen with a right-slide animation, and any other item is left
				// to the base class.
				finish();
				overridePendingTransition (R.anim.push_right_in, R.anim.push_right_out);
				check =  true;
				break;
			default:
				check = super.onOptionsItemSelected(item);
				break;
		}
		return check;
	}

	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		int uid = DrupalUserData.getData(op).getUid();
		// The request uses the uid that DrupalUserData holds for the current user.
		op.executeAction(new UserBonusRequest(uid));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	/**
	 * Each menu entry maps a label to its icon; only the entry keyed by the refresh label gets a
	 * click handler, and a null list is ignored.
	 */
	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray){
		if(menuArray != null){
			for (int i = 0;i < menuArray.size(); i++){
				HashMap<String, ImageView> menu = menuArray.get(i);
				if(menu.containsKey(getString(R.string.menu_refresh))){
					ImageView icon = menu.get(getString(R.string.menu_refresh));
					icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// refresh whichever record page is currently shown
							Fragment fg = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
							// Only the two record fragment types have a refresh, so a tap while
							// any other page is shown does nothing.
							if(fg instanceof ExchangRecordFragment)
								((ExchangRecordFragment) fg).refresh();
							else if(fg instanceof ExchangeUpcomingFragment)
								((ExchangeUpcomingFragment) fg).refresh();
						}
					});
				}
			}
		}
	}

}
