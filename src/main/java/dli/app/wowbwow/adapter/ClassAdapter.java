/*
 * Spinner adapter over a JSONArray of group entries. The closed and drop-down views both use
 * getCustomView, which shows each row as "【 student 】 group". The student name comes from
 * localized_name. When that is blank, it is looked up by uid among the FamilyData children, but
 * only after an IOperationData has been supplied through setOp. getItemId turns each entry's
 * group_id string into a numeric row id.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dli.app.wowbwow.R;
import dli.model.FamilyData;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassAdapter extends ArrayAdapter<Object> { 
	
    private JSONArray list;
    private LayoutInflater layoutInflater;
    private Context context;
    private IOperationData op;

    public ClassAdapter(Context context, int textViewResourceId, JSONArray list) { 
        super(context, textViewResourceId);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(this.context);
        this.list = list;
    }
    
    /**
     * Must be called before rows render for the uid fallback to apply; until then, rows with a
     * blank localized_name show an empty name.
     */
    public void setOp(IOperationData op) {
    	this.op = op;
    }
    
    @Override 
    public int getCount() {
        return list.length();
    }
    @Override 
    public Object getItem(int position) {
    	Object obj = null;
    	try {
    		obj = list.get(position);
    	} catch (JSONException e){ obj = null; };
        return obj;
    }

    @Override
    public long getItemId(int position) {
    	long id = 0;
    	try {
    		// group_id is read as a string and parsed; a missing key or a non-object entry throws
    		// JSONException and leaves the id at 0.
    		id = Long.parseLong(list.getJSONObject(position).getString("group_id"));
    	} catch (JSONException e) {};
    	return id;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) { 
        return getCustomView(position, convertView, parent);
    } 

    public View getView(int position, View convertView, ViewGroup parent) { 
        return getCustomView(position, convertView, parent);
    } 
 
    public View getCustomView(int position, View convertView, ViewGroup parent) { 
        if (convertView == null) { 
            convertView = layoutInflater.inflate(R.layout.sprinner_cell_attend, parent, false);
        } 

        TextView txt_name = (TextView) convertView.findViewById(R.id.txt_group_name); 
        // Starts empty so that, if the JSON lookups throw, a recycled row's text is cleared rather
        // than kept.
        String data = "";
        try {
        	String student_name = list.getJSONObject(position).optString("localized_name");
        	// optString returns "" for a missing key, so this one check covers both a missing and
        	// a whitespace-only name.
        	if (student_name.trim().length() <= 0) {
        		int uid = list.getJSONObject(position).optInt("uid");
        		if (op != null) {
        			JSONObject childs = FamilyData.getData(op).getChilds();
        			// Children are keyed by the uid as a string, so uid 57 is looked up as "57". A
        			// missing uid reads as 0.
        			if (childs.has("" + uid)) {
        				JSONObject child = childs.optJSONObject("" + uid);
        				if (child != null) {
        					student_name = child.optString("name");
        				}
        			}
        		}
        	}
        	// For name X and group_name Y the row reads "【 X 】 Y"; a missing group_name adds
        	// nothing after the bracket.
        	data = "【 "+student_name +" 】 " + list.getJSONObject(position).optString("group_name");
        } catch (JSONException e){};  
        txt_name.setText(data);

        return convertView; 
    } 
	
    
}
