/*
 * Builds a clickable vertical card that stacks an image, a bold title of up to two lines and a
 * smaller tinted link line, all created by init. Only the constructors that take just a Context,
 * or a Context and an AttributeSet, call init. The other constructors leave the title and link
 * views unset, so init must run before the setters are used. Callers fill the card through
 * setImageResource, setTitle and setUri, or through setYouTubeTitle, which fetches a title off the
 * UI thread and posts it back to the title view.
 */
package dli.app.wowbwow.extend;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dli.app.wowbwow.R;
import dli.log.RTILog;
import dli.ui.function.CommonFunction;

public class GoToImageButton extends LinearLayout {
	public ImageView mButtonImage;
	public TextView mButtonTitle;
	public TextView mButtonUri;
	private Context context;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public GoToImageButton(Context context, AttributeSet attrs, int defStyle,
			ImageView mButtonImage) {
		super(context, attrs, defStyle);
		this.mButtonImage = mButtonImage;
		this.context = context;
	}

	public GoToImageButton(Context context, ImageView mButtonImage) {
		super(context);
		this.mButtonImage = mButtonImage;
		this.context = context;
	}

	public GoToImageButton(Context context, AttributeSet attrs,
			ImageView mButtonImage) {
		super(context, attrs);
		this.mButtonImage = mButtonImage;
		this.context = context;
	}

	public GoToImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		this.context = context;
	}

	public GoToImageButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public GoToImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		mButtonImage = new ImageView(getContext());
		mButtonTitle = new TextView(getContext());
		mButtonUri = new TextView(getContext());

		mButtonTitle.setMaxEms(10);
		mButtonTitle.setEllipsize(TextUtils.TruncateAt.END);
		mButtonTitle.setMaxLines(2);
		mButtonTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonFunction
				.getXmlDef(context, R.dimen.goto_bt_title_text));
		mButtonTitle.setLineSpacing(3, 1);
		mButtonTitle.setTextColor(Color.BLACK);
		TextPaint tp = mButtonTitle.getPaint();
		tp.setFakeBoldText(true);
		// These padding values are raw pixels, not dp, so their visual size changes with screen
		// density.
		mButtonTitle.setPadding(20, 15, 25, 0);

		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0,-5,0,0);
		int deviceHeight=CommonFunction.getScreenHeightPx(getContext());
		// The image spans the full width and 3/10 of the screen height in pixels; on a screen 1920
		// px tall that is 576 px, and the max height of 2/5 is 768 px.
		LayoutParams pm=new LayoutParams(LayoutParams.MATCH_PARENT,deviceHeight*3/10);
		pm.setMargins(1, 1, 1, 1);
		mButtonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mButtonImage.setMaxHeight(deviceHeight*2/5);
		mButtonImage.setLayoutParams(pm);
		mButtonUri.setLayoutParams(params);
		mButtonUri.setPadding(20, 0, 25, 0);
		mButtonUri.setTextColor(Color.rgb(153,108,108));
		mButtonUri.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonFunction
				.getXmlDef(context, R.dimen.goto_bt_uri_text)); 
		
		setClickable(true);
		setFocusable(true);
		setOrientation(LinearLayout.VERTICAL);
		// The order of addView fixes the on-screen order: image, then title, then link.
		addView(mButtonImage);
		addView(mButtonTitle);
		addView(mButtonUri);
	}

	public void setImageResource(int resId) {
		mButtonImage.setImageResource(resId);
		mButtonImage.setBackgroundColor(Color.BLACK);
	}

	public void setTitle(CharSequence buttonText) {
		mButtonTitle.setText(buttonText);
	}
	public void setTitle(int resId) {
		mButtonTitle.setText(resId);
	}
	public void setUri(CharSequence uriText) {
		mButtonUri.setText(uriText);
	}
	
	/**
	 * 获取youtube视频的标题
	 * @param link
	 *            视频地址
	 */
	public void setYouTubeTitle(final String link) {
		// Each call starts its own thread, so with several fetches running, the title that stays
		// is from whichever fetch finishes last.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RTILog.e("mButtonTitle", "run");
				final CharSequence title = CommonFunction.getTitleQuietly(link);
				// 视图只能在UI线程更新
				post(new Runnable() {
					@Override
					public void run() {
						mButtonTitle.setText(title);
					}
				});
			}
		}).start();
	}

}
