/*
 * Loads a questionnaire and submits its answers through Drupal API requests, reporting each
 * outcome to the QuestionnaireData taken from the operation data. execute acts only when the
 * operation data implements IQuestionnaireOperationDate. It stores that data and its questionnaire
 * data in fields that the asynchronous listeners read later. Both requests need a positive
 * questionnaire id and add uid only for a positive assigned uid. Results arrive through onResult
 * or onTimeout; a failed result whose data is null is treated differently from one that carries
 * data.
 */
package dli.actor.questionnaire;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.log.RTILog;
import dli.mepub.controller.R;
import dli.model.QuestionnaireData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuestionnaireActor
 * 
 */
public class QuestionnaireActor extends Actor
{
	// Application context
	private Context context;
	// op
    private IOperationData op;
	// questionnaireData
    private QuestionnaireData questionnaireData;
	
	public QuestionnaireActor(Context context)
	{
		this.context = context;
	}
	
	@Override
	public boolean execute(IActionRequest request,
			IOperationData actionOperationData)
	{
		op = actionOperationData;
		if(op instanceof QuestionnaireData.IQuestionnaireOperationDate){
			questionnaireData = ((QuestionnaireData.IQuestionnaireOperationDate)op).getQuestionnaireData();
    		switch (request.getActionType()) {
    			case QuestionnaireRequest.ACTION_QUESTIONNAIRE_LOAD:
    				// Returns what the handler returns, which is false for both types.
    				return loadQuestionnaire((QuestionnaireRequest) request);
    			case QuestionnaireRequest.ACTION_ANS_SEND:
    				return sendAns((QuestionnaireRequest) request);
    			default:
    				break;
    		}
    	}
		return false;
	}

	@Override
	public boolean canDo(IActionRequest request)
	{
		return request instanceof QuestionnaireRequest;
	}
	
	/**
	 * Load Questionnaire
	 * 
	 * @param request
	 * @return
	 */
	private boolean loadQuestionnaire(final QuestionnaireRequest request){
		// An id of zero or below is rejected with an error and no network call.
		if (request.getQuestionnaireID() > 0)
		{
			try
			{
				JSONObject args = new JSONObject();
				args.put("qid", request.getQuestionnaireID());
				args.put("status", request.getQuestionnaireStatus());
				
				// The two-argument constructor leaves the assigned uid at 0, so such requests
				// carry no uid.
				if(request.getAssignUid() > 0){
					args.put("uid", request.getAssignUid());
				}
				
				RTILog.e("args_ques", args.toString());
				
				DrupalApiRequest dataRequest = new DrupalApiRequest(
						"questionnaire/load_content", args);
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener()
				{
					@Override
					public void onTimeout()
					{
						questionnaireData.questionnaireError(context
								.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result)
					{
						if (result.isSuccess())
						{
							try
							{
								// A success with no object body updates nothing, and a
								// JSONException is only printed, so no callback reaches
								// QuestionnaireData in either case.
								if (result.getJsonObject() != null)
								{
									questionnaireData.setQuestionnaireDate(result.getJsonObject());
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// A failure with null data is a questionnaire error; one that carries
							// data goes to netError.
							if (result.getData() == null)
							{
								questionnaireData.questionnaireError(result
										.getMessages());
							}
							else if (result.getData() != null)
							{
								questionnaireData.netError(result
										.getMessages());
							}
						}
					}
				});
				op.executeAction(dataRequest);
			}
			catch (JSONException e)
			{
				// Errors while building the arguments are reported through the same callback as a
				// failed load.
				questionnaireData.questionnaireError(e.getMessage());
			}
		}
		else
		{
			questionnaireData.questionnaireError( "out of questionnaire index");
		}
		
		return false;
	}
	
	/**
	 * Send answers
	 * 
	 * @param request
	 * @return
	 */
	private boolean sendAns(final QuestionnaireRequest request){
		if(request.getQuestionnaireID() > 0){
			try
			{
				JSONObject args = new JSONObject();
				args.put("qid", request.getQuestionnaireID());
				// The answers object is sent whole under the questions key.
				args.put("questions", request.getQuestions());
				
				if(request.getAssignUid() > 0){
					args.put("uid", request.getAssignUid());
				}
				
				RTILog.e("args_sendAns", args.toString());
				
				DrupalApiRequest dataRequest = new DrupalApiRequest(
						"questionnaire/fill", args);
				dataRequest.setApiListener(new DrupalApiRequest.ApiListener()
				{
					@Override
					public void onTimeout()
					{
						questionnaireData.questionnaireError(context
								.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result)
					{
						if (result.isSuccess())
						{
							// A success that carries extra data goes to hasExtra instead of
							// reporting Success.
							if(result.getExtra() != null){
								questionnaireData.hasExtra(result.getExtra());
							}else{
								questionnaireData.sendAnsIsSuccess("Success");
							}
							
						}
						else
						{
							// Unlike loading, failures without data and local errors go to
							// sendAnsIsSuccess with the message text, so that callback also
							// receives failures.
							if (result.getData() == null)
							{
								questionnaireData.sendAnsIsSuccess(result
										.getMessages());
							}
							else if (result.getData() != null)
							{
								questionnaireData.netError(result
										.getMessages());
							}
						}
					}
				});
				op.executeAction(dataRequest);
			}
			catch (JSONException e)
			{
				questionnaireData.sendAnsIsSuccess( "Error");
			}
		}
		else
		{
			questionnaireData.sendAnsIsSuccess( "not qid");
		}
		return false;
	}
}
