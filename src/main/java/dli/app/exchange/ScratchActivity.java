/*
 * Runs a scratch-card lottery screen. The starting intent supplies the rounds already played, the
 * total rounds and the free rounds. The free or cost button opens a confirmation that sends a
 * bonus request and shows the loading spinner. The bonus listener is registered only between
 * onResume and onPause; it receives the lottery outcome, stores the new round count and result
 * text, and unlocks the overlay. Scratching past half of the overlay reveals it fully and shows
 * the result in a dialog, whose OK recomputes the buttons through setView. The operation data must
 * be set through setOperationData before a round is confirmed, because both the request and the
 * result read it.
 */
package dli.app.exchange;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.actor.bonus.UserBonusRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.WScratchView;
import dli.app.wowbwow.R;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.model.DrupalUserData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONObject;

/*!
 * @file 	ScratchActivity.java
 *
 * @brief 	刮刮乐Activity
 */
public class ScratchActivity extends BaseActivity implements IExcerpt {
    
    /** 成本 */
    private int cost;
    
    /** 總局數 */
    private int limit;
    
    /** 自由局數 */
    private int free;
    
    /** 已刮局數 */
    private int round;
    
    /** ActionBar */
    private CustomActionBar csActionBar;
    
    /** 文字說明 */
    private TextView des;
    
    /** 刮刮乐View */
    private WScratchView scratchView;
    
    /** 刮一次花費 */
    private TextView startCost;
    
    /** 刮一次 */
    private TextView startFree;
    
    /** 抽獎結束 */
    private TextView startFinish;
    
    /** loading */
    private ProgressBar loading;
    
    /** 刮刮乐面板 */
    private RelativeLayout scratchLayout;
    
    /** 重製view */
    private RelativeLayout resetLayout;
    
    /** 結果文字 */
    private TextView result;
    
    /** 局數顯示 */
    private TextView ronudText;
    
    /** dialog */
    private MyDialog dialog;
    
    /** 抽奖结果 */
    private JSONObject lotteryResult;
    
    /** 刮開百分比 */
    private float mPercentage;
    
    /** 是否第一次刮拉 */
    private boolean first = true;
    
    /** operation */
    private IOperationData op;
    
    /** diag */
    private MyDialog diag;

    /** listener */
    private UserBonusData.UserBonusListener bonusListener = new UserBonusData.UserBonusListener() {
        // Runs on every lottery reply. Result code 108 is set on success and on failure alike. On
        // success the server's round overwrites the local counter, so setView later picks the
        // button from that value rather than from a local increment. The overlay becomes
        // scratchable only here, after the result text is in place.
        @Override
        public void onLottery(String msg, boolean isSuccess) {
            stopLoading();
            ScratchActivity.this.setResult(108);
            if (isSuccess) {
                lotteryResult = UserBonusData.getData(op).getLotteryResult();
                round = lotteryResult.optInt("round");
                setMsg(msg);
                scratchView.setScratchable(true);
            } else {
                // A failed lottery shows the error dialog, whose confirm button closes the screen.
                showDialog(msg);
            }
        }
        
        // Network errors are handled like failed lotteries: the spinner stops and the closing
        // error dialog appears.
        @Override
        public void onNetError(String errorMsg) {
            stopLoading();
            showDialog(errorMsg);
        }
    };
    
