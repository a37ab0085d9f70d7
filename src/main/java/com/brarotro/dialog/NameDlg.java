/*
 * Asks for a name, prefilled with a numbered default built from a counter kept in shared
 * preferences, and hands a non-empty result to IUICallBack.ok. The counter is loaded into
 * UIUtil.speakNameIndex each time the layout is created. It is advanced and saved only when the
 * user accepts the default text unchanged, so the next default gets the following number. setName
 * and setTitle may be called before or after the dialog is shown: before, the value is buffered
 * and applied in onCreate; after, it goes straight to the view.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class NameDlg extends Dialog
{
	Context mcontext;
	IUICallBack mIUICallBack;
	IUICallBackCancel mIUICallBackCancel;
	TextView titleTv;
	EditText etName;
	Resources rs;
	String recordInitName="";		//默认语音留言名。如：留言1 留言2
	String newName="";
	String newTitle="";
	
	public NameDlg(Context context,final IUICallBack mIUICallBack)
    { 
		super(context,R.style.myDialogTheme); 
		mcontext = context;
		this.mIUICallBack = mIUICallBack;
		rs = mcontext.getResources();
	}
	
	public void setIUICallBackCancel(IUICallBackCancel mIUICallBackCancel){
		this.mIUICallBackCancel = mIUICallBackCancel;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_name_dlg);
		
		titleTv = (TextView)findViewById(R.id.title_replayaddr_manager);
		titleTv.setText(rs.getString(R.string.set_name));
		
		if (!TextUtils.isEmpty(newTitle)) {
			titleTv.setText(newTitle);
		}

		//设置输入框默认值
		UIUtil.speakNameIndex = mcontext.getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE)
				.getInt("speakNameIndex", 1);	 // getSharedPreferences sp文件
		// With a stored index of 3, the default is the record_num format filled with 3;
		// recordInitName remembers it for the comparison on OK.
		String defaultName = String.format(rs.getString(R.string.record_num), UIUtil.speakNameIndex);

		etName = ((EditText)findViewById(R.id.etName));
		etName.setText(defaultName);
		recordInitName = defaultName;
		
		// A buffered name replaces the text but not recordInitName, so the counter advances only
		// if the submitted text still equals the numbered default.
		if (!TextUtils.isEmpty(newName)) {
			etName.setText(newName);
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
		         case R.id.cancel_bt:			//取消
		        	 if(mIUICallBackCancel!=null){
		        		 mIUICallBackCancel.cancel();
		        	 }
		        	dismiss();
		        	break;
		         case R.id.ok_bt: 				//确定
		        	 String name = etName.getEditableText().toString();
		        	 // An empty field keeps the dialog open after the toast.
		        	 if (TextUtils.isEmpty(name)) {
						UIUtil.showToast(rs.getString(R.string.name_not_null), Toast.LENGTH_LONG);
		        		 return;
					}
		        	// The counter is only advanced when a callback exists to receive the name.
		        	if (null != mIUICallBack) {
		        		mIUICallBack.ok(name);

						// 自增留言默认名序号，供下一次默认使用
						if (name.equals(recordInitName)) {
							UIUtil.speakNameIndex++;

							SharedPreferences settings = NameDlg.this.mcontext.getSharedPreferences("BRAROTROSharedPreferences",	Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("speakNameIndex", UIUtil.speakNameIndex);
							editor.commit();
						}
					}
					dismiss();
	         break;
	        }
 }
};
	public interface IUICallBack
	{
		void ok(String name);
	}
	public interface IUICallBackCancel
	{
		void cancel();
	}

	public void setName(String name) {
		if (!TextUtils.isEmpty(name)) {
			// Before onCreate the view does not exist yet, so the name is held in newName; empty
			// names are ignored in both cases.
			if (etName!=null) {
				etName.setText(name);
			} else {
				newName = name;
			}
		}
	}
	public void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			if (titleTv!=null) {
				titleTv.setText(title);
			} else {
				newTitle = title;
			}
		}
	}
}
