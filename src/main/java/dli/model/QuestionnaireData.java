/*
 * Holds the questionnaire JSON and sends events on EVENT when it loads, when loading fails, when
 * answers are sent, on network failure, and when a bonus is reported. QuestionnaireListener maps
 * each type to a no-op callback; the bonus callback receives five string fields copied out of a
 * "task_info" object. The static helpers obtain the instance from an IOperationData that
 * implements IQuestionnaireOperationDate.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONObject;

public class QuestionnaireData
{
	/** 注册本对象的事件id。 */
	public static String EVENT = "dli.model.QuestionnaireData.EVENT";

	/** 问卷列表初始化成功。 */
	private static final int EVENT_QUESTIONNAIRE_LOAD = 0;
	/** 问卷列表初始化失败。 */
	private static final int EVENT_QUESTIONNAIRE_ERROR = 1;
	/** 发送答案成功。 */
	private static final int EVENT_ANS_SEND = 2;
	/** 网络出错。 */
	private static final int EVENT_NET_ERROR = 10;
	/** 获取问卷赠送奖励。 */
	private static final int EVENT_GET_BONUS = 11;
	/**
	 * Starts as an empty object; setQuestionnaireDate replaces it with whatever is passed,
	 * including null.
	 */
	private JSONObject QuestionnaireData_2 = new JSONObject();

	/** 设置问卷数据并通知加载完成。 */
	public void setQuestionnaireDate(JSONObject QuestionnaireData1)
	{

		this.QuestionnaireData_2 = QuestionnaireData1;
		Bundle extra = new Bundle();
		// isLoad is always true here; a failed load goes through questionnaireError instead.
		extra.putBoolean("isLoad", true);
		Singleton.dispatchEvent(EVENT, EVENT_QUESTIONNAIRE_LOAD, extra);
	}

	public JSONObject getQuestionnaireDate()
	{
		return QuestionnaireData_2;
	}

	/**
	 * Carries only the message under "msg", with no success flag, so the listener receives just
	 * that string.
	 */
	public void sendAnsIsSuccess(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ANS_SEND, extra);
	}

	/** 拉取问卷出错。 */
	public void questionnaireError(String errorMsg)
	{
		Bundle extra = new Bundle();
		// The error paths use the key "errorMsg", which onEvent reads for this type and for
		// network errors, while answer sending uses "msg".
		extra.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_QUESTIONNAIRE_ERROR, extra);
	}
	public void hasExtra(JSONObject extra)
	{

		// extra must be non-null; nothing is sent when "task_info" is absent or is not a JSON
		// object.
		if(extra.optJSONObject("task_info") != null)
		{
			JSONObject temp = extra.optJSONObject("task_info");

			Bundle extra1 = new Bundle();
			// optString gives an empty string for a missing field, so every bonus key is present
			// in the Bundle.
			extra1.putString("bonus", temp.optString("bonus"));
			extra1.putString("round", temp.optString("round"));
			extra1.putString("state", temp.optString("state"));
			extra1.putString("total", temp.optString("total"));
			extra1.putString("title", temp.optString("title"));
			Singleton.dispatchEvent(EVENT, EVENT_GET_BONUS, extra1);
		}
	}
	/** 通信故障。 */
	public void netError(String errorMsg)
	{
		Bundle extra = new Bundle();
		extra.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extra);
	}

	/** 消息监听器基类。 */
	public static class QuestionnaireListener extends EventListener
	{
		@Override
		protected void onEvent(int type, Bundle extra)
		{
			switch (type)
			{
			case EVENT_QUESTIONNAIRE_LOAD:
				onQuestionnaireDataLoaded(extra.getBoolean("isLoad"));
				break;
			case EVENT_QUESTIONNAIRE_ERROR:
				onQuestionnaireDataLoadError(extra.getString("errorMsg"));
				break;
			case EVENT_ANS_SEND:
				sendAndIsSuccess(extra.getString("msg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extra.getString("errorMsg"));
				break;

			case EVENT_GET_BONUS:
				getBonus(extra.getString("bonus"),extra.getString("round"),extra.getString("state"),extra.getString("total"),extra.getString("title"));
				break;
			default:
				break;
			}

		}

		/** 问卷数据加载完成。 */
		public void onQuestionnaireDataLoaded(boolean isLoaded)
		{
		}

		public void sendAndIsSuccess(String msg)
		{
		}

		/** 问卷数据加载失败。 */
		public void onQuestionnaireDataLoadError(String errorMsg)
		{
		}
		/** 获取问卷赠送奖励。 */
		public void getBonus(String bonus, String round, String state, String total, String title)
		{
		}
		/** 处理通信故障。 */
		public void onNetError(String errorMsg)
		{
		}

		@Override
		public String getListen()
		{
			return EVENT;
		}

	}

	/** 实现此接口的 OperationData才可以返回QuestionnaireData。 */
	public static interface IQuestionnaireOperationDate
	{
		/** 获取QuestionnaireData。 */
		public QuestionnaireData getQuestionnaireData();
	}

	/** 判断Data是否存在。 */
	public static boolean hasData(IOperationData op)
	{
		// True only when op implements IQuestionnaireOperationDate and returns a non-null
		// QuestionnaireData.
		return op != null && op instanceof IQuestionnaireOperationDate && ((IQuestionnaireOperationDate) op).getQuestionnaireData() != null;
	}

	/** 获取Data，在判断存在后使用。 */
	public static QuestionnaireData getData(IOperationData op)
	{
		// Null when op is null, of another type, or holds no QuestionnaireData; call hasData
		// first.
		return op != null && op instanceof IQuestionnaireOperationDate ? ((IQuestionnaireOperationDate) op).getQuestionnaireData() : null;
	}

}
