/*
 * Collects a name and an IP address for a relay entry, either creating a new entry or editing an
 * existing one depending on the type given at construction. For editing, setEditInfo must supply
 * the current values and position before the dialog is shown, because onCreate copies them into
 * the fields once. On OK both fields must be non-empty and the address must pass
 * UIUtil.isIpAddress; only then is the callback invoked and the dialog closed.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class NewReplayAddrDlg extends Dialog
{
	IUICallBack mIUICallBack;
	String name;
	String addr;
	int    mpos;
	/**
	 * 0 means create; 1 means edit and prefills the fields; any other value leaves the title unset
	 * yet still reports through edit on OK.
	 */
	int    mType=0;
	Context mcontext;
	TextView titleTv;
	public NewReplayAddrDlg(Context context,int themeResId,int type,final IUICallBack mIUICallBack)
	{
		super(context, themeResId);
		mcontext  = context;
		mType = type;
		this.mIUICallBack = mIUICallBack;
		
	}
	public void setEditInfo(String _name, String _addr,int pos){
		name = _name;
		addr = _addr;
		mpos = pos;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_newreplayaddr_dlg);
		
		titleTv = (TextView)findViewById(R.id.title_replayaddr_manager);
		if(mType == 0)
			titleTv.setText("中继配置 - 新建");
		else if(1==mType){
			titleTv.setText("中继配置 - 编辑");
			((EditText)findViewById(R.id.name_id)).setText(name);
			((EditText)findViewById(R.id.addr_id)).setText(addr);
		}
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
		        	 
		        	 String name = ((EditText)findViewById(R.id.name_id)).getEditableText().toString();
		        	 String addr = ((EditText)findViewById(R.id.addr_id)).getEditableText().toString();
		        	 // Each failed check shows a toast and returns without dismissing, so the user
		        	 // can correct the input.
		        	 if(TextUtils.isEmpty(name)||TextUtils.isEmpty(addr)){
		        		 UIUtil.showToast(NewReplayAddrDlg.this.getContext().getResources().getString(R.string.nameoraddr_isnull_str), 100);
		        		 return;
		        	 }
		        	 
		        	 Resources res = mcontext.getResources();
		        	 if(!UIUtil.isIpAddress(addr))
		        	 {
		        		 UIUtil.showToast(res.getString(R.string.ip_format_err_str), Toast.LENGTH_SHORT);
		        		 return;
		        	 }
		        	 
		        	 if(mIUICallBack!=null){
		        		// The position from setEditInfo travels only to edit; new entries get no
		        		// position.
		        		if(mType == 0)
		        		 mIUICallBack.newcreate(name,addr);
		        		else
		        		 mIUICallBack.edit(name, addr,mpos);
		        	 }
		        	 dismiss();
	         break;
	        }
 }
};
	public interface IUICallBack
	{
		void newcreate(String name, String addr);
		void edit(String name, String addr,int pos);
	}
}
