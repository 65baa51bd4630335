/*
 * Shows a paged, pull-to-refresh list of public message cards and opens a questionnaire, tape or
 * card-detail screen when a card is tapped. Once an IOperationData arrives through
 * setOperationData, startLoad sends a reset MsgCardRequest. Later pages are requested when the
 * list comes to rest on its last row, and a swipe down asks again from the start. Results come
 * back through the MsgWallListener, which reads the popular list from MsgWallData and hands it to
 * the adapter on the UI thread, where loadStop clears spinners and flags. Both listeners are
 * registered with Singleton only between onResume and onPause.
 */
package dli.app.wowbwow.extend;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import dli.actor.community.CommunityData;
import dli.actor.msg.MsgCardRequest;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.CardDetailActivity;
import dli.app.wowbwow.Questionnaire;
import dli.app.wowbwow.R;
import dli.app.wowbwow.TapeActivity;
import dli.app.wowbwow.adapter.MsgCardAdapter;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends Fragment implements IExcerpt {

    /**
     * Null until setOperationData is called; every request and every MsgWallData lookup in this
     * class goes through it.
     */
    private IOperationData op;

    private View rootView;
    private ListView popularList;
    private SwipeRefreshLayout laySwipe;
    private ProgressBar loadmore_load;
    private ProgressBar loading;
    private MsgCardAdapter popularAdapter;

    private Intent tapeIntent;
    private Intent questionnaireIntent;
    private Intent parentShareAddIntent;

    /**
     * While true, load-more is blocked. It starts true, so no page request fires before the first
     * progress callback sets it false. It is set true again when a load-more is sent and when the
     * list reports it is fully loaded.
     */
    private boolean scrollBottomFlag = true;
    /**
     * Set only by a swipe refresh, so loadStop knows to end the refresh animation and re-enable
     * the list.
     */
    private boolean refreshFlag = false;
    /**
     * Set by every reset request, so the next loadStop scrolls back to the first card once.
     */
    private boolean upSelection = false;
    /**
     * Makes startLoad send the initial request at most once per fragment instance.
     */
    private boolean isLoaded = false;

    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // no view is built when restoring from a saved state
            return null;
        } else {
            this.inflater = inflater;
            rootView = inflater.inflate(R.layout.fragment_top, container, false);
            laySwipe = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
            laySwipe.setOnRefreshListener(onSwipeToRefresh);
            laySwipe.setColorSchemeResources(R.color.holo_red_light, R.color.holo_blue_light, R.color.holo_green_light, R.color.holo_orange_light);

            loading = (ProgressBar) rootView.findViewById(R.id.loading);
            questionnaireIntent = new Intent(getActivity(), Questionnaire.class);
            tapeIntent = new Intent(getActivity(), TapeActivity.class);
            popularList = (ListView) rootView.findViewById(R.id.popularList);
            // The adapter starts empty and is filled by updateList. It is told it serves the
            // popular list and given this fragment.
            popularAdapter = new MsgCardAdapter(getActivity(), new JSONArray(), this.getClass().getName());
            popularAdapter.isFromPopular(true);
            popularAdapter.setFragment(this);
            popularList.setAdapter(popularAdapter);

            // The footer, holding the load-more spinner, is added only when the list has none yet.
            if (popularList.getFooterViewsCount() < 1) {
                View foot = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore, null);
                popularList.addFooterView(foot);
                loadmore_load = (ProgressBar) foot.findViewById(R.id.loadmore_load);
            }

            popularList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // A page load fires only when scrolling has stopped on the final row, and
                    // getCount includes the footer. For example, 20 cards plus the footer give a
                    // count of 21, so a last visible position of 20 triggers. scrollBottomFlag is
                    // set before the request, so repeated idle events cannot send a second request
                    // before a callback clears it.
                    if (scrollState == SCROLL_STATE_IDLE && !scrollBottomFlag) {
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            // Clicks stay off until loadStop turns them back on.
                            popularList.setClickable(false);
                            loadmore_load.setVisibility(View.VISIBLE);
                            scrollBottomFlag = true;
                            op.executeAction(getMsgCardRequest(false));
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Swipe-to-refresh is enabled only while the first row is visible. Further
                    // down the list, a downward drag scrolls instead of refreshing.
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
            });

            popularList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject msgData = (JSONObject) popularAdapter.getItem(position);
                    if (msgData != null) {
                        RTILog.t("test", msgData.toString());
                        try {
                            // Type 305 opens a questionnaire, type 400 opens a tape, and any other
                            // type goes to card detail. A missing "data", "questionnaire_id" or
                            // "status" raises JSONException, which ends the click without
                            // navigation.
                            switch (msgData.getInt("type")) {
                                case 305:
                                    int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
                                    int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
                                    boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
                                    // Both intents are built once in onCreateView and reused, so
                                    // extras from an earlier tap stay on them unless they are
                                    // overwritten here.
                                    questionnaireIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                                    questionnaireIntent.putExtra("isOpened", isOpened);
                                    questionnaireIntent.putExtra("status", status);
                                    questionnaireIntent.putExtra("qid", qid);
                                    startActivityForResult(questionnaireIntent, 0);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    break;
                                case 400:
                                    tapeIntent.putExtra("msgID", msgData.optInt("id"));
                                    tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                                    tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
                                    tapeIntent.putExtra("fromMain", true);
                                    final JSONObject tapeData = msgData.optJSONObject("data");
                                    // When the card has no "data" object, replyState and signed
                                    // are not written for this tap.
                                    if (tapeData != null) {
                                        tapeIntent.putExtra("replyState", msgData.optJSONObject("data").optInt("reply_state"));
                                        tapeIntent.putExtra("signed", msgData.optJSONObject("data").optInt("signed"));
                                    }
                                    startActivityForResult(tapeIntent, 0);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    break;
                                default:
                                    toCardDetail(position, false);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Registers this fragment with Singleton for the host activity.
            Singleton.addExcerpt(getActivity(), this);
            return rootView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause stops data callbacks from reaching this fragment until onResume
        // adds them again.
        UpdateListener(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateListener(true);
    }

    /**
     * Needs op to be set and no earlier load. It hands op to the adapter before the first reset
     * request, so the adapter has it when results arrive.
     */
    public void startLoad() {
        if (op != null && !isLoaded) {
            popularAdapter.setOperationData(op);
            isLoaded = true;
            op.executeAction(getMsgCardRequest(true));
        }
    }

    @Override
    public void setOperationData(IOperationData data) {
        // If this runs before onCreateView, the adapter does not exist yet and only the field is
        // stored here.
        this.op = data;
        if (popularAdapter != null) {
            popularAdapter.setOperationData(this.op);
        }
        startLoad();
    }

    private void UpdateListener(boolean isOn) {
        if (isOn) {
            Singleton.addListener(getActivity(), msgCardListener);
            Singleton.addListener(getActivity(), communityListener);
        } else {
            Singleton.removeListener(getActivity(), msgCardListener);
            Singleton.removeListener(getActivity(), communityListener);
        }
    }

    /**
     * A reset marks upSelection, so the list jumps to the top after the result arrives. Every
     * request shows the central spinner first. The request asks for the public card feed, and
     * isReset is passed through.
     */
    private MsgCardRequest getMsgCardRequest(boolean isReset) {
        if (isReset)
            upSelection = true;
        loadStart();
        return new MsgCardRequest(getString(R.string.card_feed_public), true, isReset);
    }

    /**
     * Progress callbacks unlock load-more by setting scrollBottomFlag false. onPopularLoaded locks
     * it by setting it true. Every callback rebuilds the adapter from MsgWallData's popular list
     * on the UI thread.
     */
    private MsgWallData.MsgWallListener msgCardListener = new MsgWallData.MsgWallListener() {
        @Override
        public void onPopularProgress() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
            // The flag is written on the callback's own thread, outside the posted runnable, so it
            // changes before the list is redrawn.
            scrollBottomFlag = false;
        }

        @Override
        public void onPopularLoaded() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
            scrollBottomFlag = true;
        }

        @Override
        public void onPopularListUpdate() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
        }

        @Override
        public void onCardLike(boolean isLike, int pos) {
            // loadStop runs here on the callback thread, and again through updateList once the
            // list is replaced.
            loadStop();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
        }

        @Override
        public void onFavorite() {
            loadStop();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
        }

        @Override
        public void onUnFavorite() {
            loadStop();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(MsgWallData.getData(op).getPopularList());
                }
            });
        }
    };

    /**
     * Posts to the UI thread, replaces the adapter's data, then clears all loading indicators
     * through loadStop.
     */
    public void updateList(final JSONArray list) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popularAdapter.updateList(list);
                loadStop();
            }
        });
    }

    /**
     * Unlike the overload above, this runs on the caller's thread, does not call loadStop, and
     * does nothing until both the adapter and op exist.
     */
    public void updateList() {
        if (popularAdapter != null && op != null) {
            popularAdapter.updateList(MsgWallData.getData(op).getPopularList());
        }
    }

    private void loadStart() {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every loading indicator after a result. The views are null-checked because callbacks
     * can arrive before onCreateView has built them.
     */
    private void loadStop() {
        if (popularList != null) {
            popularList.setClickable(true);
        }
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        // upSelection is cleared right after the jump, so each reset scrolls to the top only once.
        if (upSelection) {
            popularList.setSelection(0);
            upSelection = false;
        }
        if (loadmore_load != null) {
            loadmore_load.setVisibility(View.GONE);
        }

        // Only after a swipe refresh are the list and the refresh animation restored, matching
        // what onSwipeToRefresh disabled.
        if (refreshFlag) {
            refreshFlag = false;
            popularList.setEnabled(true);
            laySwipe.setRefreshing(false);
        }
    }

    /**
     * Sends a reset request for the first page; op must already be set.
     */
    public void refresh() {
        op.executeAction(getMsgCardRequest(true));
    }

    /**
     * On a follow change, shows a toast and updates the follow state of the popular cards for
     * group gid in MsgWallData. Errors are shown as a toast with the given message.
     */
    private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
        @Override
        public void onFollowCommunity(boolean isFollow, int gid) {
            ImageToast.makeNormal(getActivity(), getString(R.string.follow_added));
            if (op != null) {
                MsgWallData.getData(op).updatePopularListData(gid, isFollow);
            }
        }

        @Override
        public void onError(String msg) {
            ImageToast.makeNormal(getActivity(), msg);
        }
    };

    /**
     * Disables the list during the reload so taps cannot reach stale rows. It sets
     * scrollBottomFlag false before sending the reset request through refresh.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshFlag = true;
            laySwipe.setRefreshing(true);
            popularList.setEnabled(false);
            scrollBottomFlag = false;
            refresh();
        }
    };

    /**
     * Same routing as the click handler set in onCreateView, except the default case. There it
     * opens card detail marked fromFavorite, under the my_favorite title and without a group id.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject msgData = (JSONObject) popularAdapter.getItem(position);
            if (msgData != null) {
                try {
                    switch (msgData.getInt("type")) {
                        case 305:
                            int qid = Integer.parseInt(msgData.getJSONObject("data").getString("questionnaire_id"));
                            int status = Integer.parseInt(msgData.getJSONObject("data").getString("status"));
                            boolean isOpened = msgData.getJSONObject("data").optBoolean("isOpened");
                            questionnaireIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                            questionnaireIntent.putExtra("isOpened", isOpened);
                            questionnaireIntent.putExtra("status", status);
                            questionnaireIntent.putExtra("qid", qid);
                            startActivityForResult(questionnaireIntent, 0);
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;
                        case 400:
                            tapeIntent.putExtra("msgID", msgData.optInt("id"));
                            tapeIntent.putExtra("assign_uid", msgData.optInt("assign_uid"));
                            tapeIntent.putExtra("assign_name", msgData.optString("assign_name"));
                            tapeIntent.putExtra("fromMain", true);
                            final JSONObject tapeData = msgData.optJSONObject("data");
                            if (tapeData != null) {
                                tapeIntent.putExtra("replyState", msgData.optJSONObject("data").optInt("reply_state"));
                                tapeIntent.putExtra("signed", msgData.optJSONObject("data").optInt("signed"));
                            }
                            startActivityForResult(tapeIntent, 0);
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;
                        default:
                            Intent detailIntent = new Intent();
                            detailIntent.setClass(getActivity(), CardDetailActivity.class);
                            detailIntent.putExtra("fromFavorite", true);
                            detailIntent.putExtra("pos", position);
                            detailIntent.putExtra("communityName", getString(R.string.my_favorite));
                            startActivityForResult(detailIntent, 0);
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens card detail for the card at pos. It passes the popular tab title, the card's
     * assign_gid (0 when absent), group_follow as showComment, fromPopular, and the caller's
     * clickComment flag unchanged. Nothing happens when the adapter returns null for pos.
     */
    public void toCardDetail(int pos, boolean clickComment) {
        JSONObject msgData = (JSONObject) popularAdapter.getItem(pos);
        if (msgData != null) {
            Intent detailIntent = new Intent();
            detailIntent.setClass(getActivity(), CardDetailActivity.class);
            detailIntent.putExtra("pos", pos);
            detailIntent.putExtra("communityName", this.getString(R.string.community_tab_popular));
            detailIntent.putExtra("gid", msgData.optInt("assign_gid", 0));
            detailIntent.putExtra("showComment", msgData.optBoolean("group_follow"));
            detailIntent.putExtra("fromPopular", true);
            detailIntent.putExtra("clickComment", clickComment);
            startActivityForResult(detailIntent, 0);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

}
