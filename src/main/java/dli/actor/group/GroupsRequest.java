package dli.actor.group;

import dli.actor.book.ActionRequest;

import org.json.JSONArray;

/**
 * Loads the groups of the given types in which members have the given roles.
 */
public class GroupsRequest extends ActionRequest {
	private JSONArray groupTypes, memberRoles;

	/**
	 * GroupsActor sends these as the "type" and "role" parameters of the group call.
	 */
	public GroupsRequest(JSONArray groupTypes, JSONArray memberRoles) {
		this.actionType = 0;
		this.groupTypes = groupTypes;
		this.memberRoles = memberRoles;
	}

	public JSONArray getGroupTypes() {
		return groupTypes;
	}

	public JSONArray getMemberRoles() {
		return memberRoles;
	}
}
