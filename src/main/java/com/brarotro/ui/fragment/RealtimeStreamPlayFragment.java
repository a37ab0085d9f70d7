/*
 * Captures microphone audio, encodes it to MP3 and streams it over UDP to a server session, after
 * setting that session up with a sequence of TCP control commands. A start click builds a comma
 * list of the selected term IDs and drives a step machine in dealServerData: log on, create a
 * session, add the terms, set the play volume, then mark the session started. After that,
 * RecordPlayThread records and sends packets until isRecording is cleared. Each step stores the
 * next command in strSendData and its number in mcurStep, and replies arrive through notifyUI; a
 * second connecting thread reuses the same two fields for volume changes. Status text and the idle
 * or sessioning state go through infoHandle, while a second pager page edits the term list and
 * saves or loads it as a named database record.
 */
package com.brarotro.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SelectedtermAdapter;
import com.brarotro.commonlib.lame.LameUtil;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.dialog.NameDlg;
import com.brarotro.exchangedata.IRealtimeStreamPlayData;
import com.brarotro.iface.onProgressBarShowing;
import com.brarotro.iface.onSeekBarScrolling;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.ui.SeltermActivity;
import com.brarotro.ui.speak.TermHistoryRecord;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own TCP callback, dialog callback, adapter menu callback and seek bar listener, so
 * every reply and user action lands in this one object's shared fields.
 */
