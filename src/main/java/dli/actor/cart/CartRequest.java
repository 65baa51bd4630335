/*
 * Describes one shop-cart operation; the constructor used picks the action type and fills only the
 * fields that type needs.
 */
package dli.actor.cart;

import dli.actor.book.ActionRequest;

import org.json.JSONArray;

/**
 * Shop cart: 0 list, 1 add a product, 2 remove a line item, 3 update an order's line items.
 */
public class CartRequest extends ActionRequest {
	/**
	 * Fields the chosen type does not use stay 0 or null; the one-int constructor means remove,
	 * while two ints mean add.
	 */
	private int pid, quantity, lineItemId, orderId;
	private JSONArray list;

	public CartRequest() {
		this.actionType = 0;
	}

	public CartRequest(int pid, int quantity) {
		this.actionType = 1;
		this.pid = pid;
		this.quantity = quantity;
	}

	public CartRequest(int lineItemId) {
		this.actionType = 2;
		this.lineItemId = lineItemId;
	}

	public CartRequest(int orderId, JSONArray list) {
		this.actionType = 3;
		this.orderId = orderId;
		this.list = list;
	}

	public int getPid() {
		return pid;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getLineItemId() {
		return lineItemId;
	}

	public int getOrderId() {
		return orderId;
	}

	public JSONArray getList() {
		return list;
	}
}
