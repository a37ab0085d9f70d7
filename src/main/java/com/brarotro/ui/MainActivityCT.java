/*
 * Hosts the main screen: a left menu panel and a SlidingView that shows one content fragment at a
 * time. Each fragment is chosen by the string tag stored on a menu view, and mMap maps that tag to
 * a fragment class. showFragment adds or reveals the tagged fragment, hides the previous one and
 * records it in mLastTag. Back presses, the menu key, the popup-menu callbacks and the scroll
 * listeners all use mLastTag to reach the current fragment. Exit and logout both go through
 * freeRs, then post to exitHandler either at once or after two seconds, and onDestroy tears down
 * the shared session singletons.
 */
package com.brarotro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.cn.lanvovia.SelectMusicFileDialog;
import com.cn.lanvovia.ac.AboutActivity;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.TermDataMana;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.iface.onProgressBarShowing;
import com.brarotro.iface.onSeekBarScrolling;
import com.brarotro.ipaircontrol.R;
import com.brarotro.popwindow.CourseTaskFunMenuPopupWindow;
import com.brarotro.popwindow.ProgramManFunMenuPopupWindow;
import com.brarotro.ui.customview.SlidingView;
import com.brarotro.ui.fragment.CTastFragment;
import com.brarotro.ui.fragment.ProgramManagerFragment;
import com.brarotro.ui.fragment.RealtimeFilePlayFragment;
import com.brarotro.ui.fragment.RealtimeStreamPlayFragment;
import com.brarotro.ui.fragment.ServiceManagerFragment;
import com.brarotro.ui.fragment.SoundcardCaptureFragment;
import com.brarotro.ui.fragment.TerminalStatusFragment;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.HashMap;

