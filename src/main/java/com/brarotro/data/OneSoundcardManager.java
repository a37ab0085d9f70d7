/*
 * Drives one sound card's capture broadcast through a chain of server commands, where each reply
 * decides the next command. doVerb calls play or stop. logon starts a ShortConnectingThread that
 * sends strSendData, and replies reach notifyUI and dealServerData, which switch on mcurStep, set
 * the next command and let the thread continue. Starting sends logon, session new, session
 * add_term, session set and SvrRTime start, then a Timer repeats logon plus SvrRTime heartbeat
 * every 50 seconds; stopping sends logon, SvrRTime stop and session rm. Error reports go to the
 * config UI handler, or to the main one when that is unset.
 */
package com.brarotro.data;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarotro.exchangedata.ISoundcardDoverbData;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.step.ISoundcardDoverbStep;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 单个声卡管理
 */
public class OneSoundcardManager implements ISoundcardDoverbData,ITcpCallback,ISoundcardDoverbStep{
	/**
	 * Card whose name labels the new session and whose id goes into the SvrRTime start command.
	 */
	Soundcard							mSoundcard;
	//状态标记
	static public final int	 			NOCONIIG_TERM_STATUS = 0;
	static public final int 			CONIIGED_NO_OPEN_STATUS = 1;
	static public final int	 			CONIIGED_OPENED_STATUS = 2;
	int									status = NOCONIIG_TERM_STATUS;

	Handler								 mUIHandler;
	Handler								 mConfigUIHandler;
	/**
	 * Command text the connection thread sends next, read through getSendData; logon and each
	 * successful reply step overwrite it.
	 */
	String								 strSendData;
	Handler								 mHandler = new HandleITcpCallback(this);//消息接收后的UI消息
	/**
	 * Which reply dealServerData is waiting for; logon sets it and each successful reply advances
	 * it.
	 */
	int									 mcurStep = 1;
	/**
	 * Connection for the current command chain; stopThread stops it and sets it to null, and logon
	 * replaces it.
	 */
	ShortConnectingThread				 mShortConnectingThread = null;
	/**
	 * Server session ID parsed from the session new reply; -1 means no session, and every path
	 * that ends a broadcast resets it.
	 */
	int 								 mSessionID = -1;
	/**
	 * Counts heartbeats whose reply did not report 0 for this session; three in a row end the
	 * broadcast.
	 */
	int									mHeartBeatCount_Fail = 0;
	/**
	 * stopHearbeatTimer cancels this timer but keeps the reference.
	 */
	Timer								mTimer = null;
	HeartbeatTimerTask					mHeartbeatTimerTask = null;
	/**
	 * Terminal IDs to add to the session; duplicates are kept, and an empty list means
	 * unconfigured.
	 */
	ArrayList<Integer>					mTermIDArray = new ArrayList<Integer>();
	
	//设置主UI消息回调
	public void setHander(Handler UIHandler){
		mUIHandler = UIHandler;
	}
	
	//设置配置时的UI消息回调
	public void setConfigUIHander(Handler UIHandler){
		mConfigUIHandler = UIHandler;
	}
	
	//设置相关声卡
	public void setSoundcard(Soundcard soundcard){
		mSoundcard = soundcard;
	}
	
	public Soundcard getSoundcard(){
		return mSoundcard;
	}
	
	public String getName(){
		return mSoundcard.name;
	}
	
	//清除终端配置
	public void clearTerm(){
		mTermIDArray.clear();
		setStatus(NOCONIIG_TERM_STATUS);
	}
	
	public void removeTermID(int nTermID){
		// Integer.valueOf makes remove delete the matching value rather than the element at that
		// index; removing the last ID moves back to the unconfigured state.
		mTermIDArray.remove(Integer.valueOf(nTermID));
		if(mTermIDArray.size()<=0){
			setStatus(NOCONIIG_TERM_STATUS);
		}
	}
	
	public void addTermID(int nTermID){
		// Each call sets configured-but-idle, whatever the prior status.
		mTermIDArray.add(nTermID);	
		setStatus(CONIIGED_NO_OPEN_STATUS);
	}
	
	public ArrayList<Integer> getTermIDArray(){
		return mTermIDArray;
	}
	
	public boolean IsBroadcasting(){
		return status==CONIIGED_OPENED_STATUS;
	}

