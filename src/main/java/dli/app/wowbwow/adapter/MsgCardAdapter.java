/*
 * Turns a JSON array of message cards into list rows, inflating one recycled card layout per row
 * and filling it from each card's top-level fields and its nested data object. getView first hides
 * every optional widget, then reveals the header, body text, go-to button, sign or push badge,
 * type-specific media or panels, and the like, favorite, comment and follow controls as the card's
 * fields require. Taps are handled by small listener classes that either start another screen or
 * send a request through the IOperationData given to setOperationData; like and favorite taps also
 * play a bounce animation cached per row. The host activity or fragment, given through setActivity
 * and setFragment, is told when the list turns empty or non-empty and receives card-detail and
 * ad-link callbacks. A null or empty list is drawn as a single empty-state row.
 */
package dli.app.wowbwow.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.ad.AdvertActor;
import dli.actor.ad.AdvertRequest;
import dli.actor.community.CommunityRequest;
import dli.actor.msg.MsgCardRequest;
import dli.actor.msg.MsgRequest;
import dli.app.tool.CustomImageView;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CardFilterActivity;
import dli.app.wowbwow.CommunityContent;
import dli.app.wowbwow.GoToActivity;
import dli.app.wowbwow.HomeworkActivity;
import dli.app.wowbwow.MyFavoriteActivity;
import dli.app.wowbwow.ParentShareAddActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.ShowOneImage;
import dli.app.wowbwow.extend.CustomImageLoadingListener;
import dli.app.wowbwow.extend.GoToImageButton;
import dli.app.wowbwow.extend.PopularFragment;
import dli.app.wowbwow.fragment.MsgListFragment;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;
import dli.ui.gifimageview.GifDataDownloader;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgCardAdapter extends BaseAdapter {
	/**
	 * Optional host fragment: toCardDetail checks it for PopularFragment, and advert links look
	 * for MsgListFragment.
	 */
	private Fragment _fragment;
	/**
	 * Host activity set by setActivity. getCount, getView, toCardDetail and ShowGotoListener cast
	 * it to one of several screen types, and a screen type not matched there gets no callback.
	 */
	private Activity _activity;
	/**
	 * Used for inflation, resources and starting screens. MyURLSpan and ShowGotoListener cast it
	 * to Activity for the slide transition, so it must be an Activity when those links are tapped.
	 */
	private Context _context;
	private LayoutInflater layoutInflater;
	/**
	 * Card array behind every position. The constructor replaces null with an empty array, but
	 * updateList can store null, which getCount and getView both treat as empty.
	 */
	private JSONArray list;
	/**
	 * Must be set before any tap that sends a request, because the listeners call op.executeAction
	 * without a null check. getView checks it only before reading family data.
	 */
	private IOperationData op;
	/**
	 * Passed on as the returnSite extra when ShowSendListener opens the parent-share screen.
	 */
	private String _activity_name;
	
	/**
	 * Twelve label resources. itemType below also holds twelve numbers.
	 */
	private int[] itemStr = { 
		R.string.filter_school, 
		R.string.filter_class, 
		R.string.filter_recommend,
		R.string.rec,
		R.string.communication,
		R.string.filter_attend, 
		R.string.comment,
		R.string.filter_award,
		R.string.menu_notice, 
		R.string.menu_questionnaire,
		R.string.filter_contactbook,
		R.string.filter_official
	};
	/**
	 * Several of these numbers (302, 303, 305, 307, 400) are card types that getView tests or
	 * switches on.
	 */
	private int[] itemType = { 
		2,
		302, 
		1,
		400,
		303,
		301, 
		304,
		307, 
		101, 
		305, 
		4, 
		3 
	};
	
	/**
	 * Values of a card's situation field. Within this class only MSG_SITUATION_CONTACTBOOK is
	 * compared, always together with type 304.
	 */
	public static final int MSG_SITUATION_RECOMMEND = 1;
	public static final int MSG_SITUATION_SCHOOL = 2;
	public static final int MSG_SITUATION_OFFICAL = 3;
	public static final int MSG_SITUATION_CONTACTBOOK = 4;
	
	/**
	 * Cleared by the first empty-row render, so the empty notice is held back only on that first
	 * render and shown on later ones.
	 */
	private boolean firstLoad = true;
	private boolean isManager = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private boolean likeStateChange=false;
	private String typekey=null;
	/**
	 * When true, the header shows the group name, with the poster's nickname and an arrow for form
	 * groups, and the follow button may appear. Set by isFromPopular.
	 */
	private boolean fromPopular=false;
	/**
	 * One AnimatorSet per ViewHolder, created on the first like tap for that holder and restarted
	 * afterwards. Because rows are recycled, the entry count is bounded by the number of holders
	 * created.
	 */
	private HashMap<ViewHolder, AnimatorSet> likeAnimations=new HashMap<ViewHolder, AnimatorSet>();
	/**
	 * Same per-holder cache as likeAnimations, for the favorite icon.
	 */
	private HashMap<ViewHolder, AnimatorSet> favoriteAnimations=new HashMap<ViewHolder, AnimatorSet>();
	
	/**
	 * activity_name is kept only for ShowSendListener. setActivity, setFragment and
	 * setOperationData must still be called for callbacks and requests to work.
	 */
	public MsgCardAdapter(Context context, JSONArray listItem, String activity_name) {
		_context = context;
		_activity_name = activity_name;
		layoutInflater = LayoutInflater.from(context);
		list = listItem;
		if(list==null)
			list=new JSONArray();
	
		// Shared options for thumbnails and go-to images: default_bg as the loading, empty and
		// failure picture, memory and disk caching, exact stretched scaling, and 16-bit RGB_565
		// bitmaps to halve memory compared with ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_bg)
		.showImageForEmptyUri(R.drawable.default_bg)
		.showImageOnFail(R.drawable.default_bg).cacheInMemory(true)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Replaces the whole array rather than merging into it, so positions held by existing
	 * listeners refer to the new array after the refresh. Null is accepted and drawn as the empty
	 * row.
	 */
	public void updateList(JSONArray listItem) {
		list = listItem;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		
		// Reports one row for a null or empty list so getView can draw the empty-state layout.
		if (list == null || list.length() < 1) {
			return 1;
		} else {
			// For a non-empty list it also tells a matching host activity that the list is not
			// empty. This side effect repeats every time the count is queried.
			if (_activity instanceof CommunityContent) {
				((CommunityContent) _activity).listEmpty(false);
			} else if (_activity instanceof MyFavoriteActivity) {
				((MyFavoriteActivity) _activity).listEmpty(false);
			} else if (_activity instanceof HomeworkActivity) {
				((HomeworkActivity) _activity).listEmpty(false);
			}
			return list.length();
		}
	}

	public void setTypeKey(String typekey){
		this.typekey=typekey;
	}
	/**判斷是否為空列表
	 * @return
	 */
	public boolean isEmpty(){
		// BaseAdapter answers getCount() == 0 here. Since getCount never returns less than one,
		// the result is false even for an empty list.
		return super.isEmpty();
	}
	@Override
	public Object getItem(int position) {
		// Returns the raw JSON element. An index outside the array throws inside the try and
		// yields null.
		try {
			return list.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	public boolean isAD(int position) {
		try {
			// A card is an advert when it has an ad_id key. A non-object element makes
			// optJSONObject return null, and the resulting exception gives false.
			return list.optJSONObject(position).has("ad_id");
		} catch (Exception e) {
			return false;
		}
	}

	public boolean needSign(int position) {
		try {
			JSONObject msgData = list.getJSONObject(position);
			JSONObject data = msgData.optJSONObject("data");

			// Only confirm 1 cards can need signing. For example, confirm 1, type 100, data.signed
			// 0 gives true, while confirm 2 always falls through to false.
			if (msgData.optInt("confirm") == 1) {
				// Contact-book push cards (type 304 in situation 4) are decided by needPush
				// instead.
				if(msgData.optInt("type")==304&&msgData.optInt("situation")==MSG_SITUATION_CONTACTBOOK){
					return false; //爸媽資訊聯絡簿推播卡時不是在此判斷
				}else if(msgData.optInt("type")==302){
					if(data!=null&&data.has("modify")){
						if (data.optInt("signed")==1&&data.optInt("modify")==0)
							return false;
						else
							return true;
					}else
						return false;
				}else if (data != null) {
					// Other confirm cards need a signature exactly when data.signed is 0. A
					// missing signed key also counts, because optInt defaults to 0.
					if (data.optInt("signed") == 0)
						return true;
					else
						return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean needPush(int position) {
		try {
			JSONObject msgData = list.getJSONObject(position);
			// True only for confirm 1, type 304, situation 4 cards whose data.signed is 0 or
			// absent. Every other case, including a missing data object, falls through to false.
			if(msgData.optInt("confirm") == 1&&msgData.optInt("type")==304){
				if(msgData.optInt("situation")==MSG_SITUATION_CONTACTBOOK){
					JSONObject data = msgData.optJSONObject("data");	
					if (data != null) {
						if (data.optInt("signed") == 0)
							return true;
						else
							return false;
					}
				}					
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		try {
			// The id is read as a string and parsed. A non-numeric id, a missing id or a bad
			// position all give 0, so several rows can share id 0.
			return Long
					.parseLong(list.getJSONObject(position).getString("id"));
		} catch (Exception e) {
		}
		return 0l;
	}

	public void isManager(boolean manager) {
		isManager = manager;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (list == null || list.length() < 1) {
			// The empty layout is inflated anew on each render and carries no ViewHolder tag, so a
			// later non-empty render will not reuse it.
			convertView = layoutInflater.inflate(R.layout.empty, parent, false);
			// Shows the empty notice on every empty render except the first one for this adapter.
			boolean show = true;
			if (firstLoad) {
				show = false;
				firstLoad = false;
			}
			if (_activity instanceof CommunityContent) {
				((CommunityContent) _activity).listEmpty(show);
			} else if (_activity instanceof MyFavoriteActivity) {
				((MyFavoriteActivity) _activity).listEmpty(show);
			} else if (_activity instanceof HomeworkActivity) {
				((HomeworkActivity) _activity).listEmpty(show);
			}
		} else {
			ViewHolder vh;
			String thumb = null;
			// Only convertViews tagged with a ViewHolder are reused. The empty-state view fails
			// this test and is replaced by a fresh card layout.
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolder)) {
				convertView = layoutInflater.inflate(R.layout.msg_cell_oral,
						parent, false);

				vh = new ViewHolder();
				vh.msgContent = (RelativeLayout) convertView
						.findViewById(R.id.msgContent);
				vh.msgType = (TextView) convertView.findViewById(R.id.msgType);
				vh.msgTitle = (TextView) convertView
						.findViewById(R.id.msgTitle);
				vh.msgDate = (TextView) convertView.findViewById(R.id.msgDate);
				vh.msgGoTo = convertView.findViewById(R.id.msgGoTo);
				vh.msgGoToTitle = (TextView) convertView
						.findViewById(R.id.msgGoToTitle);
				vh.msgGoToUrl = (TextView) convertView
						.findViewById(R.id.msgGoToUrl);
				vh.msgSend = convertView.findViewById(R.id.msgSend);
				vh.msgOralStatus = (ImageView) convertView
						.findViewById(R.id.msgOralStatus);
				vh.img_thub = (CustomImageView) convertView
						.findViewById(R.id.img_thub);
				//fresco
				vh.img_thub2=(SimpleDraweeView)convertView
						.findViewById(R.id.img_thub2);
				vh.play=(ImageView)convertView
						.findViewById(R.id.gifPlay);
				//youtube
				vh.youtube_thub = (ImageView) convertView
						.findViewById(R.id.youtube_thub);
				
				vh.img_video_play=(ImageView) convertView
						.findViewById(R.id.img_video_play);
				vh.msgParent = (LinearLayout) convertView
						.findViewById(R.id.msgParent);
				vh.msgDetail = (TextView) convertView
						.findViewById(R.id.msgDetail);
				vh.imgLoading = (ProgressBar) convertView
						.findViewById(R.id.img_loading);
				vh.msgGoToImg = (ImageView) convertView
						.findViewById(R.id.msgGoToImg);
				vh.mImageButton = (GoToImageButton) convertView
						.findViewById(R.id.mImageButton);
				// The go-to button starts with the menu logo until a goto_img is loaded into its
				// inner image.
				vh.mImageButton.setImageResource(R.drawable.menu_logo);
				vh.awardView = convertView.findViewById(R.id.awardView);
				vh.awardImage = (ImageView) vh.awardView
						.findViewById(R.id.award_Image);
				vh.awardThisScore = (TextView) vh.awardView
						.findViewById(R.id.thisScore);
				vh.awardTotalScore = (TextView) vh.awardView
						.findViewById(R.id.totalScore);
				vh.awardbg=(ImageView)vh.awardView
						.findViewById(R.id.awardbg);			
				vh.questionnaireButton = (ImageView) convertView
						.findViewById(R.id.questionnaireImageButton);

				vh.to = (ImageView) convertView.findViewById(R.id.to);
				vh.someone = (TextView) convertView.findViewById(R.id.someone);
				vh.likeLayout = (LinearLayout) convertView.findViewById(R.id.likeLayout);
				vh.favoriteLayout = (LinearLayout) convertView.findViewById(R.id.favoriteLayout);
				vh.commentLayout = (LinearLayout) convertView.findViewById(R.id.commentLayout);
				vh.like = (TextView) convertView.findViewById(R.id.likeText);
				vh.favorite = (TextView) convertView.findViewById(R.id.favoriteText);
				vh.comment = (TextView) convertView.findViewById(R.id.commentText);
				vh.likeImage = (ImageView) convertView.findViewById(R.id.likeImage);
				vh.favoriteImage = (ImageView) convertView.findViewById(R.id.favoriteImage);
				vh.head = (RelativeLayout) convertView.findViewById(R.id.head);
				vh.adText = (TextView) convertView.findViewById(R.id.adText);
				vh.cardState = (ImageView) convertView.findViewById(R.id.cardState);
				vh.likeCount = (TextView) convertView.findViewById(R.id.msgLikeCount);
				vh.commentCount = (TextView) convertView.findViewById(R.id.msgCommentCount);
				vh.msgSap = (TextView) convertView.findViewById(R.id.msgSaP);
				vh.msgChanged = (TextView) convertView.findViewById(R.id.msgChanged);
				vh.extraLayout = (LinearLayout)convertView.findViewById(R.id.extraLayout);
				vh.commentDiv = convertView.findViewById(R.id.commentDiv);
				vh.groupFollow = (TextView) convertView.findViewById(R.id.groupFollow);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// optJSONObject gives null for a non-object element. The recycled row is then returned
			// showing whatever it last held.
			JSONObject msgData = list.optJSONObject(position);
			if (msgData != null) { // 固定格式
				final JSONObject data = msgData.optJSONObject("data"); // 固定格式
				// Deleted cards (status 0) still show their header and text, but they skip media,
				// links and social actions below.
				boolean isDel = isDel(position);

				String groupName = msgData.optString("gtype_name");
				String gFeature=msgData.optString("feature");
				if (data != null) { // 固定格式
					// uri takes priority over videoUri when both exist. thumb stays null when data
					// or both keys are missing, and the media cases test for that.
					if (data.has("uri")) {
						thumb = data.optString("uri");
					} else if (data.has("videoUri")) {
						thumb = data.optString("videoUri"); // 可能是youtube，無法放進img_thub，要換另外一個ImageView。
					}
				}
				// Every media view starts hidden so a recycled row never keeps the previous card's
				// picture. Each case below turns on only what it needs.
				vh.img_thub.setVisibility(View.GONE);
				vh.img_thub2.setVisibility(View.GONE);
				vh.youtube_thub.setVisibility(View.GONE);

				int gifWidth = 0;
				int gifHeight = 0;
				
				RelativeLayout.LayoutParams pa;
				// Width and height from data let the image views be sized before the download, so
				// the row keeps its final height while loading.
				if (msgData.has("data")) {
					if (data.has("width") && data.has("height")) {
						gifWidth = data.optInt("width");
						gifHeight = data.optInt("height"); 
					} 
				}

				// img_thub is reset to fill its parent on every bind, undoing any size a previous
				// card set.
				pa = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				vh.img_thub.setLayoutParams(pa);
	
				// Images are capped at two fifths of the screen height, which is 768 pixels on a
				// 1920-pixel screen.
				int maxImageHeight = CommonFunction
						.getScreenHeightPx(_context) * 2 / 5;
				vh.img_thub.getImageView().setMaxHeight(maxImageHeight);

				// Both image views are pre-sized only when both dimensions are positive. A card
				// missing either dimension keeps the default size.
				if (gifWidth > 0 && gifHeight > 0) {
					CommonFunction.initImageViewSize(_context,vh.img_thub.getImageView(), gifWidth, gifHeight);
					RTILog.t("initViewSIze_position", position+"");
					CommonFunction.initViewSize(_context, vh.img_thub2, gifWidth, gifHeight, false);
				}

				// Optional widgets are hidden up front so that only the card's type and flags
				// below decide what appears.
				vh.imgLoading.setVisibility(View.GONE);
				vh.img_video_play.setVisibility(View.GONE);
				vh.msgOralStatus.setVisibility(View.GONE);
				vh.msgGoTo.setVisibility(View.GONE);
				vh.msgGoToTitle.setVisibility(View.GONE);
				vh.msgGoToUrl.setVisibility(View.GONE);
				vh.msgSend.setVisibility(View.GONE);
				vh.msgParent.setVisibility(View.GONE);
				vh.msgDetail.setVisibility(View.GONE);
				vh.mImageButton.setVisibility(View.GONE);
				vh.awardView.setVisibility(View.GONE);
				vh.questionnaireButton.setVisibility(View.GONE);

				vh.to.setVisibility(View.GONE);
				vh.someone.setVisibility(View.GONE);
				vh.adText.setVisibility(View.GONE);
				vh.cardState.setVisibility(View.GONE);
				vh.msgSap.setVisibility(View.GONE);
				vh.msgChanged.setVisibility(View.GONE);
				vh.play.setVisibility(View.GONE);
				vh.img_thub.setOnClickListener(null);// 把上一次回圈時按鈕的設定清除，下面這些都是依據當時的
														// position
														// 有可能才被設定成外連或是查看大圖等等事件。
				if (fromPopular) {
					// gFeature is compared with a resource string. When getString returns null,
					// equals is false and the group name is shown.
					if (gFeature.equals(getString(R.string.community_feature_forms))) {
						vh.msgType.setText(msgData.optString("nickname"));
						vh.to.setVisibility(View.VISIBLE);
						vh.someone.setVisibility(View.VISIBLE);
						vh.someone.setText(msgData.optString("group_name"));
					} else
						vh.msgType.setText(msgData.optString("group_name"));
				}else {

					// Outside popular mode, form groups show the poster's nickname and all other
					// groups show the group name.
					if (gFeature.equals(getString(R.string.community_feature_forms))) {
						vh.msgType.setText(msgData.optString("nickname"));
					} else
						vh.msgType.setText(msgData.optString("group_name"));
						// A positive assign_uid adds the arrow and a name. assign_name is
						// preferred; otherwise the uid, as text, is looked up as a key in the
						// family's children object.
						if (msgData.optInt("assign_uid") > 0) {
							vh.to.setVisibility(View.VISIBLE);
							vh.someone.setVisibility(View.VISIBLE);
							if (msgData.optString("assign_name").length() > 0) {
								vh.someone.setText(msgData
										.optString("assign_name"));
							} else {
								int uid = msgData.optInt("assign_uid");
								if (op != null) {
									JSONObject familyChildren = FamilyData.getData(op).getChilds();
									if (familyChildren.has(uid + "")) {
										JSONObject child = familyChildren.optJSONObject(uid + "");
										if (child != null) {
											vh.someone.setText(child.optString("name"));
										}
									}
								}
							}
						}
				}
				vh.msgDate.setText(msgData.optString("created_text"));
				vh.msgTitle.setText(msgData.optString("title"));
				// Fake bold is set on the title's paint, which the TextView keeps, so the title
				// stays bold on every later bind of this row.
				TextPaint tp = vh.msgTitle.getPaint();       
				tp.setFakeBoldText(true);   
				
				// An empty content string leaves the body hidden from the reset above.
				if (!msgData.optString("content").equals("")) {
					vh.msgDetail.setVisibility(View.VISIBLE);
					String contentStr = msgData.optString("content");
					// Content longer than 200 characters is cut to its first 200, then the
					// ellipsis and the more label are added. The blue span starts at
					// sOmit.length(), so with an ellipsis of length e it covers from 200 + e to
					// the end, that is, only the label.
					if (contentStr.length() > 200) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < 200; i++)
							sb.append(contentStr.charAt(i));
						sb.append(_context.getString(R.string.ellipsis));
							String sOmit = sb.toString();
							String sMore = _context.getString(R.string.content_more);
							int everyLen = sOmit.length()+sMore.length();
						SpannableString spStr = new SpannableString(sOmit+sMore);
						spStr.setSpan(new ForegroundColorSpan(Color.rgb(62,
								164, 231)), sOmit.length(), everyLen,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						vh.msgDetail.setText(spStr);
					} else {
						vh.msgDetail.setText(msgData.optString("content"));
					}
					// Link handling runs after the text is set, because it rebuilds spans from the
					// view's current text.
					SetLinkClickIntercept(vh.msgDetail, position);
				}

				int situation = msgData.optInt("situation");
				int type = msgData.optInt("type");
					// A go-to button appears only for live cards with a non-empty goto_uri.
					// Adverts get their ad_id so the listener can report the click.
					if (!isDel && !"".equals(msgData.optString("goto_uri"))) {
						ShowGotoListener gotoListener = new ShowGotoListener(msgData.optString("title"), msgData.optString("goto_uri"));
						if (msgData.has("ad_id")) {							
							gotoListener.isAD(true);	
							gotoListener.setAdevrtID(msgData.optInt("ad_id"));			
						} else {
							gotoListener.isAD(false);							
						}
						String subStr = msgData.optString("goto_uri");
						String uri_splite[] = subStr.split("/");

						vh.msgGoTo.setVisibility(View.VISIBLE);
						String goto_str_title = null;
						// data may be null here. Each lookup sits in a try block, and the string
						// stays null if the lookup fails.
						try{
							goto_str_title = data.optString("goto_title");
						}catch(Exception e){};
						
						
						String goto_str_imgwUrl = null;
						try{
							goto_str_imgwUrl = data.optString("goto_img");
						}catch(Exception e){};
						
						// With a goto_img the picture button variant is used; otherwise a
						// text-only variant with title and host is built.
						if (goto_str_imgwUrl!=null && !goto_str_imgwUrl.equals("")) {
							// The small default go-to icon becomes invisible but keeps its space,
							// while the image button shows the downloaded picture.
							vh.msgGoToImg.setVisibility(View.INVISIBLE);
							// The image is reloaded unless the inner image is already tagged with
							// this address and still holds a drawable, which avoids flicker on
							// rebinds.
							if(vh.mImageButton.mButtonImage.getTag()==null||!vh.mImageButton.mButtonImage.getTag().equals(goto_str_imgwUrl)||vh.mImageButton.mButtonImage.getDrawable()==null)
								imageLoader.displayImage(goto_str_imgwUrl,
										vh.mImageButton.mButtonImage, options,
										new CustomImageLoadingListener(vh.mImageButton.mButtonImage));

							if (goto_str_title != null
									&& !goto_str_title.equals("")) {
								vh.mImageButton.setTitle(goto_str_title);
							} else {
								vh.mImageButton
										.setTitle(R.string.msg_goto);
							}
							if (uri_splite.length > 2)
								vh.mImageButton.setUri(uri_splite[2]);
							else
								vh.mImageButton.setUri(uri_splite[0]);
							// The container is made transparent because the image button brings
							// its own goto_button_bg background.
							vh.msgGoTo.setBackgroundColor(0x00000000);
							vh.mImageButton.setVisibility(View.VISIBLE);
							vh.mImageButton
									.setOnClickListener(gotoListener);
							vh.mImageButton
									.setBackgroundResource(R.drawable.goto_button_bg);
						} else {
							// In the text variant the whole container takes the tap instead of the
							// image button.
							vh.msgGoTo.setOnClickListener(((OnClickListener) gotoListener));
							if (goto_str_title != null
									&& !goto_str_title.equals("")) {
									vh.msgGoToTitle.setText(goto_str_title);
								} else {
									vh.msgGoToTitle.setText(R.string.msg_goto);
							}
							// The title is limited to two lines, about ten ems wide, with a
							// trailing ellipsis, 18dp, bold and black. These settings are
							// reapplied on every bind because the views are shared across rows.
							vh.msgGoToTitle.setMaxEms(10);
							vh.msgGoToTitle.setEllipsize(TextUtils.TruncateAt.END);
							vh.msgGoToTitle.setMaxLines(2);
							vh.msgGoToTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
							vh.msgGoToTitle.setLineSpacing(3f, 1f);
							vh.msgGoToTitle.setTextColor(Color.BLACK);
							TextPaint tp22 = vh.msgGoToTitle.getPaint();       
							tp22.setFakeBoldText(true); 
							if (uri_splite.length > 2)
								vh.msgGoToUrl.setText(uri_splite[2]);
							else
								vh.msgGoToUrl.setText(uri_splite[0]);
							vh.msgGoToTitle.setPadding(20, 15, 25, 0);
							LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							// A -5 top margin pulls the host line up under the title.
							params.setMargins(0, -5, 0, 0);
							vh.msgGoToUrl.setLayoutParams(params);
							vh.msgGoToUrl.setPadding(20, 0, 25, 0);
							vh.msgGoToImg.setVisibility(View.VISIBLE);
							vh.msgGoToTitle.setVisibility(View.VISIBLE);
							vh.msgGoToUrl.setVisibility(View.VISIBLE);
							vh.msgGoTo.setBackgroundResource(R.drawable.goto_button_bg);
						}
					}

					// confirm 1 cards get an actionable sign badge; confirm 2 cards get a
					// read-only result badge.
					if(msgData.optInt("confirm")==1){
						if (data != null) {
							if(msgData.optInt("type") == 302){
								// With modify present: signed 1 and modify 0 shows the finished
								// label; modify 1 shows the sign action; modify 1 with signed 1
								// also shows the content-changed note. signed 0 with modify 0
								// matches none of these and leaves the badge hidden.
								if(data.has("modify")){
									if (data.optInt("signed")==1&&data.optInt("modify")==0){
										vh.msgSap.setVisibility(View.VISIBLE);
										vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
										vh.msgSap.setText(_context.getString(R.string.msg_signed));
										vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
									}else if(data.optInt("signed")==0&&data.optInt("modify")==1){
										vh.msgSap.setVisibility(View.VISIBLE);
										vh.msgSap.setBackgroundResource(R.drawable.card_sign_bg);
										vh.msgSap.setText(_context.getString(R.string.sign));
										vh.msgSap.setTextColor(_context.getResources().getColor(R.color.white));										
									}else if(data.optInt("signed")==1&&data.optInt("modify")==1){
										vh.msgSap.setVisibility(View.VISIBLE);
										vh.msgSap.setBackgroundResource(R.drawable.card_sign_bg);
										vh.msgSap.setText(_context.getString(R.string.sign));
										vh.msgSap.setTextColor(_context.getResources().getColor(R.color.white));	
										vh.msgChanged.setVisibility(View.VISIBLE);
										vh.msgChanged.setText(_context.getString(R.string.msg_content_changed));
									}
								}		
							}
							else if(msgData.optInt("type") == 304&&situation==MSG_SITUATION_CONTACTBOOK){
								int pushSign=data.optInt("signed");
								if(pushSign==0){
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.card_sign_bg));
									vh.msgSap.setText(_context.getString(R.string.msgRecordPush));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.white));
								}
								else{
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
									vh.msgSap.setText(_context.getString(R.string.msgRecordPushFinish));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
								}
								
							}else{
								// All other confirm cards show the sign action while signed is 0
								// (or absent) and the signed label otherwise.
								if (data.optInt("signed") == 0){
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_sign_bg);
									vh.msgSap.setText(_context.getString(R.string.sign));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.white));
								}
								else{
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
									vh.msgSap.setText(_context.getString(R.string.msg_signed));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
								}
							}					
						}										
						// The sign listener is installed for every confirm 1 card, even when data
						// is null and the badge stays hidden.
						vh.msgSap.setOnClickListener(new SignedListener(msgData.optInt("id"), msgData.optInt("assign_uid")));
					} else if(msgData.optInt("confirm")==2&&data != null){
						vh.msgSap.setOnClickListener(null);
						if(msgData.optInt("type") == 302){
							if(data.has("modify")){
								if (data.optInt("signed")==1&&data.optInt("modify")==0){
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
									vh.msgSap.setText(_context.getString(R.string.msg_signed));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
								}else if(data.optInt("signed")==0&&data.optInt("modify")==1){
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
									vh.msgSap.setText(_context.getString(R.string.msg_sign_pass));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));									
								}else if(data.optInt("signed")==1&&data.optInt("modify")==1){
									vh.msgSap.setVisibility(View.VISIBLE);
									vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
									vh.msgSap.setText(_context.getString(R.string.msg_sign_pass));
									vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));	
									vh.msgChanged.setVisibility(View.VISIBLE);
									vh.msgChanged.setText(_context.getString(R.string.msg_content_changed));
								}
							}	
						}	
					else if(msgData.optInt("type") == 304&&situation==MSG_SITUATION_CONTACTBOOK){
						int pushSign=data.optInt("signed");
						if(pushSign==0){
							vh.msgSap.setVisibility(View.VISIBLE);
							vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);
							vh.msgSap.setText(_context.getString(R.string.msg_push_pass));
							vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
						}
						else{
							vh.msgSap.setVisibility(View.VISIBLE);
							vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
							vh.msgSap.setText(_context.getString(R.string.msgRecordPushFinish));
							vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
						}
							
					}else{
						if (data.optInt("signed") == 0){
							vh.msgSap.setVisibility(View.VISIBLE);
							vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);
							vh.msgSap.setText(_context.getString(R.string.msg_sign_pass));
							vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
						}
						else{
							vh.msgSap.setVisibility(View.VISIBLE);
							vh.msgSap.setBackgroundResource(R.drawable.card_signed_bg);						
							vh.msgSap.setText(_context.getString(R.string.msg_signed));
							vh.msgSap.setTextColor(_context.getResources().getColor(R.color.msgRecordPushFinish));
						}
					}	

				}									
								
				vh.msgOralStatus.setVisibility(View.VISIBLE);

				// Avatar options use the default user icon for loading, empty and failure. They
				// are built anew for every row.
				DisplayImageOptions statusOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_user_default)
						.showImageForEmptyUri(R.drawable.ic_user_default)
						.showImageOnFail(R.drawable.ic_user_default)
						.cacheInMemory(true).cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				
				// Adverts replace the header block with an ad label that shows the group_name
				// field.
				if(msgData.has("ad_id")){
					vh.head.setVisibility(View.GONE);
					vh.adText.setVisibility(View.VISIBLE);
					vh.adText.setText(msgData.optString("group_name"));
				}else{
					vh.head.setVisibility(View.VISIBLE);
					vh.adText.setVisibility(View.GONE);
				}
				
				vh.msgOralStatus.setVisibility(View.VISIBLE);
				// The group icon is used in popular mode or for non-form groups, and form groups
				// show the poster's owner_icon. Without a group icon, adverts get the user default
				// and other cards the school default.
				if (fromPopular || !gFeature.equals(getString(R.string.community_feature_forms))){
					if(msgData.has("group_icon")&&msgData.optString("group_icon").length() > 0){
						imageLoader.displayImage(msgData.optString("group_icon"),vh.msgOralStatus, statusOptions,new CustomImageLoadingListener(
								vh.msgOralStatus));
					}else if(msgData.has("ad_id")){
						vh.msgOralStatus.setImageResource(R.drawable.ic_user_default);
					}else{
						vh.msgOralStatus.setImageResource(R.drawable.ic_school_default);
					}
				}else
					imageLoader.displayImage(
							msgData.optString("owner_icon"),vh.msgOralStatus, statusOptions,new CustomImageLoadingListener(
							vh.msgOralStatus));

					
				// Deleted cards skip this whole switch, so their media views stay hidden from the
				// resets above.
				if (!isDel) {
						switch (type) {
						case 100:
							// isDel is always false inside this block, so only a missing or empty
							// thumb leaves the image hidden.
							if(isDel||thumb==null || thumb.length() == 0){
								vh.img_thub.setVisibility(View.GONE);
							} 
							
							else { 
								vh.img_thub.setVisibility(View.GONE);
								vh.img_thub2.setVisibility(View.VISIBLE);
								// The Fresco controller is rebuilt only when the view's tag
								// differs from thumb. FrescoListener sets that tag once the final
								// image arrives, so a row rebound to the same image keeps its
								// loaded picture.
								if(vh.img_thub2.getTag()==null||!vh.img_thub2.getTag().equals(thumb)){
								
									GenericDraweeHierarchyBuilder bulider=new GenericDraweeHierarchyBuilder(_context.getResources());
									GenericDraweeHierarchy hierarchy=bulider
											  .setPlaceholderImage(_context.getResources().getDrawable(R.drawable.default_bg))
											  .setActualImageScaleType(null)
											  .build();
									// Auto-rotation follows the EXIF orientation, and decoding is
									// limited to 1024 by 1024 to bound memory. Tap-to-retry lets a
									// failed load be retried by tapping.
									ImageRequest request = ImageRequestBuilder
										      .newBuilderWithSource(Uri.parse(thumb))
										      .setAutoRotateEnabled(true)
										      .setResizeOptions(new ResizeOptions(1024, 1024))		      
										      .build();
									
									DraweeController controller=Fresco.newDraweeControllerBuilder()
										  .setImageRequest(request)
										  .setTapToRetryEnabled(true).setControllerListener(new FrescoListener(vh,thumb)).build();
	
									vh.img_thub2.setHierarchy(hierarchy);
									vh.img_thub2.setController(controller);
								}
								// For gifs the play icon is shown and taps reach the toggle
								// installed by FrescoListener. Other images get ShowImageListener,
								// which replaces that toggle, and adverts also pass their ad_id
								// and title so the click is reported.
								if(thumb.endsWith(".gif"))
									vh.play.setVisibility(View.VISIBLE);
								else{
									
									if(msgData.has("ad_id")){
										vh.img_thub2.setOnClickListener(new ShowImageListener(thumb,msgData.optInt("ad_id"),msgData.optString("title")));
										vh.img_thub.getImageView().setOnClickListener(new ShowImageListener(thumb,msgData.optInt("ad_id"),msgData.optString("title")));
									}else{
										vh.img_thub2.setOnClickListener(new ShowImageListener(thumb,0,null));
										vh.img_thub.getImageView().setOnClickListener(new ShowImageListener(thumb,0,null));
									}
								}
								vh.imgLoading.setVisibility(View.GONE);
							} 
							break;
						case 200: // video
							vh.img_thub.setVisibility(View.VISIBLE);
							vh.img_video_play.setVisibility(View.VISIBLE);
							if (thumb != null) {
								// The listener is built before thumb gains its suffix. Taps
								// therefore open the video address itself, while the preview loads
								// that address plus .thumb, so clip.mp4 becomes clip.mp4.thumb.
								ShowVideoListener showVideo = new ShowVideoListener(type, thumb);
								vh.img_video_play.setOnClickListener(showVideo);
								vh.img_thub.setOnClickListener(showVideo);
								thumb += ".thumb";
						         
								if (vh.img_thub.getTag() == null
										|| !vh.img_thub.getTag().equals(thumb)
										|| vh.img_thub.getImageView().getDrawable() == null) {
									imageLoader.displayImage(thumb,
											vh.img_thub.getImageView(), options,
											new CustomImageLoadingListener(
													vh.img_thub.getImageView()));
								}
							} else {// video不能空白，若空白放現成的default drawable上去。
								// An empty path makes ShowVideoListener show a not-available
								// notice on tap instead of starting an intent.
								thumb="";
								ShowVideoListener showVideo = new ShowVideoListener(type, thumb);
								vh.img_video_play.setOnClickListener(showVideo);
								vh.img_thub.setOnClickListener(showVideo);
								// The fixed placeholder goes through the image loader too, so the
								// same tag and drawable checks prevent reloading it on every bind.
								String uri = "drawable://2130837788";
								if (vh.img_thub.getTag() == null
										|| !vh.img_thub.getTag().equals(uri)
										|| vh.img_thub.getImageView().getDrawable() == null) {
									imageLoader.displayImage(uri,
											vh.img_thub.getImageView(), options,
											new CustomImageLoadingListener(
													vh.img_thub.getImageView()));
								}
							}
							break;

						case 201: // youtube
							vh.youtube_thub.setVisibility(View.VISIBLE);
							vh.img_video_play.setVisibility(View.VISIBLE);
							// The YouTube preview height is capped at three tenths of the screen,
							// 576 pixels on a 1920-pixel screen.
							int ytHeight = CommonFunction.getScreenHeightPx(_context) * 3 / 10;
							vh.youtube_thub.setMaxHeight(ytHeight);
							if (thumb != null) {
								String uri = thumb;
								ShowVideoListener showVideo = new ShowVideoListener(type, thumb);
								vh.img_video_play.setOnClickListener(showVideo);
								vh.youtube_thub.setOnClickListener(showVideo);
								Uri ytUri = Uri.parse(thumb);
								if (ytUri.getQueryParameter("v") != null)
									uri = "http://img.youtube.com/vi/"
											+ ytUri.getQueryParameter("v")
											+ "/0.jpg";
								else {
									String subStr = thumb;
									String uri_splite[] = subStr.split("/");
									if (uri_splite.length > 3) {
										uri = "http://img.youtube.com/vi/"
												+ uri_splite[3].trim() + "/"
												+ 0 + ".jpg";
									}
								}
						        
								if (vh.youtube_thub.getTag() == null
										|| !vh.youtube_thub.getTag().equals(uri)
										|| vh.youtube_thub.getDrawable() == null) {
									imageLoader.displayImage(uri,
											vh.youtube_thub, options,
											new CustomImageLoadingListener(
													vh.youtube_thub));
								}
							} else {// video不能空白，若空白放現成的default drawable上去。
								thumb="";
								ShowVideoListener showVideo = new ShowVideoListener(type, thumb);
								vh.img_video_play.setOnClickListener(showVideo);
								vh.youtube_thub.setOnClickListener(showVideo);
								String uri = "drawable://2130837788";
								if (vh.youtube_thub.getTag() == null
										|| !vh.youtube_thub.getTag().equals(uri)
										|| vh.youtube_thub.getDrawable() == null) {
									imageLoader.displayImage(uri,
											vh.youtube_thub, options,
											new CustomImageLoadingListener(
													vh.youtube_thub));
								}
							}
							break;

						case 202:
							// Type 202 always shows the fixed placeholder, and only the play icon
							// is clickable. The thumbnail keeps the null listener set during the
							// reset.
							vh.img_thub.setVisibility(View.VISIBLE);
							vh.img_video_play.setVisibility(View.VISIBLE);
							if (vh.img_thub.getTag() == null
									|| !vh.img_thub.getTag().equals(
											"drawable://2130837788")
									|| vh.img_thub.getImageView().getDrawable() == null) {
								imageLoader.displayImage("drawable://2130837788", vh.img_thub
										.getImageView(),
										options, new CustomImageLoadingListener(
												vh.img_thub.getImageView()));
							}
							if (thumb != null) {
								vh.img_video_play
										.setOnClickListener(new ShowVideoListener(
												type, thumb));
							} else {
								thumb="";
								vh.img_video_play
										.setOnClickListener(new ShowVideoListener(
												type, thumb));
							}
							break;

						case 303:
							// The panel is rebuilt from scratch on every bind, so a recycled row
							// never keeps another card's tasks.
							vh.msgParent.setVisibility(View.VISIBLE);
							vh.msgParent.removeAllViews();
							// The loop runs to data.total, not to the tasks array length. An entry
							// whose comment reads task gets no task row, and a comment that reads
							// null (which is how getString returns a JSON null) gets no comment
							// row. The last entry's comment row hides its dashed divider, and an
							// entry that throws JSONException is logged and skipped.
							for (int j = 0; j < data.optInt("total"); j++) {
								try {
									String task = data.optJSONArray("tasks").getJSONObject(j).getString("task");
									String comment = data.optJSONArray("tasks").getJSONObject(j).getString("comment");
									if (!comment.equals("task")) {
										View view = LayoutInflater.from(_context).inflate(R.layout.parent_share_task, null);
										TextView parentTask = (TextView) view.findViewById(R.id.parentTask);
										parentTask.setText(task);
										vh.msgParent.addView(view);
									}
									if (!comment.equals("null")) {
										View view = LayoutInflater.from(_context).inflate(R.layout.parent_share_comment, null);
										TextView parentTask = (TextView) view.findViewById(R.id.parentComment);
										parentTask.setText(comment);
										if(j+1 == data.optInt("total")){
											view.findViewById(R.id.parentDashedLine).setVisibility(View.GONE);
										}
										
										vh.msgParent.addView(view);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							// The body text is hidden for this type because the task panel
							// replaces it.
							vh.msgDetail.setVisibility(View.GONE);
							break;

						case 307:
							// Transparent placeholders keep the award area blank until the badge
							// image loads.
							DisplayImageOptions awardOption = new DisplayImageOptions.Builder()
									.showImageOnLoading(
											android.R.color.transparent)
									.showImageForEmptyUri(
											android.R.color.transparent)
									.showImageOnFail(
											android.R.color.transparent)
									.cacheInMemory(true).cacheOnDisk(true)
									.imageScaleType(
											ImageScaleType.EXACTLY_STRETCHED)
									.build();
							try {
								vh.awardView.setVisibility(View.VISIBLE);
								thumb = msgData.getJSONObject("data").getString(
										"uri");
								String sore = msgData.getJSONObject("data")
										.getString("score");
								// The score is parsed from a string. A positive value gets a plus
								// sign and the plus background, so 5 shows as +5, while 0 or -3
								// are shown as given on the minus background.
								int scoreInt = Integer.parseInt(sore);
								vh.awardThisScore.setText(scoreInt > 0 ? "+"
										+ sore : sore);
								vh.awardTotalScore.setText(msgData.getJSONObject(
										"data").getString("total"));
								if (scoreInt > 0) {
									vh.awardbg.setImageResource(R.drawable.awardbg_plus);
								} else {
									vh.awardbg.setImageResource(R.drawable.awardbg_minus);
								}
								if (vh.awardImage.getTag() == null
										|| !vh.awardImage.getTag().equals(thumb)
										|| vh.awardImage.getDrawable() == null) {
									imageLoader
											.displayImage(
													thumb,
													vh.awardImage,
													awardOption,
													new CustomImageLoadingListener(
															vh.awardImage));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						case 305:
							vh.msgChanged.setVisibility(View.VISIBLE); 
							String status = data.optString("status");
							boolean isOpened = data.optBoolean("isOpened");
							
							DisplayImageOptions queImageOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.default_ques_thub)
							.showImageForEmptyUri(R.drawable.default_ques_thub)
							.showImageOnFail(R.drawable.default_ques_thub)
							.cacheInMemory(true).cacheOnDisk(true)
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							.build();
							// optString returns an empty string, not null, for a missing status,
							// so only an explicit 0 selects the not-yet-filled icons. Within each
							// pair, isOpened then picks the open or closed variant.
							if(status==null||status.equals("0")){
								if(isOpened){
									vh.questionnaireButton.setImageResource(R.drawable.questionnaire_fill);
									vh.msgChanged.setText(_context.getResources().getString(R.string.questionnaire_IsAvailable));
								}
								else{
									vh.questionnaireButton.setImageResource(R.drawable.questionnaire_fill_timeout);		
									vh.msgChanged.setText(_context.getResources().getString(R.string.questionnaire_IsClosed));
								}
							}
							else{
								if(isOpened){
									vh.questionnaireButton.setImageResource(R.drawable.questionnaire_done);
									vh.msgChanged.setText(_context.getResources().getString(R.string.questionnaire_IsCompleted));
								}					
								else{
									vh.questionnaireButton
									.setImageResource(R.drawable.questionnaire_done_timeout);						
									vh.msgChanged.setText(_context.getResources().getString(R.string.questionnaire_IsClosed));
								}
							}
							vh.questionnaireButton.setVisibility(View.VISIBLE);						
							break; 
						case 400:
							vh.msgChanged.setVisibility(View.VISIBLE); 
							JSONObject tapeData= data;
							// reply_state 4 with signed 1 reads as signed, 4 with signed 0 as
							// unsigned, 3 as done, and anything else, including a null data, as
							// undone.
							if (tapeData!=null&&tapeData.optInt("reply_state")==4&&tapeData.optInt("signed")==1)
								vh.msgChanged.setText(_context.getResources().getString(R.string.msg_signed));
							else if (tapeData!=null&&tapeData.optInt("reply_state")==4&&tapeData.optInt("signed")==0)
								vh.msgChanged.setText(_context.getResources().getString(R.string.unsign));
							else if (tapeData!=null&&tapeData.optInt("reply_state")==3)
								vh.msgChanged.setText(_context.getResources().getString(R.string.done));
							else
								vh.msgChanged.setText(_context.getResources().getString(R.string.undo));
							// The sign badge is hidden for this type, whatever the confirm block
							// set above.
							vh.msgSap.setVisibility(View.GONE);
							break;
						} // end switch
				} 
				
				
				// Like widgets are reset to the unliked look with no listener, then updated only
				// when data has a like entry.
				vh.like.setTextColor(_context.getResources().getColor(R.color.extra_enable_color));
				vh.likeImage.setImageResource(R.drawable.unlike);
				vh.likeLayout.setOnClickListener(null);
				if(msgData.has("data")&& data.has("like")){
					boolean like=data.optJSONObject("like").optBoolean("state");
					if(like){
						vh.like.setTextColor(_context.getResources().getColor(R.color.extra_able_color));
						vh.likeImage.setImageResource(R.drawable.like);
					}else{
						vh.like.setTextColor(_context.getResources().getColor(R.color.extra_enable_color));
						vh.likeImage.setImageResource(R.drawable.unlike);
					}
					
					vh.like.setText(_context.getString(R.string.card_like));
					// The LikeListener constructor also copies the current state into the holder's
					// isLike, which the tap animation then flips.
					if(!isDel)
						vh.likeLayout.setOnClickListener(new LikeListener(vh,msgData.optInt("id"), msgData.optInt("assign_uid"), like,position));					
					else
						vh.likeLayout.setOnClickListener(null);

				}
				vh.favorite.setTextColor(_context.getResources().getColor(R.color.extra_enable_color));
				vh.favoriteImage.setImageResource(R.drawable.unfavorite);
				vh.favoriteLayout.setOnClickListener(null);
				// Favorite is a plain boolean on data, unlike like, which is an object holding
				// state and count.
				if(msgData.has("data")&& data.has("favorite")){
					boolean favorite=data.optBoolean("favorite");
					if(favorite){
						vh.favorite.setTextColor(_context.getResources().getColor(R.color.extra_able_color));
						vh.favoriteImage.setImageResource(R.drawable.favorite);
					}else{
						vh.favorite.setTextColor(_context.getResources().getColor(R.color.extra_enable_color));
						vh.favoriteImage.setImageResource(R.drawable.unfavorite);
					}
					
					vh.favorite.setText(_context.getString(R.string.card_favorite));
					if(!isDel)
						vh.favoriteLayout.setOnClickListener(new FavoriteListener(vh,msgData.optInt("id"), msgData.optInt("assign_uid"), favorite));		
					else
						vh.favoriteLayout.setOnClickListener(null);

				}	
				
				// Deleted cards get a separate title color, set on every bind so a recycled row
				// does not keep the other color.
				if(isDel){
					vh.msgTitle.setTextColor(_context.getResources().getColor(R.color.del_title));
				}
				else{
					vh.msgTitle.setTextColor(_context.getResources().getColor(R.color.msg_title_color));
				}
				
				// A card without "data" has no comment section. The comment section takes a third
				// of the weight when shown and is dropped, along with its divider, otherwise.
				if(data != null && data.optInt("comment_enable") == 1){
					vh.extraLayout.setWeightSum(3);
					vh.commentLayout.setVisibility(View.VISIBLE);
					if(!isDel){
						vh.commentLayout.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								toCardDetail(position, true);
							}
						});
					}else{
						vh.commentLayout.setOnClickListener(null);
					}
					
				}else{
					vh.extraLayout.setWeightSum(2);
					vh.commentLayout.setVisibility(View.GONE);
					vh.commentDiv.setVisibility(View.GONE);
				}	

				// The follow button appears only in popular mode, for non-advert cards whose
				// group_follow is false or missing.
				if (msgData.optBoolean("group_follow") == false
						&& fromPopular && !msgData.has("ad_id")) {
					vh.groupFollow.setVisibility(View.VISIBLE);
					vh.groupFollow.setOnClickListener(new FollowListener(msgData
							.optInt("assign_gid")));
				} else {
					vh.groupFollow.setVisibility(View.GONE);
				}
				
				if(op!=null&&msgData.optInt("owner")==DrupalUserData.getData(op).getUid()||isManager){
					
				}
				
				// Unread and sticky share one icon view. Sticky is applied second, so a card that
				// is both shows the sticky icon.
				boolean cardState=false;
				if(msgData.has("unread")&&msgData.optBoolean("unread")==true){
					cardState=true;
					vh.cardState.setVisibility(View.VISIBLE);
					vh.cardState.setImageDrawable(_context.getResources().getDrawable(R.drawable.new_card));
				}
				boolean stickyState=false;
				if(data!=null&&data.has("sticky")){
					if(data.optInt("sticky")==1){
						stickyState=true;
						vh.cardState.setVisibility(View.VISIBLE);
						vh.cardState.setImageDrawable(_context.getResources().getDrawable(R.drawable.sticky_card));
					}
				}
				if(!cardState&&!stickyState){
					vh.cardState.setVisibility(View.GONE);
				}
				
				// A zero like count hides the label; otherwise it shows the number followed by the
				// msgLikeCount suffix, so a count of 3 shows as 3 with that suffix.
				if(isDel||data==null||!data.has("like")||data.optJSONObject("like")==null){
					vh.likeCount.setVisibility(View.GONE);
				}else{
					JSONObject likeObj=data.optJSONObject("like"); 
					int likeCount=likeObj.optInt("count");
					if(likeCount==0){
						vh.likeCount.setVisibility(View.GONE);
					}else{
						vh.likeCount.setText(likeObj.optInt("count")+_context.getString(R.string.msgLikeCount));
						vh.likeCount.setVisibility(View.VISIBLE);
					}
				}
				
				// The comment count appears only for live cards with a positive comment_count, and
				// a missing count reads as 0.
				if(isDel||data==null||!data.has("comment_count")||data.optInt("comment_count")<=0){
					vh.commentCount.setVisibility(View.GONE);
				}else{
					vh.commentCount.setText(data.optInt("comment_count")+_context.getString(R.string.msgCommentCount));
					vh.commentCount.setVisibility(View.VISIBLE);
				}
				
			}
		}
		return convertView;
	}
	
	public void isFromPopular(boolean show){
		fromPopular=show;
	}
	
	public void setActivity(Activity activity) {
		_activity = activity;
	}

	public void setFragment(Fragment fragment) {
		_fragment = fragment;
	}
	
	/**
	 * Returns null when no context is set or the lookup throws. Callers that compare with equals
	 * treat that as no match.
	 */
	public String getString(int resId){
		String str=null;
		try{
			if(_context!=null)
			str=_context.getString(resId);
		}catch(Exception e){
			
		}
		return str;
	}

	public void setOperationData(IOperationData operationData){
		this.op = operationData;
	}
	/**
	 * Compares the calendar year, month and day of the given milliseconds with the current time in
	 * the default time zone. 23:59 yesterday and 00:01 today differ in monthDay and give false.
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
	private void SetLinkClickIntercept(TextView tv, final int pos) {
        tv.setAutoLinkMask(Linkify.WEB_URLS);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        final CharSequence text = tv.getText();
        // Only text already held as a Spannable is rewritten. Plain text keeps just the autolink
        // and movement settings.
        if(text instanceof Spannable){
             int end = text.length();
             Spannable sp = (Spannable) tv.getText();
         	 // Spans are read from sp, the view's current text, and written to a copy, which then
         	 // replaces the text.
         	 SpannableStringBuilder spannable=new SpannableStringBuilder(text);
             URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
             // With no urls the whole text becomes one MyNormalSpan, so tapping anywhere in the
             // body opens the card detail.
             if(urls.length==0)
             {
					MyNormalSpan normalSpan=new MyNormalSpan(pos);
					spannable.setSpan(normalSpan, 0, end,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					
										
						tv.setText(spannable);
            }
             else{
            	 String uriString;
             // Each url splits the text: the gaps between urls get MyNormalSpan and http or https
             // urls get MyURLSpan. With urls at 5-10 and 20-30 in 40 characters, the normal spans
             // cover 0-5, 10-20 and 30-40.
             for(int i=0;i<urls.length;i++){
                 URLSpan uri = (URLSpan)urls[i];
         			
                 uriString=uri.getURL();
                 if(i==0){
                 	MyNormalSpan normalSpan=new MyNormalSpan(pos);
						spannable.setSpan(normalSpan, 0, sp.getSpanStart(uri),
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                 }
            
                 else if(i>0){
                 	MyNormalSpan normalSpan=new MyNormalSpan(pos);
                 	URLSpan exUri= (URLSpan)urls[i-1];
						spannable.setSpan(normalSpan, sp.getSpanEnd(exUri),sp.getSpanStart(uri),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                   }
                  if(uriString.indexOf("http://")==0||uriString.indexOf("https://")==0){
					MyURLSpan myURLSpan=new MyURLSpan(uriString);
					spannable.setSpan(myURLSpan, sp.getSpanStart(uri),sp.getSpanEnd(uri),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                   }
                 // The gap after this url runs to the start of the next url or, for the last url,
                 // to the end of the text.
                 if(i+1<urls.length){
					MyNormalSpan normalSpan=new MyNormalSpan(pos);
					URLSpan nextUri = (URLSpan)urls[i+1];
					spannable.setSpan(normalSpan, sp.getSpanEnd(uri),sp.getSpanStart(nextUri),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }
                 else{
					MyNormalSpan normalSpan=new MyNormalSpan(pos);
					spannable.setSpan(normalSpan, sp.getSpanEnd(uri),end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
             	}
             tv.setText(spannable);
            }
        }
	}
	/**
	 * Returns the live array, not a copy. Changes made to it show up after notifyDataSetChanged.
	 */
	public JSONArray getList(){
		return list;
	}
	/**
	 * Caches the card layout's views for one recycled row and carries per-row state. isLike and
	 * isFavorite are written at bind time and flipped by the tap animations, and gifBytes lets
	 * GifHelper skip a second download.
	 */
	static class ViewHolder {
		RelativeLayout msgContent,head;
		TextView msgType, msgTitle, msgDate, msgDetail,msgChanged,msgSap;
		View msgGoTo, msgSend;
		TextView msgGoToTitle, msgGoToUrl, likeCount, commentCount;
		TextView someone, like, favorite, comment, adText;
		ImageView to, msgOralStatus, play, img_video_play, youtube_thub, msgGoToImg,
				questionnaireButton, likeImage, favoriteImage, commentImage, cardState;
		CustomImageView img_thub;
		GoToImageButton mImageButton;
		LinearLayout msgParent, likeLayout, favoriteLayout, commentLayout, extraLayout;
		ProgressBar imgLoading;
		SimpleDraweeView img_thub2;
		
		View awardView, commentDiv;
		ImageView awardImage,awardbg;
		TextView awardThisScore;
		TextView awardTotalScore;
		TextView groupFollow;
		boolean isLike;
		boolean isFavorite;
		byte[] gifBytes;
	}

	/**
	 * Opens the single-image screen with the url. A positive ad_id is passed on and reported as an
	 * advert click through op, and the title is added only when it is non-null.
	 */
	class ShowImageListener implements OnClickListener {
		private String path;
		private int ad_id;
		private String title;
		ShowImageListener(String path,int ad_id,String title) {
			this.path = path;
			this.ad_id = ad_id;
			this.title = title;
		}
		@Override
		public void onClick(View v) {
			Intent imageIntent = new Intent(_context, ShowOneImage.class); 
			imageIntent.putExtra("url", path);
			if(ad_id > 0){
				imageIntent.putExtra("ad_id", ad_id);
				op.executeAction(new AdvertRequest(ad_id, AdvertActor.AD_OP_CLICK));
			}
			if(title != null){
				imageIntent.putExtra("title", title);
			}
			_context.startActivity(imageIntent);
		};
	}

	class ShowVideoListener implements OnClickListener {
		private String path;
		private int type;

		ShowVideoListener(int type, String path) {
			this.path = path;
			this.type = type;
		}
		@Override
		public void onClick(View v) {
			try {
				// An empty path, set by getView when the card has no media address, shows a notice
				// instead of starting an intent.
				if (path.equals("")) {
					ImageToast.makeNormal(_context,R.string.linkNotAvailable);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri name = Uri.parse(path);
					if (type == 200) {
						String intentType = "video/*";
						intent.setDataAndType(name, intentType);
					} else {
						intent.setData(name);
					}
					_context.startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				// A missing handler for the intent ends in a notice rather than a crash.
				ImageToast.makeNormal(_context,"找不到影片播放器");
			}
		};
	}

	class ShowGotoListener implements OnClickListener {
		private String gotoUri,title;
		private boolean isAD = false;
		private int ad_id;

		ShowGotoListener(String title, String gotoUri) {
			this.title = title;
			this.gotoUri = gotoUri;
		}

		public void isAD(boolean isAD) {
			this.isAD = isAD;
		}

		public void setAdevrtID(int id) {
			this.ad_id = id;
		}

		@Override
		public void onClick(View v) {
			// Advert links are reported as clicks, then their path is scanned for an exchange or
			// task segment. Such links go to the host's adLink, the fragment first if one is set,
			// else the activity; other links open GoToActivity. Any exception, including an
			// unparsable address, also falls back to GoToActivity.
			if (isAD) {
				try {
					op.executeAction(new AdvertRequest(ad_id,
							AdvertActor.AD_OP_CLICK));
					URI uri = new URI(gotoUri);
					String paths[] = uri.getPath().split("/");
					boolean exchange = false;
					boolean bonusTask = false;
					for (String path : paths) {
						if (path.equals("exchange")) {
							exchange = true;
						} else if (path.equals("task")) {
							bonusTask = true;
						}
					}
					// When a fragment is set but is not a MsgListFragment, an exchange or task
					// link does nothing further.
					if ((exchange || bonusTask) && _fragment != null) {
						if (_fragment instanceof MsgListFragment) {
							((MsgListFragment) _fragment).adLink(gotoUri);
						}
					} else if ((exchange || bonusTask) && _activity != null) {
						if(_activity instanceof CardFilterActivity){
							((CardFilterActivity)_activity).adLink(gotoUri);
						}else if (_activity instanceof CommunityContent) {
							((CommunityContent) _activity).adLink(gotoUri);
						} else if (_activity instanceof MyFavoriteActivity) {
							((MyFavoriteActivity) _activity).adLink(gotoUri);
						}else if(_activity instanceof HomeworkActivity){
							((HomeworkActivity)_activity).adLink(gotoUri);
						}
					} else if (!exchange && !bonusTask) {
						gotoActivity();
					}
				} catch (Exception e) {
					gotoActivity();
				}
			} else {
				gotoActivity();
			}
		}

		private void gotoActivity() {
			// Opens the in-app page with the title and address and plays a slide-left transition,
			// which needs _context to be an Activity.
			Intent gotoIntent = new Intent(_context, GoToActivity.class);
			gotoIntent.putExtra("title", title);
			gotoIntent.putExtra("gotoUri", gotoUri);
			_context.startActivity(gotoIntent);
			((Activity)_context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);		
		}
	}

	class ShowSendListener implements OnClickListener {
		private JSONObject msgData;

		ShowSendListener(JSONObject msgData) {
			this.msgData = msgData;
		}

		@Override
		public void onClick(View v) {
			// Prefills the parent-share screen. Among the card's tasks, the last one with status 1
			// becomes the default text, or the text stays empty if none has status 1; for statuses
			// 0, 1, 1 the third task wins.
			String defaultContent = "";
			JSONArray tasksList = msgData.optJSONObject("data").optJSONArray(
					"tasks");
			for (int j = 0; j < tasksList.length(); j++) {
				try {
					if (tasksList.getJSONObject(j).optString("status")
							.equals("1")) {
						defaultContent = tasksList.getJSONObject(j).optString(
								"task");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Intent parentShareAddIntent = new Intent();
			parentShareAddIntent.setClass(_context,
					ParentShareAddActivity.class);
			parentShareAddIntent.putExtra("defaultContent", defaultContent);
			parentShareAddIntent.putExtra("defaultGroupName",
					msgData.optString("group_name"));
			parentShareAddIntent.putExtra("returnSite", _activity_name);
			_context.startActivity(parentShareAddIntent);
		}
	}

	class SignedListener implements OnClickListener {
		private int mid, uid;

		SignedListener(int mid, int uid) {
			this.mid = mid;
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			// Sends a MsgRequest with code 8 for this message and assigned user. The badge itself
			// is not changed here.
			op.executeAction(new MsgRequest(8, mid, uid, true));
		}
	}

	class LikeListener implements OnClickListener{
		private boolean like;
		private int mid, assign_uid,pos=-1;
		private ViewHolder vh;
		
		LikeListener (ViewHolder vh,int mid, int assign_uid, boolean like,int pos){
			this.mid = mid;
			this.like = like;
			this.vh = vh;
			this.vh.isLike = like;
			this.assign_uid = assign_uid;
			this.pos=pos;
		}
		
		@Override
		public void onClick(View v) {
			// The animation runs before the request so the icon changes at once. The request code
			// follows the state captured at bind time: 5 when the card was liked, 4 when it was
			// not, and only the latter carries the row position.
			likeAnimation(vh);
			if(like){//If like(so, this is dislike)
				op.executeAction(new MsgCardRequest(5, mid, assign_uid));
			}
			else{//dislike(so, this is like)
				MsgCardRequest request=new MsgCardRequest(4, mid, assign_uid);
				request.setPosition(pos);
				op.executeAction(request);
			}		
		}
		
	}
	
	class FavoriteListener implements OnClickListener{
		private boolean favorite;
		private int mid, assign_uid;
		private ViewHolder vh;
		
		FavoriteListener (ViewHolder vh,int mid, int assign_uid, boolean favorite){
			this.mid = mid;
			this.vh = vh;
			this.favorite = favorite;
			this.vh.isFavorite = favorite;
			this.assign_uid = assign_uid;
		}
		
		@Override
		public void onClick(View v) {
			// Codes follow the bind-time state: 3 when favorited, 2 otherwise. On
			// MyFavoriteActivity the request is also marked as coming from the favorite page.
			favoriteAnimation(vh);
			MsgCardRequest request;
			if(favorite){
				request=new MsgCardRequest(3, mid, assign_uid);
			}
			else{
				request=new MsgCardRequest(2, mid, assign_uid);
			}
			if(_activity instanceof MyFavoriteActivity){
				request.isFavoritePage(true);
			}
			op.executeAction(request);
		}
		
	}

	class FollowListener implements OnClickListener {
		private int gid;

		FollowListener(int gid) {
			this.gid = gid;
		}
		
		@Override
		public void onClick(View arg0) {
			// Sends a CommunityRequest to follow group gid. The button stays visible until the row
			// is rebound.
			op.executeAction(new CommunityRequest(gid, true));
		}
	}

	private void likeAnimation(final ViewHolder holder){
		// ObjectAnimator needs API level 11. Older devices only flip the flag and icon, without
		// animation.
		if(Build.VERSION.SDK_INT>=11){
			// The set is built once per holder and reused, so its listeners keep pointing at that
			// holder's views for every later card bound to it.
			if(!likeAnimations.containsKey(holder)){
				final AnimatorSet animatorSet=new AnimatorSet();
				likeAnimations.put(holder, animatorSet);
				
				// Both axes shrink from 1.3 to 1 over 500 ms in step, giving a short pop on the
				// icon.
				ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.likeImage, "scaleX",1.3f,1f);
				bounceAnimX.setDuration(500);
				bounceAnimX.setInterpolator(new LinearInterpolator());		
				ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.likeImage, "scaleY",1.3f,1f);
				bounceAnimY.setDuration(500);
				bounceAnimY.setInterpolator(new LinearInterpolator());	
				
				// Paints the icon and text color from holder.isLike as it stands when the Y
				// animator starts.
				bounceAnimY.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						if(holder.isLike){
							holder.likeImage.setImageResource(R.drawable.like);
							holder.like.setTextColor(Color.rgb(87, 221, 194));
						}						
						else{
							holder.like.setTextColor(Color.rgb(139, 139, 139));
							holder.likeImage.setImageResource(R.drawable.unlike);
						}						
					}
				});
				 
				// By AnimatorSet  
				animatorSet.play(bounceAnimX).with(bounceAnimY); 
				// Disables the like area for the 500 ms run so a quick second tap sends no second
				// request, and flips holder.isLike. onAnimationEnd enables the area again.
				animatorSet.addListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationStart(Animator animation) {
						holder.likeLayout.setClickable(false);
						if(holder.isLike){
							holder.likeImage.setImageResource(R.drawable.like);
							holder.like.setTextColor(Color.rgb(87, 221, 194));
							holder.isLike=false;
						}					
						else{
							holder.like.setTextColor(Color.rgb(139, 139, 139));
							holder.likeImage.setImageResource(R.drawable.unlike);
							holder.isLike=true;
						}						
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						holder.likeLayout.setClickable(true);
					}					
				});		
				
				animatorSet.start();
			}else{
				AnimatorSet set=likeAnimations.get(holder);
				set.start();
			}
		}else{
			if(holder.isLike){
				holder.likeImage.setImageResource(R.drawable.like);
				holder.isLike=false;
			}				
			else{
				holder.likeImage.setImageResource(R.drawable.unlike);
				holder.isLike=true;
			}				
		}
	}
	
	private void favoriteAnimation(final ViewHolder holder){
		if(Build.VERSION.SDK_INT>=11){
			// Same caching and timing as likeAnimation. Here the set's start listener paints the
			// opposite of the current isFavorite and then flips it, so true becomes the unfavorite
			// icon with grey text.
			if(!favoriteAnimations.containsKey(holder)){
				final AnimatorSet animatorSet=new AnimatorSet();
				favoriteAnimations.put(holder, animatorSet);
				
				ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.favoriteImage, "scaleX",1.3f,1f);
				bounceAnimX.setDuration(500);
				bounceAnimX.setInterpolator(new LinearInterpolator());		
				ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.favoriteImage, "scaleY",1.3f,1f);
				bounceAnimY.setDuration(500);
				bounceAnimY.setInterpolator(new LinearInterpolator());	
				
				// This listener is empty, so all painting for favorites happens in the set
				// listener below.
				bounceAnimY.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {		
						
					}
				});
				 
				// By AnimatorSet  
				animatorSet.play(bounceAnimX).with(bounceAnimY); 
				animatorSet.addListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationStart(Animator animation) {
						holder.favoriteLayout.setClickable(false);
						if(holder.isFavorite){
							holder.favoriteImage.setImageResource(R.drawable.unfavorite);
							holder.favorite.setTextColor(Color.rgb(139, 139, 139));
							holder.isFavorite=false;
						}					
						else{
							holder.favorite.setTextColor(Color.rgb(87, 221, 194));
							holder.favoriteImage.setImageResource(R.drawable.favorite);
							holder.isFavorite=true;
						}						
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						holder.favoriteLayout.setClickable(true);
					}					
				});		
				
				animatorSet.start();
			}else{
				AnimatorSet set=favoriteAnimations.get(holder);
				set.start();
			}
			
			
		}else{
			// Without animation support, the flag is flipped and the image swapped directly.
			if(holder.isFavorite){
				holder.favoriteImage.setImageResource(R.drawable.favorite);
				holder.isFavorite=false;
			}				
			else{
				holder.favoriteImage.setImageResource(R.drawable.unfavorite);
				holder.isFavorite=true;
			}				
		}
	}
	
	@SuppressLint("NewApi")
	private class GifHelper extends GifDataDownloader {
		private ViewHolder vh;

		public GifHelper(ViewHolder vh) {
			this.vh = vh;
		}

		/**
		 * A holder that already has gif bytes cancels the download before it starts.
		 */
		protected void onPreExecute() {
			if (vh.gifBytes != null)
				cancel(true);
			else
				super.onPreExecute();
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Downloaded bytes are stored on the holder and handed to the gif view, which starts
		 * playing.
		 */
		protected void onPostExecute(byte[] bytes) {
			if(vh.img_thub!=null){
				vh.gifBytes = bytes;
				vh.img_thub.getGifView().setBytes(bytes);
				vh.img_thub.getGifView().startAnimation();
			}		
		}
	}
	
	//fresco
	private class FrescoListener extends BaseControllerListener {
			private String path;
			private SimpleDraweeView view;
			private Animatable animatable;
			private ViewHolder vh;
			
			/**
			 * Creating the listener installs a tap handler on img_thub2. The handler stops a
			 * running animation and shows the play icon, or starts it and hides the icon; before
			 * the image arrives animatable is null and taps do nothing.
			 */
			public FrescoListener(final ViewHolder vh,String path){
				this.vh=vh;
				this.path=path;
				vh.img_thub2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (animatable != null) {
			                if (animatable.isRunning()) {
			                	vh.play.setVisibility(View.VISIBLE);
			                    animatable.stop();
			                } else {
			                	vh.play.setVisibility(View.GONE);
			                    animatable.start();
			                }
		            	}
					}
				});
			}
			
			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable){
				
				// A non-null animatable means an animated image, so the play icon is shown; a
				// still image hides it. Tagging the view with path lets getView skip rebuilding
				// the controller for the same image.
				super.onFinalImageSet(id, imageInfo, animatable);
				
				this.animatable=animatable;
				if (animatable != null) {	
					vh.play.setVisibility(View.VISIBLE);
	            }else{
	            	vh.play.setVisibility(View.GONE);
	            }
				vh.img_thub2.setTag(path);
			}

	}
	
	public boolean isDel(int position) {
		try {
			// status 0 marks a deleted card. Since optInt defaults to 0, a card without status
			// also counts as deleted, while a non-object element throws and gives false.
			if (list.optJSONObject(position).optInt("status") == 0) // 刪除
				return true;
			else
				return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 開啟卡片詳細內容
	 * @param pos
	 * @param clickComment 是否點選到留言
	 */
	private void toCardDetail(int pos, boolean clickComment) {
		// The activity is checked first, then a PopularFragment, then the context itself.
		// HomeworkActivity is reached only through the context and gets toDetail, which takes no
		// comment flag; if nothing matches, the tap has no effect.
		if (_activity != null && _activity instanceof CommunityContent) {
			((CommunityContent) _activity).toCardDetail(pos, clickComment);
		} else if (_activity != null && _activity instanceof MyFavoriteActivity) {
			((MyFavoriteActivity) _activity).toCardDetail(pos, clickComment);
		} else if (_fragment != null && _fragment instanceof PopularFragment) {
			((PopularFragment) _fragment).toCardDetail(pos, clickComment);
		} else if (_context != null && _context instanceof CommunityContent) {
			((CommunityContent) _context).toCardDetail(pos, clickComment);
		} else if (_context != null && _context instanceof MyFavoriteActivity) {
			((MyFavoriteActivity) _context).toCardDetail(pos, clickComment);
		} else if(_context != null && _context instanceof HomeworkActivity){
			((HomeworkActivity) _context).toDetail(pos);
		}
	}
	
	/**
	 * Url Span
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;
		
		MyURLSpan(String url) {
			mUrl = url;
		}
		
		@Override
		public void onClick(View widget) {
			// Opens the in-app page for the url without a title and slides it in. _context must be
			// an Activity for the cast.
			Intent gotoIntent = new Intent(_context, GoToActivity.class);
			gotoIntent.putExtra("gotoUri", mUrl);
			_context.startActivity(gotoIntent);
			((Activity)_context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);	
		}
	}
	
	/*
	 * Click to open card detail
	 */
	private class MyNormalSpan extends ClickableSpan {
		/**
		 * Position of the card whose detail opens when the plain text is tapped.
		 */
		private int position;
		public MyNormalSpan(int position){
			this.position=position;
		}
		@Override
		public void onClick(View widget) {
			toCardDetail(position, false);
		}
		
		/**
		 * The empty override keeps the text's own color with no underline, since ClickableSpan
		 * would otherwise draw the text as a link.
		 */
		@Override	
		   public void updateDrawState(TextPaint ds) {
		   }
	}
}