public class MainActivityCT extends FragmentActivity implements SlidingView.OnScroll, onSeekBarScrolling,
							                                    onProgressBarShowing,CourseTaskFunMenuPopupWindow.OpPopWindowMenuCallback,ProgramManFunMenuPopupWindow.OpPopWindowMenuCallback,IOpMainUICallback,ConfirmDlg.IUICallBack,ConfirmDlg.IUICallBackCancel{
	private View mMenuView;
	private HashMap<String, Class<? extends Fragment>> mMap;
	private String mLastTag = null;
	private SlidingView mSlidView;
	private int mWdith;
	private long mExitTime;
	/**
	 * Static, so it outlives this instance: onCreate sets it false and finish or onDestroy set it
	 * true again.
	 */
	public static boolean mExit = true; //是否退出程序
	ConfirmDlg mConfirmDlg;
	String tag = "MainActivityCT";
	/**
	 * Set and cleared by the stream fragment through the onProgressBarShowing callbacks; while it
	 * is true, back only hides that fragment's progress bar.
	 */
	boolean progressBarIsShowing = false;
	public MainActivityCT() {
	}
	
	/**
	 * Tracks the current fragment's on-screen left edge to detect when a slide ends. The first
	 * change after a stop stores the starting x in xpos. A move right ends when the edge reaches
	 * 5/6 of the screen width (900 on a 1080-px screen, the same limit onCreate sets), and a move
	 * left ends at 0.
	 */
	ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		
		@Override
		public void onScrollChanged() {
			try {
				Fragment fg = getSupportFragmentManager().findFragmentByTag(mLastTag);
				View v = fg.getView();
				int[] pos = new int[2];
				v.getLocationOnScreen(pos);
				if(xpos != pos[0]){
					if(bStarted == false){
						bStarted = true;
						xpos = pos[0];						
					}else{
						   if(pos[0] > xpos){
								 int aWidth = UIUtil.getScreenWidth();
								int span = aWidth*5/6;
								if(pos[0] == span){	
									bStarted = false;
									Log.d("sroll", "endpos:"+pos[0]);
								}
								  
						   }else if(pos[0] < xpos){

							   // Content is back at x 0, so the stream fragment gets this activity
							   // as its seek-bar and progress-bar callback. If its current item is
							   // above 0, a message posted with a 200 ms delay makes mHandler turn
							   // off touch on the slider.
							   if(pos[0]== 0){
								   bStarted = false;
									//左移结束
								   if(fg instanceof RealtimeStreamPlayFragment){
										RealtimeStreamPlayFragment fragStream = (RealtimeStreamPlayFragment)fg;
										fragStream.setOnSeekBarScrolling(MainActivityCT.this);
								   }
									if(fg instanceof RealtimeStreamPlayFragment){
										RealtimeStreamPlayFragment fragStream = (RealtimeStreamPlayFragment)fg;
										fragStream.setOnProgressBarShowing(MainActivityCT.this);
										if(fragStream.getCurrentItem() > 0){
											mHandler.sendMessageDelayed(new Message(), 200);
										}
									}
									Log.d("sroll", "endpos:"+pos[0]);	

							   }							   
						   }
					}	
				}				
			} catch (Exception e) {
				// Any failure, such as no fragment found for mLastTag yet, is only printed and
				// does not propagate out of the listener.
				e.printStackTrace();
			}
			

		}
	};
	/**
	 * Any message, whatever its what, disables touch on the slider; in this class only the scroll
	 * listener posts here.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mSlidView.setCanTuch(false);
		}
		
	};
	
	
	/**
	 * Shared with the scroll listener: xpos is the left edge where the tracked slide started, and
	 * bStarted tells whether a slide is being tracked.
	 */
	private int xpos = 0;
	private boolean bStarted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "MainActivityCT onCreate()...");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.layout_main_activity_ct);
		
		//fragments already present: go back to the logon screen
		
		try {
			FragmentManager fm = getSupportFragmentManager();
			// super.onCreate has already restored any fragments from saved state. In that case
			// this instance finishes and opens the logon screen with extra 1 instead of building
			// the UI over them.
			if(fm.getFragments() != null){
				if(fm.getFragments().size() > 0){
					finish();						
					bLogout = true;
					Intent intent = new Intent(this,LogAcitivityCT.class);
					intent.putExtra("ENTERNLOGONUITYPE_KEY", 1);
					startActivity(intent);
					return;
				}
			}
		} catch (Exception e) {
			// If the check itself throws, the activity only finishes and does not open the logon
			// screen.
			finish();
			return;
		}
		mExit = false;
		bLogout = false;
		LoadUserInfo();
		
		final Resources resources = getResources();
		// Keys are the tag strings that the menu views also carry; showFragment creates the mapped
		// class the first time its tag is shown.
		mMap = new HashMap<String, Class<? extends Fragment>>();
		mMap.put(resources.getString(R.string.tag_realtimefileplay_str),RealtimeFilePlayFragment.class);
		mMap.put(resources.getString(R.string.tag_soundcard_capture_str),SoundcardCaptureFragment.class);
		mMap.put(resources.getString(R.string.tag_realtimestreamplay_str),RealtimeStreamPlayFragment.class);
		mMap.put(resources.getString(R.string.tag_programmanager_str),ProgramManagerFragment.class);
		mMap.put(resources.getString(R.string.tag_ctast_str),CTastFragment.class);
		mMap.put(resources.getString(R.string.tag_terminalstatus_str),TerminalStatusFragment.class);
		mMap.put(resources.getString(R.string.tag_servicemanager_str),ServiceManagerFragment.class);


		mMenuView = findViewById(R.id.menu_container);
		mSlidView = (SlidingView) findViewById(R.id.frament_view_container);
		mSlidView.setOnScroll(this);
		// Menu width and both slide limits are 5/6 of the screen width, for example 900 px of
		// 1080.
		mWdith = getResources().getDisplayMetrics().widthPixels;
		mSlidView.setLimit(mWdith*5/6, mWdith*5/6);
		mSlidView.setId(R.id.frament_view_container);
		mMenuView.getLayoutParams().width = mWdith*5/6;			
		// The file-play menu entry's tag picks the first fragment before initShowLeft positions
		// the slider.
		showFragment(findViewById(R.id.realtimefileplay_id));
		mSlidView.initShowLeft();
		findViewById(R.id.logout_imagev).setOnClickListener(onClickListener);
		findViewById(R.id.ivExit).setOnClickListener(onClickListener);
		findViewById(R.id.ivAbout).setOnClickListener(onClickListener);		
		findViewById(R.id.llFileUpload).setOnClickListener(onClickListener);
		
		// Wake lock taken here is released in onDestroy.
		UIUtil.acquireWakeLock(this);
		
		//版本有效期测试时提示
		if(200 == LogonInfo.getInstance().getTypeCode())
			exitHandler.sendEmptyMessageDelayed(Handler_TestValidity, 1000);
		Log.d(tag, "MainActivityCT onCreate()...done");
	}
	

	
	@Override
	protected void onDestroy() {
		Log.d(tag, "MainActivityCT onDestroy()...done");
		// Releases the wake lock and destroys the shared data singletons before marking the app as
		// exited.
		UIUtil.releaseWakeLock();
		clearAll();
		mExit = true;
		super.onDestroy();
		Log.d(tag, "MainActivityCT onDestroy()...");
	}
	
	public void setCanTuch(boolean touch){
		mSlidView.setCanTuch(touch);
	}
	
	//从本地取得用户信息
	void LoadUserInfo(){
		LogonInfo logonInfo = LogonInfo.getInstance();
		
		// Preferences are read only when LogonInfo has no server IP yet. Missing keys fall back to
		// an empty IP and password, port 8000, user name admin and level 8000.
		if(logonInfo.getServerIp() == null){
			SharedPreferences share = getSharedPreferences("BRAROTROSharedPreferences",MODE_PRIVATE);		
			String ip = share.getString("SERVERIP_IConstant", "");
			int port = share.getInt("SERVERPORT_IConstant", 8000);
			String username = share.getString("USERNAME_IConstant", "admin");
			String pwd = share.getString("USERPASSWORD_IConstant", "");
			int userLevel = share.getInt("USERLEVEL_IConstant", 8000);
			
			logonInfo.setServerIp(ip);
			logonInfo.setServerPort(port);
			logonInfo.setUserLevel(userLevel);
			logonInfo.setUserName(username);
			logonInfo.setUserPassword(pwd);
		}
		
		TextView tv = (TextView)findViewById(R.id.tvUsername);
		tv.setText(logonInfo.getUserName());

		tv = (TextView) findViewById(R.id.tvLastLoginTimeValue);
		// The last-login label shows the current time from UIUtil, not a stored value.
		tv.setText(UIUtil.getCurTime3());
	}

	/**
	 * Click target of the menu entries. Views without a tag do nothing, and reselecting the
	 * current tag skips the transaction but still brings the content into view.
	 */
	public void showFragment(View view) {
		Object viewTag = view.getTag();
		if (viewTag != null) {
			String tag = String.valueOf(viewTag);
			if (TextUtils.isEmpty(mLastTag) || !tag.equals(mLastTag)) {
				 addFragment(tag, null);
			}
			mSlidView.showContent();
		}
	}
	
	public void addFragment(String tag,Bundle args){
		showFragment(tag, args,R.id.frament_view_container, true);
	}
	
	/**
	 * Finds the fragment by tag or creates it from mMap. For an unmapped tag, fragmentCls is null,
	 * the exception is printed and nothing is added. With isBack, the previous fragment is hidden
	 * rather than removed so it keeps its state, and mLastTag moves to the new tag.
	 * commitAllowingStateLoss lets this run even after state was saved.
	 */
	private void showFragment(String tag,Bundle args,int containerViewId,boolean isBack){
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		FragmentTransaction fts = fm.beginTransaction();
		if (fragment == null) {
			Class<? extends Fragment> fragmentCls = mMap.get(tag);
			try {
				fragment = fragmentCls.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (fragment != null) {
				fragment.setArguments(args);
				fts.add(containerViewId, fragment, tag);
			}
		}else{
			fts.show(fragment);
		}
		if (isBack) {
			if (!TextUtils.isEmpty(mLastTag)) {
				Fragment fgm = fm.findFragmentByTag(mLastTag);
				if (fgm != null && !mLastTag.equalsIgnoreCase(tag)) {
					fts.hide(fgm);
				}
			}
			mLastTag = tag;
		}
		fts.commitAllowingStateLoss();
	}
	

	@Override
	public void scrolling(int l, int t, int percent, boolean toLeft) {
		try {
			int m = l;
			if (l < 0) {
				m = mMenuView.getWidth() + l;
			} else {
				m = -(mSlidView.getWidth() - (l));
			}
			mMenuView.scrollTo(m, t);
			ViewTreeObserver VTO = mMenuView.getViewTreeObserver();
			// Removed first so that the listener is registered once, however many scroll calls.
			VTO.removeOnScrollChangedListener(mOnScrollChangedListener);
			VTO.addOnScrollChangedListener(mOnScrollChangedListener);
			if (!TextUtils.isEmpty(mLastTag)) {
				Fragment mF = getSupportFragmentManager().findFragmentByTag(
						mLastTag);
				if (mF != null && mF instanceof SlidingView.OnScroll) {
					((SlidingView.OnScroll) mF)
							.scrolling(m, t, percent, toLeft);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStateChange(int last, int cur) {
		// On a real state change, touch is re-enabled when the slider ends with its content not
		// shown, undoing a lock set by mHandler or StopScroll; the method returns 0 in every case.
		if(last!=cur){
			if(!mSlidView.isshowContent()){
				mSlidView.setCanTuch(true);
			}
		}
		return 0;
	}

	@Override
	public void initShowLeft(int last, int cur) {
		mMenuView.scrollTo(0, 0);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in order. An open stream progress bar is hidden first. Otherwise, if
		// showLeftMenu returns true, touch is re-enabled. A press within 2000 ms of the recorded
		// one exits, at once when freeRs returns true, else after a toast and a two-second delay.
		// A first press only shows a hint and records its time.
		if(progressBarIsShowing){
			FragmentManager fm = getSupportFragmentManager();
			Fragment mF = fm.findFragmentByTag(mLastTag);
			if(mF != null && mF instanceof RealtimeStreamPlayFragment){
				((RealtimeStreamPlayFragment)mF).hideProgressBar();
			}
			return;			
		}
		if(mSlidView.showLeftMenu()){
			mSlidView.setCanTuch(true);
		}else if ((System.currentTimeMillis() - mExitTime) < 2000) {
			boolean bFree = freeRs();
			Message msg = new Message();
			msg.what = Handler_ExitApp;
			if (bFree) {
				exitHandler.sendMessage(msg);
			} else {
				UIUtil.showToast(getString(R.string.exitapp_str), 2000);
				exitHandler.sendMessageDelayed(msg, 2000);
			}

		} else {
			UIUtil.showToast(getString(R.string.again_one_click), 2000);
			mExitTime = System.currentTimeMillis();
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the function popup for the course-task or program-manager fragment
		// when that fragment is current, passing this activity as the popup callback. The key
		// still reaches super.
		if ( KeyEvent.KEYCODE_MENU == keyCode  ){
			final Resources resources = getResources();
			String strCTastTag = resources.getString(R.string.tag_ctast_str);
			String strPMTag = resources.getString(R.string.tag_programmanager_str);
			
			if(mLastTag.equalsIgnoreCase(strCTastTag)){
				CourseTaskFunMenuPopupWindow popupWindow = new CourseTaskFunMenuPopupWindow(MainActivityCT.this, MainActivityCT.this);
				popupWindow.showAtLocation(findViewById(R.id.mainui_id));
	
			}else if(mLastTag.equalsIgnoreCase(strPMTag)){
				ProgramManFunMenuPopupWindow popupWindow = new ProgramManFunMenuPopupWindow(MainActivityCT.this, MainActivityCT.this);
				popupWindow.showAtLocation(findViewById(R.id.mainui_id));
	
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	boolean bLogout = false;
	/**
	 * Message codes handled by exitHandler.
	 */
	static final int Handler_ExitApp = 0x01; //退出处理
	static final int Handler_Logout = 0x02; //注销处理
	static final int Handler_TestValidity = 0x03; //版本测试提示框
	
	/**
	 * Shared by the logout, exit, about and file-upload views wired in onCreate. Exit and logout
	 * follow the same freeRs-then-post pattern as back and logout(), differing only in message
	 * code and toast text.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Message msg = new Message();
			boolean bFree = false;
			switch (v.getId()) {
			case R.id.ivAbout:
				Intent intentNew = new Intent(MainActivityCT.this, AboutActivity.class);
				startActivity(intentNew);
				break;
			case R.id.ivExit:			
				bFree = freeRs();
				msg.what = Handler_ExitApp;
				if (bFree) {
					exitHandler.sendMessage(msg);
				} else {
					UIUtil.showToast(getString(R.string.exitapp_str), 2000);
					exitHandler.sendMessageDelayed(msg, 2000);
				}
				break;
			case R.id.llFileUpload:
				//打开文件选择功能
				final View entryView = LayoutInflater.from(MainActivityCT.this).inflate(R.layout.layout_select_music_dialog,
																					      null);
				// The chooser dialog's two buttons start SelFileActivityCT or
				// LocalAudioFileActivity with FILESELECTTYPE_KEY 2, then dismiss the dialog.
				final SelectMusicFileDialog mSelDlg = new SelectMusicFileDialog(MainActivityCT.this, entryView, R.style.myDialogTheme);
				mSelDlg.show();
				Button btMedia = (Button) entryView.findViewById(R.id.bt_media);
				
				Button btFile = (Button) entryView.findViewById(R.id.bt_file);
				
				btFile.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intentSel = new Intent(MainActivityCT.this, SelFileActivityCT.class);
						intentSel.putExtra("FILESELECTTYPE_KEY", 2);
						startActivity(intentSel);
						mSelDlg.dismiss();
					}
				});
				


				btMedia.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Intent intentLocalFileSel = new Intent(MainActivityCT.this, LocalAudioFileActivity.class);
						intentLocalFileSel.putExtra("FILESELECTTYPE_KEY", 2);
						startActivity(intentLocalFileSel);
						mSelDlg.dismiss();
					}
				});
				
				break;
				
			case R.id.logout_imagev: 
				bFree = freeRs();
				msg.what = Handler_Logout;
				if (bFree) {
					exitHandler.sendMessage(msg);
				} else {
					UIUtil.showToast(getString(R.string.logouting_str), 2000);
					exitHandler.sendMessageDelayed(msg, 2000);
				}				
				break;

			default:
				break;
			}

		}
	};
	
	
	/**
	 * Runs exit, logout and the test-validity prompt on the main thread. Logout finishes this
	 * activity and opens the logon screen with the same extra as the restored-state path in
	 * onCreate.
	 */
	Handler exitHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case Handler_ExitApp:
				finish();
				break;
			case Handler_Logout:
				finish();
				bLogout = true;
				Intent intent = new Intent(MainActivityCT.this,LogAcitivityCT.class);
				intent.putExtra("ENTERNLOGONUITYPE_KEY", 1);
				startActivity(intent);
				break;	
			case Handler_TestValidity:
				// The day count appears only when getTermMaxCount is positive; otherwise the title
				// text doubles as the content. Cancelling the dialog reaches cancelOp.
				int days = LogonInfo.getInstance().getTermMaxCount();
				String msg_title = String.format(getResources().getString(R.string.version_test_tip_title));
				String msg_content = msg_title;
				if(days > 0)
					msg_content = String.format(getResources().getString(R.string.version_test_tip_message),days);
				
				mConfirmDlg = new ConfirmDlg(MainActivityCT.this, MainActivityCT.this);
				mConfirmDlg.setIUICallBackCancel(MainActivityCT.this);
				mConfirmDlg.setInfo(msg_content, -1);
				mConfirmDlg.show();
				break;
			}
		}
	};
	
	/**
	 * Sets mExit as soon as finish is requested, before onDestroy runs.
	 */
	@Override
	public void finish() {
		super.finish();
		mExit = true;
	}

	/**
	 * ANDs the clearAll results of every mapped fragment that exists and implements
	 * IFragmentCallBack. The loop does not stop at the first false, so each such fragment still
	 * gets its call. Fragments never added are skipped, so the result is true when none report
	 * false.
	 */
	boolean freeRs() {
		FragmentManager fm = getSupportFragmentManager();
		boolean bFree = true;
		for (String key : mMap.keySet()) {
			boolean _bFree = false;
			Fragment fr = fm.findFragmentByTag(key);
			if (fr instanceof IFragmentCallBack) {
				_bFree = ((IFragmentCallBack) fr).clearAll();
				if (bFree) {
					bFree = _bFree;
				}
			}
		}
		return bFree;
	}
	
	/**
	 * Implemented by fragments that must release work before exit. Returning false makes exit or
	 * logout wait two seconds after a toast.
	 */
	public static interface IFragmentCallBack {
		boolean clearAll();
	}

	/**
	 * Popup-menu callbacks act only when the current fragment has the matching type, so after a
	 * switch a stale popup does nothing.
	 */
	@Override
	public void newCourseTask() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment mF = fm.findFragmentByTag(mLastTag);
		if (mF != null && mF instanceof CTastFragment) {
			((CTastFragment) mF).newCourseTask();
		}
	}

	@Override
	public void refreshCourseTask() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment mF = fm.findFragmentByTag(mLastTag);
		if (mF != null && mF instanceof CTastFragment) {
			((CTastFragment) mF).refreshCourseTask();
		}
	}
	
	@Override
	public void newProgram() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment mF = fm.findFragmentByTag(mLastTag);
		if (mF != null && mF instanceof ProgramManagerFragment) {
			((ProgramManagerFragment) mF).newProgramForfunmen();
		}
	}

	@Override
	public void refreshProgram() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment mF = fm.findFragmentByTag(mLastTag);
		if (mF != null && mF instanceof ProgramManagerFragment) {
			((ProgramManagerFragment) mF).refreshProgramForfunmen();
		}
	}
	
	/**
	 * The destroys share one try, so an exception is swallowed and the destroys after the failing
	 * one are skipped.
	 */
	void clearAll(){
		try {
			ProgramDataMana.destroy();
			TermDataMana.destroy();
			GlobalOb.destroy();
			LogonInfo.destroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void deleteItem(int position) {

	}

	/**
	 * Cancel on the test-validity dialog closes the main screen.
	 */
	@Override
	public void cancelOp(int op) {
		finish();
	}

	/**
	 * Seek-bar callbacks from the stream fragment switch touch on the slider off and back on.
	 */
	@Override
	public void StopScroll() {
		mSlidView.setCanTuch(false);
		return;
	}
	@Override
	public void StartScroll() {
		mSlidView.setCanTuch(true);
		return;
	}
	
	@Override
	public void ShowProgress(int progressId) {
		// Both progress methods drive the single main_progress view, so only one progress can show
		// at a time.
		View progressView = findViewById(R.id.main_progress);
		progressView.setVisibility(View.VISIBLE);
		UIUtil.showProgress(progressView, progressId);
		return;
	}
	@Override
	public void HideProgress() {
		View progressView = findViewById(R.id.main_progress);
		progressView.setVisibility(View.GONE);
		UIUtil.hideProgress(progressView);
		return;
	}
	
	/**
	 * Public route to the same logout flow as the logout button.
	 */
	public void logout(){
		boolean bFree = freeRs();
		Message msg = new Message();
		msg.what = Handler_Logout;
		if (bFree) {
			exitHandler.sendMessage(msg);
		} else {
			UIUtil.showToast(getString(R.string.logouting_str), 2000);
			exitHandler.sendMessageDelayed(msg, 2000);
		}	
	}

	@Override
	public void showProgressBar() {
		progressBarIsShowing = true;
	}

	@Override
	public void hideProgressBar() {
		progressBarIsShowing = false;
	}

	@Override
	public boolean getProgressBarStatue() {
		return progressBarIsShowing;
	}
}
