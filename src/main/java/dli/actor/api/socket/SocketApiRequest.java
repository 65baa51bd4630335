package dli.actor.api.socket;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

/**
 * Sends one command with its data on the socket API.
 */
public class SocketApiRequest extends ActionRequest {
	private String socketAction;
	private JSONObject data;

	/**
	 * actionType stays 0; socketAction names the command that is sent with data.
	 */
	public SocketApiRequest(String socketAction, JSONObject data) {
		this.socketAction = socketAction;
		this.data = data;
	}

	public String getSocketAction() {
		return socketAction;
	}

	public JSONObject getData() {
		return data;
	}
}
