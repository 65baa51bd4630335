/*
 * Queues actions for registered actors and runs them one at a time. Each request from the
 * operation data becomes one ActionTask per actor whose canDo accepts it. doAction starts queued
 * tasks in order. A task whose execute returns true holds the queue until its actor reports back
 * through onActionComplete.
 */
package dli.controller;

import dli.actor.IActor;
import dli.actor.IActorListener;
import dli.log.RTILog;
import dli.model.action.ActionTask;
import dli.model.action.IActionRequest;
import dli.model.action.IActionRequestListener;
import dli.model.operationdata.IOperationData;
import dli.model.operationdata.OperationData;

import java.util.ArrayList;

public class Controller implements IActionRequestListener, IActorListener {
	
	private ActionTask task;
	private IOperationData operationData;
	private ArrayList<IActor> actors;
	private ArrayList<IExcerpt> excerpts;
	private ArrayList<ActionTask> actionTasks;
	private boolean isActionRunning;
	
	// = Constructor =
	public Controller() {
		this(new OperationData());		
	}
	
	public Controller(IOperationData data) {
		operationData = data;
		// Registering here is how requests reach onActionRequestSend.
		operationData.addActionRequestListener(this);
		actors = new ArrayList<IActor>();
		excerpts = new ArrayList<IExcerpt>();
		actionTasks = new ArrayList<ActionTask>();
		isActionRunning = false;
	}

	// = Functions =
	public void addActor(IActor actor) {
		if (actors.indexOf(actor) == -1) //過濾重複
			actors.add(actor);
		actor.addActorListener(this);
	}

	public void removeActor(IActor actor) {
		actors.remove(actor);
	}
	
	public void addExcerpt(IExcerpt excerpt) {
		//過濾重複
		if (excerpts.indexOf(excerpt) == -1) {
			excerpts.add(excerpt);
		}			
	}
	
	public void removeExcerpt(IExcerpt excerpt) {
		excerpts.remove(excerpt);
	}
	
	public IOperationData getOperationData() {
		return operationData;
	}
	
	@Override
	public void onActionRequestSend(IActionRequest request) {
		for (IActor actor : actors) {
			if (actor.canDo(request)) {
				// Every accepting actor gets its own task, so a request two actors accept queues
				// two tasks; with none accepting, nothing is added.
				actionTasks.add(new ActionTask(actor, request, operationData));
			}
		}
		doAction();
	}

	void doAction() {
		if (isActionRunning) {
			RTILog.d("trace", "block: isActionRunning");
		}
		else if (actionTasks.size()>0) {
			//取出下一個
			task = actionTasks.remove(0);		
			// True means the task is still running and blocks the queue; false lets the recursive
			// call start the next task at once, so synchronous tasks drain in one call.
			isActionRunning = task.execute();
			doAction();
		}		
	}

	@Override
	public void onActionComplete(IActor actor, IActionRequest request) {
		RTILog.d("trace", "onActionComplete:"+actor.toString());
		task = null;
		// Clearing the flag before doAction lets the next queued task start.
		isActionRunning = false;
		doAction();		
	}

}
