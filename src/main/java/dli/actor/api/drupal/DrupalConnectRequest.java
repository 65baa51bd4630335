/*
 * Holds the host from which DrupalApiActor builds a new DrupalService when this connect action
 * runs.
 */
package dli.actor.api.drupal;

import dli.actor.book.ActionRequest;

public class DrupalConnectRequest extends ActionRequest {
	
	public static final int ACTION_START_DRUPAL_CLIENT = 999999;
	
	private String host;
	
	public DrupalConnectRequest(String host){
		this.actionType = ACTION_START_DRUPAL_CLIENT;
		this.host = host;
	}
	
	public String getHost(){
		return this.host;
	}
	
}
