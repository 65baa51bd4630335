/*
 * Holds a paged task list and one task detail, and reports loads, progress and failures as
 * int-typed events on EVENT via Singleton.dispatchEvent. TaskListPager merges pages and signals
 * progress until the last page, when it sets the ready flag. TaskListener maps each event back to
 * an overridable hook, and the static helpers take a TaskData from operation data implementing
 * ITaskDataOperationData.
 */
package dli.model.bonus;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: TaskData
 * @Description: 做任务模块model
 * 
 */
public class TaskData {

	private JSONArray taskList = new JSONArray();
	private int taskPageNo;
	/**
	 * False until the final page reaches TaskListPager; no method in this class clears it.
	 */
	private boolean taskReadyFlag;
	/**
	 * Null until setTaskData runs, so getTaskData returns null before then.
	 */
	private JSONObject taskData;
	
	public static final String EVENT = "dli.model.TaskData.EVENT";

	/**
	 * These codes are public, but they must stay distinct and match the cases in
	 * TaskListener.onEvent.
	 */
	public static final int EVENT_TASK_LIST_LOAD = 0;
	public static final int EVENT_TASK_LIST_PROGRESS = 1;
	public static final int EVENT_TASK_LIST_LOAD_ERROR = 2;
	public static final int EVENT_TASK_LOAD_SUCCESS =3;
	public static final int EVENT_TASK_LOAD_FAIL=4;
	public static final int EVENT_NET_ERROR=10;

	/**
	 * 
	 * @Title: getTaskList
	 * @Description: 获取所有taskList
	 * @return
	 */
	public JSONArray getTaskList() {
		return taskList;
	}
	/**
	 * Page 1, or a null stored list, replaces the list; later pages append. For example, with
	 * pageMax 4, pages 1 to 3 send progress, and page 4 sets the flag and sends load with
	 * pager=true.
	 */
	public void TaskListPager(JSONArray taskList, int pageNo, int pageMax) {

		if (this.taskList != null && pageNo != 1) {
			for (int i = 0; i < taskList.length(); i++) {
				this.taskList.put(taskList.optJSONObject(i));
			}
		} else {
			this.taskList = taskList;
		}

		if (pageNo < pageMax) {
			Bundle b = new Bundle();
			b.putInt("count", pageNo);
			b.putInt("total", pageMax);
			Singleton.dispatchEvent(EVENT, EVENT_TASK_LIST_PROGRESS, b);
		} else {
			taskReadyFlag = true;
			Bundle b = new Bundle();
			b.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_TASK_LIST_LOAD, b);
		}

	}

	public void setTaskPageNo(int pageNo) {
		this.taskPageNo = pageNo;
	}

	public int getTaskPageNo() {
		return taskPageNo;
	}

	public boolean isTaskReady() {
		return taskReadyFlag;
	}

	/**
	 * Replaces the list without firing an event or touching taskReadyFlag.
	 */
	public void setTaskList(JSONArray list) {
		this.taskList = list;
	}
	/**
	 * Stores the task before dispatching, so onTaskLoaded can read it through getTaskData.
	 */
	public void setTaskData(JSONObject task) {
		taskData = task;
		Singleton.dispatchEvent(EVENT, EVENT_TASK_LOAD_SUCCESS);
	}
	public JSONObject getTaskData(){
		return taskData ;
	}

	/**
	 * 
	 * @Title: onTaskListLoadError
	 * @Description: 获取任务列表失败
	 * @param errorMsg
	 */
	public void onTaskListLoadError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_TASK_LIST_LOAD_ERROR, b);
	}
	public void onTaskLoadFail(String errorMsg) {

		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_TASK_LOAD_FAIL,b);
	}

	public void onNetError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, b);
	}
	
	public static interface ITaskDataOperationData {
		public TaskData getTaskData();
	}
	/**
	 * True only when op implements ITaskDataOperationData and returns a non-null TaskData.
	 */
	public static boolean hasData(IOperationData op) {
		if (op == null) {
			return false;
		}
		if (op instanceof ITaskDataOperationData) {
			ITaskDataOperationData o = (ITaskDataOperationData) op;
			return o.getTaskData() != null;
		}
		return false;
	}

	public static TaskData getData(IOperationData op) {
		if (op == null) {
			return null;
		}
		if (op instanceof ITaskDataOperationData) {
			ITaskDataOperationData o = (ITaskDataOperationData) op;
			return o.getTaskData();
		}
		return null;
	}
		
	public static class TaskListener extends EventListener {
		public void onTaskListLoaded() {

		}
		/**
		 * This is the overload that onEvent calls for EVENT_TASK_LIST_LOAD.
		 */
		public void onTaskListLoaded(boolean pager) {

		}
		public void onTaskListProgress(int count, int total) {

		}
		public void onTaskListLoadError(String errorMsg) {

		}
		
		public void onTaskLoaded() {

		}
		public void onTaskLoadFail(String errorMsg) {

		}
		
		public void onNetError(String errorMsg) {

		}
		@Override
		protected void onEvent(int type, Bundle b) {
			// Error cases read "errorMsg" from b, load-success arrives without a Bundle, and
			// unknown types are ignored.
			switch (type) {
			case EVENT_TASK_LIST_LOAD:
				onTaskListLoaded(b.getBoolean("pager"));
				break;
			case EVENT_TASK_LIST_PROGRESS:
				onTaskListProgress(b.getInt("count"), b.getInt("total"));
				break;
			case EVENT_TASK_LIST_LOAD_ERROR:
				
				onTaskListLoadError(b.getString("errorMsg"));
				break;
			case EVENT_TASK_LOAD_SUCCESS:
				onTaskLoaded();
				break;
			case EVENT_TASK_LOAD_FAIL:
				onTaskLoadFail(b.getString("errorMsg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(b.getString("errorMsg"));
				break;
			}
		}
		@Override
		public String getListen() {
			return EVENT;
		}
	}
	
	
}
