/*
 * Binds a JSON array of message-wall entries to list rows, one inflated layout per row with its
 * child views cached in a ViewHolder. Each getView call first hides every optional part of the
 * row. It then shows parts according to the entry's fields: assignee, content, goto_uri link,
 * confirm/signed state, ad_id, and a per-type media or status block. Click listeners built during
 * binding capture that row's values and use the adapter's shared context, op, activity and
 * fragment to start activities or send requests. setOperationData, setActivity and setFragment
 * must be called before the clicks that rely on them. Images load through the shared ImageLoader
 * singleton.
 */
package dli.app.wowbwow.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.ad.AdvertActor;
import dli.actor.ad.AdvertRequest;
import dli.actor.msg.MsgRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CardFilterActivity;
import dli.app.wowbwow.GoToActivity;
import dli.app.wowbwow.HomeworkActivity;
import dli.app.wowbwow.ParentShareAddActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.ShowOneImage;
import dli.app.wowbwow.extend.GoToImageButton;
import dli.app.wowbwow.fragment.MsgListFragment;
import dli.model.FamilyData;
import dli.model.operationdata.IOperationData;

import java.net.URI;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgWallAdapter extends BaseAdapter{

	
	/**
	 * Codes for an entry's "situation" field. In this file only MSG_SITUATION_CONTACTBOOK (4) is
	 * compared, to pick the push-record views for type 304.
	 */
	public static final int MSG_SITUATION_RECOMMEND = 1;
	public static final int MSG_SITUATION_SCHOOL = 2;
	public static final int MSG_SITUATION_OFFICAL = 3;
	public static final int MSG_SITUATION_CONTACTBOOK = 4;
	/**
	 * Parallel to itemType by index, and both hold 12 entries. Each string resource pairs with the
	 * numeric code at the same position. Several codes (1 to 4) equal the situation constants, and
	 * others (302, 303, 304, 305, 307, 400) equal the type values that getView switches on.
	 */
	private int[] itemStr = new int[] { R.string.filter_school, R.string.filter_class,
										R.string.filter_recommend, R.string.rec,
										R.string.communication,
										R.string.filter_attend, R.string.comment,
										R.string.filter_award,
										R.string.menu_notice, R.string.menu_questionnaire,R.string.filter_contactbook,R.string.filter_official };
	//class type
	private  int[] itemType = new int[] { 2,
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
										3};
	
	/**
	 * Used for inflating, string lookups and starting activities. The goto and link click handlers
	 * cast it to Activity for the slide transition, so it must be an Activity when those clicks
	 * happen.
	 */
	private Context _context;
	/**
	 * Passed to ParentShareAddActivity as the "returnSite" extra.
	 */
	private String _activity_name;
	private LayoutInflater layoutInflater;
	/**
	 * Read only by ShowGotoListener when routing ad links whose path contains "exchange" or
	 * "task". _fragment is checked before _activity.
	 */
	private Activity _activity;
	private Fragment _fragment;
	/**
	 * Set to an empty array by the constructor when given null. Only updateList can make it null
	 * again, and getCount then reports zero rows.
	 */
	private JSONArray list;
	/**
	 * Needed for the FamilyData name lookup, advert click reports and sign requests. getView skips
	 * the lookup when it is null, but the click listeners call it directly.
	 */
	private IOperationData op;
	
	
	/**
	 * Stores the given array itself and asks attached views to rebind. Later edits to that array
	 * show up on the next bind.
	 */
	public void updateList(JSONArray list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	
	/**
	 * A null list counts as zero rows, so getView is never asked for a position.
	 */
	public int getCount() {
		return this.list == null ? 0 : this.list.length();
	}

	
	/**
	 * JSONArray.get throws JSONException for an out-of-range index, which is swallowed here, so
	 * such positions yield null.
	 */
	public Object getItem(int position) {
		Object o = null;
		try {
			o = this.list.get(position);
		} catch (JSONException e) {
		}
		return o;
	}

	
	/**
	 * getString returns the string form even for a numeric id, so {"id": 42} gives 42. A missing
	 * id, a non-object entry or an out-of-range position all give 0.
	 */
	public long getItemId(int position) {
		long l = 0;
		try {
			l = Long.parseLong(this.list.getJSONObject(position).getString("id"));
		} catch (JSONException e) {
		}
		return l;
	}

	
	/**
	 * Reuses or inflates a row, resets it, and binds it from the entry at position. The order
	 * matters: the reset runs first, then the shared header and sign parts, and the type switch
	 * runs last. Because of this order, type 400 can hide the sign views that the confirm branch
	 * just showed.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		String path = null;
		ViewHolder holder;
		// Content longer than this many characters is cut and followed by the ellipsis and "more"
		// strings.
		final int maxConNumber=300;		
		
		// Inflation and findViewById run only for new rows. Recycled rows get their holder back
		// from the view tag.
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.msg_cell_oral, parent, false);
			holder = new ViewHolder();
			
			//contacting here to get UI components
			holder.msgType = (TextView) convertView.findViewById(R.id.msgType);
			holder.msgTitle = (TextView) convertView.findViewById(R.id.msgTitle);
			holder.msgDate = (TextView) convertView.findViewById(R.id.msgDate);
			holder.msgGoTo = convertView.findViewById(R.id.msgGoTo);
			holder.msgGoToTitle = (TextView) convertView.findViewById(R.id.msgGoToTitle);
			holder.msgGoToUrl = (TextView) convertView.findViewById(R.id.msgGoToUrl);
			holder.msgSend = convertView.findViewById(R.id.msgSend);
			holder.msgOralStatus = (ImageView)convertView.findViewById(R.id.msgOralStatus);
			// The holder keeps the ImageView returned by the custom wrapper's getImageView, not
			// the wrapper itself.
			holder.img_thub = ((dli.app.tool.CustomImageView)convertView.findViewById(R.id.img_thub)).getImageView();
			holder.img_video_play = (ImageView)convertView.findViewById(R.id.img_video_play);
			holder.msgParent = (LinearLayout)convertView.findViewById(R.id.msgParent);
			holder.msgDetail = (TextView)convertView.findViewById(R.id.msgDetail);
			holder.imgLoading = (ProgressBar)convertView.findViewById(R.id.img_loading);
			holder.msgSignImg = (ImageView)convertView.findViewById(R.id.msgSignImg);
			holder.msgSignYet = (TextView)convertView.findViewById(R.id.msgSignYet);
			holder.msgSigned = (TextView)convertView.findViewById(R.id.msgSigned);
			holder.msgContentChanged = (TextView)convertView.findViewById(R.id.msgContentChanged);
			holder.msgGoToImg=(ImageView)convertView.findViewById(R.id.msgGoToImg);
			holder.mImageButton=(GoToImageButton)convertView.findViewById(R.id.mImageButton);
			// Default icon is set once per inflated row. When a goto image is present, it is later
			// loaded into the button's mButtonImage.
			holder.mImageButton.setImageResource(R.drawable.menu_logo);
			
			// The award children are looked up inside awardView rather than the whole row.
			holder.awardView=convertView.findViewById(R.id.awardView);
			holder.awardImage=(ImageView)holder.awardView.findViewById(R.id.award_Image);
			holder.awardThisScore=(TextView)holder.awardView.findViewById(R.id.thisScore);
			holder.awardTotalScore=(TextView)holder.awardView.findViewById(R.id.totalScore);
			holder.awardbg=(ImageView)holder.awardView.findViewById(R.id.awardbg);
			
			holder.questionnaireButton=(ImageView)convertView.findViewById(R.id.questionnaireImageButton);
			holder.msgRecordPushImage = (ImageView)convertView.findViewById(R.id.pushImage);
			holder.msgRecordPushYet = (TextView)convertView.findViewById(R.id.pushYet);
			holder.msgRecordPushFinish = (TextView)convertView.findViewById(R.id.pushFinish);
			holder.msgSignPass = (TextView)convertView.findViewById(R.id.msgSignPass);
			holder.msgPushPass = (TextView)convertView.findViewById(R.id.pushPass);
			holder.to = (ImageView)convertView.findViewById(R.id.to);
			holder.someone=(TextView)convertView.findViewById(R.id.someone);
			holder.head=(RelativeLayout)convertView.findViewById(R.id.head);
			holder.adText=(TextView)convertView.findViewById(R.id.adText);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//set each item content
		JSONObject msgData = this.list.optJSONObject(position);
		// Rows whose entry is not a JSON object are returned without any rebinding.
		if(msgData!=null)
		{
			//recycle the cell
			holder.img_thub.setVisibility(View.GONE);
			holder.imgLoading.setVisibility(View.GONE);
			holder.img_video_play.setVisibility(View.GONE);
			holder.msgOralStatus.setVisibility(View.GONE);
			holder.msgGoTo.setVisibility(View.GONE);
			holder.msgGoToTitle.setVisibility(View.GONE);
			holder.msgGoToUrl.setVisibility(View.GONE);
			holder.msgSend.setVisibility(View.GONE);
			holder.msgParent.setVisibility(View.GONE);
			holder.msgDetail.setVisibility(View.GONE);
			holder.msgSignImg.setVisibility(View.GONE);
			holder.msgSigned.setVisibility(View.GONE);
			holder.msgSignYet.setVisibility(View.GONE);
			holder.msgContentChanged.setVisibility(View.GONE);
			
			holder.mImageButton.setVisibility(View.GONE);
			holder.awardView.setVisibility(View.GONE);
			holder.questionnaireButton.setVisibility(View.GONE);
			holder.msgRecordPushImage.setVisibility(View.GONE);
			holder.msgRecordPushYet.setVisibility(View.GONE);
			holder.msgRecordPushFinish.setVisibility(View.GONE);
			holder.msgSignPass.setVisibility(View.GONE);
			holder.msgPushPass.setVisibility(View.GONE);
			holder.to.setVisibility(View.GONE);
			holder.someone.setVisibility(View.GONE);
			holder.adText.setVisibility(View.GONE);
			
			// Clears the thumbnail click listener so a recycled row cannot open the previous row's
			// image. Case 100 sets a new one only when there is an image.
			holder.img_thub.setOnClickListener(null);
			
			//set text which is the messages' type like "五年级二班"
			holder.msgType.setText(msgData.optString("group_name"));
			
			//someone notice
			if(msgData.optInt("assign_uid") > 0) {
				holder.to.setVisibility(View.VISIBLE);
				holder.someone.setVisibility(View.VISIBLE);
				
				if(msgData.optString("assign_name").length() > 0 ) {
					holder.someone.setText(msgData.optString("assign_name"));
				}
				else if(msgData.optString("assign_name").length() <= 0) {
					int assign_uid = msgData.optInt("assign_uid");
					if (this.op != null) {
						FamilyData fd = FamilyData.getData(this.op);
						JSONObject childs = fd.getChilds();
						if(childs.has(assign_uid + "")) {
							JSONObject child = childs.optJSONObject(assign_uid + "");
							if(child != null) {
								holder.someone.setText(child.optString("name"));
							}
						}
					}
				}
			}
			
			//set msg main title "日常出勤"
			holder.msgTitle.setText(msgData.optString("title"));	
			// Fake bold draws the title's paint with a synthetic bold stroke instead of switching
			// to a bold typeface.
			TextPaint tp = holder.msgTitle.getPaint(); 
			tp.setFakeBoldText(true); 
			
			//set detail bar information
			if(!msgData.optString("content").equals("")){
				holder.msgDetail.setVisibility(View.VISIBLE);				
				String content = msgData.optString("content");
				if(content.length() > maxConNumber){
					
					StringBuilder strb = new StringBuilder();
					// Copies exactly maxConNumber chars. Index 299 is the last one taken, so the
					// loop never runs past the length checked above.
					for(int i = 0 ; i < maxConNumber ; i++){
						char tmp = content.charAt(i);
						strb.append(tmp);
					}
					strb.append(_context.getString(R.string.ellipsis));
					String ellipsis = strb.toString();
					String more = _context.getString(R.string.content_more);
					int last = ellipsis.length() + more.length();
					SpannableString span = new SpannableString(ellipsis + more);
					span.setSpan(new ForegroundColorSpan(Color.rgb(62, 164, 231)), ellipsis.length(), last, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.msgDetail.setText(span);
				}else{
					holder.msgDetail.setText(msgData.optString("content"));
				}
				SetLinkClickIntercept(holder.msgDetail);
			}
			
			//compute message type
			final int situation = msgData.optInt("situation");
			final int type = msgData.optInt("type");
			
			//set the time when the messages was created
			holder.msgDate.setText(msgData.optString("changed_text"));
							
			//set the link page. eg. "明朝- 文字學題庫"
			if (!"".equals(msgData.optString("goto_uri"))) {

				// The listener keeps the entry title and raw goto_uri. The presence of ad_id marks
				// it as an ad, so a click reports the advert and may route to the host screen
				// instead of GoToActivity.
				ShowGotoListener gotoListener = new ShowGotoListener(msgData.optString("title"), msgData.optString("goto_uri"));
				if(msgData.has("ad_id")){
					gotoListener.isAD(true);
					gotoListener.setAdevrtID(msgData.optInt("ad_id"));
				}
				else{
					gotoListener.isAD(false);
				}
				
				String[] uri_splite = msgData.optString("goto_uri").split("/");
				holder.msgGoTo.setVisibility(View.VISIBLE);

				String goto_title = null;
				// optJSONObject returns null when "data" is missing or not an object. The
				// following optString then throws, and the catch turns that into a null title; the
				// same holds for goto_img below.
				try {
					goto_title = msgData.optJSONObject("data").optString("goto_title");
				} catch (Exception e) {
					goto_title = null;
				}
				String goto_img = null;
				try{
					goto_img = msgData.optJSONObject("data").optString("goto_img");
				}catch (Exception ex){
					goto_img = null; 
				}
				
				// Image variant: the small goto icon is made INVISIBLE, so it keeps its space. The
				// image goes into the custom button, which alone receives the click listener.
				if(goto_img!=null && !goto_img.equals("")){
					holder.msgGoToImg.setVisibility(View.INVISIBLE);
					imageLoader.displayImage(goto_img, holder.mImageButton.mButtonImage,options);

					if(goto_title!=null && !goto_title.equals("")){
						holder.mImageButton.setTitle(goto_title);
					}else{
						holder.mImageButton.setTitle(R.string.msg_goto);
					}

					if(uri_splite.length>2){
						holder.mImageButton.setUri(uri_splite[2]);
					}else{
						holder.mImageButton.setUri(uri_splite[0]);
					}

					// Colour 0 is fully transparent, so only the button's own background shows
					// around it.
					holder.msgGoTo.setBackgroundColor(0);
					holder.mImageButton.setVisibility(View.VISIBLE);
					holder.mImageButton.setOnClickListener(gotoListener);
					holder.mImageButton.setBackgroundResource(R.drawable.goto_button_bg);
				}else{
					// Text variant: the whole msgGoTo container takes the click, and title and URL
					// are styled again on every bind because recycled rows may come from the image
					// variant.
					holder.msgGoTo.setOnClickListener(gotoListener);
					if(goto_title!=null && !goto_title.equals("")){
						holder.msgGoToTitle.setText(goto_title);
					}else{
						holder.msgGoToTitle.setText(R.string.msg_goto);
					}

					holder.msgGoToTitle.setMaxEms(10);
					holder.msgGoToTitle.setEllipsize(TextUtils.TruncateAt.END);
					holder.msgGoToTitle.setMaxLines(2);
					// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this sets 18sp. setLineSpacing(3,
					// 1) adds 3 pixels between lines with an unchanged multiplier.
					holder.msgGoToTitle.setTextSize(2, 18);
					holder.msgGoToTitle.setLineSpacing(3, 1);
					holder.msgGoToTitle.setTextColor(0xff000000);
					TextPaint tpgotTitle = holder.msgGoToTitle.getPaint(); 
					tpgotTitle.setFakeBoldText(true);

					if(uri_splite.length>2){
						holder.msgGoToUrl.setText(uri_splite[2]);
					}else{
						holder.msgGoToUrl.setText(uri_splite[0]);
					}

					holder.msgGoToTitle.setPadding(10, 5, 25, 0);	
					// -2 is WRAP_CONTENT for both sizes. The -5 top margin pulls the URL line up
					// against the title.
					LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(-2,-2);
					params.setMargins(0, -5, 0, 0);
					holder.msgGoToUrl.setLayoutParams(params);

					holder.msgGoToUrl.setPadding(10, 0, 25, 0);

					holder.msgGoToImg.setVisibility(View.VISIBLE);
					holder.msgGoToTitle.setVisibility(View.VISIBLE);
					holder.msgGoToUrl.setVisibility(View.VISIBLE);
					holder.msgGoTo.setBackgroundResource(R.drawable.goto_button_bg);	
				}

			}
			
			/*set img preview to let kids' parent to understand what happened on schools*/
			
			if(msgData.optJSONObject("data") != null )
			{
				if(msgData.optJSONObject("data").has("uri"))
				{
					path = msgData.optJSONObject("data").optString("uri");
				}else if(msgData.optJSONObject("data").has("videoUri"))
				{
					path = msgData.optJSONObject("data").optString("videoUri");
				}
			}
			
			//show the sign state of the message
			if (msgData.optInt("confirm") == 1) {
				if (null != msgData.optJSONObject("data")) {
					JSONObject data = msgData.optJSONObject("data");
					if (msgData.optInt("type") == 302) {
						if (msgData.optJSONObject("data").has("modify")) {
							holder.msgSignImg.setVisibility(View.VISIBLE);
							if (data.optInt("signed") == 1 && data.optInt("modify") == 0) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
								holder.msgSigned.setVisibility(View.VISIBLE);
							} else if (data.optInt("signed") == 0 && data.optInt("modify") == 1) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_sign);
								holder.msgSignYet.setVisibility(View.VISIBLE);
							} else if (data.optInt("signed") == 1 && data.optInt("modify") == 1) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_sign);
								holder.msgSignYet.setVisibility(View.VISIBLE);
								holder.msgContentChanged.setVisibility(View.VISIBLE);
								holder.msgContentChanged.setText(_context.getResources().getString(R.string.msg_content_changed));
							}
						}
					} else if (msgData.optInt("type") == 304 && situation == MsgWallAdapter.MSG_SITUATION_CONTACTBOOK) {
						holder.msgRecordPushImage.setVisibility(View.VISIBLE);
						if (data.optInt("signed") == 0) {
							holder.msgRecordPushImage.setImageResource(R.drawable.ic_record_push);
							holder.msgRecordPushYet.setVisibility(View.VISIBLE);
						} else {
							holder.msgRecordPushImage.setImageResource(R.drawable.ic_msg_signed);
							holder.msgRecordPushFinish.setVisibility(View.VISIBLE);
						}
					} else {
						holder.msgSignImg.setVisibility(View.VISIBLE);
						if (data.optInt("signed") == 0) {
							holder.msgSignImg.setImageResource(R.drawable.ic_msg_sign);
							holder.msgSignYet.setVisibility(View.VISIBLE);
						} else {
							holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
							holder.msgSigned.setVisibility(View.VISIBLE);
						}
					}
				}
				// The sign request is attached to the "not yet" label of whichever scheme was
				// used. It carries the message id and assigned uid.
				if (msgData.optInt("type") == 304 && situation == MsgWallAdapter.MSG_SITUATION_CONTACTBOOK) {
					holder.msgRecordPushYet.setOnClickListener(new SignedListener(msgData.optInt("id"), msgData.optInt("assign_uid")));
				} else {
					holder.msgSignYet.setOnClickListener(new SignedListener(msgData.optInt("id"), msgData.optInt("assign_uid")));
				}				
			} else if (msgData.optInt("confirm") == 2) {
				// 已捺章
				if (null != msgData.optJSONObject("data")) {
					// confirm 2 mirrors the confirm 1 schemes, but the unsigned states show the
					// pass labels (msgSignPass, msgPushPass) instead of the sign-now labels. No
					// sign listener is attached in this branch.
					JSONObject data = msgData.optJSONObject("data");
					if (msgData.optInt("type") == 302) {
						if (msgData.optJSONObject("data").has("modify")) {
							holder.msgSignImg.setVisibility(View.VISIBLE);
							if (data.optInt("signed") == 1 && data.optInt("modify") == 0) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
								holder.msgSigned.setVisibility(View.VISIBLE);
							} else if (data.optInt("signed") == 0 && data.optInt("modify") == 1) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
								holder.msgSignPass.setVisibility(View.VISIBLE);
							} else if (data.optInt("signed") == 1 && data.optInt("modify") == 1) {
								holder.msgSignImg.setImageResource(R.drawable.ic_msg_sign);
								holder.msgSignPass.setVisibility(View.VISIBLE);
								holder.msgContentChanged.setVisibility(View.VISIBLE);
								holder.msgContentChanged.setText(_context.getResources().getString(R.string.msg_content_changed));
							}
						}
					} else if (msgData.optInt("type") == 304 && situation == MsgWallAdapter.MSG_SITUATION_CONTACTBOOK) {
						holder.msgRecordPushImage.setVisibility(View.VISIBLE);
						if (data.optInt("signed") == 0) {
							holder.msgRecordPushImage.setImageResource(R.drawable.ic_msg_signed);
							holder.msgPushPass.setVisibility(View.VISIBLE);
						} else {
							holder.msgRecordPushImage.setImageResource(R.drawable.ic_msg_signed);
							holder.msgRecordPushFinish.setVisibility(View.VISIBLE);
						}
					} else {
						holder.msgSignImg.setVisibility(View.VISIBLE);
						if (data.optInt("signed") == 0) {
							holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
							holder.msgSignPass.setVisibility(View.VISIBLE);
						} else {
							holder.msgSignImg.setImageResource(R.drawable.ic_msg_signed);
							holder.msgSigned.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			// Ad entries hide the header and show group_name in adText instead. The group icon
			// comes from group_icon when non-empty, otherwise from a default drawable.
			holder.msgOralStatus.setVisibility(View.VISIBLE);
			if(msgData.has("ad_id")){
				//ad message
				holder.head.setVisibility(View.GONE);
				holder.adText.setVisibility(View.VISIBLE);
				holder.adText.setText(msgData.optString("group_name"));
			}
			else{
				holder.head.setVisibility(View.VISIBLE);
				holder.adText.setVisibility(View.GONE);
			}
			if(msgData.has("group_icon") && msgData.optString("group_icon").length() > 0) {
				imageLoader.displayImage(msgData.optString("group_icon"), holder.msgOralStatus, options);
			} else {
				holder.msgOralStatus.setImageResource(R.drawable.ic_school_default);
			}
			
			//there some logic to decide which picture should be show.
			switch (type) {
			// Image entry: the thumbnail appears only for a non-empty path. Ads pass their ad_id
			// and title so the full-screen view can report the click; other entries pass 0 and
			// null.
			case 100:
				if ((path != null) && (path.length() != 0)) {
					holder.img_thub.setVisibility(View.VISIBLE);
					if(msgData.has("ad_id")){
						holder.img_thub.setOnClickListener(new ShowImageListener(path, msgData.optInt("ad_id"), msgData.optString("title")));	
					}
					else{
						holder.img_thub.setOnClickListener(new ShowImageListener(path, 0, null));
					}
					ProgressBar loadingbar = holder.imgLoading;
					imageLoader.displayImage(path, holder.img_thub, options);
				}
				break;

			// Video file: the player gets the raw path, and the thumbnail is loaded from path plus
			// ".thumb", e.g. ".../clip.mp4" becomes ".../clip.mp4.thumb". A null path gives the
			// listener "" (a toast on click) and loads a fixed drawable URI.
			case 200:
				holder.img_thub.setVisibility(View.VISIBLE);
				holder.img_video_play.setVisibility(View.VISIBLE);

		        if (!(path == null)) {
		            holder.img_video_play.setOnClickListener(new ShowVideoListener(type, path));
		            path = path + ".thumb";
		        } else {
		            path = "";
		            holder.img_video_play.setOnClickListener(new ShowVideoListener(type, path));
		            path = "drawable://2130837788";
		        }
		        imageLoader.displayImage(path, holder.img_thub, options);

				break;

			case 201:
				holder.img_thub.setVisibility(View.VISIBLE);
				holder.img_video_play.setVisibility(View.VISIBLE);

		        if (!(path == null)) {
		            holder.img_video_play.setOnClickListener(new ShowVideoListener(type, path));

	                Uri uri = Uri.parse(path);
	                String ytID = uri.getQueryParameter("v");
	                if (ytID != null) {
	                    path = "http://img.youtube.com/vi/" + ytID + "/0.jpg";
	                } else {
	                    String[] word = path.split("/");
	                    if ( word.length > 3 ) {
	                        path = "http://img.youtube.com/vi/"+word[3].trim()+"/0.jpg";
	                    }
	                }
	                imageLoader.displayImage(path, holder.img_thub, options);
		        } else {
		            path = "";
		            holder.img_video_play.setOnClickListener( new ShowVideoListener(type, path));
		            String filename = "drawable://2130837788";
		            imageLoader.displayImage(filename, holder.img_thub, options);
		        }						

				break;

			// Always shows the fixed drawable thumbnail. Only the player listener depends on
			// whether a path exists.
			case 202:
				holder.img_thub.setVisibility(View.VISIBLE);
				holder.img_video_play.setVisibility(View.VISIBLE);
				imageLoader.displayImage("drawable://2130837788", holder.img_thub, options);

		        if (!(path == null)) {
		            holder.img_video_play.setOnClickListener(new ShowVideoListener(type, path));
		        } else {
		            path = "";
		            holder.img_video_play.setOnClickListener( new ShowVideoListener(type, path));
		        }

				break;
				
			// removeAllViews clears children added when this recycled row was last bound. The loop
			// then runs data.total times over data.tasks. A task view is added unless the comment
			// string equals "task", and a comment view is added unless it equals "null"
			// (org.json's getString of a JSON null). The last index hides its dashed line.
			case 303:
				holder.msgParent.setVisibility(View.VISIBLE);
				holder.msgParent.removeAllViews();
				
				for(int i=0 ; i<msgData.optJSONObject("data").optInt("total") ; i++){															
					try {
						String task = msgData.optJSONObject("data").optJSONArray("tasks").getJSONObject(i).getString("task");
						String comment = msgData.optJSONObject("data").optJSONArray("tasks").getJSONObject(i).getString("comment");
						if(!comment.equals("task")){
							View view = LayoutInflater.from(_context).inflate(R.layout.parent_share_task, null);
							TextView parentTask = (TextView)view.findViewById(R.id.parentTask);
							parentTask.setText(task);
							holder.msgParent.addView(view);
						}					
						if(!comment.equals("null")){
							View view = LayoutInflater.from(_context).inflate(R.layout.parent_share_comment, null);
							TextView parentTask = (TextView)view.findViewById(R.id.parentComment);
							parentTask.setText(comment);							
							if((i+1) == msgData.optJSONObject("data").optInt("total")){
								View v = view.findViewById(R.id.parentDashedLine);
								v.setVisibility(View.GONE);
							}
							holder.msgParent.addView(view);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
				// The task list takes the place of the content text for this type.
				holder.msgDetail.setVisibility(View.GONE);
				if(msgData.optJSONObject("data").optInt("total") < msgData.optJSONObject("data").optInt("max") && isToday(msgData.optJSONObject("data").optLong("created")*1000)){
				}else if(msgData.optJSONObject("data").optInt("total") == msgData.optJSONObject("data").optInt("max") && 
						 msgData.optJSONObject("data").optInt("status") == 1 &&
						 isToday(msgData.optJSONObject("data").optLong("created")*1000)){
				}
				
				break;
			// Questionnaire: the four icon choices come from status "0" versus any other value,
			// crossed with isOpened. Both not-opened cases show the closed text, so only three
			// texts are used.
			case 305:
				holder.msgContentChanged.setVisibility(View.VISIBLE);
				final String status = msgData.optJSONObject("data").optString("status");
				final boolean isOpened = msgData.optJSONObject("data").optBoolean("isOpened");
				
				// These options use a questionnaire placeholder for loading, empty and failed
				// loads instead of the adapter's default thumbnail.
				DisplayImageOptions itemOption = new DisplayImageOptions.Builder()
				.showImageOnLoading (R.drawable.default_ques_thub)
				.showImageForEmptyUri(R.drawable.default_ques_thub)
				.showImageOnFail(R.drawable.default_ques_thub)
				.cacheInMemory (true)
				.cacheOnDisk (true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig (Bitmap.Config.RGB_565)
				.build ();
				if ( status.equals("0") || status == null ) {
		        	if ( isOpened ) {
		        		imageLoader.displayImage("drawable://2130837832", holder.questionnaireButton, itemOption);
		        		holder.msgContentChanged.setText(_context.getResources().getString(R.string.questionnaire_IsAvailable));
		        	} else {
		        		imageLoader.displayImage("drawable://2130837833", holder.questionnaireButton, itemOption);
		        		holder.msgContentChanged.setText(_context.getResources().getString(R.string.questionnaire_IsClosed));
		        	}
		        } else {
		        	if ( isOpened ) {
		        		imageLoader.displayImage("drawable://2130837830", holder.questionnaireButton, itemOption);
		        		holder.msgContentChanged.setText(_context.getResources().getString(R.string.questionnaire_IsCompleted));
		        	} else {
		        		imageLoader.displayImage("drawable://2130837831", holder.questionnaireButton, itemOption);
		        		holder.msgContentChanged.setText(_context.getResources().getString(R.string.questionnaire_IsClosed));
		        	}
		        }
				holder.questionnaireButton.setVisibility(View.VISIBLE);
				break;
			// Transparent placeholders keep the award images blank until they finish loading.
			case 307:
				DisplayImageOptions option = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(android.R.color.transparent)
	    		.showImageForEmptyUri(android.R.color.transparent)
	    		.showImageOnFail(android.R.color.transparent)
	    		.cacheInMemory(true)
	    		.cacheOnDisk(true)
	    		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    		.bitmapConfig(Bitmap.Config.RGB_565)
	    		.build();				
				// getJSONObject and getString throw JSONException for missing keys, which stops
				// the award binding at that point. A positive score gets a "+" prefix: "5" shows
				// "+5", while "-3" and "0" show unchanged. The sign also picks one of two
				// background drawables.
				try{
					holder.awardView.setVisibility(View.VISIBLE);
					path=msgData.getJSONObject("data").getString("uri");
					String score=msgData.getJSONObject("data").getString("score");
					int s=Integer.parseInt(score);
					holder.awardThisScore.setText(((s>0)?"+":"")+score);
					holder.awardTotalScore.setText(msgData.getJSONObject("data").getString("total"));

					if(s>0)
						imageLoader.displayImage("drawable://2130837564", holder.awardbg, option);
					else 
						imageLoader.displayImage("drawable://2130837563", holder.awardbg, option);
					
					imageLoader.displayImage(path, holder.awardImage, option);
				}catch(JSONException e){
					e.printStackTrace();
				}				
				break;
				
			// Reply status text: reply_state 4 with signed 1 or 0 gives the signed or unsigned
			// text, and 3 gives done. Anything else, including missing data, gives undo.
			case 400:
				holder.msgContentChanged.setVisibility(View.VISIBLE);
				JSONObject data = msgData.optJSONObject("data");
				if ( data != null && data.optInt("reply_state") == 4 && data.optInt("signed") == 1) {
					holder.msgContentChanged.setText(_context.getResources().getString(R.string.msg_signed));
				} else if( data != null && data.optInt("reply_state") == 4 && data.optInt("signed") == 0) {
					holder.msgContentChanged.setText(_context.getResources().getString(R.string.unsign));
				} else if ( data != null && data.optInt("reply_state") == 3 ) {
					holder.msgContentChanged.setText(_context.getResources().getString(R.string.done));
				} else {
					holder.msgContentChanged.setText(_context.getResources().getString(R.string.undo));
				}
				
				// Hides the sign icon and labels that the confirm branch may have shown, so type
				// 400 rows display only the status text.
				holder.msgSignImg.setVisibility(View.GONE);
				holder.msgSignYet.setVisibility(View.GONE);
				holder.msgSigned.setVisibility(View.GONE);
				
				break;
				
			// Other types, including 0 from a missing field, show no media or status block.
			default: break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * The activity and fragment are only used to hand exchange/task ad links to a host screen. The
	 * fragment is checked first when both are set.
	 */
	public void setActivity(Activity activity){
		_activity=activity;
	}
	public void setFragment(Fragment fragment){
		_fragment=fragment;
	}
	public void setOperationData(IOperationData _op)
	{
		op = _op;
	}

	/**
	 * Holds the child views found once per inflated row, stored as the row's tag.
	 */
	static class ViewHolder {
		
		TextView msgType,msgTitle,msgDate,msgContentChanged,msgGoToUrl
		,someone,msgSignYet,msgSigned,msgRecordPushYet,msgRecordPushFinish,msgSignPass,msgPushPass
		,adText,awardThisScore,awardTotalScore;
		
		TextView msgDetail,msgGoToTitle;
		
		ImageView msgOralStatus,img_thub,img_video_play,msgSignImg,msgGoToImg,questionnaireButton,msgRecordPushImage,to,awardImage,awardbg;
		
		ProgressBar imgLoading;
		
		LinearLayout msgParent;
		
		GoToImageButton	mImageButton;
		
		View msgSend,msgGoTo,awardView;
		
		RelativeLayout head;
	}
	
	/**
	 * Takes milliseconds, so callers multiply second-based timestamps by 1000. It converts the
	 * value and the current time to the default local time zone and compares year, month and day.
	 * Times earlier on the same calendar day return true; the same clock time on another day
	 * returns false.
	 */
	public static boolean isToday(long when) {
        Time localTime = new Time();
        localTime.set(when);
        int thenYear = localTime.year;
        int thenMonth = localTime.month;
        int thenMonthDay = localTime.monthDay;
        localTime.set(System.currentTimeMillis());
        return (thenYear == localTime.year) && (thenMonth == localTime.month) && (thenMonthDay == localTime.monthDay);
    }
	
	/**
	 * Replaces an http/https URLSpan so a click opens the in-app GoToActivity instead of the
	 * external viewer that URLSpan starts. All spans of one text share the same mUrls list.
	 */
	private class MyURLSpan extends ClickableSpan {
        private String mUrl;
        private LinkedList<String> mUrls;
 
        MyURLSpan(String url, LinkedList<String> urls) {
            mUrl = url;
            mUrls = urls;
        }
 
        @Override
        public void onClick(View widget) {
        	String str=new String();
        	if(mUrls.size()==1){
        		str=mUrls.get(0);	
        	}else{
        		str=mUrls.get(0)+"\n"+mUrls.get(1);
        	}
        	Uri uri=Uri.parse(mUrl);
        	// Only mUrl, this span's own link, is passed on. The cast for the transition requires
        	// _context to be an Activity.
        	Intent gotoIntent = new Intent(_context, GoToActivity.class);
    		gotoIntent.putExtra("gotoUri", mUrl);
    		_context.startActivity(gotoIntent);
    		((Activity) _context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        }

    }
	
	private void SetLinkClickIntercept(TextView tv){
		
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
        	int end = text.length();
        	
            Spannable sp = (Spannable)tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // With no URLSpans the text is left as set, keeping only the movement method.
            if(urls.length==0) return;
            
            // Builds on a copy of the text, where each http or https span is swapped for a new
            // span that covers the same characters.
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            
            // The first pass gathers every web URL so that each MyURLSpan created in the second
            // pass receives the complete list.
            LinkedList<String> myurls = new LinkedList<String>();
            for (URLSpan uri : urls) {
                String uriString = uri.getURL();
                if (uriString.indexOf("http://") == 0 || uriString.indexOf("https://") == 0) {
                	myurls.add(uriString);
                }
            }
            
            for (URLSpan uri : urls) {
                String uriString = uri.getURL();
                if (uriString.indexOf("http://") == 0 || uriString.indexOf("https://") == 0) {
                	MyURLSpan myURLSpan = new MyURLSpan(uriString, myurls);
	                // The builder copied the original spans, so removeSpan(uri) drops the copied
	                // URLSpan at that range and leaves only the new span.
	                spannable.setSpan(myURLSpan, sp.getSpanStart(uri), sp.getSpanEnd(uri), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                spannable.removeSpan(uri);
                }
            }            

            tv.setText(spannable);
        }
	}
	
	class ShowVideoListener implements View.OnClickListener{
		
		private String path;
		private int type;
		
		ShowVideoListener(int type, String path){
			this.path = path;
			this.type = type;
		}
		
		public void onClick(View v) {
			 try 
			    {
				 	if (path.equals("")) {
			            ImageToast.makeNormal(_context, R.string.linkNotAvailable);
			        } else {
			        	Intent intent = new Intent(Intent.ACTION_VIEW);
			            Uri name = Uri.parse(path);
		                if(this.type == 200) {
		                    String intentType = "video/*";
		                    intent.setDataAndType(name, intentType);
		                } else { // other video links
		                    intent.setData(name);
		                }
		                 
		                _context.startActivity(intent);        
			        }   
			    }catch (ActivityNotFoundException rtEx) {
			    	ImageToast.makeNormal(_context, "找不到影片播放器");
			    }
		}
		
	}
	
	/**
	 * Opens ShowOneImage with the image URL. A positive ad_id adds it as an extra and reports an
	 * advert click through op before launching, and the title is added only when non-null.
	 */
	class ShowImageListener implements View.OnClickListener{
		
		private String path;
		private int ad_id;
		private String title;
		
		ShowImageListener(String path, int ad_id, String title){
			this.path = path;
			this.ad_id = ad_id;
			this.title = title;
		}

		public void onClick(View v) {
			Intent imageIntent = new Intent(_context, ShowOneImage.class);
			imageIntent.putExtra("url", path);
			
			if(ad_id > 0){
				imageIntent.putExtra("ad_id", ad_id);
				// 廣告圖片點擊
				op.executeAction(new AdvertRequest(ad_id, AdvertActor.AD_OP_CLICK));
			}
			
			if(title != null){
				imageIntent.putExtra("title", title);
			}
			_context.startActivity(imageIntent);	 			
		}
	}
	
	/**
	 * Non-ad clicks always open GoToActivity. An ad click first reports the advert, then splits
	 * the URI path into segments, e.g. "/shop/exchange/12" sets exchange. A matched exchange or
	 * task segment is handed to the fragment's or activity's adLink; otherwise GoToActivity opens.
	 * Any exception, such as a URI that fails to parse, also falls back to GoToActivity.
	 */
	class ShowGotoListener implements View.OnClickListener{
		
		private String title;
		private String gotoUri;
		private int ad_id;
		private boolean isAD;
		
		ShowGotoListener(String title, String path){
			this.title = title;
			this.gotoUri = path;
		}
		
		/**
		 * isAD defaults to false, so a listener that never had this called behaves as a plain
		 * link.
		 */
		public void isAD(boolean isAD){
			this.isAD = isAD;
		}
		
		public void setAdevrtID(int ad_id){
			this.ad_id = ad_id;
		}
		
		public void onClick(View v) {
			if(this.isAD){
				try{
					// 廣告連接點擊
					op.executeAction(new AdvertRequest(this.ad_id ,AdvertActor.AD_OP_CLICK));
					URI uri = new URI(this.gotoUri);
					String[] paths = uri.getPath().split("/");
					boolean exchange = false;
					boolean bonusTask = false;
					for (String path : paths) {
						if (path.equals("exchange")) {
							exchange = true;
						}
						else if (path.equals("task")) {
							bonusTask = true;
						}
					}
					if( (exchange || bonusTask) && _fragment != null){
						if(_fragment instanceof MsgListFragment){
							((MsgListFragment)_fragment).adLink(gotoUri);
						}
					}
					else if( (exchange || bonusTask) && _activity != null){
						if(_activity instanceof CardFilterActivity){
							((CardFilterActivity)_activity).adLink(gotoUri);
						}
						else if(_activity instanceof HomeworkActivity){
							((HomeworkActivity)_activity).adLink(gotoUri);
						}
					}
					else if(!exchange && !bonusTask){
						gotoActivity();
					}
				}catch(Exception ex){
					gotoActivity();
				}
			}
			else{
				gotoActivity();
			}
		}
		
		/**
		 * Passes the entry title and URI to GoToActivity. The cast for the slide transition needs
		 * _context to be an Activity.
		 */
		private void gotoActivity(){
			Intent gotoIntent = new Intent(_context, GoToActivity.class);
	 		gotoIntent.putExtra("title", title);
			gotoIntent.putExtra("gotoUri", this.gotoUri);
			_context.startActivity(gotoIntent);
			((Activity) _context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
	}
	/**
	 * Builds default text for ParentShareAddActivity from data.tasks. The text is the task of the
	 * last entry whose status is "1", e.g. statuses "1","0","1" pick the third task. With no match
	 * the text is empty, and group name and return site are passed along.
	 */
	class ShowSendListener implements View.OnClickListener{
		
		private JSONObject msgData;
		
		ShowSendListener(JSONObject msgData){
			this.msgData = msgData;
		}
		
		public void onClick(View v) {
			JSONArray tasksList = msgData.optJSONObject("data").optJSONArray("tasks");
			String defaultContent = "";	
			for(int i = 0 ; i < tasksList.length() ; i++){
				try {
					if(tasksList.getJSONObject(i).optString("status").equals("1")){
						defaultContent = tasksList.getJSONObject(i).optString("task");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
			Intent parentShareAddIntent = new Intent();
    		parentShareAddIntent.setClass(_context, ParentShareAddActivity.class);    		
    		parentShareAddIntent.putExtra("defaultContent", defaultContent);
    		parentShareAddIntent.putExtra("defaultGroupName", msgData.optString("group_name"));
    		parentShareAddIntent.putExtra("returnSite", _activity_name);
    		_context.startActivity(parentShareAddIntent);
		}
	}
	
	/**
	 * Sends a MsgRequest built from the literal 8, the message id, the assigned uid and true. It
	 * goes through op, so setOperationData must have been called first.
	 */
	class SignedListener implements View.OnClickListener {

		private int mid, uid;
		
		
		SignedListener( int _mid, int _uid ){
			mid = _mid;
			uid = _uid;
		}
		
		
		public void onClick( View v ) {
			MsgRequest req = new MsgRequest(8, mid, uid, true );
			op.executeAction(req);
		}
		
	}
	
	/**
	 * A null list becomes an empty array so getCount and getView start from a valid array. The
	 * shared image options use one placeholder for loading, empty and failed loads, cache in
	 * memory and on disk, stretch to the view, and decode as RGB_565 at two bytes per pixel.
	 */
	public MsgWallAdapter(Context context,  JSONArray list, String activity_name) {
		_context = context;
		_activity_name = activity_name;		
		layoutInflater = LayoutInflater.from(_context);
		this.list = list == null ? new JSONArray() : list;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading (R.drawable.default_thub)
		.showImageForEmptyUri(R.drawable.default_thub)
		.showImageOnFail(R.drawable.default_thub)
		.cacheInMemory (true)
		.cacheOnDisk (true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig (Bitmap.Config.RGB_565)
		.build ();
	}
	/**
	 * Default image options used by every displayImage call except the questionnaire and award
	 * cases, which build their own.
	 */
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	/**
	 * Universal Image Loader requires the singleton to be initialized with a configuration before
	 * displayImage is called.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * @return the list
	 */
	public JSONArray getList() {
		// Returns the adapter's own array, so changes to it need a notifyDataSetChanged call to
		// reach the views.
		return list;
	}
}
