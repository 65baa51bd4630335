/*
 * Lists card categories from CardFilterAdapter and opens a screen for the one tapped. Type 400
 * goes to HomeworkActivity, type 4 to ContactBookActivity, and any other type to
 * CardFilterActivity with the type and display name as extras. Every launch goes through the host
 * activity with request code 0 and the same slide-left animation.
 */
package dli.app.wowbwow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import dli.app.wowbwow.CardFilterActivity;
import dli.app.wowbwow.ContactBookActivity;
import dli.app.wowbwow.HomeworkActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.adapter.CardFilterAdapter;

public class CardFilterFragment extends Fragment {
    
    private ListView filter;
    private CardFilterAdapter adapter;
    private Intent homeworkIntent;
    private Intent contactBookIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When restoring from saved state no view is returned, so the list and both intents stay
        // unset.
        if (savedInstanceState != null)
        {
            return null;
        }
        View rootView = inflater.inflate(R.layout.msg_list_view, container, false);
        rootView.setPadding(0, 0, 0, 0);
        this.filter = (ListView)rootView.findViewById(R.id.filterList);
        this.filter.setDivider(null);
        // Rows come from this adapter; getItem must give an Integer card type, since the click
        // handler casts it.
        this.adapter=new CardFilterAdapter(getActivity());
        this.filter.setAdapter(this.adapter);
        
        this.filter.setOnItemClickListener(this.mFilterListener);
        
        // Both fixed-target intents are built once here and reused on every tap.
        this.homeworkIntent = new Intent();
        this.homeworkIntent.setClass(getActivity(), HomeworkActivity.class);
        this.contactBookIntent = new Intent();
        this.contactBookIntent.setClass(getActivity(), ContactBookActivity.class);
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    // 筛选
    private AdapterView.OnItemClickListener mFilterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: a row whose item is 4 opens the contact book, while a row with 7 opens
            // CardFilterActivity with cardType 7 and that row's name.
            int cardType = (Integer)adapter.getItem(position);
            String cardName = adapter.getItemString(position);
            
            if (cardType == 400) {
                // Started from the activity, not the fragment, so the result with request code 0
                // comes back to the host activity.
                getActivity().startActivityForResult(CardFilterFragment.this.homeworkIntent, 0);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else if (cardType == 4) {
                getActivity().startActivityForResult(CardFilterFragment.this.contactBookIntent, 0);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Intent filterIntent = new Intent();
                // Only the activity class is resolved from the application context; the launch
                // itself still uses the host activity.
                filterIntent.setClass(getActivity().getApplicationContext(), CardFilterActivity.class);
                filterIntent.putExtra("cardType", cardType);
                filterIntent.putExtra("cardName", cardName);
                getActivity().startActivityForResult(filterIntent, 0);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    };
}
