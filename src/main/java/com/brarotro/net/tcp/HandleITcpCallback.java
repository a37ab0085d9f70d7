/*
 * Hands each message this Android handler receives to the ITcpCallback given at construction, on
 * the handler's looper thread, and ignores messages when that callback is null.
 */
package com.brarotro.net.tcp;

import android.os.Handler;
import android.os.Message;

public class HandleITcpCallback extends Handler implements HandleITcpCallbackMsg{
	
	ITcpCallback callback;
	public HandleITcpCallback(ITcpCallback callback){
		this.callback = callback;
	}
	@Override
	public void handleMessage(Message iMsg) {
		if(callback != null){
			callback.notifyUI(iMsg);
		}
	}
	
}
