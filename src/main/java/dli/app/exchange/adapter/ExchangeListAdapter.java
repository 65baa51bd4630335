/*
 * Feeds exchange products from a JSON array into rows showing an image, title, price, a status
 * button and, for items in progress, a countdown to their end time. When the array is null or
 * empty, the adapter still reports one row, inflates an empty layout and tells an attached
 * ExchangeMainFragment whether the list is empty. Countdowns are measured against a static
 * systemTime shared by every instance. It is set to the clock when an adapter is built and moved
 * by setSystemTime, which redraws all rows. Each row that shows a live countdown asks the fragment
 * to start its count timer.
 */
package dli.app.exchange.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import dli.app.exchange.fragment.ExchangeMainFragment;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.CustomImageLoadingListener;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeListAdapter extends BaseAdapter {
    /**
     * Milliseconds since the epoch. Because it is static, building any adapter or calling
     * setSystemTime changes the reference time for every instance.
     */
    private static Long systemTime;
    private Fragment fragment;
    private Context context;
    private JSONArray list;
    private LayoutInflater layoutInflater;
    /** bitmap */
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private IOperationData op;
    private boolean firstLoad = true;
    
    public ExchangeListAdapter(Context context, JSONArray list, IOperationData op) {
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
        this.list = list;
        this.op = op;
        systemTime = System.currentTimeMillis();

        // The default exchange drawable covers loading, empty and failed URIs, and images are
        // cached in memory and on disk as RGB_565.
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.exchange_default)
            .showImageForEmptyUri(R.drawable.exchange_default)
            .showImageOnFail(R.drawable.exchange_default)
            .displayer(new SimpleBitmapDisplayer()) 
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();
    }

    public void updateList(JSONArray list) {
        this.list = list;
        notifyDataSetChanged();
    }
    
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public int getCount() {
        // A null or empty array still counts as one row, so getView can draw the empty layout; a
        // non-empty array reports its length and tells the fragment the list is not empty.
        int count = 1;
        if (list != null && list.length() >= 1) {
            count = list.length();
            
            if (fragment instanceof ExchangeMainFragment) {
                ((ExchangeMainFragment)fragment).listEmpty(false);
            }
            
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object obg = null;
        try {
            // Returns null when the index is outside the array.
            obg = list.get(position);
        } catch (JSONException e1) {
        }
        return obg;
    }

    @Override
    public long getItemId(int position) {
        long itemId = 0L;
        try {
            // A missing pid or a bad index gives 0.
            itemId = Long.parseLong(list.getJSONObject(position).getString("pid"));
        } catch (JSONException e) {
        }
        return itemId;
    }
    
    public int getPid(int position) {
        int pid = 0;
        try {
            pid = list.getJSONObject(position).getInt("pid");
        } catch (JSONException e) {
        }
        return pid;
    }

    public int getStatus(int position) {
        int status = -1;
        try {
            // A missing row makes optJSONObject return null, and the caught exception yields -1; a
            // row without status gives 0.
            status = list.optJSONObject(position).optInt("status");
        } catch (Exception e) {
        }
        return status;
    }
    
    public int isShipment(int position) {
        int shipment = -1;
        try {
            // Same fallbacks as getStatus: -1 for no row, 0 for a row without shipment.
            shipment = list.optJSONObject(position).optInt("shipment");
        } catch (Exception e) {
        }
        return shipment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (list == null || list.length() < 1) {
            convertView = layoutInflater.inflate(R.layout.empty, parent, false);
            
            if (fragment instanceof ExchangeMainFragment) {
                // The first empty draw reports the list as not empty and every later one as empty,
                // so the fragment's empty state appears only from the second empty draw on.
                if (firstLoad){
                    ((ExchangeMainFragment)fragment).listEmpty(false);
                    firstLoad = false;
                    
                } else {
                    ((ExchangeMainFragment)fragment).listEmpty(true);
                    
                }
            }
            
            return convertView;
        }
        
        ViewHolder holder;
        // The empty layout carries no ViewHolder tag, so a recycled view is reused only when its
        // tag is one; anything else is inflated afresh.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.exchange_listview_item, null);
            holder = new ViewHolder();
            holder.exchangeImg = (ImageView)convertView.findViewById(R.id.exchangeImage);
            
            /** 最大高度設為螢幕高度一半 */
            holder.exchangeImg.setMaxHeight(CommonFunction.getScreenHeightPx(context) / 2);
            
            holder.exchangeBT = (RelativeLayout)convertView.findViewById(R.id.exchangeBT);
            holder.btText = (TextView)convertView.findViewById(R.id.btText);
            holder.exchangeTitle = (TextView)convertView.findViewById(R.id.exchangeTitle);
            holder.exchangePrice = (TextView)convertView.findViewById(R.id.exchangePrice);
            holder.exchangeTime = (TextView)convertView.findViewById(R.id.exchangeTime);
            holder.expire = (LinearLayout)convertView.findViewById(R.id.expire);
            holder.cardNew = (ImageView)convertView.findViewById(R.id.cardState);
            convertView.setTag(holder);
        }
        JSONObject value = list.optJSONObject(position);
        if (value != null) {
            // img
            String url = value.optString("img_uri");
            // The image loads only when the view's tag differs from this row's URL or the view has
            // no drawable. This skips reloading when the same row is redrawn, as every
            // setSystemTime redraw does.
            if (holder.exchangeImg.getTag() == null || !holder.exchangeImg.getTag().equals(url)
                            || holder.exchangeImg.getDrawable() == null) {
                imageLoader.displayImage(url, holder.exchangeImg, options,
                                new CustomImageLoadingListener(holder.exchangeImg));
            }
            
            // new
            if (value.has("unread") && value.optBoolean("unread")) {
                holder.cardNew.setVisibility(View.VISIBLE);
            } else {
                holder.cardNew.setVisibility(View.GONE);
            }

            // title
            holder.exchangeTitle.setText(value.optString("title"));

            // price
            holder.exchangePrice.setText(value.optString("price"));

            // status 商品狀態：1 未開始／2 進行中 ／ 3 完結
            int statu = value.optInt("status");
            // Status 1 locks the button, 2 shows the limited button and the countdown area, and 3
            // shows the row's sold_out text. Any other value leaves the recycled row's previous
            // button and expire visibility unchanged.
            if (statu == 1) {
                holder.exchangeBT.setBackgroundResource(R.drawable.button_comingsoon_bg);
                holder.btText.setText(context.getString(R.string.exchange_lock));
                holder.expire.setVisibility(View.GONE);
            } else if (statu == 2) {
                holder.exchangeBT.setBackgroundResource(R.drawable.button_exchange_bg);
                holder.btText.setText(context.getString(R.string.exchange_limited));
                holder.expire.setVisibility(View.VISIBLE);
            } else if (statu == 3) {
                holder.exchangeBT.setBackgroundResource(R.drawable.button_restock_bg);
                holder.btText.setText(value.optString("sold_out"));
                holder.expire.setVisibility(View.GONE);
            }

            /** 進行中則顯示剩餘時間 */
            if (holder.expire.getVisibility() == View.VISIBLE) {
                Long endTime = value.optLong("end", 0);
                Long startTime = value.optLong("start", 0);

                if (startTime > 0 && startTime > systemTime) {
                    holder.exchangeTime.setText(context.getString(R.string.exchange_lock));
                }

                // End is in seconds and systemTime in milliseconds, hence the factor 1000. A
                // remaining 90061 s (90061000 ms) splits into 1 day, 1 hour, 1 minute and 1
                // second. Zero units are left out, so exactly two hours shows only the hour part,
                // and less than one second left gives empty text.
                if (endTime > 0) {
                    /** 计算出剩余时间 */
                    if (endTime * 1000 > systemTime) {
                        Long ecTime = systemTime;
                        Long time = Math.abs(endTime * 1000 - ecTime);
                        Long day = time / (24 * 60 * 60 * 1000);
                        Long hour = time % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
                        Long minite = time % (24 * 60 * 60 * 1000) % (60 * 60 * 1000)
                                        / (60 * 1000);
                        Long second = time % (24 * 60 * 60 * 1000) % (60 * 60 * 1000)
                                        % (60 * 1000) / 1000;
                        StringBuilder landTime = new StringBuilder();
                        if (day > 0) {
                            landTime.append(day).append(context.getString(R.string.count_time_day));
                        }
                        if (hour > 0) {
                            landTime.append(hour).append(context.getString(R.string.count_time_hour));
                        }
                        if (minite > 0) {
                            landTime.append(minite).append(context.getString(R.string.count_time_min));
                        }
                        if (second > 0) {
                            landTime.append(second).append(context.getString(R.string.count_time_sec));
                        }
                        holder.exchangeTime.setText(landTime.toString());
                        
                        // Only rows still counting down ask the fragment to start its timer, once
                        // per such draw.
                        if(fragment != null && fragment instanceof ExchangeMainFragment) {
                            ((ExchangeMainFragment)fragment).startCountTime();
                        }
                        
                    } else {
                        // After the end time the timeout text is shown; an end of 0 or a missing
                        // end shows the sold hint instead.
                        holder.exchangeTime.setText(context.getString(R.string.count_time_timeout));
                    }
                } else {
                    holder.exchangeTime.setText(context.getString(R.string.exchange_sold_hint));
                }
            }
        }
        return convertView;
    }
    
    private class ViewHolder {
        ImageView exchangeImg;
        ImageView cardNew;
        
        TextView exchangeTitle;
        TextView exchangePrice;
        TextView exchangeTime;
        TextView btText;
        
        RelativeLayout exchangeBT;
        LinearLayout expire;
    }

    @SuppressLint("SimpleDateFormat")
    public String getTime(String user_time) {
        String re_time = null;
        SimpleDateFormat time_sdf = new SimpleDateFormat("yyyy/MM/dd");
        
        Date d;
        // Treats user_time as seconds since the epoch and formats it as year/month/day in the
        // device's default time zone; non-numeric text throws NumberFormatException.
        d = new Date(Long.parseLong(user_time) * 1000);
        re_time = time_sdf.format(d);
        return re_time;
    }
    
    public static Long getTimeConut(Long endTime) {
        // Returns the milliseconds elapsed since endTime, which is negative while endTime is in
        // the future. endTime must be in milliseconds, unlike the seconds used for the row
        // countdown.
        Long tsLong = System.currentTimeMillis() ;
        Long query = tsLong - endTime;
        return query;
    }
    
    public void setSystemTime(Long time) {
        // Moving the reference time redraws every row, which recomputes each countdown.
        systemTime = time;
        notifyDataSetChanged();
    }
}