	//取得状态字符串描述
	public String getStatusInfo(){
		// This starting value is returned only for a status outside the three constants.
		String strInfo = "空闲";
		if(status == NOCONIIG_TERM_STATUS){
			strInfo = "未配置";
		}
		else if(CONIIGED_NO_OPEN_STATUS == status){
			strInfo = "空闲";
		}
		else if(CONIIGED_OPENED_STATUS == status){
			strInfo = "正在采播";
		}
		return strInfo;
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * With no terminals it sends flag 2 to the config UI; when idle it starts the broadcast, and
	 * when broadcasting it stops it.
	 */
	public void doVerb(){
		if(mTermIDArray==null||mTermIDArray.size()<=0){
			sendMsgToConfigUI(2, null);//请求配置终端
			return;
		}
		if(CONIIGED_NO_OPEN_STATUS == status){
			play();//开启采播
			return;
		}
		if(CONIIGED_OPENED_STATUS == status){
			stop();//停止采播
			return;
		}
	}

	//播放-开启采播
	private void play(){ 
		logon(mPlay_Logon_step,0);
	}

	private void stop(){
		// Stopping the heartbeat timer first keeps a scheduled heartbeat from calling logon and
		// replacing the stop chain's connection and step.
		stopHearbeatTimer();
		logon(mStop_Logon_step,0);
	}	
	
	//登录返回UI消息的状态报送
	private void setStatus(int nStatus){
		// Flag 1 goes to the main UI only when the status really changes, and it is sent before
		// the new value is stored.
		if(status!=nStatus){
			sendMsgToSoundcardUI(1,null);
		}
		status = nStatus;
	}
	
	private boolean sendMsgToSoundcardUI(int flag,Object obj){
		return sendMsg(mUIHandler, flag, obj);
	}
	
	private boolean sendMsgToConfigUI(int flag,Object obj){
		return sendMsg(mConfigUIHandler, flag, obj);
	}
	
	/**
	 * Returns false when the handler is null, which callers use to fall back from the config UI to
	 * the main UI; a null obj sends an empty message carrying only the flag.
	 */
	private boolean sendMsg(Handler UIHandler, int flag,Object obj){
		boolean bRet = false;
		if(null != UIHandler){
			if(obj == null){
				UIHandler.sendEmptyMessage(flag);
			}
			else{
				Message T_Msg = new Message();
				T_Msg.what = flag;
				T_Msg.obj = obj;
				UIHandler.sendMessage(T_Msg);
			}
			bRet = true;
		}
		return bRet;
	}

	//取得要发送给服务器的数据
	@Override
	public String getSendData() {
		return strSendData;
	}

	//为自己的线程提供回调消息
	@Override
	public Handler getHandle() {
		return mHandler;
	}

	//消息接收后的UI消息，需要知道哪些提示不需要提示给上一层
	@Override
	public synchronized void notifyUI(Message msg) {
		switch(msg.what)
		{
			case HandleITcpCallback.TCP_RECEIVE_DATA:
		    	dealServerData((String)msg.obj);
				break;
			case HandleITcpCallback.TCP_CONNECT_FAIL:   //发生中断,则直接显示错误并退出
				stopThread();
				if(!sendMsgToConfigUI(3, null)){
					sendMsgToSoundcardUI(3,null);
				}
				// A failure in the stop or heartbeat chain treats the broadcast as ended: timer
				// stopped, status idle, session cleared and flag 6 sent. A failure in the start
				// chain only reports flag 3.
				if(mHearbeat_Logon_step==mcurStep||mStop_Logon_step==mcurStep||mSendHearbeat_step==mcurStep||mStopPlay_step==mcurStep||mDeleteSession_step==mcurStep){
					Log.d("heartbeat", "notifyUI==>TCP_CONNECT_FAIL");
					stopHearbeatTimer();
					setStatus(CONIIGED_NO_OPEN_STATUS);
					mSessionID = -1;
					sendMsgToConfigUI(6, null);
				}		
				break;

		}
	}

    //处理服务器返回的结果
    void dealServerData(String res){
		boolean bOK;
		// Each case checks the reply to the command sent at mcurStep. On success it sets
		// strSendData and mcurStep for the next command and calls enableContinue; on failure it
		// stops the connection and sends flag 4 with a text.
		switch(this.mcurStep){
			case mPlay_Logon_step: //第一次登录完成
			case mStop_Logon_step: //停止采播时的登录完成
			case mHearbeat_Logon_step: //心跳
				bOK = false;
				if(!TextUtils.isEmpty(res)){
					// The text before the first space must be exactly 000, so "000 ok" passes
					// while a bare "000" with no space fails.
					int nIndex = res.indexOf(" ");//空格前的返回码为000则正确
					if(-1 != nIndex){
						if(res.substring(0, nIndex).compareTo("000") == 0){
							bOK = true;
						}
					}
				}
				if(!bOK){
					stopThread();
					if(!sendMsgToConfigUI(4, "登入服务器失败.")){
						sendMsgToSoundcardUI(4,"登入服务器失败.");
					}
					return;
				}
				if(mPlay_Logon_step == mcurStep){//新建会话
					String strSession = getName()+"声卡采播";
					int nPriority = LogonInfo.getInstance().getUserLevel();
					// A user level of 0 is sent as priority 10, so card "A" at level 0 gives
					// "session new A声卡采播" followed by the tab-separated 66050, 500 and 10.
					if(nPriority==0){
						nPriority=10;
					}
					strSendData = "session new "+strSession+"\t66050\t500\t"+nPriority;
					mcurStep = mNewSession_step;
				}else if(mStop_Logon_step == mcurStep){//停止采播
					strSendData = "SvrRTime stop "+mSessionID;
					mcurStep = mStopPlay_step;
				}else if(mHearbeat_Logon_step == mcurStep){//心跳
					Log.d("heartbeat", "dealServerData==>mHearbeat_Logon_step");
					strSendData = "SvrRTime heartbeat "+mSessionID;
					mcurStep = mSendHearbeat_step;
				}

				this.mShortConnectingThread.enableContinue();
				break;
			case mNewSession_step:   //新建会话完成
				bOK = false;
				if(!TextUtils.isEmpty(res)){
					int nIndex = res.indexOf(" ");
					if(-1 != nIndex){
						if(res.substring(0, nIndex).compareTo("000") == 0){
							// Takes the text after the first space up to the first newline as the
							// session ID, so "000 12\nmore" gives 12.
							String strSessionID = res.substring(nIndex+1);
							nIndex = strSessionID.indexOf("\n");
							if(nIndex>=0){
								strSessionID = strSessionID.substring(0, nIndex);
							}
							mSessionID = Integer.parseInt(strSessionID);
							bOK = true;
						}
					}
				}
				if(!bOK){
					stopThread();
					if(!sendMsgToConfigUI(4, "新建会话失败.")){
						sendMsgToSoundcardUI(4,"新建会话失败.");
					}
					return;
				}
				String strTermsList = "";
				int nSize = mTermIDArray.size();
				// Each ID is prefixed with a comma, so terms 3 and 7 in session 12 give "session
				// add_term 12,3,7".
				for(int i=0;i<nSize;i++){
					strTermsList+=","+String.valueOf(mTermIDArray.get(i));
				}
				strSendData = "session add_term "+mSessionID+strTermsList;
				this.mcurStep = mAddTermToSession_step;
				this.mShortConnectingThread.enableContinue();
				break;
			case mAddTermToSession_step:   //添加终端完成
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				if(!bOK){
					stopThread();
					if(!sendMsgToConfigUI(4, "添加终端失败.")){
						sendMsgToSoundcardUI(4,"添加终端失败.");
					}
					return;
				}
				// The gap between the session ID and STAT=1 is a tab character inside the literal.
				strSendData = "session set "+mSessionID+"	"+"STAT=1" ;
				this.mcurStep = mStartSession_step;
				this.mShortConnectingThread.enableContinue();
				break;
			case mStartSession_step:   //发送配置完成
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				if(!bOK){
					stopThread();
					if(!sendMsgToConfigUI(4, "添加终端失败.")){
						sendMsgToSoundcardUI(4,"添加终端失败.");
					}
					return;
				}
				strSendData = "SvrRTime start "+mSoundcard.id+" "+mSessionID;
				this.mcurStep = mStartPlay_step;
				this.mShortConnectingThread.enableContinue();
				break;
			case mStartPlay_step:
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				// The start chain ends here, so the connection is closed whatever the reply; only
				// a 000 reply starts the heartbeat and marks the card as broadcasting.
				stopThread();
				if(bOK){
					startHearbeatTimer();
					setStatus(CONIIGED_OPENED_STATUS);
					sendMsgToConfigUI(5, null);
				}
				else{
					if(!sendMsgToConfigUI(4, "启动采播失败.")){
						sendMsgToSoundcardUI(4,"启动采播失败.");
					}
				}
				break;
			case mStopPlay_step:   //停止采播成功
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				if(!bOK){
					stopThread();
					if(!sendMsgToConfigUI(4, "停止采播失败.")){
						sendMsgToSoundcardUI(4,"停止采播失败.");
					}
					return;
				}
				mcurStep = mDeleteSession_step;
				strSendData = "session rm "+mSessionID;
				this.mShortConnectingThread.enableContinue();
				break;
			case mDeleteSession_step:
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				// The session counts as removed even when session rm fails: status goes idle, the
				// ID is cleared and flag 6 is sent before any failure text.
				stopThread();
				setStatus(CONIIGED_NO_OPEN_STATUS);
		    	mSessionID = -1;
				sendMsgToConfigUI(6,null);
				if(!bOK){
					if(!sendMsgToConfigUI(4, "删除会话失败.")){
						sendMsgToSoundcardUI(4,"删除会话失败.");
					}
				}
				break;
			case mSendHearbeat_step:   //心跳完成
				bOK = false;
				if(!TextUtils.isEmpty(res) && res.startsWith("000")){
					bOK = true;
				}
				stopThread();
				Log.d("heartbeat", String.format("dealServerData==>mSendHearbeat_step,mHeartBeatCount_Fail==%d",mHeartBeatCount_Fail));
				// Every heartbeat reply adds one failure, and only a reported 0 for this session
				// resets the count.
				mHeartBeatCount_Fail++;
				if(bOK){
					// Looks for "<session>=" and reads the number up to the next newline; with
					// session 12, a line "12=0" resets the count and "12=2" does not.
					String strBoundcarddata = mSessionID+"=";
					int nIndexBoundcarddata = res.indexOf(strBoundcarddata);
					if(-1 != nIndexBoundcarddata){
						int nEndIndex = res.indexOf("\n",nIndexBoundcarddata);
						if(-1 != nEndIndex){
							String strNumber = res.substring(nIndexBoundcarddata+strBoundcarddata.length(),nEndIndex);
							strNumber = strNumber.trim();
							try{
								if(0==Integer.parseInt(strNumber)){
									mHeartBeatCount_Fail = 0;
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else{
							// With no newline after the match, the rest of the reply is used, and
							// any value starting with 0 counts as zero.
							String strNumber;
							strNumber = res.substring(nIndexBoundcarddata+strBoundcarddata.length());
							strNumber = strNumber.trim();
							if(strNumber.startsWith("0")){
								mHeartBeatCount_Fail = 0;
							}
						}
					}
				}else{
					Log.d("heartbeat", String.format("dealServerData==>mSendHearbeat_step,mHeartBeatCount_Fail==%d bok:false",mHeartBeatCount_Fail));
				}
				// At three, flag 7 reports the stop and the card is torn down locally, without
				// sending stop or rm commands.
				if(mHeartBeatCount_Fail>=3){
					if(!sendMsgToConfigUI(7,"声卡采播意外停止")){
						sendMsgToSoundcardUI(7,"声卡采播意外停止");
					}
					stopHearbeatTimer();
					setStatus(CONIIGED_NO_OPEN_STATUS);
					mSessionID = -1;
					sendMsgToConfigUI(6, null);
				}
				break;
			default:
				break;
		}
    }
	
	void stopThread(){
		if(null != mShortConnectingThread){
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}
	
	/**
	 * Starts every command chain. It builds the tab-separated logon command from LogonInfo and
	 * stops any running connection. It sets the step before starting the new thread, so the first
	 * reply is matched to it.
	 */
	synchronized void logon(int nstep,int nMinutes){
		LogonInfo loaginfo = LogonInfo.getInstance();
		String username = loaginfo.getUserName();
		String passd = loaginfo.getUserPassword();
		int logontype = loaginfo.getUserType();
		String strIP = loaginfo.getServerIp();
		int 	  port = loaginfo.getServerPort();
		strSendData = "logon "+logontype+"	"+username+"	"+passd;
		if(null != mShortConnectingThread){
			mShortConnectingThread.stopThread();
		}
		mcurStep = nstep;
		mShortConnectingThread = new ShortConnectingThread(strIP,port,this);//this为ITcpCallBack的子类
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	void startHearbeatTimer(){
		stopHearbeatTimer();
		mHeartBeatCount_Fail = 0;
		mHeartbeatTimerTask = new HeartbeatTimerTask();
		mTimer = new Timer();
		// Delay 0 sends the first heartbeat at once, then one every 50 000 ms.
		mTimer.schedule(mHeartbeatTimerTask, 0,50*1000);
	}
	void stopHearbeatTimer(){
		try{
			if(mTimer != null){
				// Timer.cancel discards pending runs but lets a running task finish; a cancelled
				// Timer cannot be reused, so startHearbeatTimer always builds a new one.
				mTimer.cancel();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	class HeartbeatTimerTask extends TimerTask
	{
		@Override
		public void run() {
			// Runs on the Timer thread and starts a fresh heartbeat chain through logon, which
			// replaces any connection still open.
			logon(mHearbeat_Logon_step, 0);
		}
		
	}

}
