/*
 * Receiver that HandleIDataTcpCallback calls with each upload message.
 */
package com.brarotro.net.tcp.data;

import android.os.Message;

public interface IDataTcpCallback {
	void notifyUIForDatSock(Message iMsg);
}
