/*
 * An Android screen for editing a course task's repeat schedule. It reads a type code, a packed
 * job-data int and a mask from the intent extras and sets the radio buttons, checkboxes and edit
 * texts to match. On confirm it packs the widgets back into the same three ints and returns them
 * with RESULT_OK. Type 1 keeps a day interval, and type 2 keeps weekday bits with a week interval
 * in the upper 16 bits. Type 3 keeps month bits in the upper 16 bits plus either a day of month or
 * a week-of-month choice, picked by mask bit 0x10, and type 4 carries no data. Listeners keep the
 * visible data panel and the month-mode controls in step with the checked buttons.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.dialog.TimeTypeWeekSelDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

/**选择任务类型，填写数据
 */
public class SelTypeTimeSetCourseTaskActivityCT extends Activity {
	/**
	 * Week-of-month choice for monthly tasks. mWeekNo1 is an ordinal 0 to 4, where 4 is shown as
	 * the last one, and mWeekNo2 is a weekday 0 to 6, Monday first. They are packed as the high
	 * and low nibble of byte 1 of the job data.
	 */
	int mWeekNo1=0, mWeekNo2=0;
	/**
	 * The three values exchanged with the caller through the TYPE_, JOBDATA_ and
	 * MASK_COURSETASK_KEY extras; ok() rewrites them before returning.
	 */
	int mType_SelType, mJobdata_SelType,mMask_SelType;
	/**
	 * Back finishes with no result set. Confirm runs ok(), which may stay on the screen after a
	 * toast. The two picker buttons open the week dialog for the ordinal (0) or the weekday (1).
	 */
	View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.goback_imagev:/*取消*/
				SelTypeTimeSetCourseTaskActivityCT.this.finish();
				break;
			case R.id.title_right_bt_id:/*确认*/
				ok();
				break;
			case R.id.selwhich_bt_id:/*选择第几个*/
				enternSelWeek(0);
				break;
			case R.id.selweek_bt_id:/*选择星期几*/
				enternSelWeek(1);
				break;
			default:break;
			}
		}
	};
	/**
	 * Any change of the task-type group swaps the visible data panel.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showJobDataView();
		}
	};
	/**
	 * Only a button becoming checked is handled. showMonthTypeRadioBt unchecks the other
	 * month-mode button, which calls back here with false, and the early return keeps that from
	 * toggling back.
	 */
	CompoundButton.OnCheckedChangeListener nCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id=buttonView.getId();
			if(!isChecked)return;
			switch(id){
			case R.id.radiobutton_week_id:
				showMonthTypeRadioBt(false);
				break;
			case R.id.radiobutton_day_id:
				showMonthTypeRadioBt(true);
				break;
				default:break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_seltypetimesetcoursetask);
		TextView tv=(TextView)this.findViewById(R.id.title_txtv_context);
		tv.setText(R.string.starttype_set_str);
		findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);
		View v=findViewById(R.id.title_right_bt_id);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(onClickListener);
		tv=(TextView)this.findViewById(R.id.title_right_bt_txtview_id);
		tv.setText(R.string.confirm_str);
		findViewById(R.id.selwhich_bt_id).setOnClickListener(onClickListener);
		findViewById(R.id.selweek_bt_id).setOnClickListener(onClickListener);
		
		RadioButton rb=(RadioButton)findViewById(R.id.radiobutton_day_id);
		rb.setOnCheckedChangeListener(nCheckedChangeListener);
		rb=(RadioButton)findViewById(R.id.radiobutton_week_id);
		rb.setOnCheckedChangeListener(nCheckedChangeListener);
		RadioGroup rg=(RadioGroup)findViewById(R.id.seltype_radiogroup_id);
		rg.setOnCheckedChangeListener(onCheckedChangeListener);
		
		// Missing extras fall back to type 4 with job data and mask 0.
		Intent it=this.getIntent();
		if(it!=null){
			mType_SelType=it.getIntExtra("TYPE_COURSETASK_KEY",4);
			mJobdata_SelType=it.getIntExtra("JOBDATA_COURSETASK_KEY",0);
			mMask_SelType=it.getIntExtra("MASK_COURSETASK_KEY",0);
			
			switch(mType_SelType){
			case 1:
			{
				rb=(RadioButton)findViewById(R.id.everyday_seltypetimesetctoursetask_rbt_id);
				rb.setChecked(true);
				EditText et=(EditText)findViewById(R.id.interval_day_seltypetimesetcoursetask_edittxt_id);
				// For type 1 the whole job data is the day interval.
				et.setText(""+mJobdata_SelType);
			}
				break;
			case 2:
			{
				rb=(RadioButton)findViewById(R.id.everyweek_seltypetimesetctoursetask_rbt_id);
				rb.setChecked(true);
				CheckBox cb;
				if(1==(mJobdata_SelType&1)){
					cb=(CheckBox)findViewById(R.id.monday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(2==(mJobdata_SelType&2)){
					cb=(CheckBox)findViewById(R.id.tuesday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(4==(mJobdata_SelType&4)){
					cb=(CheckBox)findViewById(R.id.wednesday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(8==(mJobdata_SelType&8)){
					cb=(CheckBox)findViewById(R.id.thursday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x10==(mJobdata_SelType&0x10)){
					cb=(CheckBox)findViewById(R.id.friday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x20==(mJobdata_SelType&0x20)){
					cb=(CheckBox)findViewById(R.id.saturday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x40==(mJobdata_SelType&0x40)){
					cb=(CheckBox)findViewById(R.id.sunday_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				
				// The week interval sits above bit 16; the shift keeps only that part.
				int itemp=(mJobdata_SelType>>16);
				EditText et=(EditText)findViewById(R.id.interval_week_seltypetimesetcoursetask_edittxt_id);
				et.setText(""+itemp);
			}
				break;
			case 3:
			{
				RadioButton monthbt=(RadioButton)findViewById(R.id.everymonth_seltypetimesetctoursetask_rbt_id);
				monthbt.setChecked(true);
				
				// Mask bit 0x10 marks week-of-month mode. Without it, byte 0 of the job data holds
				// the day of month.
				if(0x10==(mMask_SelType&0x10)){
					RadioButton weekbt=(RadioButton)findViewById(R.id.radiobutton_week_id);
					weekbt.setChecked(true);
					rb=(RadioButton)findViewById(R.id.radiobutton_day_id);
					rb.setChecked(false);
					
					// Byte 1 holds the ordinal in its high nibble and the weekday in its low
					// nibble. For example, job data 0x00013200 gives value 0x32, so mWeekNo1 is 3
					// (the fourth) and mWeekNo2 is 2 (Wednesday), with January checked.
					int value=((mJobdata_SelType>>8)&0xff);
					mWeekNo1=(value>>4);
					mWeekNo2=(value&0x0f);
					
					// Out-of-range indices fall back to 0 so the labels and tags written next stay
					// within the values the labels cover.
					if(mWeekNo1<0||mWeekNo1>4)mWeekNo1=0;
					if(mWeekNo2<0||mWeekNo2>6)mWeekNo2=0;
					
					this.setWeekEditTxt();
				}else{
					EditText et=(EditText)findViewById(R.id.day_seltypetimesetcoursetask_edittxt_id);
					et.setText(""+(mJobdata_SelType&0xff));
					
					RadioButton weekbt=(RadioButton)findViewById(R.id.radiobutton_week_id);
					weekbt.setChecked(false);
					rb=(RadioButton)findViewById(R.id.radiobutton_day_id);
					rb.setChecked(true);
				}
				
				// Month bits run from bit 0 for January to 0x800 for December.
				int itemp=(mJobdata_SelType>>16);
				if(1==(itemp&1)){
					CheckBox cb=(CheckBox)findViewById(R.id.January_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(2==(itemp&2)){
					CheckBox cb=(CheckBox)findViewById(R.id.February_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(4==(itemp&4)){
					CheckBox cb=(CheckBox)findViewById(R.id.March_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(8==(itemp&8)){
					CheckBox cb=(CheckBox)findViewById(R.id.April_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x10==(itemp&0x10)){
					CheckBox cb=(CheckBox)findViewById(R.id.May_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x20==(itemp&0x20)){
					CheckBox cb=(CheckBox)findViewById(R.id.June_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x40==(itemp&0x40)){
					CheckBox cb=(CheckBox)findViewById(R.id.July_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x80==(itemp&0x80)){
					CheckBox cb=(CheckBox)findViewById(R.id.August_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x100==(itemp&0x100)){
					CheckBox cb=(CheckBox)findViewById(R.id.September_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x200==(itemp&0x200)){
					CheckBox cb=(CheckBox)findViewById(R.id.October_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x400==(itemp&0x400)){
					CheckBox cb=(CheckBox)findViewById(R.id.November_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
				if(0x800==(itemp&0x800)){
					CheckBox cb=(CheckBox)findViewById(R.id.December_seltypetimesetcoursetask_checkbox_id);
					cb.setChecked(true);
				}
			}
				break;
			case 4:
				rb=(RadioButton)findViewById(R.id.oncetask_seltypetimesetctoursetask_rbt_id);
				rb.setChecked(true);
				break;
			default:break;
			}
		}
		
		showMonthTypeRadioBt(rb.isChecked());
		this.showJobDataView();
	}
	/**
	 * Writes the two week indices into the edit texts both as tags, which ok() reads back, and as
	 * labels. Ordinal 4 shows as the last one. A weekday outside 0 to 6 leaves the old text in
	 * place.
	 */
	void setWeekEditTxt(){
		EditText et=(EditText)findViewById(R.id.firstweek_month_edittxt_id);
		et.setTag(mWeekNo1);
		if(mWeekNo1<4){
			et.setText("第"+(mWeekNo1+1)+"个");
		}else{
			et.setText("最后一个");
		}
		et=(EditText)findViewById(R.id.secondweek_month_edittxt_id);
		et.setTag(mWeekNo2);
		switch(mWeekNo2){
		case 0:
			et.setText("星期一");
			break;
		case 1:
			et.setText("星期二");
			break;
		case 2:
			et.setText("星期三");
			break;
		case 3:
			et.setText("星期四");
			break;
		case 4:
			et.setText("星期五");
			break;
		case 5:
			et.setText("星期六");
			break;
		case 6:
			et.setText("星期天");
			break;
		default:break;
		}
	}
	
	/**
	 * Packs the checked type and its widgets into mType_SelType, mJobdata_SelType and
	 * mMask_SelType, then returns them to the caller and finishes. If a weekly task has no weekday
	 * or a monthly task has no month, a toast is shown and the screen stays open with nothing
	 * returned.
	 */
	void ok(){
		Resources rs=this.getResources();
		RadioGroup rg=(RadioGroup)findViewById(R.id.seltype_radiogroup_id);
		int sel=rg.getCheckedRadioButtonId();
		switch(sel){
		case R.id.oncetask_seltypetimesetctoursetask_rbt_id:
			// The once type clears the job data but leaves the mask as it came in.
			mType_SelType=4;
			mJobdata_SelType=0;
			break;
		case R.id.everyday_seltypetimesetctoursetask_rbt_id:
		{
			mType_SelType=1;
			EditText et=(EditText)findViewById(R.id.interval_day_seltypetimesetcoursetask_edittxt_id);
			String str=et.getEditableText().toString();
			// An empty field counts as 1, and zero or a negative value is also raised to 1.
			mJobdata_SelType=Integer.parseInt(TextUtils.isEmpty(str)?"1":str);
			if(mJobdata_SelType<=0)mJobdata_SelType=1;
		}
			break;
		case R.id.everyweek_seltypetimesetctoursetask_rbt_id:
		{
			mType_SelType=2;
			
			EditText et=(EditText)findViewById(R.id.interval_week_seltypetimesetcoursetask_edittxt_id);
			String str=et.getEditableText().toString();
			int weekInterval=Integer.parseInt(TextUtils.isEmpty(str)?"1":str);
			if(weekInterval<=0)weekInterval=1;
			
			int itemp=0;
			CheckBox cb;
			cb=(CheckBox)findViewById(R.id.monday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=1;
			cb=(CheckBox)findViewById(R.id.tuesday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=2;
			cb=(CheckBox)findViewById(R.id.wednesday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=4;
			cb=(CheckBox)findViewById(R.id.thursday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=8;
			cb=(CheckBox)findViewById(R.id.friday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x10;
			cb=(CheckBox)findViewById(R.id.saturday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x20;
			cb=(CheckBox)findViewById(R.id.sunday_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x40;
			// For example, interval 2 with Monday and Friday gives (2<<16)+0x11 = 0x00020011.
			if(itemp>0){
				mJobdata_SelType=(weekInterval<<16)+itemp;
			}else{
				UIUtil.showToast(rs.getString(R.string.time_set_err_coursetask_str),Toast.LENGTH_SHORT);
				return;
			}
		}
			break;
		case R.id.everymonth_seltypetimesetctoursetask_rbt_id:
		{
			mType_SelType=3;
			int itemp=0,itemp2,itemp3=0;
			CheckBox cb;
			cb=(CheckBox)findViewById(R.id.January_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=1;
			cb=(CheckBox)findViewById(R.id.February_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=2;
			cb=(CheckBox)findViewById(R.id.March_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=4;
			cb=(CheckBox)findViewById(R.id.April_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=8;
			cb=(CheckBox)findViewById(R.id.May_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x10;
			cb=(CheckBox)findViewById(R.id.June_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x20;
			cb=(CheckBox)findViewById(R.id.July_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x40;
			cb=(CheckBox)findViewById(R.id.August_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x80;
			cb=(CheckBox)findViewById(R.id.September_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x100;
			cb=(CheckBox)findViewById(R.id.October_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x200;
			cb=(CheckBox)findViewById(R.id.November_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x400;
			cb=(CheckBox)findViewById(R.id.December_seltypetimesetcoursetask_checkbox_id);
			if(cb.isChecked())itemp|=0x800;
			// A monthly task needs at least one month.
			if(itemp<=0){
				UIUtil.showToast(rs.getString(R.string.time_set_err_coursetask_str),Toast.LENGTH_SHORT);
				return;
			}
			// itemp2 keeps the month bits; itemp is reused for the week-of-month byte and stays 0
			// in day mode.
			itemp2=itemp;
			itemp=0;
			// Keeps only the low four mask bits. This clears 0x10, so day mode is saved without
			// it, and week mode sets it again below.
			mMask_SelType&=0x0000000f;
			RadioButton rb=(RadioButton)findViewById(R.id.radiobutton_day_id);
			if(rb.isChecked()){
				EditText et=(EditText)findViewById(R.id.day_seltypetimesetcoursetask_edittxt_id);
				String str=et.getEditableText().toString();
				itemp3=Integer.parseInt(TextUtils.isEmpty(str)?"1":str);
				if(itemp3<=0)itemp3=1;
			}else{
				EditText et=(EditText)findViewById(R.id.firstweek_month_edittxt_id);
				// The tag is an Integer put there by setWeekEditTxt or by the selection dialog.
				// The text is only a label, so the value is read from the tag. With the pickers
				// unused there is no tag, and the index keeps its value (0, as the pickers show).
				if(et.getTag()!=null)mWeekNo1=(Integer)(et.getTag());
				et=(EditText)findViewById(R.id.secondweek_month_edittxt_id);
				if(et.getTag()!=null)mWeekNo2=(Integer)(et.getTag());
				// For example, the last ordinal (4) and Sunday (6) give 0x46, stored in byte 1.
				itemp=((mWeekNo1<<4)+mWeekNo2);
				mMask_SelType|=0x10;
			}
			// months in the high half, week selection in byte 1, day of month in byte 0
			mJobdata_SelType=(itemp2<<16)+(itemp<<8)+itemp3;
		}
		break;
		}
		
		// The extras reuse the keys read in onCreate, so the caller can pass the returned values
		// straight back to reopen this screen in the same state.
		Intent tempintent=new Intent(this,TimeSetCourseTaskActivityCT.class);
		tempintent.putExtra("TYPE_COURSETASK_KEY", mType_SelType);
		tempintent.putExtra("JOBDATA_COURSETASK_KEY", mJobdata_SelType);
		tempintent.putExtra("MASK_COURSETASK_KEY", mMask_SelType);
		this.setResult(RESULT_OK, tempintent);
		this.finish();
	}
	/**
	 * itype 0 edits the ordinal and 1 edits the weekday. The dialog is handed the matching edit
	 * text, whose tag ok() reads as the chosen index.
	 */
	void enternSelWeek(int itype){/*0：选择几    1：选择星期*/
		TimeTypeWeekSelDlg ttsd=new TimeTypeWeekSelDlg(this,R.style.myDialogTheme,itype);
		if(itype==0){
			ttsd.setChangeOb((EditText)findViewById(R.id.firstweek_month_edittxt_id));
		}else if(1==itype){
			ttsd.setChangeOb((EditText)findViewById(R.id.secondweek_month_edittxt_id));
		}
		ttsd.show();
	}
	/**
	 * Switches the month controls between day-of-month and week-of-month mode. Week mode sets
	 * TYPE_NULL on the day field so it takes no typed input, and makes the picker buttons
	 * clickable. This runs after onCreate sets their click listeners, because setting a listener
	 * makes a view clickable and would undo the false set here.
	 */
	void showMonthTypeRadioBt(boolean isday){
		if(isday){
			RadioButton rb=(RadioButton)findViewById(R.id.radiobutton_week_id);
			rb.setChecked(false);
			EditText et=(EditText)findViewById(R.id.day_seltypetimesetcoursetask_edittxt_id);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			Button bt=(Button)findViewById(R.id.selwhich_bt_id);
			bt.setClickable(false);
			bt=(Button)findViewById(R.id.selweek_bt_id);
			bt.setClickable(false);
		}else{
			RadioButton rb=(RadioButton)findViewById(R.id.radiobutton_day_id);
			rb.setChecked(false);
			EditText et=(EditText)findViewById(R.id.day_seltypetimesetcoursetask_edittxt_id);
			et.setInputType(InputType.TYPE_NULL);
			Button bt=(Button)findViewById(R.id.selwhich_bt_id);
			bt.setClickable(true);
			bt=(Button)findViewById(R.id.selweek_bt_id);
			bt.setClickable(true);
		}
	}
	/**
	 * Checks each type button in turn and shows only the panel for the checked one; the once type
	 * hides all three. If no button is checked, the panels keep their current visibility.
	 */
	void showJobDataView(){
		View v1=findViewById(R.id.everyday_data_seltypetimesetcoursetask_ll_id);
		View v2=findViewById(R.id.everyweek_data_seltypetimesetcoursetask_ll_id);
		View v3=findViewById(R.id.everymonth_data_seltypetimesetcoursetask_ll_id);
		RadioButton rb=(RadioButton)findViewById(R.id.oncetask_seltypetimesetctoursetask_rbt_id);
		if(rb.isChecked()){
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.GONE);
			v3.setVisibility(View.GONE);
		}
		rb=(RadioButton)findViewById(R.id.everyday_seltypetimesetctoursetask_rbt_id);
		if(rb.isChecked()){
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			v3.setVisibility(View.GONE);
		}
		rb=(RadioButton)findViewById(R.id.everyweek_seltypetimesetctoursetask_rbt_id);
		if(rb.isChecked()){
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
			v3.setVisibility(View.GONE);
		}
		rb=(RadioButton)findViewById(R.id.everymonth_seltypetimesetctoursetask_rbt_id);
		if(rb.isChecked()){
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.GONE);
			v3.setVisibility(View.VISIBLE);
		}
	}
}
