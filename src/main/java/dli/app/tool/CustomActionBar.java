/*
 * Inflates custom_actionbar into a detached root view that callers obtain with getView(). This
 * View object itself only holds references to it. The centre area shows one of three things: a
 * short title, a longer "web" title that is ellipsized, or a selector group. Each setter hides the
 * other two. The back area closes the supplied activity with a slide-out animation, hiding the
 * soft keyboard first. setMenus fills a row of icons, each paired with a BadgeView, and both are
 * looked up by the text of a string resource.
 */
package dli.app.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.mepub.controller.R;
import dli.ui.function.CommonFunction;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomActionBar extends View {

    private ImageView imgBack;
    private TextView txtTitle;
    private TextView webTitle;
    private TextView txtStr;
    private LinearLayout groupSelect;
    private TextView selector;
    private View center;
    private LinearLayout iconGroup;
    private RelativeLayout backLayout;
    private View root;
    private View backgroud;

    private Context context;
    private Activity activity;
    
    private ArrayList<HashMap<String,ImageView>> iconArray;
    private ArrayList<HashMap<String,BadgeView>> badgeArray;

    public CustomActionBar(Context context) {
        super(context);
        this.context = context;
        // Inflating with a null parent leaves the root unattached, so callers must place getView()
        // themselves.
        root = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, null);
        init();
    }

    public CustomActionBar(Context context,Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        root = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, null);
        init();
    }

    public CustomActionBar(Context context, AttributeSet attrs, Activity activity) {
        super(context, attrs);
        this.activity = activity;
        this.context = context;
        root = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, null);
        init();
    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyleAttr, Activity activity) {
        super(context, attrs, defStyleAttr);
        this.activity = activity;
        this.context = context;
        root = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, null);
        init();
    }

    public void init() {
        txtTitle = (TextView) root.findViewById(R.id.title);
        webTitle = (TextView) root.findViewById(R.id.webTitle);
        // Limits the long title to about 10 characters wide and ends it with an ellipsis.
        webTitle.setMaxEms(10);
        webTitle.setEllipsize(TextUtils.TruncateAt.END);
        txtStr = (TextView) root.findViewById(R.id.menuStr);
        imgBack = (ImageView) root.findViewById(R.id.back);
        txtStr.setVisibility(View.GONE);
        backLayout = (RelativeLayout) root.findViewById(R.id.backLayout);
        backgroud = root.findViewById(R.id.backgroundLayer);
       // Without an activity, the back area gets no click listener and tapping it does nothing.
       if(activity != null){
	        backLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The keyboard is hidden through the focused view's window token, so this is
					// skipped when nothing has focus.
					if(activity.getCurrentFocus() != null){
				    	InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					    im.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					activity.finish();
				   // Called right after finish() so the slide animation replaces the default exit
				   // transition.
				   activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					
				}
			});
        }
        iconGroup = (LinearLayout) root.findViewById(R.id.iconGroup);
        iconGroup.setVisibility(View.GONE);
        groupSelect = (LinearLayout) root.findViewById(R.id.groupSelect);
        selector = (TextView) root.findViewById(R.id.selector);
        center = root.findViewById(R.id.center);
    }

    public View getView() {
        return root;
    }
    
    public View getBackgroundLayer() {
        return backgroud;
    }

    public void setTitle(String title) {
    	// Titles longer than 10 characters go to the ellipsized web title. A 12-character title
    	// lands there, while a 10-character title stays here. There is no loop with setWebTitle,
    	// because that method sends back only titles shorter than 10.
    	if(title.length()>10){
    		setWebTitle(title);
    	}else{
	        txtTitle.setVisibility(View.VISIBLE);
	        webTitle.setVisibility(View.GONE);
	        groupSelect.setVisibility(View.GONE);
	        txtTitle.setText(title);
    	}
    }
    
    /**
     * Same routing as setTitle(String), applied to the text of a string resource.
     */
    public void setTitle(int resid){
    	String title = context.getString(resid);
    	if(title.length()>10){
    		setWebTitle(title);
    	}else{
	    	txtTitle.setVisibility(View.VISIBLE);
	        webTitle.setVisibility(View.GONE);
	        groupSelect.setVisibility(View.GONE);
        txtTitle.setText(title);
        }
    }

    public void setWebTitle(String title) {
    	// Titles shorter than 10 characters go to the plain title. A title of exactly 10
    	// characters stays on the web title.
    	if(title.length()<10){
    		setTitle(title);
    	}else{
	    	txtTitle.setVisibility(View.GONE);
	        webTitle.setVisibility(View.VISIBLE);
	        groupSelect.setVisibility(View.GONE);
	        webTitle.setText(title);
    	}
    }

    /**
     * Shows the selector group in place of both titles. Its text is set separately through
     * setSelectText.
     */
    public void setSelector() {
        txtTitle.setVisibility(View.GONE);
        webTitle.setVisibility(View.GONE);
        groupSelect.setVisibility(View.VISIBLE);
    }

    public void setSelectText(String text) {
        selector.setText(text);
    }

    public LinearLayout getSelect() {
        return groupSelect;
    }

    public View getCenter() {
        return center;
    }

    public void setStr(String str) {
		txtStr.setText(str);
		txtStr.setVisibility(View.VISIBLE);
	}

	public void setStr(int resId) {
		setStr(context.getResources().getString(resId));
	}

	public void setBackIcon(int resId) {
		imgBack.setImageResource(resId);
	}

	public RelativeLayout getBackLayout() {
		return backLayout;
	}

	public TextView getStr() {
		return txtStr;
	}

	/**
	 * Null until setMenus has been called.
	 */
	public ArrayList<HashMap<String, ImageView>> getMenus() {
		return iconArray != null ? iconArray : null;
	}

	public ArrayList<HashMap<String, BadgeView>> getBadges() {
		return badgeArray != null ? badgeArray : null;
	}

	public void hideIcon() {
		iconGroup.setVisibility(View.GONE);
	}

	public void hideStr() {
		txtStr.setVisibility(View.GONE);
	}

	public void showIcon() {
		iconGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Each call clears the previous icons and replaces both lists. resStrs must have at least as
	 * many entries as resIcons because index i pairs the two arrays. With an empty resIcons, the
	 * row is emptied and its visibility is left unchanged.
	 */
	public void setMenus(int[] resIcons, int[] resStrs) {

		iconGroup.removeAllViews();
		iconArray = new ArrayList<HashMap<String, ImageView>>();
		badgeArray = new ArrayList<HashMap<String, BadgeView>>();
		if (resIcons.length > 0) {
			iconGroup.setVisibility(View.VISIBLE);
			for (int i = 0; i < resIcons.length; i++) {
				ImageView icon = new ImageView(context);
				icon.setImageResource(resIcons[i]);
				icon.setBackgroundResource(R.drawable.custom_actionbar_style);
				float density = context.getResources().getDisplayMetrics().density;
				Integer baseSize = (int) (43 * density + 0.5f);
				// Each icon is a 56dp square. The 16dp padding below leaves a 24dp drawable area.
				int deValut = (int)CommonFunction.dp2px(getContext(), 56);
				android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(deValut, deValut);

				Integer leftMargin = (int) (2 * density);		
				lp.gravity = Gravity.CENTER;
				icon.setLayoutParams(lp);

				int m = (int)CommonFunction.dp2px(getContext(), 16);
				icon.setPadding(m, m, m, m);
				// The key is the resolved string text, and both lists keep the icon order. So
				// getMenus().get(i) and getBadges().get(i) hold the same key and belong to the
				// same icon.
				String key = context.getResources().getString(resStrs[i]);
				HashMap<String, ImageView> map = new HashMap<String, ImageView>();
				map.put(key, icon);
				iconArray.add(map);
				iconGroup.addView(icon);
				// The badge is bound to the icon that was just added.
				BadgeView badge = new BadgeView(context, icon);
				badge.setBadgePosition(2);
				HashMap<String, BadgeView> badgeMap = new HashMap<String, BadgeView>();
				badgeMap.put(key, badge);
				badgeArray.add(badgeMap);
			}

		}

	}
}
