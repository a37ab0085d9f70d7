/*
 * Provides the screen for creating or editing a course task: it gathers the task name, the
 * selected terminals and programs, the time settings and the playback control options, then
 * returns them all to the caller. Terminals, programs, control options and time settings are each
 * chosen in a child activity started with request codes 1, 0, 2 and 3, and onActivityResult merges
 * each result into this activity's fields. In edit mode the task manager is taken from GlobalOb,
 * its data fills the screen, and program names and durations may be refreshed later through
 * getprograminfoFinish. The confirm button checks every input, packs the play mode bits and sends
 * everything back through setResult, with the program list passed through GlobalOb's shared list
 * rather than the Intent.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SelectedProgramItemAdapter;
import com.brarotro.Adapter.SelectedtermAdapter;
import com.brarotro.data.CourseTaskData;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneCourseTaskManager;
import com.brarotro.ui.fragment.RealtimeFilePlayFragment;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * Registered as the callback for the task manager and for both list adapters, so list row
 * deletions arrive in deleteTerm and deleteProgram.
 */
public class NewCourseTaskActivityCT extends Activity
		implements OneCourseTaskManager.UICallBackCourseTaskManager ,SelectedtermAdapter.OpPopWindowMenuCallback,
		SelectedProgramItemAdapter.OpPopWindowMenuCallback{
	
	SelectedtermAdapter mSelectedtermAdapter;//终端列表对象
	/**
	 * Holds positions in TermDataMana, not terminal IDs; these are converted to IDs when the
	 * terminal picker is started and converted back when its result arrives.
	 */
	ArrayList<Integer> mSeltermArray  = new ArrayList<Integer>();//选中的终端数组
	
	SelectedProgramItemAdapter mSelectedProgramAdapter;//节目列表对象
	ArrayList<ProgramTreeBranch> mSelProgramArray = new ArrayList<ProgramTreeBranch>();//选中的节目数组
	
	ListView  listView_termlist;//显示选中终端的列表对象
	ListView  listView_program; //显示选中节目的列表对象
	
	/**
	 * Bit 2 (value 4) is kept in step with mDuration_UI by setTimeAttri; the other bits come from
	 * the time settings screen or the edited task.
	 */
	int mMask_UI = 0;//掩码
	int mType_UI = 4;//类型
	
	int mDuration_UI = 0;//时长
	String strStartTime_UI = null;//开始时间
	String strEndTime_UI  = null;//结束时间

	/**
	 * Bit 0 marks random play, bit 8 power on before play, bit 16 power control only, and bit 24
	 * freeze; the default 0x100 means only power on before play is set.
	 */
	int mPlayMode_UI  = 0X100;//播放模式
	
	int mPlayVol_UI = 0;//播放音量
	int mRepeattNum_UI = 1;//循环次数
	
	int mJobdata_UI = 0;//自定义周期
	
	EditText termVol_EditTxt;//音量编辑框对象
	EditText RepeatNum_EditTxt;//循环次数编辑框对象
	
	/**
	 * Read from the ENTERNTYPE_COURSETASK_KEY extra; 1 loads an existing task, and any other value
	 * starts a blank one.
	 */
	int mEnternType = 0;//0新建 1 编辑
	
	OneCourseTaskManager mOneCourseTaskManager = null;

	/**
	 * Running total of the selected programs' durations; mDuration_UI falls back to it whenever no
	 * explicit duration has been set.
	 */
	int mDuration = 0;
	
	/*请求码
	 * 0添加节目
	 * 1添加播出终端
	 * 2控制选项
	 * 3时间设置,*/

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_new_coursetask);

		Intent it = getIntent();
		if(it != null)
		{
			mEnternType = it.getIntExtra("ENTERNTYPE_COURSETASK_KEY", 0);
		}

		// initUi must run before InitUIData, because InitUIData writes into the adapters and edit
		// boxes that initUi creates.
		initUi();
		if(1 == mEnternType )
		{
			mOneCourseTaskManager = GlobalOb.getInstance().getCourseTaskManager();
			// The global slot is cleared once the manager is taken, so this screen becomes the
			// only holder of it.
			GlobalOb.getInstance().setCourseTaskManager(null);
			InitUIData();

			// Program names and durations may not be loaded yet; the request completes in
			// getprograminfoFinish, which hides this progress dialog.
			if(false == mOneCourseTaskManager.getHaveProgramInfoFlag())
			{
				mOneCourseTaskManager.setUICall(this);
				mOneCourseTaskManager.getProgramInfo();

				UIUtil.showProgress(this,R.string.getprogram_tip_progress_str);
			}
		}
	}

	/**
	 * Wires every button to the shared onClickListener, shows the current time as the default
	 * start time, and attaches empty adapters to both lists.
	 */
	void initUi()
	{
		//默认开始时间为当前时间
		strStartTime_UI = UIUtil.getCurTime2();
		
		{//节目操作区域
			//添加节目按钮
			findViewById(R.id.add_program_file_coursetask_id).setOnClickListener(onClickListener);
			findViewById(R.id.add_local_file_coursetask_id).setOnClickListener(onClickListener);
			
			//添加播出终端
			findViewById(R.id.add_term_coursetask_id).setOnClickListener(onClickListener);
			
			//控制设置
			findViewById(R.id.control_set_coursetask_id).setOnClickListener(onClickListener);
						
			//时间设置
			findViewById(R.id.time_set_coursetask_id).setOnClickListener(onClickListener);
			
			//返回按钮
			findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);

			((CheckBox)findViewById(R.id.cbTermVolSel)).setOnCheckedChangeListener(nCheckedChangeListener);
		}
	
		{//标题操作区域
				//标题
				((TextView)findViewById(R.id.title_txtv_context)).setText(R.string.new_str);
				//时间属性
				((TextView)findViewById(R.id.time_attri_tv)).setText(strStartTime_UI);
				
				//确定按钮
				View vv = findViewById(R.id.title_right_bt_id);
				vv.setVisibility(View.VISIBLE);
				vv.setOnClickListener(onClickListener);
				
				((TextView)findViewById(R.id.title_right_bt_txtview_id)).setText(R.string.confirm_str);	
		}

		//终端列表
		listView_program  = (ListView) findViewById(R.id.list_program_coursetask_id);
		listView_termlist = (ListView) findViewById(R.id.list_termlist_coursetask_id);

		mSelectedtermAdapter = new SelectedtermAdapter(this,this);
		listView_termlist.setAdapter(mSelectedtermAdapter);



		//节目列表
		mSelectedProgramAdapter = new SelectedProgramItemAdapter(this,this);
		listView_program.setAdapter(mSelectedProgramAdapter);

		initControlUi();
	}

	void initControlUi()
	{
		findViewById(R.id.rmvol_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
		findViewById(R.id.addvol_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
		
		findViewById(R.id.rm_repeattimes_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
		findViewById(R.id.add_repeattimes_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
		
		
		termVol_EditTxt = (EditText)findViewById(R.id.vol_controloptioncoursetask_edittxt_id);
		RepeatNum_EditTxt =  (EditText)findViewById(R.id.repeattimes_controloptioncoursetask_edittxt_id);
		
		// The volume defaults to 40 and the repeat count to 1 until InitControlUIData overwrites
		// them in edit mode.
		termVol_EditTxt.setText("40");
		RepeatNum_EditTxt.setText("1");

		//默认勾选循环开关机
		((CheckBox)findViewById(R.id.preopenpower_controloptioncoursetask_id)).setChecked(true);

		termVol_EditTxt.addTextChangedListener(new TextWatcher(){//编辑框文本改变监听器

			public void afterTextChanged(Editable s) 
			{}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				String strVol = s.length() > 0 ? s.toString():null;

				if(TextUtils.isEmpty(strVol))
				{
					return;
				}

				// Rejects any entry above 56 by keeping a single digit: for example, with "5"
				// entered and "7" typed at position 1 the text becomes "57", start is 1, so index
				// 0 keeps "5".
				if(Integer.parseInt(strVol) > 56)
				{

					// When the new digit went in at position 0 instead, index 1 keeps the digit
					// that was already there, so the old value survives in both cases.
					int index = 1 == start ? 0: 1;
					String strKept = strVol.substring(index,index+1);
					termVol_EditTxt.setText(strKept);
					termVol_EditTxt.setSelection(start);

					String strtip = String.format("输入超过最大音量值:%d",56);
					UIUtil.showToast(strtip,Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	/**
	 * No checkbox currently changes state here; cbTermVolSel is read only when the confirm button
	 * is pressed.
	 */
	CompoundButton.OnCheckedChangeListener nCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			int nid = buttonView.getId();
			
			switch(nid)
			{
			case R.id.cbTermVolSel:   
				
				 break;
				
			}
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			int nid = v.getId();
			
			switch(nid)
			{
			case R.id.goback_imagev:   //返回按钮
				
				 // Cancelling clears the selected terminals and the shared program list so that no
				 // selection carries over into the next time the screen opens.
				 mSeltermArray.clear();
				 GlobalOb.getInstance().getSelProgramArray().clear();
				 NewCourseTaskActivityCT.this.finish();
				 break;
				 
			case R.id.add_program_file_coursetask_id:  //添加节目
				
				Intent intent = new Intent(NewCourseTaskActivityCT.this,
						SelProgramActivityCT.class);
				NewCourseTaskActivityCT.this.startActivityForResult(intent, 0);
				break;
				
			case R.id.add_local_file_coursetask_id: //添加本地节目
				
				break;
				
			case R.id.add_term_coursetask_id:  //添加播出终端
				
				Intent intent1 = new Intent(NewCourseTaskActivityCT.this,
						SeltermActivity.class);
				ArrayList<Integer> selIDs = new ArrayList<Integer>();
				// The picker works on terminal IDs, so each stored position is mapped through
				// TermDataMana before it is passed on.
				for(int nPos : mSeltermArray) selIDs.add(TermDataMana.getInstance().getByIndex(nPos).mID);
				intent1.putIntegerArrayListExtra("SELTERM_KEY", selIDs);
				NewCourseTaskActivityCT.this.startActivityForResult(intent1, 1);
				break;
				
			case R.id.time_set_coursetask_id: //时间设置
				
				Intent intent3 = new Intent(NewCourseTaskActivityCT.this,
						TimeSetCourseTaskActivityCT.class);
				// Passes the current time fields so the time screen opens with them; its result
				// returns under the same keys and is read in onActivityResult with request code 3.
				intent3.putExtra("TYPE_COURSETASK_KEY", mType_UI);
				intent3.putExtra("MASK_COURSETASK_KEY", mMask_UI);
				intent3.putExtra("DURATION_COURSETASK_KEY", mDuration_UI);
				intent3.putExtra("STARTTIME_COURSETASK_KEY", strStartTime_UI);
				intent3.putExtra("ENDTIME_COURSETASK_KEY",strEndTime_UI);
				intent3.putExtra("JOBDATA_COURSETASK_KEY", mJobdata_UI);

				NewCourseTaskActivityCT.this.startActivityForResult(intent3, 3);
				
				break;
				
			case R.id.control_set_coursetask_id: //控制选项
				
				Intent intent2 = new Intent(NewCourseTaskActivityCT.this,
						ControlOptionCourseTaskActivityCT.class);
				intent2.putExtra("REPEATNUM_COURSETASK_KEY", mRepeattNum_UI);
				intent2.putExtra("PLAYVOL_COURSETASK_KEY", mPlayVol_UI);
				intent2.putExtra("PLAYMODE_COURSETASK_KEY", mPlayMode_UI);
				
				NewCourseTaskActivityCT.this.startActivityForResult(intent2, 2);
				
				break;
				
			case R.id.title_right_bt_id: //确定按钮
				
				Resources resources = NewCourseTaskActivityCT.this.getResources();
				
				EditText editText = (EditText)NewCourseTaskActivityCT.this.findViewById(R.id.name_coursetask_id);
				// Validation runs in a fixed order (name, terminals, duration or programs, field
				// text, ranges) and stops at the first failure after showing a toast.
				String strName = editText.getEditableText().toString().trim();
				if(TextUtils.isEmpty(strName))
				{
					UIUtil.showToast(resources.getString(R.string.please_input_coursetaskname_str),Toast.LENGTH_SHORT);
					return;
				}
				
				if(mSeltermArray.size() <= 0)
				{
					UIUtil.showToast(resources.getString(R.string.please_select_term_str),Toast.LENGTH_SHORT);
					return;
				}

				// With power control only checked, no program is needed but a positive duration
				// is; without it, at least one program must be selected.
				boolean bOnlyPower = ((CheckBox)findViewById(R.id.onlycontrolpower_controloptioncoursetask_id)).isChecked();
				if(bOnlyPower)
				{//仅仅控制开关机情况下不需要选择节目,但需要输入有效时长
					if(mDuration_UI <= 0)
					{//时长为0
						UIUtil.showToast(resources.getString(R.string.onlypower_durationnull_str),Toast.LENGTH_SHORT);
						return;
					}
				}
				else
				{//非仅仅控制开关机
					if(mSelProgramArray.size() <= 0)
					{
						UIUtil.showToast(resources.getString(R.string.please_select_program_str),Toast.LENGTH_SHORT);
						return;
					}
				}

				//如果音量或者循环次数为空或者选中编辑告警音量值时,提示输入正常
				boolean IsTermVolSel = ((CheckBox)findViewById(R.id.cbTermVolSel)).isChecked();
				String strVol = termVol_EditTxt.getEditableText().toString();
				String strRepeat = RepeatNum_EditTxt.getEditableText().toString();

				// The volume text is required only while cbTermVolSel is checked; the repeat count
				// text is always required.
				if((IsTermVolSel && TextUtils.isEmpty(strVol)) || TextUtils.isEmpty(strRepeat))
				{
					UIUtil.showToast(resources.getString(R.string.input_normal_str),Toast.LENGTH_SHORT);
					return;
				}

				// The volume stays 0 when cbTermVolSel is unchecked, which InitControlUIData later
				// reads back as an unchecked box.
				int nVolInt = 0;
				if(IsTermVolSel)
				{
					nVolInt = Integer.parseInt(strVol);
				}

				int nRepeatInt =Integer.parseInt(strRepeat);

				if(nVolInt < 0 || nVolInt > 56)
				{
					UIUtil.showToast(resources.getString(R.string.volsize_err_str), Toast.LENGTH_SHORT);
					return;
				}

				if(nRepeatInt < 1 || nRepeatInt > 99)
				{
					UIUtil.showToast(resources.getString(R.string.repeatnum_err_str), Toast.LENGTH_SHORT);
					return;
				}

				// Rebuilds the low 24 play mode bits from the checkboxes: random gives 0x01, power
				// control only 0x10000, and power on before play 0x0100, so all three checked give
				// 0x10101.
				int nPlayModeSel = 0;
				if(((CheckBox)findViewById(R.id.random_controloptioncoursetask_id)).isChecked())
				{
					nPlayModeSel = 0X01;
				}

				if(((CheckBox)findViewById(R.id.onlycontrolpower_controloptioncoursetask_id)).isChecked())
				{
					nPlayModeSel |= 0X10000;
				}

				if(((CheckBox)findViewById(R.id.preopenpower_controloptioncoursetask_id)).isChecked())
				{
					nPlayModeSel |= 0X0100;
				}

				mRepeattNum_UI  = nRepeatInt;
				mPlayVol_UI = nVolInt;

				//界面还原初始配置的的播放模式的掩码
				mPlayMode_UI &= ~0XFFFFFF;
				// The line above clears the low 24 bits but keeps bit 24 and above, so these
				// checkbox bits replace the old ones; the freeze step below then decides bit 24.
				mPlayMode_UI |= nPlayModeSel;

				if(TextUtils.isEmpty(strStartTime_UI))
				{//开始时间为空(不太可能出现)
					strStartTime_UI = UIUtil.getCurTime2() ;
				}

				// With no end time chosen, the result from getCurTime1 with " 00:00:00" appended
				// is sent as the end time.
				if(TextUtils.isEmpty(strEndTime_UI))
				{
					String strTime = UIUtil.getCurTime1();
					strEndTime_UI = strTime + " 00:00:00";
				}

				boolean bfreeze = ((CheckBox)findViewById(R.id.freeze_coursetask_id)).isChecked();
				if(bfreeze)
				{
					mPlayMode_UI |= 0X01000000;
				}
				else
				{
					// Unchecking freeze clears the whole top byte, not just bit 24, leaving only
					// the bits set from the checkboxes.
					mPlayMode_UI &= 0XFFFFFF;
				}

				String strOwner = LogonInfo.getInstance().getUserName();
				//传参(保存)
				Intent i = new Intent(NewCourseTaskActivityCT.this, RealtimeFilePlayFragment.class);
				i.putExtra("ENTERNTYPE_COURSETASK_KEY", mEnternType);
				// Sends the stored TermDataMana positions under SELTERM_KEY, not terminal IDs.
				i.putIntegerArrayListExtra("SELTERM_KEY", mSeltermArray);

				// Programs go back through GlobalOb's shared list, which is cleared first so that
				// only this screen's selection is passed.
				ArrayList<ProgramTreeBranch> programArray  = GlobalOb.getInstance().getSelProgramArray();
				programArray.clear();

				int nsize = mSelProgramArray.size();
				for (int j = 0;j<nsize;j++)
				{
					programArray.add(mSelProgramArray.get(j));
				}

				i.putExtra("TYPE_COURSETASK_KEY", mType_UI);
				i.putExtra("MASK_COURSETASK_KEY", mMask_UI);
				i.putExtra("DURATION_COURSETASK_KEY", mDuration_UI);
				i.putExtra("STARTTIME_COURSETASK_KEY", strStartTime_UI);
				i.putExtra("ENDTIME_COURSETASK_KEY",strEndTime_UI);
				i.putExtra("NAME_COURSETASK_KEY", strName);
				i.putExtra("OWNER_COURSETASK_KEY", strOwner);
				i.putExtra("REPEATNUM_COURSETASK_KEY", mRepeattNum_UI);
				i.putExtra("PLAYVOL_COURSETASK_KEY", mPlayVol_UI);
				i.putExtra("PLAYMODE_COURSETASK_KEY", mPlayMode_UI);
				i.putExtra("JOBDATA_COURSETASK_KEY", mJobdata_UI);

				// The caller receives RESULT_OK with every task field under the same keys that the
				// child screens use.
				setResult(RESULT_OK,i);
				finish();
				break;
				
			// The four plus and minus buttons step the values by one, clamped to 0 to 56 for
			// volume and 1 to 99 for the repeat count.
			case R.id.rmvol_controloptioncoursetask_bt_id:
				adjustVol(-1);
				break;
				
			case R.id.addvol_controloptioncoursetask_bt_id:
				adjustVol(1);
				break;
				
			case R.id.rm_repeattimes_controloptioncoursetask_bt_id:
				adjustRepeatNum(-1);
				break;
				
			case R.id.add_repeattimes_controloptioncoursetask_bt_id:
				adjustRepeatNum(1);
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	//初始化UI数据(修改任务时)
	void InitUIData()
	{
		((TextView)findViewById(R.id.title_txtv_context)).setText(R.string.edit_str);
		// Sets the title to edit mode first, then fills every field from the manager's
		// CourseTaskData; with no manager only the title changes.
		if(null == mOneCourseTaskManager)
		{
			return;
		}

		CourseTaskData ct  = mOneCourseTaskManager.getCourseTaskData();
		//任务名
		String strname = ct.getName();
		((EditText)findViewById(R.id.name_coursetask_id)).setText(strname);

		//终端信息
		ArrayList<Integer> termIDs = ct.getTermArrar();
		//节目信息
		ArrayList<PlayProgramData> program = ct.getProgramArray();

		TermDataMana termDataMana = TermDataMana.getInstance();
		int nsize = termIDs.size();
		for(int i=0;i<nsize;i++)
		{
			int termID  = termIDs.get(i);//终端ID

			// Stored terminal IDs that TermDataMana can no longer resolve (a negative index) are
			// dropped rather than kept.
			int nindex = termDataMana.getIndexByTermID(termID);
			if(nindex >= 0)
			{
				mSeltermArray.add(nindex);
			}
		}
		showSelTerms();

		nsize = program.size();
		for(int i=0;i<nsize;i++)
		{//程序 信息
			PlayProgramData psp = program.get(i);

			// Each stored program becomes a selected, non directory ProgramTreeBranch, so edited
			// and newly added programs share one list type.
			ProgramTreeBranch branch= new ProgramTreeBranch();
			branch.bDir = false;//不是目录
			branch.bSel = true;//选中

			branch.mProgramID = psp.getID();//ID
			branch.nduraion = psp.getTotalDuration();//节目时长
			branch.mstrProgramName = psp.getName();//节目名称

			mSelProgramArray.add(branch);
			// Adds up the stored program durations; used as mDuration_UI below when the task
			// itself stores a duration of 0.
			mDuration += branch.nduraion;//累计增加
		}
		mSelectedProgramAdapter.setData(mSelProgramArray);
		mSelectedProgramAdapter.notifyDataSetChanged();

		//掩码
		mMask_UI = ct.getMask();
		//类型
		mType_UI = ct.getType();

		mDuration_UI = ct.getDuration();

		//开始结束时间
		strStartTime_UI = ct.getStartTime();
		strEndTime_UI  = ct.getEndTime();

		//播出模式
		mPlayMode_UI = ct.getPlayMode();
		//终端声音
		mPlayVol_UI = ct.getPlayVol();
		//循环次数
		mRepeattNum_UI = ct.getRepeattNum();

		mJobdata_UI = ct.getJobData();

		if(mDuration_UI == 0)
		{
			mDuration_UI = mDuration;
		}

		// Called after every time field is loaded, because it recomputes bit 2 of the mask from
		// the final duration before building the label.
		setTimeAttri();

		//冻结信息
		((CheckBox)findViewById(R.id.freeze_coursetask_id)).setChecked(ct.IsFreeze());

		//更新控制参数界面的数据
		InitControlUIData();
	}

	/**
	 * Writes the volume, repeat count and play mode bits into the inline controls, since the
	 * confirm button reads the values from those widgets and not from the fields.
	 */
	void InitControlUIData()
	{
		int nRepeatNum = mRepeattNum_UI;
		int nPlayVol = mPlayVol_UI;
		int nPlayMode = mPlayMode_UI;

		termVol_EditTxt.setText(""+nPlayVol);
		((CheckBox)findViewById(R.id.cbTermVolSel)).setChecked(nPlayVol > 0);
		RepeatNum_EditTxt.setText(""+nRepeatNum);

		// Each flag is one bit of the mode: for 0x10101, bits 0, 8 and 16 are all 1, so random,
		// power on before play and power control only are all checked.
		boolean bRandom  = ((nPlayMode & 0x01) == 1);
		boolean bPrePower  = ((nPlayMode >> 8 & 0x01)  == 1);
		boolean bOnlyPower = ((nPlayMode >> 16 & 0x01) ==1);

		((CheckBox)findViewById(R.id.random_controloptioncoursetask_id)).setChecked(bRandom);
		((CheckBox)findViewById(R.id.onlycontrolpower_controloptioncoursetask_id)).setChecked(bOnlyPower);

		//循环允许开关机
		((CheckBox)findViewById(R.id.preopenpower_controloptioncoursetask_id)).setChecked(bPrePower);
	}

	//设置时间属性
	void setTimeAttri()
	{
		// Keeps mask bit 2 matching the duration: for example, mask 3 with duration 120 becomes 7,
		// and mask 7 with duration 0 becomes 3.
		TextView textView = (TextView)findViewById(R.id.time_attri_tv);
		if(mDuration_UI > 0)
		{//有时长时置位时长掩码
			mMask_UI = mMask_UI | 4;
		}
		else
		{
			mMask_UI = (mMask_UI & 0XFFFFFFFB);
		}

		// UIUtil.getTimeAttr turns the combined time fields into the summary text shown under the
		// title.
		String strTimeAttri = UIUtil.getTimeAttr(strStartTime_UI,strEndTime_UI,mType_UI,mMask_UI, mJobdata_UI, mDuration_UI);
		textView.setText(strTimeAttri);
	}

	/**
	 * resultCode is not checked; each branch acts only when the returned Intent is non-null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == 0)
		{//添加节目
			if(data != null)
			{
				// The program picker leaves its choices in GlobalOb's shared list and sets
				// SELPROGRAM_KEY to 1 when they should be added.
				int nret = data.getIntExtra("SELPROGRAM_KEY" , 0);
				ArrayList<ProgramTreeBranch> selPrograms = GlobalOb.getInstance().getSelProgramArray();

				if(1 == nret)
				{//添加时长
					int nsize = selPrograms.size();
					for(int i=0;i<nsize;i++)
					{
						ProgramTreeBranch branch = selPrograms.get(i);
						if(null != branch)
						{
							mDuration += branch.nduraion;
						}
					}

					// Adding programs resets mDuration_UI to the new running total, overriding any
					// duration set earlier on the time screen.
					mDuration_UI = mDuration;
					mSelProgramArray.addAll(selPrograms);
					mSelectedProgramAdapter.setData(mSelProgramArray);
					mSelectedProgramAdapter.notifyDataSetChanged();

					setTimeAttri();
				}

				// The shared list is cleared whether or not programs were added, so leftover picks
				// are not added again on a later return.
				selPrograms.clear();
			}
		}
		else if(requestCode == 1)
		{//添加播出终端
			if(data != null)
			{
				ArrayList<Integer> arr = data.getIntegerArrayListExtra("SELTERM_KEY");
				if(arr != null)
				{
					// The returned ID list replaces the whole selection and is converted back to
					// TermDataMana positions; a null list leaves the current selection as it is.
					mSeltermArray.clear();

					int nsize = arr.size();
					for(int i=0;i<nsize;i++)
					{
						int nTermIndex = TermDataMana.getInstance().getIndexByTermID(arr.get(i));
						mSeltermArray.add(nTermIndex);
					}
				}

				showSelTerms();
			}
		}
		else if(requestCode == 2)
		{//控制选项
			if(null != data)
			{
				int nRepeatNum =data.getIntExtra("REPEATNUM_COURSETASK_KEY", 0);
				int nPlayVol =data.getIntExtra("PLAYVOL_COURSETASK_KEY", 0);
				// The fallbacks mirror the field defaults: 0x100 for the play mode and 0 for the
				// others.
				int nPlayMode =data.getIntExtra("PLAYMODE_COURSETASK_KEY", 0x100);

				mRepeattNum_UI = nRepeatNum;
				mPlayVol_UI = nPlayVol;
				//界面还原初始配置的的播放模式的掩码
				mPlayMode_UI &= ~0XFFFFFF;
				// The preceding clear keeps the freeze bit, so only the low 24 bits come from the
				// control screen.
				mPlayMode_UI |= nPlayMode;
				//确定时从界面读取,故更新界面
				InitControlUIData();
			}
		}
		else if(requestCode == 3)
		{//时间设置
			if(null != data)
			{
				int ntype  = data.getIntExtra("TYPE_COURSETASK_KEY", 4);
				//终端的表 及属性掩码
				int nmask = data.getIntExtra("MASK_COURSETASK_KEY", 0);
				//时长
				int nduration = data.getIntExtra("DURATION_COURSETASK_KEY", 0);
				//开始时间
				String strstarttime = data.getStringExtra("STARTTIME_COURSETASK_KEY");
				//结束时间
				String strendtime =  data.getStringExtra("ENDTIME_COURSETASK_KEY");

				int nTimeJobData =  data.getIntExtra("JOBDATA_COURSETASK_KEY",0);

				mMask_UI = nmask;
				mType_UI =  ntype;
				mDuration_UI = nduration;
				strStartTime_UI = strstarttime;
				strEndTime_UI = strendtime;
				mJobdata_UI = nTimeJobData;

				// A zero or negative duration from the time screen falls back to the summed
				// program durations.
				if(mDuration_UI <= 0)
				{
					mDuration_UI = mDuration;
				}

				setTimeAttri();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void deleteFinish(OneCourseTaskManager oneCourseTaskManager) {

	}

	@Override
	public void editFinish(OneCourseTaskManager oneCourseTaskManager) {

	}

	/**
	 * Runs after the request made in onCreate; on a nonzero result it only hides the progress
	 * dialog and keeps the names and durations already shown.
	 */
	@Override
	public void getprograminfoFinish(OneCourseTaskManager oneCourseTaskManager, int nRet) {
		UIUtil.hideProgress(this);
		if(nRet != 0)
		{
			return;
		}

		ArrayList<PlayProgramData> programArray =  mOneCourseTaskManager.getCourseTaskData().getProgramArray();
		int nsize = programArray.size();

		for (int i=0;i<nsize;i++)
		{
			PlayProgramData psp = programArray.get(i);
			// Pairs the manager's programs with mSelProgramArray by position, which relies on
			// InitUIData having built the list in that same order.
			ProgramTreeBranch info = mSelProgramArray.get(i);

			// InitUIData already added the old duration to mDuration, so only the change is added.
			mDuration += psp.getTotalDuration() - info.nduraion;

			// Only mDuration changes here; mDuration_UI and the time label keep the values set by
			// InitUIData.
			info.mstrProgramName =  psp.getName();
			info.nduraion = psp.getTotalDuration();
		}

		mSelectedProgramAdapter.notifyDataSetChanged();
	}

	@Override
	public void startPlayFinish(OneCourseTaskManager oneCourseTaskManager) {

	}

	@Override
	public void startStopFinish(OneCourseTaskManager oneCourseTaskManager) {

	}

	//终端播放音量(增大or减小)
	void	adjustVol(int ndelta)
	{
		// An empty box counts as 0, so pressing plus gives 1 and pressing minus stays at 0 after
		// clamping.
		String strVol = termVol_EditTxt.getEditableText().toString();
		if(TextUtils.isEmpty(strVol))
		{
			strVol = "0";
		}

		int nVol = Integer.parseInt(strVol);
		nVol = nVol + ndelta;

		if(nVol < 0)
		{
			nVol = 0;
		}
		else if(nVol > 56)
		{
			nVol = 56;
		}

		termVol_EditTxt.setText(""+nVol);
	}

	//调整循环次数(增加or减少)
	void adjustRepeatNum(int ndelta)
	{
		// An empty box counts as 0, so pressing plus gives 1, and pressing minus from 1 gives 0,
		// which is raised back to 1.
		String strRepeat = RepeatNum_EditTxt.getEditableText().toString();
		if(TextUtils.isEmpty(strRepeat))
		{
			strRepeat = "0";
		}

		int nRepeat = Integer.parseInt(strRepeat);
		nRepeat = nRepeat + ndelta;

		if(nRepeat < 1)
		{
			nRepeat = 1;
		}
		else if(nRepeat > 99)
		{
			nRepeat = 99;
		}

		RepeatNum_EditTxt.setText(""+nRepeat);
	}

	@Override
	public void deleteTerm(int nPos) {

		// nPos is the row position from the adapter, which matches mSeltermArray because
		// showSelTerms builds the rows in the same order.
		mSeltermArray.remove(nPos);
		showSelTerms();
	}

	//终端列表显示选中的终端(位置换成终端数据)
	void showSelTerms()
	{
		// Rebuilds the adapter's rows from scratch on every call, looking up each ID and name from
		// the stored TermDataMana position.
		ArrayList<TermSubData> terms = new ArrayList<TermSubData>();
		for(int nPos : mSeltermArray)
		{
			TermSubData sub = new TermSubData();
			sub.mID = TermDataMana.getInstance().getByIndex(nPos).mID;
			sub.mName = TermDataMana.getInstance().getByIndex(nPos).mName;
			terms.add(sub);
		}
		mSelectedtermAdapter.setData(terms);
		mSelectedtermAdapter.notifyDataSetChanged();
	}

	@Override
	public void deleteProgram(int nPos) {
		// Removing a program lowers the running total by its duration, never below 0, and updates
		// the shown duration; zero duration programs are only removed.
		ProgramTreeBranch branch = mSelProgramArray.remove(nPos);
		if (branch != null)
		{
			if (branch.nduraion > 0)
			{
				mDuration -= branch.nduraion;
				if (mDuration <0)
					mDuration = 0;

				mDuration_UI = mDuration;
				setTimeAttri();
			}
		}
		mSelectedProgramAdapter.setData(mSelProgramArray);
		mSelectedProgramAdapter.notifyDataSetChanged();
	}
}