public class RealtimeStreamPlayFragment extends Fragment implements IRealtimeStreamPlayData, ITcpCallback, MainActivityCT.IFragmentCallBack,
		SelectedtermAdapter.OpPopWindowMenuCallback, ConfirmDlg.IUICallBack, NameDlg.IUICallBack, SeekBar.OnSeekBarChangeListener {

	/**
	 * Created by initRecord on the recording thread at each start, and stopped and released when
	 * the record loop ends.
	 */
	AudioRecord audioRecord;
	/**
	 * Minimum record buffer size from AudioRecord, rounded up to a multiple of mMp3LenPcm in MP3
	 * mode.
	 */
	int recBufSize;
	/**
	 * Control connection for the session steps; null means no control exchange is running, which
	 * StartControlCommandTcp and onStopTrackingTouch both test.
	 */
	ShortConnectingThread mShortConnectingThread = null;
	/**
	 * Separate connection used only for volume changes (steps 4 and 13), dropped after the reply.
	 */
	ShortConnectingThread mVolShortConnectingThread = null;
	String strServerIp;
	ListView mlistView;

	/**
	 * Selected terms; the adapter rows, the saved record and the add_term command are all built
	 * from this list.
	 */
	ArrayList<TermSubData> mSeltermArray = new ArrayList<TermSubData>();
	TextView tipTextView;
	TextView status_txtView;
	ViewPager mViewPager;
	SelectedtermAdapter mSelectedtermAdapter;
	List<View> listViews;
	/**
	 * CONST_SESSIONING and CONST_IDLE are the two values of mState, which only infoHandle changes,
	 * on codes 4 and 3.
	 */
	int CONST_SESSIONING = 1;
	int CONST_IDLE = 2;
	int mState = CONST_IDLE;
	ImageView ivStatusHuatong;
	/**
	 * Row waiting for removal on the server: set by deleteItem before step 3 and read in steps 3
	 * and 30.
	 */
	int mDeletedTermIndex = -1;
	View progressBarView;
	TextView tv_progressBar;
	private onSeekBarScrolling seekBarScrolling;
	/**
	 * Database ID of the record this list was loaded from or saved as; -1 makes the next save
	 * insert a new record.
	 */
	int mSpeakID = -1;
	String mSpeankName = "";
	View termTab;
	View speakTab;
	SeekBar volSeekBar;
	/**
	 * Volume last sent through step 13, on the 0 to 56 scale computed in onStopTrackingTouch.
	 */
	int curVol = 40;
	View vSelf;

	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Page 0 is the control pan and page 1 the term list; the activity's touch flag is on only
		// for page 0, the same as the tab clicks set it.
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				speakTab.setBackground(getResources().getDrawable(R.drawable.tab_bg_select_zx));
				termTab.setBackground(getResources().getDrawable(R.drawable.tab_bg_zx));
				((MainActivityCT) getActivity()).setCanTuch(true);
				break;
			case 1:
				speakTab.setBackground(getResources().getDrawable(R.drawable.tab_bg_zx));
				termTab.setBackground(getResources().getDrawable(R.drawable.tab_bg_select_zx));
				((MainActivityCT) getActivity()).setCanTuch(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 定义PagerAdapter
	 */
	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * The page views are created once in onCreateView and kept in this list; the adapter only
		 * attaches and detaches them.
		 */
		private List<View> mListView;

		private MyPagerAdapter(List<View> mListView) {
			this.mListView = mListView;
		}

		/**
		 * Returns 0 when no list was given.
		 */
		public int getCount() {
			int count = 0;
			try {
				if (this.mListView != null)
					count = this.mListView.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Inserts the page view into the pager and returns the view itself as the page key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			Object obj = null;
			try {
				((ViewGroup) view).addView(this.mListView.get(position), 0);
				obj = this.mListView.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		/**
		 * Only detaches the view; it stays in the list and is reattached when the page returns.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			try {
				((ViewGroup) view).removeView(this.mListView.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * No pager state is saved or restored.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		}
	}

	/**
	 * Inflates both pages by hand, wires the buttons to onClickListener and sets the term adapter.
	 * Must run before the other methods, since the views, mHandler and mSelectedtermAdapter read
	 * later are all assigned here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_realtimestreamplay_fragment, container, false);
		vSelf = v;
		listViews = new ArrayList<View>();
		// Page 0: microphone status, start and stop buttons, volume bar and progress overlay.
		View viewHuatong = View.inflate(getActivity().getApplicationContext(), R.layout.layout_js_controlpan, null);
		progressBarView = viewHuatong.findViewById(R.id.progressbar);
		tv_progressBar = (TextView) viewHuatong.findViewById(R.id.tip_progress_id);
		listViews.add(viewHuatong);
		// Page 1: selected term list with select, clear, save and history buttons.
		View viewZhongduan = View.inflate(getActivity().getApplicationContext(), R.layout.layout_select_term_forjh, null);
		listViews.add(viewZhongduan);
		mViewPager = (ViewPager) vSelf.findViewById(R.id.viewPager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(new MyPagerAdapter(listViews));
		mViewPager.setCurrentItem(0);
		ivStatusHuatong = (ImageView)listViews.get(0).findViewById(R.id.ivStatusHuatong);

		speakTab = vSelf.findViewById(R.id.btnJhSet);
		if (speakTab != null)
			speakTab.setOnClickListener(onClickListener);
		termTab = vSelf.findViewById(R.id.btnTermSet);
		if (termTab != null)
			termTab.setOnClickListener(onClickListener);
		TextView tv_title = (TextView) v.findViewById(R.id.title_txtv_context);
		tv_title.setText(getActivity().getApplication().getApplicationContext().getResources().getString(R.string.realtimestreamplay_str));
		ImageView ivBack = (ImageView) v.findViewById(R.id.goback_imagev);
		ivBack.setBackgroundResource(R.drawable.home_bg);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(onClickListener);
		start_realtimestream_id = listViews.get(0).findViewById(R.id.start_realtimestream_id);
		start_realtimestream_id.setOnClickListener(onClickListener);
		stop_realtimestream_id = listViews.get(0).findViewById(R.id.stop_realtimestream_id);
		stop_realtimestream_id.setOnClickListener(onClickListener);
		volSeekBar = (SeekBar)listViews.get(0).findViewById(R.id.adjvol);
		volSeekBar.setOnSeekBarChangeListener(this);
		View btnClearTerm = listViews.get(1).findViewById(R.id.clear_sel_termlisten_id);
		btnClearTerm.setOnClickListener(onClickListener);
		View btnSelTerm = listViews.get(1).findViewById(R.id.sel_termlisten_id);
		btnSelTerm.setOnClickListener(onClickListener);
		View btnHistory = listViews.get(1).findViewById(R.id.btnHistoryRecord);
		btnHistory.setOnClickListener(onClickListener);
		View btnSave = listViews.get(1).findViewById(R.id.btnSaveRecord);
		btnSave.setOnClickListener(onClickListener);

		// The right title button gets the select-term listener but ends up hidden.
		View title_right_bt_id = v.findViewById(R.id.title_right_bt_id);
		title_right_bt_id.setVisibility(View.VISIBLE);
		title_right_bt_id.setOnClickListener(onClickListener);
		title_right_bt_id.setVisibility(View.GONE);
		View title_right2_bt_id = v.findViewById(R.id.title_right2_bt_id);
		title_right2_bt_id.setVisibility(View.GONE);
		TextView tv_termName = (TextView) v.findViewById(R.id.title_right_bt_txtview_id);
		tv_termName.setText(R.string.select_term_str);
		tipTextView = (TextView) listViews.get(1).findViewById(R.id.tip_user_sel_term_id);
		mlistView = (ListView) listViews.get(1).findViewById(R.id.list_term_id);
		mSelectedtermAdapter = new SelectedtermAdapter(getActivity(), this);
		mlistView.setAdapter(mSelectedtermAdapter);
		// Shows either the list or the empty-list tip, depending on mSeltermArray.
		changeSelTerm();
		status_txtView = (TextView) listViews.get(0).findViewById(R.id.status_realtimestream_id);
		// Handler handed to the TCP threads through getHandle; its messages reach notifyUI.
		mHandler = new HandleITcpCallback(this);
		return v;
	}

	public int getCurrentItem() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * Removes queued status messages with codes 0, 1 and 2 and nulls infoHandle, after which
	 * sendDisplayInfo drops every status update, including those from a recording thread still
	 * running.
	 */
	@Override
	public void onDestroyView() {
		vSelf = null;
		if (infoHandle != null) {
			infoHandle.removeMessages(0);
			infoHandle.removeMessages(1);
			infoHandle.removeMessages(2);
			infoHandle = null;
		}
		super.onDestroyView();
	}

	/**
	 * Audio is captured at 44100 Hz, mono, 16-bit PCM, so each sample takes two bytes.
	 */
	final int frequency = 44100;
	final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	boolean mbToMp3Format = true;// 必须为true
	int mUdpPort = 15001;
	/**
	 * Volatile because the record loop on RecordPlayThread polls it while the UI thread clears it
	 * in stopRecordServer.
	 */
	volatile boolean isRecording = true;
	/**
	 * When true the recording thread also writes raw PCM and MP3 copies to external storage; false
	 * by default.
	 */
	boolean mSaveFile = false;
	LameUtil mLameUtil;
	FileOutputStream fosPcm;
	FileOutputStream fosMp3;
	/**
	 * Bytes of PCM read and encoded per loop pass: 188 bytes of 16-bit mono is 94 samples, about
	 * 2.1 ms at 44100 Hz.
	 */
	int mMp3LenPcm = 188;
	RecordPlayThread mRecordPlayThread;
	/**
	 * When true each packet carries the session ID and serial number before the payload; when
	 * false only the payload is sent.
	 */
	boolean bUdpFull = true;
	String pcmFilePath;
	String mp3FilePath;

	/**
	 * Needs at least one term. A remembered record ID is kept only if the database still has it,
	 * so the dialog either offers to overwrite that record under its old name or asks for a new
	 * name.
	 */
	private void saveRecord() {
		if (mSeltermArray.size() <= 0) {
			UIUtil.showToast(getResources().getString(R.string.please_select_term_str), Toast.LENGTH_SHORT);
			return;
		}
		DBAdapter dba = new DBAdapter(getActivity());
		if (-1 != mSpeakID) {
			if (!dba.IsExistSpeak(mSpeakID)) {
				mSpeakID = -1;
			}
		}
		NameDlg nDlg = new NameDlg(getActivity(), this);
		if (-1 != mSpeakID) {
			nDlg.setName(mSpeankName);
			nDlg.setTitle(getResources().getString(R.string.confirm_recover));
		}
		nDlg.show();
	}

	/**
	 * NameDlg callback: updates the remembered record with the current terms, or inserts one and
	 * keeps the new ID so later saves overwrite it.
	 */
	@Override
	public void ok(String name) {
		DBAdapter dba = new DBAdapter(getActivity());
		if (-1 != mSpeakID) {
			dba.updateSpeankRecord(mSpeakID, name, mSeltermArray);
		} else {
			mSpeakID = dba.insertSpeakRecord(name, mSeltermArray);
		}
		mSpeankName = name;
	}

	/**
	 * Asks for confirmation with index -1, which deleteItem reads as clear all.
	 */
	void clearTerm() {
		if (mSeltermArray.size() <= 0) {
			return;
		}
		String strTip = String.format(getResources().getString(R.string.confirm_clean_term));
		ConfirmDlg dlg = new ConfirmDlg(getActivity(), this);
		dlg.setInfo(strTip, -1);
		dlg.show();
	}

	/**
	 * ConfirmDlg callback; -1 empties the list. During a live session with more than one term, the
	 * row is removed on the server first (step 3) and leaves the list only when step 30 succeeds.
	 * Removing the last term stops the whole session before dropping it locally.
	 */
	@Override
	public void deleteItem(int position) {
		if (-1 == position) {
			mSeltermArray.clear();
			changeSelTerm();
		} else {
			if (CONST_SESSIONING == mState && -1 != mSessionId) {
				if (mSeltermArray.size() > 1) {
					mDeletedTermIndex = position;
					mcurStep = 3;
					Logon();
				} else {
					StopAllServer();
					mSeltermArray.remove(position);
					changeSelTerm();
				}
			} else {
				mSeltermArray.remove(position);
				changeSelTerm();
			}
		}
	}

	/**
	 * Prefers the name from TermDataMana over the stored one, and warns that the session will stop
	 * when this is the only term of a live session, which is what deleteItem then does.
	 */
	@Override
	public void deleteTerm(final int position) {
		TermSubData ted = mSeltermArray.get(position);
		int id = ted.mID;
		String name = ted.mName;
		Term t = TermDataMana.getInstance().getByID(id);
		if (null != t) {
			name = t.mName;
		}
		String strTip;
		if (mSeltermArray.size() == 1 && CONST_SESSIONING == mState && -1 != mSessionId) {
			strTip = String.format(getResources().getString(R.string.delete_will_stop_tip), name);
		} else {
			strTip = String.format(getResources().getString(R.string.confirm_delete_term), name);
		}
		ConfirmDlg dlg = new ConfirmDlg(getActivity(), this);
		dlg.setInfo(strTip, position);
		dlg.show();
	}

	/**
	 * Pushes the list to the adapter and toggles list and tip; an empty list also forgets the
	 * loaded record, so a later save inserts.
	 */
	void changeSelTerm() {
		mSelectedtermAdapter.setData(mSeltermArray);
		mSelectedtermAdapter.notifyDataSetChanged();
		if (mSeltermArray.size() > 0) {
			mlistView.setVisibility(View.VISIBLE);
			tipTextView.setVisibility(View.GONE);
		} else {
			mlistView.setVisibility(View.GONE);
			tipTextView.setVisibility(View.VISIBLE);
			mSpeakID = -1;
			mSpeankName = "";
		}
	}

	/**
	 * Passes the current selection so the picker can show it; the result comes back with request
	 * code 0.
	 */
	public void enternSelTerm() {
		// startActivityForResult
		Intent intent = new Intent(getActivity(), SeltermActivity.class);
		intent.putParcelableArrayListExtra("SELTERM_KEY", mSeltermArray);
		startActivityForResult(intent, 0);
	}

	/**
	 * Request 0 returns term IDs from SeltermActivity, and each becomes a TermSubData whose name
	 * is looked up in TermDataMana. Request 2 returns a saved record from TermHistoryRecord and is
	 * refused while a session is live.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && data != null) {
			java.util.ArrayList<Integer> aryResult = data.getIntegerArrayListExtra("SELTERM_KEY");
			if (null != aryResult) {
				mSeltermArray.clear();
			}
			int size = aryResult.size();
			for (int i = 0; i < size; ++i) {
				int id = aryResult.get(i);
				TermSubData d = new TermSubData();
				d.mID = id;
				Term t = TermDataMana.getInstance().getByID(id);
				d.mName = t.mName;
				mSeltermArray.add(d);
			}
			changeSelTerm();
		} else if (2 == requestCode && data != null) {
			if (CONST_SESSIONING == mState && -1 != mSessionId) {
				UIUtil.showToast(getResources().getString(R.string.loading_faile), Toast.LENGTH_LONG);
				return;
			}
			// The loaded record's ID and name become the target of the next save.
			mSpeakID = data.getIntExtra("SELSPEAKID_KEY", -1);
			mSpeankName = data.getStringExtra("SELSPEAKNAME_KEY");
			ArrayList<TermSubData> seltermArray = data.getParcelableArrayListExtra("SELTERMSUBDATA_KEY");
			if (null != seltermArray) {
				mSeltermArray.clear();
			}
			mSeltermArray.addAll(seltermArray);
			changeSelTerm();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A control thread in flight is cancelled first. Either way recording is then stopped and the
	 * session removed, and idle is reported.
	 */
	void StopAllServer() {
		if (null != mShortConnectingThread) {
			StopControlCommandTcp();
			stopRecordServer();
		} else {
			stopRecordServer();
		}
		// Code 3 switches mState back to idle and shows the start button again.
		sendDisplayInfo(getActivity().getResources().getString(R.string.wait_start_speak_str), 3);
	}

	/**
	 * Refuses to start while a control or recording thread exists. The click made the start button
	 * unclickable, so each early return turns it back on; on success hideProgressBar does that
	 * later.
	 */
	void StartControlCommandTcp() {
		if (null != mShortConnectingThread || null != mRecordPlayThread) {
			UIUtil.showToast(getActivity().getResources().getString(R.string.server_running_str), Toast.LENGTH_SHORT);
			start_realtimestream_id.setClickable(true);
			return;
		}

		if (null != mSeltermArray && mSeltermArray.size() > 0) {
			int cnt = mSeltermArray.size();
			TermDataMana d = TermDataMana.getInstance();
			// Each ID gets a leading comma, e.g. IDs 3 and 8 give ",3,8", which step 10 appends
			// directly after the session ID.
			mstrTerms = "";
			for (int i = 0; i < cnt; ++i) {
				TermSubData sub = mSeltermArray.get(i);
				mstrTerms += ("," + sub.mID);
			}
			// Step 1 makes the logon reply lead on to session creation.
			mcurStep = 1;
			showProgressBar(getResources().getString(R.string.connetting));
			Logon();
			sendDisplayInfo(getActivity().getResources().getString(R.string.logoning_server_str), 0);
		} else {
			UIUtil.showToast(getResources().getString(R.string.please_select_term_str), Toast.LENGTH_SHORT);
			start_realtimestream_id.setClickable(true);
		}
	}

	void StopControlCommandTcp() {
		stopThread();
		hideProgressBar();
	}

	String mstrTerms;

	/**
	 * Every control exchange begins with a logon command on a fresh connection; the caller sets
	 * mcurStep beforehand to tell dealServerData what to send after the logon reply. Any existing
	 * control thread is stopped and replaced.
	 */
	void Logon() {
		LogonInfo li = LogonInfo.getInstance();
		String usr = li.getUserName();
		String pwd = li.getUserPassword();
		int type = li.getUserType();
		String ip = li.getServerIp();
		int port = li.getServerPort();
		strSendData = "logon " + type + "\t" + usr + "\t" + pwd;
		if (null != mShortConnectingThread) {
			mShortConnectingThread.stopThread();
		}
		mShortConnectingThread = new ShortConnectingThread(ip, port, this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}

	/**
	 * Same logon as Logon but on the volume connection, so a volume change leaves the control
	 * thread alone; it still overwrites strSendData.
	 */
	void setVolLogon() {
		LogonInfo li = LogonInfo.getInstance();
		String usr = li.getUserName();
		String pwd = li.getUserPassword();
		int type = li.getUserType();
		String ip = li.getServerIp();
		int port = li.getServerPort();
		strSendData = "logon " + type + "\t" + usr + "\t" + pwd;
		if (null != mVolShortConnectingThread) {
			mVolShortConnectingThread.stopThread();
		}
		mVolShortConnectingThread = new ShortConnectingThread(ip, port, this);
		mVolShortConnectingThread.enableContinue();
		mVolShortConnectingThread.start();
	}

	String strSendData;
	Handler mHandler;

	@Override
	public String getSendData() {
		return strSendData;
	}

	@Override
	public Handler getHandle() {
		return mHandler;
	}

    /**
     * While sessioning, shows the active microphone and only the stop button; while idle, the
     * inactive microphone and only the start button.
     */
    void changeVerb(){
        if(CONST_IDLE==mState){
            ivStatusHuatong.setImageResource(R.drawable.huatong_noactivity);
            start_realtimestream_id.setVisibility(View.VISIBLE);
            stop_realtimestream_id.setVisibility(View.INVISIBLE);
        }else if(CONST_SESSIONING==mState){
            ivStatusHuatong.setImageResource(R.drawable.huatong_activity);
            start_realtimestream_id.setVisibility(View.INVISIBLE);
            stop_realtimestream_id.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Posts the status to infoHandle so that callers on the recording thread do not touch views
	 * directly. Once the view is destroyed (infoHandle null) the status is dropped.
	 */
	void sendDisplayInfo(String data, int what) {
		if (null == infoHandle)
			return;
		Message m = new Message();
		m.what = what;
		m.obj = data;
		infoHandle.sendMessage(m);
	}

	/**
	 * Code 3 and code 4 change mState and the buttons, and 4 also hides the overlay; 0 and 2 only
	 * set the text; other codes, such as 1 after a session removal, are ignored.
	 */
	Handler infoHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
			switch (msg.what) {
			case 0:
				status_txtView.setText(s);
				break;
            case 2:
                status_txtView.setText(s);
                break;
            case 3:
                mState = CONST_IDLE;
                changeVerb();
                status_txtView.setText(s);
                break;
            case 4:
                mState = CONST_SESSIONING;
                changeVerb();
                status_txtView.setText(s);
                hideProgressBar();
                break;
			}
		}
	};

	/**
	 * Negative codes mean the connection failed, so the control thread is dropped and the overlay
	 * hidden; code 1 carries a reply string for the step machine.
	 */
	@Override
	public void notifyUI(Message msg) {
		switch (msg.what) {
		case -2:
		case -1: {
			stopThread();
			UIUtil.showToast(getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
			hideProgressBar();
			break;
		}
		case 1: {
			dealServerData((String) msg.obj);
			break;
		}
		case 4:
			Toast.makeText(getActivity(), "ok+" + msg.arg1, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Current step of the control exchange: 1 start, 2 remove session, 3 remove term, 4 volume,
	 * and 10 to 30 their follow-ups; each reply is read according to this value.
	 */
	int mcurStep = 0;
	/**
	 * -1 means no server session; set from the step 10 reply and cleared by step 20.
	 */
	int mSessionId = -1;
	int mSeriaNo = 0;

	/**
	 * Advances the step machine by one reply. Start runs 1, 10, 11, 14, 12; session removal runs
	 * 2, 20; term removal 3, 30; volume 4, 13. A success sets the next command and step and calls
	 * enableContinue on the same connection; a failure shows a toast and drops the control thread.
	 */
	void dealServerData(String rsp) {
		switch (mcurStep) {
		// Logon reply on the volume connection; playvol with curVol is sent without checking this
		// reply.
		case 4: {
			strSendData = "session playvol " + mSessionId + "," + curVol;
			mcurStep = 13;
			mVolShortConnectingThread.enableContinue();
		}
			break;
		case 0:
		case 1:
		case 2:
		// Logon replies for the control steps need a space and a first word of 000, so "000 ok"
		// passes and a bare "000" fails.
		case 3: {
			boolean bSuccess = true;
			if (TextUtils.isEmpty(rsp)) {
				bSuccess = false;
			} else {
				int idx = rsp.indexOf(" ");
				if (-1 != idx) {
					String strResult = rsp.substring(0, idx);
					if (strResult.compareTo("000") != 0)
						bSuccess = false;
				} else {
					bSuccess = false;
				}
			}

			if (bSuccess) {
				Resources res = getActivity().getResources();
				if (1 == mcurStep) {
					sendDisplayInfo(res.getString(R.string.logon_success_newsession_str), 0);
					String sessionName = getString(R.string.real_stream_session_name);
					int ulevel = LogonInfo.getInstance().getUserLevel();
					// A user level of 0 is sent as 10.
					if (0 == ulevel) {
						ulevel = 10;
					}
					strSendData = "session new " + sessionName + "\t66050\t500\t" + ulevel;
					mcurStep = 10;
				} else if (2 == mcurStep) {
					mcurStep = 20;
					strSendData = "session rm " + mSessionId;
				} else if (3 == mcurStep) {
					mcurStep = 30;
					TermSubData ntsd = mSeltermArray.get(mDeletedTermIndex);
					int id = ntsd.mID;
					strSendData = "session rm_term " + mSessionId + "," + id;
				}
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.showToast(getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
				stopThread();
				hideProgressBar();
			}
			break;
		}

		// Session creation reply: the ID follows the first space and ends at a newline if there is
		// one, so "000 57\n" gives 57.
		case 10: {
			boolean bSuccess = true;
			if (TextUtils.isEmpty(rsp)) {
				bSuccess = false;
			} else {
				int idx = rsp.indexOf(" ");
				if (-1 != idx) {
					String strResult = rsp.substring(0, idx);
					if (strResult.compareTo("000") == 0) {
						String s1 = rsp.substring(idx + 1);
						idx = s1.indexOf("\n");
						if (idx >= 0) {
							String sr = s1.substring(0, idx);
							mSessionId = Integer.parseInt(sr);
						} else {
							mSessionId = Integer.parseInt(s1);
						}
					} else {
						bSuccess = false;
					}
				} else {
					bSuccess = false;
				}
			}

			if (bSuccess) {
				sendDisplayInfo(getActivity().getResources().getString(R.string.newsession_success_addterm_str), 0);
				// With session 57 and terms ",3,8" this sends "session add_term 57,3,8".
				strSendData = "session add_term " + mSessionId + mstrTerms;
				mcurStep = 11;
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.showToast(getResources().getString(R.string.newsession_fail_str), Toast.LENGTH_SHORT);
				stopThread();
				hideProgressBar();
			}
			break;
		}

		// Terms added; the raw seek bar progress is sent as the first play volume.
		case 11: {
			boolean bSuccess = !TextUtils.isEmpty(rsp) && rsp.startsWith("000");

			if (bSuccess) {
				sendDisplayInfo(getActivity().getResources().getString(R.string.addterm_success_startsession_str), 0);
				int iVol = volSeekBar.getProgress();
				strSendData = "session playvol " + mSessionId + "," + iVol;
				mcurStep = 14;
				mShortConnectingThread.enableContinue();
			} else {
				UIUtil.showToast(getResources().getString(R.string.addtermtosession_fail_str), Toast.LENGTH_SHORT);
				stopThread();
				hideProgressBar();
			}
			break;
		}

		// Session started: the control connection closes, code 4 marks sessioning and hides the
		// overlay, and recording begins.
		case 12: {
			boolean bSuccess = !TextUtils.isEmpty(rsp) && rsp.startsWith("000");
			stopThread();
			if (bSuccess) {
				sendDisplayInfo(getActivity().getResources().getString(R.string.startsession_success_startrecord_str), 4);
				startRecordServer();
			} else {
				UIUtil.showToast(getResources().getString(R.string.startsession_fail_str), Toast.LENGTH_SHORT);
				hideProgressBar();
			}
			break;
		}

		// Volume reply; the volume connection is closed either way.
		case 13:
			if(rsp.startsWith("000")) {
				Toast.makeText(getActivity(),getResources().getString(R.string.cur_vol) + curVol, Toast.LENGTH_SHORT).show();
			}else{
				UIUtil.showToast("调节音量失败！", Toast.LENGTH_SHORT);
			}
			if (null != mVolShortConnectingThread) {
				mVolShortConnectingThread.stopThread();
				mVolShortConnectingThread = null;
			}
			break;
		// Initial volume accepted, so the next command starts the session with STAT=1.
		case 14: {
			boolean bSuccess = true;
			if (TextUtils.isEmpty(rsp)) {
				bSuccess = false;
			} else {
				if (!rsp.startsWith("000")) {
					bSuccess = false;
				}
			}

			if (bSuccess) {
				sendDisplayInfo("初始化音量成功", 0);
				strSendData = "session set " + mSessionId + "\t" + "STAT=1";
				mcurStep = 12;
				mShortConnectingThread.enableContinue();
			} else {
				Resources res = getResources();
				UIUtil.showToast("初始化音量失败！", Toast.LENGTH_SHORT);
				stopThread();
				hideProgressBar();
			}
			break;
		}
		// Session removal ends the exchange and clears mSessionId, so later removals and volume
		// changes are skipped.
		case 20: {
			boolean bSuccess = !TextUtils.isEmpty(rsp) && rsp.startsWith("000");
			stopThread();
			if (bSuccess) {
				sendDisplayInfo(getActivity().getResources().getString(R.string.rmsession_success_str), 1);
				mSessionId = -1;
			} else {
				UIUtil.showToast(getResources().getString(R.string.rmsession_fail_str), Toast.LENGTH_SHORT);
			}
			hideProgressBar();
		}
		break;

		// The row leaves the list only after the server confirms.
		case 30: {
			boolean bSuccess = !TextUtils.isEmpty(rsp) && rsp.startsWith("000");
			stopThread();
			if (bSuccess) {
				mSeltermArray.remove(mDeletedTermIndex);
				changeSelTerm();
			} else {
				UIUtil.showToast(getResources().getString(R.string.removeterm_fail_str), Toast.LENGTH_SHORT);
			}
		}
			break;
		}
	}

	/**
	 * Clears mShortConnectingThread, the field StartControlCommandTcp and onStopTrackingTouch test
	 * to see whether an exchange is running.
	 */
	void stopThread() {
		if (null != mShortConnectingThread) {
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}

	/**
	 * Runs on the recording thread at each start. The buffer is rounded up to whole 188-byte
	 * blocks: a minimum of 3584 gives 19 blocks and 12 bytes left over, so it becomes 20 × 188 =
	 * 3760.
	 */
	void initRecord() {
		if (null == mLameUtil) {
			mLameUtil = new LameUtil();
		}

		recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration,
				audioEncoding);
		if (mbToMp3Format) {
			// round the buffer size up to a multiple of the PCM frame length
			int nmod = recBufSize % mMp3LenPcm;
			int nDiv = recBufSize / mMp3LenPcm;
			if (nmod != 0)
				recBufSize = (nDiv + 1) * mMp3LenPcm;
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
				channelConfiguration, audioEncoding, recBufSize);

		LogonInfo li = LogonInfo.getInstance();
		// The UDP target is the same server the control connection uses.
		strServerIp = li.getServerIp();
	}

	/**
	 * The flag is set before the thread starts so the loop's first check passes.
	 */
	void startRecordServer() {
		isRecording = true;
		mRecordPlayThread = new RecordPlayThread();
		mRecordPlayThread.start();
	}

	/**
	 * Waits at most one second for the loop to finish; the session is removed (step 2) only when a
	 * recording thread existed.
	 */
	void stopRecordServer() {
		isRecording = false;
		try {
			if (null != mRecordPlayThread) {
				mRecordPlayThread.join(1000);
				mRecordPlayThread = null;
				deleteSession();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when there is no session.
	 */
	void deleteSession() {
		if (mSessionId >= 0) {
			mcurStep = 2;
			Logon();
		}
	}

	// packet layout: session id, serial number, payload
	void FullDataSendto(int iSessionId, int iSeriaNo, byte[] data, int length) {
		// Empty encoder output is skipped, so passes where the encoder emits no bytes send
		// nothing.
		if (length <= 0) {
			return;
		}
		byte[] btSessionId = UIUtil.toHH(iSessionId);
		byte[] btSeriaNo = UIUtil.toHH(iSeriaNo);
		// Packet length is the two header arrays plus the payload, copied in that order.
		int TotalLen = btSessionId.length + btSeriaNo.length + length;
		int nOffset = 0;
		byte[] buffer = new byte[TotalLen];

		int idata = 0;
		System.arraycopy(btSessionId, idata, buffer, nOffset, btSessionId.length);
		nOffset += btSessionId.length;
		System.arraycopy(btSeriaNo, idata, buffer, nOffset, btSeriaNo.length);
		nOffset += btSeriaNo.length;
		System.arraycopy(data, idata, buffer, nOffset, length);
		if (bUdpFull) {
			UIUtil.Udp_sendto(buffer, TotalLen, strServerIp, mUdpPort);
		} else {
			UIUtil.Udp_sendto(data, length, strServerIp, mUdpPort);
		}
	}

	/**
	 * Returns true when nothing was recording, then stops everything either way.
	 */
	@Override
	public boolean clearAll() {
		boolean bRet = (null == mRecordPlayThread);
		StopAllServer();
		return bRet;
	}

	/**
	 * Each pass reads one 188-byte block, encodes it and sends whatever MP3 bytes came out; after
	 * the loop the encoder is flushed so its buffered tail is sent too. On an exception the
	 * recorder is released and the thread reference and flag cleared; both exits then report idle
	 * with code 3.
	 */
	class RecordPlayThread extends Thread {
		public void run() {
			// Raises the thread to audio priority; a failure here does not stop recording.
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				initRecord();

				// Files go to a fixed folder on external storage and are overwritten at each
				// start.
				if (mSaveFile) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						String strPath = Environment.getExternalStorageDirectory()
								.getPath() + "/12";
						File dir = new File(strPath);
						if (!dir.exists()) {
							dir.mkdir();
						}

						pcmFilePath = strPath + "/record.pcm";
						mp3FilePath = strPath + "/record.mp3";
					}

					fosPcm = new FileOutputStream(pcmFilePath);
					fosMp3 = new FileOutputStream(mp3FilePath);
				}

				byte[] mp3buffer = new byte[8192];
				if (mbToMp3Format) {
					mLameUtil.initlame(true);

				}
				int len = mMp3LenPcm;
				byte[] buffer = new byte[len];

				audioRecord.startRecording();

				// Set to 1 before the loop and passed unchanged with each packet; only the final
				// flush uses mSeriaNo++.
				mSeriaNo = 1;
				int readsize = 0;
				String strTip = getActivity().getResources().getString(R.string.startrecord_sucess_str);
				sendDisplayInfo(strTip, 0);

				int mp3len = 0;
				while (isRecording) {
					if (mbToMp3Format) {
						readsize = audioRecord.read(buffer, 0, len);
					} else {
						readsize = audioRecord.read(buffer, 0, recBufSize);
					}

					if (mbToMp3Format) {
						mp3len = mLameUtil.encodebuffer(buffer, readsize, mp3buffer,
								mp3buffer.length, true);

						FullDataSendto(mSessionId, mSeriaNo, mp3buffer, mp3len);
						if (mSaveFile) {
							try {
								if (fosPcm != null) {
									fosPcm.write(buffer, 0, readsize);
								}
								if (fosMp3 != null) {
									fosMp3.write(mp3buffer, 0, mp3len);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						FullDataSendto(mSessionId, mSeriaNo, buffer, readsize);
					}
				}

				audioRecord.stop();
				audioRecord.release();

				if (mbToMp3Format) {
					// encodeflush returns the encoder's buffered tail, sent as one last packet
					// before the encoder is closed.
					int imp3 = mLameUtil.encodeflush(mp3buffer, mp3buffer.length);
					FullDataSendto(mSessionId, mSeriaNo++, mp3buffer, imp3);
					mLameUtil.closelame();
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					audioRecord.stop();
					audioRecord.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				mRecordPlayThread = null;
				isRecording = false;
			}
			// Reported on both the normal and the failed exit.
			String strTip = getActivity().getResources().getString(R.string.wait_start_speak_str);
			sendDisplayInfo(strTip, 3);
			if (mSaveFile) {
				// Closed only when both streams were opened.
				if (fosPcm != null && fosMp3 != null) {
					try {
						fosPcm.close();
						fosMp3.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	View start_realtimestream_id;
	View stop_realtimestream_id;

	/**
	 * Start and stop disable their own button first, so a second tap cannot begin a parallel
	 * exchange; hideProgressBar re-enables both.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            switch (v.getId()) {
                case R.id.goback_imagev:
                    getActivity().onBackPressed();

                    break;
                case R.id.stop_realtimestream_id:
                    stop_realtimestream_id.setClickable(false);
                    showProgressBar(getResources().getString(R.string.stop_connetting));
                    StopAllServer();
                    break;
                case R.id.start_realtimestream_id:
                    start_realtimestream_id.setClickable(false);
                    StartControlCommandTcp();
                    break;
                case R.id.btnJhSet:
                    mViewPager.setCurrentItem(0);
                    ((MainActivityCT) getActivity()).setCanTuch(true);
                    break;
                case R.id.btnTermSet:
                    mViewPager.setCurrentItem(1);
                    ((MainActivityCT) getActivity()).setCanTuch(false);
                    break;
                case R.id.sel_termlisten_id:
                case R.id.title_right_bt_id:
                    enternSelTerm();
                    break;
                case R.id.clear_sel_termlisten_id:
                    clearTerm();
                    break;
                case R.id.btnSaveRecord:
                    saveRecord();
                    break;
                case R.id.btnHistoryRecord:
                    // The chosen record comes back with request code 2.
                    Intent intent = new Intent(getActivity(), TermHistoryRecord.class);
                    startActivityForResult(intent, 2);
                    break;
            }
		}
	};

	/**
	 * seekBarScrolling must be set through setOnSeekBarScrolling before the user drags the bar.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seekBarScrolling.StopScroll();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBarScrolling.StartScroll();
		// Volume changes are only sent while a session exists and no control exchange is running,
		// since both use mcurStep and strSendData.
		if(-1==mSessionId || null != mShortConnectingThread)
			return;
		int max = seekBar.getMax();
		int progress = seekBar.getProgress();
		// Maps progress onto 0 to 56 with integer division, e.g. progress 50 of max 100 gives 28.
		curVol = 0  + progress * 56 / max;
		// Step 4 makes the volume logon reply send playvol with curVol.
		mcurStep = 4;
		setVolLogon();
	}

	public void setOnSeekBarScrolling(onSeekBarScrolling onSeekBarScrolling) {
		this.seekBarScrolling = onSeekBarScrolling;
	}

	/**
	 * Returns early only when the overlay view is absent; otherwise ProgressBarShowing must
	 * already be set.
	 */
	public void showProgressBar(String msg) {
		if (null == progressBarView) {
			return;
		}
		tv_progressBar.setText(msg);
		progressBarView.setVisibility(View.VISIBLE);
		ProgressBarShowing.showProgressBar();
	}

	/**
	 * Both buttons are re-enabled even when there is no overlay. Hiding also stops the control
	 * thread, so every step that ends in hideProgressBar closes its connection here too.
	 */
	public void hideProgressBar() {
		start_realtimestream_id.setClickable(true);
		stop_realtimestream_id.setClickable(true);
		if (null == progressBarView) {
			return;
		}
		progressBarView.setVisibility(View.GONE);
		ProgressBarShowing.hideProgressBar();
		stopThread();
	}

	onProgressBarShowing ProgressBarShowing;

	public void setOnProgressBarShowing(onProgressBarShowing onProgressBarShowing) {
		this.ProgressBarShowing = onProgressBarShowing;
	}
}
