/*
 * Lists the capture cards fetched from the server and opens a configuration screen for the card
 * that is tapped. loadSoundcards logs on through a ShortConnectingThread. After a "000" logon
 * reply, dealServerData sends "SvrRTime soundcardlist", collects the reply chunks in strTotalData
 * and cuts out complete newline-terminated lines for dealOneData, which appends a
 * OneSoundcardManager to mSoundcardList for each card line. An empty status line ends the list;
 * the adapter is then refreshed, and a tip is shown when no cards came back. Each manager posts to
 * mUIHandler, and both refresh and clearAll check for managers with status 2.
 */
package com.brarotro.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SoundcardAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.OneSoundcardManager;
import com.brarotro.data.Soundcard;
import com.brarotro.exchangedata.ISoundcardData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.ui.IOpMainUICallback;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.ui.SoundcardConfigActivityCT;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class SoundcardCaptureFragment extends Fragment implements
		ISoundcardData, ITcpCallback, MainActivityCT.IFragmentCallBack{

	ListView mlistView;
	IOpMainUICallback mIOpMainUICallback;// 打开关闭主界面进度条类
	Handler mHandler;
	SoundcardAdapter mSoundcardAdapter; // 适配器
	/**
	 * dealOneData fills it, the adapter gets it through setData, and click positions index into
	 * it.
	 */
	ArrayList<OneSoundcardManager> mSoundcardList;
	String strSendData;
	/**
	 * 1 is the logon reply and 10 is the card-list reply; logon sets it before each connection.
	 */
	int mcurStep = 1; // 当前步骤
	// 1 登录
	// 10 获取采集卡列表
	ShortConnectingThread mShortConnectingThread = null;
	/**
	 * Holds a partial line between chunks until its newline arrives.
	 */
	String strTotalData = null; // 记录自采集卡列表数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity mActivity = getActivity();
		if (mActivity instanceof IOpMainUICallback) {
			mIOpMainUICallback = (IOpMainUICallback) mActivity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_soundcardcapture_fragment,
				container, false);
		mHandler = new HandleITcpCallback(this); // 网络连接
		
		((TextView) v.findViewById(R.id.title_txtv_context))
				.setText(R.string.soundcard_capture_str);
		v.findViewById(R.id.goback_imagev).setVisibility(View.INVISIBLE);
		mlistView = (ListView) v.findViewById(R.id.list_id);
		
		View vrefresh = v.findViewById(R.id.title_right_bt_id); // 刷新按钮
		vrefresh.setVisibility(View.VISIBLE);
		vrefresh.setOnClickListener(mOnClickListener);
		
		// The list must exist before loadSoundcards, because dealOneData appends to it.
		mSoundcardList = new ArrayList<OneSoundcardManager>();
		
		mSoundcardAdapter = new SoundcardAdapter(getActivity());
		mlistView.setAdapter(mSoundcardAdapter);
		mlistView.setOnItemClickListener(mOnItemClickListener); // 设置点击事件
		
		loadSoundcards();
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		stopThread();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void showConfigSoundCardTip() {
		FragmentActivity mActivity = getActivity();
		// The tip view belongs to the activity layout, not to this fragment's view.
		View view = mActivity.findViewById(R.id.tvConfigSoundCardTip);
		view.setVisibility(View.VISIBLE);
	}

	private void hideConfigSoundCardTip() {
		FragmentActivity mActivity = getActivity();
		View view = mActivity.findViewById(R.id.tvConfigSoundCardTip);
		view.setVisibility(View.GONE);
	}

	// 采集卡配置
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes mSoundcardList, which matches the rows because the adapter was
			// given this same list.
			OneSoundcardManager oscManager = mSoundcardList.get(position);
			Intent intent = new Intent(getActivity(),
					SoundcardConfigActivityCT.class);
			// The chosen manager reaches SoundcardConfigActivityCT through the GlobalOb singleton,
			// not through intent extras.
			GlobalOb.getInstance().setSoundcardManager(oscManager);
			startActivity(intent);
		}
	};

	// UI刷新处理
	// 1 List
	// 3 连接失败
	// 4 显示消息
	// 7 显示消息
	Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The cast runs before the switch, so every message posted here must carry a String or
			// null in obj.
			String strmsg = (String) msg.obj;
			switch (msg.what) {
			case 1:
				mSoundcardAdapter.notifyDataSetChanged();
				break;
			case 3: //连接失败
				UIUtil.showToast(
						getResources().getString(R.string.connectserverfail_str),
						Toast.LENGTH_SHORT);
				break;
			case 4:
				UIUtil.showToast(strmsg, Toast.LENGTH_SHORT);
				break;
			case 7:
				UIUtil.showToast(strmsg, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	// 刷新按钮点击
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.title_right_bt_id:
				refresh();
				break;
			default:
				break;
			}
		}
	};

	// 刷新
	void refresh() {
		
		// 判断是否存在正在使用中的采集卡，有，则提示先停止
		if (mSoundcardList != null) {
			int nsize = mSoundcardList.size();
			if (nsize > 0) {
				OneSoundcardManager oscManager = null;

				for (int i = 0; i < nsize; i++) {
					oscManager = mSoundcardList.get(i);
					if (2 == oscManager
							.getStatus()) {

						UIUtil.showToast(getResources().getString(R.string.stopsoundcardboard_str),
								Toast.LENGTH_LONG);
						return;
					}
				}
			}
		}

		// The list is cleared and pushed to the adapter before the reload, so it shows empty while
		// the cards load.
		if (mSoundcardList != null) {
			mSoundcardList.clear(); // 清空采集卡
		}
		mSoundcardAdapter.setData(mSoundcardList);
		mSoundcardAdapter.notifyDataSetChanged();
		loadSoundcards(); // 加载采集卡
	}

	// 加载采集卡
	void loadSoundcards() {
		// Cleared so that leftover text from an earlier load does not prefix the new reply.
		strTotalData = null;
		logon(1, R.string.getsoundcarddata_tip_progress_str);
	}

	// 显示请等待
	void showMainProgress(int strid) {
		if (mIOpMainUICallback != null) {
			mIOpMainUICallback.ShowProgress(strid);
		}
	}

	// 隐藏请等待
	void hideMainProgress() {
		if (mIOpMainUICallback != null) {
			mIOpMainUICallback.HideProgress();
		}
	}

	// 登录
	void logon(int mode, int strid) {
		showMainProgress(strid);

		LogonInfo info = LogonInfo.getInstance();

		String strUserName = info.getUserName();
		String strUserPassword = info.getUserPassword();
		int utype = info.getUserType();
		String strServerIp = info.getServerIp();
		int nport = info.getServerPort();

		StringBuilder sb = new StringBuilder();
		sb.append("logon ");
		sb.append(utype);
		sb.append("\t");
		sb.append(strUserName);
		sb.append("\t");
		sb.append(strUserPassword);
		strSendData = sb.toString();

		if (mShortConnectingThread != null) {
			mShortConnectingThread.stopThread();
		}
		mcurStep = mode;
		mShortConnectingThread = new ShortConnectingThread(strServerIp, nport,
				this);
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
			dealServerData((String) msg.obj);
			break;
		// Send or receive failure and connection failure share one path: release, hide progress,
		// toast.
		case -2: // 收发失败
		case -1: // 连接失败
			stopThread();
			hideMainProgress();
			try {
				UIUtil.showToast(
						getResources().getString(R.string.connectserverfail_str),
						Toast.LENGTH_SHORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	// 处理数据
	void dealServerData(String str) {
		boolean bOk = false;
		int nindex = -1;
		String strdata = null;
		switch (mcurStep) {
		case 1:
			if (!TextUtils.isEmpty(str)) {
				nindex = str.indexOf(" ");
				if (-1 != nindex) {
					String strstate = str.substring(0, nindex);
					if (0 == strstate.compareTo("000")) { // 操作成功
						bOk = true;
					}
				}
			}
			// The logon is reused on the same connection to ask for the card list.
			if (bOk) {
				strSendData = "SvrRTime soundcardlist";
				mcurStep = 10;
				mShortConnectingThread.enableContinue();
			} else {
				hideMainProgress();
				UIUtil.showToast(getResources().getString(R.string.logonserverfail_str),
						Toast.LENGTH_SHORT); // 登陆失败
				stopThread();
			}
			break;
		case 10:
			// Chunks are joined because one card line can be split across receives.
			if (null == strTotalData) {
				strTotalData = str;
			} else {
				strTotalData += str;
			}

			int ireturn = 0;
			// An empty chunk ends loading without updating the adapter.
			if (!TextUtils.isEmpty(str)) {// 收到数据
				do {
					// For example, "000 3\tCard A\n000 " yields the line "000 3\tCard A\n", and
					// "000 " stays buffered for the next chunk.
					nindex = strTotalData.indexOf("\n");
					if (-1 == nindex) {
						break;
					}
					strdata = strTotalData
							.substring(0, nindex + 1);
					strTotalData = strTotalData
							.substring(nindex + 1);
					ireturn = dealOneData(strdata);
					if (1 == ireturn) {
						// 处理完所有数据
						bOk = true;
						break;
					} else if (-1 == ireturn) {
						// 有错误，直接退出，本次所有数据视为失败
						bOk = false;
						break;
					}
				} while (true);
				
				if(bOk){
					stopThread();
					
					// An empty list shows the configuration tip and a non-empty one hides it.
					if(null != mSoundcardList && mSoundcardList.size() > 0){
						hideConfigSoundCardTip();
					}
					else{
						showConfigSoundCardTip();
					}				
					
					hideMainProgress();
					mSoundcardAdapter.setData(mSoundcardList);
					mSoundcardAdapter.notifyDataSetChanged();
				}
				else if(-1 == ireturn){
					stopThread();
					hideMainProgress();
				}
				else{
					// 数据未接收完，继续接收
					mShortConnectingThread.enableOnlyReceiv(); // 不用发数据
					mShortConnectingThread.enableContinue();
				}
			} else {
				stopThread();
				hideMainProgress();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns 0 when a card was added, 1 for the empty line that ends the list, and -1 for a
	 * non-"000" status or a line with no tab. For "000 3\tCard A\n", substring(4, length-1) drops
	 * the status, the separator and the newline, leaving "3\tCard A", so the id is 3 and the name
	 * is "Card A".
	 */
	int dealOneData(String strOneData) {
		int iReturn = -1;
		// 是否成功
		String strstate = strOneData.substring(0, 3);
		if (0 != strstate.compareTo("000")) { // 操作失败
			iReturn = -1;
		}
		else{
			iReturn = 0;			
		}

		if (0 == iReturn) {
			String strstatedata = strOneData.substring(4, strOneData.length() - 1).trim();
			if(TextUtils.isEmpty(strstatedata)){
				iReturn = 1;
			}
			else{
				int nindex = strstatedata.indexOf("\t"); // - 下标
				if(-1 == nindex){
					iReturn = -1;
				}
				else{
					String strid = strstatedata.substring(0, nindex);
					String strname = strstatedata.substring(nindex+1).trim();
										
					OneSoundcardManager oscManager = new OneSoundcardManager();
					Soundcard psc = new Soundcard();
					// A non-numeric id makes parseInt throw NumberFormatException.
					psc.id = Integer.parseInt(strid);
					psc.name = strname;
					oscManager.setSoundcard(psc);
										
					// Lets the manager post list refreshes and toasts back to this screen.
					oscManager.setHander(mUIHandler); // 设置UI处理
										
					mSoundcardList.add(oscManager); // 加入
				}
			}
		}
		return iReturn;
	}

	// 释放网络连接
	void stopThread() {
		if (mShortConnectingThread != null) {
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}

	/**
	 * Calls doVerb on every manager with status 2 and returns false if there was any; otherwise it
	 * returns true.
	 */
	@Override
	public boolean clearAll() {
		boolean bOk = true;
		if (mSoundcardList != null) {
			int nsize = mSoundcardList.size();
			OneSoundcardManager oscManager = null;
			if (nsize > 0) {
				for (int i = 0; i < nsize; i++) {
					oscManager = mSoundcardList.get(i);
					if (2 == oscManager
							.getStatus()) {
						oscManager.doVerb(); // 退出采集卡
						
						bOk = false;		
					}
				}
			}
		}
		return bOk;
	}
}
