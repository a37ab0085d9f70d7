/*
 * Runs one course task's server operations (create, edit, delete, start, stop, and fetching
 * program details) as a two-phase exchange over a short connection. Each public action sets
 * mcurStep to a logon step and calls Logon, which builds the logon command and starts a fresh
 * ShortConnectingThread with this manager as its data source. Replies reach notifyUI through
 * HandleITcpCallback and go on to dealServerData. On a "000" logon reply it moves mcurStep to the
 * matching operation step, puts that command in strSendData and calls enableContinue. The
 * operation's own reply then ends the connection and is reported through a toast or the UI
 * callback.
 */
package com.brarotro.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.brarotro.data.CourseTaskData;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.exchangedata.IOneCourseTaskManagerData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.step.IOneCourseTaskManagerStep;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class OneCourseTaskManager implements IOneCourseTaskManagerData,ITcpCallback,IOneCourseTaskManagerStep{

	public interface UICallBackCourseTaskManager{
		//回調
		
		public void getprograminfoFinish(OneCourseTaskManager manager,int errorCode);//错误码 0正确 其他为错误
		//编辑
		public void editFinish(OneCourseTaskManager manager);
		//删除
		public void deleteFinish(OneCourseTaskManager manager);
		
		//下课
		public void startStopFinish(OneCourseTaskManager manager);
		
		//上课
		public void startPlayFinish(OneCourseTaskManager manager);
	}
	
	Context context;
	View vSelf;
	
	CourseTaskData mCourseTaskData;//一个课程任务的数据信息

	/**
	 * dealServerData reads each reply according to this value, so every action sets it before
	 * Logon starts the connection.
	 */
	int mcurStep=0;
	UICallBackCourseTaskManager mUICallBackCourseTaskManager;
	/**
	 * Holds at most one connection; Logon stops any earlier one before replacing it, and
	 * stopThread sets the field to null.
	 */
	ShortConnectingThread mShortConnectingThread=null;
	/**
	 * Returned by getSendData; it holds the logon command first and is replaced by the operation
	 * command once logon succeeds.
	 */
	String strSendData;
	/**
	 * Returned by getHandle; it is built with this manager as its ITcpCallback.
	 */
	Handler mHandler;
	
	/**
	 * State of the program details: 0 means unknown (or a failed fetch that kept the older data),
	 * 1 means a fetch was started, 2 means the details are current.
	 */
	int mGetProgramInfo=0;

	public OneCourseTaskManager(View vSelf,Context context,CourseTaskData iCourseTaskData) {
		super();
		this.vSelf=vSelf;
		this.context=context;
		this.mCourseTaskData=iCourseTaskData;
		mHandler=new HandleITcpCallback(this);
	}
	
	/**
	 * Returns 0 when no task data is attached.
	 */
	public int getStatus(){
		int iRet=0;
		if(mCourseTaskData!=null){
			iRet=mCourseTaskData.getStatus();
		}
		return iRet;
	}
	
	public void setStatus(int status){
		if(mCourseTaskData!=null){
			mCourseTaskData.setStatus(status);
		}
	}
	
	public void setUICall(UICallBackCourseTaskManager callBackCourseTaskManager){
		mUICallBackCourseTaskManager=callBackCourseTaskManager;
	}
	
	public CourseTaskData getCourseTaskData(){
		return mCourseTaskData;
	}
	
	/**
	 * @return 是否可以从CourseTaskData数据中获取到节目信息 T表示可以，F表示不能
	 * */
	public boolean getHaveProgramInfoFlag(){
		boolean bResult=true;
		// Any nonzero state answers true without asking the task data, including state 1 while a
		// fetch is still running; state 0 asks the data and moves to 2 when the data says yes.
		if(mGetProgramInfo==0){
			bResult=mCourseTaskData.getHaveProgramInfoFlag();
			if(bResult){
				setGetProgramInfo(2);
			}
		}
		return bResult;
	}
	
	void setGetProgramInfo(int value){
		mGetProgramInfo=value;
		
		// Only state 2 writes the data flag; setting 0 or 1 leaves it as it was.
		if(2==mGetProgramInfo){
			//设置成这个值的时候,表示此时的节目信息已经是最新的信息了
			mCourseTaskData.setHaveProgramInfoFlag(true);
		}
	}
	
	void Logon(int nLoop){
		/*
		 * 连接服务器,并且执行发送命令
		 * */
		LogonInfo logonInfo= LogonInfo.getInstance();
		String strName=logonInfo.getUserName();
		String strPass=logonInfo.getUserPassword();
		int iType=logonInfo.getUserType();
		String strIp=logonInfo.getServerIp();
		int iPort=logonInfo.getServerPort();
		
		// Fields after the user type are separated by tabs, e.g. type 1, user a, password b gives
		// "logon 1\ta\tb".
		strSendData="logon "+iType+"\t"+strName+"\t"+strPass;
		
		// Any earlier connection is stopped first, so the field only ever holds the newest one.
		if(mShortConnectingThread!=null){
			mShortConnectingThread.stopThread();
		}
		mShortConnectingThread=new ShortConnectingThread(strIp, iPort, this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}

	@Override
	public String getSendData() {
		return strSendData;
	}

	@Override
	public Handler getHandle() {
		return mHandler;
	}

	@Override
	public void notifyUI(Message msg) {
		switch(msg.what){

		// The reply text arrives in msg.obj as a String and is handled according to the current
		// step.
		case HandleITcpCallback.TCP_RECEIVE_DATA:{
			dealServerData((String)msg.obj);
		}break;
		// On a failed connection, every step hides the progress view, drops the thread and shows a
		// toast.
		case HandleITcpCallback.TCP_CONNECT_FAIL:{//连接失败
			UIUtil.hideProgress(vSelf);
			stopThread();
			UIUtil.showToast(context.getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
			// As when logon fails: a program info fetch falls back to the older data.
			if(nGetProgramInfo_CourseTask_logon_step==mcurStep||nGetProgramInfo_CourseTask_step==mcurStep){
				setGetProgramInfo(0);
				if(mCourseTaskData!=null){
					mUICallBackCourseTaskManager.getprograminfoFinish(this,-1);
				}
			}
			}break;
		}
	}
	
	void dealServerData(String strData){		
		boolean bResult;
		
		// Each reply is judged by the text before its first space, where "000" means success: "000
		// ok" passes, while "000" alone, an empty reply or null fails because no space is found.
		switch(mcurStep){
		case nNew_CourseTask_logon_step:
		case nDelete_CourseTask_logon_step:
		case nStop_CourseTask_logon_step:
		case nPlay_CourseTask_logon_step:
		case nEdit_CourseTask_logon_step:
		// All logon steps share one parse; the step then decides which command follows.
		case nGetProgramInfo_CourseTask_logon_step:{
			
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						bResult=true;
					}
				}
			}
			
			if(bResult){
				//登陆服务器成功
				strSendData="";
				if(nNew_CourseTask_logon_step==mcurStep){
					mcurStep=nNew_CourseTask_step;

					ArrayList<PlayProgramData> arrProgramData=mCourseTaskData.getProgramArray();
					int iReal=arrProgramData.size();
					String strProglist="";//節目列表，形式ID1,ID2,ID3……
					
					// Commas go only between entries, so IDs 3 and 7 give "3,7", one ID gives "3"
					// and an empty list gives an empty string.
					for(int i=0;i<iReal;i++){
						PlayProgramData programData=arrProgramData.get(i);
						int ID=programData.getID();
						strProglist+=ID;
						if(i<iReal-1){
							strProglist+=",";
						}
					}
					
					String strLAList="";//終端列表，形式ID1,ID2,ID3……
					ArrayList<Integer> arrTermData=mCourseTaskData.getTermArrar();
					iReal=arrTermData.size();
					for(int i=0;i<iReal;i++){
						int termData=arrTermData.get(i);
						strLAList+=termData;
						if(i<iReal-1){
							strLAList+=",";
						}
					}
					
					// The twelve arguments must follow the placeholder order; passing a String
					// where %d expects a number makes String.format throw.
					String strFormat="ctask new NAME=%s\tTYPE=%d\tSTARTTIME=%s\tENDTIME=%s\tDURATION=%d\tMASK=%d\tJOBDATA=%d\tPLAYMODE=%d\tREPEATNUM=%d\tPLAYVOL=%d\tPROGLIST=%s\tTERMLIST=%s";
					strSendData=String.format(
							strFormat,
							mCourseTaskData.getName(),
							mCourseTaskData.getType(),
							mCourseTaskData.getStartTime(),
							mCourseTaskData.getEndTime(),
							mCourseTaskData.getDuration(),
							mCourseTaskData.getMask(),
							mCourseTaskData.getJobData(),
							mCourseTaskData.getPlayMode(),
							mCourseTaskData.getRepeattNum(),
							mCourseTaskData.getPlayVol(),
							strProglist,strLAList);
				}
				else if(nDelete_CourseTask_logon_step==mcurStep){
					mcurStep=nDelete_CourseTask_step;
					// A delete needs only the task ID, e.g. ID 5 gives "ctask rm 5".
					strSendData="ctask rm "+mCourseTaskData.getID();
				}
				else if(nStop_CourseTask_logon_step==mcurStep){
					mcurStep=nStop_CourseTask_step;
					// Stop and play both use ctask set, with STATUS 0 and STATUS 1; the local
					// status changes only after the server confirms.
					strSendData="ctask set "+mCourseTaskData.getID()+"\tSTATUS=0";
				}
				else if(nPlay_CourseTask_logon_step==mcurStep){
					mcurStep=nPlay_CourseTask_step;
					strSendData="ctask set "+mCourseTaskData.getID()+"\tSTATUS=1";
				}
				else if(nEdit_CourseTask_logon_step==mcurStep){
					mcurStep=nEdit_CourseTask_step;
					ArrayList<PlayProgramData> arrProgramData=mCourseTaskData.getProgramArray();
					int iReal=arrProgramData.size();
					String strProglist="";//節目列表，形式ID1,ID2,ID3……
					
					for(int i=0;i<iReal;i++){
						PlayProgramData programData=arrProgramData.get(i);
						int ID=programData.getID();
						strProglist+=ID;
						if(i<iReal-1){
							strProglist+=",";
						}
					}
					
					String strLAList="";//終端列表，形式ID1,ID2,ID3……
					ArrayList<Integer> arrTermData=mCourseTaskData.getTermArrar();
					iReal=arrTermData.size();
					for(int i=0;i<iReal;i++){
						int termData=arrTermData.get(i);
						strLAList+=termData;
						if(i<iReal-1){
							strLAList+=",";
						}
					}
					
					// Same fields as ctask new with the task ID as the first placeholder, so
					// thirteen arguments are passed.
					String strFormat="ctask set %d\tNAME=%s\tTYPE=%d\tSTARTTIME=%s\tENDTIME=%s\tDURATION=%d\tMASK=%d\tJOBDATA=%d\tPLAYMODE=%d\tREPEATNUM=%d\tPLAYVOL=%d\tPROGLIST=%s\tTERMLIST=%s";
					strSendData=String.format(
							strFormat,
							mCourseTaskData.getID(),
							mCourseTaskData.getName(),
							mCourseTaskData.getType(),
							mCourseTaskData.getStartTime(),
							mCourseTaskData.getEndTime(),
							mCourseTaskData.getDuration(),
							mCourseTaskData.getMask(),
							mCourseTaskData.getJobData(),
							mCourseTaskData.getPlayMode(),
							mCourseTaskData.getRepeattNum(),
							mCourseTaskData.getPlayVol(),
							strProglist,strLAList);
				}
				else if(nGetProgramInfo_CourseTask_logon_step==mcurStep){
					mcurStep=nGetProgramInfo_CourseTask_step;
					// Uses the index that getProgramInfo reset to 0; dealOneProgramData moves it
					// forward for the later programs.
					int iCurProgramIndex=mCourseTaskData.getProgramIndex();
					ArrayList<PlayProgramData> arrProgramData=mCourseTaskData.getProgramArray();
					PlayProgramData programData=arrProgramData.get(iCurProgramIndex);
					strSendData="program info "+programData.getID();
				}
				
				// Every change of step ends with this call, while the failure paths call
				// stopThread instead.
				mShortConnectingThread.enableContinue();
				
			}
			else{
				//登陆服务器失败
				
				//彈出窗口提示操作無效
				UIUtil.hideProgress(vSelf);
				UIUtil.showToast(context.getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
				
				stopThread();
				
				// Only the program-info fetch reports back after a failed logon; the other
				// operations end with the toast alone.
				if(nGetProgramInfo_CourseTask_logon_step==mcurStep){
					//在获取节目信息的时候,服务器掉线,获取节目信息失败,那么就使用之前的数据
					setGetProgramInfo(0);
					
					//回调
					if(mCourseTaskData!=null){
						mUICallBackCourseTaskManager.getprograminfoFinish(this,-1);
					}
				}
			}

		}break;
		case nNew_CourseTask_step:{
			//新建課程任務，回應流程
			
			//隱藏進度條
			//清空發送數據
			//返回一個sessionid,就是Task的id
			int sessionID=-1;
			// A "000 <id>" reply is parsed as the new task ID from the text after the space, cut
			// at the first newline; e.g. "000 42\n" gives 42, and text that is not a number makes
			// parseInt throw.
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						strData=strData.substring(iIndex+1);
						iIndex=strData.indexOf("\n");
						if(iIndex>=0){
							strData=strData.substring(0,iIndex);
						}
						sessionID=Integer.parseInt(strData);
						bResult=true;
					}
				}
			}
			
			// The progress view and the connection end whether or not the create succeeded.
			UIUtil.hideProgress(vSelf);
			stopThread();
			
			if(bResult){
				//新建操作成功
				if(sessionID>=0){
					mCourseTaskData.setID(sessionID);
				}
			}
			else{
				//弹窗提示新建失败
				UIUtil.showToast(context.getResources().getString(R.string.newsession_fail_str), Toast.LENGTH_SHORT);
			}
			
		}break;
		case nDelete_CourseTask_step:{
			//点击删除按钮的流程
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						bResult=true;
					}
				}
			}
			
			//隱藏進度條,清空發送數據
			UIUtil.hideProgress(vSelf);
			stopThread();
			
			//删除操作成功时回调,失败时弹窗提示
			if(bResult){
				//删除操作成功
				if(mUICallBackCourseTaskManager!=null){
					mUICallBackCourseTaskManager.deleteFinish(this);
				}
			}
			else{
				//刪除操作失敗
				//彈出窗體提示
				UIUtil.showToast(context.getResources().getString(R.string.deletecoursetask_fail_str), Toast.LENGTH_SHORT);
			}
		}break;
		case nStop_CourseTask_step:{
			//停止课程任务的流程
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						bResult=true;
					}
				}
			}
			
			//隱藏進度條,清空發送數據
			UIUtil.hideProgress(vSelf);
			stopThread();
			
			if(bResult){
				//停止操作成功
				
				//控件切换播放/停止
				setStatus(0);
				if(mUICallBackCourseTaskManager!=null){
					mUICallBackCourseTaskManager.startStopFinish(this);
				}
			}
			else{
				//彈出窗體提示
				UIUtil.showToast(context.getResources().getString(R.string.stopcoursetask_fail_str), Toast.LENGTH_SHORT);
			}
		}break;
		case nPlay_CourseTask_step:{
			//启动播放课程任务的流程
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						bResult=true;
					}
				}
			}
			
			//隱藏進度條,清空發送數據
			UIUtil.hideProgress(vSelf);
			stopThread();
			
			if(bResult){
				//启动播放操作成功
				
				//控件切换播放/停止
				setStatus(1);
				if(mUICallBackCourseTaskManager!=null){
					mUICallBackCourseTaskManager.startPlayFinish(this);
				}
			}
			else{
				//操作失敗提示
				UIUtil.showToast(context.getResources().getString(R.string.playcoursetask_fail_str), Toast.LENGTH_SHORT);
			}
		}break;
		case nEdit_CourseTask_step:{
			//編輯課程任務
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					if(strRes.compareTo("000")==0){
						bResult=true;
					}
				}
			}
			
			//隱藏進度條,清空發送數據
			UIUtil.hideProgress(vSelf);
			stopThread();
			
			if(bResult){
				//編輯操作成功
				if(mUICallBackCourseTaskManager!=null){
					mUICallBackCourseTaskManager.editFinish(this);
				}
			}
			else{
				//編輯操作失敗
				//彈出窗體提示
				UIUtil.showToast(context.getResources().getString(R.string.editcoursetask_fail_str), Toast.LENGTH_SHORT);
			}
		}break;
		case nGetProgramInfo_CourseTask_step:{
			//获取节目信息的流程
			bResult=false;
			if(!TextUtils.isEmpty(strData)){
				int iIndex=strData.indexOf(" ");
				if(-1!=iIndex){
					String strRes=strData.substring(0,iIndex);
					//服务器返回无效id时也按正常应答处理
					if(strRes.compareTo("000")==0
							||strRes.compareTo("500")==0&&-1!=strData.indexOf("invalid")&&-1!=strData.indexOf("id")){
						bResult=true;
					}
				}
			}
			
			if(bResult){
				int iResult=dealOneProgramData(strData);
				
				// 1 ends the fetch after the last program and -1 ends it on a bad reply; 0 means
				// the next request is already queued, so the connection stays open.
				if(1==iResult||-1==iResult){
					//获取结束
					UIUtil.hideProgress(vSelf);
					
					stopThread();
					
					{
						//服务器返回的节目数据即使有错,也认定本次的信息等于服务器发回的节目信息
						//不在认为之前的信息是最新的信息
						setGetProgramInfo(2);
					}

					//回调
					if(mCourseTaskData!=null){
						mUICallBackCourseTaskManager.getprograminfoFinish(this,0);
					}
				}
			}
			else{
				//获取节目信息失败,使用之前的数据
				UIUtil.hideProgress(vSelf);
				
				stopThread();
				
				// A rejected reply keeps the older details by resetting the state to 0, then
				// reports -1.
				setGetProgramInfo(0);
				
				//回调
				if(mCourseTaskData!=null){
					mUICallBackCourseTaskManager.getprograminfoFinish(this,-1);
				}
			}
			
		}break;
		}
	}
	
	//return 1表示获取完
	//return 0表示还继续任务
	//return -1表示错误
	int dealOneProgramData(String strResponseText){
		
		//檢查返回值是否合法
		int iResult=-1;
		// Only the first three characters decide the result; any other code returns -1 without
		// parsing anything.
		if(strResponseText.substring(0, 3).compareTo("000")==0){
			//code值為正確
			iResult=0;
		}
		else{
			//返回值不正確
			iResult=-1;
		}

		if(iResult==0){
			// Removes the code and its space, plus the last character whatever it is, then trims:
			// "000 7\ta\tb\t120\tc\tSong\n" becomes "7\ta\tb\t120\tc\tSong".
			strResponseText=strResponseText.substring(4, strResponseText.length()-1);
			strResponseText=strResponseText.trim();
			
			// An empty body ends the fetch with 1 and leaves the current program untouched.
			if(TextUtils.isEmpty(strResponseText)){
				return 1;//此program的数据为空
			}
			
			//以\t分隔的六项数据:第一项为ID,第四项为DURATION,最后一项为NAME
			String strSearchResult="";
			//--------------------------------------分割ID
			int iIndex=strResponseText.indexOf("\t");
			// Each of the first five fields must end with a tab; a missing tab returns -1 before
			// anything is stored, so no partly parsed data is written.
			if(-1!=iIndex){
				strSearchResult=strResponseText.substring(0,iIndex);
			}
			else{
				//防止某些命令出错出现崩溃
				return -1;
			}
			String strID=strSearchResult;
			strResponseText=strResponseText.substring(iIndex+1);
			
			//--------------------------------------跳过第二项
			iIndex=strResponseText.indexOf("\t");
			if(-1!=iIndex){
				strSearchResult=strResponseText.substring(0,iIndex);
			}
			else{
				//防止某些命令出错出现崩溃
				return -1;
			}
			strResponseText=strResponseText.substring(iIndex+1);
			
			//--------------------------------------跳过第三项
			iIndex=strResponseText.indexOf("\t");
			if(-1!=iIndex){
				strSearchResult=strResponseText.substring(0,iIndex);
			}
			else{
				//防止某些命令出错出现崩溃
				return -1;
			}
			strResponseText=strResponseText.substring(iIndex+1);
			
			//--------------------------------------分割DURATION
			iIndex=strResponseText.indexOf("\t");
			if(-1!=iIndex){
				strSearchResult=strResponseText.substring(0,iIndex);
			}
			else{
				//防止某些命令出错出现崩溃
				return -1;
			}
			String strDURATION=strSearchResult;
			strResponseText=strResponseText.substring(iIndex+1);
			
			//--------------------------------------跳过第五项
			iIndex=strResponseText.indexOf("\t");
			if(-1!=iIndex){
				strSearchResult=strResponseText.substring(0,iIndex);
			}
			else{
				//防止某些命令出错出现崩溃
				return -1;
			}
			strResponseText=strResponseText.substring(iIndex+1);
			// Everything after the fifth tab, trimmed, becomes the name, so a name may itself
			// contain tabs; the example above yields ID 7, duration 120 and name Song.
			strResponseText=strResponseText.trim();
			
			//--------------------------------------剩余部分为NAME
			String strNAME=strResponseText;

			//解析完毕
			int iCurProgramIndex=mCourseTaskData.getProgramIndex();
			ArrayList<PlayProgramData> arrProgramData=mCourseTaskData.getProgramArray();
			PlayProgramData programData=arrProgramData.get(iCurProgramIndex);
			
			programData.setName(strNAME);
			// An empty duration keeps the old total, while the ID must parse or parseInt throws.
			if(!TextUtils.isEmpty(strDURATION)){
				programData.setTotalDuration(Integer.parseInt(strDURATION));
			}
			programData.setID(Integer.parseInt(strID));

			// The fetch ends at the last index, e.g. with three programs index 2 returns 1.
			if(arrProgramData.size()-1<=iCurProgramIndex){
				//所有节目信息都获取完成
				return 1;
			}
			else{
				// Otherwise the index moves forward, "program info" is queued for the next
				// program's stored ID, and iResult still holds 0.
				mcurStep=nGetProgramInfo_CourseTask_step;
				mCourseTaskData.setProgramIndex(++iCurProgramIndex);
				programData=arrProgramData.get(iCurProgramIndex);
				strSendData="program info "+programData.getID();
				mShortConnectingThread.enableContinue();
			}
		}
		
		return iResult;
	}
	
	public void stopThread(){
		// Setting the field to null lets later calls, and Logon, skip a connection that has
		// already ended.
		if(mShortConnectingThread!=null){
			mShortConnectingThread.stopThread();
			mShortConnectingThread=null;
		}
	}
	
	//新建课程任务
	public void NewCourseTask(){
		mcurStep=nNew_CourseTask_logon_step;
		Logon(0);
	}
	
	//更新课程任务内节目的详细信息
	public void getProgramInfo(){
		// State 1 is set and the index reset before logon, so the replies walk the programs from
		// the first one.
		setGetProgramInfo(1);
		mCourseTaskData.setProgramIndex(0);
		mcurStep=nGetProgramInfo_CourseTask_logon_step;
		Logon(0);
	}

	//编辑课程任务
	public void edit(){
		// A negative ID marks a task the server has not created yet, so edit sends ctask new
		// instead of ctask set.
		if(mCourseTaskData.getID()<0){
			//執行新建課程任務操作
			NewCourseTask();
		}else{
			//執行編輯操作
			mcurStep=nEdit_CourseTask_logon_step;
			Logon(0);
		}

	}
	
	//刪除課程
	public void delete(){
		mcurStep=nDelete_CourseTask_logon_step;
		Logon(0);
	}
	
	//启动播放此课程任务
	public void play(){
		mcurStep=nPlay_CourseTask_logon_step;
		Logon(0);
	}
	
	//停止播放此课程任务
	public void stop(){
		mcurStep=nStop_CourseTask_logon_step;
		Logon(0);
	}
	
}
