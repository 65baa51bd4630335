/*
 * Composes a message card for a group: a title, content and at most one attachment, which is
 * either an image from the camera or gallery or a web link. It can also edit the title and content
 * of an existing card. onCreate reads the intent extras and wires the action bar, and the activity
 * registers itself with Singleton. Later setOperationData receives the operation object, turns on
 * cardListener and previews any card JSON passed in. Submit builds a MsgCardRequest for
 * op.executeAction, and cardListener's callbacks end the loading state, drive the upload dialog
 * and finish with result 112 (add) or 119 (edit). webLink, imageUri and cameraUri together hold
 * the attachment state; each preview method replaces the content of imageLayout, and resetExtra
 * clears both the preview and the state.
 */
package dli.app.wowbwow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.msg.MsgCardRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.cropper.Cropper;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.PreView;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Implementing IExcerpt lets Singleton.addExcerpt hand the IOperationData back through
 * setOperationData; until that happens op is null, and submitting or building a picture request
 * depends on it.
 */
public class CardAddActivity extends BaseActivity implements IExcerpt {

	private LinearLayout extraLayout;
	private LinearLayout img;
	private LinearLayout link;
	private LinearLayout imageLayout;
	private EditText editTitle;
	private EditText editContent;
	
	private CustomActionBar csActionBar;
	private TextView submit;
	private ProgressBar loading;
	/**
	 * Written only by canSubmit() and read straight after it in the submit handler, so it never
	 * holds a stale answer when it is checked.
	 */
	private boolean canSubmit;
	
	/**
	 * The link attachment; set when the link dialog is confirmed, or by an EditTextWatcher keyed
	 * "link", and cleared by showPreImage and resetExtra so a link and an image never coexist.
	 */
	private String webLink;
	/**
	 * The image that will be uploaded: either the cropper's output or, for a GIF picked from the
	 * gallery, the original content URI.
	 */
	private Uri imageUri;
	/**
	 * Set to the camera's target file before the capture intent starts, so onActivityResult knows
	 * which file to crop; any non-null value here also counts as unsaved work in isExit.
	 */
	private Uri cameraUri;
	
	/**
	 * Refreshed after every text change from CommonFunction.isHasEmoji().
	 */
	private boolean hasEmoji = false;
	private static final int TYPE_WEB = 2;
	/**
	 * CAMERA and PHOTO are the request codes passed to startActivityForResult and matched in
	 * onActivityResult.
	 */
	private static final int CAMERA = 101;
	public static final int PHOTO = 100;
	private IOperationData op;
	/**
	 * Group id from the extras (0 when absent); the upload callbacks compare their cid with it, so
	 * only this group's upload drives the dialog.
	 */
	private int gid;
	/**
	 * In edit mode the title and content are prefilled, the attachment bar is hidden, preview
	 * delete buttons are hidden, and submit sends request type 14 with the "mid" extra.
	 */
	private boolean isEdit;
	
    /**
     * Created in onCardImageUploadStart and set back to null in onCardImageUploadStop; it starts
     * non-cancelable and becomes cancelable in onResume.
     */
    private ProgressDialog imageUploadDialog;
    private boolean imageUploadFlag = false;
    /**
     * The card to preview, parsed from the "data" extra; stays null when the extras, the key or
     * valid JSON are missing.
     */
    private JSONObject cardData = null;
    
