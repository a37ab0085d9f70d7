/*
 * Receives each Message that UIHandler handles on its thread.
 */
package com.brarotro.handle;

import android.os.Message;

public interface IUIHandlerCallback {
	public void notifyUI(Message msg);
}
