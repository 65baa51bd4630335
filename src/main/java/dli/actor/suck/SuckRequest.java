/*
 * Carries one suck action for SuckActor: an action type from the six constants, the id that type
 * needs and, for list loads, a reset flag. The constructors place the single id in gid, mid or
 * cmid according to the action type, so the getters for the other ids return 0.
 */
package dli.actor.suck;

import dli.actor.book.ActionRequest;

/**
 * Request to load suck
 * 
 */
public class SuckRequest extends ActionRequest
{
    /**
     * Values 0 to 5 are matched in SuckActor.execute; any other type is ignored there.
     */
    public static final int ACTION_LOAD_SUCK_POST_LIST = 0;
    public static final int ACTION_LOAD_SUCK_COMMENT_LIST = 1;
    public static final int ACTION_LOAD_POST_SUCK_REASON = 2;
    public static final int ACTION_LOAD_COMMENT_SUCK_REASON = 3;
    public static final int ACTION_CANCEL_POST_SUCK = 4;
    public static final int ACTION_CANCEL_COMMENT_SUCK = 5;
    
    // Book group ID
    private int gid;
    // Comment ID
    private int cmid;
    // Post ID
    private int mid;
    // Action ID
    private int actionid;
    // isReset
    private boolean isReset;
    
    /**
     * Request to load suck
     * 
     * @param actionType
     * @param id
     * @param isReset
     */
    public SuckRequest(int actionType, int id, boolean isReset)
    {
        this.actionType = actionType;
        // With this constructor, list types take the id as a group id and cancel types as a post
        // or comment id; the two reason types keep no id, so SuckActor sends neither mid nor cm_id
        // for them.
        if (actionType == ACTION_LOAD_SUCK_POST_LIST
                || actionType == ACTION_LOAD_SUCK_COMMENT_LIST)
        {
            this.gid = id;
        }
        else if(actionType == ACTION_CANCEL_POST_SUCK){
        	this.mid = id;
        }
        else if(actionType == ACTION_CANCEL_COMMENT_SUCK){
        	this.cmid = id;
        }
        
        this.isReset = isReset;
    }
    
    /**
     * Request to load suck
     * 
     * @param actionType
     * @param id
     */
    public SuckRequest(int actionType, int id)
    {
        // This constructor stores the id only for reason and cancel types and leaves isReset
        // false, so a list load built here continues from the stored page.
        this.actionType = actionType;
        if (actionType == ACTION_LOAD_POST_SUCK_REASON
                || actionType == ACTION_CANCEL_POST_SUCK)
        {
            this.mid = id;
        }
        else if (actionType == ACTION_LOAD_COMMENT_SUCK_REASON
        		|| actionType == ACTION_CANCEL_COMMENT_SUCK)
        {
            this.cmid = id;
        }
    }
    
    /**
     * isReset
     * 
     * @return true/false
     */
    public boolean isReset()
    {
        return this.isReset;
    }

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public int getCmid() {
		return cmid;
	}

	public void setCmid(int cmid) {
		this.cmid = cmid;
	}

	public int getActionid() {
		return actionid;
	}

	public void setActionid(int actionid) {
		this.actionid = actionid;
	}
    
}
