package dli.actor.api.socket;

import dli.actor.book.ActionRequest;

/**
 * Connects the socket API to host:port (files go through port+1). Mode 0 reconnects to the same
 * address after a network break; any other mode drops the link on a network change.
 */
public class SocketConnectRequest extends ActionRequest {
	private String host;
	private int port;
	private int mode;

	/**
	 * actionType stays 0. Files use port+1, so port must be at most 65534.
	 */
	public SocketConnectRequest(String host, int port, int mode) {
		this.host = host;
		this.port = port;
		this.mode = mode;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getMode() {
		return mode;
	}
}
