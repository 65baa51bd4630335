package dli.actor.questionnaire;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

/**
 * Questionnaire Request
 * 
 */
public class QuestionnaireRequest extends ActionRequest
{
	// Questionnaire Load
	public static final int ACTION_QUESTIONNAIRE_LOAD = 1;
	// Questionnaire Ans Send
	public static final int ACTION_ANS_SEND = 10;
	// qid
	private int questionnaireID;
	// status
	private int status;
	// uid
	private int uid;
	// questions
	private JSONObject questions;
	// assign_uid
	private int assign_uid;

	/**
	 * Load Questionnaire
	 * 
	 * @param questionnaireID
	 * @param status
	 */
	public QuestionnaireRequest(int questionnaireID,int status)
	{
		// Assign uid stays 0 here, so no uid is sent with the load.
		this.actionType = ACTION_QUESTIONNAIRE_LOAD;
		this.questionnaireID = questionnaireID;
		this.status = status;
	}
	
	/**
	 * Load Questionnaire
	 * 
	 * @param questionnaireID
	 * @param status
	 * @param assign_uid
	 */
	public QuestionnaireRequest(int questionnaireID,int status, int assign_uid)
	{
		this.actionType = ACTION_QUESTIONNAIRE_LOAD;
		this.questionnaireID = questionnaireID;
		this.status = status;
		this.assign_uid = assign_uid;
	}

	/**
	 * Questionnaire Ans Send
	 * 
	 * @param questionnaireID
	 * @param uid
	 * @param questions
	 */
	public QuestionnaireRequest(int questionnaireID, int uid, JSONObject questions)
	{
		// Answer-send constructors set uid, but the actor only sends assign_uid.
		this.actionType = ACTION_ANS_SEND;
		this.questionnaireID = questionnaireID;
		this.uid = uid;
		this.questions = questions;
	}
	
	/**
	 * Questionnaire Ans Send
	 * 
	 * @param questionnaireID
	 * @param uid
	 * @param questions
	 * @param assign_uid
	 */
	public QuestionnaireRequest(int questionnaireID, int uid, JSONObject questions, int assign_uid)
	{
		this.actionType = ACTION_ANS_SEND;
		this.questionnaireID = questionnaireID;
		this.uid = uid;
		this.questions = questions;
		this.assign_uid = assign_uid;
	}
	/**
	 * Get questionnaire id 
	 * 
	 * @return
	 */
	public int getQuestionnaireID(){
		return questionnaireID;
	}
	
	/**
	 * Get status 
	 * 
	 * @return
	 */
	public int getQuestionnaireStatus(){
		return status;
	}
	
	/**
	 * Get UID 
	 * 
	 * @return
	 */
	public int getUID(){
		return uid;
	}
	
	/**
	 * Get questions
	 * 
	 * @return
	 */
	public JSONObject getQuestions(){
		return questions;
	}
	
	/**
	 * Get assign_uid
	 * 
	 * @return
	 */
	public int getAssignUid(){
		return assign_uid;
	}
}
