/*
 * Lazily creates and keeps one shared instance holding selection state: a list of integer ids, a
 * list of selected program tree branches, the current branch, and three manager references.
 * Callers fetch the instance with getInstance and read or replace the state through the getters
 * and setters. destroy empties the lists and drops the instance, so the next getInstance starts
 * with empty state.
 */
package com.brarotro.util;

import com.brarotro.data.OneSoundcardManager;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.manager.OneCourseTaskManager;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

public class GlobalOb
{
	
    /**
     * Set on the first getInstance call and reset to null by destroy.
     */
    private static GlobalOb mGlobalOb = null;
    ArrayList<Integer> marrayList = null;
    ArrayList<ProgramTreeBranch> marrayProgramSel = null;
    
    ProgramTreeBranch mCurNode = null;
    OneProgramManager mOneProgramManager;
    OneCourseTaskManager mOneCourseTaskManager;
    OneSoundcardManager mOneSoundcardManager;
    

    
    public static GlobalOb getInstance()
    {
      if (mGlobalOb == null)
    	  mGlobalOb = new GlobalOb();
      return mGlobalOb;
    }
    
    /**
     * Returns the stored list itself, so a caller's changes are seen by every other holder of this
     * instance.
     */
    public ArrayList<Integer> getSelTermArray()
    {
    	return marrayList;
    }
    
    /**
     * The lists are emptied before the instance is dropped, so callers still holding them from the
     * getters see them empty.
     */
    public static void destroy()
    {
    	if(mGlobalOb != null)
	    {
    		mGlobalOb.marrayList.clear();
        	mGlobalOb.marrayProgramSel.clear();
	        mGlobalOb.clear();
	        
	    }
    	mGlobalOb = null;
    }
    
    /**
     * mOneProgramManager is left set here; only the other references are nulled.
     */
    void clear()
    {
    	mCurNode = null;
    	mOneCourseTaskManager = null;
    	mOneSoundcardManager = null;
    	if(marrayList != null)
    		marrayList.clear();
    	if(marrayProgramSel != null)
    		marrayProgramSel.clear();
    }
    
    /**
     * Both lists start empty and non-null, which destroy relies on when it clears them without
     * null checks.
     */
    GlobalOb()
    {
    	marrayList = new ArrayList<Integer>();
    	marrayProgramSel = new ArrayList<ProgramTreeBranch>();
    }
    
    public ArrayList<ProgramTreeBranch> getSelProgramArray()
    {
    	return marrayProgramSel;
    }

    public void setProgramManager(OneProgramManager onePgMgr)
    {
		this.mOneProgramManager = onePgMgr;
    }
    
    public OneProgramManager getProgramManager()
    {
    	return mOneProgramManager;
    }
    
    public void setCourseTaskManager(OneCourseTaskManager manager)
    {
		this.mOneCourseTaskManager = manager;
    }
    
    public OneCourseTaskManager getCourseTaskManager()
    {
    	return mOneCourseTaskManager;
    }
    
    public void setCurProgramTreeBranch(ProgramTreeBranch node)
    {
    	mCurNode = node;
    }
    
    public ProgramTreeBranch getCurProgramTreeBranch()
    {
    	return mCurNode;
    }
    
    public void setSoundcardManager(OneSoundcardManager manager)
    {
		this.mOneSoundcardManager = manager;
    }
    
    public OneSoundcardManager getSoundcardManager()
    {
    	return mOneSoundcardManager;
    }
}
