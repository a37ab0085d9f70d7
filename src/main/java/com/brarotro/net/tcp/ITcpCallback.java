/*
 * Receiver that the handler calls with each TCP result message.
 */
package com.brarotro.net.tcp;

import android.os.Message;

public interface ITcpCallback {
	void notifyUI(Message iMsg);
}
