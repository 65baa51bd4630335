package dli.actor.push.msg;

import dli.actor.book.ActionRequest;

/**
 * 0 registers this device's push token for the user, 1 removes it on logout.
 */
public class PushMsgcheckRequest extends ActionRequest {
	private String account;

	/**
	 * account stays null with this constructor.
	 */
	public PushMsgcheckRequest(int actionType) {
		this.actionType = actionType;
	}

	public PushMsgcheckRequest(int actionType, String account) {
		this.actionType = actionType;
		this.account = account;
	}

	public String getAccount() {
		return account;
	}
}
