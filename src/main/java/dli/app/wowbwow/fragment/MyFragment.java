/*
 * Builds the account tab of the app. It shows a user header, a member-management entry with a
 * badge, and three short menu lists whose rows open other screens or log the user out.
 * onCreateView inflates the layout, wires the account list and header clicks to activities, and
 * registers the fragment with Singleton as an IExcerpt. The operation data arrives through
 * setOperationData, which fills the header from the Drupal user JSON and builds all lists. The
 * fields op, user and showBonus are shared by the click handlers, updateInfo and the lifecycle
 * methods. A bonus listener is added in setOperationData and onResume and removed in onPause, so
 * bonus events rebuild the account list.
 */
package dli.app.wowbwow.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.push.msg.PushMsgcheckRequest;
import dli.actor.user.SqliteAccountRequest;
import dli.actor.user.UserRequest;
import dli.app.exchange.AdExchangeActivity;
import dli.app.exchange.BonusRecordActivity;
import dli.app.exchange.ExchangeRecordActivity;
import dli.app.tool.BadgeView;
import dli.app.wowbwow.AboutMeActivity;
import dli.app.wowbwow.GoToActivity;
import dli.app.wowbwow.GuideActivity;
import dli.app.wowbwow.IntroduceActivity;
import dli.app.wowbwow.MemberManagerActivity;
import dli.app.wowbwow.MyFavoriteActivity;
import dli.app.wowbwow.OfficialActivity;
import dli.app.wowbwow.R;
import dli.app.wowbwow.UserEditActivity;
import dli.app.wowbwow.adapter.MoreListAdapter;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.core.app.api.drupal.DrupalService;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Implementing IExcerpt is what gives this fragment its op. Until setOperationData runs, op is
 * null and every part that depends on the user stays unset.
 */
public class MyFragment extends Fragment implements IExcerpt{
	private ListView accountList;
	private ListView serviceList;
	private ListView settingList;
	/**
	 * Handed in by setOperationData and null before that; updateInfo and onResume check for null
	 * before reading from it.
	 */
	private IOperationData op;
	/**
	 * Drupal user JSON read from op. The logout row reads uid and name from it, so it must be set
	 * before that row is tapped.
	 */
	private JSONObject user;
	private View rootView;
	private TextView userName;
	private TextView title;
	private ImageView userImg;
	private RelativeLayout layerUser;
	private RelativeLayout member;
	private TextView userAccount;
	private TextView managerText;
	private BadgeView memberBadge;
	private static final String TAG="MyFragment";
	/**
	 * Chooses between the three-row and the one-row account list; false until setOperationData
	 * reads it from DrupalUserData.
	 */
	private boolean showBonus;
	/**
	 * Kept in a field so updateInfo can replace the rows of the existing adapter instead of
	 * creating a new one.
	 */
	private MoreListAdapter accountListAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built at the end of onCreateView and reused for every avatar load.
	 */
	DisplayImageOptions options;
	
	    /**
	     * Shared by all three lists. A row is identified by its display label, not by its
	     * position, so each label string must differ from the others and match the rows built in
	     * createAccountList, createSettingList and updateInfo; a label that matches no branch does
	     * nothing.
	     */
	    private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	            // The cast assumes that every list using this listener is backed by a
	            // MoreListAdapter.
	            String name=((MoreListAdapter)parent.getAdapter()).getName(position);

