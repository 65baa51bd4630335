/*
 * Shows a swipeable sequence of guide images with a row of dot indicators and previous, next and
 * leave buttons. The image set depends on the locale: zh_CN gets six images, any other locale gets
 * five. Each image is decoded into a Bitmap kept in bmList and recycled in onDestroy. Selecting a
 * page moves the dot highlight and shows or hides the arrow buttons, and the arrows move the pager
 * by one page.
 */
package dli.app.wowbwow;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dli.app.tool.BaseActivity;
import dli.app.wowbwow.adapter.ViewPagerAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class GuideActivity extends BaseActivity {
	private ArrayList<View> pageViews;
	private Button leave, before, next;
	private ViewGroup main, group;
	private ImageView imageView;
	/**
	 * One dot per page, at the same index as pageViews.
	 */
	private ImageView[] imageViews;

	private Configuration conf;

	// 引导页面图片资源文件
	private Integer[] img;
	private Integer[] twImg = {R.drawable.guide0, R.drawable.guide1,
			R.drawable.guide2, R.drawable.guide3, R.drawable.guide4};
	private Integer[] cnImg = {R.drawable.guide_cn0, R.drawable.guide_cn1,
			R.drawable.guide_cn2, R.drawable.guide_cn3,
			R.drawable.guide_cn4, R.drawable.guide_cn5};
	/**
	 * Kept so onDestroy can recycle every decoded image.
	 */
	private ArrayList<Bitmap> bmList;

	private ViewPager viewPager;

	@Override
	public void onCreate() {
		conf = getResources().getConfiguration();
		/* 隐藏标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		main = (ViewGroup) inflater.inflate(R.layout.mains, null);
		group = (ViewGroup) main.findViewById(R.id.viewGroup);
		leave = (Button) main.findViewById(R.id.leave);
		leave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		before = (Button) main.findViewById(R.id.before);
		before.setOnClickListener(arrowListener);
		next = (Button) main.findViewById(R.id.next);
		next.setOnClickListener(arrowListener);
		pageViews = new ArrayList<View>();
		/* 添加引导页面 */
		if(conf.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			img = cnImg;
		}
		else {
			img = twImg;
		}
		bmList = new ArrayList<Bitmap>();

		for (int i = 0; i < img.length; i++) {
			View view = inflater.inflate(R.layout.guide, null);
			// initView reads img[i], so img must be chosen before this loop.
			pageViews.add(initView(view, i));
		}
		imageViews = new ImageView[pageViews.size()];
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);
		// 加载引导页面小圆点
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(GuideActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Raw pixel margins, not scaled by screen density.
			params.setMargins(7, 0, 7, 0);
			imageView.setLayoutParams(params);
			imageViews[i] = imageView;
			//第一张图片为选中状态
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}
			group.addView(imageViews[i]);
		}
		// Set after the dots are added to group, so the whole built tree is shown at once.
		setContentView(main);
		viewPager.setAdapter(new ViewPagerAdapter(GuideActivity.this, pageViews));
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Decodes the raw resource for img[index] into a Bitmap, shows it in the page's image view and
	 * records it in bmList.
	 */
	public View initView(View view, int index) {
		ImageView imgView = (ImageView) view.findViewById(R.id.guideImg);
		InputStream inputStream = this.getResources()
				.openRawResource(img[index]);
		Bitmap bm = BitmapFactory.decodeStream(inputStream);
		imgView.setImageBitmap(bm);
		bmList.add(bm);
		return view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bmList != null) {
			for (int i = 0; i < bmList.size(); i++) {
				// Frees each Bitmap's pixel memory while the views showing them go away with the
				// activity.
				bmList.get(i).recycle();
			}
		}
		System.gc();
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Each pass marks the selected dot and resets dot i if it is another page. Example
			// with five pages and page 2 selected: dot 2 is focused and dots 0, 1, 3 and 4 are
			// plain.
			for (int i = 0; i < imageViews.length; i++) {
				//当前选中页的小圆点设为选中状态，其余设为未选中
				imageViews[arg0].setBackgroundResource(R.drawable.page_indicator_focused);
				if (arg0 != i) {
					imageViews[i].setBackgroundResource(R.drawable.page_indicator);
				}
			}
			// Page 0 hides the previous button; the last page (index 4 of five images) hides next;
			// any page in between shows both.
			if(arg0 == 0) {
				before.setVisibility(View.GONE);
			}
			else if(arg0 == img.length-1) {
				next.setVisibility(View.GONE);
			}
			else {
				before.setVisibility(View.VISIBLE);
				next.setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener arrowListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The arrows move one page from the current item; ViewPager clamps an index outside
			// its page range.
			int now = viewPager.getCurrentItem();
			if(v.getId() == R.id.before) {
				viewPager.setCurrentItem(now-1);
			}
			else if(v.getId() == R.id.next) {
				viewPager.setCurrentItem(now+1);
			}
		}
	};
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
