/*
 * Lets the user browse local storage for folders and .mp3 files, then either hands the chosen
 * paths back to the calling screen or uploads them to a server. MyThread lists a directory in the
 * background and posts the result to mHandler, which sorts it and shows it through SelFileAdapter;
 * the last directory used is kept in shared preferences. In upload mode (mType 2), a control
 * connection on ShortConnectingThread runs a step machine held in mcurStep: log on, list programs,
 * find or create the user's folder, add each file as a program, ask where to send it, stream it
 * over DataSockThread, then wait for the server's confirmation. Server replies reach
 * dealServerData through notifyUI, and data socket events arrive at notifyUIForDatSock. All of
 * these read and write shared fields such as strSendData, uploadFileData, muploadfileIndex and
 * mUserDirId.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SelFileAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.dialog.SelectFileAttrDlg;
import com.brarotro.exchangedata.IBaseDataForDataSock;
import com.brarotro.exchangedata.INewProgramData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.net.tcp.data.DataSockThread;
import com.brarotro.net.tcp.data.HandleIDataTcpCallback;
import com.brarotro.net.tcp.data.IDataTcpCallback;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback for both connections: getSendData, getHandle and getHandleForDataSock
 * supply the current command and the handlers, while notifyUI and notifyUIForDatSock receive the
 * results.
 */