	            if(name.equals(getString(R.string.more_record)))//紀錄
	            {
	
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), BonusRecordActivity.class);
	                // Started through the host activity, so any result goes to the activity; the
	                // slide-in animation pair is applied right after each start.
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.menu_official)))//通知
	            {
	
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), OfficialActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.getTask)))//任務
	            {
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), AdExchangeActivity.class);
	                // Unlike the other rows, this one starts from the fragment itself, so a result
	                // is routed to this fragment's onActivityResult. It sends no page extra, while
	                // the exchange row below opens the same activity with one.
	                startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.more_about)))//關於
	            {
	  
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), AboutMeActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.more_logout)))
	            {
	                // Logout asks for confirmation first; the dialog cannot be closed by back or
	                // by an outside tap, only by its two buttons.
	                MyDialog MyAlertDialog = new MyDialog(getActivity());
	                MyAlertDialog.setMessage(getString(R.string.msg_logout_account_detail));
	                // The uid and login name are read now, when the dialog is built, and held by
	                // the listener. optInt gives 0 and optString an empty string when a key is
	                // absent.
	                MyAlertDialog.setPositiveButton(getString(R.string.confirm), new okButtonListener(user.optInt("uid"),user.optString("name")));
	                MyAlertDialog.setNegativeButton(getString(R.string.cancel), cancelClick);
	                MyAlertDialog.setCancelable(false);
	                MyAlertDialog.show();
	            }
	            else if(name.equals(getString(R.string.more_introduce)))
	            {
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), GuideActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.more_exchange)))
	            {
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), AdExchangeActivity.class);
	                // Same activity as the task row, but with page set to 1.
	                intent.putExtra("page", 1);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.record_edit)))//編輯基本資料
	            {
	            	Intent intent=new Intent();
	                intent.setClass(getActivity(), UserEditActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.record_exchange)))//紅利兌換紀錄
	            {
	            	Intent intent=new Intent();
	                intent.setClass(getActivity(), ExchangeRecordActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.my_favorite)))//我的收藏
	            {
	            	Intent intent=new Intent();
	                intent.setClass(getActivity(), MyFavoriteActivity.class);
	                getActivity().startActivityForResult(intent,0);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	            else if(name.equals(getString(R.string.question)))
	            {
	            	Intent intent = new Intent(getActivity(),GoToActivity.class);
	        		intent.putExtra("title",getString(R.string.question));
	        		// The help page address depends on the service language: a value of "zh-hans"
	        		// selects qa_my_cn, and any other value falls to qa_my_tw.
	        		String lang = DrupalService.getLang();
	        		if(lang.equals(Locale.CHINA)||lang.equals("zh-hans")){
	        			intent.putExtra("gotoUri",getString(R.string.qa_my_cn));
	        		}else{
	        			intent.putExtra("gotoUri",getString(R.string.qa_my_tw));
	        		}
	        		// Plain start with no request code, so this screen returns no result.
	        		startActivity(intent);
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	        }
	    };
	    
	    /**
	     * Negative button of the logout dialog; it only closes the dialog and changes nothing.
	     */
	    private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener()
	    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    dialog.dismiss();
		}
	    };

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    	{
    		if (savedInstanceState == null){
    			rootView=inflater.inflate(R.layout.fragment_my, container, false);
    
    			accountList=(ListView) rootView.findViewById(R.id.accountList);
    			accountList.setDivider(null);
    			// Starts with a null row array; the rows are filled later by updateInfo and
    			// createAccountList.
    			accountListAdapter=(MoreListAdapter) new MoreListAdapter(getActivity(), (String[][]) null);
    			accountList.setAdapter(accountListAdapter);
    			// Only the account list gets the listener here; the other two lists receive their
    			// adapters and the listener in createSettingList.
    			accountList.setOnItemClickListener(onClick);
    			serviceList=(ListView) rootView.findViewById(R.id.serviceList);
    			serviceList.setDivider(null);
    			settingList=(ListView) rootView.findViewById(R.id.settingList);
    			settingList.setDivider(null);
                userName = (TextView) rootView.findViewById(R.id.userName);
                userAccount = (TextView) rootView.findViewById(R.id.userAccount);
                userImg = (ImageView) rootView.findViewById(R.id.userImg);
                title = (TextView) rootView.findViewById(R.id.title);
                layerUser = (RelativeLayout) rootView.findViewById(R.id.user);
                // Tapping the user header opens the same editor as the edit-profile row in the
                // item listener.
                layerUser.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent=new Intent();
                        intent.setClass(getActivity(), UserEditActivity.class);
                        getActivity().startActivityForResult(intent,0);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });
                
                member = (RelativeLayout) rootView.findViewById(R.id.member);
                member.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent=new Intent();
                        intent.setClass(getActivity(), MemberManagerActivity.class);
                        getActivity().startActivityForResult(intent,0);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });
                
                managerText = (TextView) rootView.findViewById(R.id.manager_text);
                
                // The badge is attached to the member label, and updateInfo shows it only when the
                // family has no children.
                memberBadge = new BadgeView(getActivity(),managerText);
                // A right margin of 10 dp is converted to pixels for the screen density; at
                // density 2.0 that is 20 px, and at 1.5 it is 15 px.
                memberBadge.setBadgeMargin(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
        	memberBadge.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.member_badge_bg));
        	memberBadge.setBadgePosition(5);
        	memberBadge.setGravity(Gravity.CENTER);

                // At this point op is null and showBonus is false. This call therefore only fills
                // the account list with the single favorites row and leaves the badge untouched.
                updateInfo();
    
    			// Registers this fragment as an IExcerpt with Singleton; setOperationData, the
    			// IExcerpt method, is where op is set.
    			Singleton.addExcerpt(getActivity(), this);
    			
    			// UnivarsalImageLoader init start
    				  options = new DisplayImageOptions.Builder()
    				        .showImageOnLoading(R.drawable.ic_user_default)
    				        .showImageForEmptyUri(R.drawable.ic_user_default)
    				        .showImageOnFail(R.drawable.ic_user_default)
    				        .cacheInMemory(true)
    				        .cacheOnDisk(true)
    				        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
    				        .bitmapConfig(Bitmap.Config.RGB_565)
    				        .build()	;
    			  
    			// UnivarsalImageLoader init end
    			return rootView;
    		} else {
    			return null;
    		}
    	}

	@Override
	public void setOperationData( IOperationData data )
	{
		op = data;
		
		// Subscribes to user bonus events; onPause removes the listener again.
		updateListeners(true);

        // Without Drupal user data nothing else is refreshed, and the header, bonus flag and lists
        // keep their previous state.
        if( DrupalUserData.hasData(op) )
        {
            user = DrupalUserData.getData(op).getUserData();

            if(user!=null)
            {
                // A non-empty realname is shown as both name and title, with the login name
                // beneath. Otherwise the login name fills all three; for example, realname "" with
                // name "user01" puts "user01" in each field.
                if(user.optString("realname").length()>0)
                {
                    userName.setText(user.optString("realname"));
                    title.setText(user.optString("realname"));
                    userAccount.setText(user.optString("name"));
                }
                else
                {
                    userName.setText(user.optString("name"));
                    title.setText(user.optString("name"));
                    userAccount.setText(user.optString("name"));
                }
                // The avatar is loaded only when a picture object exists; with these options, an
                // empty or failing full_url shows the default user icon.
                if ( user.optJSONObject("picture") != null ) {
					imageLoader.displayImage( user.optJSONObject("picture").optString("full_url"), userImg , options);
				}
            }
            // The bonus flag is read before updateInfo and createAccountList, because both pick
            // the three-row or one-row account list from it.
            showBonus = DrupalUserData.getData(op).showBonus();
            updateInfo();
            createAccountList();
            // The setting and service lists are built only here, so they stay empty until user
            // data arrives.
            createSettingList();
		}
	}

	/**
	 * true adds userBonusListener to Singleton for the host activity and false removes it;
	 * onResume and onPause call it as a pair.
	 */
	private void updateListeners(boolean turnOn)
	{
		if( turnOn )
		{
			Singleton.addListener(getActivity(), userBonusListener);
		} else {
			Singleton.removeListener(getActivity(), userBonusListener);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Subscribes again after onPause removed the listener.
		updateListeners(true);
		
		
		
		// op is null until setOperationData runs, so this check guards a resume that comes first.
		// When data is present, the header, avatar included, is refreshed from the current user
		// JSON.
		if( op != null && DrupalUserData.hasData(op) )
        {
            user = DrupalUserData.getData(op).getUserData();

            if(user!=null)
            {
                if(user.optString("realname").length()>0)
                {
                    userName.setText(user.optString("realname"));
                    title.setText(user.optString("realname"));
                    userAccount.setText(user.optString("name"));
                }
                else
                {
                    userName.setText(user.optString("name"));
                    title.setText(user.optString("name"));
                    userAccount.setText(user.optString("name"));
                }

                if ( user.optJSONObject("picture") != null ) {
					imageLoader.displayImage( user.optJSONObject("picture").optString("full_url"), userImg , options);
				}
            }
		}
        // Runs even without op, rebuilding the account list from the current showBonus.
        updateInfo();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops bonus callbacks while the fragment is not in the foreground.
		updateListeners(false);

        // Refreshes the labels once more, but not the avatar.
        if( DrupalUserData.hasData(op) )
        {
            user = DrupalUserData.getData(op).getUserData();

            if(user!=null)
            {
                if(user.optString("realname").length()>0)
                {
                    userName.setText(user.optString("realname"));
                    title.setText(user.optString("realname"));
                    userAccount.setText(user.optString("name"));
                }
                else
                {
                    userName.setText(user.optString("name"));
                    title.setText(user.optString("name"));
                    userAccount.setText(user.optString("name"));
                }
            }
        }
        updateInfo();
	}

	/**
	 * Receives bonus events through Singleton. Both load callbacks rebuild the account list and
	 * the badge through updateInfo, while the two error callbacks only log the message.
	 */
	private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener(){

		@Override
		public void onUserBonusDataLoaded(boolean isLoad) {
			updateInfo();
			
		}

        @Override
        public void onUserUpcomingLoaded(boolean pager)
        {
            updateInfo();
        }

        @Override
		public void onUserBonusLogError(String errorMsg) {
			RTILog.e("onUserBonusLogError", errorMsg);
		}

		@Override
		public void onNetError(String errorMsg) {
			RTILog.e("onUserBonus", errorMsg);
		}
	};

    /**
     * Positive button of the logout dialog; it holds the uid and account name captured when the
     * dialog was built.
     */
    class okButtonListener implements DialogInterface.OnClickListener
    {
        private String _account;
        private int _uid;

        public okButtonListener(int uid,String account) {
            _uid=uid;
            _account=account;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Executes three requests through op in this order, passing the captured account name
            // and uid, before leaving the screen.
            op.executeAction(new PushMsgcheckRequest(1,_account));
            op.executeAction(new SqliteAccountRequest(_uid));
            op.executeAction(new UserRequest(3));
            Intent intent=new Intent();
            intent.setClass(getActivity(), IntroduceActivity.class);
            // CLEAR_TOP with NEW_TASK starts IntroduceActivity and clears any activities above an
            // existing instance, and finishing the host below also removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            try{
                    // Resets the service language to the device default locale.
                    DrupalService.setLang(Locale.getDefault());
            }finally{

            }
            dialog.dismiss();
            getActivity().finish();
        }
    }



    /**
     * Makes the account list visible and fills it by the bonus flag: record, exchange record and
     * favorites when showBonus is true, only favorites otherwise. The third column holds a
     * drawable id as a decimal string, as the String.valueOf(R.drawable...) rows in
     * createSettingList show.
     */
    private void createAccountList(){

            accountList.setVisibility(View.VISIBLE);
            if(showBonus==true)
            {
                String[][] str={{"1",getString(R.string.more_record),"2130837732"},
                        {"1",getString(R.string.record_exchange),"2130837734"},
                        {"1",getString(R.string.my_favorite),"2130837808"}
                };
                accountListAdapter.updateList(str);
            }
            else
            {
                String[][] str={{"1",getString(R.string.my_favorite),"2130837808"}};
                accountListAdapter.updateList(str);
            }
            // Height must be recomputed after every change to the rows, because the list's height
            // is fixed to the sum of its rows.
            setListViewHeightBasedOnChildren(accountList);
            // updateInfo sets the same rows again and also refreshes the member badge.
            updateInfo();
  
    }

    /**
     * Builds the four-row setting list and the one-row service list; each gets a new adapter and
     * the shared item listener.
     */
    private void createSettingList(){

        settingList.setVisibility(View.VISIBLE);
        String[][] str={{"1",getString(R.string.more_about),"2130837728"},
                {"1",getString(R.string.question),"2130837729"},
                {"1",getString(R.string.more_introduce),String.valueOf(R.drawable.ic_more_setting)},
                {"1",getString(R.string.more_logout),"2130837730"}
        };
        MoreListAdapter adapter=new MoreListAdapter(getActivity(),str);
        settingList.setAdapter(adapter);
        // The height is computed from the adapter just set, so setAdapter must come first.
        setListViewHeightBasedOnChildren(settingList);
        settingList.setOnItemClickListener(onClick);
        serviceList.setAdapter(new MoreListAdapter(getActivity(), new String[][]{{"1",getString(R.string.menu_official),String.valueOf(R.drawable.official_icon)}}));
        serviceList.setOnItemClickListener(onClick);
        setListViewHeightBasedOnChildren(serviceList);
    }


    /**
     * Sets a list's height to the sum of its rows, so the list shows every row without scrolling
     * inside the page. Each row view is created and measured with the list's width as an upper
     * bound and no height limit. For example, three rows of 48 px with a 2 px divider give 48*3 +
     * 2*(3-1) = 148 px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
    	// 獲取listview的adapter
    	MoreListAdapter listAdapter=(MoreListAdapter) listView.getAdapter();
    	// With no adapter there is nothing to measure, and the layout params are left as they are.
    	if (listAdapter == null) {
    		return;
    	}
    	int totalHeight = 0;
    	// 固定列寬，有多少列
    	int count = listAdapter.getCount();
    	int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
    	for (int i = 0; i < count; i++) {
    		View listItem = listAdapter.getView(i, null, listView); 
    		// 測量子view的寬高
    		listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
    		// 累加子view的高度
    		totalHeight += listItem.getMeasuredHeight(); 
    	}
    	ViewGroup.LayoutParams params = listView.getLayoutParams();
    	// Dividers appear only between rows, so count minus one of them is added.
    	params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
    	listView.setLayoutParams(params);
    	listView.requestLayout();
    }

    /**
     * Rebuilds the account rows from showBonus and resizes the list. Then, when op holds family
     * data, it shows the member badge if there are no children and hides it otherwise.
     */
    public void updateInfo(){

        if(showBonus==true)
        {
            String[][] str={{"1",getString(R.string.more_record),"2130837732"},
                    {"1",getString(R.string.record_exchange),"2130837734"},
                    {"1",getString(R.string.my_favorite),"2130837808"}
            };
            accountListAdapter.updateList(str);
        }
        else
        {
            String[][] str={{"1",getString(R.string.my_favorite),"2130837808"}};
            accountListAdapter.updateList(str);
        }
        setListViewHeightBasedOnChildren(accountList);
     	  if(op!=null){
     		   if (FamilyData.hasData(op)) {
     			   
     			  // A null child collection counts as zero children.
     			  int childnum = FamilyData.getData(op).getChilds()!=null?FamilyData.getData(op).getChilds().length():0;
  				  // For example, 0 children shows the badge and 2 children hide it.
  				  if ( childnum < 1 )
  				  {
  					memberBadge.show();
  					
  				  } else {
  					memberBadge.hide();
  				  }
			}
     	  }

    }
}
