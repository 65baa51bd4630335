/*
 * Shows one image from the "url" intent extra in a zoomable PhotoView, and lets the user save it
 * to the device. onCreate logs an ad click, then loads the image asynchronously through
 * ImageLoader. onLoadingComplete scales the bitmap to fit a 2048×2048 box before showing it. The
 * save button asks for confirmation, downloads the url again with BasicImageDownloader and writes
 * the result through CapturePhotoUtils. On success it reports an ad response through the op
 * delivered by setOperationData.
 */
package dli.app.wowbwow;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import dli.actor.ad.AdvertActor;
import dli.actor.ad.AdvertRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.BasicImageDownloader;
import dli.app.tool.CapturePhotoUtils;
import dli.app.tool.photoview.PhotoView;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

public class ShowOneImage extends BaseActivity implements IExcerpt{
    private PhotoView dragImageView;
    /**
     * window_width and window_height are the fixed 2048-pixel bounds used in onLoadingComplete,
     * not the screen size.
     */
    private int window_width;
    private int window_height;
    private IOperationData op;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private ImageView save;
    /**
     * bitmap holds the scaled copy that is displayed and gates the save button; og_bitmap keeps
     * the unscaled loaded image.
     */
    private Bitmap bitmap, og_bitmap;
    private ViewTreeObserver viewTreeObserver;
    private int state_height;
    private String title;
    private int ad_id;

    @Override
    public void onCreate() {
        setContentView(R.layout.show_one_image);
        // getExtras() must be present; ad_id is -1 when absent, and only a positive ad_id with a
        // title posts the click event.
        ad_id = getIntent().getExtras().getInt("ad_id", -1);
        title = getIntent().getExtras().getString("title");
        if(ad_id > 0 && title != null)
            WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_ad, R.string.ga_action_click, ad_id, title);
        RTILog.t("test", getIntent().getStringExtra("url"));
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // Fixed at 2048, so larger images are scaled down to at most 2048 pixels on each side.
        window_width = 2048;
        window_height = 2048;
        dragImageView = (PhotoView) findViewById(R.id.dragImg);
        dragImageView.enable();
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_bg)
                .showImageForEmptyUri(R.drawable.default_bg)
                .showImageOnFail(R.drawable.default_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.loadImage(getIntent().getStringExtra("url"), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageToast.makeNormal(getApplicationContext(), "載入失敗");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // scale the bitmap down so it fits within the maximum size
                // first, backup the original bitmap
                og_bitmap = loadedImage;
                int originalWidth = loadedImage.getWidth();
                int originalHeight = loadedImage.getHeight();

                // create a matrix for the manipulation
                Matrix matrix = new Matrix();

                // Example: 4096×1024 gives wRatio 0.5 and hRatio 2, so the multiplier is 0.5 and
                // the result is 2048×512. A 1000×800 image has both ratios above 1 and keeps a
                // multiplier of 1, so it is never enlarged.
                float wRatio = (float) window_width / originalWidth;
                float hRatio = (float) window_height / originalHeight;
                float ratioMultiplier = 1;

                if (wRatio > 1 && hRatio > 1) {
                    ratioMultiplier = 1;
                } else if (wRatio > hRatio) {
                    ratioMultiplier = hRatio;
                } else if (hRatio > wRatio) {
                    ratioMultiplier = wRatio;
                } else if (wRatio == hRatio) {
                    ratioMultiplier = wRatio;
                }

                // resize the bitmap
                matrix.postScale(ratioMultiplier, ratioMultiplier);
                // The last argument enables filtering, so the downscaled copy is smoothed rather
                // than sampled.
                Bitmap resized = Bitmap.createBitmap(loadedImage, 0, 0, originalWidth, originalHeight, matrix, true);
                bitmap = resized;
                dragImageView.setImageBitmap(resized);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        save = (ImageView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Nothing happens until onLoadingComplete has set bitmap, so saving is only
                // offered once the image has loaded.
                if(bitmap != null) {
                    MyDialog dialog = new MyDialog(ShowOneImage.this);
                    dialog.setMessage(getString(R.string.saveImage));
                    dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The url is downloaded again instead of saving the displayed bitmap,
                            // so the stored image is not the 2048-bounded copy.
                            new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener(){
                                @Override
                                public void onError(BasicImageDownloader.ImageError error) {
                                    ImageToast.makeNormal(getApplicationContext() , "儲存失敗");
                                }

                                @Override
                                public void onProgressChange(int percent) {
                                }

                                @Override
                                public void onComplete(Bitmap result) {
                                    CapturePhotoUtils.insertImageNoCompress(getContentResolver(), result, "Test", "YOOO");
                                    ImageToast.makeNormal(getApplicationContext() , getString(R.string.saveFinish));
                                    // Sent whenever ad_id is not -1, including 0, while the
                                    // analytics event below requires a positive id. This relies on
                                    // op having arrived through setOperationData.
                                    if(ad_id > -1){
                                        op.executeAction(new AdvertRequest(ad_id, AdvertActor.AD_OP_RESPONSE));
                                    }
                                    if(ad_id > 0 && title != null)
                                        WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_ad, R.string.ga_action_operation, ad_id, title);
                                }
                            }).download(getIntent().getStringExtra("url"), true);
                        }
                    });
                    dialog.setNegativeButton(getString(android.R.string.cancel), null);
                    dialog.show();
                }
            }
        });

        // Registers this activity so that setOperationData later supplies the op used for the ad
        // response.
        Singleton.addExcerpt(this,this);
    }

    @Override
    public void setOperationData(IOperationData op) {
        this.op = op;
    }
}
