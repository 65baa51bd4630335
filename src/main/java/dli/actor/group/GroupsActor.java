/*
 * Asks the Drupal API for the classes of the user's children, filtered by the request's group
 * types and member roles, and stores the answer in the operation data's GroupsData. execute only
 * builds and sends the call. The listener later fills the list or reports an error, then completes
 * the request.
 */
package dli.actor.group;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.GroupsData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the classes the user's children are members of into GroupsData.
 */
public class GroupsActor extends Actor {
	private Context context;

	public GroupsActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof GroupsRequest;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		// Returns false, with nothing to report later, when the operation data has no GroupsData
		// or the parameters cannot be built.
		if (!GroupsData.hasData(op))
			return false;
		final GroupsData groups = GroupsData.getData(op);
		GroupsRequest groupsRequest = (GroupsRequest) request;
		JSONObject param = new JSONObject();
		try {
			param.put("type", groupsRequest.getGroupTypes()).put("role", groupsRequest.getMemberRoles());
		} catch (JSONException e) {
			groups.groupListError(e.getMessage());
			return false;
		}
		DrupalApiRequest api = new DrupalApiRequest("group/family/getChildrenClass", param);
		api.setApiListener(new ApiPagerListener(request) {
			@Override
			public void onResult(DrupalApiResult result) {
				// Each outcome, including a failed parse or a timeout, ends with actionComolete,
				// so listeners are always told the request is done.
				if (result.isSuccess())
					try {
						groups.setList(result.getJsonArray());
					} catch (Exception e) {
						groups.groupListError(e.getMessage());
					}
				else if (result.getData() == null)
					groups.groupListError(result.getMessages());
				else
					groups.netError(result.getMessages());
				actionComolete(getRequest());
			}

			@Override
			public void onTimeout() {
				groups.groupListError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}
		});
		op.executeAction(api);
		return true;
	}
}
