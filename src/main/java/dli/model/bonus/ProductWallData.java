/*
 * Holds a paged product list and one product detail, plus a per-product "track" flag kept inside
 * the list entries, and reports every change or failure as an int-typed event on EVENT through
 * Singleton.dispatchEvent. productListPager merges pages and signals progress until the last page.
 * setProductData finds a product by pid and flips its flag in place. ProductWallListener turns
 * each event back into one overridable hook, and the static helpers fetch this object from
 * operation data implementing IProductWallOperationData.
 */
package dli.model.bonus;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductWallData {
	private JSONArray productArray = new JSONArray();
	private JSONObject product = new JSONObject();
	private JSONArray relatedArray = new JSONArray();
	private int pageNo;
	/**
	 * Set by setProductList and by the last pager page; nothing in this class clears it.
	 */
	private boolean readyFlag = false;

	public static final String EVENT = "dli.model.ProductData.EVENT";
	private static final int EVENT_PRODUCTLIST_LOAD = 0;
	private static final int EVENT_PRODUCTLIST_PROGRESS = 1;
	private static final int EVENT_PRODUCTLIST_ERROR = 2;
	private static final int EVENT_PRODUCT_DEATIL_LOAD = 3;
	private static final int EVENT_PRODUCT_DEATIL_ERROR = 4;
	private static final int EVENT_PRODUCT_UPDATE = 5;
	private static final int EVENT_NET_ERROR = 100;

	/**
	 * Unlike the pager, this always fires the load event with pager=false, even when given null.
	 */
	public void setProductList(JSONArray productArray) {
		this.productArray = productArray;
		readyFlag = true;
		Bundle b = new Bundle();
		b.putBoolean("pager", false);

		Singleton.dispatchEvent(EVENT, EVENT_PRODUCTLIST_LOAD, b);
	}

	public void productListPager(JSONArray productArray, int pageNo, int pageMax) {

		// Page 1, or no stored list, replaces the list; later pages append. For example, with
		// pageMax 2, page 1 sends progress count 1 of 2, and page 2 appends and sends load with
		// pager=true.
		if (this.productArray != null && pageNo != 1) {
			for (int i = 0; i < productArray.length(); i++) {
				this.productArray.put(productArray.optJSONObject(i));
			}
		} else {
			this.productArray = productArray;
		}

		if (pageNo < pageMax) {
			Bundle b = new Bundle();
			b.putInt("count", pageNo);
			b.putInt("total", pageMax);

			Singleton.dispatchEvent(EVENT, EVENT_PRODUCTLIST_PROGRESS, b);
		} else {
			readyFlag = true;

			Bundle b = new Bundle();
			b.putBoolean("pager", true);

			Singleton.dispatchEvent(EVENT, EVENT_PRODUCTLIST_LOAD, b);
		}

	}

	/**
	 * Scans linearly for the first entry whose "pid" equals pid; with no match, or no list,
	 * nothing changes and no event fires.
	 */
	public void setProductData(int pid) {
		if (this.productArray != null) {
			for (int i = 0; i < productArray.length(); i++) {
				if (productArray.optJSONObject(i).optInt("pid") == pid) {
					setProductData(productArray.optJSONObject(i), i);
					return;
				}
			}
		}
	}

	/**
	 * Reads the current flag from productData but writes it to the list entry at pos, so the two
	 * must be the same entry; "1" becomes "0", and anything else, including a missing value,
	 * becomes "1".
	 */
	public void setProductData(JSONObject productData, int pos) {
		try {
			if (productData.optString("track").equals("1")) {
				productArray.optJSONObject(pos).put("track", "0");
			} else {
				productArray.optJSONObject(pos).put("track", "1");
			}
			// Dispatched only after the write succeeds; if put throws, the trace is printed and
			// listeners get no update.
			Singleton.dispatchEvent(EVENT, EVENT_PRODUCT_UPDATE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageNo() {
		return pageNo;
	}

	public boolean isReady() {
		return readyFlag;
	}

	public JSONArray getProductList() {
		return productArray;
	}

	public JSONObject getProductDetail() {
		return product;
	}

	public JSONArray getRelatedList() {
		// Returns null when the detail lacks "related_products" or when that value is not an
		// array.
		if (product.has("related_products")) {
			relatedArray = product.optJSONArray("related_products");
			return relatedArray;
		}
		return null;
	}

	public void productListError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_PRODUCTLIST_ERROR, b);
	}

	public void productLoaded(JSONObject product) {
		this.product = product;
		Singleton.dispatchEvent(EVENT, EVENT_PRODUCT_DEATIL_LOAD);
	}

	public void productLoadError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_PRODUCT_DEATIL_ERROR, b);
	}

	public void onNetError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, b);
	}

	public static class ProductWallListener extends EventListener {

		@Override
		final protected void onEvent(int type, Bundle b) {
			// Only the error, progress and list-load cases read b; detail-load and update events
			// are sent without a Bundle.
			switch (type) {
			case EVENT_PRODUCTLIST_LOAD:
				onProductListLoaded(b.getBoolean("pager"));
				break;
			case EVENT_PRODUCTLIST_PROGRESS:
				onProductListProgress(b.getInt("count"), b.getInt("total"));
				break;
			case EVENT_PRODUCTLIST_ERROR:
				onProductListError(b.getString("errorMsg"));

				break;
			case EVENT_PRODUCT_DEATIL_LOAD:
				onProductDetailLoad();
				break;
			case EVENT_PRODUCT_DEATIL_ERROR:
				onProductDetailError(b.getString("errorMsg"));
				break;
			case EVENT_PRODUCT_UPDATE:
				onProductDataUpdate();
				break;
			case EVENT_NET_ERROR:
				onNetError(b.getString("errorMsg"));
				break;

			}

		}

		@Override
		final public String getListen() {
			return EVENT;
		}

		public void onProductListLoaded(boolean pager) {

		}

		public void onProductListProgress(int count, int total) {

		}

		public void onProductDetailLoad() {

		}

		public void onProductDataUpdate() {

		}

		public void onProductDetailError(String errorMsg) {

		}

		public void onProductListError(String errorMsg) {

		}

		public void onNetError(String errorMsg) {

		}


	}

	public static interface IProductWallOperationData {
		public ProductWallData getProductWallData();
	}

	/**
	 * True only for operation data implementing IProductWallOperationData that returns a non-null
	 * result.
	 */
	public static boolean hasData(IOperationData op) {
		if (op == null) {
			return false;
		}
		if (op instanceof IProductWallOperationData) {
			IProductWallOperationData o = (IProductWallOperationData) op;
			return o.getProductWallData() != null;
		}
		return false;
	}

	public static ProductWallData getData(IOperationData op) {
		if (op == null) {
			return null;
		}
		if (op instanceof IProductWallOperationData) {
			IProductWallOperationData o = (IProductWallOperationData) op;
			return o.getProductWallData();
		}
		return null;
	}
}
