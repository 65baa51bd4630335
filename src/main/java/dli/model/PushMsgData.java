/*
 * Reports the outcome of adding or removing a push registration, and network errors, as events on
 * EVENT. PushMsgListener splits each outcome by its success flag into separate success and failure
 * callbacks, which subclasses override.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

public class PushMsgData
{

	/** 注册本对象的事件id。 */
	public static String EVENT = "dli.model.PushMsgData.EVENT";

	/**
	 * Codes start at 1; they only need to be distinct since onEvent switches on them.
	 */
	private static final int EVENT_ADD_REG = 1;
	private static final int EVENT_DEL_REG = 2;
	private static final int NET_ERROR = 3;

	public void addReg(boolean isSuccess, String resMsg)
	{
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		// A null or empty message leaves the "msg" key out of the Bundle.
		if(resMsg!=null && resMsg.length()>0)
			extra.putString("msg",resMsg);
		Singleton.dispatchEvent(EVENT, EVENT_ADD_REG, extra);
	}

	public void delReg(boolean isSuccess, String resMsg)
	{
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		if(resMsg!=null && resMsg.length()>0)
			extra.putString("msg",resMsg);
		Singleton.dispatchEvent(EVENT, EVENT_DEL_REG, extra);
	}

	/**
	 * Sends the network-error event with msg, which onEvent passes to onNetError.
	 */
	public void nerError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, NET_ERROR, extra);
	}

	/** 消息监听器基类。 */

	public static class PushMsgListener extends EventListener
	{
		@Override
		protected void onEvent(int type, Bundle extra)
		{
			switch (type)
			{
			case EVENT_ADD_REG:
				// A missing flag reads as false, so such an event goes to the failure callback.
				if (extra.getBoolean("isSuccess"))
				{
					onAddRegSuccess();
				}
				else
				{
					onAddRegFail();
				}
				break;
			case EVENT_DEL_REG:
				if (extra.getBoolean("isSuccess"))
				{
					onDelRegSuccess();
				}
				else
				{
					onDelRegFail();
				}
				break;
			case NET_ERROR:
				onNetError(extra.getString("msg"));
				break;
			default:
				break;
			}

		}

		/** 注册成功。 */
		public void onAddRegSuccess()
		{
		}

		/** 注册失败。 */
		public void onAddRegFail()
		{
		}
		/** 删除注册成功。 */
		public void onDelRegSuccess()
		{
		}

		/** 删除注册失败。 */
		public void onDelRegFail()
		{
		}
		/** 处理网络错误。 */
		public void onNetError(String msg)
		{
		}
		@Override
		public String getListen()
		{
			return EVENT;
		}

	}

	/** 实现此接口的 OperationData才可以返回PushMsgData。 */
	public static interface IPushMsgOperationData
	{
		/** 获取PushMsgData。 */
		public PushMsgData getPushMsgData();
	}

	/** 判断Data是否存在。 */
	public static boolean hasData(IOperationData op)
	{
		// True only when op implements IPushMsgOperationData and returns a non-null PushMsgData.
		return op != null && op instanceof IPushMsgOperationData && ((IPushMsgOperationData) op).getPushMsgData() != null;
	}

	/** 获取Data，在判断存在后使用。 */
	public static PushMsgData getData(IOperationData op)
	{
		// Null when op is null, of another type, or holds no PushMsgData; call hasData first.
		return op != null && op instanceof IPushMsgOperationData ? ((IPushMsgOperationData) op).getPushMsgData() : null;
	}

}
