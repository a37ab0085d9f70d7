/*
 * Uploads one file over a new TCP connection on its own thread: run connects, SendData streams the
 * file in chunks of up to 5120 bytes, and the socket is closed when run ends. Progress and outcome
 * go to the handler from the IBaseDataForDataSock source as HandleIDataTcpCallbackMsg codes.
 * setDataFile must be called before start. stopUpLoad asks the loop to stop after the current
 * chunk, while stopThread also closes the socket and waits up to one second.
 */
package com.brarotro.net.tcp.data;

import android.os.Handler;
import android.os.Message;

import com.brarotro.exchangedata.IBaseDataForDataSock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class DataSockThread extends Thread {
	/**
	 * Written under mexitSynOb by both stop methods and read between chunks, so a stop takes
	 * effect only after the chunk in progress.
	 */
	volatile boolean bExit = false;
	Object mexitSynOb = new Object();
	Handler mHandler;
	/**
	 * Read once, when SendData opens the file.
	 */
	String strDataFile = "";
	final int MSENDBUFF_LEN = 5 * 1024;// 发送数据的buff大小

	SocketChannel mSocketChanel = null;
	String mIp = "10.0.0.1";
	int mPort = 8000;

	boolean bOnlyReceive = false;// 创建只接收的线程
	IBaseDataForDataSock mIBaseData;

	/**
	 * 
	 * @param iIP
	 *            tcp服务器地址
	 * @param iPort
	 *            端口号
	 * @param iBaseData
	 *            回调消息接口
	 */
	public DataSockThread(String iIP, int iPort, IBaseDataForDataSock iBaseData) {
		mIp = iIP;
		mPort = iPort;
		mIBaseData = iBaseData;
		// Without a data source no progress or result messages are posted.
		if (mIBaseData != null)
			mHandler = mIBaseData.getHandleForDataSock();
	}

	public void setDataFile(String strDataFile) {
		this.strDataFile = strDataFile;
	}

	public void run() {
		boolean bConnected = connectServer();
		if (bConnected) {
			// The return value is ignored; outcomes reach callers only as messages.
			SendData();
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = HandleIDataTcpCallbackMsg.TCP_CONNECT_FAIL;
				mHandler.sendMessage(msg);
			}
		}
		closeSocket();
	}

	/**
	 * Returns 1 after sending the whole file or stopping early, -1 for a missing file or an
	 * exception, and 1 with no message when the socket is not connected.
	 */
	int SendData() {
		if (mSocketChanel == null)
			return 1;
		if (mSocketChanel.isConnected() == false)
			return 1;
		FileInputStream fis = null;
		try {
			File newfile = new File(strDataFile);
			if (!newfile.exists()) {
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = HandleIDataTcpCallbackMsg.TCP_FILENOEXIST_DATA;
					mHandler.sendMessage(msg);
				}
				return -1;
			}
			// Taken once before reading and reported as the total in arg2.
			long curfileSize = newfile.length();
			fis = new FileInputStream(newfile);
			byte[] sendByteBuft = new byte[MSENDBUFF_LEN];
			int numRead = 0;
			long sendTotal = 0;
			boolean bContExit = false;
			// read runs before the flag test, so after a stop one more chunk is read but not sent;
			// end of file returns -1 and ends the loop.
			while ((numRead = fis.read(sendByteBuft)) > 0 && !bContExit) {
				ByteBuffer writeBuffer = ByteBuffer.allocate(numRead);
				writeBuffer.put(sendByteBuft, 0, numRead);
				writeBuffer.position(0);
				// For example, a 12000-byte file goes in chunks of 5120, 5120 and 1760, reporting
				// 5120, 10240 and 12000 of 12000.
				sendTotal += mSocketChanel.write(writeBuffer);
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = HandleIDataTcpCallbackMsg.TCP_SEND_DATA;
					// Both counts are cast to int, so sizes above 2147483647 bytes come out
					// wrapped.
					msg.arg1 = (int) sendTotal;
					msg.arg2 = (int) curfileSize;
					mHandler.sendMessage(msg);
				}
				try {
					// Paces the upload at one chunk per 10 ms plus send time.
					sleep(10);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				synchronized (mexitSynOb) {
					bContExit = bExit;
				}
			}
			// Rechecked so that a stop during the last chunk reports TCP_SEND_CLOSE instead of
			// finish, even though the whole file was sent.
			boolean bExitTemp = false;
			synchronized (mexitSynOb) {
				bExitTemp = bExit;
			}

			if (bExitTemp == false && mHandler != null) {
				Message msg = new Message();
				msg.what = HandleIDataTcpCallbackMsg.TCP_SEND_FINISH_DATA;
				mHandler.sendMessage(msg);
			} else if (bExitTemp == true && mHandler != null) {
				Message msg = new Message();
				msg.what = HandleIDataTcpCallbackMsg.TCP_SEND_CLOSE;
				mHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// After a stop, an exception such as a write on the socket stopThread closed is not
			// reported as an error.
			if (bExit == false && mHandler != null) {
				Message msg = new Message();
				msg.what = HandleIDataTcpCallbackMsg.TCP_SEND_ERROR_DATA;
				mHandler.sendMessage(msg);
			}
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return -1;
		}
		// Reached on both normal paths; the missing-file path returns before a stream was opened.
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return 1;
	}

	/**
	 * On failure the opened channel is left for run's closeSocket, and false is returned.
	 */
	boolean connectServer() {
		boolean bConnected = false;
		try {
			mSocketChanel = SocketChannel.open();
			InetAddress inetAddress = InetAddress.getByName(mIp);
			InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, mPort);
			mSocketChanel.socket().connect(socketAddress, 30 * 1000);
			bConnected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bConnected;
	}

	void closeSocket() {
		if (mSocketChanel != null) {
			try {
				mSocketChanel.close();
				mSocketChanel = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only sets the flag; the upload ends with TCP_SEND_CLOSE and run closes the socket.
	 */
	public void stopUpLoad() {
		synchronized (mexitSynOb) {
			bExit = true;
		}
	}
	/**
	 * Also closes the socket so a blocked write fails at once, then waits up to one second for run
	 * to end.
	 */
	public void stopThread() {
		synchronized (mexitSynOb) {
			bExit = true;
		}
		try {
			if (mSocketChanel != null) {
				try {
					if (mSocketChanel.isConnectionPending() == false) {
						closeSocket();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void enableOnlyReceiv() {
		bOnlyReceive = true;
	}

	public void enableContinue() {

	}
}
