/*
 * Shows a form for adding a terminal or editing an existing one, then sends the change to a server
 * over short TCP connections. onCreate reads the entry type and, when editing, the passed Term,
 * loads the relay list from replaydata.bin in the app directory, and fills the widgets. ok()
 * validates the form into mTerm and calls logon(), which starts a ShortConnectingThread that reads
 * the command from getSendData() and posts replies through the handler to notifyUI().
 * dealServerData() walks the mcurStep state machine (logon, then add or update) and finishes with
 * successExit(), which returns the Term to the caller.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.DataBaseInfo;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.ReplayData;
import com.brarotro.data.Term;
import com.brarotro.exchangedata.ITerminalStatusData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.ui.fragment.TerminalStatusFragment;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class NewTermActivity extends Activity implements ITerminalStatusData, ITcpCallback {
	
	/**
	 * Step values also include 11 (waiting for the add reply), 21 (waiting for the update reply)
	 * and 40 (waiting for the state query reply); dealServerData switches on this value.
	 */
	int mcurStep = 10;/*10-添加一个终端 20-更新一个终端*/
	Term mTerm;
	Handler mHandler;
	/**
	 * The command the connection thread sends next; logon() sets it to the logon line and
	 * dealServerData() or continuGetTermAttr() replaces it before each further exchange.
	 */
	String strSendData;
	ShortConnectingThread mShortConnectingThread = null;
	
	Spinner maddr_relay_spinner, mdefaultcpri_spinner, mver_term_spinner;
	ArrayAdapter<String> maddr_relay_adapter, mdefaultcpri_adapter, mver_term_adapter;
	
	/**
	 * Static, so other screens can reach the same relay list; it is cleared in onDestroy so the
	 * next onCreate reloads it from the file.
	 */
	public static DataBaseInfo mDataBaseInfo;
	EditText etVolume;
	
	/**
	 * 0 means adding and 1 means editing; a launching Intent without the key reads as 0.
	 */
	int mEnternType = -1;/*不知从什么页面进入本页，-1表示有错误*/
	/**
	 * The volume ceiling used by both the text watcher and the +/- buttons is this value plus 16,
	 * so 56.
	 */
	int msrcVolSize = 40;
	
	/**
	 * The caller's list position of the edited terminal, handed back unchanged in successExit.
	 */
	int mpos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_newterm);
		
		Intent data = getIntent();
		if (data != null) {
			mEnternType = data.getIntExtra("ENTERNTYPE_TERM_KEY", 0);
			if (1 == mEnternType) {
				mpos = data.getIntExtra("TERMARRAYPOS_KEY", 0);
				Term tmpTerm = (Term)data.getSerializableExtra("TERMARRAYDATA_KEY");
				// Edits go into a fresh Term built from the passed fields, and ok() writes the
				// form values into this object.
				mTerm = new Term();
				mTerm.mID = tmpTerm.mID;
				mTerm.mName = tmpTerm.mName;
				mTerm.mTermIp = tmpTerm.mTermIp;
				mTerm.mRelayIp = tmpTerm.mRelayIp;
				mTerm.mVol = tmpTerm.mVol;
				mTerm.mNumber = tmpTerm.mNumber;
				mTerm.mversion = tmpTerm.mversion;
				mTerm.mcallcenter = tmpTerm.mcallcenter;
				mTerm.mdefaultcpri = tmpTerm.mdefaultcpri;
				mTerm.mdefaultlogin = tmpTerm.mdefaultlogin;
			}
		}
		
		/*初始化中继地址*/
		String localPath = UIUtil.getAppDir(this);
		File f = new File(localPath);
		if (!f.exists()) {
			try {
				f.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			// A missing or unreadable file leaves mDataBaseInfo null, and the check below replaces
			// it with an empty one so the relay spinner code never sees null.
			f = new File(localPath, "replaydata.bin");
			if (f.exists()) {
				mDataBaseInfo = (DataBaseInfo) UIUtil.file2Object(new FileInputStream(f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDataBaseInfo == null) {
			mDataBaseInfo = new DataBaseInfo();
		}
		
		// Replies from the connection thread are delivered through this handler, which calls
		// notifyUI on this activity.
		mHandler = new HandleITcpCallback(this);
		
		// initUI must run first because InitUIData selects entries in the spinners and adapters it
		// creates.
		initUI();
		if (1 == mEnternType) {
			InitUIData();
		}
	}
	
	/**
	 * Copies mTerm into the form when editing; skipped when there is no Term.
	 */
	void InitUIData() {
		if (mTerm == null) {
			return;
		}
		((EditText)this.findViewById(R.id.name_term_id)).setText(mTerm.mName);
		((EditText)this.findViewById(R.id.addr_term_id)).setText(mTerm.mTermIp);
		((EditText)this.findViewById(R.id.number_ed_id)).setText(mTerm.mNumber);
		((EditText)this.findViewById(R.id.callcenter_ed_id)).setText(mTerm.mcallcenter);
		((EditText)this.findViewById(R.id.defaultlogin_ed_id)).setText(mTerm.mdefaultlogin);
		
		EditText ed = (EditText)findViewById(R.id.volsize_ed_id);
		ed.setText(String.valueOf(mTerm.mVol));
		
		// The priority is stored 1-based while the spinner is 0-based, so "3" selects index 2;
		// ok() adds the 1 back. A value of 0 or less keeps the default selection.
		if(!TextUtils.isEmpty(mTerm.mdefaultcpri)){
			int index = Integer.parseInt(mTerm.mdefaultcpri); 
			if(index > 0)
				mdefaultcpri_spinner.setSelection(index-1);
		}
		// The version is stored as the spinner index itself, with no offset.
		if(!TextUtils.isEmpty(mTerm.mversion)){
			int index = Integer.parseInt(mTerm.mversion);
			mver_term_spinner.setSelection(index);
		}
		
		if (TextUtils.isEmpty(mTerm.mRelayIp)) {return;}
		// Relay entries read "name (addr)", so the text inside the parentheses is compared with
		// the stored relay IP and the first match is selected; with no match the spinner keeps its
		// current selection.
		int count = maddr_relay_adapter.getCount();
		for (int i=0; i<count; i++) {
			String item = maddr_relay_adapter.getItem(i);
			String addr = UIUtil.getSubString2(item, "(", ")");
			if (0 == mTerm.mRelayIp.compareTo(addr)) {
				maddr_relay_spinner.setSelection(i);
				break;
			}
		}
	}
	
	void initUI() {
		TextView view = (TextView)this.findViewById(R.id.title_txtv_context);
		if (0 == mEnternType) {
			view.setText(R.string.new_str);
		} else if (1 == mEnternType){
			view.setText(R.string.edit_str);
		}
		
		etVolume = (EditText)findViewById(R.id.volsize_ed_id);
		
		/*set title bar*/
		View btv = this.findViewById(R.id.title_right_bt_id);
		btv.setVisibility(View.VISIBLE);
		btv.setOnClickListener(mOnClickListener);
		
		view = (TextView)this.findViewById(R.id.title_right_bt_txtview_id);
		view.setText(R.string.confirm_str);
		
		btv = this.findViewById(R.id.goback_imagev);
		btv.setOnClickListener(mOnClickListener);		
		
		initCenterUI();
		
		etVolume.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When the typed number goes above 56 the field is cut back to one digit; for
				// example, with "5" present and "7" typed after it (start 1), "57" exceeds 56, so
				// substring(0,1) keeps "5" and the cursor goes to 1. The setText call fires this
				// listener again with the shorter, valid text.
				String volstr = s.length()>0 ? s.toString() : null;
				if (!TextUtils.isEmpty(volstr) && Integer.parseInt(volstr)>msrcVolSize+16) {
					int index = 0;
					if (1 == start) {
						index = 0;
					} else {
						index = 1;
					}
					etVolume.setText(volstr.substring(index, index+1));
					etVolume.setSelection(start);
					UIUtil.showToast(String.format("输入超过最大音量值:%d", msrcVolSize+16), Toast.LENGTH_LONG);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	void initCenterUI() {
		EditText ed = (EditText)findViewById(R.id.volsize_ed_id);
		
		View view;
		view = findViewById(R.id.add_addr_relay_bt);
		view.setOnClickListener(mOnClickListener);
		
		view = findViewById(R.id.dec_vol_bt);
		view.setOnClickListener(mOnClickListener);
		
		view = findViewById(R.id.add_vol_bt);
		view.setOnClickListener(mOnClickListener);
		
		/*初始化地址中继列表*/
		maddr_relay_spinner = (Spinner)findViewById(R.id.addr_relay_spinner);
		mver_term_spinner = (Spinner)findViewById(R.id.ver_term_spinner);
		mdefaultcpri_spinner = (Spinner)findViewById(R.id.defaultcpri_spinner);
		
		Resources res = getResources();
		/*版本*/
		mver_term_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, res.getStringArray(R.array.TERMVERSTRINGARR));
		mver_term_adapter.setDropDownViewResource(R.layout.layout_mysimple_spinner_item);
		mver_term_spinner.setAdapter(mver_term_adapter);
		// Defaults for a new terminal: version index 1 and priority index 9, which ok() saves as
		// "10".
		mver_term_spinner.setSelection(1);
		mver_term_spinner.setOnItemSelectedListener(mOnItemSelectedListener);
		
		mdefaultcpri_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, res.getStringArray(R.array.DEFAULTCPRISTRINGARR));
		mdefaultcpri_adapter.setDropDownViewResource(R.layout.layout_mysimple_spinner_item);
		mdefaultcpri_spinner.setAdapter(mdefaultcpri_adapter);
		mdefaultcpri_spinner.setSelection(9);
		mdefaultcpri_spinner.setOnItemSelectedListener(mOnItemSelectedListener);
		
		initReplayAddr();
	}
	
	/**
	 * Rebuilds the relay spinner from the in-memory mDataBaseInfo; it is called at startup and
	 * again when the relay manager screen returns.
	 */
	void initReplayAddr() {
		String[] addrArray = null;
		if (mDataBaseInfo != null && mDataBaseInfo.getReplayList().size() > 0) {
			List<ReplayData> lst = mDataBaseInfo.getReplayList();
			int count = lst.size();
			addrArray = new String[count];
			for (int i=0; i<count; i++) {
				ReplayData data = lst.get(i);
				addrArray[i] = getNameAddr(data.name, data.addr);
			}
		}
		
		if (addrArray != null && addrArray.length > 0) {
			maddr_relay_spinner.setEnabled(true);
			maddr_relay_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addrArray);
		} else {
			maddr_relay_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			maddr_relay_spinner.setEnabled(false);
		}
		maddr_relay_adapter.setDropDownViewResource(R.layout.layout_mysimple_spinner_item);
		maddr_relay_spinner.setAdapter(maddr_relay_adapter);
		maddr_relay_spinner.setOnItemSelectedListener(mOnItemSelectedListener);
	}
	
	/**
	 * Builds the display form "name (addr)" that InitUIData later parses back to the address.
	 */
	String getNameAddr(String name, String addr) {
		return name + " (" + addr + ")";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the thread here keeps later replies from reaching this finished activity.
		stopThread();
		mDataBaseInfo = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_CANCELED result carrying data is taken as the signal to refresh the relay list.
		if (Activity.RESULT_CANCELED == resultCode && data != null) {
			initReplayAddr();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Both branches do nothing, so choosing a spinner item has no effect until ok() reads
			// the selections.
			switch(view.getId()){
				case R.id.defaultcpri_spinner:
					break;
				default:
					break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
  	};
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_addr_relay_bt:{
				Intent intent = new Intent(NewTermActivity.this, ReplayManagerActivity.class);
				startActivityForResult(intent, 0);
			}break;
			case R.id.title_right_bt_id:
				ok();
				break;
			case R.id.goback_imagev:
				finish();
				break;
			case R.id.dec_vol_bt:					
				changeVolSizeOne(-1);
				break;
			case R.id.add_vol_bt:
				changeVolSizeOne(1);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads and checks the form, fills mTerm and starts the server exchange; it returns early,
	 * with a toast, on an empty name, an empty address or an address that fails the IP check.
	 */
	void ok() {
		String name, addr, numb;
		EditText tmpEdText;
		
		tmpEdText = (EditText)this.findViewById(R.id.name_term_id);
		name = tmpEdText.getEditableText().toString();
		
		tmpEdText = (EditText)this.findViewById(R.id.addr_term_id);
		addr = tmpEdText.getEditableText().toString();
		
		// The spinner index is used directly with mDataBaseInfo.get(pos), which relies on the
		// adapter having been built from the replay list in the same order; an empty spinner gives
		// -1 and leaves the relay null.
		int pos = maddr_relay_spinner.getSelectedItemPosition();
		String replayAddr = null;
		if (-1 != pos) {
			replayAddr = mDataBaseInfo.get(pos).addr;
		}
		
		Resources res = getResources();
		if (TextUtils.isEmpty(name)) {
			UIUtil.showToast(res.getString(R.string.name_isnull_str), 100);
			return;			
		}
		
		if (TextUtils.isEmpty(addr)) {
			UIUtil.showToast(res.getString(R.string.termaddr_isnull_str), 100);
			return;
		}
		
		EditText vol = (EditText)findViewById(R.id.volsize_ed_id);
		String vstr = vol.getEditableText().toString();
		// An empty volume field is saved as 0.
		int volNumb = TextUtils.isEmpty(vstr) ? 0 : Integer.parseInt(vstr);
		int ver = mver_term_spinner.getSelectedItemPosition();
		numb = ((EditText)this.findViewById(R.id.number_ed_id)).getEditableText().toString();
		
		String callcenter = ((EditText)this.findViewById(R.id.callcenter_ed_id)).getEditableText().toString();
		String defaultcpri = String.valueOf(mdefaultcpri_spinner.getSelectedItemPosition() + 1);
		String defaultcilogin = ((EditText)this.findViewById(R.id.defaultlogin_ed_id)).getEditableText().toString();
		
		/*判断IP地址输入是否正确*/
		if (!UIUtil.isIpAddress(addr)) {
			UIUtil.showToast(res.getString(R.string.ip_format_err_str), Toast.LENGTH_SHORT);
			return;
		}
		
		// When adding, a new Term is made here; when editing, the copy from onCreate is updated in
		// place so its mID stays available for the update command.
		if (mEnternType == 0) {
			mTerm = new Term();
		}
		mTerm.mName = name;
		mTerm.mTermIp = addr;
		mTerm.mRelayIp = replayAddr;
		mTerm.mVol = volNumb;
		mTerm.mNumber = numb;
		mTerm.mversion = String.valueOf(ver);
		mTerm.mcallcenter = callcenter;
		mTerm.mdefaultcpri = defaultcpri;
		mTerm.mdefaultlogin = defaultcilogin;
		
		// Adding starts at step 10 and editing at step 20, each with its own progress text.
		int curStep = 10;
		int strPorgress = R.string.newterm_tip_progress_str;
		if (1 == mEnternType) {
			curStep = 20;
			strPorgress = R.string.editterm_tip_progress_str;
		}
		logon(curStep, strPorgress);
	}
	
	/**
	 * Shows progress, builds the logon line from the stored credentials and starts a new
	 * connection thread; any earlier thread is stopped first so only one thread drives the step
	 * machine.
	 */
	void logon(int curstep, int strid) {
		UIUtil.showProgress(this, strid);
		
		LogonInfo logInfo = LogonInfo.getInstance();
		String name = logInfo.getUserName();
		String pwd = logInfo.getUserPassword();
		int type = logInfo.getUserType();
		String serverIp = logInfo.getServerIp();
		int port = logInfo.getServerPort();
		
		// The logon line is "logon", a space, then type, name and password separated by tabs.
		strSendData = "logon " + type + "\t" + name + "\t" + pwd;
		
		if (mShortConnectingThread != null){
			mShortConnectingThread.stopThread();
		}
		
		// The step must be set before the thread starts, since the first reply is read according
		// to it.
		mcurStep = curstep;
		
		mShortConnectingThread = new ShortConnectingThread(serverIp, port, this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	
	/**
	 * Steps the volume by sign and clamps it to 0..56; for example, 56 plus 1 gives 57, which is
	 * stored as 56, and an empty field minus 1 gives 0.
	 */
	void changeVolSizeOne(int sign) {
		int curSize = 0;
		EditText volEd = (EditText)this.findViewById(R.id.volsize_ed_id);
		String str = volEd.getEditableText().toString();
		if (TextUtils.isEmpty(str)) {
			curSize = 0;
		} else {
			curSize = Integer.parseInt(str);
		}
		curSize += sign;
		
		if (curSize < 0) {
			curSize = 0;
		} else if (curSize > msrcVolSize+16){
			curSize = msrcVolSize+16;
		}
		
		volEd.setText(curSize+"");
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
	 * A what of 1 carries the server reply string in obj; -1 reports a connection failure and ends
	 * the exchange.
	 */
	@Override
	public void notifyUI(Message msg) {
		switch(msg.what){
			case 1:
				String serverData = (String) msg.obj;
				dealServerData(serverData);
				break;
			case -1:
				stopThread();
				UIUtil.hideProgress(this);
				UIUtil.showToast(this.getResources().getString(R.string.connectserverfail_str),
								 Toast.LENGTH_SHORT);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Every reply counts as success only when the text before its first space is "000", so "000
	 * tid=7" passes, while a bare "000" without a space fails.
	 */
	void dealServerData(String serverData) {
		String resType;
		boolean success;
		switch(mcurStep) {
		case 10:
		case 20:{
			success = false;
			if (!TextUtils.isEmpty(serverData)) {
				int spacePos = serverData.indexOf(" ");
				if (-1 != spacePos) {
					resType = serverData.substring(0, spacePos);
					if (0 == resType.compareTo("000")) {
						success = true;
					}
				}
			}

			if (success) {
				// A successful logon only moves on; the add or update command is built here from
				// mTerm, whose typed texts are URL-encoded with '&' here, so the '&'-separated fields
				// stay apart while the list keeps them as typed.
				if (10 == mcurStep) {
					mcurStep = 11;
					strSendData = String.format("syscfg term add name=%s&number=%s&address=%s&playVol=%d&fwdAddr=%s&version=%s&callcenter=%s&defaultcpri=%s&defaultlogin=%s",
								  UIUtil.urlEncode(mTerm.mName, '&'), UIUtil.urlEncode(mTerm.mNumber, '&'), mTerm.mTermIp, mTerm.mVol,
								  mTerm.mRelayIp, mTerm.mversion, UIUtil.urlEncode(mTerm.mcallcenter, '&'), mTerm.mdefaultcpri,
								  UIUtil.urlEncode(mTerm.mdefaultlogin, '&'));
				} else if (20 == mcurStep) {
					mcurStep = 21;
					strSendData = String.format("syscfg term update tid=%d&name=%s&number=%s&address=%s&playVol=%d&fwdAddr=%s&version=%s&callcenter=%s&defaultcpri=%s&defaultlogin=%s",
								  mTerm.mID, UIUtil.urlEncode(mTerm.mName, '&'), UIUtil.urlEncode(mTerm.mNumber, '&'), mTerm.mTermIp,
								  mTerm.mVol, mTerm.mRelayIp, mTerm.mversion, UIUtil.urlEncode(mTerm.mcallcenter, '&'),
								  mTerm.mdefaultcpri, UIUtil.urlEncode(mTerm.mdefaultlogin, '&'));
				}
				mShortConnectingThread.enableContinue();
			}else {
				UIUtil.hideProgress(this);
				UIUtil.showToast(this.getResources().getString(R.string.logonserverfail_str), 
								 Toast.LENGTH_SHORT);
				stopThread();
			}
			break;
		}		
		case 11:{
			success = false;
			if (!TextUtils.isEmpty(serverData)) {
				int spacePos = serverData.indexOf(" ");
				if (-1 != spacePos) {
					resType = serverData.substring(0, spacePos);
					if (0 == resType.compareTo("000")) {
						success = true;
					}
				}
			}

			if (success) {
				// For an add, the new id follows "tid=": "000 tid=7" gives mID 7. A success reply
				// without "tid=" is still shown as a failed add.
				String tmpsg = "tid=";
				int tidPos = serverData.indexOf(tmpsg);
				if (-1 != tidPos) {
					serverData = serverData.substring(tidPos+tmpsg.length()).trim();
					mTerm.mID = Integer.parseInt(serverData);
					UIUtil.hideProgress(this);
					stopThread();
					successExit();
				} else {
					UIUtil.hideProgress(this);
					stopThread();
					UIUtil.showToast(this.getResources().getString(R.string.newterm_fail_str), Toast.LENGTH_SHORT);
				}
			}else {
				UIUtil.hideProgress(this);
				stopThread();
				UIUtil.showToast(this.getResources().getString(R.string.newterm_fail_str), Toast.LENGTH_SHORT);
			}
			break;
		}
		// Reached after continuGetTermAttr; the state is copied into mTerm only when the returned
		// tid matches mTerm.mID, and the screen closes in every case.
		case 40:{
			String state, tid;
			success = false;
			if (!TextUtils.isEmpty(serverData)) {
				int spacePos = serverData.indexOf(" ");
				if (-1 != spacePos) {
					resType = serverData.substring(0, spacePos);
					if (0 == resType.compareTo("000")) {
						success = true;
					}
				}
			}
			
			UIUtil.hideProgress(this);
			stopThread();
			if (success) {
				state = UIUtil.getSubString(serverData, "state", "&");
				tid = UIUtil.getSubString(serverData, "tid", "&");//id's name doesn't "id", it is "tid"
				if (!TextUtils.isEmpty(tid) && mTerm.mID == Integer.parseInt(tid)) {
					if (!TextUtils.isEmpty(state)) {
						mTerm.mStatus = Integer.parseInt(state);
					}
				}
			}
			successExit();
			break;
		}		
		case 21:{/*更新一个终端请求返回(成功与失败)*/
			success = false;
			if (!TextUtils.isEmpty(serverData)) {
				int spacePos = serverData.indexOf(" ");
				if (-1 != spacePos) {
					resType = serverData.substring(0, spacePos);
					if (0 == resType.compareTo("000")) {
						success = true;
					}
				}
			}
			
			// Progress and the thread end before the result is checked, so a failed update leaves
			// the form open for another try.
			UIUtil.hideProgress(this);
			stopThread();
			if (success) {
				successExit();
			} else {
				UIUtil.showToast(this.getResources().getString(R.string.editterm_fail_str),
								 Toast.LENGTH_SHORT);
			}
			break;
		}
		} 
	}
	
	/**
	 * Queues a state query for mTerm.mID on the running thread; it needs mShortConnectingThread to
	 * be non-null.
	 */
	void continuGetTermAttr() {
		mcurStep = 40;
		strSendData = "syscfg term list arg=state tids=" + mTerm.mID;
		mShortConnectingThread.enableContinue();
	}
	
	/**
	 * Returns the entry type, list position and finished Term to the caller as extras on
	 * RESULT_CANCELED, then closes the screen.
	 */
	void successExit() {
		Intent i = new Intent(this, TerminalStatusFragment.class);
		i.putExtra("ENTERNTYPE_TERM_KEY", mEnternType);
		i.putExtra("TERMARRAYPOS_KEY", mpos);
		i.putExtra("TERMARRAYDATA_KEY", mTerm);
		NewTermActivity.this.setResult(RESULT_CANCELED, i);
		NewTermActivity.this.finish();
	}
	
	/**
	 * Safe to call repeatedly; the field is nulled so a second call does nothing.
	 */
	void stopThread() {
		if (mShortConnectingThread != null) {
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}
}
