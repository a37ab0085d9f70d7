/*
 * Hands each upload message this Android handler receives to the IDataTcpCallback given at
 * construction, on the handler's looper thread, or drops it when that callback is null.
 */
package com.brarotro.net.tcp.data;

import android.os.Handler;
import android.os.Message;

public class HandleIDataTcpCallback extends Handler implements HandleIDataTcpCallbackMsg{
	
	IDataTcpCallback callback;
	public HandleIDataTcpCallback(IDataTcpCallback callback){
		this.callback = callback;
	}
	@Override
	public void handleMessage(Message iMsg) {
		if(callback != null){
			callback.notifyUIForDatSock(iMsg);
		}
	}
	
}