public class SelFileActivityCT extends Activity implements INewProgramData,
		ITcpCallback, IBaseDataForDataSock, IDataTcpCallback {
	/**
	 * Directory being shown; beginSearch and MyThread both read it, and it is saved to preferences
	 * whenever a selection is returned.
	 */
	String strCurDir = "/";
	/**
	 * Sorted entries of strCurDir; list positions index straight into it, so it must hold exactly
	 * what the adapter shows.
	 */
	ArrayList<File> mArray = new ArrayList<File>();
	ListView mListView;
	TextView mtxtView;
	TextView tvTipLocalFilePlay;
	View viewupDir = null;
	SelFileAdapter mSelFileAdapter;
	MyThread mMyThread;
	/**
	 * Mode from the FILESELECTTYPE_KEY extra: 0 adds a confirm button and returns a path list, 2
	 * switches to upload, and any other value (default 1) returns a single path on tap.
	 */
	int mType = 1;

	// 用来验证登录服务器以及发送数据以及接收数据
	private int mcurStep = 1;
	/**
	 * Control connection for the upload conversation; null when idle, which onBackPressed uses to
	 * tell whether a transfer is running.
	 */
	private ShortConnectingThread mShortConnectingThread = null;
	/**
	 * Created only in upload mode by initUpload and handed out by getHandle.
	 */
	private Handler mHandlerUploadFile;
	// 用于发送和接收服务器数据
	private String strSendData;
	/**
	 * Buffer for the program list reply, which may arrive in several pieces; step 40 appends to it
	 * and cuts off complete newline-terminated lines.
	 */
	private String strTotalData = null;
	private CheckBox selAllCheckbox;
	// 用户的文件夹名称
	private String mUserDir = "tmp";
	// 添加文件夹成功后的id值,-1表示没有创建成功
	private int mUserDirId = -1;
	// 创建文件流Socket,用于上传文件
	private DataSockThread mDataSockThread = null;
	/**
	 * Created with mHandlerUploadFile in initUpload and returned by getHandleForDataSock for the
	 * data connection's events.
	 */
	private Handler mHandlerForDataSock = null;
	// 文件服务器ip
	private String mDataServerIp = "";
	// 文件服务器端口
	private int mDataServerPort = 0;
	// 当前要添加的文件
	private int muploadfileIndex = -1;
	// 存储选择的文件列表
	private ArrayList<String> uploadFileData;
	// 正在上传的文件名称
	private String uploadingFileName = "";

	/**
	 * Attribute sent when creating the user folder: du for public, dr for private, set from the
	 * attribute dialog.
	 */
	String dirAttr = "du";
	/**
	 * Attribute sent with each program add command, pu or pr, following the same dialog choice as
	 * dirAttr.
	 */
	String programeAttr = "pu";
	//文件是公共权限还是私有权限,true为公共权限,false为私有权限
	boolean bPublic = true;
	
	/**
	 * Restores the last directory before any view uses strCurDir, falling back to the SD card path
	 * and then to root.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_selfileactivityct);

		Intent intent = getIntent();
		if (intent != null) {
			mType = intent.getIntExtra("FILESELECTTYPE_KEY", mType);
		}

		SharedPreferences mSharedPreferences = getSharedPreferences(
				"BRAROTROSharedPreferences", Context.MODE_PRIVATE);
		String dirPath = mSharedPreferences.getString("SAVE_SELFILEPATH_DIR_KEY",
				"");

		// A saved directory that has since been removed falls through to the SD card path.
		if (new File(dirPath).exists()) {
			strCurDir = dirPath;
		} else {
			strCurDir = UIUtil.getSDCardPath();
			if (TextUtils.isEmpty(strCurDir)) {
				strCurDir = "/";
			}
		}

		TextView titleTxtView = (TextView) findViewById(R.id.title_txtv_context);
		titleTxtView.setText(R.string.file_sel_str);

		// Only mode 0 shows the confirm button here; upload mode shows it later in initUpload.
		if (mType == 0) {
			View selView = findViewById(R.id.title_right_bt_id);
			selView.setVisibility(View.VISIBLE);
			selView.setOnClickListener(mOnClickListener);
			TextView selTxtView = (TextView) findViewById(R.id.title_right_bt_txtview_id);
			selTxtView.setText(R.string.confirm_str);
		}

		View goBackView = findViewById(R.id.goback_imagev);
		goBackView.setOnClickListener(mOnClickListener);

		viewupDir = findViewById(R.id.returnpre);
		viewupDir.setOnClickListener(mOnClickListener);

		mtxtView = (TextView) findViewById(R.id.curpath_txtview_id);
		
		tvTipLocalFilePlay=(TextView)findViewById(R.id.tvTipLocalFilePlay);
		tvTipLocalFilePlay.setOnClickListener(mOnClickListener);
		
		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();

		// The tip is styled only when an access point is connected (BSSID present); its background
		// shows signal strength, and tapping it calls switchToUploadMode.
		if (info.getBSSID() != null) {

			String curSSID = info.getSSID();

			// Maps RSSI onto levels 0 to 4, so only the top level counts as strong; level 3, for
			// example, takes the red weak branch.
			int signalLevel = WifiManager.calculateSignalLevel(info.getRssi(),
					5);

			int speed = info.getLinkSpeed();

			if (signalLevel>=4) {//wifi信号强
				tvTipLocalFilePlay.setBackgroundColor(getResources().getColor(R.color.wifi_tip_noraml_color));
				
				
				String tipWifi=getResources().getString(R.string.wifi_signal_strong);
				String tipText=tipWifi+getResources().getString(R.string.clickme_startupload);
				SpannableString msp = new SpannableString(tipText);
				// The span starts where the signal text ends, so only the appended click-me part
				// turns blue.
				msp.setSpan(new ForegroundColorSpan(Color.BLUE), tipWifi.length(), tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvTipLocalFilePlay.setText(msp);
			} else {//wifi信号弱				
				tvTipLocalFilePlay.setBackgroundColor(getResources().getColor(R.color.red_color));
				
				String tipWifi=getResources().getString(R.string.wifi_signal_weak);
				String tipText=tipWifi+getResources().getString(R.string.clickme_startupload);
				
				
				SpannableString msp = new SpannableString(tipText);
				msp.setSpan(new ForegroundColorSpan(Color.BLUE), tipWifi.length(), tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvTipLocalFilePlay.setText(msp);
			}
			
		}

		selAllCheckbox=(CheckBox)findViewById(R.id.selAllCheckbox);
		
		mListView = (ListView) findViewById(R.id.list_selfile_id);
		// The adapter is given the mode and the select-all checkbox so it can manage selection
		// itself; the selection is read later through getSelFileMap.
		mSelFileAdapter = new SelFileAdapter(this);
		mSelFileAdapter.setType(mType);
		mSelFileAdapter.setSelAllCheckbox(selAllCheckbox);
		mListView.setAdapter(mSelFileAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);

		beginSearch();

		initUpload();
	}

	/**
	 * Applies only when mType is 2: creates both callback handlers, takes the lowercased user name
	 * as the default folder name, hides the wifi tip and turns the title button into the upload
	 * button.
	 */
	private void initUpload() {
		if (2 == mType) {
			mHandlerUploadFile = new HandleITcpCallback(this);
			mHandlerForDataSock = new HandleIDataTcpCallback(this);

			mUserDir = LogonInfo.getInstance().getUserName().toLowerCase()
					.trim();

			tvTipLocalFilePlay.setVisibility(View.GONE);
			
			View selView = findViewById(R.id.title_right_bt_id);
			selView.setBackgroundResource(R.drawable.upload_bg);
			
			TextView titleTxtView = (TextView) findViewById(R.id.title_txtv_context);
			titleTxtView.setText(R.string.fileupload);
			selView.setVisibility(View.VISIBLE);
			selView.setOnClickListener(mOnClickListener);
			TextView selTxtView = (TextView) findViewById(R.id.title_right_bt_txtview_id);
			selTxtView.setText(R.string.confirm_str);
		}
	}

	/**
	 * While either connection exists, back cancels the transfer and hides progress instead of
	 * leaving. Otherwise the first back closes any visible progress, and only the next one leaves
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		if (null == mDataSockThread && null == mShortConnectingThread) {
			if (UIUtil.isShowProgress(this))
				UIUtil.hideProgress(this);
			else
				super.onBackPressed();
		} else {
			stopDataSock();
			stopThread();
			UIUtil.hideProgress(this);
		}
	}

	/**
	 * Both branches flatten the adapter's selection map, whose values are lists of paths, into one
	 * list; an empty map shows a tip and does nothing else.
	 */
	private void startUploadFile() {
		if (2 == mType) {
			Map<String, ArrayList<String>> selFileData = mSelFileAdapter
					.getSelFileMap();
			int size = selFileData.size();

			if (size <= 0) {
				UIUtil.showToast(getResources().getString(R.string.tip_selfile_str), Toast.LENGTH_SHORT);
				return;
			}

			// Upload starts at the first file; the index advances only in step 12, after the
			// server confirms the file.
			muploadfileIndex = 0;
			uploadFileData = new ArrayList<String>();

			size = selFileData.size();
			Set<String> keys = selFileData.keySet();
			for (String key : keys) {
				ArrayList<String> value = selFileData.get(key);
				uploadFileData.addAll(value);
			}

			// Resets the step machine so the first reply is read as the logon result.
			mcurStep = 1;
			Logon();
		} else {
			mcurStep = 1;
			Map<String, ArrayList<String>> selFileData = mSelFileAdapter
					.getSelFileMap();
			int size = selFileData.size();

			if (size <= 0) {
				UIUtil.showToast(getResources().getString(R.string.tip_selfile_str), Toast.LENGTH_SHORT);
				return;
			}

			// This local list shadows the field, so returning paths leaves the upload queue
			// untouched.
			ArrayList<String> uploadFileData = new ArrayList<String>();

			size = selFileData.size();
			Set<String> keys = selFileData.keySet();
			for (String key : keys) {
				ArrayList<String> value = selFileData.get(key);
				uploadFileData.addAll(value);
			}

			Intent intent = new Intent(this, NewProgram.class);
			intent.putStringArrayListExtra("SELPATH_NEWPROGRAM_KEY",
					uploadFileData);
			// Paths go back under SELPATH_NEWPROGRAM_KEY with the RESULT_CANCELED code, the same
			// code the tap path uses.
			setResult(Activity.RESULT_CANCELED, intent);
			finish();

			SharedPreferences selfileSharedPreference = getSharedPreferences(
					"BRAROTROSharedPreferences", Context.MODE_PRIVATE);
			Editor editor = selfileSharedPreference.edit();
			// Remembers the current directory so the next opening starts there; commit writes
			// synchronously.
			editor.putString("SAVE_SELFILEPATH_DIR_KEY", strCurDir);
			editor.commit();

		}
	}

	/**
	 * Turns the screen into upload mode in place; the listing and any selections stay, and only
	 * the title button, handlers and folder name change.
	 */
	private void switchToUploadMode(){
		mType = 2;
		
		tvTipLocalFilePlay.setVisibility(View.GONE);
		
		initUpload();

	}
	
	OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goback_imagev:
				finish();
				break;
			case R.id.returnpre:
				// Moves up one level by cutting at the last slash: "/storage/emulated" gives pos 8
				// and becomes "/storage", and "/storage" gives pos 0 and becomes "/".
				int pos = strCurDir.lastIndexOf("/");
				if (pos >= 0) {
					// At root ("/") there is no parent, so nothing changes.
					if (strCurDir.length() <= 1) {
						break;
					}
					if (pos == 0) {
						strCurDir = "/";
					} else {
						strCurDir = strCurDir.substring(0, pos);
					}
					if (TextUtils.isEmpty(strCurDir)) {
						strCurDir = "/";
					}
					beginSearch();
				}
				break;
			case R.id.title_right_bt_id:
				// Asks for public or private before either branch of startUploadFile runs, so the
				// attributes and folder name are set first.
				SelectFileAttrDlg dlg=new SelectFileAttrDlg(SelFileActivityCT.this, new SelectFileAttrDlg.UICallBack() {
					public void ok(boolean bPublic){
						
						SelFileActivityCT.this.bPublic=bPublic;
						dirAttr = bPublic?"du":"dr";
						programeAttr =bPublic?"pu":"pr";
						
						
						// 文件夹名字后面加上_u或_r,_u表示公有,_r表示私有
						String dirName=LogonInfo.getInstance().getUserName().toLowerCase().trim();	
						// For example, a user name " Guest " choosing private gives guest_r.
						// dealOneData looks for this name in the program list, and step 41 creates
						// it.
						mUserDir = dirName+(bPublic?"_u":"_r"); 
						
						
						startUploadFile();
					}
				});
				dlg.show();
				break;
			
			case R.id.tvTipLocalFilePlay:
				//切换到上传模式
				switchToUploadMode();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Orders files before directories, and entries of the same kind by name; a file "a.mp3"
	 * against a folder "Music" gives leftisDir 0 < 1, so the file comes first.
	 */
	public class SortComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			File left = (File) arg0;
			File right = (File) arg1;

			int leftisDir = 0;
			int rightisDir = 0;

			if (left.isDirectory()) {
				leftisDir = 1;
			}

			if (right.isDirectory()) {
				rightisDir = 1;
			}

			if (leftisDir > rightisDir) {
				return 1;
			} else if (leftisDir == rightisDir) {

				// Names compare in case-sensitive String order, so "Z.mp3" sorts before "a.mp3".
				return left.getName().compareTo(right.getName());

			} else {
				return -1;
			}

		}
	}

	/**
	 * Tapping a folder opens it; tapping a file returns that one path at once and closes the
	 * screen, in every mode.
	 */
	OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Ignores taps on positions past the current list, for example while a new listing
			// loads after mArray was cleared.
			if (mArray == null || mArray.size() <= position) {
				return;
			}

			File file = mArray.get(position);
			if (file.isDirectory()) {
				strCurDir = file.getAbsolutePath();
				beginSearch();
			} else {
				String path = file.getAbsolutePath();
				Intent intent = new Intent(SelFileActivityCT.this,
						NewProgram.class);
				// The single path is wrapped in a one-element list so the extra has the same type
				// as the confirm button's result.
				if (mType == 0) // the play-list screens read a list of paths
					intent.putStringArrayListExtra("SELPATH_NEWPROGRAM_KEY", new ArrayList<String>(Collections.singletonList(path)));
				else
					intent.putExtra("SELPATH_NEWPROGRAM_KEY", path);
				setResult(Activity.RESULT_CANCELED, intent);
				finish();

				SharedPreferences selfileSharedPreference = getSharedPreferences(
						"BRAROTROSharedPreferences", Context.MODE_PRIVATE);
				Editor editor = selfileSharedPreference.edit();
				editor.putString("SAVE_SELFILEPATH_DIR_KEY", strCurDir);
				editor.commit();

			}
		}
	};
	/**
	 * Runs on the main thread. what 0 carries a listing from MyThread, which is sorted and then
	 * shown; what 1 only hides the progress shown after an upload completes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ArrayList<File> array = (ArrayList<File>) msg.obj;
				if (array != null && array.size() > 0) {
					Collections.sort(array, new SortComparator());
				}

				mArray.clear();
				// MyThread always sends a list, possibly empty, so array is non-null here.
				mArray.addAll(array);

				UIUtil.hideProgress(SelFileActivityCT.this);

				mSelFileAdapter.setData(mArray);
				mSelFileAdapter.notifyDataSetChanged();
			} else if (1 == msg.what) {
				UIUtil.hideProgress(SelFileActivityCT.this);
			}
		}
	};

	void beginSearch() {

		// A path with no parent, such as "/", disables the up button.
		if (new File(strCurDir).getParentFile() == null) {
			viewupDir.setEnabled(false);
		} else {
			viewupDir.setEnabled(true);
		}

		mtxtView.setText(strCurDir);
		// Clears the shown list first so stale entries cannot be tapped while the new listing
		// loads.
		mArray.clear();
		mSelFileAdapter.setData(mArray);
		mSelFileAdapter.notifyDataSetChanged();
		// Each call starts a fresh MyThread; its result replaces mArray when mHandler receives it.
		mMyThread = new MyThread();
		UIUtil.showProgress(SelFileActivityCT.this, R.string.getlocalfiles_str);
		mMyThread.start();
	}

	/**
	 * Builds the listing off the main thread and posts it as what 0; it reads strCurDir when it
	 * runs.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {

			ArrayList<File> array = new ArrayList<File>();
			File dir = new File(strCurDir);
			// listFiles returns null for a missing or unreadable directory, which yields an empty
			// listing.
			File[] myList = dir.listFiles();

			if (myList != null) {
				for (File file : myList) {
					if (file.isDirectory()) {
						// Hidden folders whose names start with a dot are skipped. The .mp3 test
						// is case-sensitive, so "song.MP3" is left out.
						if (!file.getName().startsWith("."))
							array.add(file);
					} else if (file.getAbsolutePath().endsWith(".mp3")) {
						array.add(file);
					}
				}
			}
			Message msg = new Message();
			msg.what = 0;
			msg.obj = array;

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Opens a new control connection and queues the logon command; the reply is handled by step 1
	 * of dealServerData.
	 */
	void Logon() {
		UIUtil.showProgress(SelFileActivityCT.this,
				R.string.adding_program_str);

		LogonInfo mLogonInfo = LogonInfo.getInstance();

		String userName = mLogonInfo.getUserName();
		String userPassword = mLogonInfo.getUserPassword();
		int userType = mLogonInfo.getUserType();
		String serverIp = mLogonInfo.getServerIp();
		int serverPort = mLogonInfo.getServerPort();

		// Logon command: the user type, name and password, joined by tabs after "logon ".
		strSendData = "logon " + userType + "\t"
				+ userName + "\t" + userPassword;

		// Stops any earlier control thread so only one conversation drives mcurStep.
		if (null != mShortConnectingThread)
			mShortConnectingThread.stopThread();

		mShortConnectingThread = new ShortConnectingThread(serverIp, serverPort,
				this);
		// Each command is stored in strSendData and followed by enableContinue; every step in
		// dealServerData repeats this pattern to move the conversation on.
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}

	private void stopThread() {
		if (null != mShortConnectingThread) {
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}

	@Override
	public String getSendData() {
		return strSendData;
	}

	@Override
	public Handler getHandle() {
		return mHandlerUploadFile;
	}

	/**
	 * Control connection events: -1 means the connection failed and ends the upload, and 1 carries
	 * reply text for the current step.
	 */
	@Override
	public void notifyUI(Message msg) {
		switch (msg.what) {
		case -1:
			UIUtil.hideProgress(SelFileActivityCT.this);
			stopThread();
			UIUtil.showToast(getResources()
					.getString(R.string.connectserverfail_str),
					Toast.LENGTH_SHORT);
			break;
		case 1:

			dealServerData((String) msg.obj);
			break;
		}
	}

	/**
	 * Data connection events: -1 connect failure, 0 connected, 1 progress, 2 file sent, 3 send
	 * error, 4 file missing, 5 done. All failure cases close both connections.
	 */
	@Override
	public void notifyUIForDatSock(Message msg) {
		switch (msg.what) {
		case -1:
			UIUtil.hideProgress(SelFileActivityCT.this);
			UIUtil.showToast(getResources().getString(
					R.string.connect_dataserver_fail_str), Toast.LENGTH_SHORT);
			stopDataSock();
			stopThread();
			break;
		case 0:
			UIUtil.showProgress(SelFileActivityCT.this,
					R.string.connect_dataserver_success_str);
			break;

		case 2:
			// After a file has been streamed, the control thread switches to receiving only so it
			// can read the server's confirmation in step 12, and the data socket is closed.
			if (null != mShortConnectingThread) {
				mcurStep = 12;
				mShortConnectingThread.enableOnlyReceiv();
				mShortConnectingThread.enableContinue();

				stopDataSock();
			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
			}
			break;

		case 4:
			UIUtil.hideProgress(SelFileActivityCT.this);
			stopDataSock();
			stopThread();

			UIUtil.showToast(getResources().getString(R.string.file_noexist_str),
					Toast.LENGTH_SHORT);
			break;

		case 3:
			UIUtil.hideProgress(SelFileActivityCT.this);
			stopDataSock();
			stopThread();

			UIUtil.showToast(
					getResources().getString(
							R.string.senddatatodataserver_error_str),
					Toast.LENGTH_SHORT);
			break;

		case 1:

			int curLen = msg.arg1;
			int totalLen = msg.arg2;

			String uploadTip1=getResources().getString(R.string.upload_file_tip1);
			String uploadTip2=getResources().getString(R.string.upload_file_tip2);
			String uploadTip3=getResources().getString(R.string.upload_file_tip3);
			// The percent is computed in long so large sizes do not overflow: curLen 512 of
			// totalLen 2048 gives 25. The arguments are the file number (index plus one), the
			// name, the file count and the percent.
			String progressText=String.format(uploadTip1+"%s\n"+uploadTip2+"\n"+uploadTip3, muploadfileIndex+1,uploadingFileName,uploadFileData.size(),curLen*100L/totalLen);
			UIUtil.showProgress(SelFileActivityCT.this, progressText);
			break;

		case 5:
			UIUtil.hideProgress(SelFileActivityCT.this);
			break;
		}

	}

	/**
	 * Handles one reply according to mcurStep. The order is 1 logon, 40 list, optionally 41 create
	 * folder, then for each file 10 add, 11 putfile and 12 confirm.
	 */
	void dealServerData(String data) {
		switch (mcurStep) {
		case 1: {
			boolean bSuccess = false;
			if (!TextUtils.isEmpty(data)) {
				// Replies start with a status code followed by a space; only "000" counts as
				// success, and a reply with no space fails.
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String result = data.substring(0, pos);
					if (result.compareTo("000") == 0) {
						bSuccess = true;
					}
				}
			}

			if (bSuccess) {
				// Clears the list buffer and the folder id before asking for the program list, so
				// a folder id from an earlier run is not reused.
				strTotalData = "";
				mUserDirId = -1;
				mcurStep = 40;
				strSendData = "program list";
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				UIUtil.showToast(getResources()
						.getString(R.string.logonserverfail_str),
						Toast.LENGTH_SHORT);
				stopThread();
			}
		}
			break;

		// Reply to program add: "000 15" gives program id 15, and the next command becomes
		// "program putfile 15".
		case 10: {
			boolean bSuccess = false;
			if (!TextUtils.isEmpty(data)) {
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String strResult = data.substring(0, pos);
					int result = strResult.compareTo("000");
					if (result == 0)
						bSuccess = true;
				}
			}

			Resources resource = getResources();

			if (bSuccess) {
				int pos = data.indexOf(" ");
				String dealData = data.substring(pos + 1);
				int programId = Integer.parseInt(dealData.trim());

				strSendData = "program putfile " + programId;
				mcurStep = 11;
				mShortConnectingThread.enableContinue();

			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				stopThread();
				UIUtil.showToast(
						resource.getString(R.string.add_program_fail_str),
						Toast.LENGTH_SHORT);
			}
		}
			break;

		case 11: {
			boolean bSuccess = false;
			if (!TextUtils.isEmpty(data)) {
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String strResult = data.substring(0, pos);
					int result = strResult.compareTo("000");
					if (result == 0) {
						bSuccess = true;
					}
				}
			}

			Resources resource = getResources();
			if (bSuccess) {

				// delPutFileData stores the data server address; the file stream starts only if it
				// parses.
				if (0 == delPutFileData(data)) {
					startDataSock();
				} else {
					UIUtil.hideProgress(SelFileActivityCT.this);
					stopThread();
					UIUtil.showToast(resource
							.getString(R.string.putfilt_serverdata_fail_str),
							Toast.LENGTH_SHORT);
				}

			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				stopThread();
				UIUtil.showToast(
						resource.getString(R.string.putfilt_fail_str),
						Toast.LENGTH_SHORT);
			}
		}
			break;

		case 12: {
			boolean bSuccess = false;
			if (!TextUtils.isEmpty(data)) {
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String strResult = data.substring(0, pos);
					int result = strResult.compareTo("000");
					if (result == 0) {
						bSuccess = true;
					}
				}
			}

			// 发送文件流数据成功
			if (bSuccess) {
				// 队列里面还有未导入的文件继续添加
				if (uploadFileData.size() > muploadfileIndex + 1) {
					++muploadfileIndex;
					String filename = UIUtil
							.getNameByFileFullPath(uploadFileData
									.get(muploadfileIndex));
					strSendData = "program add "
							+ mUserDirId + "\t" + filename + "\t"
							+ programeAttr;
					uploadingFileName = filename;

					UIUtil.showProgress(SelFileActivityCT.this, "正在准备上传文件:"
							+ uploadingFileName);

					mcurStep = 10;
					mShortConnectingThread.enableContinue();
				} else {// 全部上传完成,清除选择
					// Last file confirmed: closes the connection and clears the selection so the
					// same files are not sent again.
					stopThread();
					mSelFileAdapter.clearSel();
					UIUtil.showProgress(SelFileActivityCT.this,
							R.string.fileupload_success_str);
					// The delayed what 1 message hides the success notice after 200 ms.
					if (null != mHandler) {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessageDelayed(msg, 200);
					}
				}
			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				stopThread();
				UIUtil.showToast(
						getResources().getString(R.string.add_program_fail_str),
						Toast.LENGTH_SHORT);
			}
		}
			break;

		case 20:
			if (!TextUtils.isEmpty(data)) {
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String strResult = data.substring(0, pos);
					int result = strResult.compareTo("000");
				}
			}

			UIUtil.hideProgress(SelFileActivityCT.this);
			stopDataSock();
			stopThread();
			break;

		case 40:
			if (null == strTotalData)
				strTotalData = data;
			else
				strTotalData += data;

			// Both branches stop the listing loop and send the next command. If the buffer holds
			// no line that ends the listing, the loop falls through and the thread is set to
			// receive only, keeping any partial line in strTotalData for the next chunk. An empty
			// chunk ends the upload.
			if (!TextUtils.isEmpty(data)) {
				int ret = 0;
				while (true) {
					int pos = strTotalData.indexOf("\n");
					if (-1 == pos)
						break;
					String result = strTotalData.substring(0, pos + 1);
					strTotalData = strTotalData.substring(pos + 1);

					ret = dealOneData(result);
					// A result of 1 (empty list line) or -1 (other status or malformed line) ends
					// the listing; 0 keeps reading lines.
					if (1 == ret || -1 == ret) {
						// A positive id means dealOneData found the user folder, so the first file
						// goes into it directly; otherwise step 41 creates the folder first.
						if (mUserDirId > 0) {
							// 发送program add命令
							String filename = UIUtil
									.getNameByFileFullPath(uploadFileData
											.get(muploadfileIndex));
							strSendData = "program add "
									+ mUserDirId + "\t" + filename + "\t"
									+ programeAttr;
							uploadingFileName = filename;
							UIUtil.showProgress(
									SelFileActivityCT.this,
									getResources().getString(
											R.string.prepar_uploading)
											+ uploadingFileName);
							mcurStep = 10;
							mShortConnectingThread.enableContinue();
						} else {
							// 创建用户文件夹
							strSendData = "program add 0\t" + mUserDir + "\t" + dirAttr;

							mcurStep = 41;
							mShortConnectingThread.enableContinue();
						}
						return;
					}
				}

				// 列表数据未接收完,继续接收
				mShortConnectingThread.enableOnlyReceiv();
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				stopThread();
			}
			break;

		case 41: {
			boolean bSuccess = false;
			if (!TextUtils.isEmpty(data)) {
				int pos = data.indexOf(" ");
				if (-1 != pos) {
					String strResult = data.substring(0, pos);
					int result = strResult.compareTo("000");
					if (result == 0) {
						bSuccess = true;
					}
				}
			}

			Resources resource = getResources();
			if (bSuccess) {
				int pos = data.indexOf(" ");
				String dealData = data.substring(pos + 1);
				// The id after the status becomes mUserDirId, and every program add in this run
				// uses it as the parent.
				mUserDirId = Integer.parseInt(dealData.trim());

				// 发送program add命令
				String filename = UIUtil.getNameByFileFullPath(uploadFileData
						.get(muploadfileIndex));
				strSendData = "program add "
						+ mUserDirId + "\t" + filename + "\t" + programeAttr;
				uploadingFileName = filename;
				UIUtil.showProgress(SelFileActivityCT.this, resource.getString(R.string.prepar_uploading)+ uploadingFileName);
				mcurStep = 10;
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.hideProgress(SelFileActivityCT.this);
				stopThread();
				UIUtil.showToast(
						resource.getString(R.string.mkuserdir_uploadfile_fail_str),
						Toast.LENGTH_SHORT);
			}
		}
			break;
		}
	}

	/**
	 * Replaces any existing data connection and streams the file at muploadfileIndex to the
	 * address set by delPutFileData; its events come back through notifyUIForDatSock.
	 */
	void startDataSock() {
		stopDataSock();

		String file = uploadFileData.get(muploadfileIndex);

		mDataSockThread = new DataSockThread(mDataServerIp, mDataServerPort,
				this);
		mDataSockThread.setDataFile(file);
		mDataSockThread.start();
	}

	/**
	 * Stops the data thread and drops the reference, so onBackPressed sees no transfer running.
	 */
	void stopDataSock() {
		if (null != mDataSockThread) {
			mDataSockThread.stopThread();
			mDataSockThread = null;
		}
	}

	@Override
	public Handler getHandleForDataSock() {
		return mHandlerForDataSock;
	}

	/**
	 * Parses one newline-terminated list line, setting mUserDirId when the line names the user's
	 * folder; it returns 0 to keep reading, 1 at the empty end line and -1 otherwise.
	 */
	int dealOneData(String data) {
		int iRet = -1;
		String strResult;
		// Expects each line to start with a three-character status; anything other than "000"
		// leaves iRet at -1.
		strResult = data.substring(0, 3);
		int result = strResult.compareTo("000");
		if (result == 0) {
			iRet = 0;
		}

		do {
			if (0 != iRet)
				break;

			// Skips the status and its separator (index 4 onward) and drops the trailing newline
			// that step 40 kept.
			int pos = 4;
			int count = data.length() - 1;

			String newdata;

			newdata = data.substring(pos, count).trim();
			// A success line with nothing after the status marks the end of the list.
			if (TextUtils.isEmpty(newdata)) {
				// 列表为空
				iRet = 1;
				break;
			}

			String strId;
			String strFileName;
			String strIsDir;
			String strDuration;
			String strOwner;
			String strName;

			// Fields are tab-separated in the order id, kind, duration, owner and name; any
			// missing tab makes the line malformed.
			pos = newdata.indexOf("\t");
			if (-1 == pos) {
				iRet = -1;
				break;
			}
			strId = newdata.substring(0, pos);
			strFileName = newdata.substring(pos + 1);

			pos = strFileName.indexOf("\t");
			if (-1 == pos) {
				iRet = -1;
				break;
			}
			strIsDir = strFileName.substring(0, pos);
			strDuration = strFileName.substring(pos + 1);

			pos = strDuration.indexOf("\t");
			if (-1 == pos) {
				iRet = -1;
				break;
			}
			strOwner = strDuration.substring(pos + 1);
			strDuration = strDuration.substring(0, pos);

			pos = strOwner.indexOf("\t");
			if (-1 == pos) {
				iRet = -1;
				break;
			}
			strName = strOwner.substring(pos + 1).trim();
			strOwner = strOwner.substring(0, pos);

			// 搜索到文件夹并且文件夹名字与现在搜测的一样
			if (-1 != strIsDir.indexOf("d")) {
				strFileName = strName.toLowerCase().trim();

				if (mUserDir.equals(strFileName)) {
					int id;
					// A non-numeric id is stored as -1, so the folder counts as not found.
					try {
						id = Integer.parseInt(strId);
					} catch (Exception e) {
						e.printStackTrace();
						id = -1;
					}

					mUserDirId = id;
				}
			}

			// Any well-formed entry, matching or not, returns 0 so step 40 keeps reading.
			iRet = 0;
		} while (false);

		return iRet;
	}

	/**
	 * Reads "status address port" from the putfile reply, storing the address and port for
	 * startDataSock; it returns 0 on success and -1 when a separator is missing or the port is
	 * empty.
	 */
	int delPutFileData(String data) {

		int pos = data.indexOf(" ");
		if (-1 == pos)
			return -1;

		data = data.substring(pos + 1);

		pos = data.indexOf(" ");
		if (-1 == pos)
			return -1;

		String tempIp;
		tempIp = data.substring(0, pos);
		mDataServerIp = tempIp;

		// The address must have four dot-separated parts; each part is parsed with
		// Integer.parseInt, which throws on non-numeric text.
		int pos_ip = tempIp.indexOf(".");
		if (-1 == pos_ip)
			return -1;

		String strIp1 = tempIp.substring(0, pos_ip);
		int iIp1 = Integer.parseInt(strIp1);
		String strIp2 = tempIp.substring(pos_ip + 1);

		pos_ip = strIp2.indexOf(".");
		if (-1 == pos_ip)
			return -1;

		String strIp3 = strIp2.substring(0, pos_ip);
		int iIp2 = Integer.parseInt(strIp3);
		String strIp4 = strIp2.substring(pos_ip + 1);

		pos_ip = strIp4.indexOf(".");
		if (-1 == pos_ip)
			return -1;

		int iIp3 = Integer.parseInt(strIp4.substring(0, pos_ip));
		int iIp4 = Integer.parseInt(strIp4.substring(pos_ip + 1));

		// An all-zero address means the data server is the logon server.
		if ((0 == iIp1) && (0 == iIp2) && (0 == iIp3) && (0 == iIp4)) {
			mDataServerIp = LogonInfo.getInstance().getServerIp();
		}

		data = data.substring(pos + 1).trim();
		if (TextUtils.isEmpty(data))
			return -1;
		mDataServerPort = Integer.parseInt(data);
		return 0;
	}

}
