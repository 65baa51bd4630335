/*
 * Builds one instance of every data model the app works with and hands them out through the getter
 * each model's operation-data interface requires. Every instance is made while the object is being
 * built, some in field initializers and the rest in the constructor, and each getter returns its
 * stored field without creating anything. So every caller that holds the same WowBwowOperationData
 * reads and changes the same model objects, which is how state is shared across the app. RecData
 * is the only model built with the Context.
 */
package dli.app.wowbwow;

import android.content.Context;

import dli.actor.community.CommunityData;
import dli.model.AccountsData;
import dli.model.AssignListData;
import dli.model.AttendWallData;
import dli.model.DownloadList;
import dli.model.DrupalServiceState;
import dli.model.DrupalUserData;
import dli.model.FamilyData;
import dli.model.GroupsData;
import dli.model.MsgWallData;
import dli.model.OfficialData;
import dli.model.OfficialMsgData;
import dli.model.PushMsgData;
import dli.model.QuestionnaireData;
import dli.model.RecData;
import dli.model.SuckData;
import dli.model.TapeData;
import dli.model.bonus.CartData;
import dli.model.bonus.ExchangeData;
import dli.model.bonus.ProductWallData;
import dli.model.bonus.TaskData;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.OperationData;

public class WowBwowOperationData extends OperationData implements
		DrupalServiceState.IServiceStateOperationData, MsgWallData.IMsgWallOperationData, 
		DrupalUserData.IUserOperationData, RecData.IRecOperationData, DownloadList.IDownloadList,
		AccountsData.IAccountsOperationData, OfficialData.IOfficialOperationData, OfficialMsgData.IOfficialMsgOperationData,
		GroupsData.IGroupsOperationData, QuestionnaireData.IQuestionnaireOperationDate,
		TapeData.ITapeOperationData, UserBonusData.IUserBonusDataOperationData, ProductWallData.IProductWallOperationData,
		CartData.ICartOperationData, TaskData.ITaskDataOperationData, FamilyData.IFamilyOperationData, ExchangeData.IExchangeOperationData,
		PushMsgData.IPushMsgOperationData, CommunityData.ICommunityOperationData,
		AssignListData.IAssignListOperationData, SuckData.ISuckOperationData, AttendWallData.IAttendWallOperationData {
	/**
	 * Models built in field initializers need no constructor argument; they are ready before the
	 * constructor body runs.
	 */
	private DrupalServiceState service = new DrupalServiceState();
	private MsgWallData msgData = new MsgWallData();
	private DrupalUserData user = new DrupalUserData();
	
	/**
	 * These fields are assigned in the constructor and are null until it runs.
	 */
	private RecData rec;
	private AccountsData accounts;
	private DownloadList download;
	private OfficialData official;
	private OfficialMsgData officialMsg;
	private GroupsData groups;
	private QuestionnaireData questionnaire;
	private TapeData tapeData;
	private UserBonusData userBonusData;
	private ProductWallData productData;
	private CartData cartData;
	private TaskData taskData;
	private FamilyData familyData;
	private ExchangeData exchangeData;
	private PushMsgData pushMsgData;
	private CommunityData communityData;
	private AssignListData assignList = new AssignListData();
	private SuckData suckData = new SuckData();
	private AttendWallData attendWall = new AttendWallData();
	
	public WowBwowOperationData(Context context) {
		// The Context passed in is kept only through RecData; no other model receives it.
		rec = new RecData(context);
		accounts = new AccountsData();
		download = new DownloadList();
		official = new OfficialData();
		officialMsg = new OfficialMsgData();
		groups = new GroupsData();
		questionnaire = new QuestionnaireData();
		tapeData = new TapeData();
		userBonusData = new UserBonusData();
		productData = new ProductWallData();
		cartData = new CartData();
		taskData = new TaskData();
		familyData = new FamilyData();
		exchangeData = new ExchangeData();
		pushMsgData = new PushMsgData();
		communityData = new CommunityData();
	}

	@Override
	public MsgWallData getMsgWallData() {
		return msgData;
	}

	@Override
	public DrupalUserData getDrupalUserData() {
		return user;
	}

	@Override
	public DrupalServiceState getServiceState() {
		return service;
	}

	@Override
	public RecData getRecData() {
		return rec;
	}

	@Override
	public AccountsData getAccountsData() {
		return accounts;
	}

	@Override
	public DownloadList getDownloadList() {
		return download;
	}

	@Override
	public OfficialData getOfficialData() {
		return official;
	}

	@Override
	public OfficialMsgData getOfficialMsgData() {
		return officialMsg;
	}

	@Override
	public GroupsData getGroupsData() {
		return groups;
	}

	@Override
	public QuestionnaireData getQuestionnaireData() {
		return questionnaire;
	}

	@Override
	public TapeData getTapeData() {
		return tapeData;
	}

	@Override
	public UserBonusData getUserBonusData() {
		return userBonusData;
	}

	@Override
	public ProductWallData getProductWallData() {
		return productData;
	}

	@Override
	public CartData getCartData() {
		return cartData;
	}

	@Override
	public TaskData getTaskData() {
		return taskData;
	}

	@Override
	public FamilyData getFamilyData() {
		return familyData;
	}

	@Override
	public ExchangeData getExchangeData() {
		return exchangeData;
	}

	@Override
	public PushMsgData getPushMsgData() {
		return pushMsgData;
	}

	@Override
	public CommunityData getCommunityData() {
		return communityData;
	}

	@Override
	public AssignListData getAssignListData() {
		return assignList;
	}

	@Override
	public SuckData getSuckData() {
		return suckData;
	}

	@Override
	public AttendWallData getAttendWallData() {
		return attendWall;
	}
}
