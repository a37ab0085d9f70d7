/*
 * Renames an item. setEditInfo supplies the current name and its position before showing, onCreate
 * prefills the field with that name, and OK reports the new name with the same position through
 * renProgram. The name is rejected, with the dialog kept open, when it is empty or identical to
 * the current one.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class RenProgramDlg extends Dialog
{
	IUICallBack mIUICallBack;
	/**
	 * Current name, used both to prefill the field and to detect an unchanged entry on OK.
	 */
	String name;
	int    mpos;
	Context mcontext;
	TextView titleTv;
	public RenProgramDlg(Context context,int themeResId,final IUICallBack mIUICallBack)
	{
		super(context, themeResId);
		mcontext  = context;
		this.mIUICallBack = mIUICallBack;
		
	}
	public void setEditInfo(String _name,int pos){
		name = _name;
		mpos = pos;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_renprogram_dlg);
		
		titleTv = (TextView)findViewById(R.id.title_replayaddr_manager);
		titleTv.setText("重命名");
		((EditText)findViewById(R.id.name_id)).setText(name);
		findViewById(R.id.ok_bt).setOnClickListener(mOnClickListener);
		findViewById(R.id.cancel_bt).setOnClickListener(mOnClickListener);
	}
	 View.OnClickListener mOnClickListener = new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	           switch(v.getId())
	           {
		         	case R.id.cancel_bt:
		        	 dismiss();
		        	 
		         break;
		         case R.id.ok_bt: 	
		        	 String _name = ((EditText)findViewById(R.id.name_id)).getEditableText().toString();
		        	 if(TextUtils.isEmpty(_name)){
		        		 UIUtil.showToast(RenProgramDlg.this.getContext().getResources().getString(R.string.name_isnull_str), 100);
		        		 return;
		        	 }
		        	 // compareTo returns 0 only for an exact match, so a rename that differs only
		        	 // in letter case is accepted.
		        	 if(_name.compareTo(name) == 0){
	        			 UIUtil.showToast(RenProgramDlg.this.getContext().getResources().getString(R.string.newname_tip_str), 100);
	        			 return;
	        		 }
		        	 if(mIUICallBack!=null){
		        		 mIUICallBack.renProgram(mpos,_name);
		        	 }
		        	 dismiss();
	         break;
	        }
 }
};
	public interface IUICallBack
	{
		void renProgram(int pos,String str);
	}
}
