/*
 * Runs one play session for a list of programs on a remote server by chaining short TCP command
 * exchanges, and each chain begins with a logon. Every user action sets mcurStep and calls Logon.
 * The connection thread takes the command from getSendData, and each reply comes back through
 * notifyUI into dealServerData, which checks for a leading "000", writes the next command,
 * advances mcurStep and calls enableContinue, or else stops the thread. A separate heartbeat
 * connection keeps its own step and command string and queries the session 15 seconds after each
 * success. Local MP3 programs are streamed as UDP frames by the inner FilePlayControl, and a bound
 * ProgressTimeService counts elapsed seconds and moves on to the next program when the count
 * reaches the total.
 */
package com.brarotro.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brarotro.commonlib.ISendDataCallBack;
import com.brarotro.commonlib.Mp3Parse;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.exchangedata.IBaseData_Heartbeat;
import com.brarotro.exchangedata.IRealtimeFilePlayData;
import com.brarotro.handle.UIHandlerEvent;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.service.ProgressTimeService;
import com.brarotro.step.IRealtimeFilePlayStep;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class OneProgramManager implements IRealtimeFilePlayData,ITcpCallback,IBaseData_Heartbeat,IRealtimeFilePlayStep{
	
	/**
	 * View passed to UIUtil.hideProgress whenever a command chain ends, whether it succeeds or
	 * fails.
	 */
	View vSelf;
	Context context;
	/**
	 * Built around this object, and returned by getHandle, so that results from the connection
	 * threads come back into notifyUI.
	 */
	Handler mHandler;
	/**
	 * Receives the events posted by sendMsg; when it is null, those events are silently dropped.
	 */
	Handler mUIHandler;
	/**
	 * Receives an empty message with what 1 on every status change; it may stay null.
	 */
	Handler mUIHandlerList;
	UICallBackProgramManager mUICallBackProgramManager;
	
	/**
	 * Next command returned by getSendData; each step overwrites it before calling enableContinue
	 * so the thread sends the new text.
	 */
	String strSendData;
	/**
	 * Position in the current command chain. Callers set it before Logon, and dealServerData
	 * branches on it for every reply.
	 */
	int mcurStep=0;
	/**
	 * The only command connection. Logon replaces it and stopThread clears it.
	 */
	ShortConnectingThread mShortConnectingThread=null;
	
	/**
	 * Heartbeat counterpart of strSendData, read through getSendData_Heartbeat.
	 */
	String strSendData_heartbeat;
	/**
	 * Starts at the heartbeat logon step, which also decides how notifyUI handles a connection
	 * failure before any heartbeat has run.
	 */
	int mcurStep_heartbeat=mHearbeat_Logon_step;
	ShortConnectingThread mShortConnectingThread_heartbeat=null;
	
	/**
	 * True while the current program is a local file streamed by mFilePlayControl; stop, pause and
	 * resume only touch the stream when it is set.
	 */
	boolean bisPlayFile;
	/**
	 * Created during field initialisation, so its constructor reads the server IP once, when this
	 * manager is constructed.
	 */
	FilePlayControl mFilePlayControl=new FilePlayControl();
	
	/**
	 * Shared play state: the program list, the current index, the session id, the played and total
	 * times, the volume and the play modes.
	 */
	ProgramPlayData mProgramPlayData;
	/**
	 * Id parsed from the "session new" reply and copied into mProgramPlayData. Nothing here resets
	 * it when the data's id is set back to -1, and the Play* methods test this field to choose
	 * between a new session and reusing one.
	 */
	int mSessionId=0;
	/**
	 * Id of a server session left over from earlier; -1 means there is none. play removes that
	 * session before it starts.
	 */
	int mPreSessionID=-1;
	/**
	 * Program index saved by play so that playContine can use it once the leftover session has
	 * been removed.
	 */
	int mCurIndex=0;
	/**
	 * Status: 1 playing, 2 paused, and 0 or -1 not playing. Both 0 and -1 lead playContine to
	 * start a new session.
	 */
	int mstatus=-1;
	/**
	 * Seek target in seconds, -1 when no seek is pending; it is cleared once the server confirms
	 * the seek.
	 */
	int mseektotime=-1;
	/**
	 * Volume sent by the adjVol chain; 40 until adjVol is first called.
	 */
	int mseektovol=40;
	
	/**
	 * Index into getTermIDArray for removeTerm. It must be a valid index, or the list lookup in
	 * dealServerData throws.
	 */
	int mDeletedTermIndex=-1;
	/**
	 * Comma-joined term ids, appended after the session id in "session add_term" and "session
	 * rm_term" commands.
	 */
	String mAddTerms;
	String mRemoveTerms;
	/**
	 * Only stores its arguments and builds the TCP handler. The UI handlers and
	 * mUICallBackProgramManager must be set before any reply arrives, because stopFromHeartBeat
	 * and delete call the callback without a null check.
	 */
	public OneProgramManager(View view,Context context,ProgramPlayData data){
		this.vSelf=view;
		this.context=context;
		mProgramPlayData=data;
		mHandler= new HandleITcpCallback(this);
	}
	
	/**
	 * Only stores the lists; changTermInfoFromSession is what sends them.
	 */
	public void setChangeTermInfo(String addTerms,String deleteTerms){
		this.mAddTerms=addTerms;
		this.mRemoveTerms=deleteTerms;
	}
	
	public void setPreSessionID(int nPreID){
		this.mPreSessionID=nPreID;
	}
	
	public void setUIHandler(Handler handler)
	{
		mUIHandler=handler;
	}
	public void setUIHandlerList(Handler handler){
		this.mUIHandlerList=handler;
	}
	public void setUICall(UICallBackProgramManager ui){
		this.mUICallBackProgramManager=ui;
	}
	public int getSessionStatus(){
		return mstatus;
	}
	/**
	 * NotifyUi runs only when the value actually changes. It runs before the assignment, but it
	 * only queues handler messages.
	 */
	public void setSeesionStatus(int status){
		if(mstatus!=status){
			NotifyUi();
		}
		mstatus=status;
	}
	public void setSeesionVol(int vol){
		mProgramPlayData.setSessionVol(vol);
	}
	/**
	 * Sends two separate signals: what 1 to the list handler and PLAYSTATUS with arg1 0 to
	 * mUIHandler.
	 */
	public void NotifyUi(){
		if(mUIHandlerList!=null)
		{
			mUIHandlerList.sendEmptyMessage(1);
		}
		this.sendMsg(UIHandlerEvent.PLAYSTATUS_UIHANDLEREVENT,0, null);
		
	}
	
	/**
	 * Any status other than 1 or 2, including 0 and -1, maps to the un_play string.
	 */
	public String getPlayInfo(){
		String strret=context.getResources().getString(R.string.un_play);
		String playing=context.getResources().getString(R.string.playing);
		String pause=context.getResources().getString(R.string.pause);
		if(1==mstatus)
			strret=playing;
		else if(2==mstatus)
			strret=pause;
		return strret;
	}
	public ProgramPlayData getProgramPlayData(){
		return mProgramPlayData;
	}
	/**
	 * Every command chain starts here. The new thread's first send is this tab-separated logon
	 * line, and its reply reaches the logon case for the current mcurStep in dealServerData. Any
	 * earlier command thread is stopped first, so only one command connection exists at a time.
	 */
	void Logon(int res_id){
		LogonInfo data=LogonInfo.getInstance();
		String userName=data.getUserName();
		String userPwd=data.getUserPassword();
		int userType=data.getUserType();
		String serverip=data.getServerIp();
		int nServerPort=data.getServerPort();
		
		strSendData="logon "+ userType + "\t" + userName + "\t" + userPwd;
		if(mShortConnectingThread!=null){
			mShortConnectingThread.stopThread();
			mShortConnectingThread=null;
		}
		mShortConnectingThread=new ShortConnectingThread(serverip, nServerPort, this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	
	/**
	 * Same logon line, but on a separate heartbeat thread with type 1 and this object as its
	 * heartbeat data source. notifyUI routes replies with arg1 equal to 1 to
	 * dealServerData_heartbeat.
	 */
	void LogonHeartBeat(int res_id){
		LogonInfo data=LogonInfo.getInstance();
		String userName=data.getUserName();
		String userPwd=data.getUserPassword();
		int userType=data.getUserType();
		String serverip=data.getServerIp();
		int nServerPort=data.getServerPort();
		strSendData_heartbeat="logon "+ userType + "\t" + userName + "\t" + userPwd;
		if(mShortConnectingThread_heartbeat!=null){
			mShortConnectingThread_heartbeat.stopThread();
			mShortConnectingThread_heartbeat=null;
		}
		mShortConnectingThread_heartbeat=new ShortConnectingThread(serverip, nServerPort, this);
		mShortConnectingThread_heartbeat.setType(1);
		mShortConnectingThread_heartbeat.setBaseData_Hearbeat(this);
		mShortConnectingThread_heartbeat.enableContinue();
		mShortConnectingThread_heartbeat.start();
	}
	
	@Override
	public String getSendData() {
		return strSendData;
	}
	
	@Override
	public String getSendData_Heartbeat() {
		return strSendData_heartbeat;
	}
	
	@Override
	public Handler getHandle() {
		return mHandler;
	}

	/**
	 * When the connection fails and the heartbeat step is still at logon (its initial value, or
	 * just re-armed by the timer), the session is given up locally. Once the heartbeat has moved
	 * on to its query step, a failure only stops the thread and shows the toast.
	 */
	@Override
	public void notifyUI(Message msg) {
		switch(msg.what)
		{
			case HandleITcpCallback.TCP_CONNECT_FAIL://connect server fail
			{
				stopThread();
				UIUtil.showToast(context.getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
				if(mHearbeat_Logon_step==mcurStep_heartbeat){
					// Keeps the live id in mPreSessionID and in the database record for this
					// association, so the next play call removes that server session before
					// starting again.
					if(mSessionId>0){
						mPreSessionID=mSessionId;
						DBAdapter dbAdapter=new DBAdapter(context);
						dbAdapter.updatePreSessionIDRecord(mProgramPlayData.getAssociationID(),mPreSessionID);
					}
					stopFromHeartBeat();
				}
			}
			break;
			case HandleITcpCallback.TCP_RECEIVE_DATA://get server data OK
			{
				// A reply with arg1 equal to 1 came from the heartbeat thread; every other reply
				// belongs to the command chain.
				String strRet=(String)msg.obj;
				if(1==msg.arg1){
					dealServerData_heartbeat(strRet);
				}else{
					dealServerData(strRet);
				}
			}
			break;
		}
	}
	
	/**
	 * Local teardown that sends nothing to the server. It stops the heartbeat, the file stream and
	 * the progress timer, tells the UI, and resets the id, the played time and the status to 0.
	 */
	void stopFromHeartBeat(){
		this.stopHearbeatTimer();
		if(bisPlayFile){
			mFilePlayControl.stop();
		}
		stopTimer();
		mUICallBackProgramManager.stopFinish(this);
		mProgramPlayData.setSessionID(-1);
		mProgramPlayData.setSessionPlayedTime(0);
		setSeesionStatus(0);
	}
	
	/**
	 * Two-step exchange: logon, then "session get <id>\tNAME". When both replies start with "000",
	 * the thread is closed and another heartbeat is scheduled 15 s later. Any failure tears
	 * playback down locally.
	 */
	void dealServerData_heartbeat(String strRet)
	{
		switch(mcurStep_heartbeat){
			// Only a reply that starts with "000" continues; an empty or null reply counts as a
			// failure.
			case mHearbeat_Logon_step:{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					mcurStep_heartbeat=mGetSessionAttri_step;
					strSendData_heartbeat=String.format("session get %d\tNAME",mProgramPlayData.getSessionID());
					mShortConnectingThread_heartbeat.enableContinue();
				}else{
					stopFromHeartBeat();
					try {
						UIUtil.showToast(context.getResources().getString(R.string.session_err_stopplay_str), Toast.LENGTH_SHORT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
			case mGetSessionAttri_step:{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				UIUtil.hideProgress(vSelf);
				stopThread_heartbeat();
				if(bOK){
					startHearbeatTimer();
				}else{
					stopFromHeartBeat();
					try {
						UIUtil.showToast(context.getResources().getString(R.string.session_err_stopplay_str), Toast.LENGTH_SHORT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Advances the command chain by one reply. Logon replies count as success only when the text
	 * before the first space is exactly "000": "000 ok" passes, but a bare "000" fails. The later
	 * steps use startsWith("000") instead.
	 */
	void dealServerData(String strRet){
		switch(mcurStep){
			case nNew_Play_Logon_step:
			case nOld_Play_Logon_step:
			case nDelete_Logon_step:
			case nStop_Logon_step:
			case nPause_Logon_step:
			case nDeleteSession_Logon_step:
			case nPlayNext_Logon_step:
			case nSeekTo_Logon_step:
			case nNew_File_Play_Logon_step:
			case nDeleteSession_PlayNext_Logon_step:
			case nPlayNext_File_Logon_step:
			case nAdjVol_Session_Logon_step:
			case mRemoveTerm_Logon_step:
			case mChangeTermInfo_Logon_step:
			case mDeletePreSession_Logon_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					final String split=" ";
					int pos=strRet.indexOf(split);
					if(-1!=pos){
						String strTmp=strRet.substring(0,pos);
						if(0==strTmp.compareTo("000")){
							bOK=true;
						}
					}
				}
				if(bOK){//go on
					// Fixed fields 65537 and 400 are sent as they are; the file variant further
					// down sends 65794 instead. A user level of 0 is sent as 10.
					if(nNew_Play_Logon_step==mcurStep){//send play
						mcurStep=nNewSession_step;
						String strPlayName=mProgramPlayData.getProgramPlayName();
						int plat=LogonInfo.getInstance().getUserLevel();
						if(0==plat){
							plat=10;
						}
						strSendData="session new "+strPlayName+"\t65537\t400"+"\t"+plat;
					}else if(nOld_Play_Logon_step==mcurStep){//start play
						mcurStep=nPlaySession_Pause_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=1";
					}else if(nDelete_Logon_step==mcurStep){//delete program
						mcurStep=nDeleteProgram_step;
						strSendData="session rm "+mProgramPlayData.getSessionID();
					}else if(nPause_Logon_step==mcurStep){//pause play
						mcurStep=nPauseSession_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=2";
					}else if(nStop_Logon_step==mcurStep){//stop play
						mcurStep=nStopSession_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=0";
					}else if(nDeleteSession_Logon_step==mcurStep){//delete program for next one
						mcurStep=nDeleteSession_step;
						strSendData="session rm "+mProgramPlayData.getSessionID();
					}else if(nPlayNext_Logon_step==mcurStep){//stop play for next session
						mcurStep=nStopSession_PlayNext_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=0";
					}else if(nSeekTo_Logon_step==mcurStep){//seek play
						mcurStep=nSeekToSession_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=2"+"\tPLAY_TIME="+mseektotime+"\tSTAT=1";
					}else if(nNew_File_Play_Logon_step==mcurStep){//send file play
						mcurStep=nNewSession_File_step;
						String strPlayName=mProgramPlayData.getProgramPlayName();
						int plat=LogonInfo.getInstance().getUserLevel();
						if(0==plat){
							plat=10;
						}
						strSendData="session new "+strPlayName+"\t65794\t400"+"\t"+plat;
					}else if(nPlayNext_File_Logon_step==mcurStep){//stop play for next file session
						mcurStep=nStopSession_PlayNext_File_step;
						strSendData="session set "+mProgramPlayData.getSessionID()+"\tSTAT=0";
					}else if(nDeleteSession_PlayNext_Logon_step==mcurStep){//delete program for next file
						mcurStep=nDeleteSession_ContinuPlayNext_step;
						strSendData="session rm "+mProgramPlayData.getSessionID();
					}else if(nAdjVol_Session_Logon_step==mcurStep){//adjust volume
						mcurStep=nAdjVol_Session_step;
						strSendData="session playvol "+mProgramPlayData.getSessionID()+","+mseektovol;
					}else if(mRemoveTerm_Logon_step==mcurStep){//remove term
						mcurStep=mRemoveTerm_step;
						ArrayList<TermSubData> termsIDs=mProgramPlayData.getTermIDArray();
						TermSubData data=termsIDs.get(mDeletedTermIndex);
						int id=data.mID;
						strSendData="session rm_term "+mProgramPlayData.getSessionID()+","+id;
					}else if(mChangeTermInfo_Logon_step==mcurStep){//change terms
						if(!TextUtils.isEmpty(mAddTerms)){
							mcurStep=mAddTerms_ChangeTermInfo_step;
							strSendData="session add_term "+mProgramPlayData.getSessionID()+","+mAddTerms;
						}
						else if(!TextUtils.isEmpty(mRemoveTerms)){
							mcurStep=mRemoveTerms_ChangeTermInfo_step;
							strSendData="session rm_term "+mProgramPlayData.getSessionID()+","+mRemoveTerms;
						}
					}else if(mDeletePreSession_Logon_step==mcurStep){
						mcurStep=mDeletePreSession_step;
						strSendData="session rm "+this.mPreSessionID;
						this.mPreSessionID=-1;
						DBAdapter dbAdapter=new DBAdapter(context);
						dbAdapter.updatePreSessionIDRecord(mProgramPlayData.getAssociationID(), this.mPreSessionID);
					}
					mShortConnectingThread.enableContinue();
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
					stopThread();
				}	
			}	
			break;
			// Reads the new session id from a reply such as "000 123\n", which gives 123. A
			// non-numeric id makes Integer.parseInt throw NumberFormatException.
			case nNewSession_step://get sessionID
			case nNewSession_File_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					final String split=" ";
					int pos=strRet.indexOf(split);
					if(-1!=pos){
						String strTmp=strRet.substring(0,pos);
						if(0==strTmp.compareTo("000")){
							bOK=true;
							String strID=strRet.substring(pos+1);
							int posNewLine=strID.indexOf("\n");
							if(posNewLine>=0){
								strID=strID.substring(0, posNewLine);
							}
							mSessionId=Integer.parseInt(strID);
						}
					}
				}
				if(bOK){//go on
					// Every term id gets a leading comma: with ids 5 and 7 the command is "session
					// add_term 123,5,7", and an empty list gives "session add_term 123".
					ProgramPlayData data=mProgramPlayData;
					ArrayList<TermSubData> termIDs= data.getTermIDArray();
					ArrayList<Integer> termIDsOld=new ArrayList<Integer>();
					for(int i=0;i<termIDs.size();i++){
						TermSubData termsubdata=termIDs.get(i);
						int ntermID=termsubdata.mID;
						termIDsOld.add(ntermID);
					}
					data.setSessionID(mSessionId);
					// The heartbeat is armed as soon as the session id exists, before the terms
					// are added.
					startHearbeatTimer();
					int size=termIDsOld.size();
					String addterMs="";
					for(int i=0;i<size;i++){
						int termid=termIDsOld.get(i);
						addterMs+=","+termid;
					}
					strSendData="session add_term "+mSessionId+addterMs;
					if(nNewSession_step==mcurStep)
						mcurStep=nAddTermToSession_step;
					else if(nNewSession_File_step==mcurStep)
						mcurStep=nAddTermToSession_File_step;
					mShortConnectingThread.enableContinue();
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.newsession_fail_str), Toast.LENGTH_SHORT);
					stopThread();
				}	
			}	
			break;
			case nAddTermToSession_step://add terms for play
			case nAddTermToSession_File_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					ProgramPlayData data=mProgramPlayData;
					String name=data.getProgramPlayName();
					int indexProgramPlay=data.getcurindexPlayProgram();
					ArrayList<PlayProgramData> listPrograms=data.getProgramArray();
					PlayProgramData playdata=listPrograms.get(indexProgramPlay);
					String progranName=playdata.getName();
					String strProgramID="";
					int totalDuration;
					// Stream sessions are tagged with PROGRAM_ID; file sessions get TOTAL_TIME
					// from the file's known duration.
					if(nAddTermToSession_step==mcurStep){
						strProgramID=playdata.getID()+"";
						strSendData="session set "+mSessionId+"\tNAME="+progranName+"\tPROGRAM_ID="+strProgramID;
						mcurStep=nSetSessionAttr_step;
					}else if(nAddTermToSession_File_step==mcurStep){
						totalDuration=playdata.getTotalDuration();
						strSendData="session set "+mSessionId+"\tNAME="+progranName+"\tTOTAL_TIME="+totalDuration;
						mcurStep=nSetSessionAttr_File_step;						
					}
					mShortConnectingThread.enableContinue();
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.addtermtosession_fail_str), Toast.LENGTH_SHORT);
					stopThread();
				}	
			}
			break;
			case nSetSessionAttr_step://set session attr, then set play volume
			case nSetSessionAttr_File_step:
			case nSetSessionAtrr_PlayNext_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					// Both the new-session path and the reuse path pass through here, so the
					// stored session volume is applied before every start.
					strSendData="session playvol "+mProgramPlayData.getSessionID()+","+mProgramPlayData.getSessionVol();
					if(nSetSessionAttr_step==mcurStep){
						mcurStep=mInitSessionVol_SetSessionAttr_step;
					}else if(nSetSessionAtrr_PlayNext_step==mcurStep){
						mcurStep=mInitSessionVol_SetSessionAtrr_PlayNext_step;
					}else if(nSetSessionAttr_File_step==mcurStep){
						mcurStep=mInitSessionVol_SetSessionAttr_File_step;
					}
					mShortConnectingThread.enableContinue();
				}else{
					// The "invalid program" branch calls stop(), which sends anything only when
					// mstatus is 1 or 2.
					if(strRet.indexOf("invalid program")>0){
						this.stop();
						UIUtil.showToast(context.getResources().getString(R.string.invalid_program_tip_str), Toast.LENGTH_SHORT);
					}else{
						UIUtil.hideProgress(vSelf);
						UIUtil.showToast(context.getResources().getString(R.string.setsessionattr_fail_str), Toast.LENGTH_SHORT);
						stopThread();
					}
				}
			}
			break;
			// Session started. Stream variants go on to ask for TOTAL_TIME. The file variant
			// closes the connection and sets the total from the file, then begins the UDP stream.
			// If the stream fails to start, it moves to the next program, wraps to index 0 in
			// circle mode, or removes the session.
			case nStartSession_step://start session
			case nStartSession_File_step:
			case nStartSession_PlayNext_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					strSendData="session get "+mSessionId+"\tTOTAL_TIME";
					if(nStartSession_step==mcurStep){
						mcurStep=nGetSession_PlayDuration_step;
					}else if(nStartSession_PlayNext_step==mcurStep){
						mcurStep=nGetSessionTotalTime_PlayNext_step;
						switchNotifyUI();
					}else if(nStartSession_File_step==mcurStep){//file
						stopThread();
						ProgramPlayData data=mProgramPlayData;
						int indexProgramPlay=mProgramPlayData.getcurindexPlayProgram();
						ArrayList<PlayProgramData> listPrograms=mProgramPlayData.getProgramArray();
						PlayProgramData playdata=listPrograms.get(indexProgramPlay);
						int total=playdata.getTotalDuration();
						mProgramPlayData.setSessionTotalTime(total);
						this.sendMsg(UIHandlerEvent.PLAYNEXT_UIHANDLEREVENT,0, null);
						String strPath=playdata.getName();
						mFilePlayControl.setMp3FilePath(strPath);
						boolean res=mFilePlayControl.start();
						if(!res){
							ArrayList<PlayProgramData> progams=mProgramPlayData.getProgramArray();
							int cur=mProgramPlayData.getcurindexPlayProgram();
							int total_progress=progams.size()-1;
							if(total_progress>cur){//play next
								PlayNext(cur+1);
							}else
							{
								boolean bCircle=mProgramPlayData.getCirclePlay();
								if(bCircle){
									PlayNext(0);
								}
								else{
									deleteSession();
								}
							}
						}else{
							setSeesionStatus(1);
							switchNotifyUI();
						}
						// Returns early so that enableContinue is not called on the connection
						// stopped above.
						return;
					}
					mShortConnectingThread.enableContinue();
					setSeesionStatus(1);
				}else{
					stopThread();
					mProgramPlayData.setSessionPlayedTime(0);
					mProgramPlayData.setSessionID(-1);
					setSeesionStatus(-1);
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.startsession_fail_str), Toast.LENGTH_SHORT);
				}
			}
			break;
			// Reads the total time case-insensitively: "000 TOTAL_TIME=180" gives 180. When the
			// value is missing or 0 or less, the current program's local duration is used. The
			// progress timer then starts counting.
			case nGetSession_PlayDuration_step://get play duration
			case nGetSessionTotalTime_PlayNext_step:
			{
				boolean bOK=false;
				int total_time=-1;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000")){
						bOK=true;
						strRet=strRet.toLowerCase();
						String split="total_time=";
						int pos=strRet.indexOf(split);
						if(-1!=pos){
							String strTotalTime=strRet.substring(pos+split.length());
							strTotalTime=strTotalTime.trim();
							total_time=Integer.parseInt(strTotalTime);
						}
					}
				}
				UIUtil.hideProgress(vSelf);
				stopThread();
				if(bOK){//go on
					ProgramPlayData data=mProgramPlayData;
					if(total_time<=0){
						int indexProgramPlay=mProgramPlayData.getcurindexPlayProgram();
						ArrayList<PlayProgramData> listPrograms=mProgramPlayData.getProgramArray();
						PlayProgramData playdata=listPrograms.get(indexProgramPlay);
						total_time=playdata.getTotalDuration();
					}
					data.setSessionTotalTime(total_time);
					this.sendMsg(UIHandlerEvent.PLAYNEXT_UIHANDLEREVENT,0, null);
					startTimer();
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.getsession_playduration_fail_str), Toast.LENGTH_SHORT);
				}
			}
			break;
			// Volume set; STAT=1 now starts the session on each of the three paths.
			case mInitSessionVol_SetSessionAttr_step://play volume set, start session
			case mInitSessionVol_SetSessionAtrr_PlayNext_step:
			case mInitSessionVol_SetSessionAttr_File_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					strSendData="session set "+mSessionId+"\tSTAT=1";
					if(mInitSessionVol_SetSessionAttr_step==mcurStep){
						mcurStep=nStartSession_step;
					}else if(mInitSessionVol_SetSessionAtrr_PlayNext_step==mcurStep){
						mcurStep=nStartSession_PlayNext_step;
					}else if(mInitSessionVol_SetSessionAttr_File_step==mcurStep){
						mcurStep=nStartSession_File_step;
					}
					mShortConnectingThread.enableContinue();
				}else{
					if(strRet.indexOf("invalid program")>0){
						this.stop();
						UIUtil.showToast(context.getResources().getString(R.string.invalid_program_tip_str), Toast.LENGTH_SHORT);
					}else{
						UIUtil.hideProgress(vSelf);
						UIUtil.showToast(context.getResources().getString(R.string.setsessionattr_fail_str), Toast.LENGTH_SHORT);
						stopThread();
					}
				}
			}
			break;
			// The leftover session is gone; play continues at the saved index whatever the reply
			// said.
			case mDeletePreSession_step://previous session removed
				{
					playContine(mCurIndex);
				}
				break;
			case mAddTerms_ChangeTermInfo_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					// Pending removals go out on the same connection. Without them the chain ends
					// and ADDMORETERM carries the added list.
					if(!TextUtils.isEmpty(mRemoveTerms)){
						mcurStep=mRemoveTerms_ChangeTermInfo_step;
						strSendData="session rm_term "+mProgramPlayData.getSessionID()+","+mRemoveTerms;
						mShortConnectingThread.enableContinue();
					}else{
						UIUtil.hideProgress(vSelf);
						stopThread();
						sendMsg(UIHandlerEvent.ADDMORETERM_UIHANDLEREVENT,-1,mAddTerms);
					}
				}else{
					UIUtil.hideProgress(vSelf);
					stopThread();
					UIUtil.showToast(context.getResources().getString(R.string.removeterm_fail_str), Toast.LENGTH_SHORT);
					return;
				}
			}
			break;
			case mRemoveTerm_step://remove terms from session
			case mRemoveTerms_ChangeTermInfo_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				UIUtil.hideProgress(vSelf);
				stopThread();
				if(bOK){//go on
					// Single removal posts REMOVETERM with the index, and the batch removal posts
					// REMOVEMORETERM with the id list.
					if(mRemoveTerm_step==mcurStep){
						this.sendMsg(UIHandlerEvent.REMOVETERM_UIHANDLEREVENT,mDeletedTermIndex, null);
					}else if(mRemoveTerms_ChangeTermInfo_step==mcurStep){
						this.sendMsg(UIHandlerEvent.REMOVEMORETERM_UIHANDLEREVENT,-1,mRemoveTerms);
					}
				}else{
					UIUtil.showToast(context.getResources().getString(R.string.removeterm_fail_str), Toast.LENGTH_SHORT);
				}
			}
			break;
			// Session removed; four chains end here. The heartbeat is stopped before the reply is
			// checked, so no heartbeat follows even on failure. When mUICallBackProgramManager is
			// null, none of the state resets below run.
			case nDeleteProgram_step://delete session
			case nStopDeleteSession_step:
			case nDeleteSession_step:
			case nDeleteSession_ContinuPlayNext_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				stopHearbeatTimer();
				UIUtil.hideProgress(vSelf);
				stopThread();
				if(bOK){//go on
					stopTimer();
					if(mUICallBackProgramManager!=null){
						if(nDeleteProgram_step==mcurStep){
							mUICallBackProgramManager.deleteFinish(this);
						}
						else if(nStopDeleteSession_step==mcurStep){
							mUICallBackProgramManager.stopFinish(this);
							mProgramPlayData.setSessionID(-1);
							mProgramPlayData.setSessionPlayedTime(0);
							setSeesionStatus(0);
						}else if(nDeleteSession_step==mcurStep){
							mProgramPlayData.setSessionPlayedTime(0);
							mProgramPlayData.setSessionID(-1);
							this.setSeesionStatus(-1);
						}else if(nDeleteSession_ContinuPlayNext_step==mcurStep){
							mProgramPlayData.setSessionPlayedTime(0);
							mProgramPlayData.setSessionID(-1);
							this.setSeesionStatus(-1);
							PlayProgramData data=mProgramPlayData.getCurPlayProgram();
							int nID=data.getID();
							String strPath=data.getName();
							if(-1==nID){//local file
								File filePay=new File(strPath);
								if(filePay.exists()){
									bisPlayFile=true;
									mcurStep=nNew_File_Play_Logon_step;
									Logon(R.string.startplay_program_str);
								}else{
									UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
								}
							}else{
								bisPlayFile=false;
								mcurStep=nNew_Play_Logon_step;
								Logon(R.string.startplay_program_str);
							}
						}
					}	
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.rmsession_fail_str), Toast.LENGTH_SHORT);
				}	
			}
			break;
			case nPauseSession_step://pause session
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				UIUtil.hideProgress(vSelf);
				stopThread();
				// Pausing also stops the frame timer of a file stream, so the parser keeps its
				// position.
				if(bOK){
					if(bisPlayFile&&mFilePlayControl!=null){
						mFilePlayControl.pause();
					}
					stopTimer();
					if(mUICallBackProgramManager!=null){
						mUICallBackProgramManager.pauseFinish(this);
					}
					setSeesionStatus(2);
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.pausesession_fail_str), Toast.LENGTH_SHORT);
				}
			}
			break;
			case nPlaySession_Pause_step://replay session
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				// Resuming restarts the progress count and, for files, the frame timer at the
				// parser's frame duration.
				if(bOK){
					startTimer();
					if(bisPlayFile&&mFilePlayControl!=null){
						mFilePlayControl.resume(false);
					}
					if(mUICallBackProgramManager!=null){
						mUICallBackProgramManager.rePlayFinish(this);
					}
					setSeesionStatus(1);
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.replaysession_fail_str), Toast.LENGTH_SHORT);						
				}
			}
			break;
			case nStopSession_step://stop session
			case nStopSession_PlayNext_step:
			case nStopSession_PlayNext_File_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					stopTimer();
					// A plain stop goes on to remove the session. The play-next variants reuse the
					// session under a new NAME and PROGRAM_ID or TOTAL_TIME, then go through the
					// volume and start steps.
					if(nStopSession_step==mcurStep){
						mcurStep=nStopDeleteSession_step;
						strSendData="session rm "+mProgramPlayData.getSessionID();
					}
					else if(nStopSession_PlayNext_step==mcurStep){
						mcurStep=nSetSessionAtrr_PlayNext_step;
						ProgramPlayData data=mProgramPlayData;
						String name=data.getProgramPlayName();
						int indexProgramPlay=mProgramPlayData.getcurindexPlayProgram();
						ArrayList<PlayProgramData> listPrograms=mProgramPlayData.getProgramArray();
						PlayProgramData playdata=listPrograms.get(indexProgramPlay);
						String progranName=playdata.getName();
					
						String strProgramID=playdata.getID()+"";
						strSendData="session set "+mSessionId+"\tNAME="+progranName+"\tPROGRAM_ID="+strProgramID;
					}
					else if(nStopSession_PlayNext_File_step==mcurStep){
						mcurStep=nSetSessionAttr_File_step;
						ProgramPlayData data=mProgramPlayData;
						String name=data.getProgramPlayName();
						int indexProgramPlay=mProgramPlayData.getcurindexPlayProgram();
						ArrayList<PlayProgramData> listPrograms=mProgramPlayData.getProgramArray();
						PlayProgramData playdata=listPrograms.get(indexProgramPlay);
						String progranName=playdata.getName();
					
						int totalDuration=playdata.getTotalDuration();
						strSendData="session set "+mSessionId+"\tNAME="+progranName+"\tTOTAL_TIME="+totalDuration;
					}
					mShortConnectingThread.enableContinue();
				}else{
					UIUtil.hideProgress(vSelf);
					stopThread();
					UIUtil.showToast(context.getResources().getString(R.string.stopsession_fail_str), Toast.LENGTH_SHORT);						
				}	
			}
			break;
			case nSeekToSession_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				if(bOK){//go on
					// The confirmed seek becomes the played time, and SEEKTOCURTIME carries it to
					// the UI.
					mProgramPlayData.setSessionPlayedTime(mseektotime);
					mseektotime=-1;
					if(mUICallBackProgramManager!=null)
					{
						mUICallBackProgramManager.seektoFinish(this);
					}
					setSeesionStatus(1);
					sendMsg(UIHandlerEvent.SEEKTOCURTIME_UIHANDLEREVENT, mProgramPlayData.getSessionPlayedTime(), null);
				}else{
					UIUtil.hideProgress(vSelf);
					UIUtil.showToast(context.getResources().getString(R.string.seektosession_fail_str), Toast.LENGTH_SHORT);						
				}	
			}
			break;
			case nAdjVol_Session_step:
			{
				boolean bOK=false;
				if(!TextUtils.isEmpty(strRet)){
					if(strRet.startsWith("000"))
						bOK=true;
				}
				UIUtil.hideProgress(vSelf);
				stopThread();
				if(bOK){//go on
					// On success the UI gets the new volume; on failure it gets the current status
					// in arg1.
					sendMsg(UIHandlerEvent.ADJUSTVOL_UIHANDLEREVENT, mseektovol, null);
				}else{
					sendMsg(UIHandlerEvent.ADJUSTVOL_FAILED_UIHANDLEREVENT, mstatus, null);
				}	
			}
			break;
		}
	}
	
	/**
	 * Posts what, arg1 and obj to mUIHandler; nothing happens when no handler is set.
	 */
	private void sendMsg(int nTypeID,int nID,Object data){
		if(mUIHandler!=null){
			Message msg=new Message();
			msg.what=nTypeID;
			msg.arg1=nID;
			msg.obj=data;
			mUIHandler.sendMessage(msg);
		}
	}
	public void stopThread(){
		if(mShortConnectingThread!=null){
			mShortConnectingThread.stopThread();
			mShortConnectingThread=null;
		}	
	}
	public void stopThread_heartbeat(){
		if(mShortConnectingThread_heartbeat!=null){
			mShortConnectingThread_heartbeat.stopThread();
			mShortConnectingThread_heartbeat=null;
		}	
	}
	/**
	 * Always builds a new session. A program id of -1 means its name is a local file path, which
	 * must exist, or only a toast is shown. Any other id, including 0, takes the stream path.
	 */
	public void startPlay(int nProgramID){
		mProgramPlayData.setcurindexPlayProgram(nProgramID);
		mProgramPlayData.setSessionPlayedTime(0);
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		if(-1==nID){//local file
			File filePay=new File(strPath);
			if(filePay.exists()){
				bisPlayFile=true;
				 mcurStep=nNew_File_Play_Logon_step;
				 Logon(R.string.startplay_program_str);
			}else{
				UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
			}
		}else{
			bisPlayFile=false;
			mcurStep=nNew_Play_Logon_step;
			Logon(R.string.startplay_program_str);
		}
	}
	/**
	 * A session can only be reused between two programs of the same kind, judged by the sign of
	 * their ids. Going from id 12 to -1, or from -1 to 12, removes the session and recreates it.
	 * Otherwise the existing session is reused when mSessionId is positive, and a new one is made
	 * when it is not.
	 */
	private void PlayNext(int nProgramID){
		mProgramPlayData.setcurindexPlayProgram(nProgramID);
		mProgramPlayData.setSessionPlayedTime(0);
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		int preID=mProgramPlayData.getPrePlayProgram().getID();
		if((preID>0&&nID<=0)||preID<=0&&nID>0){//delete session and play
			deleteSessionContinuePlayNext();
		}else{
			if(-1==nID){//local file
				File filePay=new File(strPath);
				if(filePay.exists()){
					bisPlayFile=true;
					 if(mSessionId<=0){
						 mcurStep=nNew_File_Play_Logon_step;
					 }
					 else{
						 mcurStep=nPlayNext_File_Logon_step;
					 }
					 Logon(R.string.startplay_program_str);
				}else{
					UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
				}
			}else{
				bisPlayFile=false;
				if(mSessionId<=0){
					mcurStep=nNew_Play_Logon_step;
				}else{
					mcurStep=nPlayNext_Logon_step;
				}
				Logon(R.string.startplay_program_str);
			}
		}
	}
	/**
	 * Makes curPlayID current and compares it with the program at nProgramID to decide whether the
	 * session can be reused.
	 */
	private void PlaySwitchNext(int nProgramID,int curPlayID){
		mProgramPlayData.setcurindexPlayProgram(curPlayID);
		mProgramPlayData.setSessionPlayedTime(0);
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		int nextID=mProgramPlayData.getPlayProgram(nProgramID).getID();
		if((nextID>0&&nID<=0)||nextID<=0&&nID>0){//delete session and play
			deleteSessionContinuePlayNext();
		}else{
			if(-1==nID){//local file
				File filePay=new File(strPath);
				if(filePay.exists()){
					bisPlayFile=true;
					 if(mSessionId<=0){
						 mcurStep=nNew_File_Play_Logon_step;
					 }
					 else{
						 mcurStep=nPlayNext_File_Logon_step;
					 }
					 Logon(R.string.startplay_program_str);
				}else{
					UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
				}
			}else{
				bisPlayFile=false;
				if(mSessionId<=0){
					mcurStep=nNew_Play_Logon_step;
				}else{
					mcurStep=nPlayNext_Logon_step;
				}
				Logon(R.string.startplay_program_str);
			}
		}
	}
	/**
	 * Compares with the program after the new index, which is the one just left.
	 */
	private void PlayPre(int nProgramID){
		mProgramPlayData.setcurindexPlayProgram(nProgramID);
		mProgramPlayData.setSessionPlayedTime(0);
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		int nextID=mProgramPlayData.getNextPlayProgram().getID();
		if((nextID>0&&nID<=0)||nextID<=0&&nID>0){//delete session and play
			deleteSessionContinuePlayNext();
		}else{
			if(-1==nID){//local file
				File filePay=new File(strPath);
				if(filePay.exists()){
					bisPlayFile=true;
					 if(mSessionId<=0){
						 mcurStep=nNew_File_Play_Logon_step;
					 }
					 else{
						 mcurStep=nPlayNext_File_Logon_step;
					 }
					 Logon(R.string.startplay_program_str);
				}else{
					UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
				}
			}else{
				bisPlayFile=false;
				if(mSessionId<=0){
					mcurStep=nNew_Play_Logon_step;
				}else{
					mcurStep=nPlayNext_Logon_step;
				}
				Logon(R.string.startplay_program_str);
			}
		}
	}
	/**
	 * Compares with the program at curPlayID, the one being left.
	 */
	private void RandomPlayNext(int nProgramID,int curPlayID){
		mProgramPlayData.setcurindexPlayProgram(nProgramID);
		mProgramPlayData.setSessionPlayedTime(0);
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		int preID=mProgramPlayData.getPlayProgram(curPlayID).getID();
		if((preID>0&&nID<=0)||preID<=0&&nID>0){//delete session and play
			deleteSessionContinuePlayNext();
		}else{
			if(-1==nID){//local file
				File filePay=new File(strPath);
				if(filePay.exists()){
					bisPlayFile=true;
					 if(mSessionId<=0){
						 mcurStep=nNew_File_Play_Logon_step;
					 }
					 else{
						 mcurStep=nPlayNext_File_Logon_step;
					 }
					 Logon(R.string.startplay_program_str);
				}else{
					UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
				}
			}else{
				bisPlayFile=false;
				if(mSessionId<=0){
					mcurStep=nNew_Play_Logon_step;
				}else{
					mcurStep=nPlayNext_Logon_step;
				}
				Logon(R.string.startplay_program_str);
			}
		}
	}
	/**
	 * For a file the seek happens locally: frame = sec*frames/duration, multiplied first in
	 * integer maths. For example 30 s into 11487 frames over 300 s gives frame 1148. Stream
	 * programs go through the server seek chain instead.
	 */
	public void seekTo(int sec){
		mseektotime=sec;
		PlayProgramData data=mProgramPlayData.getCurPlayProgram();
		int nID=data.getID();
		String strPath=data.getName();
		if(-1==nID){//local file
			File filePay=new File(strPath);
			if(filePay.exists()){
				int frame=sec*mFilePlayControl.getFrames()/mFilePlayControl.getDuration();
				mFilePlayControl.seektoFrame(frame);
			}else{
				UIUtil.showToast(context.getResources().getString(R.string.playprogram_err_str), Toast.LENGTH_SHORT);
			}
		}else{
			mcurStep=nSeekTo_Logon_step;
			Logon(R.string.startplay_program_str);
		}
	}
	/**
	 * Always runs a server chain, even for file programs.
	 */
	public void adjVol(int vol){
		mseektovol=vol;
		mcurStep=nAdjVol_Session_Logon_step;
		Logon(R.string.startplay_program_str);
	}
	/**
	 * With no session, deleteFinish is called right away. Otherwise the file stream stops at once,
	 * without waiting for the server reply.
	 */
	public void delete (){
		if(mProgramPlayData.getSessionID()<0){
			mUICallBackProgramManager.deleteFinish(this);
			return;
		}
		mcurStep=nDelete_Logon_step;
		Logon(R.string.delete_program_str);
		if(bisPlayFile){
			mFilePlayControl.stop();
		}
	}
	/**
	 * Returns true only when there was no session to remove; false means a removal was started and
	 * will finish asynchronously.
	 */
	public boolean deleteSession(){
		boolean bOK=false;
		int nID=mProgramPlayData.getSessionID();
		if(nID>=0){
			mcurStep=nDeleteSession_Logon_step;
			Logon(R.string.delete_program_str);
			if(bisPlayFile){
				mFilePlayControl.stop();
			}
		}else{
			bOK=true;
		}
		return bOK;
	}
	/**
	 * With no session there is nothing to remove, so the current program starts directly.
	 */
	public void deleteSessionContinuePlayNext(){
		int nID=mProgramPlayData.getSessionID();
		if(nID>=0){
			mcurStep=nDeleteSession_PlayNext_Logon_step;
			Logon(R.string.delete_program_str);
		}else{
			startPlay(mProgramPlayData.getcurindexPlayProgram());
		}
	}
	
	public void removeTerm(int term){
		mDeletedTermIndex=term;
		mcurStep=mRemoveTerm_Logon_step;
		Logon(R.string.delete_program_str);
	}
	
	/**
	 * Any leftover session is removed first, and playback continues once that reply arrives.
	 */
	public void play(int curIndex){
		if(-1!=this.mPreSessionID){
			mCurIndex=curIndex;
			this.mcurStep=mDeletePreSession_Logon_step;
			Logon(R.string.startplay_program_str);
		}else{
			playContine(curIndex);
		}
	}
	
	/**
	 * Paused resumes the existing session; 0 or -1 starts a new one; when already playing, nothing
	 * happens.
	 */
	private void playContine(int curIndex){
		if(2==mstatus){
			mcurStep=nOld_Play_Logon_step;
			Logon(R.string.startplay_program_str);
		}else if((mstatus==0)||(-1==mstatus)){
			startPlay(curIndex);
		}
	}
	/**
	 * Only a playing session can be paused.
	 */
	public void Pause(){
		if(1==this.mstatus){
			mcurStep=nPause_Logon_step;
			Logon(R.string.delete_program_str);
		}
	}
	
	/**
	 * Acts only when the status is playing or paused; the file stream stops before the server
	 * confirms.
	 */
	public void stop(){
		if(1==mstatus||2==mstatus){
			mcurStep=nStop_Logon_step;
			Logon(R.string.delete_program_str);
			if(bisPlayFile){
				mFilePlayControl.stop();
			}
		}
	}
	
	/**
	 * Only acts while playing or paused and when the list holds more than one program. A random
	 * pick draws from count-1 slots and shifts values at or above cur by one: with count 5 and cur
	 * 2, draws 0 to 3 become 0, 1, 3 or 4, never 2. The sequential step goes to cur-1, or wraps to
	 * the last program in circle mode.
	 */
	public void playPre(){
		if(2==mstatus||1==mstatus){
			ArrayList<PlayProgramData> progams=mProgramPlayData.getProgramArray();
			int cur=mProgramPlayData.getcurindexPlayProgram();
			int count=progams.size();
			if(count>1){
				//program are random
				boolean bRandom=mProgramPlayData.getRandomPlay();
				if(bRandom&&count>1){
					int tmpcount=count-1;
					double randomValue=Math.random()*tmpcount;
					int randomInt=(int) randomValue;
					if(randomInt>=cur){
						randomInt+=1;
					}
					// The progress count and the stream are stopped before switching, so no tick
					// lands on the new program early.
					stopTimer();
					if(bisPlayFile){
						mFilePlayControl.stop();
					}
					RandomPlayNext(randomInt,cur);
				}else{
					if(cur>0){//play previous
						stopTimer();
						if(bisPlayFile){
							mFilePlayControl.stop();
						}
						PlayPre(cur-1);
					}else if(0==cur){
						boolean bCircle=mProgramPlayData.getCirclePlay();
						if(bCircle){
							stopTimer();
							if(bisPlayFile){
								mFilePlayControl.stop();
							}
							PlayPre(count-1);
						}
					}
				}
			}
		}
	}
	/**
	 * Mirrors playPre going forward; past the last program it wraps to 0 only in circle mode.
	 */
	public void playNext(){
		if(2==mstatus||1==mstatus){
			ArrayList<PlayProgramData> progams=mProgramPlayData.getProgramArray();
			int cur=mProgramPlayData.getcurindexPlayProgram();
			int count=progams.size();
			if(count>1){
				//program are random
				boolean bRandom=mProgramPlayData.getRandomPlay();
				if(bRandom&&count>1){
					int tmpcount=count-1;
					double randomValue=Math.random()*tmpcount;
					int randomInt=(int) randomValue;
					if(randomInt>=cur){
						randomInt+=1;
					}
					stopTimer();
					if(bisPlayFile){
						mFilePlayControl.stop();
					}
					RandomPlayNext(randomInt,cur);
				}else{
					if(count-1>cur){//play next
						stopTimer();
						if(bisPlayFile){
							mFilePlayControl.stop();
						}
						PlayNext(cur+1);
					}else{
						boolean bCircle=mProgramPlayData.getCirclePlay();
						if(bCircle){
							stopTimer();
							if(bisPlayFile){
								mFilePlayControl.stop();
							}
							PlayNext(0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Needs playing or paused status and more than one program.
	 */
	public void playSwitch(int nProgramID,int curPlayID){
		if(2==mstatus||1==mstatus){
			ArrayList<PlayProgramData> progams=mProgramPlayData.getProgramArray();
			int count=progams.size();
			if(count>1){
				stopTimer();
				if(bisPlayFile){
					mFilePlayControl.stop();
				}
				PlaySwitchNext(nProgramID,curPlayID);
			}
		}
	}
	
	/**
	 * Requires a session id of 0 or more and at least one non-empty term list set through
	 * setChangeTermInfo.
	 */
	public void changTermInfoFromSession(){
		if(mProgramPlayData.getSessionID()>=0&&(!TextUtils.isEmpty(mAddTerms)||!TextUtils.isEmpty(mRemoveTerms))){
			mcurStep=mChangeTermInfo_Logon_step;
			Logon(R.string.startplay_program_str);
		}
	}
	
	/**
	 * Streams an MP3 file to the server over UDP. start parses the file info, a worker thread
	 * opens or seeks the file, and the result reaches mHandlerFile, which starts the frame timer
	 * and the progress count. Each timer tick sends one frame prefixed with a 4-byte serial and
	 * the session id.
	 */
	class FilePlayControl implements ISendDataCallBack{
		/**
		 * Frames delivered through send; the parser is paused once it holds 3 or more.
		 */
		Vector<byte[]> array=new Vector<byte[]>();
		Mp3Parse mMp3Parse=null;
		String strMp3FilePath=null;
		Mp3FileDealThread mMp3FileDealThread=null;
		Mp3FileSendTimer mMp3FileSendTimer=null;
		/**
		 * Frame timer, separate from the outer heartbeat timer of the same name.
		 */
		Timer mTimer=null;
		
		String strServerIp;
		/**
		 * Destination UDP port for every frame.
		 */
		int mUdpPort=15001;
		/**
		 * Frames sent since the last open or seek; added to mseektoframs to work out elapsed time.
		 */
		int mSeriaNo=0;
		
		int mseektoframs=0;
		/**
		 * Returns 0 while no parser exists.
		 */
		public int getFrames(){
			int ret=0;
			if(mMp3Parse!=null){
				ret=mMp3Parse.getFrames();
			}
			return ret;
		}
		public int getDuration(){
			int ret=0;
			if(mMp3Parse!=null){
				ret=mMp3Parse.getDuration();
			}
			return ret;
		}
		
		public void setMp3FilePath(String strPath){
			strMp3FilePath=strPath;
		}
		/**
		 * Stops the progress count and the frame timer, then reopens the file at the frame on a
		 * new worker; the success message restarts both.
		 */
		public void seektoFrame(int nTotalFram){
			stopTimer();
			stopPlayTimer();
			mMp3FileDealThread= new Mp3FileDealThread(nTotalFram);
			mMp3FileDealThread.start();
		}
		public FilePlayControl(){
			LogonInfo data=LogonInfo.getInstance();
			strServerIp=data.getServerIp();
		}
		/**
		 * Callback from Mp3Parse; the serial goes in front of the frame bytes.
		 */
		@Override
		public void send(byte[] data,int nSeriaNo) {
			byte[] sendDataSrc=new byte[data.length+4];
			byte[] seria=UIUtil.toHH(nSeriaNo);
			System.arraycopy(seria, 0, sendDataSrc, 0, seria.length);
			System.arraycopy(data, 0, sendDataSrc,4, data.length);
			
			array.add(sendDataSrc) ;
			if(array.size()>=3){
				if(mMp3Parse!=null){
					mMp3Parse.Pause();
				}
			}
		}
		
		
		final int MSG_DEALFILE_SUCCESS=0;
		final int MSG_DEALFILE_FAIL=1;
		final int MSG_PLAYFILE_FINISH=2;
		final int MSG_PLAYFILE_FAIL=3;
		/**
		 * 0 stopped, 1 playing, 2 paused.
		 */
		int mfilePlayStatu=0;
		
		void pause(){
			mfilePlayStatu=2;
			stopPlayTimer();
		}
		/**
		 * True skips restarting the frame timer; stop passes true so that it only changes status.
		 */
		void resume(boolean bsAdjTime){
			if(!bsAdjTime){
				if(mMp3Parse!=null){
					startPlayTimer(mMp3Parse.getFrameDuration());
				}
			}
			mfilePlayStatu=1;
		}
		/**
		 * stop() sets mfilePlayStatu to 0 just before the check, so the open branch is reached.
		 * Returns true only when parseMp3FileInfo returns 0, and the open then continues on the
		 * worker thread; on false nothing is left running.
		 */
		boolean start(){
			boolean bret= false;
			this.stop();
			mSeriaNo=0;
			mMp3Parse=new Mp3Parse(this);
			if(0==this.mfilePlayStatu){
				mMp3FileDealThread= new Mp3FileDealThread(0);
				int nRet=mMp3Parse.parseMp3FileInfo(strMp3FilePath);
				if(0==nRet)
					bret=true;
				if(bret){
					mMp3FileDealThread.start();
				}
			}
			return bret;
		}
		void stop(){
			this.stopPlayTimer();
			this.resume(true);
			mfilePlayStatu=0;
		}
		
		/**
		 * The period is truncated to whole milliseconds, so 26.12 becomes 26; Mp3FileSendTimer
		 * makes up the fraction. The first tick runs at once.
		 */
		void startPlayTimer(float fduration){
			stopPlayTimer();
			mMp3FileSendTimer= new Mp3FileSendTimer();
			mMp3FileSendTimer.setFrameDuration(fduration);
			mTimer= new Timer();
			mTimer.schedule(mMp3FileSendTimer, 0,(long)fduration);
		}
		/**
		 * A cancelled Timer cannot schedule again, so startPlayTimer always creates a new one.
		 */
		void stopPlayTimer(){
			try {
				if(mTimer!=null){
					mTimer.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Lets the worker and timer threads hand results to mHandlerFile.
		 */
		void sendMessageThread(int msgID,Object data){
			Message msg=new Message();
			msg.what=msgID;
			msg.obj=data;
			mHandlerFile.sendMessage(msg);
		}
		/**
		 * Created without a Looper, so it runs on the looper of the thread that constructed this
		 * manager. On success obj is the seek frame: frame 1148 of 11487 over 300 s sets the
		 * played time to 29. A failure sets the played time to the total, so the next progress
		 * tick advances to the next program.
		 */
		Handler mHandlerFile = new Handler(){
            @Override
            public void handleMessage(Message msg) {
				switch(msg.what){
					case MSG_DEALFILE_SUCCESS:
						mSeriaNo=0;
						int nSek=Integer.parseInt(msg.obj.toString());
						int nDuration=mMp3Parse.getDuration();
						int per=nSek*nDuration/getFrames();
						mProgramPlayData.setSessionPlayedTime(per);
						mProgramPlayData.setSessionTotalTime(nDuration);
						float fduration=mMp3Parse.getFrameDuration();
						startPlayTimer(fduration);
						startTimer();
						mfilePlayStatu=1;
						break;
					case MSG_DEALFILE_FAIL:
						int programTotalTime=mProgramPlayData.getSessionTotalTime();
						mProgramPlayData.setSessionPlayedTime(programTotalTime);
						break;
					case MSG_PLAYFILE_FAIL:
					{
						stop();
						int failTotalTime=mProgramPlayData.getSessionTotalTime();
						mProgramPlayData.setSessionPlayedTime(failTotalTime);
					}
						break;
				}
            }
		};
		/**
		 * Sends one frame per tick and adds the fractional part of the frame duration each time.
		 * Once that sum exceeds one frame duration, a tick is skipped and the sum reduced. At
		 * 26.12 ms and 26 ms ticks, one tick in about 218 is skipped.
		 */
		class Mp3FileSendTimer extends TimerTask{

			float mfFrameDuration=26.0f;
			int mTimes=0;
			float sum_timediff=0.0f;
			public void setFrameDuration(float data){
				mfFrameDuration=data;
				float timediff=Math.abs(data-mfFrameDuration);
				mTimes=(int) (1.0f/timediff);
			}
			@Override
			public void run() {	
				// Raises the timer thread to audio priority so the frame pacing holds.
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				if(sum_timediff>mfFrameDuration){
					sum_timediff-=mfFrameDuration;
				}else{
					sum_timediff+=(mfFrameDuration-(long)mfFrameDuration);
					byte[] frameData = null;
					try
					{
						byte[] nextFrame=mMp3Parse.parseGetNextFrame();
						// An empty or null frame ends the stream: reason 0 posts FINISH, and any
						// other reason posts FAIL.
						if(null==nextFrame||nextFrame.length<=0){
							int nType=mMp3Parse.parseGetReason();
							if(0==nType){
								sendMessageThread(MSG_PLAYFILE_FINISH,null);
							}
							else{
								sendMessageThread(MSG_PLAYFILE_FAIL,null);
							}
							return;
						}
						byte[] sendDataSrc=new byte[nextFrame.length+4];
						int nSeriaNo=mSeriaNo;
						mSeriaNo++;
						byte[] seria=UIUtil.toHH(nSeriaNo);
						System.arraycopy(seria, 0, sendDataSrc, 0, seria.length);
						System.arraycopy(nextFrame, 0, sendDataSrc,4, nextFrame.length);
						frameData=sendDataSrc;
					}catch(Exception e){
						e.printStackTrace();
					}
					if(frameData != null){
						FullDataSendto(mSessionId, mSeriaNo, frameData, frameData.length);
						try
						{
							// Elapsed seconds = duration*(frames sent + seek offset)/total frames.
							int nPer=getDuration()*(mSeriaNo+mseektoframs)/getFrames();
							mProgramPlayData.setSessionPlayedTime(nPer);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			/**
			 * Packet layout: the session id bytes from toHH, then the serial-prefixed frame. A
			 * length of 0 or less sends nothing.
			 */
			void FullDataSendto(int nID,int seriaNo,byte[] data,int length){
				if(0>=length)
					return;
				
				byte[] sessionID=UIUtil.toHH(nID);
				int bytelength=sessionID.length+length;
				byte[] dataSrc=new byte[bytelength];
				System.arraycopy(sessionID,0,dataSrc, 0,sessionID.length);
				System.arraycopy(data,0,dataSrc, sessionID.length+0, length);
				
				UIUtil.Udp_sendto(dataSrc,bytelength,strServerIp,mUdpPort);
			}
		}
		/**
		 * Opens from the start, or seeks when given a positive frame. The constructor stores the
		 * offset in mseektoframs so progress includes it.
		 */
		class Mp3FileDealThread extends Thread{
			int mseektoFrame=0;
			public Mp3FileDealThread(int nSeektoframe){
				mseektoFrame=nSeektoframe;
				mseektoframs=mseektoFrame;
			}
			/**
			 * Interrupts the thread and waits up to one second for it to end.
			 */
			public void stopTread(){
				try
				{
					this.interrupt();
					this.join(1000L);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void run() {
				int nReult=-1;
				if(mseektoFrame>0){
					nReult=mMp3Parse.parseSeektoFrame(mseektoFrame);
				}else{
					nReult=mMp3Parse.parseOpen(0);
				}
				if(nReult==0){
					sendMessageThread(MSG_DEALFILE_SUCCESS,mseektoFrame);
				}else{
					sendMessageThread(MSG_DEALFILE_FAIL,null);
				}
			}
		}
	}
	/**
	 * Heartbeat timer, armed for one run at a time.
	 */
	Timer mTimer=null;
	HeartbeatTimerTask mHeartbeatTimerTask=null;
	/**
	 * Schedules a single heartbeat after 15000 ms. dealServerData_heartbeat re-arms it after each
	 * successful query, so heartbeats repeat about every 15 s plus the round trip.
	 */
	void startHearbeatTimer(){
		stopHearbeatTimer();
		mHeartbeatTimerTask=new HeartbeatTimerTask();
		mTimer= new Timer();
		mTimer.schedule(mHeartbeatTimerTask, 15000);
	}
	void stopHearbeatTimer(){
		try {
			if(mTimer!=null){
				mTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the Timer thread; it resets the heartbeat step and opens a new heartbeat connection.
	 */
	class HeartbeatTimerTask extends TimerTask{
		@Override
		public void run() {
			mcurStep_heartbeat=mHearbeat_Logon_step;
			LogonHeartBeat(R.string.startplay_program_str);
		}
	}
	
	/**
	 * Counting begins only in onServiceConnected, keyed by the association id, after the bind
	 * completes.
	 */
	void startTimer(){
		stopTimer();
		Intent intent=new Intent(context,ProgressTimeService.class);
		isBind=context.bindService(intent, connection,Context.BIND_AUTO_CREATE);
	}
	/**
	 * Stops the count for this association before unbinding; unbindService is only called when the
	 * earlier bind succeeded.
	 */
	void stopTimer(){
		try {
			if(progressTimeService!=null)
				progressTimeService.stopTimeCount(mProgramPlayData.getAssociationID());
			if(isBind){
				context.unbindService(connection);
				isBind=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void switchNotifyUI(){
		
	}
	
	/**
	 * Implemented by the owner. Each method receives this manager after its server step succeeds,
	 * and stopFinish is also called after a heartbeat or connection failure.
	 */
	public interface UICallBackProgramManager{
		public void stopFinish(OneProgramManager mProgramManager);
		public void deleteFinish(OneProgramManager mProgramManager);
		public void startPlayFinish(OneProgramManager mProgramManager);
		public void PlayFinish(OneProgramManager mProgramManager);
		public void pauseFinish(OneProgramManager mProgramManager);
		public void rePlayFinish(OneProgramManager mProgramManager);
		public void seektoFinish(OneProgramManager mProgramManager);
	}
	
	ProgressTimeService progressTimeService;
	
	/**
	 * Called once per counted second. Below the total it adds one and posts the new time. At the
	 * total it stops counting and picks the next program: random, next, wrap to 0 in circle mode,
	 * or remove the session. With total 180, the tick at 179 posts 180 and the following tick
	 * advances.
	 */
	ProgressTimeService.OnProgressUpdateListener onProgressUpdateListener=new ProgressTimeService.OnProgressUpdateListener() {
		
		@Override
		public void timeAddOne() {
			int nTimePlayed=mProgramPlayData.getSessionPlayedTime();
			int nTimeTotal=mProgramPlayData.getSessionTotalTime();
			if(nTimePlayed<nTimeTotal){
				mProgramPlayData.AddSessionPlayedTime(1);
				sendMsg(UIHandlerEvent.SEEKTOCURTIME_UIHANDLEREVENT, nTimePlayed+1, null);
			}else{
				stopTimer();
				sendMsg(UIHandlerEvent.SEEKTOCURTIME_UIHANDLEREVENT, nTimeTotal, null);
				if(bisPlayFile){
					mFilePlayControl.stop();
				}
				ArrayList<PlayProgramData> progams=mProgramPlayData.getProgramArray();
				int cur=mProgramPlayData.getcurindexPlayProgram();
				int count=progams.size();
				if(mProgramPlayData.getRandomPlay()){
					if(count>1){
						int tmpcount=count-1;
						double randomValue=Math.random()*tmpcount;
						int randomInt=(int) randomValue;
						if(randomInt>=cur){
							randomInt+=1;
						}
						RandomPlayNext(randomInt,cur);
					}
					else{
						deleteSession();
					}
				}else{
					if(count-1>cur){//play next
						PlayNext(cur+1);
					}else{
						boolean bCircle=mProgramPlayData.getCirclePlay();
						if(bCircle){
							PlayNext(0);
						}
						else{
							deleteSession();
						}
					}
				}
			}
		}
	};
		
		/**
		 * On connect, keeps the service and starts its count for this association with the
		 * listener above.
		 */
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(getClass().getName(), "onServiceDisconnected()");
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.i(getClass().getName(), "onServiceConnected()");
				ProgressTimeService.ProgressTimeBinder binder2=(ProgressTimeService.ProgressTimeBinder)binder;
				progressTimeService=binder2.getService();
				progressTimeService.startTimeCount(mProgramPlayData.getAssociationID(), onProgressUpdateListener);
			}
		};
		/**
		 * Result of bindService; stopTimer only unbinds when it is true.
		 */
		boolean isBind=false;
	}
