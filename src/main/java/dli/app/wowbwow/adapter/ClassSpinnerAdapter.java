/*
 * Spinner adapter whose rows come from the parent_share array of a school data object. updateData
 * replaces that array and notifies the spinner on every call except the constructor's first load.
 * The getters read gid, uid, name and gname from the entry at a position and fall back to 0 or
 * null when the entry or key is missing. Both views render through getCustomView, which caches the
 * label in a ViewHolder tag.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dli.app.wowbwow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassSpinnerAdapter extends ArrayAdapter<Object> { 
	

    private JSONArray spinnerList;
    private LayoutInflater layoutInflater;
    private Context context;
    public ClassSpinnerAdapter(Context context, int textViewResourceId, JSONObject schoolData) { 
        super(context, textViewResourceId);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(this.context);
        // The first load passes true, so no change notification is sent while the adapter is still
        // being built.
        updateData(true, schoolData);
    }
    
    
   @Override 
    public int getCount() {
    	int size = 0;
    	try {
    		// If parent_share was missing, spinnerList is null and the caught exception leaves the
    		// count at 0.
    		size = spinnerList.length();
    	} catch (Exception e){};
        return size;
    }
    @Override 
    public Object getItem(int position) {
    	Object o = null;
    	try {
    		o = spinnerList.get(position);
    	} catch (Exception e){};
        return o;
    }
    
    public int getGid(int position) {
    	// A missing gid gives 0, which callers cannot tell apart from a real gid of 0.
    	int gid = 0;
    	try {
    		gid = spinnerList.getJSONObject(position).getInt("gid");
    	} catch (Exception e){};
        return gid;
    }
    public int getUid(int position) {
    	int uid = 0;
    	try {
    		uid = spinnerList.getJSONObject(position).getInt("uid");
    	} catch (Exception e){};
        return uid;
    }
    public String getUname(int position) {
    	String uname = null;
    	try {
    		// The user name is stored under the plain key "name", while the group name uses
    		// "gname".
    		uname = spinnerList.getJSONObject(position).getString("name");
    	} catch (Exception e){};
        return uname;
    }
    
    public String getGname(int position) {
    	String gname = null;
    	try {
    		gname = spinnerList.getJSONObject(position).getString("gname");
    	} catch (Exception e){};
        return gname;
    }
    
    public View getDropDownView(int position, View convertView, ViewGroup parent) { 
        return getCustomView(position, convertView, parent);
    } 

    public View getView(int position, View convertView, ViewGroup parent) { 
        return getCustomView(position, convertView, parent);
    } 
    
    private class ViewHolder {
    	TextView label ;

    }  
    public View getCustomView(int position, View convertView, ViewGroup parent) { 
    	ViewHolder vh;
        if (convertView == null) { 
            convertView = layoutInflater.inflate(R.layout.sprinner_cell_attend, parent, false);
            vh = new ViewHolder();
            vh.label = (TextView) convertView.findViewById(R.id.txt_group_name);
            convertView.setTag(vh);
        } else {
        	vh = (ViewHolder) convertView.getTag();        	
        }
        // optJSONObject gives null for an out-of-range or non-object entry, and then the label is
        // left as it was.
        JSONObject v = spinnerList.optJSONObject(position);
        if (v != null) {
        	String localizeName = v.optString("name");
        	String radioName = v.optString("gname");
        	// optString gives "" for missing keys, so an entry with neither key renders as "【  】
        	// ".
        	String data = "【 "+ localizeName +" 】 " + radioName;
	        vh.label.setText(data);
        }

        return convertView; 
    }
    
    public void updateData(boolean isFirst, JSONObject schoolData) {
    	// optJSONArray gives null when the key is absent or not an array, which getCount turns
    	// into 0 rows.
    	spinnerList = schoolData.optJSONArray("parent_share");
    	if (!isFirst) notifyDataSetChanged();
    }
    

    
    
}
