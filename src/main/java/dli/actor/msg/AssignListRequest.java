package dli.actor.msg;

import dli.actor.book.ActionRequest;

/**
 * Reloads the assignment list of card mid in group gid.
 */
public class AssignListRequest extends ActionRequest {
	private int gid, mid;

	/**
	 * The order is group first, then card. Both are ints, so swapping them still compiles.
	 */
	public AssignListRequest(int gid, int mid) {
		this.actionType = 0;
		this.gid = gid;
		this.mid = mid;
	}

	public int getGid() {
		return gid;
	}

	public int getMid() {
		return mid;
	}
}
