/*
 * Holds one scheduled course task: its identity, time window, play settings, the programs it plays
 * and the terminal IDs it targets. Fields are filled through setters and read back through
 * getters. The program and terminal lists are created lazily, on the first add or get. Play-mode
 * flags are packed as single bits of mPlayMode and unpacked by the Is methods, and getTimeAttr
 * passes the time fields to UIUtil.getTimeAttr to build display text.
 */
package com.brarotro.data;

import android.text.TextUtils;

import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class CourseTaskData {
    /**
     * -1 marks an ID or a program index that has not been set.
     */
    int mID  = -1;
    int mProgramIndex = -1;
    boolean mbHaveProgramInfo = false;

    String strName;
    String strOwner;

    ArrayList<PlayProgramData> mProgramIDArray;
    ArrayList<Integer> mTermIDArray;

    String strStartTime;
    String strEndTime;
    int mType;
    int mMask;
    int mDuration;
    int mPlayMode;
    int mPlayVol;
    int mRepeattNum;
    int mJobdata;
    int mStatus;

    public void setHaveProgramInfoFlag(boolean flag){
        mbHaveProgramInfo = flag;
    }

    public void setProgramIndex(int idx){
        mProgramIndex = idx;
    }

    public void setID(int id){
        mID = id;
    }
    public void setName(String name){
        strName = name;
    }
    public void setOwner(String owner){
        strOwner = owner;
    }

    public void setType(int type){
        mType = type;
    }
    public void setMask(int mask){
        mMask = mask;
    }
    public void setDuration(int duration){
        mDuration = duration;
    }
    public void setPlayMode(int playmode){
        mPlayMode = playmode;
    }

    public void setPlayVol(int playvol){
        mPlayVol = playvol;
    }
    public void setRepeattNum(int repeattNum){
        mRepeattNum = repeattNum;
    }
    public void setJobData(int jobdata){
        mJobdata = jobdata;
    }
    public void setStatus(int status){
        mStatus = status;
    }

    public void setStartTime(String timestart){
        strStartTime = timestart;
    }
    public void setEndTime(String timeend){
        strEndTime = timeend;
    }

    /**
     * Creates the list on first use, so a task with no programs keeps a null list until something
     * is added or getProgramArray is called.
     */
    public void addProgram(PlayProgramData em){
        if(null == mProgramIDArray)
            mProgramIDArray = new ArrayList<PlayProgramData>();

        mProgramIDArray.add(em);
    }

    public void addTermID(int termid){
        if(null == mTermIDArray)
            mTermIDArray = new ArrayList<Integer>();

        mTermIDArray.add(termid);
    }

    /**
     * Clears the list in place rather than dropping it, so a list already returned by getTermArrar
     * stays the same object and is now empty.
     */
    public void RemoveTermID(){
        if(mTermIDArray != null){
            mTermIDArray.clear();
        }
    }
    public void RemoveProgram(){
        if(mProgramIDArray != null){
            mProgramIDArray.clear();
        }
    }

    /**
     * Returns true when the flag was set, when no program list exists, or when every program has a
     * non-empty name. For three programs whose second name is empty, the loop breaks at i = 1,
     * which differs from nSize 3, so the result is false. An empty list gives i = 0 = nSize, so
     * the result is true.
     */
    public boolean getHaveProgramInfoFlag(){
        boolean bRet = mbHaveProgramInfo;
        if(!bRet){
            if(mProgramIDArray != null){
                int nSize = mProgramIDArray.size();
                int i = 0;
                // stop at the first program whose name is still unknown
                for(i = 0;i < nSize;i++){
                    PlayProgramData data = mProgramIDArray.get(i);
                    String strName = data.getName();
                    if(TextUtils.isEmpty(strName)){
                        break;
                    }
                }
                if(i == nSize)
                    bRet = true;
            }
            else{
                bRet = true;
            }
        }
        return bRet;
    }

    public int getProgramIndex() {
        return mProgramIndex;
    }
    public int getID() {
        return mID;
    }
    public String getName() {
        return strName;
    }
    public String getOwner() {
        return strOwner;
    }

    /**
     * Returns the live list, creating it if needed, so a caller that adds to it changes this task
     * directly.
     */
    public ArrayList<PlayProgramData> getProgramArray() {
        if(null == mProgramIDArray)
            mProgramIDArray = new ArrayList<PlayProgramData>();

        return mProgramIDArray;
    }
    public ArrayList<Integer> getTermArrar() {
        if(null ==  mTermIDArray)
            mTermIDArray = new ArrayList<Integer>();

        return mTermIDArray;
    }

    public int getType() {
        return mType;
    }
    public int getMask() {
        return mMask;
    }
    public int getDuration() {
        return mDuration;
    }
    public int getPlayMode() {
        return mPlayMode;
    }
    public int getPlayVol() {
        return mPlayVol;
    }

    public int getRepeattNum() {
        return mRepeattNum;
    }
    public int getJobData() {
        return mJobdata;
    }
    public int getStatus() {
        return mStatus;
    }

    public String getStartTime() {
        return strStartTime;
    }
    public String getEndTime() {
        return strEndTime;
    }


    /**
     * Tests bit 24 of mPlayMode. With mPlayMode 0x01000101 this returns true, as do IsRandomPlay
     * (bit 0) and IsUpfrontPower (bit 8), while IsOnlyOpenPower (bit 16) returns false.
     */
    public boolean IsFreeze(){
        int temp = (mPlayMode >> 24) & 0x00000001;
        if(1 == temp){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean IsRandomPlay(){
        int temp = mPlayMode & 0x00000001;
        if(1 == temp){
            return true;
        }
        else{
            return false;
        }
    }
    public boolean IsUpfrontPower(){
        int temp = (mPlayMode >> 8) & 0x00000001;
        if(1 == temp){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean IsOnlyOpenPower(){
        int temp = (mPlayMode >> 16) & 0x00000001;
        if(1 == temp){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Passes only the stored values, so the setters for these six fields must have run for the
     * text to match the task.
     */
    public String getTimeAttr(){
        String strRetur = UIUtil.getTimeAttr(strStartTime,strEndTime,mType,mMask,mJobdata,mDuration);
        return strRetur;
    }
}
