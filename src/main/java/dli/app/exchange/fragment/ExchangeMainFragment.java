/*
 * Shows the exchange product list under a quick-return header that displays the user's bonus
 * total, with swipe-to-refresh and paging at the bottom of the list. onCreateView builds the list
 * through Bonus_TaskList and registers the fragment as an excerpt. setOperationData stores the
 * shared operation data, attaches exchangeListener and userBonusListener, and requests the first
 * page and the bonus total. Callbacks replace the adapter contents on the UI thread and end the
 * loading state through loadStop. A one-second Handler loop, started in onResume and stopped in
 * onPause, feeds the current time to the adapter. Tapping a row opens ExchangeDetailActivity.
 */
package dli.app.exchange.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import dli.actor.bonus.UserBonusRequest;
import dli.actor.exchange.ExchangeRequest;
import dli.app.exchange.ExchangeDetailActivity;
import dli.app.exchange.adapter.ExchangeListAdapter;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.Bonus_TaskList;
import dli.app.wowbwow.extend.ListViewScrollObserver;
import dli.app.wowbwow.extend.QuickReturnHeaderHelper;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.bonus.ExchangeData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

public class ExchangeMainFragment extends Fragment implements IExcerpt {
    private IOperationData op;
    private ProgressBar loading, loadmore_load, loadmore_load_task;
    private ListView exchangeList;
    private ExchangeListAdapter exchangeListAdapter;
    private boolean scrollbottomFlag = false,
            upSelection, refreshFlag = false, isTimeCount = false, isListLoad = false;
    private View rootView;
    private int uid;
    private TextView pointHeader, qrh;
    private RelativeLayout frame;
    private QuickReturnHeaderHelper helper;
    private ImageView refresh;
    private ListViewScrollObserver customOnScrollListener;

    // Control Timer
    private Handler timerHandler;
    /**
     * Once onResume posts it, timerRunnable reposts itself every 1000 ms until onPause removes it.
     */
    private Runnable timerRunnable;

