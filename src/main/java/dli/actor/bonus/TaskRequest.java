/*
 * Request for the task actor: the boolean constructor asks for a feed list load, either a reset or
 * the next page, and the int constructor asks for one task by id.
 */
package dli.actor.bonus;

import dli.actor.book.ActionRequest;

public class TaskRequest extends ActionRequest{
	public static final int ACTION_TASK_LIST_LOAD = 1;// 記錄
	public static final int ACTION_TASK_LOAD=2;
	private boolean isReset;
	private int task_id;
	
	public TaskRequest(boolean isReset) {
		this.actionType = ACTION_TASK_LIST_LOAD;
		this.isReset = isReset;
	}
	public boolean isReset() {
		return isReset;
	}	
	
	public TaskRequest(int task_id){
		this.actionType=ACTION_TASK_LOAD;
		this.task_id=task_id;
	}
	
	public int getTaskID(){
		return this.task_id;
	}
}
