/*
 * Shows a splash screen and moves on to the login screen about two seconds after the window
 * attaches. onCreate picks a splash layout from the meta-data value returned by
 * UIUtil.getMetaDate, falling back to a default layout. onAttachedToWindow queues a delayed
 * message on mHandler, whose handler calls goLoginPage, and onDestroy clears that queue.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

/**
 * 欢迎界面
 */
public class FlashAcitivty extends Activity {
	/**
	 * Any message delivered here leads to the login screen; what the message contains is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			goLoginPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = null ;
		
		String currType = UIUtil.getMetaDate(this);
		
		Log.i("ant--->type", currType + "");
		
		if("itc".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_itc, null);
		}else if("3a".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_3a, null);
		}else if("crx".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_crx, null);
		}else if("sl".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_sl, null);
		}else if("ls".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_ls, null);
		}else if("zx".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_zx, null);
		}else if("dc".equals(currType)) {
			view = inflater.inflate(R.layout.layout_flashacitivty_dc, null);
		}else {
			view = inflater.inflate(R.layout.layout_flashacitivty, null);
		}
		
		if ("ceopa".equals(currType)) {
			TextView txt = (TextView) view.findViewById(R.id.tv_copyright_str);
			txt.setText(R.string.copyright_str_ceopa);
			view.findViewById(R.id.iv_logo_about).setVisibility(View.INVISIBLE);
		}

		setContentView(view);
	}

	/**
	 * 窗口加载后延迟两秒进入登录界面
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Message msg = new Message();
		mHandler.sendMessageDelayed(msg, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed by the back key must not open the login page afterwards.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Finishing before starting the login screen removes the splash from the back stack, so
	 * pressing back on the login screen does not return here.
	 */
	private void goLoginPage() {
		finish();
		startActivity(new Intent(FlashAcitivty.this, LogAcitivityCT.class));
	}
}
