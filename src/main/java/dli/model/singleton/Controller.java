/*
 * Routes action requests from the operation data to registered actors. A sent request is stored
 * under its hash code and an ActionService start is requested. The service calls back
 * executeAction, which offers the request to each actor whose canDo accepts it and records those
 * whose execute returns true. Requests still waiting stay pooled until actors report completion
 * through onActionComplete, and whenever the pool empties the service is stopped.
 */
package dli.model.singleton;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import dli.actor.IActor;
import dli.actor.IActorListener;
import dli.log.RTILog;
import dli.model.action.IActionRequest;
import dli.model.action.IActionRequestListener;
import dli.model.operationdata.IOperationData;

import java.util.LinkedList;
import java.util.ListIterator;

public class Controller implements IActionRequestListener, IActorListener {
	/**
	 * Keyed by request hashCode, so two requests with the same hash code overwrite each other's
	 * entry.
	 */
	private SparseArray<IActionRequest> requestPool = new SparseArray<IActionRequest>();
	private IOperationData op;
	private LinkedList<IActor> actors;
	private Context context;
	
	public Controller(IOperationData op, Context context){
		this.context=context;
		this.op=op;
		op.addActionRequestListener(this);
		actors=new LinkedList<IActor>();
	}
	
	public IOperationData getOperationData(){
		return op;
	}
	
	public void addActor(IActor actor){
		// Duplicates are ignored, so an actor is registered as a listener only once.
		if(!actors.contains(actor)){
			actors.add(actor);
			actor.addActorListener(this);
		}
	}
	
	public void removeActor(IActor actor){
		actors.remove(actor);
	}
	
	@Override
	public void onActionComplete(IActor actor, IActionRequest request) {
		if(request!=null){
			if(actor!=null){
				RTILog.d(Singleton.MVCTrace,"ActionComplete: "+request.toString()+" => "+actor.toString());
				request.removeActor(actor);
			}
			// The request leaves the pool only when keepWaiting reports false after this actor has
			// been removed.
			if(!request.keepWaiting()){
				requestPool.remove(request.hashCode());
				if(Singleton.debug){
					Intent intent = new Intent();
					intent.setClass(context, ActionService.class);
					intent.putExtra(ActionService.ActionState, ActionService.ActionComplete);
					context.startService(intent);
				}
			}else
				RTILog.d(Singleton.MVCTrace,"request remain other actors");
		}
		if(requestPool.size()==0)
			completeAll();
		else
			RTILog.d(Singleton.MVCTrace,"waiting request remain: "+requestPool.size());
	}
	@Override
	public void onActionRequestSend(IActionRequest request) {
		if(request!=null && context!=null){
			requestPool.put(request.hashCode(), request);
			
			Intent intent = new Intent();
			intent.setClass(context, ActionService.class);
			intent.putExtra(ActionService.Action,request.hashCode());
			intent.putExtra(ActionService.ActionState, ActionService.ActionStart);
			context.startService(intent);
		}
	}
	
	/**
	 * Called from ActionService's start command; a key not in the pool does nothing except the
	 * empty-pool check.
	 */
	void executeAction(int hashCode){
		IActionRequest request=requestPool.get(hashCode);
		if(request!=null){
			ListIterator<IActor> li=actors.listIterator();
			while(li.hasNext()){
				IActor actor=li.next();
				if(actor.canDo(request))
					if(actor.execute(request, op))
						request.addActor(actor);
			}
			if(request.keepWaiting()){
				if(Singleton.debug){
					Intent intent = new Intent();
					intent.setClass(context, ActionService.class);
					intent.putExtra(ActionService.ActionState, ActionService.ActionWaiting);
					context.startService(intent);
				}
			}else
				requestPool.remove(hashCode);
		}
		if(requestPool.size()==0)
			completeAll();
	}
	/**
	 * Stopping the service triggers its onDestroy, which removes the debug notification.
	 */
	private void completeAll(){
		Intent intent = new Intent();
		intent.setClass(context, ActionService.class);
		context.stopService(intent);
	}

	
}