    /**
     * Display options for link and video thumbnails: default_thub is shown while loading, on
     * failure and for an empty URI, and results are cached in memory and on disk.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    
	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_add_card);
		
		try{
			// A missing bundle, a missing "data" key or malformed JSON all throw here and fall
			// through to cardData = null, which only disables the preview in setOperationData.
			cardData = new JSONObject(getIntent().getExtras().getString("data"));
			RTILog.t("cardData", cardData.toString());
		}catch(Exception e){
			cardData = null;
		}
		csActionBar = new CustomActionBar(CardAddActivity.this.getApplicationContext(), CardAddActivity.this);
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setCustomView(csActionBar.getView());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The toolbar back arrow follows the same rule as onBackPressed: confirm when isExit()
		// reports unsaved input, otherwise finish with the slide-right animation.
		csActionBar.getBackLayout().setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												if(isExit()){
													MyDialog isExit = new MyDialog(CardAddActivity.this);			
													isExit.setMessage(getString(R.string.card_add_exit_hint));
													isExit.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), dialogListener);
													isExit.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), dialogListener);
													isExit.show();	
												}else{
													finish();
													overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
												}
											}
										});
		csActionBar.setTitle(getString(R.string.card_add_label));
		csActionBar.setStr(getString(R.string.card_add_submit));
		submit = csActionBar.getStr();
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is closed first so the toast or dialog that follows is not hidden
				// behind it.
				CommonFunction.closeKB(CardAddActivity.this);
				// Recomputes the canSubmit field and shows the matching hint toast when the form
				// is incomplete.
				canSubmit();
				if(canSubmit){
					MsgCardRequest request = getMsgCardRequest();
					if(request == null){
						MyDialog dialog = new MyDialog(CardAddActivity.this);
						dialog.setMessage(getString(R.string.card_add_submit_hint));		
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}else{
						// The submit button stays disabled and dark grey until a cardListener
						// callback calls loadStop, which prevents double submission while a
						// request is in flight.
						op.executeAction(getMsgCardRequest());
						loadStart();
						submit.setEnabled(false);
						submit.setClickable(false);
						submit.setTextColor(Color.DKGRAY);
					}
				}
					
			}
		});
		
		// RGB_565 uses two bytes per pixel instead of four, which halves thumbnail memory;
		// EXACTLY_STRETCHED scales the image to fill the target view's size.
		options =  new  DisplayImageOptions.Builder()
		.showImageForEmptyUri( R.drawable.default_thub )
		.showImageOnFail( R.drawable.default_thub )
		.showImageOnLoading( R.drawable.default_thub )
		.cacheInMemory( true )
		.cacheOnDisk( true )
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig( Bitmap.Config.RGB_565)
		.build ();

		// Read before initUI because initUI branches on isEdit; Bundle.getInt and getBoolean give
		// 0 and false for missing keys.
		gid = getIntent().getExtras().getInt("gid");
		isEdit = getIntent().getExtras().getBoolean("isEdit");
		
		initUI();
		// Registration is what eventually triggers setOperationData; the preview and listener
		// setup wait for that call.
		Singleton.addExcerpt(this, this);
	}

	@Override
	public void onBackPressed() {
		if(isExit()){
			MyDialog isExit = new MyDialog(CardAddActivity.this);			
			isExit.setMessage(getString(R.string.card_add_exit_hint));
			isExit.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), dialogListener);
			isExit.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), dialogListener);
			isExit.show();	
		}else{
			super.onBackPressed();
		}
	}
	
	private void initUI(){
		editTitle = (EditText) findViewById(R.id.cardTitle);
		// These watchers use the keys "title" and "content", which onTextChanged ignores, so their
		// only effect is refreshing hasEmoji.
		editTitle.addTextChangedListener(new EditTextWatcher("title", editTitle));
		editContent = (EditText) findViewById(R.id.cardContent);
		editContent.addTextChangedListener(new EditTextWatcher("content", editContent));
		
		extraLayout = (LinearLayout) findViewById(R.id.extra);
		img = (LinearLayout) findViewById(R.id.extraImage);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no attachment yet the camera/album chooser opens at once; otherwise the
				// user must confirm that the current attachment will be replaced.
				if(webLink == null && imageUri == null && cameraUri == null){
					createImageDialog();
				}else{
					MyDialog dialog = new MyDialog(CardAddActivity.this);
					dialog.setMessage(getString(R.string.card_add_change_hint1));
					
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							createImageDialog();			
						}
					});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		
		link = (LinearLayout) findViewById(R.id.extraLink);
		link.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same replace-confirmation pattern as the image button, but it leads to the
				// link-entry dialog.
				if(imageUri == null && cameraUri == null && webLink == null ){
					typeLink(TYPE_WEB);
				}else{
					MyDialog dialog = new MyDialog(CardAddActivity.this);
					dialog.setMessage(getString(R.string.card_add_change_hint1));
					
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							typeLink(TYPE_WEB);
						}
					});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		
		imageLayout = (LinearLayout) findViewById(R.id.imageDisPlay);
		
		// Edit mode prefills from the "title" and "content" extras and hides extraLayout, so no
		// new attachment can be picked while editing.
		if(isEdit){			
			editTitle.setText(getIntent().getExtras().getString("title"));
			editContent.setText(getIntent().getExtras().getString("content"));
			extraLayout.setVisibility(View.GONE);
		}
		
		loading = (ProgressBar)findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		updateListeners(false);
	}
	
	/**
	 * Wraps both directions of Singleton listener registration so onPause, onResume and
	 * setOperationData use a single path.
	 */
	private void updateListeners(boolean turnOn) {
		if ( turnOn ) {
			Singleton.addListener(this, cardListener);
		} else {
			Singleton.removeListener(this, cardListener);
		}
	}   

