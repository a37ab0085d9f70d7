/*
 * Holds one program entry for playback: its ID, name, total duration and a local file ID that
 * stays 0 unless set.
 */
package com.brarotro.data;

/*
 * 播放节目 对应的相关参数
 */
public class PlayProgramData {
	int 	 mID;
	String   strName;
	int		 mTotalDuration;//总时长
	int		 mLocalFileID = 0;
	
	public void setID(int id){
		mID = id;
	}
	
	public void setTotalDuration(int nDuration){
		mTotalDuration = nDuration;
	}
	
	public void setName(String strName){
		this.strName = strName; 
	}
	
	public void setLocalFileID(int nFileID){
		mLocalFileID = nFileID; 
	}
	
	public int getID(){
		return mID;
	}
	
	public int getTotalDuration(){
		return mTotalDuration;
	}
	
	public String getName(){
		return strName;
	}
	
	public int getLocalFileID(){
		return mLocalFileID;
	}
	
}
