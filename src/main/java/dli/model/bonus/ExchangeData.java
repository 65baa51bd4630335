/*
 * Keeps three pieces of exchange state, a paged exchange list, a single exchange detail and a
 * paged record list, and announces each change or failure as an int-typed event on EVENT via
 * Singleton.dispatchEvent. The pager methods merge incoming pages into the stored array and fire
 * progress until the last page, then set a ready flag and fire a load event. ExchangeWallListener
 * decodes the type and Bundle into typed hook calls; its onEvent and getListen are final, so
 * subclasses override only the hooks. The static helpers read an ExchangeData out of operation
 * data implementing IExchangeOperationData.
 */
package dli.model.bonus;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeData {

	private JSONArray ExchangeArray = new JSONArray();
	private JSONObject exchangeData = new JSONObject();
	private JSONArray relatedArray = new JSONArray();
	private JSONArray record;
	/**
	 * These page counters are only stored and returned; the pager methods take their page numbers
	 * as arguments and do not consult them.
	 */
	private int listPageNo;
	private int recordPageNo;
	/**
	 * Set true by setExchangeList and by the last page in ExchangeListPager; no method in this
	 * class sets it back to false.
	 */
	private boolean listReadyFlag = false;
	private boolean recordReadyFlag;

	public static final String EVENT = "dli.model.ExchangeData.EVENT";
	private static final int EVENT_EXCHANGELIST_LOAD = 0;
	private static final int EVENT_EXCHANGELIST_PROGRESS = 1;
	private static final int EVENT_EXCHANGELIST_ERROR = 2;
	private static final int EVENT_EXCHANGE_DEATIL_LOAD = 3;
	private static final int EVENT_EXCHANGE_DEATIL_ERROR = 4;
	private static final int EVENT_EXCHANGE_UPDATE = 5;
	private static final int EVENT_EXCHANGE_SUBMIT = 6;
	/**
	 * Codes only need to be unique within this EVENT channel and match the cases in
	 * ExchangeWallListener.onEvent; EVENT_EXCHANGE_RECORD (8) is declared further down, apart from
	 * the rest.
	 */
	private static final int EVENT_EXCHANGE_RECORD_LOAD = 9;
	private static final int EVENT_EXCHANGE_RECORD_PROGRESS = 10;
	private static final int EVENT_EXCHANGE_RECORD_ERROR = 11;
	private static final int EVENT_EXCHANGE_LOAD_SUCCESS =12;
	private static final int EVENT_EXCHANGE_LOAD_FAIL =13;
	
	private static final int EVENT_NET_ERROR = 100;

	private static final int EVENT_EXCHANGE_RECORD = 8;

	/**
	 * Marks the list ready even when given null, but dispatches the load event, with pager=false,
	 * only for a non-null array.
	 */
	public void setExchangeList(JSONArray ExchangeArray) {
		this.ExchangeArray = ExchangeArray;
		listReadyFlag = true;
		if(ExchangeArray!=null)
		{
			Bundle b = new Bundle();
			b.putBoolean("pager", false);
			
			Singleton.dispatchEvent(EVENT, EVENT_EXCHANGELIST_LOAD,b);
		}
		
	}

	public void ExchangeListPager(JSONArray ExchangeArray, int pageNo,
			int pageMax) {

		// Page 1, or no stored list yet, replaces the stored array; any other page appends its
		// entries one by one to the existing array.
		if (this.ExchangeArray != null && pageNo != 1) {
			for (int i = 0; i < ExchangeArray.length(); i++) {
				this.ExchangeArray.put(ExchangeArray.optJSONObject(i));
			}
		} else {
			this.ExchangeArray = ExchangeArray;
		}

		// For example, with pageMax 3, pages 1 and 2 send progress with count 1 and then 2 of
		// total 3, and page 3 sets the ready flag and sends load with pager=true. A pageNo above
		// pageMax also ends paging.
		if (pageNo < pageMax) {
			Bundle b = new Bundle();
			b.putInt("count", pageNo);
			b.putInt("total", pageMax);

			Singleton.dispatchEvent(EVENT, EVENT_EXCHANGELIST_PROGRESS, b);
		} else {
			listReadyFlag = true;

			Bundle b = new Bundle();
			b.putBoolean("pager", true);

			Singleton.dispatchEvent(EVENT, EVENT_EXCHANGELIST_LOAD,b);
		}

	}

	public void setListPageNo(int pageNo) {
		this.listPageNo = pageNo;
	}

	public int getListPageNo() {
		return listPageNo;
	}

	public boolean isListReady() {
		return listReadyFlag;
	}

	public JSONArray getExchangeList() {
		return ExchangeArray;
	}

	public JSONObject getExchangeDetail() {
		return exchangeData;
	}

	public JSONArray getRelatedList() {
		// Returns null when the detail lacks "related_Exchanges"; optJSONArray can also give null
		// if that value is not an array.
		if (exchangeData.has("related_Exchanges")) {
			relatedArray = exchangeData.optJSONArray("related_Exchanges");
			return relatedArray;
		}
		return null;
	}

	public void ExchangeListError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGELIST_ERROR, b);
	}

	public void ExchangeLoaded(JSONObject Exchange) {
		exchangeData = Exchange;
		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_DEATIL_LOAD);
	}

	public void ExchangeLoadError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_DEATIL_ERROR, b);
	}

	public void onNetError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, b);
	}

	/**
	 * The submit outcome travels in one Bundle under "isSuccess", "msg" and "code", which onEvent
	 * unpacks into onProductExchange.
	 */
	public void ExchangeProduct(boolean isSuccess, String msg, String code) {
		Bundle b = new Bundle();
		b.putBoolean("isSuccess", isSuccess);
		b.putString("msg", msg);
		b.putString("code", code);
		
		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_SUBMIT,b);
	}
	
	/**
	 * Applies the same merge and progress rules as ExchangeListPager, here to record and
	 * recordReadyFlag.
	 */
	public void ExchangeRecordPager(JSONArray record, int pageNo,
			int pageMax) {

		if (this.record != null && pageNo != 1) {
			for (int i = 0; i < record.length(); i++) {
				this.record.put(record.optJSONObject(i));
			}
		} else {
			this.record = record;
		}

		if (pageNo < pageMax) {
			Bundle b = new Bundle();
			b.putInt("count", pageNo);
			b.putInt("total", pageMax);

			Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_RECORD_PROGRESS, b);
		} else {
			recordReadyFlag = true;

			Bundle b = new Bundle();
			b.putBoolean("pager", true);

			Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_RECORD_LOAD,b);
		}

	}

	public void setRecordPageNo(int pageNo) {
		this.recordPageNo = pageNo;
	}

	public int getRecordPageNo() {
		return recordPageNo;
	}

	public boolean isRecordReady() {
		return recordReadyFlag;
	}

	public JSONArray getRecordList() {
		return record;
	}

	/**
	 * Replaces the records silently, whereas ExchangeRecord also fires EVENT_EXCHANGE_RECORD.
	 */
	public void setRecordList(JSONArray list) {
		this.record = list;
	}
	
	public void ExchangeRecordError(String errorMsg) {
		Bundle b = new Bundle();
		b.putString("errorMsg", errorMsg);

		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_RECORD_ERROR, b);
	}
	
	public void ExchangeRecord(JSONArray result) {
		this.record=result;
		Singleton.dispatchEvent(EVENT, EVENT_EXCHANGE_RECORD);
	}

	public static class ExchangeWallListener extends EventListener {

		@Override
		final protected void onEvent(int type, Bundle b) {
			// Only the error, progress, pager and submit cases read b, because the other events
			// are sent with no Bundle; unknown types fall through.
			switch (type) {
			case EVENT_EXCHANGELIST_LOAD:
				onExchangeListLoaded(b.getBoolean("pager"));
				break;
			case EVENT_EXCHANGELIST_PROGRESS:
				onExchangeListProgress(b.getInt("count"), b.getInt("total"));
				break;
			case EVENT_EXCHANGE_RECORD_LOAD:
				onExchangeRecordLoaded(b.getBoolean("pager"));
				break;
			case EVENT_EXCHANGE_RECORD_PROGRESS:
				onExchangeRecordProgress(b.getInt("count"), b.getInt("total"));
				break;
			case EVENT_EXCHANGE_RECORD:
				onRecordLoad();
				break;
			case EVENT_EXCHANGE_RECORD_ERROR:
				onExchangeRecordError(b.getString("errorMsg"));
				break;
			case EVENT_EXCHANGELIST_ERROR:
				onExchangeListError(b.getString("errorMsg"));

				break;
			case EVENT_EXCHANGE_DEATIL_LOAD:
				onExchangeDetailLoad();
				break;
			case EVENT_EXCHANGE_DEATIL_ERROR:
				onExchangeDetailError(b.getString("errorMsg"));
				break;
			case EVENT_EXCHANGE_UPDATE:
				onExchangeDataUpdate();
				break;
			case EVENT_EXCHANGE_SUBMIT:
				onProductExchange(b.getBoolean("isSuccess"), b.getString("msg"),b.getString("code"));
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

		/**
		 * Empty hooks; subclasses override the ones they need.
		 */
		public void onExchangeListLoaded(boolean pager) {

		}

		public void onExchangeListProgress(int count, int total) {

		}

		public void onExchangeDetailLoad() {

		}

		public void onExchangeDataUpdate() {

		}

		public void onProductExchange(boolean isSuccess, String msg, String code) {

		}

		public void onExchangeDetailError(String errorMsg) {

		}

		public void onRecordLoad() {

		}

		public void onExchangeRecordLoaded(boolean pager) {

		}

		public void onExchangeRecordProgress(int count, int total) {

		}


		public void onExchangeRecordError(String errorMsg) {

		}

		public void onExchangeListError(String errorMsg) {

		}

		public void onNetError(String errorMsg) {

		}

	}

	public static interface IExchangeOperationData {
		public ExchangeData getExchangeData();
	}

	/**
	 * True only when op implements IExchangeOperationData and returns a non-null ExchangeData.
	 */
	public static boolean hasData(IOperationData op) {
		if (op == null) {
			return false;
		}
		if (op instanceof IExchangeOperationData) {
			IExchangeOperationData o = (IExchangeOperationData) op;
			return o.getExchangeData() != null;
		}
		return false;
	}

	/**
	 * Returns null for a null op or any other operation data type.
	 */
	public static ExchangeData getData(IOperationData op) {
		if (op == null) {
			return null;
		}
		if (op instanceof IExchangeOperationData) {
			IExchangeOperationData o = (IExchangeOperationData) op;
			return o.getExchangeData();
		}
		return null;
	}
}
