/*
 * A tab whose visible content is a separately inflated msg_tabs layout held in rootView rather
 * than the view itself. Only the one-argument constructor inflates it, and the text, padding,
 * color, image, background and badge methods all look up children inside rootView. Text size, unit
 * and typeface are only stored by their setters and are applied when setText runs, so they must be
 * set before setText. onMeasure caps the tab's width at mMaxTabWidth.
 */
package dli.ui.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.tool.BadgeView;
import dli.mepub.controller.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A tab with a text label and an image, inflated from a layout.
 */
public class TabView extends RelativeLayout {

    /**
     * Applies the vpiTabPageIndicatorStyle attribute as the default style and inflates the layout
     * with no parent.
     */
    public TabView(Context context) {
        super(context, null, R.attr.vpiTabPageIndicatorStyle);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.msg_tabs, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    public void setMaxTabWidth(int width) {
        mMaxTabWidth = width;
    }
    
    /**
     * typedValue is the unit passed to TextView.setTextSize(int, float); the one-argument overload
     * keeps whatever unit was stored before.
     */
    public void setTextSize(Integer typedValue, Integer size){
        this.typedValue =  typedValue;
        textSize = size;
    }
    
    public void setTextSize(Integer size){
        textSize = size;
    }
    
    public void setTextTypeFace(Integer typedValue){
        typeFace =  typedValue;
    }
    public void setText(CharSequence text) {
        TextView v = (TextView)rootView.findViewById(R.id.tabText);
        v.setText(text);
        // A textSize of 0 keeps the layout's own size, and a unit of -1 falls back to
        // setTextSize(float), which treats the size as scaled pixels.
        if(0 != textSize){
            if(typedValue > -1){
                v.setTextSize(typedValue, textSize);
            }else{
                v.setTextSize(textSize);
            }
        }
        // A style of -1 leaves the typeface alone; otherwise setTypeface(null, style) applies the
        // style to the default family.
        if(typeFace >-1){
            v.setTypeface(null, typeFace);
        }
        
    }
    
    public void setTextPadding(int left, int top, int right, int bottom){
        TextView v = (TextView)rootView.findViewById(R.id.tabText);
        v.setPadding(left, top, right, bottom);
    }
    
    public void setTextSelector(int resId){
        TextView v = (TextView)rootView.findViewById(R.id.tabText);
        // Builds a ColorStateList from an XML resource; if parsing fails, the stack trace is
        // printed and the text color stays unchanged.
        XmlResourceParser parser = getResources().getXml(resId);
        try {    
            ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);  
            v.setTextColor(csl);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }    
    }
    
    public void setBackGround(int color){
        rootView.setBackgroundColor(color);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setTabIndicator(int resId){
        TextView v = (TextView)rootView.findViewById(R.id.tabText);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackgroundDrawable(context.getResources().getDrawable(resId));
        } else {
            rootView.setBackground(context.getResources().getDrawable(resId));
        }
    }
    
    public void setImg(int resId){
        ImageView iv = (ImageView)rootView.findViewById(R.id.tabImage);
        iv.setImageResource(resId);
    }
    
    public void setImgVis(int vis){
        ImageView iv = (ImageView)rootView.findViewById(R.id.tabImage);
        iv.setVisibility(vis);
    }
    
    @Override
    public View getRootView() {
        return rootView;
    }
    
    public BadgeView getBadgeView() {
        // The badge anchors to the badge view while the image is visible and to the text
        // otherwise; each call creates a new BadgeView and keeps only the latest.
        if(View.VISIBLE == rootView.findViewById(R.id.tabImage).getVisibility()){
            View v = rootView.findViewById(R.id.badge);
            badgeView = new BadgeView(context, v);
            return badgeView;
        }else{
            View v = rootView.findViewById(R.id.tabText);
            badgeView = new BadgeView(context, v);
            return badgeView;
        }
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Re-measure if we went beyond our maximum size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, with a cap of 200 and a measured width of 260, the tab is measured again at
        // exactly 200; a cap of 0 means no limit.
        if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    public int getIndex() {
        return mIndex;
    }
    
    /**
     * Public and read through getIndex; nothing in this class assigns it.
     */
    public int mIndex;
    private Context context;
    private View rootView;
    private BadgeView badgeView;
    private Integer textSize = 0;
    
    private Integer typedValue = -1;
    private Integer typeFace = -1;
    private int mMaxTabWidth;
}
