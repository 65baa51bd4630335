/*
 * Loads the paged suck post list and suck comment list, loads the suck reasons logged on one post
 * or comment, and cancels a suck, reporting results to the SuckData held by the operation data.
 * execute acts only for operation data implementing ISuckOperationData and dispatches by
 * SuckRequest action type. The two reason types share one loader and the two cancel types share
 * one canceller. Page numbers are kept in SuckData, copied into the postPage and commentPage
 * fields before each list request and written back when a page loads. Each method queues a
 * DrupalApiRequest on op, and its listener later reports success, server or network errors, or
 * timeouts.
 */
package dli.actor.suck;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.SuckData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuckActor extends Actor
{
	// Application context
	private Context context;
	private IOperationData op;
	private SuckData suckData;
	/**
	 * Page index of the most recent post-list request; the listener reads this field when the
	 * response arrives, not the value held when the request was sent.
	 */
	private int postPage;
	/**
	 * Same role as postPage for the comment list, kept separate so the two lists page
	 * independently.
	 */
	private int commentPage;
	
	public SuckActor(Context context)
	{
		this.context = context;
	}
	
	@Override
	public boolean execute(IActionRequest request,
			IOperationData actionOperationData)
	{
		op = actionOperationData;
		if (op instanceof SuckData.ISuckOperationData)
		{
			suckData = ((SuckData.ISuckOperationData) op).getSuckData();
			switch (request.getActionType())
			{
				case SuckRequest.ACTION_LOAD_SUCK_POST_LIST:
					loadPostList((SuckRequest) request);
					break;
				case SuckRequest.ACTION_LOAD_SUCK_COMMENT_LIST:
					loadCommentList((SuckRequest) request);
					break;
				case SuckRequest.ACTION_LOAD_POST_SUCK_REASON:
					loadSuckReasonList((SuckRequest) request);
					break;
				case SuckRequest.ACTION_LOAD_COMMENT_SUCK_REASON:
					loadSuckReasonList((SuckRequest) request);
					break;
				case SuckRequest.ACTION_CANCEL_POST_SUCK:
					cancelSuckReason((SuckRequest) request);
					break;
				case SuckRequest.ACTION_CANCEL_COMMENT_SUCK:
					cancelSuckReason((SuckRequest) request);
					break;
				default:
					break;
			}
		}
		
		// Always false, including for unhandled types and for operation data without SuckData.
		return false;
	}
	
	@Override
	public boolean canDo(IActionRequest request)
	{
		return request instanceof SuckRequest;
	}
	
	/**
	 * Load post list
	 * 
	 * @param request
	 * @return
	 */
	private boolean loadPostList(final SuckRequest request)
	{
		ApiPagerListener pager = new ApiPagerListener(request)
		{
			
			@Override
			public void onTimeout()
			{
				suckData.onError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}
			
			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					// Stores the page just loaded and passes the next one; a response for page 3
					// records 3 and hands 4 to postListPager along with the server's page maximum.
					suckData.setPostPage(postPage);
					try
					{
						suckData.postListPager(result.getJsonArray(),
								postPage + 1,
								result.getPageMax());
					}
					catch (Exception e)
					{
						// Any exception during paging, not only a parse failure, is reported as
						// JSON Error.
						suckData.onError("JSON Error");
					}
				}
				else
				{
					if (result.getData() == null)
					{
						suckData.onError(result.getMessages());
					}
					else if (result.getData() != null)
					{
						suckData.onNetError(result.getMessages());
					}
				}
			}
		};
		
		// A reset clears cached oral/mepub data, empties the post list and restarts at page 0;
		// otherwise the page after the stored one is requested, so a stored page of 2 requests
		// page 3.
		if (request.isReset())
		{
			// Delete all data
			op.executeAction(new TrashClearRequest(
					1, "oral/mepub"));
			suckData.setPostList(null);
			postPage = 0;
		}
		else
		{
			postPage = suckData.getPostPage();
			postPage++;
		}
		
		return pagerSuckPostList(pager, postPage);
	}
	
	/**
	 * Load Suck Post List
	 * 
	 * @param pager
	 * @param page
	 * @return
	 */
	private boolean pagerSuckPostList(ApiPagerListener pager, int page)
	{
		// A listener built without a request completes the action and returns false without a
		// network call.
		SuckRequest request = (SuckRequest) pager.getRequest();
		if (null == request)
		{
			actionComolete(pager.getRequest());
			return false;
		}
		else
		{
			JSONObject args = new JSONObject();
			try
			{
				if (request.getGid() > 0)
				{
					args.put("gid", request.getGid());
				}
				// gid is sent only when positive; no_ad, sucks and status are fixed filters for
				// the post feed.
				args.put("no_ad", 1);
				args.put("sucks", 1);
				args.put("status", 1);
			}
			catch (Exception e)
			{
				// A failed put is only printed, and the request is still sent with whatever
				// arguments were set.
				e.printStackTrace();
			}
			
			DrupalApiRequest dataRequest = new DrupalApiRequest(
					"card/feed", args);
			dataRequest.setApiListener(pager);
			// Ten items per page at the computed page index.
			dataRequest.setPager(10, page);
			op.executeAction(dataRequest);
			return true;
		}
	}
	
	/**
	 * Load comment list
	 * 
	 * @param request
	 * @return
	 */
	private boolean loadCommentList(final SuckRequest request)
	{
		ApiPagerListener pager = new ApiPagerListener(request)
		{
			
			@Override
			public void onTimeout()
			{
				suckData.onError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}
			
			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					// Stores the comment page with setCommentPage, kept apart from the post
					// list's page.
					suckData.setCommentPage(commentPage);
					try
					{
						suckData.commentListPager(result.getJsonArray(),
								commentPage + 1,
								result.getPageMax());
					}
					catch (Exception e)
					{
						suckData.onError("JSON Error");
					}
				}
				else
				{
					if (result.getData() == null)
					{
						suckData.onError(result.getMessages());
					}
					else if (result.getData() != null)
					{
						suckData.onNetError(result.getMessages());
					}
				}
			}
		};
		
		// A reset clears the same cached oral/mepub data as the post list but empties only the
		// comment list.
		if (request.isReset())
		{
			// Delete all data
			op.executeAction(new TrashClearRequest(
					1, "oral/mepub"));
			suckData.setCommentList(null);
			commentPage = 0;
		}
		else
		{
			commentPage = suckData.getCommentPage();
			commentPage++;
		}
		
		return pagerSuckCommentList(pager, commentPage);
	}
	
	/**
	 * Pager comment list
	 * 
	 * @param pager
	 * @param page
	 * @return
	 */
	private boolean pagerSuckCommentList(ApiPagerListener pager, int page)
	{
		SuckRequest request = (SuckRequest) pager.getRequest();
		if (null == request)
		{
			actionComolete(pager.getRequest());
			return false;
		}
		else
		{
			JSONObject args = new JSONObject();
			try
			{
				if (request.getGid() > 0)
				{
					args.put("gid", request.getGid());
				}
				// The comment feed sends only gid and status, without the no_ad and sucks filters
				// of the post feed.
				args.put("status", 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			DrupalApiRequest dataRequest = new DrupalApiRequest(
					"card/comment/sucks_feed", args);
			dataRequest.setApiListener(pager);
			dataRequest.setPager(10, page);
			op.executeAction(dataRequest);
			return true;
		}
	}
	
	/**
	 * Load Suck Reason List
	 * 
	 * @param request
	 */
	private void loadSuckReasonList(final SuckRequest request)
	{
		JSONObject args = new JSONObject();
		final int actionType = request.getActionType();
		
		try
		{
			// Post and comment
			if (actionType == SuckRequest.ACTION_LOAD_POST_SUCK_REASON
					&& request.getMid() > 0)
			{
				// mid is added only for the post reason type and cm_id only for the comment reason
				// type, each only when positive; otherwise only action_id is sent.
				args.put("mid", request.getMid());
			}
			
			if (actionType == SuckRequest.ACTION_LOAD_COMMENT_SUCK_REASON
					&& request.getCmid() > 0)
			{
				args.put("cm_id", request.getCmid());
			}
			
			// Suck id 10
			args.put("action_id", 10);
		}
		catch (Exception e1)
		{
		}
		
		String path;
		// Any type other than the post reason type uses the comment log path.
		if (request.getActionType() == SuckRequest.ACTION_LOAD_POST_SUCK_REASON)
		{
			path = "card/log";
		}
		else
		{
			path = "card/comment/log";
		}
		
		DrupalApiRequest dataRequest = new DrupalApiRequest(path, args);
		// A single page of up to 100 entries from page 0; no further pages are requested.
		dataRequest.setPager(100, 0);
		dataRequest.setApiListener(new DrupalApiRequest.ApiListener()
		{
			
			@Override
			public void onTimeout()
			{
				suckData.onError(context.getString(R.string.timeout_refresh));
				actionComolete(request);
			}
			
			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					try
					{
						// The body is first read as an array; if that throws, the fallback below
						// gathers the values of an object body in the order keys() returns them.
						suckData.setReasonList(result.getJsonArray());
					}
					catch (Exception e)
					{
						// Fall back to an object keyed by id
						try
						{
							JSONObject obj = result.getJsonObject();
							Iterator<String> keys = obj.keys();
							JSONArray array = new JSONArray();
							while (keys.hasNext())
							{
								array.put(obj.optJSONObject(keys.next()));
							}
							suckData.setReasonList(array);
						}
						catch (Exception e2)
						{
							// If the object fallback also fails, JSON Error is reported.
							suckData.onError("JSON Error");
						}
						e.printStackTrace();
					}
				}
				else
				{
					if (result.getData() == null)
					{
						suckData.onError(result.getMessages());
					}
					else if (result.getData() != null)
					{
						suckData.onNetError(result.getMessages());
					}
				}
			}
		});
		op.executeAction(dataRequest);
		return;
	}
	
	/**
	 * Cancel suck reason
	 * 
	 * @param request
	 */
	private void cancelSuckReason(final SuckRequest request)
	{
		JSONObject args = new JSONObject();
		final int actionType = request.getActionType();
		
		try
		{
			// Post and comment
			if (actionType == SuckRequest.ACTION_CANCEL_POST_SUCK
					&& request.getMid() > 0)
			{
				// Same id rule as the reason loader, but no action_id is sent.
				args.put("mid", request.getMid());
			}
			
			if (actionType == SuckRequest.ACTION_CANCEL_COMMENT_SUCK
					&& request.getCmid() > 0)
			{
				args.put("cm_id", request.getCmid());
			}
			
		}
		catch (Exception e1)
		{
		}
		
		String path;
		if (request.getActionType() == SuckRequest.ACTION_CANCEL_POST_SUCK)
		{
			path = "card/sucks_cancel";
		}
		else
		{
			path = "card/comment/sucks_cancel";
		}
		
		DrupalApiRequest dataRequest = new DrupalApiRequest(path, args);
		// Uses the same 100-entry pager settings as the reason loader.
		dataRequest.setPager(100, 0);
		dataRequest.setApiListener(new DrupalApiRequest.ApiListener()
		{
			
			@Override
			public void onTimeout()
			{
				suckData.onError(context.getString(R.string.timeout_refresh));
				actionComolete(request);
			}
			
			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					try
					{
						// The cancelled id comes from the request, not the response, and goes to
						// the callback that matches the action type.
						if (actionType == SuckRequest.ACTION_CANCEL_POST_SUCK
								&& request.getMid() > 0)
						{
							suckData.onPostReasonCancel(request.getMid());
						}
						
						if (actionType == SuckRequest.ACTION_CANCEL_COMMENT_SUCK
								&& request.getCmid() > 0)
						{
							suckData.onCommentReasonCancel(request.getCmid());
						}
						
					}
					catch (Exception e)
					{
						// An exception from either SuckData callback is reported as JSON Error.
						suckData.onError("JSON Error");
					}
				}
				else
				{
					if (result.getData() == null)
					{
						suckData.onError(result.getMessages());
					}
					else if (result.getData() != null)
					{
						suckData.onNetError(result.getMessages());
					}
				}
			}
		});
		op.executeAction(dataRequest);
		return;
	}
	
}
