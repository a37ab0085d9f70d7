/*
 * Pops up a single-choice list that writes the picked option back into a caller's EditText: the
 * text gets the label and the tag gets its zero-based index. The whichWeek argument picks one of
 * two layouts: 0 for an ordinal list of five choices ending in the last one, 1 for the seven
 * weekdays; other values set no layout. setChangeOb must be called before the dialog is shown,
 * because onCreate reads the EditText's tag to preselect the current choice. A selection updates
 * the target and dismisses at once, so there is no OK button.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brarotro.ipaircontrol.R;

public class TimeTypeWeekSelDlg extends Dialog
{
	Context    context;
	int        mwhichWeek = 0;		//0week1   1week2
	/**
	 * Target field; its tag holds the index of the current choice and is read and written as a
	 * number.
	 */
	EditText   editview = null;
	public TimeTypeWeekSelDlg(Context context,int whichWeek){ 
		super(context);
		this.context = context;
		this.mwhichWeek = whichWeek;
	}
	public TimeTypeWeekSelDlg(Context context, int theme,int whichWeek){
		super(context, theme);
		this.context = context;
		this.mwhichWeek = whichWeek;
	}
	public void setChangeOb(EditText ob){
		editview = ob;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		  super.onCreate(savedInstanceState);
		  if(mwhichWeek==0){
			  setContentView(R.layout.layout_week1sel);
			  initweek1();
		  }
		  else if(1==mwhichWeek){
			  setContentView(R.layout.layout_week2sel);
			  initweek2();
		  }
	}

	void initweek1()
	{
		int select_index = 0;
		Object obj = editview.getTag();	
		// A missing tag counts as index 0; the tag's text form must parse as an integer, so a tag
		// of 2 preselects the third ordinal button.
		obj = (obj==null) ? 0:obj;
		select_index = Integer.parseInt(obj.toString());

		((RadioButton)findViewById(R.id.first_rb_id)).setChecked(select_index==0);
		((RadioButton)findViewById(R.id.second_rb_id)).setChecked(1==select_index);
		((RadioButton)findViewById(R.id.third_rb_id)).setChecked(2==select_index);
		((RadioButton)findViewById(R.id.thour_rb_id)).setChecked(3==select_index);
		((RadioButton)findViewById(R.id.last_rb_id)).setChecked(4==select_index);
		
		((RadioGroup)findViewById(R.id.selweek1type_id)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// These defaults keep index 0 and the first label if the checked id matches none
				// of the buttons.
				String p = "第1个";
				Integer     param = 0;
				if(checkedId == R.id.first_rb_id){
					p = "第1个";
					param = 0;
				}
				else if(checkedId == R.id.second_rb_id)
				{
					p = "第2个";
					param = 1;
				}
				else if(checkedId == R.id.third_rb_id)
				{
					p = "第3个";
					param = 2;
				}
				else if(checkedId == R.id.thour_rb_id)
				{
					p = "第4个";
					param = 3;
				}
				else if(checkedId == R.id.last_rb_id)
				{
					p = "最后一个";
					param = 4;
				}
				if(editview!=null)
				 {
					editview.setTag(param);
					editview.setText(p);
				 }
				 // Clearing the target means any later change on this listener writes nothing.
				 editview = null;
				 dismiss();
			}
		});
	}
	void initweek2()
	{
		int select_index = 0;
		Object obj = editview.getTag();		
		// Same parsing as the ordinal list: a tag of 6 preselects the sunday_rb_id button.
		obj = (obj==null) ? 0:obj;
		select_index = Integer.parseInt(obj.toString());

		((RadioButton)findViewById(R.id.monday_rb_id)).setChecked(select_index==0);
		((RadioButton)findViewById(R.id.turesdy_rb_id)).setChecked(1==select_index);
		((RadioButton)findViewById(R.id.wednesday_rb_id)).setChecked(2==select_index);
		((RadioButton)findViewById(R.id.thursday_rb_id)).setChecked(3==select_index);
		((RadioButton)findViewById(R.id.friday_rb_id)).setChecked(4==select_index);
		((RadioButton)findViewById(R.id.saturday_rb_id)).setChecked(5==select_index);
		((RadioButton)findViewById(R.id.sunday_rb_id)).setChecked(6==select_index);
		
		((RadioGroup)findViewById(R.id.selweek2type_id)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String p = "星期一";
				Integer     param = 0;
				if(checkedId == R.id.monday_rb_id){
					p = "星期一";
					param = 0;
				}
				else if(checkedId == R.id.turesdy_rb_id)
				{
					p = "星期二";
					param =1;
				}
				else if(checkedId == R.id.wednesday_rb_id)
				{
					p = "星期三";
					param = 2;
				}
				else if(checkedId == R.id.thursday_rb_id)
				{
					p = "星期四";
					param =3;
				}
				else if(checkedId == R.id.friday_rb_id)
				{
					p = "星期五";
					param =4;
				}
				else if(checkedId == R.id.saturday_rb_id)
				{
					p = "星期六";
					param =5;
				}
				else if(checkedId == R.id.sunday_rb_id)
				{
					p = "星期天";
					param = 6;
				}
				 if(editview!=null)
				 {
					 editview.setTag(param);
					 editview.setText(p);
				 }
				 editview = null;
				 dismiss();
			}
		});
	}
}
