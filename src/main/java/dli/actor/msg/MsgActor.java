/*
 * Routes message requests to handlers by action type; each handler builds JSON arguments, sends a
 * DrupalApiRequest through the operation data, and its callback writes the results or errors into
 * the message wall or the official message data. execute must run first, because it stores op and
 * msgWall (and, for type 5, officialMsg), which every handler and callback uses afterwards. Paged
 * loads read and write the shared pageNo field and the page numbers kept in the wall data. The two
 * sign calls store msgID and uid in fields so that their callbacks can find the signed feed item.
 */
package dli.actor.msg;

import android.content.Context;
import android.os.Environment;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.DownloadListRequest;
import dli.actor.net.UrlDownloadRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.DownloadList;
import dli.model.MsgWallData;
import dli.model.OfficialMsgData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only MsgRequest; canDo rejects every other request type.
 */
public class MsgActor
	extends Actor
{

	/**
	 * Used in timeout callbacks to look up the localized timeout strings.
	 */
	private Context context;

	/**
	 * pageNo below is one field shared by the message list, the filtered list and the official
	 * list; each list keeps its own page copy, the official one in officialPageNo.
	 */
	private MsgWallData msgWall;
	/**
	 * Set only by action type 5, so loadOfficialMsg and its callbacks expect a type 5 request to
	 * have run through execute.
	 */
	private OfficialMsgData officialMsg;
	/**
	 * Replaced on every execute call; each handler later calls executeAction on it to send
	 * requests, download tasks and trash clears.
	 */
	private IOperationData op;
	/**
	 * Created on the first book download and reused afterwards, so the folder path is worked out
	 * only once.
	 */
	private File dir;

	private int pageNo;

	/**
	 * Last page number the server returned for the official list; a load without reset continues
	 * from here.
	 */
	private int officialPageNo;

	/**
	 * msgID and uid are written just before a sign request is sent and read in its callback, so
	 * the callback uses the values from the latest sign call.
	 */
	private int msgID;
	private int uid;

	public MsgActor(Context context)
	{
		this.context = context;
	}

	/**
	 * Only action types 0 and 1 return their loader's result. Every other type, including an
	 * unknown type or operation data without a message wall, ends at return false.
	 */
	@Override
	public boolean execute(IActionRequest req, IOperationData data)
	{
		this.op = data;

		if (op instanceof MsgWallData.IMsgWallOperationData)
		{
			this.msgWall = ((MsgWallData.IMsgWallOperationData) op).getMsgWallData();

			switch (req.getActionType())
			{
				case 0:
					// load msg list
					return this.loadMsgList((MsgRequest) req);

				case 1:
					// load filtered msg list
					return this.loadFilterList((MsgRequest) req);

				case 2:
					// load msg details
					this.loadMsgDetail((MsgRequest) req);
					break;

				case 3:
					// download homework book
					this.loadMsgBook((MsgRequest) req);
					break;

				case 4:
					// sign homework
					this.signHomeWork((MsgRequest) req);
					break;

				case 5:
					// load official (broadcast) msg list
					this.officialMsg = OfficialMsgData.getData(op);
					this.loadOfficialMsg((MsgRequest) req);
					break;

				case 6:
					this.parentShareAdd((MsgRequest) req);
					break;

				case 7:
					this.parentShareLoadContent((MsgRequest) req);
					break;

				case 8:
					this.signMessage((MsgRequest) req);
					break;
			}
		}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest req)
	{
		// The action type is not checked here, so execute is the place that ignores unknown types.
		return req instanceof MsgRequest;
	}

	/**
	 * Either starts over at page 0 or asks for the page after the one stored in msgWall. Each path
	 * through the listener calls actionComolete, so the request is completed on success, on a null
	 * list, on parse errors, on server errors and on timeout.
	 */
	private boolean loadMsgList(MsgRequest req)
	{
		// listening for call back
		ApiPagerListener listener = new ApiPagerListener(req)
		{
			@Override
			public void onTimeout()
			{
				msgWall.msgListError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}

			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					try
					{
						JSONArray data = result.getJsonArray();
						if (data != null)
						{
							// we update current page no.
							pageNo = result.getPageNo();
							msgWall.setPageNo(pageNo);
							// and data is fused into our list
							msgWall.msgListPager(data, pageNo + 1, result.getPageMax());
							actionComolete(getRequest());
						} else
						{
							msgWall.msgListError("null list");
							actionComolete(getRequest());
						}

					} catch (JSONException e)
					{
						msgWall.msgListError(e.getMessage());
						actionComolete(getRequest());
					}
				} else
				{
					// A failure with no data is reported as a list error, and a failure that
					// carries data is reported as a network error.
					if (result.getData() == null)
					{
						msgWall.msgListError(result.getMessages());
					}
					else if (result.getData() != null)
					{
						msgWall.netError(result.getMessages());
					}
					actionComolete(getRequest());
				}
			}

		};

		// On reset, the cached files under oral/mepub are cleared and the list is dropped before
		// page 0 is requested.
		if (req.isReset())
		{
			// time to clean up old remote data (raw)
			op.executeAction(new TrashClearRequest(1, "oral/mepub"));
			msgWall.setMsgList(null);
			// first page
			pageNo = 0;
		} else
		{
			pageNo = msgWall.getPageNo();
			pageNo++;
		}
		// send request to http
		return pagerMsgList(listener, pageNo);

	}

	/**
	 * Load msg list by page.
	 *
	 * @param lis
	 * @param curPageNo
	 * @return
	 */
	private boolean pagerMsgList(final ApiPagerListener lis, final int curPageNo)
	{
		// Shared by the normal list and the filtered list. Both send to card/feed; the request's
		// optional fields decide which filter keys are added.
		MsgRequest req = (MsgRequest) lis.getRequest();
		boolean result = true;
		// When there is no request, the method completes it right away and returns false without
		// sending anything.
		if (req == null)
		{
			result = false;
			// no request, quit
			actionComolete(lis.getRequest());
		} else
		{
			int type = req.getActionType();
			// create argument for Paging list
			final JSONObject args = new JSONObject();
			try
			{
				//add value
				if (req.getNotify())
					args.put("notify",req.getNotify());
				if (req.getDate()!=0)
					args.put("date",req.getDate());
				// The type array is checked by its first element. For example, [2] is sent under
				// "situation", and [7] is sent whole under "type".
				if(req.getType()!=null)
					if (req.getType().getInt(0)==1||req.getType().getInt(0)==2||req.getType().getInt(0)==3)
						args.put("situation",req.getType());
					else
						args.put("type",req.getType());
				if (req.getGroupID()!=0)
					args.put("gid",req.getGroupID());
				if (req.getReplyState()!=null)
					args.put("reply_state",req.getReplyState());
				// Maps the homework filter onto server keys: "1" becomes reply_state "0", "2"
				// becomes "3", "3" becomes "4" with signed 0, and "4" becomes "4" with signed 1.
				// Any other value adds nothing, and a value set here replaces a reply_state put
				// above.
				if(req.getHomeworkState()!=null) {
					if ("1".equals(req.getHomeworkState()))
						args.put("reply_state", "0");
					else if("2".equals(req.getHomeworkState()))
						args.put("reply_state", "3");
					else if("3".equals(req.getHomeworkState())){
						args.put("reply_state", "4");
						args.put("signed", 0);
					}
					else if("4".equals(req.getHomeworkState())){
						args.put("reply_state", "4");
						args.put("signed", 1);
					}
				}
				// A uid list takes precedence, and the single uid is sent only when there is no
				// list and it is positive.
				if (req.getUIDs() != null)
					args.put("uid",req.getUIDs());
				else if(req.getUid() > 0)
					args.put("uid",req.getUid());

			} catch (JSONException e)
			{
				// A JSONException ends filling at that key and reports to the list that matches
				// the action type. The request is still sent afterwards with whatever keys were
				// already added.
				if (type == 0)
					msgWall.msgListError(e.getMessage());
				else
					msgWall.filterListError(e.getMessage());
			}
			RTILog.t("MsgActor_Filter_args", args.toString());
			// create api-url - msg list
			DrupalApiRequest api = new DrupalApiRequest("card/feed", args);

			// With noPage set, no pager is attached and curPageNo goes unused; otherwise pages
			// hold 10 items each.
			if(!req.noPage()) api.setPager(10, curPageNo);

			// setting for callback
			api.setApiListener(lis);
			op.executeAction(api);
		}
		return result;
	}

	/**
	 * Works like loadMsgList but uses the filter page number, filter list and filter error channel
	 * in msgWall.
	 */
	private boolean loadFilterList(MsgRequest req)
	{
		ApiPagerListener listener = new ApiPagerListener(req)
		{
			@Override
			public void onTimeout()
			{
				msgWall.filterListError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}

			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					try
					{
						JSONArray data = result.getJsonArray();
						if (data != null)
						{
							// add then add data to list and update page counter
							pageNo = result.getPageNo();
							msgWall.setFilterPageNo(pageNo);
							msgWall.filterListPager(data, pageNo + 1, result.getPageMax());
							actionComolete(getRequest());
						} else
						{
							msgWall.filterListError("null list");
							actionComolete(getRequest());

						}
					} catch (JSONException e)
					{
						msgWall.filterListError(e.getMessage());
						actionComolete(getRequest());
					}
				} else
				{
					if (result.getData() == null)
					{
						msgWall.filterListError(result.getMessages());
					} else if (result.getData() != null)
					{
						msgWall.netError(result.getMessages());
					}
					actionComolete(getRequest());
				}
			}

		};
		if (req.isReset())
		{
			//time to clean up old remote data (raw)
			op.executeAction(new TrashClearRequest(1, "oral/mepub"));
			msgWall.setFilterList(null);
			pageNo = 0;
		} else
		{
			pageNo = msgWall.getFilterPageNo();
			pageNo++;
		}
		return pagerMsgList(listener, pageNo);
	}

	/**
	 * Load data of a MsgItem.
	 *
	 * @param req
	 */
	private void loadMsgDetail(MsgRequest req)
	{
		// Message ids must be positive. On success the fetched object is passed to setMsgData.
		// This path never calls actionComolete.
		if (req.getMid() > 0)
		{
			try
			{
				final DrupalApiRequest api = new DrupalApiRequest("message/content/get",
						new JSONObject().put("id", req.getMid()));
				api.setApiListener(new DrupalApiRequest.ApiListener()
				{

					@Override
					public void onTimeout()
					{
						msgWall.msgError(context.getString(R.string.timeout_try_again));
					}

					@Override
					public void onResult(DrupalApiResult result)
					{
						if (result.isSuccess())
						{
							try
							{
								// An empty success result is skipped silently, and a JSONException
								// is only printed.
								if (result.getJsonObject() != null)
									msgWall.setMsgData(result.getJsonObject());


							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						} else
						{
							msgWall.msgError(result.getMessages());
						}
					}

				});
				op.executeAction(api);
			} catch (JSONException e1)
			{
				msgWall.msgError(e1.getMessage());
			}
		} else
		{
			msgWall.msgError("out of message index");
		}
	}

	/**
	 * Download the book of a message's homework, if not present yet.
	 *
	 * @param req
	 */
	private void loadMsgBook(MsgRequest req)
	{

		// 1st we load out data
		JSONObject msg = msgWall.getMsgDataById(req.getMid());
		// The book is looked up in the message data already loaded in msgWall, so the message must
		// be in the wall before this runs.
		if (msg != null)
		{
			JSONObject homework = msg.optJSONObject("homework");
			if (homework != null)
			{
				// 1st get id from book
				String id = homework.optString("book_id");
				// 2nd fix out file location
				if (dir == null)
					dir = new File(Environment.getExternalStorageDirectory(), "oral/mepub");

				// The mkdirs check only runs when the folder is missing, so an existing folder
				// goes straight to the file check.
				if (!dir.exists() && !dir.mkdirs())
				{
					msgWall.msgError("can't create book download folder");
				} else
				{
					File file = new File(dir, id);

					// book_id comes from server data and is used as a file name, so the resolved
					// path must stay inside the download folder before anything is written.
					if (!isInsideDir(dir, file))
					{
						msgWall.msgError("invalid book id");
					}
					else if (file.exists() == false)
					{
						try
						{
							URL downloadUrl=new URL(homework.optString("bookUrl"));
							// With a download list present, the file becomes a tracked task whose
							// id is then requested. Without one, a plain URL download is requested
							// directly.
							if (DownloadList.hasData(op))
							{
								DownloadList download = DownloadList.getData(op);
								int id2 = download.newTask(context,downloadUrl, file);
								op.executeAction(new DownloadListRequest(id2));
							}
							else
							{
								op.executeAction(new UrlDownloadRequest(
										downloadUrl,file));
							}
						} catch (MalformedURLException e)
						{
							this.msgWall.msgError(e.getLocalizedMessage());
						}
					}
					// data been downloaded, we take no need to action more
				}
			} else
			{
				msgWall.msgError("homework not found");
			}
		} else
		{
			msgWall.msgError("message not found");
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first; any IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a sibling folder does not count as inside. For
			// example, with base /a/b, the file /a/bc/x starts with "/a/b" but not with "/a/b/",
			// so it is outside.
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Sign homework.
	 *
	 * @param req
	 */
	private void signHomeWork(MsgRequest req)
	{
		// The guard checks getUid, while the uid that is sent and used for the lookup is
		// getAssignUid. That uid is only added to the request when it is positive.
		if (req.getMid() > 0 && req.getUid() > 0)
		{
			msgID = req.getMid();
			uid = req.getAssignUid();
			// 1st we create api-request
			try
			{
				final JSONObject data = new JSONObject();
				data.put("mid", msgID);
				if (uid > 0)
					data.put("uid", uid);
				data.put("isParent", req.isParent());
				RTILog.e("sign_args", data.toString());
				// message-sign api is addressed by "card/sign"
				final DrupalApiRequest api = new DrupalApiRequest("card/sign", data);
				api.setApiListener(new DrupalApiRequest.ApiListener()
				{

					@Override
					public void onResult(DrupalApiResult result)
					{
						if (result.isSuccess())
						{
							try
							{
								// server side is OK, we set local data as well
								JSONObject feed = msgWall.getMsgDataByMidAndUid(msgID, uid);
								if (feed != null)
								{
									// The feed's "data" object is changed in place to mark it
									// signed, then passed back to setMsgData so the wall updates
									// the item.
									feed.optJSONObject("data").put("signed", 1);
									msgWall.setMsgData(feed);// notify wall that this item need update
								}

								// pass extra data from the server to the wall
								if (result.getExtra() != null)
								{
									msgWall.hasExtra(result.getExtra());
								}
							} catch (JSONException e)
							{
								msgWall.msgError(e.getMessage());// error on inner exception
							}
						} else
						{
							msgWall.msgError(result.getMessages());// error from server
						}
					}

					@Override
					public void onTimeout()
					{
						msgWall.msgError(context.getString(R.string.timeout_try_again));
					}
				});

				// execute http
				op.executeAction(api);
			} catch (JSONException e)
			{
				msgWall.msgError(e.getMessage());
			}
		} else
		{
			msgWall.msgError("out of message index");
		}
	}

	/**
	 * Starts at page 0 after clearing the list on reset, or continues from officialPageNo. execute
	 * discards the returned flag.
	 */
	private boolean loadOfficialMsg(final MsgRequest req)
	{
		ApiPagerListener listener = new ApiPagerListener(req)
		{
			@Override
			public void onTimeout()
			{
				officialMsg.officialMsgError(context.getString(R.string.timeout_refresh));
				actionComolete(getRequest());
			}

			@Override
			public void onResult(DrupalApiResult result)
			{
				if (result.isSuccess())
				{
					try
					{
						JSONArray data = result.getJsonArray();
						if (data != null)
						{
							// The official page is kept in its own field as well, so list loads
							// that overwrite pageNo do not move the official paging.
							pageNo = result.getPageNo();
							officialPageNo = pageNo;
							officialMsg.msgListPager(data, pageNo + 1, result.getPageMax());
							actionComolete(getRequest());
						} else
						{
							officialMsg.officialMsgError("null list");
							actionComolete(getRequest());
						}

					} catch (JSONException e)
					{
						officialMsg.officialMsgError(e.getMessage());
						actionComolete(getRequest());
					}
				} else
				{
					officialMsg.officialMsgError(result.getMessages());
					actionComolete(getRequest());
				}
			}

		};

		if (req.isReset())
		{
			// clean up memory data
			officialMsg.setList(null);
			pageNo = 0;
		} else
		{
			// No reset continues from the last official page, plus one.
			pageNo = officialPageNo;
			pageNo++;
		}
		// send request to http
		return pagerOfficialMsg(listener, pageNo);

	}

	/**
	 * Load official msg list by page.
	 *
	 * @param lis
	 * @param curPageNo
	 * @return
	 */
	private boolean pagerOfficialMsg(final ApiPagerListener lis, final int curPageNo)
	{
		// Works like pagerMsgList, but it always sends the group id with broadcast 1 and always
		// uses 10-item pages.
		MsgRequest req = (MsgRequest) lis.getRequest();
		boolean h = true;
		if (req == null)
		{
			h = false;
			// no request, quit
			actionComolete(lis.getRequest());
		}
		else
		{
			// create argument for Paging list
			JSONObject args = null;
			try
			{
				args = new JSONObject();
				args.put("gid",req.getGroupID());
				args.put("broadcast", 1);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// create api-url
			DrupalApiRequest api = new DrupalApiRequest("msg_card/card_list/get_card_list/search", args);

			api.setPager(10, curPageNo);

			// setting for callback
			api.setApiListener(lis);
			op.executeAction(api);
		}
		return h;
	}

	/**
	 * Parent share add
	 * @param req
	 */
	private void parentShareAdd(MsgRequest req)
	{
		try
		{
			final DrupalApiRequest api;
			final JSONObject data = new JSONObject();
			data.put("gid", req.getGroupID());
			data.put("content",req.getContent());
			data.put("parent_share_id",req.getParentShareId());
			if(req.getAssignUid() > 0)
				data.put("uid", req.getAssignUid());
			RTILog.e("parentSgareAdd", data.toString());
			api = new DrupalApiRequest("parent_share/add", data);
			api.setApiListener(new DrupalApiRequest.ApiListener()
			{
				@Override
				public void onResult(DrupalApiResult result)
				{
					if (result.isSuccess())
					{
						msgWall.msgParentShareAdd();
					}
					else
					{
						msgWall.msgError(result.getMessages());
					}
				}

				@Override
				public void onTimeout()
				{
					msgWall.msgError(context.getString(R.string.timeout_try_again));
				}
			});
			op.executeAction(api);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Load Status-Processing Parent Share
	 * @param req
	 */
	private void parentShareLoadContent(MsgRequest req)
	{
		try
		{
			final DrupalApiRequest api;
			final JSONObject data = new JSONObject();
			data.put("gid", req.getGroupID());
			if(req.getAssignUid() > 0)
				data.put("uid", req.getAssignUid());
			RTILog.e("parentShareLoad", data.toString());
			api = new DrupalApiRequest("parent_share/load_content", data);
			api.setApiListener(new DrupalApiRequest.ApiListener()
			{
				@Override
				public void onResult(DrupalApiResult result)
				{
					if (result.isSuccess())
					{
						try
						{
							JSONObject jsonObject = result.getJsonObject();
							msgWall.msgParentShareLoadContent(jsonObject.optString("task"),
									jsonObject.optBoolean("isFull"),jsonObject.optString("total"),
									jsonObject.optInt("status"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						msgWall.msgError(result.getMessages());
					}
				}

				@Override
				public void onTimeout()
				{
					msgWall.msgError(context.getString(R.string.timeout_try_again));
				}
			});
			op.executeAction(api);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The same card/sign call as signHomeWork, but only the message id must be positive. On
	 * success it also resets "modify" to 0 on the local feed item.
	 */
	private void signMessage(MsgRequest req)
	{
		if (req.getMid() > 0)
		{
			msgID = req.getMid();
			uid = req.getAssignUid();
			// 1st we create api-request
			try
			{
				final JSONObject data = new JSONObject();
				data.put("mid", msgID);
				if (uid > 0)
					data.put("uid", uid);
				data.put("isParent", req.isParent());
				RTILog.e("sign_args", data.toString());
				// message-sign api is addressed by "card/sign"
				final DrupalApiRequest api = new DrupalApiRequest("card/sign", data);
				api.setApiListener(new DrupalApiRequest.ApiListener()
				{

					@Override
					public void onResult(DrupalApiResult result)
					{
						if (result.isSuccess())
						{
							try
							{
								// server side is OK, we set local data as well
								JSONObject feed = msgWall.getMsgDataByMidAndUid(msgID, uid);
								if (feed != null)
								{
									feed.optJSONObject("data").put("signed", 1);
									feed.optJSONObject("data").put("modify", 0);
									msgWall.setMsgData(feed);// notify wall that this item need update
								}
								// pass extra data from the server to the wall
								if (result.getExtra() != null)
								{
									msgWall.hasExtra(result.getExtra());
								}
							} catch (JSONException e)
							{
								msgWall.msgError(e.getMessage());// error on inner exception
							}
						} else
						{
							msgWall.msgError(result.getMessages());// error from server
						}
					}

					@Override
					public void onTimeout()
					{
						msgWall.msgError(context.getString(R.string.timeout_try_again));
					}
				});

				// execute http
				op.executeAction(api);
			} catch (JSONException e)
			{
				msgWall.msgError(e.getMessage());
			}
		} else
		{
			msgWall.msgError("out of message index");
		}
	}
}
