/*
 * Loads product lists page by page and single product details through DrupalApiRequest calls to
 * shop/product/list and shop/product/content, and reports into the ProductWallData taken from the
 * operation data. A list load either resets, by dispatching a TrashClearRequest and clearing the
 * stored list and page counter, or asks for the page after the one stored on the wall.
 * pagerMsgList then sends the request with ten items per page. The list listener stores the
 * returned page number on the wall and calls actionComolete on every outcome, timeout included.
 */
package dli.actor.bonus;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.action.IActionRequest;
import dli.model.bonus.ProductWallData;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActor extends Actor {

	private Context context;
	private IOperationData op;
	private ProductWallData productWall;
	/**
	 * Holds the page the latest list load sends, then the page number reported in its response.
	 */
	private int pageNo;

	public ProductActor(Context context) {
		this.context = context;
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData data) {
		op = data;
		if (op instanceof ProductWallData.IProductWallOperationData) {
			productWall = ((ProductWallData.IProductWallOperationData) op).getProductWallData();
			switch (request.getActionType()) {
			case ProductRequest.ACTION_PRODUCT_LOAD_LIST:
				// Only the list action returns a meaningful value, the success flag from
				// pagerMsgList; the detail action falls through to false.
				return loadProductList((ProductRequest) request);
			case ProductRequest.ACTION_PRODUCT_LOAD_DETAIL:
				loadProductDetail((ProductRequest) request);
				break;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request) {
		return request instanceof ProductRequest;
	}

	/**
	 * 建構讀取product list 清單的act
	 * 
	 * @return 是有成功執行動作
	 * **/
	private boolean loadProductList(ProductRequest request) {
		ApiPagerListener pager = new ApiPagerListener(request) {
			@Override
			public void onTimeout() {
				productWall.productListError(context
						.getString(R.string.timeout_refresh));
				ProductActor.this.actionComolete(getRequest());
			}

			@Override
			public void onResult(DrupalApiResult result) {
				if (result.isSuccess()) {
					try {
						JSONArray resultData = result.getJsonArray();
						if (resultData != null) {
							// Asking for page 3 returns pageNo 3. That value is stored on the wall
							// so the next load requests 4, and productListPager receives 4 as the
							// following page.
							pageNo = result.getPageNo();
							productWall.setPageNo(pageNo);
							productWall.productListPager(resultData,
									pageNo + 1, result.getPageMax());
							ProductActor.this.actionComolete(getRequest());
						} else {
							productWall
									.productListError("null list");
							ProductActor.this.actionComolete(getRequest());
						}
					} catch (JSONException e) {
						productWall.productListError(e
								.getMessage());
						ProductActor.this.actionComolete(getRequest());
					}

				} else {
					// A failed result without data is a list error; one that carries data goes to
					// onNetError.
					if (result.getData() == null) {
						productWall
								.productListError(result
										.getMessages());
					} else {
						productWall.onNetError(result.getMessages());
					}
					ProductActor.this.actionComolete(getRequest());
				}
			}
		};

		if (request.isReset()) {
			op.executeAction(new TrashClearRequest(1, "oral/mepub"));
			productWall.setProductList(null);
			pageNo = 0;
		}else{
			pageNo=productWall.getPageNo();
			pageNo += 1;// 讀取更多，因累加頁碼
		}
		return pagerMsgList(pager, pageNo);
	}

	/**
	 * 真正呼叫api 執行異動的方法
	 * 
	 * @param pager
	 *            設定任務由誰回復
	 * @param page
	 *            頁碼
	 * @return 是有成功執行動作
	 * **/
	private boolean pagerMsgList(ApiPagerListener pager, int page) {
		boolean isOK = true;
		ProductRequest request = (ProductRequest) pager.getRequest();
		if (request == null) {
			// ** 沒有 request **/
			actionComolete(pager.getRequest());
			isOK = false;

		} else {
			// pid is added only when it is nonzero. If put fails, the error is reported but the
			// request is still sent without it.
			JSONObject args = new JSONObject();
			try {
				if (request.getPID() != 0) {
					args.put("pid", request.getPID());
				}
			} catch (JSONException e) {
				productWall.productListError(e.getMessage());
			}

			DrupalApiRequest dataRequest = new DrupalApiRequest("SHOP",
					"wsBridge", "shop/product/list", args, 1);
			dataRequest.setPager(10, page);
			dataRequest.setApiListener(pager);
			op.executeAction(dataRequest);
		}
		return isOK;
	}

	private void loadProductDetail(ProductRequest request) {
		// Product ids of zero or below are rejected without a call. A successful result with no
		// object leaves the wall unchanged, and a JSON error at that point is only printed.
		if (request.getPID() > 0) {
			try {
				DrupalApiRequest dataRequest = new DrupalApiRequest("SHOP",
						"wsBridge", "shop/product/content", new JSONObject()
								.put("pid", request.getPID()), 1);
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
					@Override
					public void onTimeout() {
						productWall.productLoadError(context
								.getString(R.string.timeout_try_again));
					}

					@Override
					public void onResult(DrupalApiResult result) {
						if (result.isSuccess()) {
							try {
								if (result.getJsonObject() != null) {
									productWall.productLoaded(result
											.getJsonObject());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else
							productWall.productLoadError(result.getMessages());
					}
				});
				op.executeAction(dataRequest);
			} catch (JSONException e) {
				productWall.productLoadError(e.getMessage());
			}
		} else {
			productWall.productLoadError("out of product index");
		}
	}
}