	@Override
	protected void onResume() {
		super.onResume();
		updateListeners(true);
		// The stop event may have been missed while paused, so the dialog can be dismissed by
		// the user from here on.
		if (imageUploadDialog != null) {
			imageUploadDialog.setCancelable(true);
		}
	}

    /**
     * Callbacks from the card operations; each is matched to this screen either by comparing cid
     * with gid or by being a request result.
     */
    private MsgWallData.MsgWallListener cardListener = new MsgWallData.MsgWallListener() {
    	@Override
        public void onCardImageUploadStart( int cid ) {
    		if(cid == gid){
    			imageUploadFlag = true;
                // A new dialog is built for each upload start; it cannot be cancelled so the user
                // cannot leave mid-upload, and onResume relaxes that.
                imageUploadDialog = new ProgressDialog(CardAddActivity.this);
                imageUploadDialog.setMessage(getString(R.string.card_add_uploading));
                imageUploadDialog.setIndeterminate(true);
                imageUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                imageUploadDialog.setCancelable(false);	
                imageUploadDialog.show();
    		}
        }
    	
    	@Override
        public void onCardImageUploadProgress( int cid , int progress , int total ) {
    		if(cid == gid){
    			// A progress event with total 0 or before any dialog exists is ignored. The first
    			// event with a new total switches to determinate mode: for total 2048 and progress
    			// 512 the bar shows one quarter.
    			if ( total > 0 && imageUploadDialog != null ) {
                    if ( imageUploadDialog.getMax() != total ) {
                    	imageUploadDialog.setIndeterminate(false);
                    	imageUploadDialog.setMax( total );
                    }
                    imageUploadDialog.setProgress( progress );
                }
    		}
        }
    	
    	@Override
        public void onCardImageUploadStop( int cid , boolean success ) {
        	if(cid == gid){
                // The dialog is dismissed and dropped even on failure; only success shows a toast.
                imageUploadFlag = false;
                if ( imageUploadDialog != null ) {
                	imageUploadDialog.dismiss();
                }
                imageUploadDialog = null;
                if ( success ) {
                	ImageToast.makeNormal(getApplicationContext(), R.string.upload_success);
                }
        	}
        }
    	
        @Override
        public void onNetError( String msg ) {
        	// Network and server errors both call loadStop, which re-enables submit so the user
        	// can retry, and then show the message.
        	loadStop();
        	ImageToast.makeNormal(getApplicationContext(), msg);
        }
        
        @Override
        public void onError( String msg ) {
        	loadStop();
        	ImageToast.makeNormal(getApplicationContext(), msg);
        }
        
        @Override
        public void onCardAdd() {
        	// Result code 112 tells the caller that a card was added; the caller's meaning for it
        	// is outside this activity.
        	loadStop();
        	ImageToast.makeNormal(getApplicationContext(), CardAddActivity.this.getString(R.string.card_add_success_hint));
        	CardAddActivity.this.setResult(112);
        	finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        
        @Override
        public void onCardEdit() {
        	loadStop();
        	// Submit is disabled before finishing so it cannot be tapped again during the exit
        	// animation; the caller receives result 119.
        	if(submit != null){
    			submit.setEnabled(false);
    			submit.setClickable(false);
        	}
        	ImageToast.makeNormal(getApplicationContext(),  CardAddActivity.this.getString(R.string.card_edited_hint));
        	CardAddActivity.this.setResult(119);
        	finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    };
    
	@Override
	public void setOperationData(IOperationData opData) {
		op = opData;
		updateListeners( true );
		
		//check preview
		if(cardData != null){
			// A non-empty goto_uri gets a web preview. Otherwise data.uri wins over data.videoUri,
			// and types 200 to 202 get a video preview. Example:
			// {"type":201,"data":{"videoUri":"v"}} leads to preVedioView("v"). These previews only
			// render; none of them sets webLink or imageUri.
			if(cardData.optString("goto_uri").length() > 0){
				preWebView(cardData.optString("goto_uri"));				
			}else{
				JSONObject data = cardData.optJSONObject("data");
				String path = null;
				if(data != null){
					if(data.has("uri") && data.optString("uri").length() > 0)
						path = data.optString("uri");
					else if(data.has("videoUri") && data.optString("videoUri").length() > 0)
						path = data.optString("videoUri");
					
					int type = cardData.optInt("type");
					
					if(path != null && path.length() > 0)
						switch (type) {
						case 200:
						case 201:
						case 202:
							preVedioView(path);
							break;
	
						default:
							showPreImage(Uri.parse(path));
							break;
						}
				}
			}
		}
	}
	
	/**
	 * Null checks matter because callbacks can arrive before or after the views exist.
	 */
	private void loadStart(){
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Undoes loadStart and restores the submit button that the submit handler disabled and greyed.
	 */
	private void loadStop(){
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		if(submit != null){
			submit.setEnabled(true);
			submit.setClickable(true);
			submit.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Shared by the exit dialogs for positive and negative buttons; positive finishes with
	 * RESULT_CANCELED, negative matches no case, and the neutral case returns RESULT_OK.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				dialog.dismiss();
				break;
			}
			case DialogInterface.BUTTON_NEUTRAL:
			{
				setResult(Activity.RESULT_OK);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				dialog.dismiss();
				break;
			}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// A successful capture goes to the cropper with the file recorded in cameraUri; a
		// cancelled capture calls resetExtra, which also drops any earlier attachment.
		if(requestCode == CAMERA && resultCode == RESULT_OK){
			beginCrop(cameraUri);
		}else if(requestCode == CAMERA && resultCode != RESULT_OK){
			resetExtra();
		}else if(requestCode == PHOTO && result != null){
			try {
				String path = CommonFunction.getPath(getApplicationContext(),result.getData());	
				if(path != null && path.endsWith(".gif")){
					imageUri = result.getData();
                    showPreImage(Uri.parse(path));
                    return;
				}else{
					beginCrop(result.getData());
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}else if (requestCode == 6709) {
			// This branch reads its data through Cropper.getOutput and Cropper.getError: a
			// successful result becomes the attachment and is previewed, and result code 404 shows
			// the cropper's error message.
			if (resultCode == Activity.RESULT_OK) {
				imageUri = Cropper.getOutput(result);
				showPreImage(imageUri);
			} else if (resultCode == 404) {
				Toast.makeText(this, Cropper.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	private void beginCrop(Uri source) {
	    // The system time in the name gives each crop its own cache file, e.g.
	    // card_add_cropImage<millis>.png, so earlier outputs are never overwritten.
	    Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "card_add_cropImage" + System.currentTimeMillis() + ".png" ));
	    new Cropper(source).output(outputUri).start(this);
	}
	
	/**
	 * Clears webLink so the image becomes the only attachment; callers set imageUri themselves.
	 * Edit mode loads through Fresco with auto-rotation and a 1024x1024 resize cap, while add mode
	 * loads the local file through Universal Image Loader.
	 */
	private void showPreImage(Uri uri){
		webLink = null;
	
		try {
			PreView pre = new PreView(CardAddActivity.this);
			final View root = pre.getView();
            if(isEdit){
            	root.findViewById(R.id.extraDel).setVisibility(View.GONE);
            }else{
            	root.findViewById(R.id.extraDel).setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					resetExtra();
    				}
    			});
            }
			
			ImageView imageView = pre.getExtraImageView();
			final SimpleDraweeView draweeView = pre.getDraweeView();
			if(isEdit){
				GenericDraweeHierarchy h = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(null)
                .setPlaceholderImage(getResources().getDrawable(R.drawable.default_bg))
                .build();
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setAutoRotateEnabled(true)
                        .setResizeOptions(new ResizeOptions(1024, 1024))
                        .build();
				final DraweeController imageController = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                			.setImageRequest(request)
                			.setTapToRetryEnabled(true)
                			).setControllerListener(new BaseControllerListener<ImageInfo>(){
                				@Override
                				public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                					super.onFinalImageSet(id, imageInfo, animatable);
                					// stretch the image to the screen width, keeping its aspect ratio
                					int screen_w = CommonFunction.getScreenWidthPx(getApplicationContext());
                					final ViewGroup.LayoutParams pa = draweeView.getLayoutParams();
                					final int image_w = imageInfo.getWidth();
                					// Example: screen 1080 px and image 540x720 give scale 2.0, so
                					// the view becomes 1080x1440.
                					final float scale = (float)screen_w / (float) image_w;
                					
                					pa.width = screen_w;
                					pa.height = (int) (imageInfo.getHeight() * scale);
                					
                					draweeView.setLayoutParams(pa);
                				}
                			}
                		)
                			.build();
                draweeView.setHierarchy(h);
                draweeView.setController(imageController);
                draweeView.setVisibility(View.VISIBLE);
                
			}else{
				imageLoader.displayImage("file:///"+uri.getPath(), imageView);
				imageView.setVisibility(View.VISIBLE);
			}
			// The link row of the shared preview layout is hidden because this preview shows an
			// image.
			root.findViewById(R.id.extraLink).setVisibility(View.GONE);

			// Only one preview is kept at a time: the old one is removed before the new root is
			// added.
			if(imageLayout.getChildCount() > 0 )
				imageLayout.removeAllViews();
			
			imageLayout.addView(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * inSampleSize 2 halves each dimension, e.g. a 4000x3000 stream decodes to 2000x1500, a
	 * quarter of the pixels.
	 */
	public static Bitmap readBitMap(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inSampleSize = 2;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * True when any input would be lost: a non-empty title or content, or any attachment field.
	 */
	private boolean isExit(){
		return editTitle.getText().length() > 0 || editContent.getText().length() > 0 ||
				imageUri != null || cameraUri != null || webLink != null; 
	}
	
	/**
	 * The title is trimmed but the content is sent as typed. Edit mode builds a type-14 request
	 * for the "mid" extra. Add mode uses type "picture" when imageUri is set, otherwise "link"
	 * when webLink is set, otherwise null, and attaches the image file (which needs op for the
	 * user id) or the link.
	 */
	private MsgCardRequest getMsgCardRequest(){
		String title = editTitle.getText().toString().trim();
		String content = editContent.getText().toString();
		if(isEdit){
			
			MsgCardRequest request = new MsgCardRequest(14 , getIntent().getExtras().getInt("mid") , title, content);
			return request;
		}else{

			String type = null;
			if(imageUri != null)
				type = "picture";
			else if(webLink != null)
				type = "link";
			
			MsgCardRequest request = new MsgCardRequest( gid, title, content , type);
			if(imageUri != null && type.equals("picture")){
				request.setFile(CommonFunction.GetImageFile(getApplicationContext(), DrupalUserData.getData(op).getUid(), imageUri));
			}
			else if(webLink != null && type.equals("link")){
				request.setLink(webLink);
			}
			return request;
		}
		
	}
	
	/**
	 * Shows an input dialog for a URL; on confirmation it rejects empty input and emoji, and
	 * otherwise normalises the URL and makes it the attachment.
	 */
	private void typeLink(final int TYPE){
		MyDialog editDialog = new MyDialog(CardAddActivity.this);
		
		editDialog.setTitle(getString(R.string.card_link_dialog_title));
		
		final EditText  editText = new EditText(CardAddActivity.this);
		
		editDialog.setView(editText);
		
		editText.addTextChangedListener(new EditTextWatcher("dialog", editText));
		
		editDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//close keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editText.getWindowToken(), 2);
				CommonFunction.closeKB(CardAddActivity.this);
				if(editText.getText().toString().trim().length() > 0){
					CommonFunction.filterEmoji(editText.getText().toString().trim());
					boolean emoji = CommonFunction.isHasEmoji();
        			if(!emoji){
        				String webUri = editText.getText().toString().trim().replace(" ", "");
        				
        				if (!webUri.startsWith("http://") && !webUri.startsWith("https://"))
        					webUri = "http://" + webUri;
        				
    					webLink = webUri;
    					imageUri = null;
    					preWebView(webLink);
        			}else{
        				MyDialog dialog = new MyDialog(CardAddActivity.this);
						dialog.setMessage(getString(R.string.create_title_id) + "  " + getString(R.string.hasEmoji) + " !");		
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CommonFunction.closeKB(CardAddActivity.this);
								dialog.dismiss();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
        			}
				}else{
					ImageToast.makeNormal(getApplicationContext(), R.string.edit_identity_empty);
				}
				
			}
		});
		editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				CommonFunction.closeKB(CardAddActivity.this);
				arg0.dismiss();
			}
		});
		editDialog.show();
		// Whitening the dialog buttons is best-effort; any exception from the cast or lookup is
		// ignored.
		try{
			Button b1 = (Button) editDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b1.setBackgroundColor(0xffffffff);
	        Button b2 = (Button) editDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	        b2.setBackgroundColor(0xffffffff);
		}catch(Exception e){}
	}

