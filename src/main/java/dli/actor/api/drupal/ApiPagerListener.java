package dli.actor.api.drupal;

import dli.model.action.IActionRequest;

/**
 * An API listener that keeps the request whose page it loads.
 */
public abstract class ApiPagerListener implements DrupalApiRequest.ApiListener {
	private IActionRequest request;

	public ApiPagerListener(IActionRequest request) {
		// The result callbacks use this request when they report completion.
		this.request = request;
	}

	public IActionRequest getRequest() {
		return request;
	}
}