    /** 刮一次事件 */
    private View.OnClickListener scratchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyDialog dialog = new MyDialog(ScratchActivity.this);
            dialog.setTitle(getString(R.string.hint));
            // Free rounds come first: with free 2, rounds 0 and 1 show the free message and round
            // 2 onward shows the cost message.
            if (round < free) {
                dialog.setMessage(getString(R.string.scratch_free_msg));
            } else {
                dialog.setMessage(getString(R.string.scratch_cost_msg));
            }
            dialog.setNegativeButton(getString(android.R.string.cancel), null);
            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startLoading();
                    setMsg("");
                    // The request carries the user id from the operation data; its reply arrives
                    // through bonusListener, which fills in the result and unlocks scratching.
                    op.executeAction(new UserBonusRequest(DrupalUserData.getData(op).getUid(),
                                    13));
                    // The panel starts hidden, so the first round only swaps it in. Later rounds
                    // clear the scratched overlay and zero the stored percentage, so a value left
                    // over from the last round cannot pass the half check in onDetach.
                    if (!first) {
                        scratchView.resetView();
                        updatePercentage(0f);
                    } else {
                        scratchLayout.setVisibility(View.VISIBLE);
                        resetLayout.setVisibility(View.GONE);
                        first = false;
                    } 
                }
            });
            dialog.show();
        }
    };
    
    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_scratch);

        // getExtras must be non-null here, so the starting intent has to carry extras; an empty or
        // missing title falls back to the default scratch title.
        String title = getIntent().getExtras().getString("title");
        csActionBar = new CustomActionBar(getApplicationContext(), this);
        if (title != null && title.length() > 0) {
            csActionBar.setTitle(title);
        } else {
            csActionBar.setTitle(getString(R.string.scratch_title));
        }

        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);

        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Missing counts default to 0; with limit 0 and round 0, setView shows the finished state
        // at once.
        round = getIntent().getExtras().getInt("round", 0);
        limit = getIntent().getExtras().getInt("limit", 0);
        free = getIntent().getExtras().getInt("free", 0);

        // scratchLayout
        scratchLayout = (RelativeLayout) findViewById(R.id.scratchLayout);
        resetLayout = (RelativeLayout) findViewById(R.id.resetLayout);
        startCost = (TextView) findViewById(R.id.startCost);
        loading = (ProgressBar) findViewById(R.id.loading);
        startFree = (TextView) findViewById(R.id.startFree);
        startFinish = (TextView) findViewById(R.id.startFinish);
        result = (TextView) findViewById(R.id.result);
        ronudText = (TextView) findViewById(R.id.round);
        // Shows the rounds left as limit minus round, for example limit 5 and round 2 gives 3;
        // setView refreshes it after each revealed round.
        ronudText.setText(String.format(getString(R.string.scratch_round), limit - round));
        
        des = (TextView) findViewById(R.id.des);
        des.setText(Html.fromHtml(getIntent().getExtras().getString("des")));
        
        // scratchView
        scratchView = (WScratchView) findViewById(R.id.scratchView);
        // Scratching stays off until a lottery reply arrives, so the overlay cannot be cleared
        // before a result exists.
        scratchView.setScratchable(false);
        scratchView.setRevealSize(50);
        scratchView.setAntiAlias(true);
        scratchView.setOverlayColor(Color.rgb(146, 146, 146));

        scratchView.setBackgroundClickable(true);
        // The result dialog is built once and reused each round; onDetach sets its title, message
        // and button again before every show.
        dialog = new MyDialog(ScratchActivity.this);
        scratchView.setOnScratchCallback(new WScratchView.OnScratchCallback() {
            @Override
            public void onScratch(float percentage) {
                updatePercentage(percentage);
            }

            @Override
            public void onDetach(boolean fingerDetach) {
                // Only a release after more than half is cleared (strictly above 50) reveals the
                // whole card and shows the result text already set by onLottery. The dialog cannot
                // be cancelled, so its OK, which runs setView, is the only way back to the
                // buttons.
                if (mPercentage > 50) {
                    scratchView.setScratchable(true);
                    scratchView.setScratchAll(true);
                    updatePercentage(100);
                    dialog.setTitle(getString(R.string.hint));
                    dialog.setMessage(result.getText().toString());
                    dialog.setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            setView();
                                        }
                                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            public void onReset() {
                scratchView.setScratchAll(false);
                scratchLayout.setVisibility(View.VISIBLE);
                resetLayout.setVisibility(View.GONE);
            }
        });
        
        // The panel stays hidden until the first round is confirmed, and the percentage starts at
        // 0 so no reveal is pending.
        scratchLayout.setVisibility(View.GONE);
        updatePercentage(0);
        
        startFree.setOnClickListener(scratchClick);
        startCost.setOnClickListener(scratchClick);
        
        setView();
        Singleton.addExcerpt(this, this);
    }

    @Override
    public void setOperationData(IOperationData data) {
        op = data;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        updateListener(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListener(true);
    }
    
    /** 更新監聽 */
    private void updateListener(boolean turnOn) {
        // Adds or removes the bonus listener on the application context. onResume and onPause call
        // it, so the listener is registered only while the screen is in the foreground.
        if (turnOn) {
            Singleton.addListener(getApplicationContext(), bonusListener);
        } else {
            Singleton.removeListener(getApplicationContext(), bonusListener);
        }
    }
    
    /** 停止讀取 */
    private void stopLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    /** 開始讀取 */
    private void startLoading() {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }
    
    /** 設置頁面 */
    private void setView() {
        // Chooses the controls from round, free and limit. With free 1 and limit 3, round 0 shows
        // the free button and rounds 1 and 2 show the cost button. Round 3 shows the finished
        // label, with the card revealed and the panel hidden.
        if (round == limit) {
            scratchLayout.setVisibility(View.GONE);
            scratchView.setScratchAll(true);
            resetLayout.setVisibility(View.VISIBLE);
            startFinish.setVisibility(View.VISIBLE);
            startFree.setVisibility(View.GONE);
            startCost.setVisibility(View.GONE);
        } else {
            if (round >= free) {
                startFree.setVisibility(View.GONE);
                startCost.setVisibility(View.VISIBLE);
                startFinish.setVisibility(View.GONE);
            } else {
                startFree.setVisibility(View.VISIBLE);
                startCost.setVisibility(View.GONE);
                startFinish.setVisibility(View.GONE);
            }
            // Outside the finished state the panel is hidden again, so the next round starts from
            // the confirmation dialog.
            resetLayout.setVisibility(View.VISIBLE);
            scratchLayout.setVisibility(View.GONE);
        }
        ronudText.setText(String.format(getString(R.string.scratch_round), limit - round));
    }
    
    /** 設置結果文字 */
    private void setMsg(String msg) {
        result.setText(msg);
    }
    
    /** 更新比例 */
    private void updatePercentage(float percentage) {
        // Only records the value; onDetach reads it to decide whether to reveal the card.
        mPercentage = percentage;
    }
    
    /** 顯示信息 */
    private void showDialog(String msg) {
        // The error dialog is created once. Its message is set only on that first call, and a call
        // while it is already visible does not show it twice. Its confirm button closes the screen
        // with the slide-right transition.
        if (diag == null) {
            diag = new MyDialog(ScratchActivity.this);
            diag.setMessage(msg);
            diag.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ScratchActivity.this.finish();
                    ScratchActivity.this
                                    .overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            });
            diag.setCancelable(false);
        }
        if (!diag.isShowing()) {
            diag.show();
        }
    }
}
