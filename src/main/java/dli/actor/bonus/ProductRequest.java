/*
 * Request for the product actor: the boolean constructor asks for a list load, either a reset or
 * the next page, and the int constructor asks for one product's details by pid.
 */
package dli.actor.bonus;

import dli.actor.book.ActionRequest;

public class ProductRequest extends ActionRequest {
	public static final int ACTION_PRODUCT_LOAD_LIST = 0;// 列出所有產品
	public static final int ACTION_PRODUCT_LOAD_DETAIL = 1;// 單一產品詳細

	private boolean reset;// 重讀產品列表
	private int pid;// 產品編號
	
	public ProductRequest(boolean isReset) {
		this.actionType = ACTION_PRODUCT_LOAD_LIST;
		this.reset = isReset;
	}

	public ProductRequest(int pid) {
		this.pid = pid;
		this.actionType = ACTION_PRODUCT_LOAD_DETAIL;
	}

	public boolean isReset() {
		return this.reset;
	}

	public int getPID() {
		return this.pid;
	}
}
