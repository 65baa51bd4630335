/*
 * Caches card content JSON under a key made of the three IDs joined with hyphens, and signals each
 * arrival or failure through Singleton.dispatchEvent under EVENT. CardContentListener reads the
 * same Bundle keys back into onContentLoad and onContentError. The static helpers find the model
 * on operation data that implements ICardContentOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 從Drupal的指派裡面，撈出來的card資料
 */
public class CardContentModel {
	public static final String EVENT= "dli.model.CardContentModel.EVENT";
	private static final int EVENT_CONTENT_LOAD = 0;
	private static final int EVENT_CONTENT_ERROR = 1;

	/**
	 * Stored entries stay until replaced, so isReady stays true once content has arrived.
	 */
	private HashMap<String, JSONObject> contentPool = new HashMap<String, JSONObject>();
	
	public void setContent(int containerGroupId, int groupId, int containerId, JSONObject content) {
		// Key example: IDs 3, 12 and 7 give "3-12-7"; storing again under those IDs replaces the
		// old content. In the Bundle, groupId travels as msgID and containerId as uid.
		contentPool.put(containerGroupId + "-" + groupId + "-" + containerId, content);
		Bundle data = new Bundle();
		data.putInt("groupID", containerGroupId);
		data.putInt("msgID", groupId);
		data.putInt("uid", containerId);
		Singleton.dispatchEvent(EVENT, EVENT_CONTENT_LOAD, data);
	}
	
	public JSONObject getContent(int containerGroupId, int groupId, int containerId) {
		return  contentPool.get(containerGroupId + "-" + groupId + "-" + containerId);
	}

	/**
	 * Uses containsKey, so a stored null content still counts as ready.
	 */
	public boolean isReady(int containerGroupId, int groupId, int containerId) {
		return contentPool.containsKey(containerGroupId + "-" + groupId + "-" + containerId);
	}

	/**
	 * Stores nothing, so after an error isReady stays false for these IDs unless content was
	 * stored before.
	 */
	public void contentError(int containerGroupId, int groupId, int containerId, String msg) {
		Bundle data = new Bundle();
		data.putInt("groupID", containerGroupId);
		data.putInt("msgID", groupId);
		data.putInt("uid", containerId);
		data.putString("msg", msg);

		Singleton.dispatchEvent(EVENT, EVENT_CONTENT_ERROR, data);
	}

	public static class CardContentListener extends EventListener {
		public void onContentLoad(int containerGroupId, int groupId, int containerId) {}

		public void onContentError(int containerGroupId, int groupId, int containerId, String msg) {}

		@Override
		public String getListen() {
			return CardContentModel.EVENT;
		}

		@Override
		public void onEvent(int modelEventID, Bundle data) {
			// Unknown IDs are ignored; keys must match those written in setContent and
			// contentError.
			switch (modelEventID) {
				case CardContentModel.EVENT_CONTENT_LOAD:
					onContentLoad(data.getInt("groupID"), data.getInt("msgID"), data.getInt("uid"));
					break;
				case CardContentModel.EVENT_CONTENT_ERROR:
					onContentError(data.getInt("groupID"), data.getInt("msgID"), data.getInt("uid"), data.getString("msg"));
					break;
			}
		}
	}

	// =====
	// static
	// =====
	public interface ICardContentOperationData {
		public abstract CardContentModel getCardContent();
	}

	public static boolean hasData(IOperationData operationData) {
		return operationData != null && operationData instanceof ICardContentOperationData ? ((ICardContentOperationData) operationData).getCardContent() != null : false;
	}

	public static CardContentModel getData(IOperationData operationData) {
		return operationData != null && operationData instanceof ICardContentOperationData ? ((ICardContentOperationData) operationData).getCardContent() : null;
	}
}
