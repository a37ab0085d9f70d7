/*
 * Runs the login screen: it restores the last user name, password, server address and
 * save-password choice from shared preferences, and a list of past users from a serialized
 * replaydata.bin file in the app directory. A collapsible server-settings panel slides below a
 * header tip, and its position is measured from on-screen rectangles only after layout. Logon
 * starts a ShortConnectingThread with this activity as callback; replies arrive through notifyUI
 * and are handled by dealServerData in two steps tracked by mcurStep: a logon command, then a
 * client-type command. On success the credentials are saved, the user is added to history and
 * MainActivityCT is started, and the history is written back to disk in onDestroy.
 */
package com.brarotro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.DataBaseInfo;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.User;
import com.brarotro.exchangedata.ILogonData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Passes itself to ShortConnectingThread as the callback; getSendData and getHandle expose
 * strSendData and mHandler, and notifyUI receives the connection results.
 */
public class LogAcitivityCT extends Activity implements ILogonData, ITcpCallback
{
	/**
	 * Read from the INSTALLED flag after the first layout; it is true only while that flag has
	 * never been written, which keeps the settings panel open on the very first launch.
	 */
	private boolean bInstalled = true;
	private LinearLayout llmoresettingView;
	private LinearLayout llHistoryUser;
	private RelativeLayout rlAccountInfo;
	private ImageView ivAccountClear,ivAccountMore;
	private View llIpHeadTip,rlLoginMain;
	private ImageView ivDirector;

	Handler mHandler;
	/**
	 * Protocol step: 0 while waiting for the logon reply, 10 after the client-type command; Logon
	 * resets it to 0 and dealServerData advances it.
	 */
	private int mcurStep = 0;
	/**
	 * Never reassigned in this class, so a successful step 0 always proceeds to step 10.
	 */
	private boolean bMustCheckType = true;
	/**
	 * Command returned by getSendData; it is replaced between protocol steps.
	 */
	String strSendData;

