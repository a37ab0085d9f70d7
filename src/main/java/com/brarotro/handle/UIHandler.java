/*
 * Forwards every message to the callback given at construction; when that callback is null, each
 * message is dropped without effect.
 */
package com.brarotro.handle;

import android.os.Handler;
import android.os.Message;

public class UIHandler extends Handler {

	IUIHandlerCallback mIUIHandlerCallback;
	
	public UIHandler(IUIHandlerCallback callback) {
		mIUIHandlerCallback=callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if(mIUIHandlerCallback!=null){
			mIUIHandlerCallback.notifyUI(msg);
		}
	}

}
