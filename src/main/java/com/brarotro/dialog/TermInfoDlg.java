/*
 * Shows one terminal's details as multi-line text, with extra fields when the logged-in user is a
 * manager. setTermData must be called before the dialog is first shown, since initUi formats the
 * text once from onCreate. The dialog cannot be dismissed by touching outside it.
 */
package com.brarotro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.ipaircontrol.R;

public class TermInfoDlg extends Dialog
{
	Context context;
	Term    term;
	public TermInfoDlg(Context context){ 
		super(context);
		this.context = context;
		
		this.setCanceledOnTouchOutside(false);
	}
	public TermInfoDlg(Context context,int theme){
		super(context, theme);
		this.context = context;
		this.setCanceledOnTouchOutside(false);
	}
	public void setTermData(Term data){
		term = data;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		  super.onCreate(savedInstanceState);
		  
		  setContentView(R.layout.layout_terminfo);
		  
		  initUi();
	}
	void initUi()
	{
		TextView oneTermTextView = (TextView)findViewById(R.id.oneterminfo_txtview_id);
		// Without a terminal or the text view, the layout's default text is left as is.
		if ( null == term || null == oneTermTextView) 
			return;
		//显示在线状态
		String workStatus = TermDataMana.getInstance().WorkStatusIntToString(context, term.mStatus);
		
		String text;
		// 管理员登录时显示终端更多信息
		if (LogonInfo.getInstance().IsManager()) {
			text = String.format("终端ID:%d\r\n终端名称:%s\r\n终端IP:%s\r\n中继IP:%s\r\n终端音量:%d\r\n状态:%s\r\n会话ID:%s\r\n终端类型:%d\r\n通话编码:%s\r\n呼叫中心:%s\r\n缺省登录码:%s",
					term.mID, 
					getStr(term.mName),
					getStr(term.mTermIp),
					getStr(term.mRelayIp),
					term.mVol,
					getStr(workStatus),
					getStr(term.mSessionID),
					term.nType,
					getStr(term.mNumber),	
					getStr(term.mcallcenter),
					getStr(term.mdefaultlogin)
					);
			
			
		} else {
			text = String.format("终端ID:%d\r\n终端名称:%s\r\n终端IP:%s\r\n中继IP:%s\r\n终端音量:%d\r\n状态:%s\r\n会话ID:%s\r\n终端类型:%d", 
					term.mID, 
					getStr(term.mName),
					getStr(term.mTermIp),
					getStr(term.mRelayIp),
					term.mVol,
					getStr(workStatus),
					getStr(term.mSessionID),
					term.nType
					);	
		}
		
		oneTermTextView.setText(text);
	}
	/**
	 * Maps null and empty strings to an empty string so the format never prints the word null.
	 */
	private String getStr(String v) {
		return TextUtils.isEmpty(v) ? "" : v;
	}
}