	// 历史记录用户
	private DataBaseInfo mDataBaseInfo;
	private List<User> userList;
	/**
	 * Slide duration in milliseconds for panel moves the user triggers; hideMoresettingView(0)
	 * snaps the panel without visible motion.
	 */
	private int mDuration = 150;
	// 是否隐藏更多设置
	private boolean bHideMore = false;
	private ImageView ivPasswordClear;
	private CheckBox chbSave;
	private View ivShadowTip;
	private View rlShadow;
	private EditText username_et_id;
	private EditText password_et_id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logon);

		// 仅限 ceopa 渠道使用
		String meta = UIUtil.getMetaDate(this);
		if ("ceopa".equals(meta)) {
			View ivLogo = findViewById(R.id.iv_logo);
			ivLogo.setBackgroundResource(R.drawable.ceopa);
			View tvLogo = findViewById(R.id.tv_logo);
			tvLogo.setVisibility(View.VISIBLE);
		}
		
		Intent nIntent = getIntent();
		if (nIntent != null)
		{
			nIntent.getIntExtra("ENTERNLOGONUITYPE_KEY", 0);
		}

		// The screen size stored in UIUtil is what the tap and logon handlers compare the panel
		// position against.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		UIUtil.setScreenWidthAndHeight(width, height);

		// 获取上一次登录的用户信息
		SharedPreferences sharedPreferences = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE);
		String userName = sharedPreferences.getString("USERNAME_IConstant", "admin");
		String userPassword = sharedPreferences.getString("USERPASSWORD_IConstant", "");
		String serverIp = sharedPreferences.getString("SERVERIP_IConstant", "10.0.0.1");
		boolean savePassword = sharedPreferences.getBoolean("SAVEPASS_IConstant", true);

		View loginView = findViewById(R.id.logon_id);
		loginView.setOnClickListener(mOnClickListener);

		llIpHeadTip = findViewById(R.id.llIpHeadTip);
		ivDirector = (ImageView) findViewById(R.id.ivDirector);
		// Waits for a layout with nonzero height because hideMoresettingView measures global
		// visible rectangles, which are empty before layout; the listener removes itself so the
		// body runs once.
		llIpHeadTip.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				if (llIpHeadTip.getHeight() > 0)
				{
					// view已经显示才调用
					try
					{
						llIpHeadTip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					SharedPreferences sharedPreferences = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE);
					bInstalled = sharedPreferences.getBoolean("INSTALLED_IConstant", true);

					// On every launch after the first the panel starts collapsed with a
					// zero-length animation; the flag is then written false, so only the first
					// launch shows it open.
					if (!bInstalled)
					{
							hideMoresettingView(0);
					}

					Editor editor = sharedPreferences.edit();
					editor.putBoolean("INSTALLED_IConstant", false);
					editor.commit();
				}
			}
		});

		ivAccountClear = (ImageView) findViewById(R.id.ivAccountClear);
		ivAccountMore = (ImageView) findViewById(R.id.ivAccountMore);
		ivPasswordClear = (ImageView) findViewById(R.id.ivPasswordClear);
		ivAccountClear.setOnClickListener(mOnClickListener);
		ivAccountMore.setOnClickListener(mOnClickListener);
		ivPasswordClear.setOnClickListener(mOnClickListener);

		username_et_id = (EditText) findViewById(R.id.username_et_id);
		username_et_id.setText(userName);
		password_et_id = (EditText) findViewById(R.id.password_et_id);
		password_et_id.setText(userPassword);
		
		chbSave = (CheckBox) findViewById(R.id.chbSave);
		chbSave.setChecked(savePassword);

		EditText etServerSite = (EditText) findViewById(R.id.etServerSite);
		etServerSite.setText(serverIp);

		mHandler = new HandleITcpCallback(this);

		rlLoginMain = findViewById(R.id.rlLoginMain);
		rlLoginMain.setOnClickListener(mOnClickListener);
		View button = findViewById(R.id.btnOk);
		button.setOnClickListener(mOnClickListener);

		llmoresettingView = (LinearLayout) findViewById(R.id.llmoresettingView);
		llHistoryUser = (LinearLayout) findViewById(R.id.llHistoryUser);
		
		username_et_id.setOnFocusChangeListener(mOnFocusChangeListener);
		password_et_id.setOnFocusChangeListener(mOnFocusChangeListener);
		
		// The hasFocus check keeps the clear icon hidden when text is set into an unfocused field,
		// such as by picking a history row; the focus listener shows it when focus arrives.
		username_et_id.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(username_et_id.hasFocus()){
					if(s.length() > 0){
						if(View.INVISIBLE == ivAccountClear.getVisibility()){
							ivAccountClear.setVisibility(View.VISIBLE);
						}
					}else{
						if(ivAccountClear.getVisibility() == View.VISIBLE){
							ivAccountClear.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
		
		password_et_id.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(password_et_id.hasFocus()){
					if(s.length() > 0){
						if(View.INVISIBLE == ivPasswordClear.getVisibility()){
							ivPasswordClear.setVisibility(View.VISIBLE);
						}
					}else{
						if(ivPasswordClear.getVisibility() == View.VISIBLE){
							ivPasswordClear.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});

		// Directory creation failures are only logged; a missing or unreadable history file leaves
		// mDataBaseInfo null, and it is then replaced by an empty DataBaseInfo below.
		String currentPath = UIUtil.getAppDir(this);
		File dirFile = new File(currentPath);
		if (!dirFile.exists())
		{
			try
			{
				dirFile.mkdirs();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			File dataFile = new File(currentPath, "replaydata.bin");
			if (dataFile.exists())
			{
				mDataBaseInfo = (DataBaseInfo) UIUtil.file2Object(new FileInputStream(dataFile));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (mDataBaseInfo == null)
		{
			mDataBaseInfo = new DataBaseInfo();
		}
		userList = mDataBaseInfo.getUserList();
		// rlAccountInfo is looked up only when history exists, and it anchors the dropdown opened
		// by ivAccountMore, which is visible only in this branch.
		if (userList != null && userList.size() > 0)
		{
			ivAccountMore.setVisibility(View.VISIBLE);
			
			rlAccountInfo = (RelativeLayout) findViewById(R.id.rlAccountInfo);
		}
		else
		{
			// Without history the more button is gone and the clear icon is aligned to the
			// parent's right edge to take its place.
			ivAccountMore.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)ivAccountClear.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		}
		
		ivShadowTip = findViewById(R.id.ivShadowTip);
		rlShadow = findViewById(R.id.rlShadow);
		rlShadow.setOnClickListener(mOnClickListener);
		
		// Once the panel has a height, the shadow tip's bottom margin is set to it so the tip sits
		// just above the panel; this also runs once.
		llmoresettingView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				final int bottomMargin = llmoresettingView.getHeight();
				if (bottomMargin > 0)
				{
					// view已经显示才调用
					try
					{
						llmoresettingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivShadowTip.getLayoutParams();
					params.bottomMargin = bottomMargin;
				}
			}
		});
		// The shadow overlay keeps showing until the user taps it, which writes this flag false.
		boolean bFirstStartUp = sharedPreferences.getBoolean("FirstStartUp_Iconstant", true);
		if(!bFirstStartUp){
			rlShadow.setVisibility(View.GONE);
		}else{
			rlShadow.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Writes the history, including removals and additions made during this session, back
			// to the same replaydata.bin that onCreate reads; stopThread then ends any connection
			// still running.
			String currentPath = UIUtil.getAppDir(this);
			UIUtil.object2File(mDataBaseInfo, new FileOutputStream(new File(currentPath + "/replaydata.bin")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		stopThread();
	}

	@Override
	public void onBackPressed()
	{
		// While a connection thread exists, Back cancels the logon and closes the progress dialog
		// instead of leaving; stopThread nulls the field, so a second Back exits.
		if (mShortConnectingThread != null)
		{
			stopThread();
			UIUtil.hideProgress(this);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Slides the panel down by moreHeight, the gap between the bottom of llIpHeadTip and the
	 * bottom of the panel; for example, bottoms at 1500 and 1800 move it 300 px down.
	 */
	private void hideMoresettingView(int time)
	{
		Rect outAnchor = new Rect();
		llIpHeadTip.getGlobalVisibleRect(outAnchor);

		final Rect outConver = new Rect();
		llmoresettingView.getGlobalVisibleRect(outConver);
		final int moreHeight = outConver.bottom - outAnchor.bottom;
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, moreHeight);
		translateAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// setFillAfter only keeps the drawn image in its end position; clearing the
				// animation and calling layout at top plus moreHeight moves the real bounds there
				// too, so touches land where the panel appears.
				int left = llmoresettingView.getLeft();
				int top = llmoresettingView.getTop() + moreHeight;
				int width = llmoresettingView.getWidth();
				int height = llmoresettingView.getHeight();
				// 清除线性布局动画
				llmoresettingView.clearAnimation();
				// 在动画结束后的位置重绘线性布局
				llmoresettingView.layout(left, top, left + width, top + height);
			}
		});
		translateAnimation.setDuration(time);
		translateAnimation.setFillAfter(true);
		llmoresettingView.startAnimation(translateAnimation);
		bHideMore = true;
		setDirctorIcon();
	}

	/**
	 * Reverse of hideMoresettingView: it starts offset by moreHeight, ends at the current layout
	 * position and then shifts the bounds up by moreHeight; it always uses mDuration.
	 */
	private void showMoresettingView()
	{
		Rect outAnchor = new Rect();
		llIpHeadTip.getGlobalVisibleRect(outAnchor);

		final Rect outConver =  new Rect();
		llmoresettingView.getGlobalVisibleRect(outConver);
		final int moreHeight = outConver.bottom - outAnchor.bottom;
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, moreHeight, 0);
		translateAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				int left = llmoresettingView.getLeft();
				int top = llmoresettingView.getTop() - moreHeight;
				int width = llmoresettingView.getWidth();
				int height = llmoresettingView.getHeight();
				// 清除线性布局动画
				llmoresettingView.clearAnimation();
				// 在动画结束后的位置重绘线性布局
				llmoresettingView.layout(left, top, left + width, top + height);
			}
		});
		translateAnimation.setDuration(mDuration);
		translateAnimation.setFillAfter(true);
		llmoresettingView.startAnimation(translateAnimation);
		bHideMore = false;
		setDirctorIcon();
	}

	/**
	 * When collapsed, icon_up_arrow is shown as it is; when expanded, the same resource is
	 * decoded, scaled to 100 x 200 px and rotated by -180 degrees so it points the other way.
	 */
	private void setDirctorIcon()
	{
		if (bHideMore)
		{
			ivDirector.setBackgroundResource(R.drawable.icon_up_arrow);
		}
		else
		{
			Bitmap bMap = BitmapFactory
					.decodeResource(getResources(), R.drawable.icon_up_arrow);
			bMap = Bitmap.createScaledBitmap(bMap, 100, 200, true);
			Matrix matrix = new Matrix();
			int bitmapWidth = bMap.getWidth();
			int bitmapHeight = bMap.getHeight();
			matrix.setRotate(-180);// 旋转
			Bitmap dstbmp = Bitmap.createBitmap(bMap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			BitmapDrawable bd = new BitmapDrawable(getResources(), dstbmp);
			ivDirector.setBackgroundDrawable(bd);
		}
	}

	/**
	 * Each field's clear icon is visible only while that field has focus and holds text; losing
	 * focus always hides it.
	 */
	OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			int nID = v.getId();
			switch(nID)
			{
			case R.id.password_et_id:
				if(hasFocus){
					if(TextUtils.isEmpty(password_et_id.getEditableText().toString())){
						ivPasswordClear.setVisibility(View.INVISIBLE);
					}else{
						ivPasswordClear.setVisibility(View.VISIBLE);
					}
				}else{
					ivPasswordClear.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.username_et_id:
				if(hasFocus){
					if(TextUtils.isEmpty(username_et_id.getEditableText().toString())){
						ivAccountClear.setVisibility(View.INVISIBLE);
					}else{
						ivAccountClear.setVisibility(View.VISIBLE);
					}
				}else{
					ivAccountClear.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	};

	OnClickListener mOnClickListener = new OnClickListener()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ivAccountClear:
				username_et_id.getEditableText().clear();
				ivAccountClear.setVisibility(View.INVISIBLE);
				break;
			case R.id.ivPasswordClear:
				password_et_id.getEditableText().clear();
				ivPasswordClear.setVisibility(View.INVISIBLE);
				break;
			case R.id.ivAccountMore:
				// Opening rebuilds every row, so the index tags always match the current userList.
				if (llHistoryUser.getVisibility() != View.VISIBLE)
				{
					llHistoryUser.removeAllViews();
					// 历史用户列表显示在账号输入框下方
					View loginFrame = findViewById(R.id.rlLoginMain);
					Rect mainRect = new Rect();
					loginFrame.getWindowVisibleDisplayFrame(mainRect);
		
					Rect rect = new Rect();
					rlAccountInfo.getGlobalVisibleRect(rect);
		
					android.widget.RelativeLayout.LayoutParams lpUsers = (android.widget.RelativeLayout.LayoutParams) llHistoryUser
							.getLayoutParams();
					// Turns the account box's screen bottom into window coordinates by subtracting
					// the visible frame's top, e.g. bottom 600 and frame top 72 give 528, which
					// places the list right under the box.
					lpUsers.topMargin = rect.bottom - mainRect.top;
					lpUsers.leftMargin = rect.left;
					lpUsers.width = rect.width();
					llHistoryUser.setLayoutParams(lpUsers);
					llHistoryUser.setVisibility(View.VISIBLE);
					ivAccountMore.setImageResource(R.drawable.logon_more_up_bt_bg);
					int size = userList.size();
					for (int i = 0; i < size; i++)
					{
						User user = userList.get(i);
						View itemView = LayoutInflater.from(LogAcitivityCT.this).inflate(
								R.layout.layout_item_history_user, null);
						TextView tvHistoryUser = (TextView) itemView.findViewById(R.id.tvHistoryUser);
						Resources resource = getResources();
						String adminUser = resource.getString(R.string.admin_user);
						String normalUser = resource.getString(R.string.normal_user);
						// User types 0 and 10 get the admin label and any other type the normal
						// one; the row reads name(label).
						String strAdmin = (user.mUserType == 0 || 10 == user.mUserType) ? adminUser : normalUser;
						tvHistoryUser.setText(String.format("%s(%s)", user.strUserName, strAdmin));
						int height = (int) getResources().getDimension(R.dimen.logon_input_height);
						// 最后一项多加一点高度
						LinearLayout.LayoutParams lParams;
						// The last row is made 2 px taller than the logon_input_height dimension.
						if (i + 1 >= size)
						{
							lParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, height + 2);
						}
						else
						{
							lParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, height);
						}
						llHistoryUser.addView(itemView, lParams);
						ImageView ivHistoryClear = (ImageView) itemView.findViewById(R.id.ivHistoryClear);
						// The row and its clear icon both carry the row index as a tag and share
						// this listener, which tells them apart by view id.
						ivHistoryClear.setTag(i);
						ivHistoryClear.setOnClickListener(mOnClickListener);
						itemView.setTag(i);
						itemView.setOnClickListener(mOnClickListener);
		
					}
				} else {
					llHistoryUser.setVisibility(View.GONE);
					ivAccountMore.setImageResource(R.drawable.logon_more_bt_bg);
				}
				break;
			case R.id.ivHistoryClear:
				// Hiding the list forces a rebuild on the next open, so the row tags shifted by
				// this removal are never reused. When the list becomes empty, the more button goes
				// and the clear icon moves to the right edge, as in onCreate.
				llHistoryUser.setVisibility(View.GONE);
				ivAccountMore.setImageResource(R.drawable.logon_more_bt_bg);
				int position = Integer.parseInt(v.getTag().toString());
				userList.remove(position);
				if(userList.size() <= 0){
					ivAccountMore.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)ivAccountClear.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				}
				break;
			case R.id.rlHistoryUser:
				llHistoryUser.setVisibility(View.GONE);
				ivAccountMore.setImageResource(R.drawable.logon_more_bt_bg);
		
				// Recovers the name by cutting the label at its last "(", so "ab(c)(admin)" gives
				// "ab(c)"; the password is taken from userList at the row's tag index.
				TextView tvHistoryUser = (TextView) v.findViewById(R.id.tvHistoryUser);
				String strHistoryUser = tvHistoryUser.getText().toString();
				if (!TextUtils.isEmpty(strHistoryUser))
				{
					int findIdx = strHistoryUser.lastIndexOf("(");
					if (-1 != findIdx)
					{
						strHistoryUser = strHistoryUser.substring(0, findIdx);
					}
					username_et_id.setText(strHistoryUser);
				}
		
				int tag = Integer.parseInt(v.getTag().toString());
				User user = userList.get(tag);
				password_et_id.setText(user.strUserPassword);
				break;
			case R.id.btnOk:
				// Saves the server address only if it passes validation, but collapses the panel
				// either way.
				EditText etServerSite = (EditText) findViewById(R.id.etServerSite);
				UIUtil.HideSoftInput(LogAcitivityCT.this, etServerSite);
				// 按钮统一气泡隐藏
				savaConfig();
				hideMoresettingView(mDuration);
				break;
			case R.id.logon_id:
				// 连接服务器登陆
				Logon();
				break;
			case R.id.rlLoginMain:
				// The history list is closed or the panel toggled only when HideSoftInput returns
				// false.
				if(!UIUtil.HideSoftInput(LogAcitivityCT.this, findViewById(R.id.etServerSite))){
					if (llHistoryUser.getVisibility() == View.VISIBLE)
					{
						llHistoryUser.setVisibility(View.GONE);
						ivAccountMore.setImageResource(R.drawable.logon_more_bt_bg);
					} else {
						Rect outRect = new Rect();
						llIpHeadTip.getGlobalVisibleRect(outRect);
	
						int screenHeight = UIUtil.getScreenHeight();
						// The panel counts as collapsed when llIpHeadTip ends within 10 px of the
						// screen bottom or beyond it; e.g. screen 1920 and tip bottom 1915 give
						// 1925 > 1920, so the panel is shown, and otherwise it is hidden.
						if (outRect.bottom + 10 > screenHeight)
						{
							bHideMore = true;
						}
						else
						{
							bHideMore = false;
						}
						if (bHideMore)
						{
							showMoresettingView();
						}
						else
						{
							hideMoresettingView(mDuration);
						}
					}
				}
				break;
			case R.id.rlShadow:
				Editor editor = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE).edit();
				editor.putBoolean("FirstStartUp_Iconstant", false);
				editor.commit();
				rlShadow.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * The field text is stored only when UIUtil.isIpAddress accepts it; otherwise a toast appears
	 * and the stored address stays as it was.
	 */
	void savaConfig()
	{
		EditText etServerSite = (EditText) findViewById(R.id.etServerSite);
		String serverSite = etServerSite.getEditableText().toString();
		Resources rec = getResources();
		if (!UIUtil.isIpAddress(serverSite))
		{
			String strTip = rec.getString(R.string.serveriperr_str);
			UIUtil.showToast(strTip, Toast.LENGTH_SHORT);
			return;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("SERVERIP_IConstant", serverSite);
		editor.commit();
	}

	ShortConnectingThread mShortConnectingThread = null;

	/**
	 * Reads the server address from preferences, not from the field, so an edited address is used
	 * only after btnOk has saved it; the port comes from the same file with a default of 8000.
	 */
	public void Logon()
	{
		UIUtil.HideSoftInput(LogAcitivityCT.this, findViewById(R.id.etServerSite));
		mcurStep = 0;
		Resources rec = getResources();

		EditText etUserName = (EditText) findViewById(R.id.username_et_id);
		String userName = etUserName.getEditableText().toString();
		EditText etUserPassword = (EditText) findViewById(R.id.password_et_id);
		String userPassWord = etUserPassword.getEditableText().toString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPassWord))
		{
			String strTip = rec.getString(R.string.userinfoinputerr_str);
			UIUtil.showToast(strTip, Toast.LENGTH_SHORT);
			return;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE);
		String tempServerIp = sharedPreferences.getString("SERVERIP_IConstant", "");
		int tempPort = sharedPreferences.getInt("SERVERPORT_IConstant", 8000);

		if (!UIUtil.isIpAddress(tempServerIp))
		{
			String strTip = rec.getString(R.string.serveriperr_str);
			UIUtil.showToast(strTip, Toast.LENGTH_SHORT);
			return;
		}

		// For example, user admin and password 1234 give "logon 0\tadmin\t1234".
		strSendData = "logon 0\t" + userName + "\t" + userPassWord;

		if (mShortConnectingThread != null)
		{
			// 结束旧的连接任务
			mShortConnectingThread.stopThread();
		}
		// The new thread gets this activity as its callback; the field now refers to it, which
		// onBackPressed and stopThread use to cancel it.
		mShortConnectingThread = new ShortConnectingThread(tempServerIp, tempPort, LogAcitivityCT.this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();

		UIUtil.showProgress(this, R.string.logoning_tip_progress_str);
		Rect loginRect = new Rect();
		llIpHeadTip.getGlobalVisibleRect(loginRect);

		int screenHeight = UIUtil.getScreenHeight();
		// Same 10 px test as the rlLoginMain tap; a collapsed panel is opened during logon and an
		// open one is left as it is.
		if (loginRect.bottom + 10 > screenHeight)
		{
			bHideMore = true;
		}
		else
		{
			bHideMore = false;
		}
		if (bHideMore)
		{
			showMoresettingView();
		}

		// Fills the shared LogonInfo singleton with the credentials and endpoint used for this
		// attempt.
		LogonInfo lInfo = LogonInfo.getInstance();
		lInfo.setUserName(userName);
		lInfo.setUserPassword(userPassWord);
		lInfo.setServerIp(tempServerIp);
		lInfo.setServerPort(tempPort);
	}

	@Override
	public String getSendData()
	{
		return strSendData;
	}

	@Override
	public Handler getHandle()
	{
		return mHandler;
	}

	@Override
	public void notifyUI(Message msg)
	{
		Resources rec = getResources();
		// A what of -1 is treated as a connection failure: the thread is stopped and a toast
		// shown; 1 carries a reply string in msg.obj for dealServerData; other values are ignored.
		switch (msg.what)
		{
		case -1:
			stopThread();
			UIUtil.hideProgress(LogAcitivityCT.this);
			String strTip = rec.getString(R.string.connectserverfail_str);
			UIUtil.showToast(strTip, Toast.LENGTH_SHORT);
			break;
		case 1:
			String strObj = (String) msg.obj;
			dealServerData(strObj);
			break;
		}
	}

	void dealServerData(String strObj)
	{
		boolean bIsSuccess = false;
		// The status code is the text before the first space, and "000" means success; a null or
		// empty reply, or one without a space, gives an empty code and counts as failure.
		switch (mcurStep)
		{
		case 0: // 获取用户级别
			String typeCode;
			if (TextUtils.isEmpty(strObj))
			{
				typeCode = "";
			}
			else
			{
				int nIdx = strObj.indexOf(" ");
				typeCode = -1 == nIdx ? "" : strObj.substring(0, nIdx);
			}
			if (typeCode.compareTo("000") == 0)
			{
				bIsSuccess = true;
				// Since the code is "000" only when the first space is at index 3, the level is
				// the text after those four characters minus the final character, e.g. "000 2X"
				// gives 2; negative levels are not stored.
				String value = strObj.substring(4, strObj.length() - 1).trim();
				if (!TextUtils.isEmpty(value))
				{
					int userLevel = Integer.parseInt(value);
					if (userLevel >= 0)
					{
						LogonInfo.getInstance().setUserLevel(userLevel);
					}
				}
			}
			if (bIsSuccess)
			{
				if (!bMustCheckType)
				{
					stopThread();
					saveUserInfo();
					gotoMain();
					finish();
				}
				else
				{
					// strSendData is switched to the client-type command before enableContinue, so
					// getSendData already returns it once the thread continues.
					mcurStep = 10;
					strSendData = "clienttype 1";
					mShortConnectingThread.enableContinue();
				}
			}
			else
			{
				stopThread();
				UIUtil.hideProgress(LogAcitivityCT.this);
				String strTip = getResources().getString(R.string.validatefail_str);
				UIUtil.showToast(strTip, Toast.LENGTH_SHORT);
			}
			break;
		case 10:
			bIsSuccess = false;
			if (TextUtils.isEmpty(strObj))
			{
				typeCode = "";
			}
			else
			{
				int nIdx = strObj.indexOf(" ");
				typeCode = -1 == nIdx ? "" : strObj.substring(0, nIdx);
			}
			// Step 10 accepts "000", or "200" followed by a count; e.g. "200 16" sets type code
			// 200 and a maximum terminal count of 16, and an unparsable count is only logged. Any
			// other code shows the not-registered message.
			if (typeCode.compareTo("000") == 0)
			{
				bIsSuccess = true;
			}
			else if (typeCode.compareTo("200") == 0)
			{
				bIsSuccess = true;
				LogonInfo linfo = LogonInfo.getInstance();
				linfo.setTypeCode(200);
				String value = strObj.substring(4).trim();
				if (!TextUtils.isEmpty(value))
				{
					try
					{
						int tmpCount = Integer.parseInt(value);
						if (tmpCount >= 0)
						{
							linfo.setTermMaxCount(tmpCount);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// The thread is stopped whatever the result; on success the login is saved and
			// MainActivityCT replaces this screen.
			stopThread();
			if (bIsSuccess)
			{
				saveUserInfo();
				gotoMain();
				finish();
			}
			else
			{
				UIUtil.hideProgress(this);
				String strTips = getResources().getString(R.string.noregisterfail_str);
				UIUtil.showToast(strTips, Toast.LENGTH_LONG);
			}
			break;
		}
	}

	void stopThread()
	{
		// Nulling the field marks the activity as idle, which onBackPressed checks.
		if (mShortConnectingThread != null)
		{
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}

	void saveUserInfo()
	{
		// Stores the name every time and the password only when chbSave is checked, else an empty
		// string, together with the level from LogonInfo. A history entry is added only when
		// mDataBaseInfo.Exist returns false for these values, and it reaches disk in onDestroy.
		EditText etUName = (EditText) findViewById(R.id.username_et_id);
		String userName = etUName.getEditableText().toString();
		EditText etUPwd = (EditText) findViewById(R.id.password_et_id);
		String userPassWord = etUPwd.getEditableText().toString();

		SharedPreferences sharedPreferences = getSharedPreferences("BRAROTROSharedPreferences", MODE_PRIVATE);
		int userLevel = LogonInfo.getInstance().getUserLevel();
		Editor editor = sharedPreferences.edit();
		editor.putString("USERNAME_IConstant", userName);
		if (chbSave.isChecked())
		{
			editor.putString("USERPASSWORD_IConstant", userPassWord);
		}
		else
		{
			editor.putString("USERPASSWORD_IConstant", "");
		}
		editor.putInt("USERLEVEL_IConstant", userLevel);
		editor.putBoolean("SAVEPASS_IConstant", chbSave.isChecked());
		editor.commit();

		if (!mDataBaseInfo.Exist(userName, userPassWord, userLevel, chbSave.isChecked()))
		{
			User user = new User();
			user.strUserName = userName;
			if (chbSave.isChecked())
			{
				user.strUserPassword = userPassWord;
			}
			else
			{
				user.strUserPassword = "";
			}
			user.mUserType = userLevel;
			mDataBaseInfo.addUser(user);
		}
	}

	void gotoMain()
	{
		Intent nIntent = new Intent(this, MainActivityCT.class);
		startActivity(nIntent);
	}

}
