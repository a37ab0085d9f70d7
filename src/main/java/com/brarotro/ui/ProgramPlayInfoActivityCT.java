/*
 * Hosts the playback screen for one program session that another screen hands over through
 * GlobalOb, with a three-page ViewPager holding the player controls, the program list and the term
 * list. User actions go to the OneProgramManager as play, seek, volume and delete requests. The
 * manager reports back through a UIHandler whose messages land in notifyUI, which redraws the
 * labels, the seek bar and the button states. The term and program lists are edited through
 * sub-activities, and each change is written back to the play data and, where an association ID
 * exists, to the database through DBAdapter.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.lanvovia.SelectMusicFileDialog;
import com.brarotro.Adapter.ProgramPlayInfoTermAdapter;
import com.brarotro.Adapter.ProgramPlayinfoAdapter;
import com.brarotro.commonlib.Mp3Parse;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.handle.IUIHandlerCallback;
import com.brarotro.handle.UIHandler;
import com.brarotro.handle.UIHandlerEvent;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is the callback target for both list adapters, for the confirmation dialog and for
 * the manager's UIHandler. Every handler reads and writes the same ProgramPlayData held by
 * mOneProgramManager.
 */
public class ProgramPlayInfoActivityCT extends Activity implements
		IUIHandlerCallback, ProgramPlayinfoAdapter.ICallbackPogram,
		ProgramPlayInfoTermAdapter.ICallbackTerm, ConfirmDlg.IUICallBack {
	Handler mHandler;
	OneProgramManager mOneProgramManager;
	/**
	 * Records which delete the confirmation dialog is asking about (1 for a term, 2 for a
	 * program). deleteItem reads it to decide what to remove, so it must be set before the dialog
	 * is shown.
	 */
	int mDeleteType = -1;// 1.term 2.task
	Mp3Parse mMp3Parse = null;

	/**
	 * Debounce window in milliseconds shared by list item clicks and the play button. Taps that
	 * arrive within one second of the last accepted tap are ignored.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastItemClickTime = 0;
	private long lastPlayClickTime = 0;
	List<View> listViews;
	ListView mlistView, mtermListView;
	ViewPager mViewPager;
	ImageView ivFirstPage, ivSecondPage, ivThirdPage, ivAddInfo,
			ivRamdomPlay, ivSoundControl, ivSoundPanHide;
	Button btnContolModeTxt;
	View rlAddPanel, rlSoundPan, top_playinfo;
	TextView tvVolSize;
	Button btnAddTerm, btnAddServerProgram, btnAddLocalProgram;
	ProgramPlayinfoAdapter mProgramPlayinfoAdapter;
	ProgramPlayInfoTermAdapter mProgramPlayInfoTermAdapter;
	SeekBar mSeekBar, mVolSeekBar;
	int curVol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_programplayinfo);
		// The manager is handed over once: it is read from GlobalOb and the slot is cleared at
		// once. The launching code must store it just before starting this activity, and a
		// relaunch without that step closes the screen immediately.
		mOneProgramManager = GlobalOb.getInstance().getProgramManager();
		GlobalOb.getInstance().setProgramManager(null);
		if (mOneProgramManager == null) {
			finish();
			return;
		}
		mMp3Parse = new Mp3Parse(null);
		listViews = new ArrayList<View>();
		// The three pages are inflated up front and kept in listViews. Their order (player,
		// program list, term list) is the page index used by setCurrentItem and by
		// mOnPageChangeListener.
		View playiinfoview = View.inflate(getApplicationContext(),
				R.layout.layout_playcontrolfragment, null);
		listViews.add(playiinfoview);
		View listprogramView = View.inflate(getApplicationContext(),
				R.layout.layout_programllistfragment, null);
		listViews.add(listprogramView);
		View termView = View.inflate(getApplicationContext(),
				R.layout.layout_termlistfragment, null);
		listViews.add(termView);
		ivRamdomPlay = (ImageView) findViewById(R.id.ivRamdomPlay);
		ivSoundControl = (ImageView) findViewById(R.id.ivSoundControl);
		// Waits until the layout has placed ivRamdomPlay, then gives ivSoundControl a right margin
		// equal to ivRamdomPlay's left offset. The listener removes itself after the first pass
		// with a positive value, so this runs once.
		ivRamdomPlay.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int width = ivRamdomPlay.getLeft();
						if (width > 0) {
							try {
								ivRamdomPlay
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} catch (Exception e) {
								e.printStackTrace();
							}
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivSoundControl
									.getLayoutParams();
							params.rightMargin = width;
							ivSoundControl.setLayoutParams(params);
						}
					}
				});
		ivRamdomPlay.setOnClickListener(onClickListener);
		ivSoundControl.setOnClickListener(onClickListener);
		rlSoundPan = findViewById(R.id.rlSoundPan);
		tvVolSize = (TextView) findViewById(R.id.tvVolSize);
		btnContolModeTxt = (Button) findViewById(R.id.btnContolModeTxt);
		top_playinfo = findViewById(R.id.top_playinfo);
		// Same one-shot layout pass: once top_playinfo has a real height, the sound panel is
		// resized to exactly that height.
		top_playinfo.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int height = top_playinfo.getHeight();
						if (height > 0) {
							try {
								top_playinfo.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} catch (Exception e) {
								e.printStackTrace();
							}
							android.view.ViewGroup.LayoutParams params = rlSoundPan
									.getLayoutParams();
							params.height = height;
							rlSoundPan.setLayoutParams(params);
						}
					}
				});
		ivFirstPage = (ImageView) findViewById(R.id.ivFirstPage);
		ivSecondPage = (ImageView) findViewById(R.id.ivSecondPage);
		ivThirdPage = (ImageView) findViewById(R.id.ivThirdPage);
		ivSoundPanHide = (ImageView) findViewById(R.id.ivSoundPanHide);
		ivSoundPanHide.setOnClickListener(onClickListener);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(new MyPagerAdapter(listViews));
		// Opens on the program list page. ivSecondPage is marked selected by hand because setting
		// the item here may not trigger onPageSelected.
		mViewPager.setCurrentItem(1);
		ivSecondPage.setSelected(true);

		ProgramPlayData playData = mOneProgramManager.getProgramPlayData();
		curVol = playData.getSessionVol();
		tvVolSize.setText(String.format("VOL %d", curVol));
		// From this point, manager events are posted to this handler and delivered to notifyUI.
		// onDestroy detaches it again.
		mHandler = new UIHandler(this);
		mOneProgramManager.setUIHandler(mHandler);
		// Device volume runs from 0 to 56 while the seek bar runs from 0 to 100. For example, a
		// session volume of 28 gives 28*100/56 = 50 on the bar.
		int max = 56;
		int defvol = curVol * 100 / max;
		mVolSeekBar = (SeekBar) findViewById(R.id.adjvol);
		mVolSeekBar.setProgress(defvol);
		mVolSeekBar.setMax(100);
		mVolSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mSeekBar = (SeekBar) findViewById(R.id.playedtime_seekbar_id);
		mSeekBar.setProgress(0);
		mSeekBar.setMax(100);
		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		TextView titleTxt = (TextView) findViewById(R.id.title_txtv_context);
		String name = mOneProgramManager.getProgramPlayData()
				.getProgramPlayName();
		titleTxt.setText(name);

		View backImg = findViewById(R.id.goback_imagev);
		backImg.setOnClickListener(onClickListener);

		View playBtn = findViewById(R.id.play_bt_programplay_id);
		playBtn.setOnClickListener(onClickListener);
		View pauseBtn = findViewById(R.id.pause_bt_programplay_id);
		pauseBtn.setOnClickListener(onClickListener);
		View stopBtn = findViewById(R.id.stop_bt_programplay_id);
		stopBtn.setOnClickListener(onClickListener);
		View preBtn = findViewById(R.id.pre_bt_programplay_id);
		preBtn.setOnClickListener(onClickListener);
		View nextBtn = findViewById(R.id.next_bt_programplay_id);
		nextBtn.setOnClickListener(onClickListener);
		mlistView = (ListView) listViews.get(1).findViewById(R.id.list_id);
		mProgramPlayinfoAdapter = new ProgramPlayinfoAdapter(this);
		mProgramPlayinfoAdapter.setCallBack(this);
		mlistView.setAdapter(mProgramPlayinfoAdapter);
		mlistView.setOnItemClickListener(mOnItemClickListener);
		mtermListView = (ListView) listViews.get(2)
				.findViewById(R.id.term_list_id);
		mProgramPlayInfoTermAdapter = new ProgramPlayInfoTermAdapter(this);
		mProgramPlayInfoTermAdapter.setCallBack(this);
		mtermListView.setAdapter(mProgramPlayInfoTermAdapter);

		ivAddInfo = (ImageView) findViewById(R.id.ivAddInfo);
		rlAddPanel = findViewById(R.id.rlAddPanel);
		btnAddTerm = (Button) findViewById(R.id.btnAddTerm);
		btnAddServerProgram = (Button) findViewById(R.id.btnAddServerProgram);
		btnAddLocalProgram = (Button) findViewById(R.id.btnAddLocalProgram);
		rlAddPanel.setVisibility(View.GONE);
		ivAddInfo.setOnClickListener(onClickListener);
		rlAddPanel.setOnClickListener(onClickListener);
		btnAddTerm.setOnClickListener(onClickListener);
		btnAddServerProgram.setOnClickListener(onClickListener);
		btnAddLocalProgram.setOnClickListener(onClickListener);
		// init must run after both adapters exist, because updePlayInfo and setAllProgramPlay push
		// data into them.
		init();
	}

	@Override
	protected void onDestroy() {
		// Detaches the UI handler so the manager stops posting to a destroyed activity. The null
		// check covers the early finish in onCreate.
		if (mOneProgramManager != null) {
			mOneProgramManager.setUIHandler(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the three sub-activities started from onClickListener: request 1 is term
		// selection, 2 is server program selection, and 3 is local audio file selection.
		boolean isSessionOn = false;
		String strStartTermIDs = "", strEndTermIDs = "";
		if (1 == requestCode && data != null) {

			// Term changes are pushed to the running session only when its status is 1 or 2.
			// Otherwise just the stored list changes.
			int sessionStatus = mOneProgramManager.getSessionStatus();
			if (1 == sessionStatus || 2 == sessionStatus) {
				isSessionOn = true;
			}
			ProgramPlayData playData = mOneProgramManager
					.getProgramPlayData();
			ArrayList<TermSubData> oldTerms = playData.getTermIDArray();
			// Snapshots the old term IDs before the list is cleared, so the new selection can be
			// compared against them.
			List<Integer> exstIDs = new ArrayList<Integer>();
			if (oldTerms != null) {
				int size_ = oldTerms.size();
				for (int i = 0; i < size_; i++)
					exstIDs.add(oldTerms.get(i).mID);
			}
			ArrayList<Integer> terminfo = data
					.getIntegerArrayListExtra("SELTERM_KEY");
			if (terminfo != null && oldTerms != null)
				oldTerms.clear();
			// Rebuilds the term list from the returned IDs and collects the IDs that are new. For
			// example, old [1,2,3] and new [2,3,4] give a start list of "4", and the loop below
			// gives an end list of "1". Each name is taken from TermDataMana by ID.
			int size = terminfo.size();
			for (int i = 0; i < size; i++) {
				int id = terminfo.get(i);
				TermSubData termSubData = new TermSubData();
				termSubData.mID = id;
				Term term = TermDataMana.getInstance().getByID(id);
				termSubData.mName = term.mName;
				oldTerms.add(termSubData);
				if (isSessionOn && exstIDs.indexOf(id) < 0) {
					if (!TextUtils.isEmpty(strStartTermIDs))
						strStartTermIDs += ",";
					strStartTermIDs += id;
				}
			}
			// Only a real difference is sent: if both ID strings are empty, the session is left
			// untouched.
			if (isSessionOn) {
				int oldSize = exstIDs.size();
				for (int i = 0; i < oldSize; i++) {
					int id = exstIDs.get(i);
					if (terminfo.indexOf(id) < 0) {
						if (!TextUtils.isEmpty(strEndTermIDs))
							strEndTermIDs += ",";
						strEndTermIDs += id;
					}
				}
				if (!TextUtils.isEmpty(strEndTermIDs)
						|| !TextUtils.isEmpty(strStartTermIDs)) {
					mOneProgramManager.setChangeTermInfo(strStartTermIDs,
							strEndTermIDs);
					mOneProgramManager.changTermInfoFromSession();
				}
			}
			// Term records are written to the database only for play data that has an association
			// ID of zero or more. Otherwise the change lives only in memory.
			if (mOneProgramManager.getProgramPlayData().getAssociationID() >= 0) {
				try {
					DBAdapter dbAdapter = new DBAdapter(this);
					dbAdapter.updateTermRecord(mOneProgramManager);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgramPlayInfoTermAdapter.notifyDataSetChanged();
			int pos = mViewPager.getCurrentItem();
			// Jumps to the term list page so the user sees the result.
			if (2 != pos)
				mViewPager.setCurrentItem(2);
		} else if (2 == requestCode) {
			ProgramPlayData playData = mOneProgramManager
					.getProgramPlayData();
			ArrayList<PlayProgramData> programArray = playData
					.getProgramArray();
			// The selected server programs come back through the GlobalOb selection list, not
			// through the intent. The intent only carries the flag 1 when something was chosen.
			ArrayList<ProgramTreeBranch> ptb = GlobalOb.getInstance()
					.getSelProgramArray();
			int associationId = mOneProgramManager.getProgramPlayData()
					.getAssociationID();
			if (data != null
					&& 1 == data.getIntExtra("SELPROGRAM_KEY", 0)) {
				int size = ptb.size();
				for (int i = 0; i < size; i++) {
					ProgramTreeBranch branch = ptb.get(i);
					PlayProgramData ppd = new PlayProgramData();
					ppd.setID(branch.mProgramID);
					ppd.setTotalDuration(branch.nduraion);
					ppd.setName(branch.mstrProgramName);
					// Each chosen program is appended to the end of the play list and, for saved
					// data, inserted as one database record per program.
					programArray.add(ppd);
					if (associationId >= 0) {
						try {
							DBAdapter dbAdapter = new DBAdapter(this);
							dbAdapter.insertOneProgramRecord(associationId,
									ppd);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				mProgramPlayinfoAdapter.notifyDataSetChanged();
			}
			// The shared selection list is cleared whether or not anything was added, so a later
			// selection starts empty.
			ptb.clear();
			int pos = mViewPager.getCurrentItem();
			if (1 != pos)
				mViewPager.setCurrentItem(1);
		} else if (3 == requestCode && data != null) {
			ProgramPlayData playData = mOneProgramManager
					.getProgramPlayData();
			ArrayList<PlayProgramData> programArray = playData
					.getProgramArray();
			int associationId = mOneProgramManager.getProgramPlayData()
					.getAssociationID();

			// Each returned path is parsed as MP3 to get its duration. A parse result of 0 means
			// success, and any other result shows a format error toast for that file while the
			// remaining files are still processed.
			ArrayList<String> strArr = data
					.getStringArrayListExtra("SELPATH_NEWPROGRAM_KEY");
			int size = strArr.size();
			int re = 0;

			for (int i = 0; i < size; i++) {
				String path = strArr.get(i);
				re = mMp3Parse.parseMp3FileInfo(path);
				if (0 == re) {
					int nduraion = mMp3Parse.getDuration();
					PlayProgramData ppd = new PlayProgramData();
					// ID -1 marks an entry as a local file; deleteItem relies on this to switch to
					// the local file ID when it removes the record.
					ppd.setID(-1);
					ppd.setTotalDuration(nduraion);
					ppd.setName(path);
					programArray.add(ppd);
					if (associationId >= 0) {
						try {
							DBAdapter dbAdapter = new DBAdapter(this);
							dbAdapter.insertOneProgramRecord(associationId,
									ppd);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					String errStr = getResources().getString(
							R.string.mp3format_err_str);
					UIUtil.showToast(errStr, Toast.LENGTH_SHORT);
				}
			}
			mProgramPlayinfoAdapter.notifyDataSetChanged();
			int pos = mViewPager.getCurrentItem();
			if (1 != pos)
				mViewPager.setCurrentItem(1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ignores taps that come within MIN_CLICK_DELAY_TIME of the last accepted one, so a double tap
	 * does not send two play requests.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			long curTime = Calendar.getInstance().getTimeInMillis();
			if (curTime - lastItemClickTime > MIN_CLICK_DELAY_TIME) {
				lastItemClickTime = curTime;
				doItemClick(position);
			}
		}
	};

	/**
	 * Statuses -1 and 0 mean no active session, so the tapped program simply starts. With an
	 * active session, tapping a different row switches from the current index to the new one.
	 * Tapping the current row does nothing while status is 1 and resumes play with any other
	 * active status.
	 */
	private void doItemClick(int position) {
		int seesionStatus = mOneProgramManager.getSessionStatus();
		int prePosition = mOneProgramManager.getProgramPlayData()
				.getcurindexPlayProgram();
		if (-1 != seesionStatus && 0 != seesionStatus) {
			if (prePosition != position) {
				mOneProgramManager.playSwitch(prePosition, position);
			} else {
				if (1 == seesionStatus)
					;
				else
					mOneProgramManager.play(position);
			}
		} else {
			mOneProgramManager.play(position);
		}
	}

	/**
	 * Brings the whole screen in line with the handed-over play data: labels, button states, play
	 * mode icon, then both lists.
	 */
	void init() {
		updePlayInfo();
		updetaPlayStatus();
		initPlayMode(true);
		setAllProgramPlay();
	}

	/**
	 * Refreshes the time labels, the seek bar and the highlighted row from the play data. It
	 * expects the program array to hold an entry at the current index. The highlight is -1 (none)
	 * unless the session status is 1 or 2.
	 */
	void updePlayInfo() {
		ProgramPlayData playData = mOneProgramManager.getProgramPlayData();
		ArrayList<PlayProgramData> pa = playData.getProgramArray();
		int curIndex = playData.getcurindexPlayProgram();
		PlayProgramData ppd = pa.get(curIndex);
		int sessionPlayedTime = playData.getSessionPlayedTime();
		int ntotalTime = playData.getSessionTotalTime();
		setcurPlayProgramName(ppd.getName());
		setPlayedTime(sessionPlayedTime);
		setTotalTime(ntotalTime);
		int seesionStatus = mOneProgramManager.getSessionStatus();
		int currentIndex = -1;
		if (1 == seesionStatus || 2 == seesionStatus) {
			currentIndex = curIndex;
		}
		mProgramPlayinfoAdapter.setCurPlay(currentIndex);
		mProgramPlayinfoAdapter.notifyDataSetChanged();
		setSeekBar(sessionPlayedTime, ntotalTime);
	}

	/**
	 * Chooses button artwork from the session status. Status 1 shows pause and stop as active,
	 * status 2 shows play and stop as active, and any other status shows only play as active.
	 */
	void updetaPlayStatus() {
		int seesionStatus = mOneProgramManager.getSessionStatus();
		int size = mOneProgramManager.getProgramPlayData().getProgramArray()
				.size();
		boolean isRamdomPlay = mOneProgramManager.getProgramPlayData()
				.getRandomPlay();
		boolean isLoopPlay = mOneProgramManager.getProgramPlayData()
				.getCirclePlay();
		View preBtn = findViewById(R.id.pre_bt_programplay_id);
		View nextBtn = findViewById(R.id.next_bt_programplay_id);
		View pauseBtn = findViewById(R.id.pause_bt_programplay_id);
		View stopBtn = findViewById(R.id.stop_bt_programplay_id);
		View playBtn = findViewById(R.id.play_bt_programplay_id);
		if (1 == seesionStatus) {
			playBtn.setBackgroundResource(R.drawable.play_play_bg);
			pauseBtn.setBackgroundResource(R.drawable.play_pause_pressed);
			stopBtn.setBackgroundResource(R.drawable.play_stop_pressed);
			// Previous and next look active only when there is more than one program. Random or
			// loop mode always allows both. In sequence mode the ends of the list disable one
			// side, so with 3 programs at index 0 only next looks active.
			if (size > 1) {
				if (isRamdomPlay || isLoopPlay) {
					preBtn.setBackgroundResource(R.drawable.play_previous_pressed);
					nextBtn.setBackgroundResource(R.drawable.play_next_pressed);
				} else {
					int curIndex = mOneProgramManager.getProgramPlayData()
							.getcurindexPlayProgram();
					if (curIndex > 0) {
						preBtn.setBackgroundResource(R.drawable.play_previous_pressed);
					} else {
						preBtn.setBackgroundResource(R.drawable.play_previous_bg);
					}
					if (curIndex < size - 1) {
						nextBtn.setBackgroundResource(R.drawable.play_next_pressed);
					} else {
						nextBtn.setBackgroundResource(R.drawable.play_next_bg);
					}
				}
			} else {
				preBtn.setBackgroundResource(R.drawable.play_previous_bg);
				nextBtn.setBackgroundResource(R.drawable.play_next_bg);
			}
		} else if (2 == seesionStatus) {
			playBtn.setBackgroundResource(R.drawable.play_play_pressed);
			pauseBtn.setBackgroundResource(R.drawable.play_pause_bg);
			stopBtn.setBackgroundResource(R.drawable.play_stop_pressed);
			if (size > 1) {
				if (isRamdomPlay || isLoopPlay) {
					preBtn.setBackgroundResource(R.drawable.play_previous_pressed);
					nextBtn.setBackgroundResource(R.drawable.play_next_pressed);
				} else {
					int curIndex = mOneProgramManager.getProgramPlayData()
							.getcurindexPlayProgram();
					if (curIndex > 0) {
						preBtn.setBackgroundResource(R.drawable.play_previous_pressed);
					} else {
						preBtn.setBackgroundResource(R.drawable.play_previous_bg);
					}
					if (curIndex < size - 1) {
						nextBtn.setBackgroundResource(R.drawable.play_next_pressed);
					} else {
						nextBtn.setBackgroundResource(R.drawable.play_next_bg);
					}
				}
			} else {
				preBtn.setBackgroundResource(R.drawable.play_previous_bg);
				nextBtn.setBackgroundResource(R.drawable.play_next_bg);
			}
		} else {
			playBtn.setBackgroundResource(R.drawable.play_play_pressed);
			pauseBtn.setBackgroundResource(R.drawable.play_pause_bg);
			stopBtn.setBackgroundResource(R.drawable.play_stop_bg);
			preBtn.setBackgroundResource(R.drawable.play_previous_bg);
			nextBtn.setBackgroundResource(R.drawable.play_next_bg);
		}
		// With no active session the info panel is also refreshed, so it reflects the stopped
		// state.
		if (0 == seesionStatus || -1 == seesionStatus) {
			updePlayInfo();
		}
	}

	/**
	 * Hides the play mode label when the delayed message from initPlayMode arrives.
	 */
	Handler mselfHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			btnContolModeTxt.setVisibility(View.GONE);
		}
	};

	/**
	 * Shows the mode (random first, then loop, otherwise sequence) on the icon and the label. On
	 * user changes the label is shown for 2000 ms. Pending hide messages are removed first, so
	 * repeated taps restart the two-second timer.
	 */
	void initPlayMode(boolean isInit) {
		mselfHander.removeMessages(1);
		ProgramPlayData playData = mOneProgramManager.getProgramPlayData();
		boolean isRamdomPlay = playData.getRandomPlay();
		if (isInit) {
			btnContolModeTxt.setVisibility(View.GONE);
		} else {
			btnContolModeTxt.setVisibility(View.VISIBLE);
		}
		if (isRamdomPlay) {
			btnContolModeTxt.setText(R.string.playmode_random);
			ivRamdomPlay.setBackgroundResource(R.drawable.playmode_random);
		} else {
			if (playData.getCirclePlay()) {
				btnContolModeTxt.setText(R.string.playmode_loop);
				ivRamdomPlay.setBackgroundResource(R.drawable.playmode_loop);
			} else {
				btnContolModeTxt.setText(R.string.playmode_sequence);
				ivRamdomPlay
						.setBackgroundResource(R.drawable.playmode_sequence);
			}
		}
		if (!isInit) {
			Message msg = new Message();
			msg.what = 1;
			mselfHander.sendMessageDelayed(msg, 2000);
		}
	}

	/**
	 * Scales played seconds onto the bar. For example, 90 of 360 seconds with max 100 gives
	 * 90*100/360 = 25. A total of zero or less leaves the bar unchanged and avoids a division by
	 * zero.
	 */
	void setSeekBar(int nplayedTime, int ntotalTime) {
		if (ntotalTime > 0) {
			int max = mSeekBar.getMax();
			nplayedTime = nplayedTime * max / ntotalTime;
			mSeekBar.setProgress(nplayedTime);
		}
	}

	void setcurPlayProgramName(String strProgramName) {

	}

	/**
	 * Formats seconds as minutes:seconds, so 125 becomes "02:05". Minutes are not wrapped into
	 * hours, so 3700 becomes "61:40".
	 */
	void setPlayedTime(int nPlayedtime) {
		TextView txtView = (TextView) findViewById(R.id.playedtime_txtview_id);
		int nminute = nPlayedtime / 60;
		int nsend = nPlayedtime % 60;
		String str = String.format("%02d:%02d", nminute, nsend);
		txtView.setText(str);
	}

	void setTotalTime(int nTotaltime) {
		TextView txtView = (TextView) findViewById(R.id.totaltime_txtview_id);
		int nminute = nTotaltime / 60;
		int nsend = nTotaltime % 60;
		String str = String.format("%02d:%02d", nminute, nsend);
		txtView.setText(str);
	}

	/**
	 * Both adapters read their rows from the manager, so they are given it here and refreshed.
	 */
	void setAllProgramPlay() {
		mProgramPlayinfoAdapter.setData(mOneProgramManager);
		mProgramPlayinfoAdapter.notifyDataSetChanged();
		mProgramPlayInfoTermAdapter.setData(mOneProgramManager);
		mProgramPlayInfoTermAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the three page indicator images in step with the visible page. Only one of them is
	 * selected at a time.
	 */
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 2:
				ivFirstPage.setSelected(false);
				ivSecondPage.setSelected(false);
				ivThirdPage.setSelected(true);
				break;
			case 1:
				ivFirstPage.setSelected(false);
				ivSecondPage.setSelected(true);
				ivThirdPage.setSelected(false);
				break;
			case 0:
				ivFirstPage.setSelected(true);
				ivSecondPage.setSelected(false);
				ivThirdPage.setSelected(false);
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// Acts only when the finger is lifted, so dragging sends no commands. Both bars share this
		// listener and are told apart by view ID.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int id = seekBar.getId();
			switch (id) {
			case R.id.playedtime_seekbar_id: {
				if (mOneProgramManager != null) {
					// Converts bar position to session seconds. For example, progress 40 of 100
					// with a 300-second session gives 300*40/100 = 120. The seek is sent only
					// while status is 1.
					int nprogress = seekBar.getProgress();
					int nmax = seekBar.getMax();
					int nsessionTotalTime = mOneProgramManager
							.getProgramPlayData().getSessionTotalTime();
					int ntemp = nsessionTotalTime * nprogress;
					int playedtime = ntemp / nmax;
					if (1 == mOneProgramManager.getSessionStatus())
						mOneProgramManager.seekTo(playedtime);
				}
				break;
			}
			case R.id.adjvol: {
				// Maps the 0 to 100 bar back to 0 to 56. For example, progress 50 gives 50*56/100
				// = 28, and progress 99 gives 55.
				int defprogress = seekBar.getProgress();
				int defmax = seekBar.getMax();
				int devide = 56;
				int ntemp = defprogress * devide;
				int vol = 0 + ntemp / defmax;
				int sessionStatus = mOneProgramManager.getSessionStatus();
				// The volume is stored on the manager in every case. With an active status it is
				// also sent to the session, and the label then changes in notifyUI when
				// ADJUSTVOL_UIHANDLEREVENT arrives. Without one, the label is set here directly.
				mOneProgramManager.setSeesionVol(vol);
				if (sessionStatus > 0) {
					mOneProgramManager.adjVol(vol);
				} else
					tvVolSize.setText(String.format("VOL %d", vol));
			}
			default:
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

	};
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			// Offers two ways to pick local audio, a file browser or a media list. Both start
			// request code 3, so their results share one branch of onActivityResult.
			case R.id.btnAddLocalProgram:
				rlAddPanel.setVisibility(View.GONE);
				View view = LayoutInflater.from(ProgramPlayInfoActivityCT.this)
						.inflate(R.layout.layout_select_music_dialog, null);
				final SelectMusicFileDialog dialog2 = new SelectMusicFileDialog(
						ProgramPlayInfoActivityCT.this, view,
						R.style.myDialogTheme);
				dialog2.show();
				final Button mediabt = (Button) view
						.findViewById(R.id.bt_media);
				Button filebt = (Button) view.findViewById(R.id.bt_file);
				filebt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent newintent = new Intent(
								ProgramPlayInfoActivityCT.this,
								SelFileActivityCT.class);
						newintent.putExtra("FILESELECTTYPE_KEY", 0);
						startActivityForResult(newintent, 3);
						dialog2.dismiss();
					}
				});
				mediabt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent newintent = new Intent(
								ProgramPlayInfoActivityCT.this,
								LocalAudioFileActivity.class);
						newintent.putExtra("FILESELECTTYPE_KEY", 0);
						ProgramPlayInfoActivityCT.this.startActivityForResult(
								newintent, 3);
						dialog2.dismiss();
					}
				});
				break;
			// Request code 2. The chosen programs are read back from GlobalOb in onActivityResult.
			case R.id.btnAddServerProgram: {
				rlAddPanel.setVisibility(View.GONE);
				intent = new Intent(ProgramPlayInfoActivityCT.this,
						SelProgramActivityCT.class);
				startActivityForResult(intent, 2);
				break;
			}
			case R.id.btnAddTerm: {
				rlAddPanel.setVisibility(View.GONE);
				intent = new Intent(ProgramPlayInfoActivityCT.this,
						SeltermActivity.class);
				// The current term list is sent as the initial selection. The picker returns the
				// full new set of IDs under the same key.
				ArrayList<TermSubData> termArray = mOneProgramManager
						.getProgramPlayData().getTermIDArray();
				intent.putParcelableArrayListExtra("SELTERM_KEY", termArray);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.goback_imagev: {
				finish();
			}
				break;
			case R.id.rlAddPanel:
				rlAddPanel.setVisibility(View.GONE);
				break;
			case R.id.ivAddInfo:
				rlAddPanel.setVisibility(View.VISIBLE);
				break;
			// Moves to the next play mode, shows it briefly, saves the loop and random flags under
			// the association ID, and redraws the previous and next buttons, whose state depends
			// on the mode.
			case R.id.ivRamdomPlay:
				ProgramPlayData playData = mOneProgramManager
						.getProgramPlayData();
				playData.setNextPlayMode();
				initPlayMode(false);
				boolean isLoopPlay = playData.getCirclePlay();
				boolean isRandomPlay = playData.getRandomPlay();
				int associationId = playData.getAssociationID();
				DBAdapter dbAdapter = new DBAdapter(
						ProgramPlayInfoActivityCT.this);
				dbAdapter.updatePlayMode(associationId, isLoopPlay, isRandomPlay);
				updetaPlayStatus();
				break;
			case R.id.ivSoundControl:
				rlSoundPan.setVisibility(View.VISIBLE);
				break;
			case R.id.ivSoundPanHide:
				rlSoundPan.setVisibility(View.INVISIBLE);
				break;
			case R.id.play_bt_programplay_id:
				long curtime = Calendar.getInstance().getTimeInMillis();
				// Debounced like list clicks. Play always starts at index 0 and is sent only when
				// the status is not 1.
				if (curtime - lastPlayClickTime > MIN_CLICK_DELAY_TIME) {
					lastPlayClickTime = curtime;
					if (1 != mOneProgramManager.getSessionStatus())
						mOneProgramManager.play(0);
					else
						;
				}
				break;
			case R.id.pause_bt_programplay_id:
				// Pause is sent only while status is 1.
				if (1 == mOneProgramManager.getSessionStatus())
					mOneProgramManager.Pause();
				else
					;
				break;
			case R.id.stop_bt_programplay_id:
				mOneProgramManager.stop();
				break;
			case R.id.pre_bt_programplay_id:
				mOneProgramManager.playPre();
				break;
			case R.id.next_bt_programplay_id:
				mOneProgramManager.playNext();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void deleteTerm(int position) {
		this.mDeleteType = 1;
		ArrayList<TermSubData> ta = mOneProgramManager.getProgramPlayData()
				.getTermIDArray();
		TermSubData stSub = ta.get(position);
		int id = stSub.mID;
		String strName = stSub.mName;
		Term term = TermDataMana.getInstance().getByID(id);
		if (term != null)
			strName = term.mName;
		String strPrompt = String.format(this.getResources().getString(
				R.string.confirm_delete_term), strName);
		ConfirmDlg confirmDlg = new ConfirmDlg(this, this);
		confirmDlg.setInfo(strPrompt, position);
		confirmDlg.show();
	}

	@Override
	public void deleteProgram(int position) {
		this.mDeleteType = 2;
		PlayProgramData ppd = mOneProgramManager.getProgramPlayData()
				.getPlayProgram(position);
		String strName = ppd.getName();
		String strPrompt = String.format(this.getResources().getString(
				R.string.delete_task_tip), strName);
		ConfirmDlg confirmDlg = new ConfirmDlg(this, this);
		confirmDlg.setInfo(strPrompt, position);
		confirmDlg.show();
	}

	@Override
	public void deleteItem(int position) {
		if (1 == this.mDeleteType) {
			int sstatus = mOneProgramManager.getSessionStatus();
			if (0 == sstatus || -1 == sstatus) {
				deleteOneTerm(position);
			} else
				mOneProgramManager.removeTerm(position);
		} else if (2 == this.mDeleteType) {
			// The entry is fetched before removeProgram so its ID is still available for the
			// database delete that follows.
			PlayProgramData ppd = mOneProgramManager.getProgramPlayData()
					.getProgramArray().get(position);
			boolean isOK = mOneProgramManager.getProgramPlayData()
					.removeProgram(position);
			if (isOK) {
				int curIndex = mOneProgramManager.getProgramPlayData()
						.getcurindexPlayProgram();
				int seesionStatus = mOneProgramManager.getSessionStatus();
				// Recomputes the highlighted row after removal, because the current index may have
				// shifted.
				int currentIndex = -1;
				if (1 == seesionStatus || 2 == seesionStatus) {
					currentIndex = curIndex;
				}
				mProgramPlayinfoAdapter.setCurPlay(currentIndex);
				mProgramPlayinfoAdapter.notifyDataSetChanged();
				int associationId = mOneProgramManager.getProgramPlayData()
						.getAssociationID();
				boolean isLocalfiles = false;
				int id = ppd.getID();
				if (-1 == id) {
					id = ppd.getLocalFileID();
					isLocalfiles = true;
				}
				DBAdapter dbAdapter = new DBAdapter(this);
				dbAdapter.deleteProgram(associationId, id, isLocalfiles);
			}
		}
	}

	/**
	 * Removes the term at the position from the play data, refreshes the list, and deletes its
	 * database row under the association ID. A failing database call is only logged, and the
	 * in-memory removal stays in place.
	 */
	private void deleteOneTerm(int position) {
		TermSubData termSubData = mOneProgramManager.getProgramPlayData()
				.getTermIDArray().remove(position);
		mProgramPlayInfoTermAdapter.notifyDataSetChanged();
		if (termSubData != null) {
			try {
				int associationId = mOneProgramManager.getProgramPlayData()
						.getAssociationID();
				int termid = termSubData.mID;
				DBAdapter dbAdapter = new DBAdapter(this);
				dbAdapter.deleteTerm(associationId, termid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void notifyUI(Message msg) {
		int msgid = msg.what;
		switch (msgid) {
		case UIHandlerEvent.SEEKTOCURTIME_UIHANDLEREVENT:
			setPlayedTime(mOneProgramManager.getProgramPlayData()
					.getSessionPlayedTime());
			ProgramPlayData playData = mOneProgramManager
					.getProgramPlayData();
			setSeekBar(playData.getSessionPlayedTime(),
					playData.getSessionTotalTime());
			break;
		case UIHandlerEvent.PLAYNEXT_UIHANDLEREVENT:
			updePlayInfo();
			updetaPlayStatus();
			break;
		case UIHandlerEvent.PLAYSTATUS_UIHANDLEREVENT:
			updetaPlayStatus();
			break;
		case UIHandlerEvent.REMOVETERM_UIHANDLEREVENT:
			int pos = msg.arg1;
			deleteOneTerm(pos);
			break;
		// A confirmed volume change: arg1 carries the new level, which is shown, stored in the
		// play data and saved to the database.
		case UIHandlerEvent.ADJUSTVOL_UIHANDLEREVENT:
			curVol = msg.arg1;
			tvVolSize.setText(String.format("VOL %d", curVol));
			int associationId = mOneProgramManager.getProgramPlayData()
					.getAssociationID();
			mOneProgramManager.getProgramPlayData().setSessionVol(curVol);
			DBAdapter dbAdapter = new DBAdapter(this);
			dbAdapter.updateSessionVol(associationId, curVol);

			break;
		case UIHandlerEvent.ADJUSTVOL_FAILED_UIHANDLEREVENT: {
			// A failed volume change puts the bar back to the last confirmed level, using the same
			// 56-to-100 scale as onCreate. An arg1 of 0 or -1 shows the message asking the user to
			// start a session; any other value shows the general failure message.
			int vol = curVol;
			int max = 56;
			int defvol = vol * 100 / max;
			mVolSeekBar.setProgress(defvol);
			int stopres = msg.arg1;
			Resources resources = this.getResources();
			if (0 == stopres || -1 == stopres) {
				String strErr = resources
						.getString(R.string.please_start_seesion_str);
				UIUtil.showToast(strErr, Toast.LENGTH_SHORT);
			} else {
				String strErr = resources
						.getString(R.string.adjvol_session_fail_str);
				UIUtil.showToast(strErr, Toast.LENGTH_SHORT);
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Serves the three pre-inflated pages. Each page is the view object itself, so
	 * isViewFromObject is a simple identity test, and pages are detached and reattached rather
	 * than rebuilt.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		private List<View> mListView;

		private MyPagerAdapter(List<View> listView) {
			mListView = listView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			try {
				((ViewGroup) container).removeView(mListView.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			int sizse = 0;
			try {
				sizse = mListView != null ? mListView.size() : 0;
				return sizse;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sizse;

		}

		@Override
		public Object instantiateItem(View container, int position) {
			try {
				((ViewGroup) container).addView(mListView.get(position), 0);
				return mListView.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
