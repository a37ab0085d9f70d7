/*
 * Result codes that ShortConnectingThread posts in a message's what field.
 */
package com.brarotro.net.tcp;

public interface HandleITcpCallbackMsg {
	int TCP_CONNECT_FAIL = -1;
	int TCP_CONNECT_SUCC = 0;
	int TCP_RECEIVE_DATA = 1;
	int TCP_SEND_RECEIVE_ERR = -2;
}
