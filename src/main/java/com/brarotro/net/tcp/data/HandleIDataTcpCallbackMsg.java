/*
 * Codes DataSockThread posts in what, covering connect failure, progress, finish, error, missing
 * file and stop.
 */
package com.brarotro.net.tcp.data;

public interface HandleIDataTcpCallbackMsg {
	int TCP_CONNECT_FAIL = -1;
	int TCP_CONNECT_SUCC = 0;
	int TCP_SEND_DATA = 1;
	int TCP_SEND_FINISH_DATA = 2;
	int TCP_SEND_ERROR_DATA = 3;
	int TCP_FILENOEXIST_DATA = 4;
	int TCP_SEND_CLOSE = 5;
}
