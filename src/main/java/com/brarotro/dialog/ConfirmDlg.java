/*
 * Shows a confirmation prompt with an optional message and passes a caller-supplied position back
 * to one of two callbacks. Callers set the message and position with setInfo before the dialog is
 * shown, because onCreate reads them only once. OK reports through IUICallBack.deleteItem, cancel
 * reports through the optional IUICallBackCancel.cancelOp, and both buttons then dismiss the
 * dialog.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;

public class ConfirmDlg extends Dialog
{
	Context mcontext;
	IUICallBack mIUICallBack;
	IUICallBackCancel mIUICallBackCancel;
	String info;
	/**
	 * Position handed back unchanged to whichever callback runs; it stays 0 if setInfo is never
	 * called.
	 */
	int    mpos;
	TextView titleTv;
	public ConfirmDlg(Context context,final IUICallBack mIUICallBack)
    { 
		super(context,R.style.myDialogTheme); 
		mcontext = context;
		this.mIUICallBack = mIUICallBack;		
	}
	
	public void setIUICallBackCancel(IUICallBackCancel mIUICallBackCancel){
		this.mIUICallBackCancel = mIUICallBackCancel;
	}

	public void setInfo(String info,int index){
		this.info = info;
		this.mpos = index;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_confirm_dlg);
		
		titleTv = (TextView)findViewById(R.id.title_replayaddr_manager);
		titleTv.setText(mcontext.getResources().getString(R.string.confirm_str));
		
		// A null or empty message leaves the layout's own text in place.
		if(null!=info&&info.length()>0)
			((TextView)findViewById(R.id.name_id)).setText(info);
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
	        	 // The cancel callback is optional, so without one the button just closes the
	        	 // dialog.
	        	 if(mIUICallBackCancel!=null)
	        		 mIUICallBackCancel.cancelOp(mpos);
	        	dismiss();
	        	break;
	         case R.id.ok_bt: 	
	        	 if(mIUICallBack!=null)
	        		 mIUICallBack.deleteItem(mpos);
	        	 dismiss();
	         break;
	        }
 }
};
	public interface IUICallBack
	{
		void deleteItem(int pos);
	}
	public interface IUICallBackCancel
	{
		void cancelOp(int pos);
	}
}