    private SwipeRefreshLayout laySwipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A restored instance returns no view and skips all setup, including excerpt registration
        // and the timer.
        if (savedInstanceState != null) {
            return null;
        } else {
            rootView = inflater.inflate(R.layout.bonus_product_listview,
                    container, false);
            RelativeLayout listLayout = (RelativeLayout) rootView
                    .findViewById(R.id.listLayout);
            // Bonus_TaskList creates the list together with its quick-return header helper, and
            // the fragment takes the ListView and the helper from it.
            Bonus_TaskList listView = new Bonus_TaskList(getActivity().getApplicationContext());
            listView.setContainer(container);
            refresh = (ImageView) rootView.findViewById(R.id.refresh);
            refresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    refresh();
                }
            });
            customOnScrollListener = new ListViewScrollObserver() {
                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    super.onScrollStateChanged(view, scrollState);
                    // The guard is set before the request is sent, so repeated idle events on the
                    // footer row cannot send the same page twice; the exchange callbacks clear or
                    // reset it.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // 是否滚到底部
                        if (!scrollbottomFlag && view.getLastVisiblePosition() == view.getCount() - 1) {
                            exchangeList.setClickable(false);
                            loadmore_load.setVisibility(View.VISIBLE);
                            scrollbottomFlag = true;
                            op.executeAction(new ExchangeRequest(false));
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    super.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                    // Swipe refresh is enabled only while item 0 is the first visible row, so
                    // pulling down in the middle of the list scrolls it instead of reloading.
                    if (firstVisibleItem == 0) {
                        if (laySwipe != null) {
                            laySwipe.setEnabled(true);
                        }

                    } else {
                        if (laySwipe != null) {
                            laySwipe.setEnabled(false);
                        }
                    }
                }
            };
            listView.setListViewScrollObserver(customOnScrollListener);
            listLayout.addView(listView.getList());
            helper = listView.getHelpr();
            exchangeList = listView.getListView();
            // PauseOnScrollListener pauses image loading during touch scrolling but not during
            // flings, and it forwards each scroll event to customOnScrollListener so that paging
            // and swipe gating still run.
            exchangeList.setOnScrollListener(new PauseOnScrollListener(
                    ImageLoader.getInstance(), true, false,
                    customOnScrollListener));
            helper.setObserver(customOnScrollListener);
            qrh = (TextView) helper.getHeader().findViewById(R.id.qrh);
            // Shows the label plus 0 until updateBonus has a value.
            qrh.setText(getResources().getString(R.string.bonus) + "0");
            helper.getHeader().findViewById(R.id.qrhArrorw)
                    .setVisibility(View.INVISIBLE);
            frame = (RelativeLayout) helper.getHeader()
                    .findViewById(R.id.frame);
            loading = (ProgressBar) rootView.findViewById(R.id.loading);
            laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
            laySwipe.setOnRefreshListener(onSwipeToRefresh);
            laySwipe.setColorSchemeResources(R.color.holo_red_light,
                    R.color.holo_blue_light, R.color.holo_green_light,
                    R.color.holo_orange_light);
            // Only builds the timer; onResume, which runs after onCreateView, posts it.
            startCountTime();
            loadStart();
            Singleton.addExcerpt(getActivity(), this);
            return rootView;
        }
    }

    @Override
    public void setOperationData(IOperationData data) {
        op = data;
        // Listeners are attached before the request so the reply can reach them. initProductList
        // has to run after op is set, because the adapter receives op.
        updateListeners(true);
        op.executeAction(new ExchangeRequest(true));
        loadStart();
        initProductList();
        // The total is requested only when showBonus allows it.
        if (DrupalUserData.getData(op).showBonus()) {
            uid = DrupalUserData.getData(op).getUid();
            op.executeAction(new UserBonusRequest(uid));
        }
    }

    @Override
    public void onPause() {
        updateListeners(false);
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        updateListeners(true);
        if (timerHandler != null && timerRunnable != null) {
            // Restarts the one-second tick that onPause stopped.
            timerHandler.postDelayed(timerRunnable, 1000);
        }
        super.onResume();
        // op is still null if setOperationData has not run, and updateBonus reads from it.
        if (op != null) {
            updateBonus();
        }
    }

    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(getActivity(), exchangeListener);
            Singleton.addListener(getActivity(), userBonusListener);
        } else {
            Singleton.removeListener(getActivity(), exchangeListener);
            Singleton.removeListener(getActivity(), userBonusListener);
        }
    }

    private void initProductList() {
        LinearLayout header = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_bonus_header, null);
        // Only pointHeader is taken from this inflated header; updateBonus writes the visible
        // total to qrh.
        pointHeader = (TextView) header.findViewById(R.id.point);
        updateBonus();
        exchangeListAdapter = new ExchangeListAdapter(getActivity().getApplicationContext(),
                new JSONArray(), op);
        exchangeListAdapter.setFragment(this);
        exchangeList.setAdapter(exchangeListAdapter);
        exchangeList.setOnItemClickListener(mListViewOnClickListener);
        // The footer is added only once, and loadmore_load is bound only at that point.
        if (exchangeList.getFooterViewsCount() < 1) {
            View foot = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore,
                    null);
            exchangeList.addFooterView(foot);
            loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
        }
    }

    private void loadStart() {

        if (exchangeList != null) {
            // The list stays unclickable while data is replaced, so a stale row cannot be opened;
            // loadStop makes it clickable again.
            exchangeList.setClickable(false);
        }
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    private void loadStop() {
        if (exchangeList != null) {
            exchangeList.setClickable(true);
        }
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (upSelection) {
            exchangeList.setSelection(0);
            upSelection = false;
        }
        // Stops the swipe animation and re-enables the list that onRefresh disabled.
        if (refreshFlag) {
            refreshFlag = false;
            exchangeList.setEnabled(true);
            laySwipe.setRefreshing(false);
        }
        loadmore_load.setVisibility(View.GONE);
    }

    private ExchangeData.ExchangeWallListener exchangeListener = new ExchangeData.ExchangeWallListener() {
        @Override
        public void onExchangeListProgress(int exchangeListLength, int totalLength) {
            // Progress clears the paging guard and hides the spinners right away, then swaps in
            // the partial list.
            scrollbottomFlag = false;
            loadStop();
            if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
                // The adapter update is posted with runOnUiThread so it runs on the main thread,
                // whichever thread calls the listener.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        exchangeListAdapter.updateList(ExchangeData.getData(op).getExchangeList());
                        loadStop();
                        isListLoad = true;
                    }
                });
            }
        }

        @Override
        public void onExchangeListLoaded(boolean pager) {
            // pager becomes the paging guard, so a true value stops further bottom-of-list
            // requests.
            scrollbottomFlag = pager;
            if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        exchangeListAdapter.updateList(ExchangeData.getData(op).getExchangeList());
                        loadStop();
                        isListLoad = true;
                    }
                });
            }
        }

        @Override
        public void onExchangeDataUpdate() {
            // A data update clears the guard and redraws the list from the stored exchange data.
            scrollbottomFlag = false;
            if (ExchangeData.hasData(op) && exchangeListAdapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        loadStop();
                        exchangeListAdapter.updateList(ExchangeData.getData(op).getExchangeList());
                        isListLoad = true;
                    }
                });
            }
        }

        @Override
        public void onExchangeListError(String error) {
            // Errors end the loading state and show the message as a toast.
            loadStop();
            ImageToast.makeNormal(getActivity(), error);
        }

        @Override
        public void onNetError(String error) {
            ImageToast.makeNormal(getActivity(), error);
            loadStop();

        }

        @Override
        public void onRecordLoad() {

        }

        @Override
        public void onProductExchange(boolean success, String description,
                                      String orderNumber) {

        }

    };

    private UserBonusData.UserBonusListener userBonusListener = new UserBonusData.UserBonusListener() {
        @Override
        public void onUserUpcomingLoaded(boolean isLoad) {
            // Each bonus callback redraws the header total through updateBonus.
            updateBonus();
        }

        @Override
        public void onUserBonusDataLoaded(boolean isLoad) {
            updateBonus();
        }

        @Override
        public void onUserBonusLogError(String error) {
            ImageToast.makeNormal(getActivity(), error);
            loadStop();
        }

        @Override
        public void onNetError(String error) {
            ImageToast.makeNormal(getActivity(), error);
            loadStop();
        }

    };

    private AdapterView.OnItemClickListener mListViewOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row positions are shifted down by one before they reach the adapter, so list row 3
            // maps to adapter item 2. A status of -1 opens nothing.
            int status = exchangeListAdapter.getStatus(position - 1);
            if (status != -1) {
                Intent intent = new Intent();
                intent.putExtra("pid", exchangeListAdapter.getPid(position - 1));
                intent.putExtra("position", position - 1);
                intent.putExtra("status", status);
                intent.putExtra("shipment", exchangeListAdapter.isShipment(position - 1));
                intent.setClass(getActivity(), ExchangeDetailActivity.class);
                // Opens the detail screen with request code 0, so its result returns to this
                // fragment.
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // refreshFlag tells loadStop to stop the spinner and re-enable the list once data
            // arrives.
            refreshFlag = true;
            laySwipe.setRefreshing(true);
            exchangeList.setEnabled(false);
            scrollbottomFlag = false;
            refresh();
        }
    };

    public void refresh() {

        // Without op or user data no reload can be built, so the else branch calls
        // Singleton.restart instead.
        if (op != null && DrupalUserData.getData(op).getUserData() != null) {
            upSelection = true;
            scrollbottomFlag = false;
            loadStart();
            op.executeAction(new ExchangeRequest(true));
            if (DrupalUserData.getData(op).showBonus()) {
                uid = DrupalUserData.getData(op).getUid();
                op.executeAction(new UserBonusRequest(uid));
            }
        } else {
            Singleton.restart();
        }
    }

    public void updateBonus() {
        // qrh is null when onCreateView returned early for a restored instance, so the update is
        // skipped then. As in the record screen, "null" text shows as 0.
        if (UserBonusData.hasData(op)
                && UserBonusData.getData(op).getBonus() != null && qrh != null) {
            String bonus = UserBonusData.getData(op).getBonus();
            String text;
            if (bonus != null && !bonus.equals("null")) {
                text = getResources().getString(R.string.bonus) + bonus;
            } else {
                text = getResources().getString(R.string.bonus) + "0";
            }
            UserBonusData.getData(op).getUpcomingPoint();
            qrh.setText(text);
        }
    }

    public void listEmpty(boolean isEmpty) {
        // The empty view appears only after at least one list load, so an empty adapter before the
        // first response does not flash it.
        if (isEmpty && isListLoad) {
            rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    // Auto count time

    public void startCountTime() {
        // isTimeCount stays false in this class, so each call replaces the handler and runnable.
        if (!isTimeCount || timerHandler == null) {
            timerHandler = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (exchangeListAdapter != null) {
                        // Hands the adapter the current time in milliseconds on each one-second
                        // tick.
                        exchangeListAdapter.setSystemTime(System.currentTimeMillis());
                    }

                    timerHandler.postDelayed(this, 1000);
                }
            };
        }
    }

}
