/*
 * Feeds a spinner from a list of AddressData entries and shows each entry's name. The closed
 * spinner and its drop-down both inflate the same cell layout but show the name in different text
 * views: the drop-down hides txt_region_name and shows txt_drop, while the closed view shows
 * txt_region_name. The lookup helpers catch exceptions and fall back to 0, null or -1, so a null
 * list or a bad position gives an empty result instead of throwing. updateList swaps in a new list
 * and refreshes the spinner.
 */
package dli.app.wowbwow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.AddressData;

import java.util.ArrayList;

public class AddressAdapter extends ArrayAdapter<Object> { 
	
    private ArrayList<AddressData> list;
    private LayoutInflater layoutInflater;
    private Context context;

    public AddressAdapter(final Context context, ArrayList<AddressData> list) { 
        // Row count and items come from list through the overrides below, not from ArrayAdapter's
        // own storage, so the layout passed here only satisfies the superclass.
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        this.list = list;
        this.layoutInflater = LayoutInflater.from(this.context);
    }
    
    public void updateList(ArrayList<AddressData> list) {
    	this.list = list;
    	notifyDataSetChanged();
    }
    @Override 
    public int getCount() {
    	// A null list throws inside the try, which leaves size at 0 and shows an empty spinner.
    	int size = 0;
    	try {
    		size = list.size();
    	} catch (Exception e) {};
        return size;
    }
    @Override 
    public Object getItem(int position) {
    	Object obj = null;
    	try {
    		obj = list.get(position);
    	} catch (Exception e){ obj = null; };
        return obj;
    }
    
    public String getRegionName(int position) {
    	String regionName = null;
    	try {
    		regionName = ((AddressData)getItem(position)).getName();
    	} catch (Exception e) {};
    	return regionName;
    }
    public String getParentId(int position) {
    	String parentID = null;
    	try {
    		parentID = ((AddressData)getItem(position)).getParentId();
    	} catch (Exception e) {};
    	return parentID;
    }
    /**
     * The loop does not stop at a match, so with duplicate IDs the last one wins: IDs [a, b, a]
     * searched for "a" give 2. A null regionID or list is caught and gives -1.
     */
    public int getRegionPosition(String regionID) {
    	int position = -1;
    	try {
    		for (int i = 0; i < list.size(); i++) {
    			if (regionID.equals(list.get(i).getRegionId()))
    				position = i;
    		}
    	} catch (Exception e) { position = -1; };
    	
    	return position;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) { 
        if (convertView == null) { 
            convertView = layoutInflater.inflate(R.layout.sprinner_cell_adress, parent, false);
        } 

        // The drop-down row shows the name in its own text view
        ((TextView) convertView.findViewById(R.id.txt_region_name)).setVisibility(View.GONE);
        TextView txt_drop = (TextView) convertView.findViewById(R.id.txt_drop);
        txt_drop.setVisibility(View.VISIBLE);
        // Unlike getItem, this indexes list directly, so an out-of-range position throws here.
        String regionName = list.get(position).getName();
        txt_drop.setText(regionName);

        return convertView; 
    } 

    public View getView(int position, View convertView, ViewGroup parent) { 
        return getCustomView(position, convertView, parent);
    } 
    
    /**
     * Returns null rather than an empty array when the list is empty.
     */
    public String[] getNames() {
    	String[] s = null;
    	if (list.size() > 0) {
    		s = new String[list.size()];
    		for (int i = 0; i < list.size(); i++) {
    			s[i] = list.get(i).getName();
    		}
    	}
    	return s;
    }
    
    public View getCustomView(int position, View convertView, ViewGroup parent) { 
        if (convertView == null) { 
            convertView = layoutInflater.inflate(R.layout.sprinner_cell_adress, parent, false);
        } 

        TextView txt_name = (TextView) convertView.findViewById(R.id.txt_region_name); 
        String regionName = list.get(position).getName();
        // Visibility is set explicitly because getDropDownView hides this same text view in the
        // shared cell layout.
        txt_name.setVisibility(View.VISIBLE);
        txt_name.setText(regionName);

        return convertView; 
    } 
}
