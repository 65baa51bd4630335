/*
 * Loads the achievement feed page by page, and single achievement records, through Drupal API
 * calls, and reports into the TaskData taken from the operation data. A reset dispatches a
 * TrashClearRequest and clears the stored task list and page counter before requesting page 0.
 * Otherwise the page after the stored one is requested. The paged listener stores the returned
 * page number and calls actionComolete on each outcome.
 */
package dli.actor.bonus;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.action.IActionRequest;
import dli.model.bonus.TaskData;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActor extends Actor {
	private Context context;
	private IOperationData op;
	private TaskData taskData;
	/**
	 * Holds the page to request, then the page number the last response reported.
	 */
	private int pageNo;

	public TaskActor(Context context) {
		super();
		this.context = context;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		op = data;
		if (op instanceof TaskData.ITaskDataOperationData) {
			taskData = ((TaskData.ITaskDataOperationData) op).getTaskData();
			switch (request.getActionType()) {
			case TaskRequest.ACTION_TASK_LIST_LOAD:
				// Only list loads return a value, the result of pagerRecordList; a task load
				// returns false.
				return loadTaskList((TaskRequest) request);
			case TaskRequest.ACTION_TASK_LOAD:
				loadTask((TaskRequest) request);
				break;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof TaskRequest;
	}

	/**
	 * 建構讀取記錄的act
	 * 
	 * @return 是有成功執行動作
	 * **/
	private boolean loadTaskList(TaskRequest request) {
		ApiPagerListener pager = new ApiPagerListener(request) {
			@Override
			public void onTimeout() {
				// Like the other outcomes, a timeout calls actionComolete.
				taskData.onTaskListLoadError(context
						.getString(R.string.timeout_try_again));
				TaskActor.this.actionComolete(getRequest());
			}

			@Override
			public void onResult(DrupalApiResult result) {
				if (result.isSuccess()) {
					try {
						JSONArray resultData = result.getJsonArray();
						if (resultData != null) {
							// A response for page 2 stores 2, so the next non-reset load asks for
							// 3, and TaskListPager is told that 3 is the following page.
							pageNo = result.getPageNo();
							taskData.setTaskPageNo(pageNo);
							taskData.TaskListPager(resultData, pageNo + 1,
									result.getPageMax());
							TaskActor.this.actionComolete(getRequest());
						} else {
							taskData.onTaskListLoadError("null list");
							TaskActor.this.actionComolete(getRequest());
						}
					} catch (JSONException e) {
						taskData.onTaskListLoadError(e.getMessage());
						TaskActor.this.actionComolete(getRequest());
					}

				} else {
					if (result.getData() == null) {
						taskData.onTaskListLoadError(result
								.getMessages());
					} else {
						taskData.onNetError(result.getMessages());
					}
					TaskActor.this.actionComolete(getRequest());
				}
			}
		};

		if (request.isReset()) {
			op.executeAction(new TrashClearRequest(1, "oral/mepub"));
			taskData.setTaskList(null);
			pageNo = 0;
		} else {
			pageNo = taskData.getTaskPageNo() + 1;// 讀取更多，因累加頁碼
		}
		return pagerRecordList(pager, pageNo);
	}

	/**
	 * 真正呼叫api 執行異動的方法
	 * 
	 * @param pager
	 *            設定任務由誰回復
	 * @param page
	 *            頁碼
	 * @return 是有成功執行動作
	 * **/
	private boolean pagerRecordList(ApiPagerListener pager, int page) {
		boolean isOK = true;
		TaskRequest taskRequest = (TaskRequest) pager.getRequest();
		// A null request sends nothing, calls actionComolete and returns false.
		if (taskRequest == null) {
			/** 沒有 request **/
			actionComolete(pager.getRequest());
			isOK = false;

		} else {
			// The feed is queried with empty args; only the pager settings, ten per page, select
			// what comes back.
			JSONObject args = new JSONObject();

			DrupalApiRequest dataRequest = new DrupalApiRequest("achieve/feed",
					args);
			dataRequest.setPager(10, page);
			dataRequest.setApiListener(pager);
			op.executeAction(dataRequest);
		}
		return isOK;
	}

	/**
	 * Requests one record by task_id through achieve/load. Any exception while reading the result
	 * object reports a load failure with a null message. A failed result without data is a load
	 * failure, and one with data is a network error; actionComolete runs after each result.
	 */
	private void loadTask(TaskRequest taskRequest) {
		try {
			JSONObject args = new JSONObject();
			args.put("task_id", taskRequest.getTaskID());
			DrupalApiRequest dataRequest = new DrupalApiRequest(
					"achieve/load", args);
			dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {

				@Override
				public void onTimeout() {
					taskData.onTaskLoadFail(context
							.getString(R.string.timeout_try_again));
				}

				@Override
				public void onResult(DrupalApiResult result) {
					if (result.isSuccess()) {
						try {
							taskData.setTaskData(result.getJsonObject());
						} catch (Exception e) {
							taskData.onTaskLoadFail(null);
						}
					} else if (result.getData() == null) {
						taskData.onTaskLoadFail(result.getMessages());
					} else {
						taskData.onNetError(result.getMessages());
					}
					actionComolete(dataRequest);
				}
			});
			op.executeAction(dataRequest);
		} catch (JSONException e) {
			taskData.onTaskLoadFail("JSONObejct error");
		}
	}
}
