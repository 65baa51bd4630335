/*
 * Shows one wall card in full, with its media, signature badge, like and favorite controls and a
 * paged comment list, and sends the user's actions on the card and its comments as requests
 * through the operation object. onCreate only reads the intent extras and sets up swipe refresh.
 * setOperationData then stores the operation object, registers the two listeners, resolves the
 * card from one of three MsgWallData lists by the "pos" extra, and calls initUnit, initPopupWindow
 * and initView in that order. Requests go out through op.executeAction, and their outcomes come
 * back through cardListener and communityListener, which reload the comment adapter or call
 * initView again. initView re-reads the card from the shared list on each call, and result codes
 * such as 114 and 120 tell the launching screen that the card, its comments or the follow state
 * changed.
 */
package dli.app.wowbwow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import dli.actor.ad.AdvertActor;
import dli.actor.ad.AdvertRequest;
import dli.actor.bonus.TaskRequest;
import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.actor.msg.MsgCardRequest;
import dli.actor.msg.MsgRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.AdTaskActivity;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.CustomImageView;
import dli.app.tool.cropper.Cropper;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.CommentListAdapter;
import dli.app.wowbwow.adapter.PopupWindowAdapter;
import dli.app.wowbwow.extend.CustomImageLoadingListener;
import dli.app.wowbwow.extend.GoToImageButton;
import dli.app.wowbwow.extend.MyDialog;
import dli.app.wowbwow.extend.WowbWowFunction;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.MsgWallData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;
import dli.ui.gifimageview.GifDataDownloader;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all screen state in fields shared by the anonymous listeners and inner classes below; most
 * view fields are filled once in initUnit and read again on each initView pass, so initUnit has to
 * run before anything touches the views.
 */
public class CardDetailActivity extends BaseActivity implements IExcerpt {
	/**
	 * Together with fromPopular, picks the list getCardData reads: the favorite (filter) list wins
	 * over the popular list, and the plain message list is used when both are false.
	 */
	private boolean fromFavorite = false;
	private boolean fromPopular = false;
	/**
	 * Comes from the "isManager" extra; it unlocks disabling other people's cards and comments,
	 * sticky toggling and recovering deleted comments.
	 */
	private boolean isManager = false;
	/**
	 * Set in setOperationData from whether the card JSON has an "ad_id" key; an ad card hides the
	 * head row, gets only the copy item in its option menu and reports goto clicks through
	 * AdvertRequest.
	 */
	private boolean isAD = false;
	private ListView commentList;
	private CommentListAdapter commentAdapter;
	private LinearLayout likeLayout;
	private LinearLayout favoriteLayout;
	private TextView like;
	private TextView favorite;
	private ImageView likeImage;
	private ImageView favoriteImage;
	private TextView groupFollow;
	/**
	 * The card JSON last resolved by getCardData; it is null when the chosen list has no object at
	 * position, in which case setOperationData closes the screen.
	 */
	private JSONObject cardData;
	/**
	 * Index into whichever list getCardData reads, taken from the "pos" extra with 0 as default.
	 */
	private int position;
	private ImageView to;
	private TextView someone;
	private RelativeLayout head;
	private AnimatorSet likeAnimatorSet;
	private AnimatorSet favoriteAnimatorSet;
	private TextView adText;
	private ImageView cardState;
	private TextView likeCount;
	private TextView commentCount;
	private CustomActionBar csActionBar;
	private boolean sortFirstSelect = true;
	private EditText commentEdit;
	private TextView commentSubmit;
	/**
	 * When true, the first comment callback that brings more than one comment scrolls the list to
	 * the top and then clears this, so the jump happens once.
	 */
	private boolean clickComment = false;
	private ImageView commentAddImage;
	/**
	 * Image to attach to the next comment; set from the album picker or the cropper and cleared by
	 * getCommentRequest once it has been put in a request.
	 */
	private Uri imageUri;
	private ListPopupWindow cardOption;
	private PopupWindowAdapter optionAdapter;
	/**
	 * Sort order sent as the last argument of each comment-page request from getMsgCardRequest; no
	 * method here assigns it, so each request carries 0.
	 */
	private int sort = 0;
    /**
     * Group id from the "gid" extra, reused for the see-more link, the edit intent and the sticky
     * and unsticky requests.
     */
    private int gid = 0;
    /**
     * Makes the ad click analytics event fire once per screen instance, even though initView runs
     * again after every update.
     */
    private boolean isAleardySendGAEvent = false;
    /**
     * Asks the next comment-list callback to scroll to the last row; it is set after a comment is
     * added or recovered and when a child screen returns result 111, then cleared once used.
     */
    private boolean isBottomSelect = false;
    private IOperationData op;
    
	private ProgressBar loadmore_load;
	/**
	 * Media address taken from the card data in initView; that method also rewrites it (thumbnail
	 * suffix, video thumbnail address, award image), so after a pass it may not hold the raw uri.
	 */
	private String path;
	private boolean isFavorite, isLike;
	private TextView msgDate, msgTitle, msgType, msgDetail, msgChanged,msgGoToTitle,msgGoToUrl;	
	private View msgGoTo;
	private LinearLayout msgParent,extraLayout;
	private ImageView questionnaireButton;
	private ImageView msgGoToImg;	
	private GoToImageButton mImageButton;
	private RelativeLayout commentListLayout;
	private LinearLayout commentLayout;
	private View commentDiv;
	private View msgSend;
	private ImageView msgOralStatus;
	private View awardView;
	private ImageView awardbg,awardImage;
	private TextView awardThisScore,awardTotalScore;
	private TextView msgSap;
	
	private ImageView gifPlay;
	private SimpleDraweeView img_thub2;
	private CustomImageView img_thub;
	private ProgressBar imgLoading;
	private ImageView youtube_thub, img_video_play;
	/**
	 * Default loader options built in onCreate: default_thub as the picture while loading, for an
	 * empty address and on failure, with memory and disk cache and RGB_565 bitmaps.
	 */
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * 1 when the card's data has comment_enable set to 1, which shows the comment area and lets
	 * comment pages load; 0 hides the whole comment area.
	 */
	private int showComment;
	/**
	 * Request codes for the album picker and the camera; onActivityResult also handles 6709 as the
	 * cropper's result.
	 */
	public static final int PHOTO = 100;
	private static final int CAMERA = 101;
	private Uri cameraUri;
	/**
	 * Local action codes passed from the option popup and the comment dialog to
	 * createConfirmDialog, which maps them to the numeric request types sent to the server.
	 */
	private final int ACTION_CARD_DEL = 102;
	private final int ACTION_COMMENT_DEL = 103;
	private final int ACTION_COMMENT_SUCK = 104;
	private final int ACTION_CARD_SUCK = 105;
	private final int ACTION_CARD_DISABLE = 106;
	private final int ACTION_COMMENT_DISABLE = 107;
	/**
	 * Guards load-more paging: while true, reaching the bottom of the list requests nothing. The
	 * scroll listener sets it as soon as a page is requested; onCommentProgress and swipe refresh
	 * clear it, onCommentLoaded sets it.
	 */
	private boolean scrollbottomFlag = true;
	private int[] sortArray = new int[] { R.string.sort_1, R.string.sort_2 };
	private View sortDiv;
    private byte[] gifBytes;
	/**
	 * Tracks whether the card option popup is open, so the more icon toggles it and an item click
	 * resets it.
	 */
	private boolean isOptionShow = false;
	private boolean hasEmoji = false;
	private ProgressBar loading;
	private SwipeRefreshLayout laySwipe;
	/**
	 * Progress dialog for a comment image upload on this card; it is created on upload start and
	 * dismissed and nulled on stop, so late progress events skip it.
	 */
	private ProgressDialog imageUploadDialog;
	