	private void preVedioView(final String linkPath){
		
		String[] uri_splite = linkPath.split("/");
		boolean isYoutube = false;
		for(int i = 0; i < uri_splite.length; i++){
			if(uri_splite[i].equals("youtube") || uri_splite[i].equals("youtu.be")){
				isYoutube = true;
				break;
			}
		}
		
		if(isYoutube){
			PreView preView = new PreView(CardAddActivity.this);
			View root = preView.getView();
			
			TextView title = (TextView) root.findViewById(R.id.extraLinkTitle);
			if(isEdit){
				root.findViewById(R.id.extraDel).setVisibility(View.GONE);
			}else{
				root.findViewById(R.id.extraDel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						resetExtra();
					}
				});
			}
			// The YouTube thumbnail URL comes from CommonFunction, and the title is fetched off
			// the main thread.
			String path = CommonFunction.getImageUrlQuietly(linkPath);
			final TitleHandler handler = new TitleHandler(title, null);
	        // The fetch runs on a worker thread and posts its result through the TitleHandler
	        // created on this thread; the handler has no image view, so only the title changes.
	        // Failures are swallowed and leave the layout's default title.
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	String title = CommonFunction.getTitleQuietly(linkPath);
	                    Message msg = new Message();
	                    Bundle data = new Bundle();
	                    data.putString("title", title);
	                    msg.setData(data);
	                    handler.sendMessage(msg);
	                } catch (Exception e) {
	                }
	            }
	        }).start();
			((TextView)root.findViewById(R.id.extraLinkUrl)).setText(linkPath);
			ImageView extraLinkImage = (ImageView) root.findViewById(R.id.extraLinkImage);
	        imageLoader.displayImage(path, extraLinkImage, options);
			// Tapping the preview opens the link with ACTION_VIEW through ShowVideoListener.
			root.findViewById(R.id.extraLink).setOnClickListener(new ShowVideoListener(linkPath));
			root.findViewById(R.id.extraLink).setVisibility(View.VISIBLE);

			if(imageLayout.getChildCount() > 0 ){
				imageLayout.removeAllViews();
			}
			imageLayout.addView(root);
		}else{
			PreView preView = new PreView(CardAddActivity.this);
			View root = preView.getView();
			
			TextView title = (TextView) root.findViewById(R.id.extraLinkTitle);
			if(isEdit){
				root.findViewById(R.id.extraDel).setVisibility(View.GONE);
			}else{
				root.findViewById(R.id.extraDel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						resetExtra();
					}
				});
			}
			// Other video links take their title from the HTML page's <title>, fetched by Jsoup on
			// a worker thread, and show a fixed drawable as the thumbnail.
			final TitleHandler handler = new TitleHandler(title, null);
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    Document doc = Jsoup.connect(linkPath).get();
	                    String title = doc.title();
	                    Message msg = new Message();
	                    Bundle data = new Bundle();
	                    data.putString("title", title);
	                    msg.setData(data);
	                    handler.sendMessage(msg);
	                } catch (Exception e) {
	                	
	                }
	            }
	        }).start();
			((TextView)root.findViewById(R.id.extraLinkUrl)).setText(linkPath);
			ImageView extraLinkImage = (ImageView) root.findViewById(R.id.extraLinkImage);
	        imageLoader.displayImage("drawable://2130837788", extraLinkImage, options);
			root.findViewById(R.id.extraLink).setOnClickListener(new ShowVideoListener(linkPath));
			root.findViewById(R.id.extraLink).setVisibility(View.VISIBLE);

			if(imageLayout.getChildCount() > 0 ){
				imageLayout.removeAllViews();
			}
			imageLayout.addView(root);
		}
	
	}
	
	/**
	 * Previews a web link: the page title and the content of a meta tag whose property ends with
	 * "og:image" are fetched on a worker thread and delivered through TitleHandler. The handler
	 * also gets the image view, so the og:image replaces the placeholder drawable set below.
	 */
	private void preWebView(final String linkPath){
		CommonFunction.closeKB(CardAddActivity.this);
		PreView preView = new PreView(CardAddActivity.this);
		View root = preView.getView();
		
		TextView title = (TextView) root.findViewById(R.id.extraLinkTitle);
		ImageView image = (ImageView) root.findViewById(R.id.extraLinkImage);
		final TitleHandler handler = new TitleHandler(title, image);
		if(isEdit){
			root.findViewById(R.id.extraDel).setVisibility(View.GONE);
		}else{
			root.findViewById(R.id.extraDel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resetExtra();
				}
			});
		}
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(linkPath).get();
                    RTILog.t("doc", doc.toString());
                	Elements image = null;
                    try{
                    	RTILog.t( TAG + "parse-3" , doc.select("meta[property$=og:image]").toString());
                    	// The selector failing is tolerated separately so a page without a usable
                    	// image still delivers its title.
                    	image = doc.select("meta[property$=og:image]");
                    }catch(Exception e){}
                    String title = doc.title();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("title", title);
                    if(image != null){
                    	data.putString("image", image.attr("content"));
                    	RTILog.t("image" , image.attr("content"));
                    }
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                	
                }
            }
        }).start();
		((TextView)root.findViewById(R.id.extraLinkUrl)).setText(linkPath);
		ImageView extraLinkImage = (ImageView) root.findViewById(R.id.extraLinkImage);
		imageLoader.displayImage("drawable://2130837704", extraLinkImage, options);
		// Tapping a web preview opens GoToActivity with the URL instead of an external viewer.
		root.findViewById(R.id.extraLink).setOnClickListener(new ShowGotoListener(linkPath));
		root.findViewById(R.id.extraLink).setVisibility(View.VISIBLE);

		if(imageLayout.getChildCount() > 0 ){
			imageLayout.removeAllViews();
		}
		imageLayout.addView(root);
	}

    /**
     * Opens the in-app GoToActivity for a fixed URL, passed as the "gotoUri" extra.
     */
    class ShowGotoListener implements View.OnClickListener {
		private String gotoUri;

		ShowGotoListener(String path) {
			gotoUri = path;
		}

		@Override
		public void onClick(View v) {
			gotoActivity();
		}

		private void gotoActivity() {
			Intent gotoIntent = new Intent(CardAddActivity.this, GoToActivity.class);
			gotoIntent.putExtra("gotoUri", gotoUri);
			startActivity(gotoIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	/**
	 * Opens a URL through ACTION_VIEW; an empty path shows a "link not available" toast, and a
	 * device with no app able to handle the intent gets a toast instead of a crash.
	 */
	class ShowVideoListener implements View.OnClickListener{

		private String path;
		ShowVideoListener(String path){
			this.path = path;
		}
		@Override
		public void onClick(View v) {
			try{
				if(path.equals("")){
					ImageToast.makeNormal(CardAddActivity.this.getApplicationContext(), R.string.linkNotAvailable);
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW);    
					Uri name = Uri.parse(path);        
					intent.setData(name);    
					startActivity(intent);
				}
			}catch(ActivityNotFoundException e){
				ImageToast.makeNormal(CardAddActivity.this.getApplicationContext(),"找不到影片播放器");
			}
		}
		
	}
	
	/**
	 * Shows a custom chooser dialog: camera records the target file in cameraUri and then launches
	 * capture with EXTRA_OUTPUT, and album launches ACTION_GET_CONTENT for images. Both close the
	 * dialog, and the results come back in onActivityResult.
	 */
	private void createImageDialog(){
		final Dialog dialog = new Dialog(CardAddActivity.this);
		View customV = LayoutInflater.from(CardAddActivity.this).inflate(R.layout.dialog_card_add_camera_option, null);
		final float ratio = 0;
		customV.setMinimumWidth((int)(CommonFunction.getScreenWidthPx(getApplicationContext())*ratio));
		
		TextView camera = (TextView) customV.findViewById(R.id.camera);
		TextView album = (TextView) customV.findViewById(R.id.album);
		camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// The photo is named after the current time in milliseconds at the root of
				// external storage; cameraUri must be set before startActivityForResult because
				// onActivityResult reads it.
				File image = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
				
				cameraUri = Uri.fromFile(image);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(cameraIntent, CAMERA);
				dialog.dismiss();
			}
		});
		
		album.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTO);
				dialog.dismiss();
			}
		});
		
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(customV);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		float dimAmount = 0f;
		lp.dimAmount = dimAmount; // 改变其透明度
		// Example: a 1080 px wide screen gives a 972 px dialog.
		int width = (int) (CommonFunction.getScreenWidthPx(getApplicationContext()) * 0.9f);
		lp.width = width; // 改变其宽度

		dialog.getWindow().setAttributes(lp);
		dialog.show();
	} 
	
	/**
	 * Reacts to typing in a given field. Only the key "link" writes state, copying the text into
	 * webLink; every key, including "title", "content" and "dialog", refreshes hasEmoji after each
	 * change.
	 */
	private class EditTextWatcher implements TextWatcher {

		private String key;
		private EditText et;
		
		public EditTextWatcher(String key) { 
			this.key = key;
		}

		public EditTextWatcher(String key, EditText extra) {
			this.key = key;
			this.et = extra;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				if(key.equals("film")){
				}else if(key.equals("link")){
					webLink = s.toString();
				}
			}catch(Exception e){}
		}
		
		public void afterTextChanged(Editable s) {
			s.toString().replaceAll(" ", "");
			CommonFunction.filterEmoji(s.toString());
			hasEmoji = CommonFunction.isHasEmoji();
		}

	}
	
	/**
	 * Submission needs a non-blank title plus non-blank content, an image or a link. For example,
	 * title "Hi" with empty content and an image passes. A blank title shows hint 1. When the
	 * title is present but nothing else qualifies, imageUri is necessarily null, so hint 2 is
	 * shown. In edit mode no attachment is set, so the content must be non-blank.
	 */
	private void canSubmit(){
		int title = editTitle.getText().toString().trim().length();
		int content = editContent.getText().toString().trim().length();

		if((title > 0 && content > 0) || (title > 0 && imageUri != null)
				|| (title > 0 && webLink != null)){
			canSubmit = true;
		}else{
			if(title <= 0){
				ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_add_hint_1));
			}else if((content < 0 ) || (imageUri == null) || webLink == null){
				ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_add_hint_2));
			}
			canSubmit = false;
		}
	}
	
	/**
	 * Removes the preview and clears all three attachment fields, so isExit and canSubmit no
	 * longer see an attachment.
	 */
	private void resetExtra(){
		if(imageLayout.getChildCount() > 0)
			imageLayout.removeAllViews();
		webLink = null;
		imageUri = null;
		cameraUri = null;
	}
	
	/**
	 * Static so it holds no reference to the activity; the title view is weakly referenced so a
	 * late worker-thread result cannot keep it alive, while the optional image view is held
	 * strongly.
	 */
	static class TitleHandler extends Handler {
    	private WeakReference<TextView> titleView;
    	private ImageView imageView;
    	private DisplayImageOptions options;
        public TitleHandler(TextView titleView,ImageView imageView) { 
        	this.titleView = new WeakReference<>(titleView);
        	this.imageView = imageView;
        	// ic_link is shown while loading, on failure and for an empty URI, so a link preview
        	// falls back to a link icon.
        	options =  new  DisplayImageOptions.Builder()
    		.showImageForEmptyUri( R.drawable.ic_link )
    		.showImageOnFail( R.drawable.ic_link )
    		.showImageOnLoading( R.drawable.ic_link )
    		.cacheInMemory( true )
    		.cacheOnDisk( true )
    		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
    		.bitmapConfig( Bitmap.Config.RGB_565)
    		.build ();
        }
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String s = data.getString("title");
            // If the title view has already been collected, get() returns null and the title
            // is skipped.
            TextView tv = titleView.get();
            if (tv != null) {
            	tv.setText(s);
            }
            
            // Only preWebView supplies "image", and it also passes an image view; the video
            // previews pass neither, so this step is skipped for them.
            String imagePath = data.getString("image");
            if(imagePath != null && imageView != null){
            	ImageLoader.getInstance().displayImage(imagePath,imageView,options);
            }
     }
    }
}
