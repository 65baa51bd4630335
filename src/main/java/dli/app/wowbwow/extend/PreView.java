/*
 * Custom RelativeLayout that inflates the preview layout and exposes its plain ImageView, its
 * Fresco SimpleDraweeView and its root view through getters.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import dli.app.wowbwow.R;

public class PreView extends RelativeLayout {
	private RelativeLayout rootView;
	private Context context;
	private ImageView image;
	private SimpleDraweeView image2;

	public PreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public PreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PreView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Every constructor calls this after storing the context. The tree is inflated with a null
	 * parent and never added to this layout, so callers must place getView() themselves.
	 */
	public void init() {
		rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.preview, null);
		this.image = (ImageView) rootView.findViewById(R.id.extraImage);
		this.image2 = (SimpleDraweeView) rootView.findViewById(R.id.extraImage2);
	}

	public ImageView getExtraImageView() {
		return image;
	}

	public SimpleDraweeView getDraweeView() {
		return image2;
	}

	public View getView() {
		return rootView;
	}
}
