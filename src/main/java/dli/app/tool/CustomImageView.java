/*
 * A compound view that inflates customimageview, which holds a still ImageView, a GifImageView and
 * a play icon, all hidden at first. Asking for either image view makes it visible and hides the
 * other, so only one shows at a time. Tapping the gif area toggles the animation. Size limits are
 * applied to both views so they match whichever is shown.
 */
package dli.app.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dli.mepub.controller.R;
import dli.ui.function.CommonFunction;
import dli.ui.gifimageview.GifImageView;

public class CustomImageView extends RelativeLayout {

    private ImageView imageView;
    private GifImageView gifView;
    private ImageView gifPlay;

    public CustomImageView(Context context) {
        super(context);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.customimageview, this);
        this.imageView = (ImageView) this
                .findViewById(R.id.image);
        imageView.setVisibility(View.GONE);
        gifView = (GifImageView) this.findViewById(R.id.gif);
        gifView.setVisibility(View.GONE);
        this.findViewById(R.id.giflayout).setOnClickListener(gifClick);
        gifPlay = (ImageView) this.findViewById(R.id.play);
        gifPlay.setVisibility(View.GONE);

    }

    /**
     * Stops a running animation or starts a stopped one.
     */
    private OnClickListener gifClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (gifView != null)
                if (gifView.isAnimating()) {
                    gifView.stopAnimation();

                } else {
                    gifView.startAnimation();
                }
        }
    };
    
    /**
     * When run, stops a playing animation and shows the play icon. It does nothing when no
     * animation is running.
     */
    private Runnable timer = new Runnable() {
         @Override
         public void run() {
             if (gifView != null && gifView.isAnimating()) {
                 gifView.stopAnimation();
                 gifPlay.setVisibility(View.VISIBLE);
             }
         }
     };
    

    public ImageView getImageView() {
        // The getter also switches visibility, so calling it hides the gif view.
        imageView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        return imageView;
    }

    /**
     * Also shows this container, which a caller may have hidden.
     */
    public void initVisible() {
        this.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
    }

    public GifImageView getGifView() {
        gifView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        return gifView;
    }

    public void setMaxHeight(int height) {
        imageView.setMaxHeight(height);
        gifView.setMaxHeight(height);
    }

    public void setMaxWidth(int width) {
        imageView.setMaxWidth(width);
        gifView.setMaxWidth(width);
    }

    /**
     * Sizing is delegated to CommonFunction and affects only the still image, not the gif view.
     */
    public void initImageViewSize(int imageWidth, int imageHeight) {
        CommonFunction.initImageViewSize(getContext(), imageView, imageWidth,
                imageHeight);
    }

    public void initCommentImageSize(int imageWidth, int imageHeight) {
        CommonFunction.initCommentImageViewSize(getContext(), imageView, imageWidth,
                imageHeight);
    }

    /**
     * Hides the still image but does not show the gif view. A caller uses getGifView for that.
     */
    public void setBytes(byte[] bytes) {
        imageView.setVisibility(View.GONE);
        gifView.setBytes(bytes);
    }
}
