/*
 * Binds a JSON array of comments to list rows. Each row shows an avatar, a name, either text with
 * intercepted web links or an image loaded through Fresco, a time label and a like control. The
 * per-position helper queries read fields from the same array that getView uses, so after
 * updateList swaps the array they see the same data. Like, edit and delete requests go through the
 * IOperationData given to setOP, and those clicks do nothing until it is set. Image taps open a
 * full-screen viewer, animated images toggle playback instead, and link taps open GoToActivity
 * through the activity passed to the constructor.
 */
package dli.app.wowbwow.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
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

import dli.actor.msg.MsgCardRequest;
import dli.app.tool.CircleImageView;
import dli.app.wowbwow.GoToActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.ShowOneImage;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
	private Context context;
	private IOperationData op;
	private JSONArray list;
	private Activity activity;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	DisplayImageOptions cmOptions;
	
	/**
	 * Both option sets show a placeholder drawable while loading, for empty URIs and on failure.
	 * They cache in memory and on disk, downsample by powers of two and decode as RGB_565, which
	 * takes two bytes per pixel instead of four.
	 */
	public CommentListAdapter(Activity activity, Context context, JSONArray list){
		this.context = context;
		this.list = list;
		this.activity = activity;
		// setting image options
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_user_default)
				.showImageForEmptyUri(R.drawable.ic_user_default)
				.showImageOnFail(R.drawable.ic_user_default).cacheInMemory(true)
				.cacheOnDisk(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// cmOptions differs from options only in using default_bg as its placeholder.
		cmOptions = new DisplayImageOptions.Builder()
								.showImageOnLoading(R.drawable.default_bg)
								.showImageForEmptyUri(R.drawable.default_bg)
								.showImageOnFail(R.drawable.default_bg)
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.resetViewBeforeLoading(true)
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();
	}
	
	/**
	 * Like, edit and delete requests are dropped while op is null.
	 */
	public void setOP(IOperationData op){
		this.op = op;
	}

	@Override
	public int getCount() {
		return list.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// getJSONObject throws for an index out of range or a non-object entry, and that case
			// returns null.
			object = list.getJSONObject(position);
		} catch (JSONException e) {
		}
		return object;
	}
	
	/**
	 * A missing uid reads as 0. A missing entry makes optJSONObject return null, and the resulting
	 * exception is caught and yields false.
	 */
	public boolean isOwner(int position,int currentUid){
		boolean isOwner = false;
		try{
			int uid = list.optJSONObject(position).optInt("uid");
			if(uid == currentUid)
				isOwner = true;
		}catch (Exception e) {
		}
		
		return isOwner;
	}
	
	/**
	 * A comment counts as deleted when status is 0. Because optInt returns 0 for an absent key, an
	 * entry without status is also treated as deleted.
	 */
	public boolean isDel(int position){
		boolean isDel = false;
		try{
			int status = list.optJSONObject(position).optInt("status");
			if(status == 0)
				isDel = true;
		}catch (Exception e) {
		}
		
		return isDel;
	}
	/**
	 * Returns -1 only when the entry itself is missing; an entry without content_type yields 0.
	 */
	public int getCommentType(int position){
		int contentType = -1;
		try{
			contentType = list.optJSONObject(position).optInt("content_type");
			
		}catch (Exception e) {
		}
		return contentType;
	}
	/**
	 * True when the entry has a sucks key holding anything other than JSON null.
	 */
	public boolean isSucks(int position){
		boolean isSucks = false;
		try{
			JSONObject sucks = list.optJSONObject(position);
			if(!sucks.isNull("sucks"))
				isSucks = true;
			
		}catch (Exception e) {
		}
		return isSucks;
	}
	/**
	 * The same state field seeds CommentLike in getView, so the like colour and the click action
	 * agree.
	 */
	public boolean isLiked(int position){
		boolean isLike = false;
		try{
			int state = list.optJSONObject(position).optInt("state");
			if(state == 1)
				isLike = true;
		}catch (Exception e) {
		}
		return isLike;
	}

	/**
	 * optString yields an empty string for a missing comment; null comes back only when the entry
	 * is missing.
	 */
	public String getContent(int position){
		String content = null;
		try{
			content = list.optJSONObject(position).optString("comment");
		}catch (Exception e) {
		}	
		return content;
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the author's uid, so rows by the same author share an id.
		return list.optJSONObject(position).optInt("uid");
	}
	
	public int getCMID(int position){
		int cm_id = 0;
		try{
			cm_id = list.optJSONObject(position).optInt("cm_id");
		}catch (Exception e) {
		}
		return cm_id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// cached holder, so anything set below has to be set again on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
			vh = new ViewHolder();
			vh.userImage = (CircleImageView)convertView.findViewById(R.id.userImage);
			vh.userName = (TextView)convertView.findViewById(R.id.userName);
			vh.userComment = (TextView)convertView.findViewById(R.id.comment);
			vh.cmImage = (SimpleDraweeView) convertView.findViewById(R.id.cmImage);
			vh.commentTime = (TextView)convertView.findViewById(R.id.commentTime);
			vh.commentLike = (TextView)convertView.findViewById(R.id.commentLike);
			vh.div = convertView.findViewById(R.id.div);
			vh.play = (ImageView) convertView.findViewById(R.id.play);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		final JSONObject commentData = list.optJSONObject(position);
		if(commentData != null){
			// The play badge is hidden first; FrescoListener shows it again only once an animated
			// image has been set.
			vh.play.setVisibility(View.GONE);
			
			// optString never returns null, so this falls back to localized_name whenever nickname
			// is absent or empty.
			if(commentData.optString("nickname")!= null && commentData.optString("nickname").length() >0)
				vh.userName.setText(commentData.optString("nickname"));
			else
				vh.userName.setText(commentData.optString("localized_name"));
			
			final int content_type = commentData.optInt("content_type");
			final String comment = commentData.optString("comment");
			// content_type 1 marks an image comment whose comment field holds the image URI.
			// Deleted image comments fall through to the text branch.
			if( content_type == 1 && !isDel(position)){
				vh.userComment.setVisibility(View.GONE);
				vh.cmImage.setVisibility(View.VISIBLE);
				int img_width = 0;
				int img_height = 0;
				if(commentData.has("img_width"))
					img_width = commentData.optInt("img_width");
				if(commentData.has("img_height"))
						img_height = commentData.optInt("img_height");
					
				// The view is resized only when both dimensions are positive; otherwise it keeps
				// the size the recycled row last had.
				if(img_width > 0 && img_height > 0){
					CommonFunction.initCommentViewSize(context,vh.cmImage, img_width, img_height,R.dimen.comment_icon_size,R.dimen.padding_medium);
				}
				
				// The tag holds the URI of the image last fully set on this view. A row rebound
				// with that same URI skips building a new request and keeps the loaded image.
				if(vh.cmImage.getTag() == null || !vh.cmImage.getTag().equals(comment)){					
					GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());

					GenericDraweeHierarchy h = builder
										      .setPlaceholderImage(context.getResources().getDrawable(R.drawable.default_bg))
										      .setActualImageScaleType(null)
										      .build();
					// ResizeOptions caps decoding at 1024 by 1024, and auto-rotation applies the
					// image's orientation metadata.
					ImageRequest request = ImageRequestBuilder
							   			  .newBuilderWithSource(Uri.parse(comment))
								          .setAutoRotateEnabled(true)
								          .setResizeOptions(new ResizeOptions(1024, 1024))
							              .build(); 
					
					PipelineDraweeControllerBuilder contronllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setTapToRetryEnabled(true);
										 
					DraweeController controller = contronllerBuilder.setControllerListener(new FrescoListener(vh,comment)).build();
						
					// Clearing the tag before attaching the new controller keeps a load that is
					// still in flight from looking finished if the row is bound again.
					vh.cmImage.setTag(null);
					vh.cmImage.setHierarchy(h);
					vh.cmImage.setController(controller);
				}

				// For a non-GIF URI this replaces the playback toggle that FrescoListener's
				// constructor installed, so a tap opens the viewer; a .gif URI keeps the toggle.
				if(!comment.endsWith(".gif")){ // 显示大图
					vh.cmImage.setOnClickListener(new ShowImageListener(comment));
				}
				
				
			}else{
				vh.userComment.setVisibility(View.VISIBLE);
				vh.userComment.setText(comment);
				// Called after setText because it rewraps the text already in the view.
				SetLinkClickIntercept(vh.userComment);
				vh.cmImage.setVisibility(View.GONE);
			}
			
			if(commentData.has("picture") && !commentData.optString("picture").equals("null") && commentData.optString("picture").length() > 0)
				imageLoader.displayImage(commentData.optString("picture"), vh.userImage, options);
			else 
				imageLoader.displayImage("drawable://" + R.drawable.ic_user_default, vh.userImage, options);
			
			if(commentData.optString("time_text").length() > 0)
				vh.commentTime.setText(commentData.optString("time_text"));
			
			int state = commentData.optInt("state");
			// A fresh CommentLike is built on each bind so the click carries this row's cm_id and
			// current state.
			vh.cmLike = new CommentLike(commentData.optInt("cm_id"),state);
			// The count is read from the key totol; a missing key gives 0, which shows the
			// first-like prompt.
			int total = commentData.optInt("totol");
			
			if(isLiked(position))
				vh.commentLike.setTextColor(Color.rgb(59, 105, 255));
			else
				vh.commentLike.setTextColor(Color.rgb(170, 170, 170));
				
			if(isDel(position)){
				vh.commentLike.setText("");
				vh.commentLike.setOnClickListener(null);
			}
			else{
				if(total<= 0)
					vh.commentLike.setText(R.string.comment_like_first);
				else{
					// For example, total 3 shows "3" followed by the comment_like_count string.
					String textStr = total + context.getString(R.string.comment_like_count);
					vh.commentLike.setText(textStr);
				}
				vh.commentLike.setOnClickListener(vh.cmLike);
			}

		}
		// This runs even when commentData is null; isDel then returns false and the row gets the
		// white background.
		if(isDel(position)){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.del_bg));
		}else{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}
	
	
	/**
	 * Replaces the whole array and redraws; the per-position helpers read the new array
	 * immediately.
	 */
	public void updateList(JSONArray json) {
		this.list = json;
		notifyDataSetChanged();
	}
	
	private class ViewHolder{
		CircleImageView userImage;
		TextView userName;
		TextView userComment;
		SimpleDraweeView cmImage;
		TextView commentTime;
		TextView commentLike;
		
		CommentLike cmLike;
		byte[] gifBytes;
		
		View div;
		
		ImageView play;
	}
	
	
	/**
	 * Binds a comment id to edit and delete requests, sent through the adapter's op as request
	 * codes 11 and 12; both are ignored while op is null.
	 */
	public class OptionAction{
		private int cmId;
		private ViewHolder vh;
		
		public OptionAction(ViewHolder vh, int cm_id){
			this.vh = vh;
			this.cmId = cm_id;
		}
		
		public void commentEdit(String editString){
			if(op != null){
				op.executeAction(new MsgCardRequest(11,cmId,editString));
			}
		}
		public void commentDel(){
			if(op != null){
				op.executeAction(new MsgCardRequest(12,cmId));
			}
		}
		
	}
	
	private class CommentLike implements View.OnClickListener {
		private int cmId;
		private int isLike;
		public CommentLike(int cmId, int isLike){
			this.cmId = cmId;
			this.isLike = isLike;
		}
		@Override
		public void onClick(View v) {
			// isLike is the state captured at bind time: state 1 sends request code 9, any other
			// state sends code 8, both with the comment id.
			if(op!=null)
				if(isLike == 1)
					op.executeAction(new MsgCardRequest(9,cmId));
				else
					op.executeAction(new MsgCardRequest(8,cmId));
		}
	}
	
	private class FrescoListener extends BaseControllerListener {
		private Animatable animatable; 
		private SimpleDraweeView view;
		private String path;
		private ViewHolder vh;
		public FrescoListener(ViewHolder vh, String path){
			this.vh = vh;
			this.path = path;
			// This click listener is tied to this load's Animatable. A running animation is
			// stopped and the badge shown; a stopped one is started and the badge hidden. Before
			// the final image arrives, taps do nothing.
			vh.cmImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(animatable != null){
						
						if(animatable.isRunning()){
							FrescoListener.this.vh.play.setVisibility(View.VISIBLE);
							animatable.stop();
						}else{
							FrescoListener.this.vh.play.setVisibility(View.GONE);
							animatable.start();
						}
					}
				}
			});
		}
		
		@Override
		public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
			super.onFinalImageSet(id, imageInfo, animatable);
			// Fresco passes a non-null Animatable only for animated images.
			this.animatable = animatable;
			
			if(animatable != null){
				vh.play.setVisibility(View.VISIBLE);
			}else{
				vh.play.setVisibility(View.GONE);
			}
			
			// Setting the tag last marks the load as complete, which lets getView skip reloading
			// this URI.
			vh.cmImage.setTag(path);
		}

	}
	
	class ShowImageListener implements View.OnClickListener{
		private String path;
		ShowImageListener(String path){
			this.path = path;
		}

		@Override
		public void onClick(View v) {
			Intent showOne = new Intent(context, ShowOneImage.class);
			showOne.putExtra("url",path);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			showOne.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(showOne);
		}
	}
	
	
	/**
	 * Works only when the text is already Spannable. Each http or https URLSpan gets a MyURLSpan
	 * over the same start and end in a copy of the text, and that copy then replaces the view's
	 * text.
	 */
	private void SetLinkClickIntercept(TextView tv){
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	    CharSequence text = tv.getText();
	    if (text instanceof Spannable) {
	        int end = text.length();
	        Spannable sp = (Spannable) tv.getText();
	        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
	        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

	        for (int i=0; i < urls.length; i++) {
	        	URLSpan uri = urls[i];
	        	String uriString = uri.getURL();
	        	
	        	// only web links are opened in GoToActivity
	        	if(uriString.indexOf("http://") == 0 || uriString.indexOf("https://") == 0){
	        		MyURLSpan myURLSpan = new MyURLSpan(uriString);
	        		spannable.setSpan(myURLSpan, sp.getSpanStart(uri),
                            sp.getSpanEnd(uri), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}


	        }
	        tv.setText(spannable);
	    }
	}
	
	private class MyURLSpan extends ClickableSpan {

        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
			// Uses the activity rather than context so the slide transition can be applied right
			// after the start.
			Intent gotoIntent = new Intent(activity, GoToActivity.class);
			gotoIntent.putExtra("gotoUri", mUrl);
			activity.startActivity(gotoIntent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
	
	

}
