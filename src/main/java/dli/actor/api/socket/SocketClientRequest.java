/*
 * Socket client command given by its action type; only disconnect has a named constant.
 */
package dli.actor.api.socket;

import dli.actor.book.ActionRequest;

/**
 * Type 2 closes the socket API.
 */
public class SocketClientRequest extends ActionRequest {
	public static final int ACTION_DISCONNECT = 2;

	public SocketClientRequest(int actionType) {
		this.actionType = actionType;
	}
}
