/*
 * Holds the state of one play session: its program list and terminals, the index of the program
 * now playing, session IDs, played and total time, volume and play mode. The navigation getters
 * wrap around the program list. setNextPlayMode cycles through the play modes, and removeProgram
 * keeps the current index on a valid entry after a deletion.
 */
package com.brarotro.data;

import java.util.ArrayList;

/*
 * 播放 对应的相关参数
 */
public class ProgramPlayData {
	String   strProgramPlayName;
	int		 mAssociationID = -1;//关联ID
	int		 mSessionID = -1;//会话ID
	int		 mPreSessionID = -1;  //对应的就是上一个Sessionid
	int	     mSessiontTotalTime = 0;  //会话的总时长
	int	   	 mSessionPlayedTime = 0;  //会话正在播放到那一秒
	int		 mSessionVol = 20;
	/**
	 * Stays null until addProgram or setProgramIDArray runs; the program getters other than
	 * getPlayProgramCount assume the list is set and not empty.
	 */
	ArrayList<PlayProgramData>  mProgramIDArray;
	ArrayList<TermSubData> mTermIDArray = new ArrayList<TermSubData>();
	int		 mcurindexPlayProgram = 0;
	
	boolean bRandomPlay;//是否是随机播放
	boolean bCirclePlay;//是否是循环播放
	
	public void setSessionVol(int  nSessionVol){
		mSessionVol = nSessionVol;
	}
	public void setcurindexPlayProgram(int  nindexPlayProgram){
		mcurindexPlayProgram = nindexPlayProgram;
	}
	
	public void setSessionPlayedTime(int nPlayTime){
		mSessionPlayedTime = nPlayTime;
	}
	
	public void setSessionTotalTime(int nTotalTime){
		mSessiontTotalTime = nTotalTime;
	}
	
	public void setSessionID(int nSessionID){
		mSessionID = nSessionID;
	}
	
	public void setPreSessionID(int nSessionID){
		mPreSessionID = nSessionID;
	}
	
	public void setCirclePlay(boolean bCircle){
		bCirclePlay = bCircle;
	}
	
	public void setRandomPlay(boolean bRandom){
	    bRandomPlay = bRandom;
	}
	
	public void setAssociationID(int  AssociationID){
		mAssociationID = AssociationID;
	}
	
	public void setProgramPlayName(String strName){
		strProgramPlayName = strName;
	}
	
	public void setProgramIDArray(ArrayList<PlayProgramData> ProgramIDArray){
		// Stores a copy of the list, so later changes to the caller's list do not reach this
		// object; the elements themselves are shared.
		mProgramIDArray = new ArrayList<PlayProgramData>(ProgramIDArray);
	}
	
	public void setTermIDArray(ArrayList<TermSubData> TermIDArray){
		mTermIDArray = new ArrayList<TermSubData>(TermIDArray);
	}
	
	public void addTermID(TermSubData termID){
		if(null == mTermIDArray){
			mTermIDArray = new ArrayList<TermSubData>();
		}
		mTermIDArray.add(termID);

	}
	
	public void addProgram(PlayProgramData id){
		if(null == mProgramIDArray){
			mProgramIDArray = new ArrayList<PlayProgramData>();
		}
		mProgramIDArray.add(id);
	}
	
	public void AddSessionPlayedTime(int nAddTime){
		mSessionPlayedTime += nAddTime;
	}
	
	public int getSessionVol(){
		return mSessionVol;
	}

	public void setmSessionVol(int nSessionVol){
		mSessionVol = nSessionVol;
	}
	
	public int getPlayProgramCount(){
		if(null != mProgramIDArray){
			return mProgramIDArray.size();
		}
		return 0;
	}
	public int getcurindexPlayProgram(){
		return mcurindexPlayProgram;
	}
	public int getSessionPlayedTime(){
		return mSessionPlayedTime;
	}
	
	public int getSessionTotalTime(){
		return mSessiontTotalTime;
	}
	
	public int getSessionID(){
		return mSessionID;
	}
	
	public boolean getCirclePlay(){
		return bCirclePlay;
	}
	
	public boolean getRandomPlay(){
		return bRandomPlay;
	}
	
	public int getAssociationID(){
		return mAssociationID;
	}
	
	public int getPreSessionID(){
		return mPreSessionID;
	}

	public String getProgramPlayName(){
		return strProgramPlayName;
	}
	
	public ArrayList<PlayProgramData>  getProgramArray(){
		return mProgramIDArray;
	}

	public ArrayList<TermSubData>  getTermIDArray(){
		return mTermIDArray;
	}
	
	public PlayProgramData getCurPlayProgram(){
		return mProgramIDArray.get(mcurindexPlayProgram);
	}
	
	public PlayProgramData getLastPlayProgram(){
		int nIndex = mProgramIDArray.size()-1;
		return mProgramIDArray.get(nIndex);
	}
	
	public PlayProgramData getFirstPlayProgram(){
		return mProgramIDArray.get(0);
	}
	
	/**
	 * Wraps around: from index 0 the previous program is the last one, and likewise
	 * getNextPlayProgram returns the first program from the last index.
	 */
	public PlayProgramData getPrePlayProgram(){
		if(mcurindexPlayProgram>0){
			return mProgramIDArray.get(mcurindexPlayProgram-1);
		}
		return getLastPlayProgram();
	}
	
	public PlayProgramData getNextPlayProgram(){
		if(mcurindexPlayProgram<(mProgramIDArray.size()-1)){
			return mProgramIDArray.get(mcurindexPlayProgram+1);
		}
		return getFirstPlayProgram();
	}

	public PlayProgramData getPlayProgram(int nIndex) {
		// An index outside the list returns the current program instead of throwing.
		if (nIndex < 0 || nIndex >= mProgramIDArray.size()) {
			return getCurPlayProgram();
		}
		return mProgramIDArray.get(nIndex);
	}

	/*设置播放模式*/
	public void setNextPlayMode(){
		// Cycles from neither flag to circle only, then circle plus random, then back to neither;
		// random is never set without circle.
		if(bRandomPlay){
			bRandomPlay = false;
			bCirclePlay = false;
		}else if(bCirclePlay){
			bRandomPlay = true;
		}else{
			bCirclePlay = true;
		}
	}

	/*
	* 删除指定的 某个节目
	* */
	public boolean removeProgram(int indexProgram) {
		boolean br = false;
		if(indexProgram >= 0 && indexProgram < mProgramIDArray.size()){
			br = true;
			// && binds tighter than ||, so the index moves back when an earlier program is
			// removed, or when it sits on the last entry and the removed program is not the first.
			// With three programs and index 2, removing 0, 1 or 2 gives index 1; with index 0 it
			// stays 0.
			if(this.mcurindexPlayProgram > indexProgram || this.mcurindexPlayProgram == mProgramIDArray.size() - 1 && indexProgram > 0){
				this.mcurindexPlayProgram--;
			}
			mProgramIDArray.remove(indexProgram);
		}
		return br;
	}
}
