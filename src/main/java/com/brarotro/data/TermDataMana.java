/*
 * Keeps the app-wide list of terminals and groups and loads them from the server over a short TCP
 * connection run as a step machine. loadTerms sends a client type command, then logon, then "term
 * list" and "group list". Each reply comes back through the handler from getHandle into notifyUI
 * and dealServerData, which picks the next command from mcurStep. Term lines fill mLists and
 * mTermMap, and group lines then mark member terms as grouped, so groups must be parsed after
 * terms. Progress goes to the UI handler as MSG_* codes, and deleteItem reuses the logon path to
 * send a delete command.
 */
package com.brarotro.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarotro.exchangedata.ITerminalStatusData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.step.ITermStep;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TermDataMana implements ITerminalStatusData, ITcpCallback, ITermStep{
	//终端列表
	HashMap<Integer, Term> mTermMap;	
	/**
	 * mLists keeps terms in server order and backs every index lookup. mTermMap is keyed by mID
	 * and is updated by add and delete, though the lookups here search mLists.
	 */
	ArrayList<Term>        mLists;
	
	//分组列表
	ArrayList<TermGroup> mGroupList;
	
	/**
	 * The command the connection is to send next. Each step overwrites it before starting or
	 * continuing the thread, and getSendData hands it out.
	 */
	private String strSendData;	
	private Handler mUIHanlder;
	private Context mcontext;
	
	//网络相关
	private Handler mHandler;
	/**
	 * Buffer for list replies that arrive in chunks. Text is appended until complete newline-ended
	 * lines can be cut off, and it is reset between lists.
	 */
	private String strTotalTermData = null;	
	/**
	 * The current protocol step: 50 is the client type check, and the other cases are ITermStep
	 * constants handled in dealServerData.
	 */
	private int mcurStep = 0;	
	/**
	 * Only one connection is kept, and each new command sequence stops the old thread before
	 * replacing it.
	 */
	private ShortConnectingThread mShortConnectingThread = null;		
	
	//待删除终端在终端列表中的索引
	private int mDeletePos = -1;
	
	//消息(UI)
	public static final int MSG_LOADTERMSING 		= 1001;
	public static final int MSG_CONNECTSERVER_FAIL  = 1002;
	public static final int MSG_FINISH_LAODTERMS    = 1003;
	public static final int MSG_FINISH_LAODTERMGROUPS = 1004;
	
	private static TermDataMana mTermDataMana = null;
	
	/**
	 * Creates the single instance on the first call. The parsing and delete code also reach the
	 * shared data through this call.
	 */
	public static TermDataMana getInstance(){
		if(mTermDataMana==null){
			mTermDataMana = new TermDataMana();
		}
		return mTermDataMana;
	}
	
	/**
	 * Stores the application context rather than the Activity, so resource lookups and toasts do
	 * not depend on that Activity staying alive.
	 */
	public void setContext(Activity activity){
		this.mcontext = activity.getApplicationContext();
	}
	
	public void setHandler(Handler handler){
		mUIHanlder = handler;
	}
	
	/**
	 * Returns the live list, so callers see later loads and sorts.
	 */
	public ArrayList<TermGroup> getGroupList(){
		return mGroupList;
	}
	
	/**
	 * Scans every group with no early exit, so when two groups share an ID the later one is
	 * returned. Gives null when there is no match or no list.
	 */
	public TermGroup getGroupByID(int groupid){
		TermGroup termgroup = null;
		int count = 0;
		if(null!=mGroupList){
			count = mGroupList.size();
			for(int i=0;i<count;i++){
				TermGroup termgroup2 = mGroupList.get(i);
				if(null!=termgroup2)
				{
					if(termgroup2.groupID==groupid)
					{
						termgroup = termgroup2;
					}			
				}
			}
		}
		return termgroup;
	}
	
	/**
	 * Appends without checking for an existing ID. A repeated ID leaves two entries in mLists,
	 * while mTermMap keeps only the newer Term.
	 */
	public boolean add(Term terminfo){
		mLists.add(terminfo);
		mTermMap.put(terminfo.mID, terminfo);
		return true;
	}
	
	/**
	 * Removes only the first list entry with that ID but always drops the map key. Returns true
	 * only if the list held the ID.
	 */
	public boolean delete(int termid){
		boolean bResult = false;
		int count = mLists.size();
		for(int i=0;i<count;i++){
			Term terminfo = mLists.get(i);		
			if(null!=terminfo ){
				if(termid == terminfo.mID){
					mLists.remove(i);
					bResult = true;
					break;
				}				
			}
		}
		mTermMap.remove(termid);
		return bResult;
	}
	
	/**
	 * Linear search of mLists that returns the first Term with the ID, or null.
	 */
	public Term getByID(int termid) {
		Term termTemp = null;
		int count = mLists.size();
		for(int i=0;i<count;i++){
			Term terminfo = mLists.get(i);		
			if(null!=terminfo ){
				if(termid == terminfo.mID){					
					termTemp = mLists.get(i);
					break;
				}				
			}
		}
		return termTemp;
	}
	
	/**
	 * An out-of-range index, including a negative one, gives null instead of an exception.
	 */
	public Term getByIndex(int index)
	{
		Term term = null;
		int count = mLists.size();
		if(index>=0&&index<count)
		{
			term = mLists.get(index);
		}
		return term;
	}
	
	/**
	 * Returns -1 when no term has the ID.
	 */
	public int getIndexByTermID(int termid){
		int index = -1;
		int count = mLists.size();
		for(int i=0;i<count;i++){
			Term terminfo = mLists.get(i);		
			if(null!=terminfo ){
				if(termid == terminfo.mID){					
					index = i;
					break;
				}				
			}
		}
		return index;
	}
	
	
	public int size(){
		return mLists.size();
	}
	
	/**
	 * Empties the term list and the groups, while mTermMap keeps its entries.
	 */
	public void clear(){
		mLists.clear();
		mGroupList.clear();
	}
	
	/**
	 * The getInstance call builds an instance if none exists, so clear always has an object to run
	 * on. Resetting the static field then makes the next getInstance create a fresh manager.
	 */
	public static void destroy(){
		mTermDataMana.getInstance().clear();
		mTermDataMana = null;
	}
	
	
	/**
	 * Only the low three bits hold the work state. For mStatus 13, 13 & 7 = 5 selects
	 * tlsBiTalking_str, and 6 or 7 fall back to freetime_str. The value -1 skips the bit test and
	 * gives no_connect_str.
	 */
	public String WorkStatusIntToString(Context context,int mStatus){
		Resources res =context.getResources();
		String strstatus;
		if(-1!=mStatus)
		{
			//低3位为工作状态
			int nWorkStatus = mStatus&0x7;
			if (0 == nWorkStatus)
			{
				strstatus = res.getString(R.string.freetime_str);
			}else if (1 == nWorkStatus)
			{
				strstatus = res.getString(R.string.broadcast_str);
			}else if (2 == nWorkStatus)
			{
				strstatus = res.getString(R.string.localjoin_str);
			}else if (3 == nWorkStatus)
			{
				strstatus = res.getString(R.string.tlsListening_str);
			}else if (4 == nWorkStatus)
			{
				strstatus = res.getString(R.string.hjlisten_str);
			}else if (5 == nWorkStatus)
			{
				strstatus= res.getString(R.string.tlsBiTalking_str);
			}else
			{
				strstatus = res.getString(R.string.freetime_str);
			}
		}
		else
		{
			strstatus = res.getString(R.string.no_connect_str);
		}
		return strstatus;
	}
	/**
	 * Changes only the cached mVol of each term and sends nothing to the server.
	 */
	public void setVolSizeForAllTerm(int vol){
		int count = mLists.size();
		for(int i=0;i<count;i++){
			Term terminfo = mLists.get(i);		
			if(null!=terminfo ){
				terminfo.mVol = vol;
			}
		}
	}
	
	//获取终端信息：状态、IP、 音量
	public String getTermInfo(int index,Context context){
		// Returns an empty string for an invalid index. Otherwise it joins the status text, IP and
		// volume with " | " after their localized labels.
		Term terminfo = getByIndex(index);		
		String termstatus = "";
		if(null!=terminfo)
		{				
			termstatus = WorkStatusIntToString(context, terminfo.mStatus);
			termstatus = String.format(""+context.getResources().getString(R.string.term_status)+"%s | "+context.getResources().getString(R.string.term_address)+"%s | "+context.getResources().getString(R.string.term_vol)+"%d", termstatus,terminfo.mTermIp,terminfo.mVol);						
		}
		return termstatus;
	}
	
	/**
	 * Builds the same text as getTermInfo but finds the term by ID, and returns empty when the ID
	 * is unknown.
	 */
	public String getTermInfoByID(int id,Context context){
		Term terminfo = getByID(id);		
		String termstatus = "";
		if(null!=terminfo)
		{		
			termstatus = WorkStatusIntToString(context, terminfo.mStatus);
			termstatus = String.format(""+context.getResources().getString(R.string.term_status)+"%s | "+context.getResources().getString(R.string.term_address)+"%s | "+context.getResources().getString(R.string.term_vol)+"%d", termstatus,terminfo.mTermIp,terminfo.mVol);				
		}
		return termstatus;
	}
	
	/**
	 * Creates the empty collections and the handler that getHandle passes out for connection
	 * events.
	 */
	private TermDataMana(){
		// create list
		mTermMap = new HashMap<Integer, Term>();
		mLists = new ArrayList<Term>();
		mGroupList = new ArrayList<TermGroup>();
		
		mHandler = new HandleITcpCallback(this);
	}
	
	/**
	 * Does nothing until setHandler has been called.
	 */
	private void sendMsg(int nMsgID){
		if(mUIHanlder!=null){
			Message msg = new Message();
			msg.what = nMsgID;
			mUIHanlder.sendMessage(msg);
		}
	}
	
	/**
	 * Existing terms and groups are not cleared here, and add appends to them. Only the reply
	 * buffer is reset before step 50 starts.
	 */
	public void loadTerms()
	{		
		sendMsg(MSG_LOADTERMSING);
		
		strTotalTermData = null;
		CheckType(50,R.string.gettermdata_tip_progress_str);
	}
	
	//删除的不是终端列表index项，而是索引项对应的终端ID的终端
	public void deleteItem(int nDeleteIndex){
		// The index is turned into a terminal ID only after logon succeeds, so mLists must not
		// change between this call and the server's reply.
		mDeletePos = nDeleteIndex;                                       
		logon(mDelete_Logon_Step,R.string.deleteterm_tip_progress_str);
	}
	@Override
	public String getSendData() {
		return strSendData;
	}

	@Override
	public Handler getHandle() {
		return mHandler;
	}

	/**
	 * Received text goes to dealServerData for the current step. A connect failure stops the
	 * connection, tells the UI and shows a toast. Toast exceptions, such as a missing context, are
	 * caught and printed.
	 */
	@Override
	public void notifyUI(Message msg) {
		switch(msg.what){
		case HandleITcpCallback.TCP_RECEIVE_DATA:
			{						
				// This local hides the buffer field of the same name, so dealServerData receives
				// only the new chunk.
				String strTotalTermData = (String) msg.obj;						
				dealServerData(strTotalTermData);
			}
			break;		
		case HandleITcpCallback.TCP_CONNECT_FAIL:
			{		
				stopThread();
				sendMsg(MSG_CONNECTSERVER_FAIL);			
				try {
					UIUtil.showToast(mcontext.getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;		

		}
	}
	
	//登录服务器
	void logon(int ncurstep,int progresstipstrid){
		LogonInfo logoninfo = LogonInfo.getInstance();
		
		//执行登录命令
		String userid = logoninfo.getUserName();
		String password = logoninfo.getUserPassword();
		int usertype = logoninfo.getUserType();
		
		String recvip = logoninfo.getServerIp();
		int port = logoninfo.getServerPort();
		
		strSendData = "logon "+usertype+"\t"+userid+"\t"+password;
		
		// Stopping the old thread first keeps a single connection and a single step in use.
		if(null!=mShortConnectingThread){
			mShortConnectingThread.stopThread();	
		}
		
		// The step is set before start so that the first reply is dispatched under it.
		mcurStep = ncurstep;
		mShortConnectingThread = new ShortConnectingThread(recvip ,port, this);		
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	
	//向服务器发送客户端类型
	void CheckType(int ncurstep,int progresstipstrid){
		LogonInfo logoninfo = LogonInfo.getInstance();
		
		String recvip = logoninfo.getServerIp();
		int port = logoninfo.getServerPort();
		
		strSendData = "clienttype 1";
		
		if(null!=mShortConnectingThread){
			mShortConnectingThread.stopThread();	
		}
		
		mcurStep = ncurstep;
		mShortConnectingThread = new ShortConnectingThread(recvip ,port, this);		
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	
	/**
	 * Each case checks the reply for the current step. It then either sets the next command and
	 * step and continues the same thread, or stops the thread and informs the UI.
	 */
	void dealServerData(String strTotalTermData){
		boolean bSuc = false;
		switch(mcurStep){
		    case 50://checkptype
			{
				//返回码为000或200表示成功
				if(!TextUtils.isEmpty(strTotalTermData))
				{
					// The status code is the text before the first space, so "200 ok" gives "200".
					// A reply with no space counts as a failure.
					int nIndex = strTotalTermData.indexOf(" ");
					if(-1!=nIndex)
					{
						String mCode = strTotalTermData.substring(0, nIndex);
						// This check accepts "000" or "200", while the logon and delete checks
						// below accept only "000".
						if(mCode.compareTo("000")==0||mCode.compareTo("200")==0)
						{
							bSuc = true;
						}
					}
				}
			
				if(bSuc==true)
				{
					LogonInfo logoninfo = LogonInfo.getInstance();
					
					String userid = logoninfo.getUserName();
					String password = logoninfo.getUserPassword();
					int usertype = logoninfo.getUserType();
					
					
					// The logon command goes over the same connection, and the step becomes 0, so
					// its reply is handled by the case with that value.
					strSendData = "logon "+usertype+"\t"+userid+"\t"+password;	
					
					mcurStep = 0;
					mShortConnectingThread.enableContinue();
				}else
				{
					sendMsg(MSG_FINISH_LAODTERMS);
					try {
						UIUtil.showToast(mcontext.getResources().getString(R.string.noregisterfail_str),Toast.LENGTH_LONG);
					} catch (Exception e) {
						e.printStackTrace();
					}
					stopThread();
				}
				break;			
			}
		// Both logon steps share this check, and mcurStep then chooses between listing terms and
		// deleting one.
		case mLogonStep:
		case mDelete_Logon_Step://logon
			{		
				//返回码为000表示成功
				if(!TextUtils.isEmpty(strTotalTermData))
				{
					int nIndex = strTotalTermData.indexOf(" ");
					if(-1!=nIndex)
					{
						String mCode = strTotalTermData.substring(0, nIndex);
						if(mCode.compareTo("000")==0)
						{
							bSuc = true;
						}
					}
				}
				if(true == bSuc)
				{
					if(mLogonStep==mcurStep)
					{
						//getTermData						
						strSendData = "term list";
						mcurStep = mTerListStep;	
					}else if(mDelete_Logon_Step==mcurStep)
					{
						//syscfg term del tid=7\n
						Term teminfo = TermDataMana.getInstance().getByIndex(mDeletePos);
						strSendData = "syscfg term del tid="+teminfo.mID;
						mcurStep = mDeleteTerm_Step;							
					}	
					mShortConnectingThread.enableContinue();
				}else
				{
					sendMsg(MSG_FINISH_LAODTERMS);
					try {
						UIUtil.showToast(mcontext.getResources().getString(R.string.logonserverfail_str),Toast.LENGTH_SHORT);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					stopThread();		
				}				
			}
			break;
		case mTerListStep://term list
			{
				
				// Chunks can split a line, so new text is appended to the buffer and only complete
				// lines are cut off.
				if(this.strTotalTermData==null)
				{
					this.strTotalTermData = strTotalTermData;
				}else
				{
					this.strTotalTermData += strTotalTermData;
				}
				
				
				
				//返回数据把终端列表添加到终端列表数据管理类里面 \n
				if(false == TextUtils.isEmpty(strTotalTermData))
				{
					String strTempOneTermString;
					int nIndex;
					boolean bProcOK = false;
					// Cuts and parses one newline-ended line at a time. A result of 1 (empty
					// payload, end of list) or -1 (bad code or missing field) ends the list, 0
					// goes on, and a trailing partial line stays in the buffer.
					do{
						nIndex = this.strTotalTermData.indexOf("\n");
						if(-1!=nIndex)
						{
							strTempOneTermString = this.strTotalTermData.substring(0, nIndex+1);
							this.strTotalTermData = this.strTotalTermData.substring(nIndex+1);
							
							int nRet = dealOneTermData(strTempOneTermString);
							if(1==nRet)
							{
								//列表结束
								bProcOK = true;
								break;
							}else if(-1==nRet)
							{
								//格式错误，结束处理
								bProcOK = true;
								break;
							}
						}else
						{
							break;
						}
					}while (true);
					// At the end of the list the buffer is reset and "group list" is requested on
					// the same connection, and the UI is told the terms are loaded. Otherwise the
					// thread is set to receive only and waits for the rest.
					if(true==bProcOK)
					{
						this.strTotalTermData = "";
						strSendData = "group list";	
						mcurStep = mGetTermGroupListStep;
						mShortConnectingThread.enableContinue();
						//发消息通知界面终端列表加载成功
						sendMsg(MSG_FINISH_LAODTERMS);
					}else
					{
						//继续等待
						mShortConnectingThread.enableOnlyReceiv();
						mShortConnectingThread.enableContinue();
					}
				}else
				{
					// An empty chunk stops the connection without sending any UI message.
					stopThread();
				}
			}
			break;
		case mGetTermGroupListStep://group list
			{
				
				if(this.strTotalTermData==null)
				{
					this.strTotalTermData = strTotalTermData;
				}else
				{
					this.strTotalTermData += strTotalTermData;
				}
				
				
				if(false == TextUtils.isEmpty(strTotalTermData))
				{
					String strTempOneTermString;
					int nIndex;
					boolean bProcOK = false;
					do{
						nIndex = this.strTotalTermData.indexOf("\n");
						if(-1!=nIndex)
						{
							strTempOneTermString = this.strTotalTermData.substring(0, nIndex+1);
							this.strTotalTermData = this.strTotalTermData.substring(nIndex+1);
							
							// dealOneTermGroupData returns 2 for a skipped group, which this loop
							// treats like 0 and keeps reading.
							int nRet = dealOneTermGroupData(strTempOneTermString);
							if(1==nRet)
							{
								//列表结束
								bProcOK = true;
								break;
							}else if(-1==nRet)
							{
								//格式错误，结束处理
								bProcOK = true;
								break;
							}
						}else
						{
							break;
						}
					}while (true);
					if(true == bProcOK)
					{
						//发消息通知界面终端列表加载成功
						stopThread();
						// The order matters here. Groups are sorted by name first, then the
						// ungrouped group is appended so it stays last, and then each group's IDs
						// are sorted.
						if(mGroupList.size()>0){
							SortTermGroup sortTermGroup=new SortTermGroup();
							Collections.sort(mGroupList, sortTermGroup);
						}
						//求出没有组的终端
						dealNoHaveGroupTerm();
						//排序	
						sortGroupTerms();
						
						sendMsg(MSG_FINISH_LAODTERMGROUPS);
					}else
					{
						//继续等待
						mShortConnectingThread.enableOnlyReceiv();
						mShortConnectingThread.enableContinue();
					}
				}else
				{
					stopThread();
				}															
			}
			break;
		// MSG_FINISH_LAODTERMS is sent before the local entry is removed, whether or not the
		// server accepted the delete.
		case mDeleteTerm_Step:
			{			
				boolean bRet = false;
				
				if(!TextUtils.isEmpty(strTotalTermData))
				{
					int nIndex = strTotalTermData.indexOf(" ");
					if(-1!=nIndex)
					{
						String mCode = strTotalTermData.substring(0, nIndex);	
						if(mCode.compareTo("000")==0)
						{
							bRet = true;
						}
					}
				}else
				{
					bRet = false;
				}								
				
				stopThread();	
				
				//发消息同步界面删除列表项	
				sendMsg(MSG_FINISH_LAODTERMS);
				if(bRet==true)
				{
					//删除终端管理数据（mDeletePos为终端列表索引）
					TermDataMana termdatamana = TermDataMana.getInstance();
					// The term is found again by the stored index and then removed by ID from both
					// the list and the map.
					Term term = termdatamana.getByIndex(mDeletePos);
					termdatamana.delete(term.mID);
				}else
				{
					try {
						UIUtil.showToast(mcontext.getResources().getString(R.string.deleteterm_fail_str),Toast.LENGTH_SHORT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
			break;
		default:
			break;
		}		
	}
	                      
	/**
	 * Collects every term whose bNoGroup flag stayed true during group parsing into a group with
	 * ID -1 and the localized ungrouped name. The group is added only when it has members, and
	 * every entry of mLists must be non-null here.
	 */
	private void dealNoHaveGroupTerm() {
		TermGroup newGroup = new TermGroup();
		newGroup.groupID=-1;//未分组
		newGroup.groupName=mcontext.getResources().getString(R.string.ungrouped);
		int count = mLists.size();
		for(int i=0;i<count;++i){
			Term terminfo = mLists.get(i);		            
			if(terminfo.bNoGroup==true)
			{
				newGroup.termIDList.add(terminfo.mID);
			}
		}
		
		if(newGroup.termIDList.size()>0){
			mGroupList.add(newGroup);
		}
	}

	/**
	 * Removes groups whose ID list is null or empty. Stepping i back after a removal makes the
	 * next pass check the element that moved into slot i.
	 */
	private void removeNullGroup() {
		int count = mGroupList.size();
		for(int i=0;i<count;i++){
			TermGroup team = mGroupList.get(i);
			if(team.termIDList==null||team.termIDList.size()<=0)
			{
				mGroupList.remove(i);
				i--;
			}
		}		
	}
	
	/**
	 * Sorts each non-empty group's ID list with SortTerm, which looks the Terms up by ID, so the
	 * terms must already be loaded.
	 */
	private void  sortGroupTerms(){
		int count = mGroupList.size();
		for(int i=0;i<count;i++){
			TermGroup team = mGroupList.get(i);
			if(team!=null){
				if(null!=team.termIDList&&team.termIDList.size()>0)
				{
					SortTerm sortTerm = new SortTerm();
					Collections.sort(team.termIDList, sortTerm);
				}
			}
		}
	}
	
	//返回：格式错误-1；空信息(列表结束)1；解析成功0
	int dealOneTermData(String strOneTermData){
		int nResultCode = 0;		
		// A line is a code, one separator, the payload and a newline, and substring(4, length-1)
		// drops the first four characters and the last one. "000
		// 7\tHall\tip\t5\trelay\t1\tsid\t0\n" yields ID 7, volume 5, type 1 and status 0. "000 \n"
		// leaves an empty payload and returns 1.
		int nResult = strOneTermData.substring(0, 3).compareTo("000");
		if(nResult==0)
		{
		}else
		{
			nResultCode = -1;
		}
		
		if(nResultCode==0){
			strOneTermData = strOneTermData.substring(4, strOneTermData.length()-1);
			int nIndex;
			String str_Term_ID,str_Term_Name,str_Term_IP,str_Term_Vol,str_Term_Type,str_Term_RelayIP,str_Term_Session,str_Term_Status;
			
			strOneTermData = strOneTermData.trim();
			if(TextUtils.isEmpty(strOneTermData))
			{
				return 1;
			}			
			
			//各字段以tab分隔：ID、名称、IP、音量、中继IP、类型、会话ID、状态
			//终端ID
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_ID = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//终端名称
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_Name = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//终端IP地址
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_IP = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//终端音量
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_Vol = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//中继IP地址
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_RelayIP = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//终端类型
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_Type = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//会话ID
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				return -1;
			}
			str_Term_Session = strOneTermData.substring(0, nIndex);
			strOneTermData = strOneTermData.substring(nIndex+1);
			//终端状态（最后一个字段可能不以tab结尾）
			nIndex = strOneTermData.indexOf("\t");
			if(-1==nIndex)
			{
				// The status field may end the line, so a missing tab takes the rest of the text,
				// and anything after a further tab is ignored.
				str_Term_Status = strOneTermData.trim();
			}else
			{
				str_Term_Status = strOneTermData.substring(0, nIndex);
			}
			
			TermDataMana termdataman = TermDataMana.getInstance();
			Term terminfo = new Term();
			// A non-numeric ID, volume, status or type throws NumberFormatException, which this
			// method does not catch.
			terminfo.mID = Integer.parseInt(str_Term_ID);
			terminfo.mName = str_Term_Name;
			terminfo.mTermIp = str_Term_IP;
			terminfo.mVol = Integer.parseInt(str_Term_Vol);
			terminfo.mRelayIp = str_Term_RelayIP;
			terminfo.mSessionID = str_Term_Session;
			terminfo.mStatus = Integer.parseInt(str_Term_Status);
			terminfo.nType = Integer.parseInt(str_Term_Type);
			// Going through add puts the term into both mLists and mTermMap.
			termdataman.add(terminfo);
		}	
		return nResultCode;
	}
	                    
	//返回：格式错误-1；空信息(列表结束)1；解析成功0
	int dealOneTermData2(String strOneTermData){
		// Uses the same line framing as dealOneTermData, but each value is found with
		// UIUtil.getSubString by a key such as tid, address, playVol, state or stype and the "&"
		// delimiter. It also fills number, sname, sprio and the work, call, version, callcenter
		// and default fields.
		int nResultCode = 0;		
		int nResult = strOneTermData.substring(0, 3).compareTo("000");
		if(nResult==0)
		{
		}else
		{
			nResultCode = -1;
		}
		
		if(nResultCode==0){
			strOneTermData = strOneTermData.substring(4, strOneTermData.length()-1).trim();
			if(TextUtils.isEmpty(strOneTermData))
			{
				return 1;
			}
			
			//查找tid
			String str_Term_ID = UIUtil.getSubString(strOneTermData, "tid", "&");
			String str_Term_Name = UIUtil.getSubString(strOneTermData, "name", "&");
			String str_Term_Numble = UIUtil.getSubString(strOneTermData, "number", "&");
			//终端IP地址
			String str_Term_IP = UIUtil.getSubString(strOneTermData, "address", "&");
			//终端音量
			String str_Term_Vol = UIUtil.getSubString(strOneTermData, "playVol", "&");
			//fwdAddr 中继IP地址
			String str_Term_RelayIP = UIUtil.getSubString(strOneTermData, "fwdAddr", "&");
			//sid 
			String str_Term_Session = UIUtil.getSubString(strOneTermData, "sid", "&");
			////state
			String str_Term_Status = UIUtil.getSubString(strOneTermData, "state", "&");		
			//sname
			String str_Term_sname = UIUtil.getSubString(strOneTermData, "sname", "&");
			//stype 
			String str_Term_Type = UIUtil.getSubString(strOneTermData, "stype", "&");
			////sprio
			String str_Term_sprio = UIUtil.getSubString(strOneTermData, "sprio", "&");
			
			String str_Term_workstatus = UIUtil.getSubString(strOneTermData, "workState", "&");
			String str_Term_callstatus = UIUtil.getSubString(strOneTermData, "callState", "&");
			String str_Term_version = UIUtil.getSubString(strOneTermData, "version", "&");
			String str_Term_callcenter = UIUtil.getSubString(strOneTermData, "callcenter", "&");
			String str_Term_defaultcpri = UIUtil.getSubString(strOneTermData, "defaultcpri", "&");
			String str_Term_defaultlogon = UIUtil.getSubString(strOneTermData, "defaultlogin", "&");
			
			TermDataMana termdataman = TermDataMana.getInstance();
			Term terminfo = new Term();
			
			// The same four numeric parses as dealOneTermData throw on non-numeric text.
			terminfo.mID = Integer.parseInt(str_Term_ID);
			terminfo.mName = str_Term_Name;
			terminfo.mTermIp = str_Term_IP;
			terminfo.mVol = Integer.parseInt(str_Term_Vol);
			terminfo.mRelayIp = str_Term_RelayIP;
			terminfo.mSessionID = str_Term_Session;
			terminfo.mStatus = Integer.parseInt(str_Term_Status);
			terminfo.nType = Integer.parseInt(str_Term_Type);
			
			terminfo.mNumber = str_Term_Numble;
			terminfo.mSname = str_Term_sname;
			terminfo.msPrio = str_Term_sprio;
			terminfo.mworkState = str_Term_workstatus;
			terminfo.mcallState = str_Term_callstatus;
			terminfo.mversion = str_Term_version;
			terminfo.mcallcenter = str_Term_callcenter;
			terminfo.mdefaultcpri = str_Term_defaultcpri;
			terminfo.mdefaultlogin = str_Term_defaultlogon;
			
			
			
			termdataman.add(terminfo);
		}	
		return nResultCode;
	}	
	//返回：格式错误-1；空信息(列表结束)1；解析成功0；组无效2
	int dealOneTermGroupData(String strOneTermGroupData){
		// For "000 3\tFloor\t7\t9\n" the group ID is 3 and the name is Floor. IDs 7 and 9 are kept
		// only if getByID finds them, and each found Term gets bNoGroup false. Returns 2 when no
		// ID matched or the name has no tab after it, and -1 for a bad code or no tab at all.
		int nResultCode = 0;		
		int nResult = strOneTermGroupData.substring(0, 3).compareTo("000");
		if(nResult==0)
		{
		}else
		{
			nResultCode = -1;
		}
		
		if(nResultCode==0){
			TermDataMana termdataman = TermDataMana.getInstance();
			strOneTermGroupData = strOneTermGroupData.substring(4, strOneTermGroupData.length()-1);
			strOneTermGroupData = strOneTermGroupData.trim();
			if(TextUtils.isEmpty(strOneTermGroupData))
			{
				return 1;
			}	
			int nIndex;
			nIndex = strOneTermGroupData.indexOf("\t");
			if(-1!=nIndex)
			{
				String str_Term_GroupID = strOneTermGroupData.substring(0, nIndex);	
				strOneTermGroupData = strOneTermGroupData.substring(nIndex+1);
				nIndex = strOneTermGroupData.indexOf("\t");
				
				if(-1!=nIndex)
				{
					String str_Group_Name = strOneTermGroupData.substring(0, nIndex);
					strOneTermGroupData = strOneTermGroupData.substring(nIndex+1);
					
					//注意最后一个因为不是以tab键结尾故按下面另外处理
					int nIndex2;
					String str_ID;
					TermGroup newGroup = new TermGroup();
					Integer Term_ID =-1;			
					do
					{
						// IDs are tab-separated except the last one, which is trimmed and ends the
						// loop. An ID that fails to parse is printed and skipped.
						nIndex2 = strOneTermGroupData.indexOf("\t");
						if(-1!=nIndex2)
						{
							str_ID = strOneTermGroupData.substring(0, nIndex2);
							strOneTermGroupData = strOneTermGroupData.substring(nIndex2+1);
							//加入终端ID
							try {
								Term_ID = Integer.parseInt(str_ID);
								Term terminfo = termdataman.getByID(Term_ID);
								if(null!=terminfo)
								{	
									newGroup.termIDList.add(Term_ID);								
									terminfo.bNoGroup = false;
								}							
							} catch (Exception e) {
								e.printStackTrace();
							}					
						}else
						{
							//处理最后一个字串						
							str_ID = strOneTermGroupData.substring(0).trim();
							Term_ID =-1;
							try {
								Term_ID = Integer.parseInt(str_ID);
								Term terminfo = termdataman.getByID(Term_ID);
								if(null!=terminfo)
								{
									newGroup.termIDList.add(Term_ID);
									
									terminfo.bNoGroup = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}						
							break;					
						}
					}while (true);
					
					//只保留含有终端的组
					if(newGroup.termIDList!=null&&newGroup.termIDList.size()>0)
					{
						//加入新组
						termdataman.getInstance();		
						// The group ID is parsed only for groups that are kept, and a non-numeric
						// one throws out of this method.
						newGroup.groupID = Integer.parseInt(str_Term_GroupID);
						newGroup.groupName = str_Group_Name;
						
						mGroupList.add(newGroup);
					}else
					{
						nResultCode = 2;
					}
									
				}else
				{
					nResultCode = 2;
				}					
			}else
			{
				nResultCode = -1;		
			}		
		}	
		return nResultCode;
	}

	/**
	 * Sets the field to null after stopping, so a second call does nothing.
	 */
	void stopThread(){
		if(null!=mShortConnectingThread){
			mShortConnectingThread.stopThread();	
			mShortConnectingThread =null;
		}
	}
	/**
	 * 终端列表、终端群组列表排序内部类
	 */
	class SortTerm implements Comparator {
		/**
		 * Terms with a higher mStatus sort first, and equal status falls back to name order, so a
		 * term with status 5 comes before one with 0. If either ID has no Term, the pair counts as
		 * equal.
		 */
		@Override
		public int compare(Object lhs, Object rhs) {
			Integer termid1=null,termid2=null;
			TermDataMana termdatamana = TermDataMana.this;
			termid1 = (Integer) lhs;
			termid2 = (Integer) rhs;
			Term left = termdatamana.getByID(termid1);
			Term right = termdatamana.getByID(termid2);
			int nResult = 0;
			if(null!=left&&null!=right)
			{	
				if(left.mStatus==right.mStatus)
				{	
					nResult = left.mName.compareTo(right.mName);					
				}else if(left.mStatus>right.mStatus)
				{				
					nResult = -1;
				}else
				{
					nResult = 1;
				}
			}
			return nResult;
		}		
	}
	/**
	 * Orders groups by name with String.compareTo, which compares char values and is
	 * case-sensitive.
	 */
	class SortTermGroup implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			TermGroup left = (TermGroup)lhs;
			TermGroup right = (TermGroup)rhs;
			 int nResult = 0;
			 nResult = left.groupName.compareTo(right.groupName);
			 return nResult;			
		}			
	}


}
