/*
 * Lets the user choose between public and non-public for a file with a radio group and reports the
 * choice through UICallBack.ok when OK is pressed.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.brarotro.ipaircontrol.R;

public class SelectFileAttrDlg  extends Dialog{
	RadioGroup radioGroup;
	/**
	 * Starts true, so pressing OK without touching the radio group reports public.
	 */
	private boolean bPublic;
	UICallBack callback;
	
	public SelectFileAttrDlg(Context context,UICallBack callback)
	{
		super(context,R.style.myDialogTheme);
		this.bPublic = true;
		this.callback = callback;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		  super.onCreate(savedInstanceState);
		  
		  this.setContentView(R.layout.layout_select_file_attr);
		
		radioGroup = (RadioGroup) findViewById(R.id.group);
		radioGroup.setOnCheckedChangeListener(monCheckedChangeListener);
		
		findViewById(R.id.ok_bt).setOnClickListener(monClickListener);
	}
	RadioGroup.OnCheckedChangeListener monCheckedChangeListener   = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked button other than rb_public counts as non-public.
			if(checkedId == R.id.rb_public)
				bPublic = true;
			else
				bPublic = false;
		}
	};
	
	View.OnClickListener monClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok_bt:
				// The dialog closes on OK even when no callback was given.
				if (callback!=null) {
					callback.ok(bPublic);
				}
				dismiss();
				break;
			case R.id.cancel_bt:
				dismiss();
				break;

			default:
				break;
			}
		}
	};
	public interface UICallBack{
		void ok(boolean bPublic);
	}
}