	/**
	 * Only does setup that needs no card data: reads the extras, builds the loader options and
	 * wires swipe refresh. The card itself is drawn in setOperationData, since reading it needs
	 * the operation object. The launching intent must carry extras, because getExtras() is
	 * dereferenced here without a check.
	 */
	@Override
	public void onCreate() {
		setContentView(R.layout.activity_messeage_detail);
		fromFavorite = getIntent().getExtras().getBoolean("fromFavorite", false);
		fromPopular = getIntent().getExtras().getBoolean("fromPopular", false);
		position = getIntent().getExtras().getInt("pos", 0);
		isManager = getIntent().getExtras().getBoolean("isManager", false);
		gid = getIntent().getExtras().getInt("gid", 0);
		// Uses getBoolean without a default, which yields false when the extra is absent.
		clickComment = getIntent().getExtras().getBoolean("clickComment");
		csActionBar = new CustomActionBar(getApplicationContext(), this);
		loading = (ProgressBar) findViewById(R.id.loading);
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_thub)
        .showImageForEmptyUri(R.drawable.default_thub)
        .showImageOnFail(R.drawable.default_thub)
		.cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		laySwipe = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
		laySwipe.setOnRefreshListener(onSwipeToRefresh);
		laySwipe.setColorSchemeResources(R.color.holo_red_light, R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_orange_light);
		// Registers this screen with Singleton; the card is loaded in setOperationData, the
		// IExcerpt callback, rather than here.
		Singleton.addExcerpt(this, this);
	}

	/**
	 * Builds the custom action bar: a non-ad card opened from the popular list gets a see-more
	 * text that switches to its community, every other card gets the single more icon that opens
	 * the option popup. It reads isAD, so setOperationData sets that flag before calling initUnit,
	 * which calls this.
	 */
	private void initCustomActionBar(){
		String title = getIntent().getExtras().getString("communityName");
		if (fromPopular && isAD == false) {//from popular
			csActionBar.setStr(getString(R.string.card_detail_see_more));
			csActionBar.getStr().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(CardDetailActivity.this, CommunityContent.class);
					intent.putExtra("id", gid);
					intent.putExtra("fromPopular", true);
					// 功能選項
					intent.putExtra("type_key", cardData.optString("gtype_name"));
					intent.putExtra("isFollow", cardData.optBoolean("group_follow"));
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					// Finishing replaces this screen with the community screen, so going back from
					// there does not return to the card.
					finish();
				}
			});
		} else {
			// One icon and one label; setMenuClickListener later finds the icon by the menu_more
			// label, so both arrays must stay in step.
			int [] resIcons = {R.drawable.more};
			int [] resStrs = {R.string.menu_more};
			csActionBar.setMenus(resIcons, resStrs);
			setMenuClickListener(csActionBar.getMenus());
		}
		if(title !=null){
			// Long names go through setWebTitle: a 12-character name does, while a 10-character
			// one uses setTitle. A missing name shows an empty title.
			if (title.length()>10){
				csActionBar.setWebTitle(title);
			}else{
				csActionBar.setTitle(title);
			}
		}else{
			csActionBar.setTitle("");
		}
		Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
		setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}
	/**
	 * Entry point once the operation object is available. Listeners are registered before the card
	 * is read so no reply is missed. initUnit must run before initPopupWindow, which reads
	 * showComment, and before initView, which uses the views initUnit finds. The first comment
	 * page is requested only when comments are enabled.
	 */
	@Override
	public void setOperationData(IOperationData data) {
		op = data;
		updateListeners(true);
		// Any exception while resolving the card is swallowed; cardData then keeps its previous
		// value, which on the first call is null and leads to finish() below.
		try {
			getCardData();
		} catch (Exception e) {
		}
		if (cardData != null) {
			isAD = cardData.has("ad_id");
			// Resets the scroll-to-bottom request so the first comment page does not jump to the
			// end.
			isBottomSelect = false;
			// 初始化基本UI
			initUnit(); 
			if(showComment == 1){
				//comment function on
				op.executeAction(getMsgCardRequest(true));
			}
			initPopupWindow();
			// 排列UI資料顯示
			initView();
		}else{
			RTILog.e("Test Memory Clean", "card data null");
			finish();
		}
	}

	/**
	 * Unregisters both listeners so replies stop reaching this screen while it is paused; onResume
	 * adds them back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		updateListeners(false);
	}
	
	/**
	 * Adds or removes both listeners together, keeping their registration in step.
	 */
	private void updateListeners(boolean TurnOn){
		if(TurnOn){
			Singleton.addListener(this, cardListener);
			Singleton.addListener(this, communityListener);
		}else{
			Singleton.removeListener(this, cardListener);
			Singleton.removeListener(this, communityListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateListeners(true);
	}
	
	/**複寫系統倒退按鈕*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// If a view has focus, the soft keyboard is hidden from its window before finishing; the
		// explicit finish then applies the slide-right transition.
		if(getCurrentFocus() != null){
			InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);  
	        im.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		}
		finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}

	
	/**
	 * Finds every view once and wires the comment list, the comment box and the comment layout.
	 * showComment is read first because the comment area's visibility and weights depend on it.
	 * The card must carry a "data" object, since optJSONObject returns null without one and the
	 * next call on it would throw.
	 */
	private void initUnit(){
		initCustomActionBar();
		//判斷跟班是否啟動comment功能
		showComment = cardData.optJSONObject("data").optInt("comment_enable");
		
		commentList = (ListView) findViewById(R.id.commentList);
        // The whole card is a header row of the comment list, so list positions are one higher
        // than adapter positions; the item click handler subtracts 1 for this.
        View header = LayoutInflater.from(this).inflate(R.layout.card_header, null);
	    commentList.addHeaderView(header);
	    //add footer view
	    if(commentList.getFooterViewsCount() < 1){
	    	// Runs only when the list has no footer yet, and loadmore_load is assigned only here,
	    	// which is why later uses check it for null.
	    	View foot = LayoutInflater.from(this).inflate(R.layout.loadmore, null);
	    	commentList.addFooterView(foot);
	    	loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
	    }
	    
	    // Starts with an empty array; the listener callbacks fill it from MsgWallData's comment
	    // list.
	    commentAdapter = new CommentListAdapter(this,getApplicationContext(),new JSONArray());
		commentAdapter.setOP(op);
		commentList.setAdapter(commentAdapter);
		commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                	 // Load more fires when scrolling stops with the last row, the footer, visible
                	 // and no page in flight. Example: header, 20 comments and footer give a count
                	 // of 22, so last visible position 21 triggers it. The flag is set at once so
                	 // repeated idle events send no more requests before the page arrives.
                	 if (!scrollbottomFlag && (view.getLastVisiblePosition() == view.getCount() - 1)) {
                		loadmore_load.setVisibility(View.VISIBLE);
                		scrollbottomFlag = true;	
                		isBottomSelect = false;
                		// 執行抓取資料
                    	op.executeAction(getMsgCardRequest(false));
	                 }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            // Swipe refresh is enabled only while the list is at its top. From API 14 this asks
            // canScrollVertically(-1); older versions check that the first visible item is 0 and
            // its top is not above 0, so a top of -12 disables it.
            if (Build.VERSION.SDK_INT >= 14) {
                 if (commentList.canScrollVertically(-1) == false) {
                	 if(laySwipe != null)
                		 laySwipe.setEnabled(true);
                 } else if (commentList.canScrollVertically(-1) == true) {
                	 if(laySwipe != null)
                		 laySwipe.setEnabled(false);
                 }
             } else {
                 int topRowVerticalPosition = (commentList == null || commentList.getChildCount() == 0) ? 0 : commentList.getChildAt(0).getTop();
                 laySwipe.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
             }
            }
        });	
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List position 1 is adapter item 0. A live comment opens the option dialog; a
				// deleted one offers recovery only to a manager, and a tap by anyone else does
				// nothing.
				if(commentAdapter.isDel(position - 1) == false){
					createCommentDialog(position - 1);
				}else if(commentAdapter.isDel(position - 1) == true && isManager == true){
					//回復已刪除留言
					final int CMID = commentAdapter.getCMID(position - 1);
					MyDialog dialog = new MyDialog(CardDetailActivity.this);
					dialog.setMessage(getString(R.string.comment_recover_hint));
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// recover the comment
							op.executeAction(new MsgCardRequest(21, CMID));
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		sortDiv = findViewById(R.id.div3);
		sortDiv.setVisibility(View.GONE);
		msgType = (TextView) findViewById(R.id.msgType);
		msgTitle = (TextView) findViewById(R.id.msgTitle);
		msgDate = (TextView) findViewById(R.id.msgDate);
		msgGoTo = findViewById(R.id.msgGoTo);
		msgGoToTitle = (TextView) findViewById(R.id.msgGoToTitle);
		msgGoToUrl = (TextView) findViewById(R.id.msgGoToUrl);
		msgSend = findViewById(R.id.msgSend);
		msgOralStatus = (ImageView) findViewById(R.id.msgOralStatus);
		img_thub = (CustomImageView) findViewById(R.id.img_thub);
		img_thub2 = (SimpleDraweeView) findViewById(R.id.img_thub2);
		gifPlay = (ImageView) findViewById(R.id.gifPlay);
		youtube_thub = (ImageView) findViewById(R.id.youtube_thub);
		img_video_play = (ImageView) findViewById(R.id.img_video_play);
		msgParent = (LinearLayout) findViewById(R.id.msgParent);
		msgDetail = (TextView) findViewById(R.id.msgDetail);
		imgLoading = (ProgressBar) findViewById(R.id.img_loading);
		msgGoToImg = (ImageView) findViewById(R.id.msgGoToImg);
		mImageButton = (GoToImageButton) findViewById(R.id.mImageButton);
		// Gives the goto image button a default picture before any goto image is loaded into it.
		mImageButton.setImageResource(R.drawable.menu_logo);
		awardView = findViewById(R.id.awardView);
		awardImage = (ImageView)awardView.findViewById(R.id.award_Image);
		awardThisScore = (TextView)awardView.findViewById(R.id.thisScore);
		awardTotalScore = (TextView)awardView.findViewById(R.id.totalScore);
		awardbg = (ImageView)awardView.findViewById(R.id.awardbg);
		questionnaireButton = (ImageView)findViewById(R.id.questionnaireImageButton);
		to = (ImageView) findViewById(R.id.to);
		someone = (TextView) findViewById(R.id.someone);
		likeLayout = (LinearLayout) findViewById(R.id.likeLayout);
		favoriteLayout = (LinearLayout) findViewById(R.id.favoriteLayout);
		like = (TextView) findViewById(R.id.likeText);
		favorite = (TextView) findViewById(R.id.favoriteText);
		likeImage = (ImageView) findViewById(R.id.likeImage);
		favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
		head = (RelativeLayout) findViewById(R.id.head);
		adText = (TextView) findViewById(R.id.adText);
		cardState = (ImageView) findViewById(R.id.cardState);
		likeCount = (TextView) findViewById(R.id.msgLikeCount);
		commentCount = (TextView) findViewById(R.id.msgCommentCount);
		msgSap = (TextView) findViewById(R.id.msgSaP);
		msgChanged = (TextView) findViewById(R.id.msgChanged);
		//留言功能初始化
		commentEdit = (EditText)findViewById(R.id.commentEdit);
		// Keeps the field's original key listener so the comment layout click can restore it after
		// the focus handler below has removed it.
		final KeyListener commentKeyListener = commentEdit.getKeyListener();
		commentEdit.addTextChangedListener(new EditTextWatcher());
		commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				  // On blur the keyboard is hidden and the key listener dropped, so the field
				  // takes no typing until the comment layout is tapped again.
				  if(!hasFocus){
					  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					  imm.hideSoftInputFromWindow(commentEdit.getWindowToken(),0);
					  commentEdit.setKeyListener(null);
				  }
					
			}
		});
		
		commentSubmit = (TextView)findViewById(R.id.commentSubmit);
		commentSubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The request is built from the text box and any pending image; nothing is sent
				// before both the card and the operation object exist.
				if(cardData!=null && op!=null){
					//收鍵盤
	    			 CommonFunction.closeKB(CardDetailActivity.this);
					op.executeAction(getCommentRequest());
				}
			}
		});
		commentAddImage = (ImageView)findViewById(R.id.commentAddImage);
		commentAddImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				createImageDialog();	
			}
		});
		commentLayout = (LinearLayout) findViewById(R.id.commentLayout);
		commentListLayout = (RelativeLayout) findViewById(R.id.commentListLayout);
		commentDiv  = findViewById(R.id.commentDiv);
		extraLayout = (LinearLayout) findViewById(R.id.extraLayout);
		// Without comments the bottom bar holds two equal parts, like and favorite; with comments
		// the weight sum is 3 so the comment button takes a third of the width.
		if(showComment == 0){
			extraLayout.setWeightSum(2);
			commentLayout.setVisibility(View.GONE);
			commentDiv.setVisibility(View.GONE);
			commentListLayout.setVisibility(View.GONE);
		}else{
			//計算長度比例
			extraLayout.setWeightSum(3);
			commentLayout.setVisibility(View.VISIBLE);
			commentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(commentEdit!=null){
							// Restores the key listener the field had at setup. The focus handler
							// above may have set it to null on blur.
							commentEdit.setKeyListener(commentKeyListener);
							commentEdit.requestFocus();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
			commentListLayout.setVisibility(View.VISIBLE);
		}
		groupFollow = (TextView) findViewById(R.id.groupFollow);
	}
	
	/**
	 * Handles the reply to FollowListener's request: shows a toast, updates the follow state of
	 * that group in the popular list, redraws the card and sets result 120 for the caller.
	 */
	private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener(){
		@Override
		public void onFollowCommunity(boolean isFollow, int gid) {
			ImageToast.makeNormal(CardDetailActivity.this,getString(R.string.follow_added));
			if(op != null)
				MsgWallData.getData(op).updatePopularListData(gid, isFollow);
			initView();
			// follow status changed
			CardDetailActivity.this.setResult(120);
		}
		@Override
		public void onError(String error) {
			ImageToast.makeNormal(CardDetailActivity.this,error);
		}
	};
	
	/**
	 * Receives the results of the card and comment requests this screen sends. Most handlers stop
	 * the spinners, then either refresh the adapter from MsgWallData's comment list or call
	 * initView to redraw the card, and set result 114 so the caller can refresh its own list.
	 */
	private MsgWallData.MsgWallListener cardListener = new MsgWallData.MsgWallListener(){
		
		@Override
		public void onCardImageUploadStart(int MID) {
			// Upload events carry a card id and are acted on only when it matches this card.
			if(MID == cardData.optInt("id")){
				imageUploadDialog = new ProgressDialog(CardDetailActivity.this);
				imageUploadDialog.setMessage(getString(R.string.comment_image_uploading));
				imageUploadDialog.setIndeterminate(true);
				imageUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				imageUploadDialog.setCancelable(false);
				imageUploadDialog.show();
			}
		}

		@Override
		public void onCardImageUploadProgress(int MID,int progress, int total) {
			if(MID == cardData.optInt("id")){
				// Stays indeterminate until a positive total arrives, then switches to a bar.
				// Example: a first event with progress 100 and total 4000 sets max 4000 and shows
				// 100; later events with the same total only update the progress.
				if (total > 0 && imageUploadDialog != null) {
					if (imageUploadDialog.getMax() != total) {
						imageUploadDialog.setIndeterminate(false);
						imageUploadDialog.setMax(total);
					}
					imageUploadDialog.setProgress(progress);
				}
			}
			
		}

		@Override
		public void onCardImageUploadStop(int MID,boolean finish) {
			if(MID == cardData.optInt("id")){
				if (imageUploadDialog != null) {
					imageUploadDialog.dismiss();
				}
				// Nulling it makes later progress events for this card skip the dialog.
				imageUploadDialog = null;
				if (finish) {
					ImageToast.makeNormal(getApplicationContext(), R.string.upload_success);
				}
			}
		}

		// Same as onCommentLoaded except that it clears scrollbottomFlag, so reaching the bottom
		// can request another page; onCommentLoaded sets the flag and so stops further paging.
		@Override
		public void onCommentProgress() {
			loadStop();
			if(showComment == 1){
				JSONArray list = MsgWallData.getData(op).getCommentList();
				commentAdapter.updateList(list);
				// Needs more than one comment and a pending clickComment, and clears it so the
				// jump to the top happens once.
				if(list!=null && list.length()>1 && clickComment == true){
					clickComment = false;
					commentList.setSelection(0);
				}
				if(loadmore_load != null)
					loadmore_load.setVisibility(View.GONE);
				// Jumps to the last adapter item after an add or recover, then clears the request
				// so later pages keep the scroll position.
				if(isBottomSelect){
					commentList.setSelection(commentAdapter.getCount()-1);
					isBottomSelect = false;
				}
				scrollbottomFlag = false;
			}
			
		}
		
		//留言初始化block
		@Override
		public void onCommentLoaded(){
			loadStop();
			if(showComment == 1){
				JSONArray list = MsgWallData.getData(op).getCommentList();
				commentAdapter.updateList(list);
				if(list!=null && list.length()>1 && clickComment == true){
					clickComment = false;
					commentList.setSelection(0);
				}
				if(loadmore_load != null)
					loadmore_load.setVisibility(View.GONE);
				if(isBottomSelect){
					commentList.setSelection(commentAdapter.getCount()-1);
					isBottomSelect = false;
				}
				scrollbottomFlag = true;
			}
		}
		
		//還原刪除的留言
		@Override
		public void onRecover(){
			// Restores a deleted comment: clears the text box, reloads the first comment page with
			// a scroll to the bottom, redraws the card and reports 114 to the caller.
			loadStop();
			commentEdit.setText("");
			isBottomSelect = true;
			op.executeAction(getMsgCardRequest(true));
			initView();
			ImageToast.makeNormal(getApplicationContext(), getString(R.string.recover_success));
			CardDetailActivity.this.setResult(114);
		}
		
		// Works like onRecover without the toast: the box is emptied, the first page is reloaded,
		// and the list scrolls to its end when that page arrives.
		@Override
		public void onCommentAdd() {
			loadStop();
			commentEdit.setText("");
			isBottomSelect = true;
			op.executeAction(getMsgCardRequest(true));
			initView();
			CardDetailActivity.this.setResult(114);
		}

		@Override
		public void onError(String error) {
			loadStop();
			ImageToast.makeNormal(getApplicationContext(), error);
		}
		
		// Only refreshes the adapter; no spinner was started for a comment like, so there is
		// nothing to stop.
		@Override
		public void onCommentLike(boolean toAdd){
			JSONArray list = MsgWallData.getData(op).getCommentList();
			commentAdapter.updateList(list);
		}

		@Override
		public void onCommentEdit() {
			loadStop();
			JSONArray list = MsgWallData.getData(op).getCommentList();
			commentAdapter.updateList(list);
		}

		@Override
		public void onCommentDel() {
			loadStop();
			JSONArray list = MsgWallData.getData(op).getCommentList();
			commentAdapter.updateList(list);
			initView();
			CardDetailActivity.this.setResult(114);
		}
		
		// Serves both delete and disable, which send the same request; the toast is chosen by
		// whether the current user owns the card, then the screen closes with result 114.
		@Override
		public void onCardDel() {
			loadStop();
			boolean isOwner = cardData.optInt("owner") == DrupalUserData.getData(op).getUid();
			if(isOwner)
				ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_deleted_hint));
			else
				ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_enable_hint));
			CardDetailActivity.this.setResult(114);
			finish();
		}

		@Override
		public void onCardEdit() {
			loadStop();
			ImageToast.makeNormal(getApplicationContext(), getString(R.string.card_edited_hint));
			initView();
		}

		// The popup is rebuilt as well, so its item flips between sticky and unsticky; the
		// isStickyChange extra tells the caller the card order may have changed.
		@Override
		public void onCardSticky() {
			loadStop();
			ImageToast.makeNormal(getApplicationContext(), R.string.card_option_sticky);
			initView();
			initPopupWindow();
			Intent i = new Intent();
			i.putExtra("isStickyChange", true);
			CardDetailActivity.this.setResult(114, i);
		}
		
		@Override
		public void onCardUnSticky() {
			loadStop();
			ImageToast.makeNormal(getApplicationContext(), R.string.card_option_unsticky);
			initView();
			initPopupWindow();
			Intent i = new Intent();
			i.putExtra("isStickyChange", true);
			CardDetailActivity.this.setResult(114, i);
		}
		@Override
		public void onMsgUpdate(int GID) {
			loadStop();
			initView();
		}
		@Override
		public void onFilterUpdate(int GID) {
			loadStop();
			initView();
		}
		@Override
		public void onCommentSuck() {
			loadStop();
			ImageToast.makeNormal(getApplicationContext(), getString(R.string.suck_send_success));
		}
		
		@Override
        public void onCardSuck() {
            loadStop();
            ImageToast.makeNormal(getApplicationContext(), getString(R.string.suck_send_success));
        }
		
		// initView re-reads the card, which updates isLike and the like icon, text and counter
		// from the server's state.
		@Override
		public void onCardLike(boolean like, int pos) {
			CardDetailActivity.this.setResult(114);
			initView();
		}
		@Override
		public void onFavorite() {
			CardDetailActivity.this.setResult(114);
			initView();
		}
		@Override
		public void onUnFavorite() {
			CardDetailActivity.this.setResult(114);
			initView();
		}
		
		// Stores the new bonus total, shows the amount earned, and when state is "2" shows a
		// finish dialog with the task title; state must not be null. Task data is then requested
		// again.
		@Override
		public void getBonus(String bonus, String round, String state, String total, String title){
			UserBonusData.getData(op).setBonus(total);
			Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.extra_bonus), bonus), Toast.LENGTH_LONG).show();
			CardDetailActivity.this.setResult(114);
			// task finished
			if(state.equals("2"))
			{
				MyDialog dialog = new MyDialog(CardDetailActivity.this);
				String msg = String.format(getString(R.string.extra_finish), title);
				dialog.setMessage(msg);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.show();
			}
			op.executeAction(new TaskRequest(true));
		}
	};
	/**
	 * Rebuilds the card header from the current list entry. It first hides every optional view and
	 * clears the thumbnail's click listener, then shows only what this card's type and data call
	 * for, so each call starts from the same blank state. Image loads are skipped when a view's
	 * tag already holds the same address and the view still has a drawable.
	 */
	private void initView(){
		// 取得卡片訊息
		getCardData();
		if(cardData != null){
			JSONObject data = cardData.optJSONObject("data");
			String gType = cardData.optString("gtype_name");
			String gFeature = cardData.optString("feature");
			RTILog.t("cardDetail", cardData.toString());
			
			int imageWidth = 0;
			int imageHeight = 0;
			img_thub.setVisibility(View.GONE);
			img_thub2.setVisibility(View.GONE);
			youtube_thub.setVisibility(View.GONE);
			// The width and height are read only when the card has a data object carrying both
			// keys; otherwise they stay 0 and the views keep their default size.
			if( cardData.has("data"))
			if(data.has("width") && data.has("height")){
				imageWidth = data.optInt("width");
				imageHeight = data.optInt("height");
			}
			
			RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			img_thub.setLayoutParams(pa);
			
			// Both sizes must be positive before the two image views are pre-sized to the image's
			// proportions.
			if (imageWidth > 0 && imageHeight > 0){
				img_thub.initImageViewSize(imageWidth, imageHeight);
            	CommonFunction.initViewSize(getApplicationContext() , img_thub2, imageWidth, imageHeight, false);
			}
			
			youtube_thub.setVisibility(View.GONE);
			imgLoading.setVisibility(View.GONE);
			img_video_play.setVisibility(View.GONE);
			msgOralStatus.setVisibility(View.GONE);
			msgGoTo.setVisibility(View.GONE);
			msgGoToTitle.setVisibility(View.GONE);
			msgGoToUrl.setVisibility(View.GONE);
			msgSend.setVisibility(View.GONE);
			msgParent.setVisibility(View.GONE);
			msgDetail.setVisibility(View.GONE);
			mImageButton.setVisibility(View.GONE);
			awardView.setVisibility(View.GONE);
			
			questionnaireButton.setVisibility(View.GONE);
			to.setVisibility(View.GONE);
			someone.setVisibility(View.GONE);
			adText.setVisibility(View.GONE);
			cardState.setVisibility(View.GONE);
			msgSap.setVisibility(View.GONE);
			msgChanged.setVisibility(View.GONE);
			img_thub.setOnClickListener(null);
			
			// The header label is the poster's nickname for cards of the forms feature and the
			// group name otherwise. From the popular list a forms card also shows the arrow and
			// its group name; elsewhere the arrow and target appear only when the card is assigned
			// to someone.
			if(fromPopular){
				if(gFeature.equals(getString(R.string.community_feature_forms))){
					msgType.setText(cardData.optString("nickname"));
		            to.setVisibility(View.VISIBLE);
		            someone.setVisibility(View.VISIBLE);
		            someone.setText(cardData.optString("group_name"));
				}else{
					msgType.setText(cardData.optString("group_name"));
				}
			}else{
				if(gFeature.equals(getString(R.string.community_feature_forms))){
					msgType.setText(cardData.optString("nickname"));
				}else{
					msgType.setText(cardData.optString("group_name"));
				}
				if(cardData.optInt("assign_uid") > 0){
		            to.setVisibility(View.VISIBLE);
		            someone.setVisibility(View.VISIBLE);
		            // Prefers the assigned name carried by the card; if it is empty the name is
		            // looked up among the family's children, whose keys are the uid as a string,
		            // so uid 57 is found under "57".
		            if(cardData.optString("assign_name").length() > 0){
		            	someone.setText(cardData.optString("assign_name"));
		            }else if(cardData.optString("assign_name").length() <= 0){
		            	int assign_uid = cardData.optInt("assign_uid");
		            	if(op != null){
			            	JSONObject childs = FamilyData.getData(op).getChilds();
			            	if(childs.has(""+assign_uid)){
			            		JSONObject child = childs.optJSONObject(""+assign_uid);
			            		if(child != null){
			            			someone.setText(child.optString("name"));
			            		}
			            	}
		            	}
		            }
				}
			}
			msgDate.setText(cardData.optString("created_text"));
			msgTitle.setText(cardData.optString("title"));
			// The ad flag and the once-only flag together gate the analytics event for ad cards.
			if(isAD && !isAleardySendGAEvent){
				isAleardySendGAEvent = true;
				WowbWowFunction.postGAEvent(getApplication(), R.string.ga_categories_ad,
						R.string.ga_action_click, cardData.optInt("ad_id"), cardData.optString("name"));
			}
			msgTitle.getPaint().setFakeBoldText(true);
			// Non-empty content is shown, its web links are routed into the app, and on API 11 and
			// up the text can be selected and copied by hand.
			if(!cardData.optString("content").equals("")){
				msgDetail.setText(cardData.optString("content"));
				msgDetail.setVisibility(View.VISIBLE);
				//替msgDetail的Link做Intercept
				SetLinkClickIntercept(msgDetail);
				if (Build.VERSION.SDK_INT >= 11) {
					msgDetail.setTextIsSelectable(true);
				}
			}
			
			
			int situation = cardData.optInt("situation");
			int type = cardData.optInt("type");
			// A non-empty goto_uri shows the goto box; the listener is told whether the card is an
			// ad so the click can be reported and routed accordingly.
			if (!"".equals(cardData.optString("goto_uri"))) {
				ShowGotoListener gotoListener = new ShowGotoListener(cardData.optString("title"),cardData.optString("goto_uri"));
				if(isAD){
					gotoListener.isAD(true);
					gotoListener.setAdevrtID(cardData.optInt("ad_id"));
				}else{
					gotoListener.isAD(false);
				}
				String[] uri_splite = cardData.optString("goto_uri").split("/");	
				msgGoTo.setVisibility(View.VISIBLE);
				
				String goto_title = null;
				// optString on a null data object throws, and the catch leaves the value null,
				// which the checks below treat as missing.
				try{
					goto_title = data.optString("goto_title");
				}catch(Exception e){}
				String goto_img = null;
				try{
					goto_img = data.optString("goto_img");
				}catch(Exception e){}
				
				// With a goto image the image button shows it with the title and host; without one
				// the text box shows title and host next to a plain icon.
				if (goto_img != null && !goto_img.equals("")){
					msgGoToImg.setVisibility(View.INVISIBLE);
		    		// The tag holds the URL of the last image that finished loading (see
		    		// CustomImageLoadingListener). The view is only reloaded when the URL differs or
		    		// nothing is drawn.
		    		if(mImageButton.mButtonImage.getTag() == null || !mImageButton.mButtonImage.getTag().equals(goto_img) || mImageButton.mButtonImage.getDrawable()==null){
		    			imageLoader.displayImage(goto_img, mImageButton.mButtonImage, options, new CustomImageLoadingListener(mImageButton.mButtonImage));
					}
					if (goto_title != null && !goto_title.equals("")){
						mImageButton.setTitle(goto_title);
					}else{
						mImageButton.setTitle(R.string.msg_goto);
					}
					if(uri_splite.length>2){
						mImageButton.setUri(uri_splite[2]);
						}
					else{
						mImageButton.setUri(uri_splite[0]);
						}
					msgGoTo.setBackgroundColor(Color.TRANSPARENT);
					mImageButton.setVisibility(View.VISIBLE);
					mImageButton.setOnClickListener(gotoListener);
					mImageButton.setBackgroundResource(R.drawable.goto_button_bg);
					
				}else{
					msgGoTo .setOnClickListener(gotoListener);
					
					if (goto_title != null && !goto_title.equals("")){
						msgGoToTitle.setText(goto_title);
					}else{
						msgGoToTitle.setText(R.string.msg_goto);
					}
					
					// The title is limited to 10 ems and two lines, ending with an ellipsis, in
					// 18dip bold black.
					msgGoToTitle.setMaxEms(10);
			        msgGoToTitle.setEllipsize(TextUtils.TruncateAt.END);
			        msgGoToTitle.setMaxLines(2);
			        msgGoToTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			        msgGoToTitle.setLineSpacing((float)3, (float)1);
			        msgGoToTitle.setTextColor(Color.BLACK);
			        TextPaint tp = msgGoToTitle.getPaint();
			        tp.setFakeBoldText(true);
			        
					if(uri_splite.length>2){
						msgGoToUrl.setText(uri_splite[2]);
						}
					else{
						msgGoToUrl.setText(uri_splite[0]);
						}
					//Padding for title and url
			        msgGoToTitle.setPadding(20,15, 25,0);
			        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			        // The negative top margin pulls the host line up under the title.
			        params.setMargins(0, -5, 0, 0);
			        msgGoToUrl.setLayoutParams(params);
			        msgGoToUrl.setPadding(20,0,25,0);
					
					msgGoToImg.setVisibility(View.VISIBLE);
					msgGoToTitle.setVisibility(View.VISIBLE);							
					msgGoToUrl.setVisibility(View.VISIBLE);
					msgGoTo.setBackgroundResource(R.drawable.goto_button_bg);
				}
			}
			
			//image/video
			if(data != null){
				if(data.has("uri"))
					path = data.optString("uri");
				else if(data.has("videoUri"))
					path = data.optString("videoUri");
			}
			
			//簽名
			if(cardData.optInt("confirm") == 1){
				if(data != null){
					if(cardData.optInt("type") == 302){
						
						if(data.has("modify") == true )
						{
							if(data.optInt("signed") == 1 && data.optInt("modify") == 0)
							{
								msgSap.setVisibility(View.VISIBLE);
								msgSap.setBackgroundResource(R.drawable.card_signed_bg);
								msgSap.setText(getString(R.string.msg_signed));
								msgSap.setTextColor(getResources().getColor(R.color.msgRecordPushFinish));
							}
							else if(data.optInt("signed") == 0 && data.optInt("modify") == 1)
							{
								msgSap.setVisibility(View.VISIBLE);
								msgSap.setBackgroundResource(R.drawable.card_sign_bg);
								msgSap.setText(getString(R.string.sign));
								msgSap.setTextColor(getResources().getColor(R.color.white));
							}
							else if(data.optInt("signed") == 1 && data.optInt("modify") == 1)
							{
								msgSap.setVisibility(View.VISIBLE);
								msgSap.setBackgroundResource(R.drawable.card_sign_bg);
								msgSap.setText(getString(R.string.sign));
								msgSap.setTextColor(getResources().getColor(R.color.white));
								msgChanged.setVisibility(View.VISIBLE);
								msgChanged.setText(getString(R.string.msg_content_changed));
							}
						}
						
					}
					else if(cardData.optInt("type") == 304 && situation == 4)
					{
						if(data.optInt("signed") == 0){
							msgSap.setVisibility(View.VISIBLE);
							msgSap.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_sign_bg));
							msgSap.setText(getString(R.string.msgRecordPush));
							msgSap.setTextColor(getResources().getColor(R.color.white));
						}else{
							msgSap.setVisibility(View.VISIBLE);
							msgSap.setBackgroundResource(R.drawable.card_signed_bg);
							msgSap.setText(getString(R.string.msgRecordPushFinish));
							msgSap.setTextColor(getResources().getColor(R.color.msgRecordPushFinish));
						}
					}
					else{
						if(data.optInt("signed") == 0){
							msgSap.setVisibility(View.VISIBLE);
							msgSap.setBackgroundResource(R.drawable.card_sign_bg);
							msgSap.setText(getString(R.string.sign));
							msgSap.setTextColor(getResources().getColor(R.color.white));
						}else{
							msgSap.setVisibility(View.VISIBLE);
							msgSap.setBackgroundResource(R.drawable.card_signed_bg);
							msgSap.setText(getString(R.string.msg_signed));
							msgSap.setTextColor(getResources().getColor(R.color.msgRecordPushFinish));
						}
					}
				}
				// Both branches attach the same SignedListener with the card id and the assigned
				// uid.
				if(cardData.optInt("type") == 304 && situation == 4)
				{
				msgSap.setOnClickListener(new SignedListener(cardData.optInt("id"), cardData.optInt("assign_uid")));
				}
				else
				{
				msgSap.setOnClickListener(new SignedListener(cardData.optInt("id"), cardData.optInt("assign_uid")));
				}
				
			}
			
			// The avatar shows the poster's icon for forms cards and the group icon otherwise,
			// falling back to the default user icon when the card has no group icon.
			msgOralStatus.setVisibility(View.VISIBLE);	
			DisplayImageOptions statusOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_user_default)
			.showImageForEmptyUri(R.drawable.ic_user_default)
			.showImageOnFail(R.drawable.ic_user_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			// Ad cards hide the head row and show the group name in the ad label instead.
			if(isAD)
			{
				head.setVisibility(View.GONE);
				adText.setVisibility(View.VISIBLE);
				adText.setText(cardData.optString("group_name"));
			}
			else
			{
				head.setVisibility(View.VISIBLE);
				adText.setVisibility(View.GONE);
			}
				if(gFeature.equals(getString(R.string.community_feature_forms))){
					imageLoader.displayImage(cardData.optString("owner_icon"), msgOralStatus, statusOptions, new CustomImageLoadingListener(msgOralStatus));
				}else{
					if(cardData.has("group_icon") && cardData.optString("group_icon").length()>0){
						if(msgOralStatus.getTag() == null || !msgOralStatus.getTag().equals(cardData.optString("group_icon")) || msgOralStatus.getDrawable() == null){
							imageLoader.displayImage(cardData.optString("group_icon"), msgOralStatus, statusOptions, new CustomImageLoadingListener(msgOralStatus));
						}
					}else{
						msgOralStatus.setImageResource(R.drawable.ic_user_default);
					}
				}
				
				// The card type picks the media block; each block only makes its own views
				// visible, since all of them were hidden above.
				switch(type){
					// Fresco loads the image progressively, auto-rotated and downscaled to fit
					// within 1024 by 1024, and FrescoListener then sizes the view to the screen
					// width.
					case 100:
						//image
						if(path!=null && path.length()!=0){
							img_thub.setVisibility(View.GONE);
							img_thub2.setVisibility(View.VISIBLE);
							GenericDraweeHierarchyBuilder builder =
									new GenericDraweeHierarchyBuilder(getResources());
							GenericDraweeHierarchy h= builder
									.setActualImageScaleType(null)
									.setPlaceholderImage(getResources().getDrawable(R.drawable.default_bg))
		                            .build();
							
							//關鍵設定，設定imageRequest.
							ImageRequest request = ImageRequestBuilder
									.newBuilderWithSource(Uri.parse(path))
									.setProgressiveRenderingEnabled(true)
									.setAutoRotateEnabled(true)
									.setResizeOptions(new ResizeOptions(1024, 1024))
									.build();
							
							//關鍵設定，設定controller
							DraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(request)
									.setTapToRetryEnabled(true)
									.setControllerListener(new FrescoListener(path))
									.build();
							
							img_thub2.setHierarchy(h);
							img_thub2.setController(controller);
							
							// FrescoListener's constructor already set a click listener that
							// starts and stops an animated image; for any address not ending in
							// ".gif" it is replaced here by one that opens the full image, so only
							// GIFs keep the play toggle.
							if(!path.endsWith(".gif"))
							  if(isAD)
							    img_thub2.setOnClickListener(new ShowImageListener(path, cardData.optInt("ad_id"),cardData.optString("title")));
							  else
							    img_thub2.setOnClickListener(new ShowImageListener(path));
						}
						break;
					case 200:
						//video
						img_thub.setVisibility(View.VISIBLE);
						img_video_play.setVisibility(View.VISIBLE);
						
						// The play button gets the raw address before path is turned into its
						// thumbnail by appending ".thumb". With no address the button gets an
						// empty one, which its click turns into a toast, and a placeholder
						// drawable is shown.
						if(path!=null){
							img_video_play.setOnClickListener(new ShowVideoListener(type,path));
							path = path+".thumb";
	                    	if(img_thub.getTag() == null || !img_thub.getTag().equals(path) || img_thub.getImageView().getDrawable()==null){
	                    		imageLoader.displayImage(path, img_thub.getImageView(), options, new CustomImageLoadingListener(img_thub.getImageView()));
	                    	}
                    	}else{
                    		path="";
                    		img_video_play.setOnClickListener(new ShowVideoListener(type,path));
                    		// The placeholder goes through the same tag check as real thumbnails,
                    		// so it is not reloaded on every pass.
                    		if(img_thub.getTag() == null || !img_thub.getTag().equals("drawable://2130837788") || img_thub.getImageView().getDrawable()==null){
                        		imageLoader.displayImage("drawable://2130837788", img_thub.getImageView(), options, new CustomImageLoadingListener(img_thub.getImageView()));
                        	}
                    	}
						break;
					case 201:
						//youtube
						youtube_thub.setVisibility(View.VISIBLE);
						img_video_play.setVisibility(View.VISIBLE);
						// The thumbnail is capped at three tenths of the screen height, for
						// example 576 px on a 1920 px screen.
						int maxHeight = CommonFunction.getScreenHeightPx(getApplicationContext())*3/10;
						youtube_thub.setMaxHeight(maxHeight);
						if(path!=null){
							img_video_play.setOnClickListener(new ShowVideoListener(type,path));
							
		                    Uri youtubeUri = Uri.parse(path);
		                    if (youtubeUri.getQueryParameter("v") != null) {
		                        path = "http://img.youtube.com/vi/" + youtubeUri.getQueryParameter("v") + "/0.jpg";
		                    } else {
		                        String[] uri_splite = path.split("/");
		                        if(uri_splite.length>3)
		                            path = "http://img.youtube.com/vi/" + uri_splite[3].trim() + "/0.jpg";
		                    }
		                    if(youtube_thub.getTag() == null || !youtube_thub.getTag().equals(path) || youtube_thub.getDrawable()==null){
		                    	imageLoader.displayImage(path, youtube_thub, options, new CustomImageLoadingListener(youtube_thub));
		                    }
	                	}else{
	                		path="";
	                		img_video_play.setOnClickListener(new ShowVideoListener(type,path));
	                		if(youtube_thub.getTag() == null || !youtube_thub.getTag().equals("drawable://2130837788") || youtube_thub.getDrawable()==null){
	                			imageLoader.displayImage("drawable://2130837788", youtube_thub, options, new CustomImageLoadingListener(youtube_thub));
	                    	}
	                	}
						break;
					case 202:
						img_thub.setVisibility(View.VISIBLE);
						img_video_play.setVisibility(View.VISIBLE);
						// This type always shows the placeholder drawable as its thumbnail; only
						// the play button uses the address.
						if(img_thub.getTag() == null || !img_thub.getTag().equals("drawable://2130837788") || img_thub.getImageView().getDrawable()==null){
							imageLoader.displayImage("drawable://2130837788", img_thub.getImageView(), options, new CustomImageLoadingListener(img_thub.getImageView()));
                    	}
						if(path!=null){
							img_video_play.setOnClickListener(new ShowVideoListener(type,path));
                    	}else{
                    		path = "";
                    		img_video_play.setOnClickListener(new ShowVideoListener(type,path));
                    	}
						break;
					case 400: 
						//tape
						msgChanged.setVisibility(View.VISIBLE);
						JSONObject tapeData = data;
						// reply_state 4 shows signed or unsigned by the signed flag, reply_state 3
						// shows done, and anything else, including missing data, shows undo. The
						// signature badge is hidden for this type even if the block above showed
						// it.
						if(tapeData!=null && tapeData.optInt("reply_state") == 4 && tapeData.optInt("signed") == 1){
							msgChanged.setText(getResources().getString(R.string.msg_signed));
						}else if(tapeData!=null && tapeData.optInt("reply_state") == 4 && tapeData.optInt("signed") == 0 ){
							msgChanged.setText(getResources().getString(R.string.unsign));
						}else if(tapeData!=null && tapeData.optInt("reply_state") == 3 ){
							msgChanged.setText(getResources().getString(R.string.done));
						}else{
							msgChanged.setText(getResources().getString(R.string.undo));
						}
						msgSap.setVisibility(View.GONE);
						break;
					// Award cards read uri, score and total with the throwing JSON getters, so a
					// missing key ends the block at that point through the catch and leaves the
					// remaining views as they were.
					case 307:
						//award
						 DisplayImageOptions awardOption = new DisplayImageOptions.Builder()
							.showImageOnLoading(android.R.color.transparent)
							.showImageForEmptyUri(android.R.color.transparent)
							.showImageOnFail(android.R.color.transparent)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							.build();

						 try {
							awardView.setVisibility(View.VISIBLE);
							path = cardData.getJSONObject("data").getString("uri");
							String score = cardData.getJSONObject("data").getString("score");
							
							Integer s1 = Integer.parseInt(score);
							// A positive score gets a plus sign: "5" becomes "+5", while "0" and
							// "-3" are shown as they are. The same sign chooses between the two
							// background drawables below.
							awardThisScore.setText(s1>0?"+"+score:score);
							
							awardTotalScore.setText(cardData.getJSONObject("data").getString("total"));
							
							if(s1>0){
								if(awardbg.getTag() == null || !awardbg.getTag().equals("drawable://2130837564")|| awardbg.getDrawable()==null){
									imageLoader.displayImage("drawable://2130837564", awardbg, awardOption, new CustomImageLoadingListener(awardbg));
                            	}
							
							}else{
							
								if(awardbg.getTag() == null || !awardbg.getTag().equals("drawable://2130837563")|| awardbg.getDrawable()==null){
									imageLoader.displayImage("drawable://2130837563", awardbg, awardOption, new CustomImageLoadingListener(awardbg));
                            	}
							}
							if(awardImage.getTag() == null || !awardImage.getTag().equals(path)|| awardImage.getDrawable()==null){
								imageLoader.displayImage(path, awardImage, awardOption, new CustomImageLoadingListener(awardImage));
                        	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 305:
						//questionnaire
						msgChanged.setVisibility(View.VISIBLE);
						// Status "0" and any other status each pick between two images by
						// isOpened; when closed both show the closed text, when open "0" shows the
						// available text and any other status the completed text.
						String status = data.optString("status");
						boolean isOpened = data.optBoolean("isOpened");
						DisplayImageOptions questionOption = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.default_ques_thub)
							.showImageForEmptyUri(R.drawable.default_ques_thub)
							.showImageOnFail(R.drawable.default_ques_thub)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							.build();
						if(status.equals("0")|| status == null){
								if(isOpened){
									if(questionnaireButton.getTag() == null || !questionnaireButton.getTag().equals("drawable://2130837832")|| questionnaireButton.getDrawable()==null){
										imageLoader.displayImage("drawable://2130837832", questionnaireButton, questionOption, new CustomImageLoadingListener(questionnaireButton));
	                            	}
									msgChanged.setText(getResources().getString(R.string.questionnaire_IsAvailable));
								}else{
									if(questionnaireButton.getTag() == null || !questionnaireButton.getTag().equals("drawable://2130837833")|| questionnaireButton.getDrawable()==null){
										imageLoader.displayImage("drawable://2130837833", questionnaireButton, questionOption, new CustomImageLoadingListener(questionnaireButton));
	                            	}
									msgChanged.setText(getResources().getString(R.string.questionnaire_IsClosed));
								}
							}else{
								if(isOpened){
									if(questionnaireButton.getTag() == null || !questionnaireButton.getTag().equals("drawable://2130837830")|| questionnaireButton.getDrawable()==null){
										imageLoader.displayImage("drawable://2130837830", questionnaireButton, questionOption, new CustomImageLoadingListener(questionnaireButton));
	                            	}
									msgChanged.setText(getResources().getString(R.string.questionnaire_IsCompleted));
								}else{
									if(questionnaireButton.getTag() == null || !questionnaireButton.getTag().equals("drawable://2130837831")|| questionnaireButton.getDrawable()==null){
										imageLoader.displayImage("drawable://2130837831", questionnaireButton, questionOption, new CustomImageLoadingListener(questionnaireButton));
	                            	}
									msgChanged.setText(getResources().getString(R.string.questionnaire_IsClosed));
								}
							}
						questionnaireButton.setVisibility(View.VISIBLE);
						break;
					case 303:
						//parents share
						msgParent.setVisibility(View.VISIBLE);
						// Clearing first keeps repeated initView calls from stacking rows.
						msgParent.removeAllViews();
						// For each of the total entries, the task row is added unless its comment
						// is the text "task", and a comment row is added unless the comment is the
						// text "null". The last entry's comment row hides its dashed line, so with
						// total 2 only the second comment loses it. An entry that fails to parse
						// is skipped through the catch.
						for (int i = 0; i < data.optInt("total"); i++) {
							try {
								String task = data.optJSONArray("tasks")
												.getJSONObject(i)
												.getString("task");
								String comment = data.optJSONArray("tasks")
												.getJSONObject(i)
												.getString("comment");
								if (!comment.equals("task")) {
									View taskView = LayoutInflater.from(this).inflate(R.layout.parent_share_task, null);
									TextView parentTask = (TextView) taskView.findViewById(R.id.parentTask);
									parentTask.setText(task);
									msgParent.addView(taskView);
								}
								if (!comment.equals("null")) {
									View commentView = LayoutInflater.from(this).inflate(R.layout.parent_share_comment, null);
									TextView parentTask = (TextView) commentView
											.findViewById(R.id.parentComment);
									parentTask.setText(comment);
									if ((i + 1) == data.optInt("total")) {
										commentView.findViewById(R.id.parentDashedLine).setVisibility(View.GONE);
									}
									msgParent.addView(commentView);
								}
							} catch (JSONException e) {
									e.printStackTrace();
							}
						}
						
						msgDetail.setVisibility(View.GONE);
						
						if(data.optInt("total") < cardData.optJSONObject("data").optInt("max")
								&& isToday(data.optLong("created")*1000)
								|| data.optInt("total") != cardData.optJSONObject("data").optInt("max")
								|| data.optInt("status") != 1
								|| !isToday(data.optLong("created")*1000)
								){
						}
						break;
				}
			// The like state and its click listener are set only when the data carries a like
			// object.
			if(cardData.has("data") && data.has("like")){
				isLike = data.optJSONObject("like").optBoolean("state");
				if(isLike){
					like.setTextColor(getResources().getColor(R.color.extra_able_color));
					likeImage.setImageResource(R.drawable.like);
				}
				else
				{
				    like.setTextColor(getResources().getColor(R.color.extra_enable_color));
					likeImage.setImageResource(R.drawable.unlike);
				}
				like.setText(getString(R.string.card_like));
				likeLayout.setOnClickListener(new LikeListener(cardData.optInt("id"), cardData.optInt("assign_uid")));
				
			}
			if(cardData.has("data") && data.has("favorite")){
				isFavorite = data.optBoolean("favorite");
				if(isFavorite)
				{
					favorite.setTextColor(getResources().getColor(R.color.extra_able_color));
					favoriteImage.setImageResource(R.drawable.favorite);
				}
				else
				{
					favorite.setTextColor(getResources().getColor(R.color.extra_enable_color));
					favoriteImage.setImageResource(R.drawable.unfavorite);
				}
				favorite.setText(getString(R.string.card_favorite));
				favoriteLayout.setOnClickListener(new FavoriteListener(cardData.optInt("id"), cardData.optInt("assign_uid")));
			}
			// The sticky check runs after the unread one, so a card that is both shows the sticky
			// icon; with neither the state icon is hidden.
			boolean isUnread = false, isSticky = false;
			//Set Unread icon
			if(cardData.has("unread") && cardData.optBoolean("unread")){
				isUnread = true;
				cardState.setVisibility(View.VISIBLE);
				cardState.setImageDrawable(getResources().getDrawable(R.drawable.new_card));
			}
			if(data != null && data.has("sticky") && data.optInt("sticky") == 1){
				isSticky = true;
				cardState.setVisibility(View.VISIBLE);
				cardState.setImageDrawable(getResources().getDrawable(R.drawable.sticky_card));
			}
			
			if(isUnread == false && isSticky == false){
				cardState.setVisibility(View.GONE);
			}
			//Set Like Counter
			if(cardData.has("data") && data != null && data.has("like") && data.optJSONObject("like") != null){
				JSONObject like = data.optJSONObject("like");
				if(like.optInt("count") == 0){
					likeCount.setText("0"+ getString(R.string.msgLikeCount));
					likeCount.setVisibility(View.GONE);
				}else{
					likeCount.setText(like.optInt("count") + getString(R.string.msgLikeCount));
					likeCount.setVisibility(View.VISIBLE);
				}
			}else{
				likeCount.setVisibility(View.GONE);
				likeCount.setText("0"+ getString(R.string.msgLikeCount));
			}
			//Set Group Follow Counter
			if(!cardData.optBoolean("group_follow") && fromPopular && !cardData.has("ad_id")){
				groupFollow.setVisibility(View.VISIBLE);
				groupFollow.setOnClickListener(new FollowListener(cardData.optInt("assign_gid")));
			}else{
				groupFollow.setVisibility(View.GONE);
			}
			//Set Comment Counter
			if(cardData.has("data") && data != null && data.has("comment_count") && data.optInt("comment_count")>0){
				commentCount.setText(data.optInt("comment_count") + getString(R.string.msgCommentCount));
				commentCount.setVisibility(View.VISIBLE);
				
			}else{
				commentCount.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the centre spinner; loadStop hides it again.
	 */
	private void loadStart(){
		if(loading != null)
			loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also ends the swipe refresh indicator, so each reply handler that calls this clears both
	 * kinds of loading at once.
	 */
	private void loadStop(){
		if(laySwipe != null){
			laySwipe.setRefreshing(false);
		}
		if(loading != null)
			loading.setVisibility(View.GONE);
	}
	/**
	 * Controller listener for the image view: keeps the animatable of an animated image so taps
	 * can start and stop it, and resizes the view to the screen width once the final image is
	 * known.
	 */
	private class FrescoListener extends BaseControllerListener{
		private Animatable animatable;
		private String path;
		private SimpleDraweeView view;
		public FrescoListener(String path)
		{
			this.path = path;
			img_thub2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(animatable != null){
						//  如果已經有gif在播放了，則停止播放
						if(animatable.isRunning()){
							gifPlay.setVisibility(View.VISIBLE);
							animatable.stop();
						}else{
							gifPlay.setVisibility(View.GONE);
							animatable.start();
						}
					}
				}
			});
		}
		@Override
		public void onFinalImageSet(String id, Object imageInfo,
				Animatable animatable) {
			super.onFinalImageSet(id, imageInfo, animatable);
			int screen_w = CommonFunction.getScreenWidthPx(getApplicationContext());
			ViewGroup.LayoutParams pa = img_thub2.getLayoutParams();
			
			int image_w = ((ImageInfo) imageInfo).getWidth();
			// Keeps the aspect ratio: on a 1080 px screen a 540 by 300 image gives scale 2.0 and a
			// height of 600.
			float scale = (float) screen_w / image_w;

			pa.width = screen_w;
			pa.height = (int) (((ImageInfo) imageInfo).getHeight() * scale);
			
			img_thub2.setLayoutParams(pa);
			this.animatable = animatable;
			// The play overlay shows only when the loaded image is animated.
			if(animatable!= null){
				gifPlay.setVisibility(View.VISIBLE);
			}else{
				gifPlay.setVisibility(View.GONE);
			}
			// The tag records which address the view now shows.
			img_thub2.setTag(path);
			

		}

	}
	
	private class GifHelper extends GifDataDownloader {
		private CustomImageView customImageView;
		
		public GifHelper(CustomImageView customImageView) {
			this.customImageView = customImageView;
		}
		
		@Override
		protected void onPreExecute() {
			if(gifBytes != null){
				cancel(true);
			}
			else{
				super.onPreExecute();
			}
		}

		@Override
		protected void onPostExecute(byte[] bytes) {
			if (customImageView != null) {
				gifBytes = bytes;
				customImageView.setBytes(bytes);
				customImageView.getGifView().startAnimation();
				customImageView.getImageView().setVisibility(View.GONE);
				customImageView.getGifView().setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Opens a goto address. For ad cards the click is reported first, then addresses whose path
	 * has an "exchange" or "task" segment go to adLink; other addresses, and any parsing failure,
	 * open GoToActivity.
	 */
	class ShowGotoListener implements View.OnClickListener {
		private String title, gotoUri;
		private boolean isAD = false;
		private int ad_id;
		ShowGotoListener(String title, String path){
			this.title = title;
			this.gotoUri = path;
		}
		
		public void isAD(boolean isAD){
			this.isAD = isAD;
		}
		
		public void setAdevrtID(int ad_id){
			this.ad_id = ad_id;
		}
		
		@Override
		public void onClick(View v) {
			if(isAD){
				try {
					// The click is reported before parsing, so it is counted even when the address
					// cannot be parsed.
					op.executeAction(new AdvertRequest(ad_id, AdvertActor.AD_OP_CLICK));
					URI uri = new URI(gotoUri);
					String[] paths = uri.getPath().split("/");
					boolean exchange = false;
					boolean bonusTask = false;
					for(String path : paths)
						if(path.equals("exchange")){
		                    exchange = true;
		                }
						else if(path.equals("task"))
							bonusTask = true;
					if(exchange || bonusTask)
						adLink(gotoUri);
					else{
						gotoActivity();
					}

				} catch (Exception e) {
					gotoActivity();
				}
			}else
				gotoActivity();
		}
		
		private void gotoActivity(){
			Intent gotoIntent = new Intent(CardDetailActivity.this, GoToActivity.class);
			gotoIntent.putExtra("title", title);
			gotoIntent.putExtra("gotoUri", gotoUri);
			startActivity(gotoIntent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
	}
	
    /**
     * Link span that logs its address and opens it in GoToActivity instead of handing it to the
     * system; unlike ShowGotoListener it passes no title.
     */
    private class MyURLSpan extends ClickableSpan{
        private String mUrl;
        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            RTILog.t("MyUrlSpan", mUrl);
        	Intent gotoIntent = new Intent(CardDetailActivity.this, GoToActivity.class);
			gotoIntent.putExtra("gotoUri", mUrl);
			startActivity(gotoIntent);
        }
    }

    class ShowVideoListener implements View.OnClickListener {
		private String path;
		private int type;
		ShowVideoListener(int type, String path){
			this.path = path;
			this.type = type;
		}
		
		@Override
		public void onClick(View v) {
			try{
				if(path.equals("")){
					ImageToast.makeNormal(getApplicationContext(), R.string.linkNotAvailable);
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
		            Uri name = Uri.parse(path);
		            if(type==200){
		            	String intentType = "video/*";
		            	intent.setDataAndType(name, intentType);
		            }else{
		            	intent.setData(name);
		            }
		            startActivity(intent);
				}
			}catch(ActivityNotFoundException e) {
                ImageToast.makeNormal(getApplicationContext(), "找不到影片播放器");
            }
			
		}
	}
    
    /**
     * Opens ShowOneImage with the image address; the ad id and title are added only when the id is
     * not 0 and the title is not null.
     */
    class ShowImageListener implements View.OnClickListener {
		private String path;
		private int ad_id = 0;
		private String title = null;
		ShowImageListener(String path){
			this.path = path;
		}
		
		ShowImageListener(String path, int ad_id, String title){
			this.path = path;
			this.ad_id = ad_id;
			this.title = title;
		}
		
		@Override
		public void onClick(View v) {
			Intent imageIntent = new Intent(getApplicationContext(), ShowOneImage.class);
			if(ad_id != 0 && title != null){
				imageIntent.putExtra("ad_id", ad_id);
				imageIntent.putExtra("title", title);
			}
                imageIntent.putExtra("url", path);

                startActivity(imageIntent);
		}
	}
    
    /**
     * Plays the bounce and sends like or unlike depending on the current isLike. The bounce
     * redraws the current state; the new state appears when onCardLike calls initView.
     */
    class LikeListener implements View.OnClickListener {
    	private int mid, assign_uid;
    	LikeListener(int mid, int assign_uid){
    		this.mid = mid;
    		this.assign_uid = assign_uid;
    	}
		@Override
		public void onClick(View v) {
			likeAnimation();
			// 5: cancel like, 4: like
			if(isLike)
				op.executeAction(new MsgCardRequest(5, mid, assign_uid));
			else
				op.executeAction(new MsgCardRequest(4, mid, assign_uid));
		}
	}
    
    /**
     * Same pattern for favorites: the bounce runs, then favorite or unfavorite is sent by the
     * current isFavorite, and onFavorite or onUnFavorite redraws the new state.
     */
    class FavoriteListener implements View.OnClickListener {
    	private int mid, assign_uid;
    	FavoriteListener(int mid, int assign_uid){
    		this.mid = mid;
    		this.assign_uid = assign_uid;
    	}
		@Override
		public void onClick(View v) {
			favoriteAnimation();
			// 3: cancel favorite, 2: favorite
			if(isFavorite)
				op.executeAction(new MsgCardRequest(3, mid, assign_uid));
			else
				op.executeAction(new MsgCardRequest(2, mid, assign_uid));
		}
	}
    
    /**
     * Sends the sign request and sets result 114 right away, without waiting for the reply.
     */
    class SignedListener implements View.OnClickListener {
    	private int mid, uid;
    	SignedListener(int mid, int uid){
    		this.mid = mid;
    		this.uid = uid;
    	}
		@Override
		public void onClick(View v) {
			// sign the card
			op.executeAction(new MsgRequest(8, mid, uid, true));
			setResult(114);
		}
	}
    
    /**
     * Asks to follow the card's assigned group; the reply arrives in communityListener.
     */
    class FollowListener implements View.OnClickListener {
    	private int gid;
    	FollowListener(int gid){
    		this.gid = gid;
    	}
		@Override
		public void onClick(View v) {
			op.executeAction(new CommunityRequest(gid, true));
		}
	}
    
    /**
     * Built on first use and reused afterwards: both axes shrink from 1.3 to 1.0 over 500 ms at a
     * constant rate. When the Y animation starts, the icon and text colour are redrawn from
     * isLike.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)  
    private void likeAnimation() {
        if (likeAnimatorSet == null) {
	        likeAnimatorSet = new AnimatorSet();
	        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(likeImage, "scaleX",1.3f, 1.0f);
	        bounceAnimX.setDuration(500);
	        bounceAnimX.setInterpolator(new LinearInterpolator());
	        
	        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(likeImage, "scaleY", 1.3f, 1.0f);
	        bounceAnimY.setDuration(500);
	        bounceAnimY.setInterpolator(new LinearInterpolator());
	        bounceAnimY.addListener(new AnimatorListenerAdapter() {  
	            @Override  
	            public void onAnimationStart(Animator animation) {  
	            	if(isLike){
	            		likeImage.setImageResource(R.drawable.like);
	            		like.setTextColor(Color.rgb(87, 221, 194));
	            	}
	            	else
	            	{
	            		like.setTextColor(Color.rgb(139, 139, 139));
	            		likeImage.setImageResource(R.drawable.unlike);
	            	}
	            }
	        });  
	        
	        likeAnimatorSet.play(bounceAnimX).with(bounceAnimY);
	        likeAnimatorSet.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            }
	        });
	        likeAnimatorSet.start();
        }else{
        	likeAnimatorSet.start();
        }
    }

    /**
     * Same bounce for the favorite icon, with icon and colour taken from isFavorite when it
     * starts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)  
    private void favoriteAnimation() {
        if (favoriteAnimatorSet == null) {
	        favoriteAnimatorSet = new AnimatorSet();
	
	        
	        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(favoriteImage, "scaleX",
	        		1.3f, 1.0f);
	        bounceAnimX.setDuration(500);
	        bounceAnimX.setInterpolator(new LinearInterpolator());
	        
	        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(favoriteImage, "scaleY", 
	        		1.3f, 1.0f);
	        bounceAnimY.setDuration(500);
	        bounceAnimY.setInterpolator(new LinearInterpolator());
	        bounceAnimY.addListener(new AnimatorListenerAdapter() {  
	            @Override  
	            public void onAnimationStart(Animator animation) {  
	                if (isFavorite) {
	                	favoriteImage.setImageResource(R.drawable.favorite);
	                	favorite.setTextColor(Color.rgb(87, 221, 194));
	                } else {
	                	favoriteImage.setImageResource(R.drawable.unfavorite);
	                	favorite.setTextColor(Color.rgb(139, 139, 139));
	                }
	            }  
	        }); 
	        
	        favoriteAnimatorSet.play(bounceAnimX).with(bounceAnimY);
	        favoriteAnimatorSet.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            }
	        });
	        favoriteAnimatorSet.start();
        }else{
        	favoriteAnimatorSet.start();
        }
    }
    
    /**
     * Routes an ad address by its path segments: "exchange" or "task" set a flag and any numeric
     * segment becomes the id, the last one winning. For example "/exchange/42" opens exchange
     * detail 42, "/exchange" the exchange list, "/task/7" task 7 and "/task" the task list. With
     * neither segment nothing opens, and a bad address is only logged.
     */
    public void adLink(String url)
    {
    	try {
			URI uri = new URI(url);
			String[] paths = uri.getPath().split("/");
			boolean exchange = false;
			boolean bonusTask = false;
			int id = 0;
			for(String path : paths){
			if(path.equals("exchange")){
                exchange = true;
            }
			else if(path.equals("task"))
				bonusTask = true;
			else{
				// Non-numeric segments, including the empty first one, fail to parse and leave id
				// unchanged.
				try {
					id = Integer.parseInt(path);
				} catch (Exception e) {
				}
			}
		}
		if(exchange && id > 0)
	    {
	        Intent intent = new Intent();
	        intent.putExtra("pid", id);
	        intent.setClass(CardDetailActivity.this, ExchangeDetailActivity.class);
	        startActivityForResult(intent, 0);
	      	overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	    }
		else if(exchange && id ==0)
		{
			 Intent intent = new Intent();
		     intent.setClass(CardDetailActivity.this, AdExchangeActivity.class);
		     startActivityForResult(intent, 0);
		     overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
		else if(bonusTask && id > 0)
	    {
	        Intent intent = new Intent();
	        intent.setClass(CardDetailActivity.this, TaskDetailActivity.class);
	        intent.putExtra("taskID",id);
	        startActivityForResult(intent, 0);
	      	overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	    }
		else if(bonusTask && id ==0)
		{
			 Intent intent = new Intent();
		     intent.setClass(CardDetailActivity.this, AdTaskActivity.class);
		     startActivityForResult(intent, 0);
		     overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Compares the local year, month and day of a millisecond time with the current time; callers
     * multiply second timestamps by 1000 first.
     */
    public static boolean isToday(long when) {  
        Time time = new Time();  
        time.set(when);  

        int thenYear = time.year;  
        int thenMonth = time.month;  
        int thenMonthDay = time.monthDay;  

        time.set(System.currentTimeMillis());   
        return (thenYear == time.year)  
                && (thenMonth == time.month)  
                && (thenMonthDay == time.monthDay);  
    }
    
    /**
     * Makes web links in the text open inside the app: it turns on web link detection and
     * arrow-key movement, then copies the text and swaps each URLSpan for a MyURLSpan over the
     * same range. Text that is not Spannable, or has no links, is left as it is.
     */
    private void SetLinkClickIntercept(TextView tv) {
        tv.setAutoLinkMask(Linkify.WEB_URLS);    
        tv.setMovementMethod(ArrowKeyMovementMethod.getInstance());
    		CharSequence text = tv.getText();
			if (text instanceof Spannable) {
				 int end = text.length();
				 SpannableStringBuilder spannable = new SpannableStringBuilder(text);
				 Spannable sp = (Spannable)tv.getText();
				 URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				 if(urls.length == 0)
					 return;
				 // replace each URL span with one that opens the link in the app
				 for (int i = 0; i < urls.length; i++) {
					 
					 URLSpan uri = urls[i];
					 makeLinkClickable(spannable, uri);
				 }
				 tv.setText(spannable);
			}
    }
    
    /**
     * Replaces one span with an in-app link span, keeping its start, end and flags so only where
     * the link opens changes.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        MyURLSpan mURLSpan = new MyURLSpan(span.getURL());
        strBuilder.removeSpan(span);
        strBuilder.setSpan(mURLSpan, start, end, flags);
    }
    
    /**
     * Shows the spinner as a side effect and returns the comment-page request for this card;
     * refresh is false only from the load-more path and true from every other caller.
     */
    private MsgCardRequest getMsgCardRequest(boolean refresh) {
    	loading.setVisibility(View.VISIBLE);
		return new MsgCardRequest(cardData.optInt("id"), 0L, null, refresh, sort);
	}
    
    /**
     * Opens the comment editor with the current text and comment id; its result comes back through
     * onActivityResult.
     */
    public void editComment(int cmId, String originalComment){
    	Intent intent = new Intent();
		intent.setClass(this, CommentEditActivity.class);
		intent.putExtra("comment", originalComment);
		intent.putExtra("cmId", cmId);
		startActivityForResult(intent, 0);
    }
    
    /**
     * Both switches run for every result: the first, by request code, handles the picker, camera
     * and cropper; the second, by result code, handles replies from child screens. A picked GIF is
     * sent as it is, other images go through the cropper first, and the cropper's output becomes
     * the comment image.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
		case PHOTO:
			// A cancelled picker returns no data and is skipped by this check.
			if(result!=null && result.getData()!=null){
				String path = CommonFunction.getPath(getApplicationContext(),result.getData());
				imageUri = result.getData();
				//gif不用裁切直接上傳
				if(path != null && path.endsWith(".gif")){
					op.executeAction(getCommentRequest());
				}else{
					beginCrop(imageUri);
				}
			}
			break;
		case CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				beginCrop(cameraUri);
			}
			break;
		case 6709:
			// result of the cropper
			if (resultCode == Activity.RESULT_OK) {
				imageUri = Cropper.getOutput(result);
				op.executeAction(getCommentRequest());
			}else if (resultCode == 404) {
				Toast.makeText(this, Cropper.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		switch(resultCode) {
		// Result 111 reloads the comment page and scrolls to the end; 119 only redraws the card.
		case 111:
			// a new reply was posted: reload and jump to the bottom
			isBottomSelect = true;
			op.executeAction(getMsgCardRequest(true));
			break;
		case 119:
			initView();
			break;
		}
		super.onActivityResult(requestCode, resultCode, result);
	}
    
    /**
     * Crops into one fixed cache file, which each new crop overwrites.
     */
    private void beginCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "comment_crop_image.jpg"));
		new Cropper(source).output(outputUri).start(this);
	}
    
	/**
	 * Comment text is trimmed and sent together with any pending image; an image marks the request
	 * as type 1, otherwise 0, and clearing imageUri makes the next send text only.
	 */
	private MsgCardRequest getCommentRequest(){
		// 1: add comment
		MsgCardRequest request = new MsgCardRequest(1, cardData.optInt("id"),commentEdit.getText().toString().trim());
		if(imageUri != null){
			// image comment
			request.setCommentType(1);
			request.setFile(CommonFunction.GetImageFile(getApplicationContext(),DrupalUserData.getData(op).getUid(),imageUri));
			imageUri = null;
		}else{
			// text comment
			request.setCommentType(0);
		}
		return request;
	}
	
	/**
	 * Enables the send button only when the text has something besides whitespace; for "  " it
	 * stays disabled with the other background.
	 */
	private class EditTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(commentSubmit!=null){
				if(s.toString().trim().length()>0){
					commentSubmit.setEnabled(true);
					commentSubmit.setBackgroundResource(R.drawable.comment_btn);
				}else{
					commentSubmit.setEnabled(false);
					commentSubmit.setBackgroundResource(R.drawable.comment_btn_enable);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
	
	/**
	 * Dialog button that likes or unlikes a comment by its state when the dialog was built, then
	 * closes the dialog; without an operation object it only closes.
	 */
	private class CommentLike implements View.OnClickListener {
		private int cmId;
		private boolean isLiked;
		private Dialog dialog;
		
		public CommentLike(int cmId, boolean isLiked, Dialog dialog) {
			this.cmId = cmId;
			this.isLiked = isLiked;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			if(op != null){
				// 9: cancel comment like, 8: like comment
				if(isLiked){
					op.executeAction(new MsgCardRequest(9, cmId));
				}else{
					op.executeAction(new MsgCardRequest(8, cmId));
				}
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * Option dialog for one comment, with position already adjusted for the header row. Editing
	 * needs the owner and a non-image comment; delete shows for the owner or a manager and reads
	 * disable when a manager acts on someone else's comment; copy hides for images; report appears
	 * only to non-managers on others' comments and, once reported, shows the review text with no
	 * click action.
	 */
	private void createCommentDialog(final int position) {
		final JSONObject commentData = (JSONObject) commentAdapter.getItem(position);
		if(commentData != null){
			RTILog.t("commentDialog", commentData.toString());
			final int CMID = commentAdapter.getCMID(position);
			final Dialog dialog = new Dialog(this);
			final boolean isOwner = commentAdapter.isOwner(position, DrupalUserData.getData(op).getUid());
			int commentType = commentAdapter.getCommentType(position);
			View customV = LayoutInflater.from(this).inflate(R.layout.dialog_comment_option, null);
			
			//init button
	        TextView commentLike = (TextView) customV.findViewById(R.id.option_like);
	        TextView commentEdit = (TextView) customV.findViewById(R.id.option_edit);
	        TextView commentDel = (TextView) customV.findViewById(R.id.option_del);
	        TextView contentCopy = (TextView) customV.findViewById(R.id.option_copy);
	        TextView commentSuck = (TextView) customV.findViewById(R.id.option_suck);
	        
	        //comment operation - like
	        if(commentAdapter.isLiked(position))
	        	commentLike.setText(getString(R.string.comment_option_dislike));
	        else
	        	commentLike.setText(getString(R.string.comment_option_like));
	        CommentLike onclick = new CommentLike(CMID,commentAdapter.isLiked(position),dialog);
	        commentLike.setOnClickListener(onclick);
	        
	        //comment operation - edit
	        if(isOwner && commentType != 1){//如果是留言者且不是圖檔才可以編輯
	        	commentEdit.setVisibility(View.VISIBLE);
	        	commentEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						editComment(commentData.optInt("cm_id"), commentData.optString("comment"));
						dialog.dismiss();
					}
				});
	        }
	        
	        //comment operation - del/disable
	        if(!isOwner && isManager){
	        	commentDel.setText(R.string.comment_option_disable);
	        }else{
	        	commentDel.setText(R.string.comment_option_del);
	        }
	        if(commentAdapter.isOwner(position, DrupalUserData.getData(op).getUid()) || isManager){
	        	commentDel.setVisibility(View.VISIBLE);
	        	commentDel.findViewById(R.id.option_del).setOnClickListener(new View.OnClickListener(){
	 		       @Override
	 		       public void onClick(View v) {
	 		    	  // Chooses which confirm message to show; both actions end in the same delete
	 		    	  // request.
	 		    	  int action = (!isOwner && isManager) ? ACTION_COMMENT_DISABLE : ACTION_COMMENT_DEL;
	 		       	  createConfirmDialog(action,CMID);
	 		       	  dialog.dismiss();
	 		       }
	        	});
	        }
	        
	        //comment operation - copy
	        if(commentType != 1){
	        	contentCopy.setOnClickListener(new View.OnClickListener() {
	        		@Override
					public void onClick(View v) {
	        			String content = commentAdapter.getContent(position);
						if(content!=null){
							if (Build.VERSION.SDK_INT < 11) {
		        				 ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
		        				 clipboard.setText(content);  
		        			 }else {
		        			     android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        			     ClipData clip = ClipData.newPlainText("Copied Text",content);
		        			     clipboard.setPrimaryClip(clip);
		        			 }
		        			ImageToast.makeNormal(getApplicationContext(), getString(R.string.hint_copy));
		        			
		        			dialog.dismiss();
						}
					}
				});
	        }else{
	        	contentCopy.setVisibility(View.GONE);
	        }
	        
	      //comment operation - report
	        if(!isOwner && !isManager){
	        	
	        	if(commentAdapter.isSucks(position)){
	        		commentSuck.setText(getString(R.string.comment_options_review));
	        	}else{
	        		commentSuck.setText(getString(R.string.comment_option_report));
	        		commentSuck.setOnClickListener(new View.OnClickListener() {
		        		
						@Override
						public void onClick(View v) {
							createConfirmDialog(ACTION_COMMENT_SUCK,CMID);
							dialog.dismiss();
						}
					});
	        	}
	        }else{
	        	commentSuck.setVisibility(View.GONE);
	        }
	        
			
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(customV);
	        dialog.show();
		}
	}
	
	/**
	 * Rebuilds the card option list from scratch on each call, reusing the popup and its adapter.
	 * Ad cards get only copy. Example: a manager viewing someone else's card gets copy, disable,
	 * sticky or unsticky, and refresh when comments are on; an owner who is not a manager gets
	 * copy, edit, delete and refresh. Reporting is left out for class, event and school groups,
	 * and clicks are matched by label text.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initPopupWindow(){
		getCardData();
		if(cardOption == null)
			cardOption = new ListPopupWindow(CardDetailActivity.this);
		if(optionAdapter == null)
			optionAdapter = new PopupWindowAdapter(CardDetailActivity.this);
		ArrayList<String> items = new ArrayList<String>();
		boolean isOwner = cardData.optInt("owner") == DrupalUserData.getData(op).getUid();
		items.add(getString(R.string.card_option_copy));
		boolean canReport = true;
		if(cardData.optString("gtype_name").equals(getString(R.string.group_class))
				|| cardData.optString("gtype_name").equals(getString(R.string.group_event))
				|| cardData.optString("gtype_name").equals(getString(R.string.group_school))){//班級、活動、學校卡片不能被檢舉
			canReport = false;
		}
		if(!isAD){
			if(isOwner)
				items.add(getString(R.string.card_option_edit));
			if(!isOwner && isManager)
				items.add(getString(R.string.card_option_disable));
			else if(isOwner || isManager)
				items.add(getString(R.string.card_option_del));
			if(!isOwner && !isManager && canReport){
				items.add(getString(R.string.card_option_suck));
			}
			if(isManager){
				if(cardData.optJSONObject("data").optInt("sticky") == 0){
					items.add(getString(R.string.card_option_sticky));
				}else{
					items.add(getString(R.string.card_option_unsticky));
				}
			}
			if(showComment == 1){
				items.add(getString(R.string.card_option_refresh));
			}
		}
		optionAdapter.setItems(items, null);
		cardOption.setAdapter(optionAdapter);
		cardOption.setContentWidth(WowbWowFunction.MeasurePopupWidth(this, optionAdapter));
		cardOption.setHeight(ListPopupWindow.WRAP_CONTENT);
		cardOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String)optionAdapter.getItem(position);
				if(item.equals(getString(R.string.card_option_refresh))){
					op.executeAction(getMsgCardRequest(true));
				}else if(item.equals(getString(R.string.card_option_copy))){
						// Copies the title and content joined by a newline, through the old text
						// clipboard before API 11 and through ClipData after.
						String content =cardData.optString("title")+"\n"+ cardData.optString("content");
						if(content==null)
							return;
						if (Build.VERSION.SDK_INT < 11) {
	        				 ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
	        				 clipboard.setText(content);  
	        			 }else {
	        			     android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	        			     ClipData clip = ClipData.newPlainText("Copied Text",content);
	        			     clipboard.setPrimaryClip(clip);
	        			 }
						ImageToast.makeNormal(getApplicationContext(), getString(R.string.hint_copy));
				}else if(item.equals(getString(R.string.card_option_edit))){
					Intent editIntent = new Intent();
					editIntent.setClass(CardDetailActivity.this, CardAddActivity.class);
					editIntent.putExtra("isEdit", true);
					editIntent.putExtra("gid", gid);
					editIntent.putExtra("mid", cardData.optInt("id"));
					editIntent.putExtra("title", cardData.optString("title"));
					editIntent.putExtra("content", cardData.optString("content"));
					editIntent.putExtra("data",cardData.toString());
					startActivityForResult(editIntent, 0);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}else if(item.equals(getString(R.string.card_option_del)) || 
						item.equals(getString(R.string.card_option_disable))){
					int MID = cardData.optInt("id");
					int action = 0;
					if(item.equals(getString(R.string.card_option_del)))
						action = ACTION_CARD_DEL;
					else if(item.equals(getString(R.string.card_option_disable))){
						action = ACTION_CARD_DISABLE;
					}
					createConfirmDialog(action,MID);
				}else if(item.equals(getString(R.string.card_option_sticky))){
					// Sticky requests carry the card id, the group id and the new state; the reply
					// redraws the card and the popup.
					loadStart();
					op.executeAction(new MsgCardRequest(cardData.optInt("id"), gid, true));
				}else if(item.equals(getString(R.string.card_option_unsticky))){
					loadStart();
					op.executeAction(new MsgCardRequest(cardData.optInt("id"), gid, false));
				}else if(item.equals(getString(R.string.card_option_suck))){
					createConfirmDialog(ACTION_CARD_SUCK,cardData.optInt("id"));
				}
				cardOption.dismiss();
				isOptionShow = false;
			}
		});
	}
	
	/**
	 * Offers camera or album as the source of a comment image; the dialog is 90% of the screen
	 * width with no background dimming.
	 */
	private void createImageDialog(){
		final Dialog dialog = new Dialog(this);
		View customV = LayoutInflater.from(this).inflate(R.layout.dialog_card_add_camera_option, null);
        customV.setMinimumWidth(CommonFunction.getScreenWidthPx(getApplicationContext()) * 0);
        
        //init button
        TextView camera = (TextView) customV.findViewById(R.id.camera);
        TextView album = (TextView) customV.findViewById(R.id.album);
        
        //Capture image from Camera
        camera.setOnClickListener(new View.OnClickListener(){
	       @Override
	       public void onClick(View v) {
	    	  ContentValues values = new ContentValues();
	    	  values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    	  
	    	  // The photo is written to a timestamp-named file in external storage; cameraUri
	    	  // keeps its address for the CAMERA result, which sends it to the cropper.
	    	  File imgFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis()+".jpg");
	    	  cameraUri = Uri.fromFile(imgFile);
	    	  Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	  cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	    	  startActivityForResult(cameraIntent, CAMERA);	    	  
	    	  dialog.dismiss();
		   }
        });
        
        album.setOnClickListener(new View.OnClickListener(){
 	       @Override
 	       public void onClick(View v) {
 	    	  Intent albumIntent =  new Intent();
 	    	  albumIntent.setType("image/*");
 	    	  albumIntent.setAction(Intent.ACTION_GET_CONTENT);
 	    	  startActivityForResult(albumIntent, PHOTO);
 	    	  dialog.dismiss();
 		   }
         });
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customV);
        
        WindowManager.LayoutParams	lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.0f;//去背景遮罩  
		int width = (int) (CommonFunction.getScreenWidthPx(getApplicationContext()) * 0.9f);
		lp.width = width;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	
	/**
	 * Lists five reason strings and sends the chosen reason's text with the given action and id.
	 */
	private void createSuckDialog(final int action, final int id){
		final String [] items = {
			getString(R.string.comment_suck_option_1), 
			getString(R.string.comment_suck_option_2),
			getString(R.string.comment_suck_option_3),
			getString(R.string.comment_suck_option_4),
			getString(R.string.comment_suck_option_5)
		};
		AlertDialog.Builder dg = new AlertDialog.Builder(this);
		dg.setItems(items, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				op.executeAction(new MsgCardRequest(action, id, items[which]));
			}
		});
        dg.show();
	}
	
	/**
	 * Confirms a card or comment action. Delete and disable of a card both send request type 15,
	 * delete and disable of a comment both send type 12, so only the message differs; the report
	 * actions open the reason list instead of sending at once.
	 */
	private void createConfirmDialog(final int action,final int id){
		String msg = null;
		switch(action){
			case ACTION_CARD_DEL:
				msg = getString(R.string.card_detail_delete_confirm);
				break;
			case ACTION_CARD_DISABLE:
				msg = getString(R.string.card_detail_disable_confirm);
				break;
			case ACTION_COMMENT_DEL:
				msg = getString(R.string.comment_delete_hint);
				break;
			case ACTION_COMMENT_DISABLE:
				msg = getString(R.string.comment_disable_hint);
				break;
			case ACTION_COMMENT_SUCK:
				msg = getString(R.string.comment_suck_hint);
				break;
			case ACTION_CARD_SUCK:
				msg = getString(R.string.card_suck_hint);
				break;
		}
		final MyDialog delDialog = new MyDialog(this);
        delDialog.setMessage(msg);
        delDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(action){
							case ACTION_CARD_DEL:
							case ACTION_CARD_DISABLE:
								loadStart();
								// 15: disable card
								op.executeAction(new MsgCardRequest(15, id));
								break;
							case ACTION_COMMENT_DEL:
							case ACTION_COMMENT_DISABLE:
								loadStart();
								// 12: delete comment
								op.executeAction(new MsgCardRequest(12, id));
								break;
							case ACTION_CARD_SUCK:	
								// 19: report card
								createSuckDialog(19,id);					
								break;
							case ACTION_COMMENT_SUCK:
								// 18: report comment
								createSuckDialog(18,id);
								break;
						}
						delDialog.dismiss();
						
					}
				});
        delDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), 
				  new DialogInterface.OnClickListener(){
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  dialog.dismiss();
					}
        });
        delDialog.show();
	}
	
	/**
	 * Finds the more icon by its label key and makes it toggle the option popup anchored to it.
	 * cardOption is built by initPopupWindow, which setOperationData calls right after initUnit.
	 */
	private void setMenuClickListener(ArrayList<HashMap<String, ImageView>> menuArray){
		if(menuArray != null){
			for(int i = 0;i < menuArray.size() ; i++){
				HashMap<String, ImageView> menu = menuArray.get(i);
				if(menu.containsKey(getString(R.string.menu_more))){
					menu.get(getString(R.string.menu_more)).setOnClickListener(new View.OnClickListener() {
						@Override
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						public void onClick(View v) {
							if(isOptionShow){
								cardOption.dismiss();
								isOptionShow = false;
							}else{
								isOptionShow = true;
								cardOption.setAnchorView(v);
								cardOption.show();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Pull to refresh reloads the first comment page and clears scrollbottomFlag so paging can
	 * resume after it.
	 */
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			laySwipe.setRefreshing(true);
			scrollbottomFlag = false;
			op.executeAction(getMsgCardRequest(true));
		}
	};
	
	/**
	 * Reads the card at position from the favorite, popular or plain message list; optJSONObject
	 * gives null when that index holds no object.
	 */
	private void getCardData(){
		if(fromFavorite){//收藏
			cardData = MsgWallData.getData(op).getFilterList().optJSONObject(position);
		}else if(fromPopular){//熱門
			cardData = MsgWallData.getData(op).getPopularList().optJSONObject(position);
		}else{//一般、瀑布流跳過來的
			cardData = MsgWallData.getData(op).getMsgList().optJSONObject(position);
		}
	}
}
