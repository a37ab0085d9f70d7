/*
 * Logs on to the configured server over a short TCP connection, then either asks for the service
 * state or asks for a service restart, all from one screen with two buttons. logon builds the
 * logon line from LogonInfo, records the requested step in mcurStep and starts a new
 * ShortConnectingThread with this fragment as its callback. Replies reach notifyUI and then
 * dealServerData, which checks the "000" status prefix, swaps strSendData for the follow-up
 * command and moves mcurStep to 10 or 20. A connection failure in step 3 schedules timed retries
 * through tryLogon, and logs out after the last one. stopThread and stopTimer release the
 * connection and the timer.
 */
package com.brarotro.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.LogonInfo;
import com.brarotro.exchangedata.ITerminalStatusData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.ui.IOpMainUICallback;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.util.UIUtil;

// 配置服务
public class ServiceManagerFragment extends Fragment implements
		ITerminalStatusData, ITcpCallback, MainActivityCT.IFragmentCallBack {
	Handler mHandler; //接收线程传递的消息
	IOpMainUICallback mIOpMainUICallback; //打开关闭主界面进度条
	View vSelf;		//本View对象
	
	/**
	 * Returned by getSendData; it first holds the logon line, and after a successful logon it is
	 * replaced by "service stat" or "service restart" for the next exchange.
	 */
	String strSendData;
	
	/**
	 * dealServerData switches on this value, so logon sets it before the thread starts.
	 */
	int mcurStep = 0; // 当前步骤
	// 1 重启服务
	// 2 获取状态
	// 3 重连重启服务
	
	// 10. 连接重启
	// 20. 获取状态
	ShortConnectingThread mShortConnectingThread = null; // 线程
	
	/**
	 * Only a successful step-20 reply changes it, and setState turns it into the label text.
	 */
	int mState = -1; 
	// -1 未知
	// 0 已关闭
	// 1 已开启
	
	int mTryLogonTimes = 1; // 尝试登陆次数

	/**
	 * With mTryLogonTimes starting at 1 and the check using <=, failures seen at counts 1, 2 and 3
	 * each schedule a retry, and the next failure, at count 4, logs out.
	 */
	int mMaxTryLogonTimes = 3; // 最多尝试登陆次数
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the host activity does not implement IOpMainUICallback, the progress helpers below do
		// nothing.
		FragmentActivity mActivity = getActivity();
		if(mActivity instanceof IOpMainUICallback){
			mIOpMainUICallback = (IOpMainUICallback)mActivity;
		}
	}

	void showMainProgress(int strid){
		if(mIOpMainUICallback != null){
			mIOpMainUICallback.ShowProgress(strid);
		}
	}
	void hideMainProgress(){
		if(mIOpMainUICallback != null){
			mIOpMainUICallback.HideProgress();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vSelf = inflater.inflate(R.layout.layout_servicemanger_fragment,
				container, false);
		// Created before getServiceState, so the thread that logon starts already has a handler to
		// report to.
		mHandler = new HandleITcpCallback(this);
		initUI();
		// Opening the view queries the service state at once.
		getServiceState();
		return vSelf;
	}

	//初始化UI
	void initUI(){		
		((TextView) vSelf.findViewById(R.id.title_txtv_context))
				.setText(R.string.servicemanger_str);
		vSelf.findViewById(R.id.goback_imagev).setVisibility(View.INVISIBLE);
		
		vSelf.findViewById(R.id.restart_bt).setOnClickListener(mOnClickListener); //重启服务
		vSelf.findViewById(R.id.getservicestate_bt).setOnClickListener(mOnClickListener); //获取服务状态
	}
	
	void setState(){
		TextView tv = (TextView) vSelf.findViewById(R.id.state_tv);
		if(-1 == mState){
			tv.setText(R.string.unknown_str); //未知
		}
		else if(0 == mState){
			tv.setText(R.string.closed_str); //已关闭
		}
		else if(1 == mState){
			tv.setText(R.string.started_str); //已开启 
		}
	}
	
	

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.restart_bt: // 重启服务
					restartService();
					break;
				case R.id.getservicestate_bt: // 获取服务状态
					getServiceState();
					break;
				default:
					break;
			}
		}
	};
	
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the timer as well keeps a pending retry from starting a new logon after the
		// view is gone.
		stopThread();
		stopTimer();
		vSelf = null;
	}


	

	// 获取服务状态
	void getServiceState() {
		logon(2, R.string.getservicestate_tip_progress_str);
	}

	
	// 重启服务
	void restartService() {
		logon(1, R.string.restartservice_tip_progress_str);
	}


	// 尝试登陆
	void tryLogon() {
		logon(3, R.string.relogon_tip_progress_str);
	}
	
	
	// 登录
	void logon(int mode, int strid) {
		showMainProgress(strid);
		
		LogonInfo info = LogonInfo.getInstance(); //类的单实例
		
		String strUserName = info.getUserName();
		String strUserPassword = info.getUserPassword();
		int utype = info.getUserType();
		String strServerIp = info.getServerIp();
		int nport = info.getServerPort();
		
		
		// For user type 1 this gives "logon 1", a tab, the user name, a tab and the password.
		StringBuilder sb = new StringBuilder();
		sb.append("logon ");
		sb.append(utype);
		sb.append("\t");
		sb.append(strUserName);
		sb.append("\t");
		sb.append(strUserPassword);
		strSendData = sb.toString();

		// Ends any earlier connection before its reference is replaced, so one fragment drives
		// only one connection.
		if(mShortConnectingThread != null){
			mShortConnectingThread.stopThread();
		}
		mcurStep = mode;
		mShortConnectingThread = new ShortConnectingThread(strServerIp, nport, this);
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
		switch (msg.what) {
		case 1: // 收到数据
			dealServerData((String)msg.obj);
			break;
		case -2: // 收发数据失败
			hideMainProgress();
			UIUtil.showToast(getResources().getString(R.string.service_send_receive_err_str), Toast.LENGTH_SHORT);
			stopThread();
			break;
		// Only step 3, the retry path, schedules another attempt; the other steps hide the
		// progress and show a toast.
		case -1: // 连接失败
			stopThread();
			try{
				if(3 == mcurStep){
					if(mTryLogonTimes <= mMaxTryLogonTimes){ // 如果还未超过最大登陆次数
						mTryLogonTimes ++;
						startTimer(1000); // 启动定时器，定时重新登陆
					}
					else{
						hideMainProgress();
						logout(); // 退出
					}
				}
				else{
					hideMainProgress();
					UIUtil.showToast(getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
				}
			}catch(Exception e){
				e.printStackTrace();
				hideMainProgress();
			}
			break;
		default:
			break;
		}
	}
	
	// 处理数据
	void dealServerData(String str){
		boolean bOk = false;
		int nindex = -1;
		boolean bSucess = false;
		// Replies have the form "<status> <rest>", and status "000" means success; a reply of just
		// "000" with no space counts as failure.
		switch(mcurStep){
		case 1:
		case 2:
			if (!TextUtils.isEmpty(str)) {
				nindex = str.indexOf(" ");
				if (-1 != nindex) {
					String strstate = str.substring(0, nindex);
					if (0 == strstate.compareTo("000")) { // 操作成功
						bOk = true;
					}
				}
			}
			if (bOk) {
				if(2 == mcurStep){
					mcurStep = 20;
					strSendData = "service stat";
				}
				else if(1 == mcurStep){
					mcurStep = 10;
					strSendData = "service restart";
				}
				// The same connection continues with the new strSendData instead of opening a
				// second connection.
				mShortConnectingThread.enableContinue();
			} else {
				hideMainProgress();
				UIUtil.showToast(getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT); //登陆失败			
				stopThread();
			}
			break;
		// For example, "000 1" gives mState 1 and the "started" label. A non-numeric remainder
		// makes parseInt throw NumberFormatException.
		case 20:
			if (!TextUtils.isEmpty(str)) {
				nindex = str.indexOf(" ");
				if (-1 != nindex) {
					String strstate = str.substring(0, nindex);
					if (0 == strstate.compareTo("000")) { // 操作成功
						bOk = true;
					}
				}
			}
			// The connection and progress end before the reply is parsed, so the screen is
			// released on success and on failure alike.
			stopThread();
			hideMainProgress();
			if(bOk){
				nindex = str.indexOf(" "); //- 下标
				if(-1 != nindex){
					mState = Integer.parseInt(str.substring(nindex+1).trim());
				}
				setState();
			}
			else{
				UIUtil.showToast(getResources().getString(R.string.getservicestate_fail_str), Toast.LENGTH_SHORT); //获取状态失败				
			}
			break;
		// Reached only from timed retries through tryLogon. A successful logon here shows the
		// restart-success toast, and a failed one shows nothing.
		case 3:
			if (!TextUtils.isEmpty(str)) {
				nindex = str.indexOf(" ");
				if (-1 != nindex) {
					String strstate = str.substring(0, nindex);
					if (0 == strstate.compareTo("000")) { // 操作成功
						bSucess = true;
					}
				}
			}
			stopTimer();
			hideMainProgress();
			stopThread();
			if(bSucess){
				UIUtil.showToast(getResources().getString(R.string.restartservice_success_str), Toast.LENGTH_SHORT); //重启成功
			}
			break;
		case 10:
			// Unlike the other steps, this one needs only the "000" prefix, with no space after
			// it.
			if (!TextUtils.isEmpty(str) && str.startsWith("000")) { // 操作成功
					bSucess = true;
			}
			stopTimer();
			stopThread(); 
			hideMainProgress();
			if(bSucess){
				UIUtil.showToast(getResources().getString(R.string.restartservice_success_str), Toast.LENGTH_SHORT); //重启成功
			}
			break;
		default:
			break;
		}
	}
	
	// 释放网络连接
	void stopThread(){
		if(mShortConnectingThread != null){
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}
	
	void logout(){
		FragmentActivity mActivity = getActivity();
		if(mActivity instanceof MainActivityCT){
			((MainActivityCT)mActivity).logout();
		}
	}
	
	Handler mHandler_Timer = null; // 定时器
	
	// 启动定时器，ims毫秒后触发消息，调用mRunnable
	void startTimer(long ims){
		stopTimer();
		mHandler_Timer = new Handler();
		mHandler_Timer.postDelayed(mRunnable, ims);
	}
	
	// 立即停止定时器
	void stopTimer(){
		if(mHandler_Timer != null){
			mHandler_Timer.removeCallbacks(mRunnable); //移除mRunnable消息对象
			mHandler_Timer = null;
		}
	}
	
	//定义定时器时间到后的回调
	Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			tryLogon();
		}		
	};


	@Override
	public boolean clearAll() {
		return true;
	}
}
