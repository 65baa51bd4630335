/*
 * Holds the shopping-cart JSON and turns each cart outcome into an event on the EVENT channel
 * through Singleton.dispatchEvent, sending an int type and, for failures, a Bundle that carries
 * "errorMsg". CartDataListener receives those events and maps each type back to one empty hook per
 * outcome, for subclasses to override. The static helpers extract a CartData from an
 * IOperationData only when it implements ICartOperationData.
 */
package dli.model.bonus;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartData {
	
	/**
	 * Starts as an empty object, so getOrderId and getCartList can be called before any load;
	 * setCartData swaps in the caller's object as is.
	 */
	private JSONObject cartData=new JSONObject();
	private JSONArray cartList=new JSONArray();
	
	public static final String EVENT="dli.model.CardData.EVENT";
	/**
	 * The int code is all that travels with a success event, so these values must stay distinct
	 * and in step with the cases in CartDataListener.onEvent.
	 */
	private static final int EVENT_CART_LOAD=0;
	private static final int EVENT_CART_LOAD_ERROR=1;
	private static final int EVENT_CART_ADD=2;
	private static final int EVENT_CART_ADD_ERROR=3;
	private static final int EVENT_CART_REMOVE=4;
	private static final int EVENT_CART_REMOVE_ERROR=5;
	private static final int EVENT_CART_MOTIFY=6;
	private static final int EVENT_CART_MOTIFY_ERROR=7;
	private static final int EVENT_NET_ERROR=8;
	
	/**
	 * Stores the data first and then dispatches, so a listener's onCartDataLoaded can already read
	 * the new data through getCartData.
	 */
	public void setCartData(JSONObject data)
	{

		cartData=data;
		cartDataLoaded();
	}

	public JSONObject getCartData()
	{
		return cartData;
	}
	
	public int getOrderId()
	{
		// optInt yields 0 when "order_id" is absent or not numeric.
		return cartData.optInt("order_id");
	}
	
	public JSONArray getCartList()
	{
		// Re-reads "products" on every call; optJSONArray gives null when the key is missing or is
		// not an array, and that null replaces cartList.
		cartList=cartData.optJSONArray("products");
		return cartList;
	}


	public  void cartDataLoaded()
	{
		Singleton.dispatchEvent(EVENT, EVENT_CART_LOAD);

	}
	
	public  void cartDataLoadError(String errorMsg)
	{
		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		
		Singleton.dispatchEvent(EVENT, EVENT_CART_LOAD_ERROR,b);
	}
	public   void addToCart()
	{
		Singleton.dispatchEvent(EVENT, EVENT_CART_ADD);

	}
	
	public void addToCartError(String errorMsg)
	{
		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		
		Singleton.dispatchEvent(EVENT, EVENT_CART_ADD_ERROR,b);
	}
	
	public void netError(String errorMsg)
	{
		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR,b);
	}
	
	public  void remove()
	{
		Singleton.dispatchEvent(EVENT, EVENT_CART_REMOVE);

	}
	
	public void removeError(String errorMsg)
	{
		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		
		Singleton.dispatchEvent(EVENT, EVENT_CART_REMOVE_ERROR,b);
	}


	public  void motify()
	{
		Singleton.dispatchEvent(EVENT, EVENT_CART_MOTIFY);

	}
	
	public void motifyError(String errorMsg)
	{
		Bundle b=new Bundle();
		b.putString("errorMsg", errorMsg);
		
		Singleton.dispatchEvent(EVENT, EVENT_CART_MOTIFY_ERROR,b);
	}

	
	public static class CartDataListener extends EventListener
	{

		/**
		 * Success cases never read b, because their dispatches carry no Bundle; failure cases read
		 * "errorMsg" from it; an unmatched type is ignored.
		 */
		@Override
		protected void onEvent(int type, Bundle b) 
		{

			 switch(type)
			 {
			 case EVENT_CART_LOAD:
			 		onCartDataLoaded();
			 		break;
			 case 	EVENT_CART_LOAD_ERROR:
			 	
				 	onCartDataLoadError(b.getString("errorMsg"));
				 	break;
			 case 	EVENT_CART_ADD:
				 	onAddToCart();
				 	break;
			 case 	EVENT_CART_ADD_ERROR:
				 	onAddToCartError(b.getString("errorMsg"));
				 	break;
			 case 	EVENT_CART_REMOVE:
				 	onRemove();
				 	break;
			 case 	EVENT_CART_REMOVE_ERROR:
				 	onRemoveError(b.getString("errorMsg"));
				 	break;
			 case 	EVENT_CART_MOTIFY:
				 	onMotify();
				 	break;
			 case 	EVENT_CART_MOTIFY_ERROR:
				 	onMotifyError(b.getString("errorMsg"));
				 	break;
			 case 	EVENT_NET_ERROR:
				 	onNetError(b.getString("errorMsg"));
				 	break;
			 }
			 
		}

		@Override
		public String getListen() {
			return EVENT;
		}
		
		/**
		 * No-op hooks; a subclass overrides only the outcomes it needs.
		 */
		public  void onCartDataLoaded()
		{
			
		}
		
		public  void onCartDataLoadError(String errorMsg)
		{
		}

		public   void onAddToCart()
		{
			
		}
		
		public void onAddToCartError(String errorMsg)
		{
		

		}

		public   void onRemove()
		{
			
		}
		
		public void onRemoveError(String errorMsg)
		{
		

		}


		public   void onMotify()
		{
			
		}
		
		public void onMotifyError(String errorMsg)
		{
	

		}
		public void onNetError(String errorMsg)
		{
			
		}

	}
	
	public static interface ICartOperationData
	{
		public CartData getCartData();
	}
	
	/**
	 * True only when op implements ICartOperationData and its getCartData is non-null; a null op
	 * or any other operation data gives false.
	 */
	public static boolean hasData(IOperationData op)
	{
		if(op==null)
		{
			return false;
		}
		if(op instanceof ICartOperationData)
		{
			ICartOperationData o=(ICartOperationData)op;
			return o.getCartData()!=null;
		}
		return false;
	}
	
	/**
	 * Returns null for a null op or one not implementing ICartOperationData, so callers either
	 * test hasData first or check the result.
	 */
	public static CartData getData(IOperationData op)
	{
		if(op==null)
		{
			return null;
		}
		if(op instanceof ICartOperationData)
		{
			ICartOperationData o=(ICartOperationData)op;
			return o.getCartData();
		}
		return null;
	}
}
