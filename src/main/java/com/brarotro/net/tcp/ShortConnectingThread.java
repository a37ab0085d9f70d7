/*
 * Runs one TCP connection on its own thread, with each round gated by a condition variable.
 * enableContinue opens the gate, and run then does one send-and-read exchange, or a single read
 * after enableOnlyReceiv. Outgoing text comes from the IBaseData source, or from the heartbeat
 * source when the type is 1, and is encoded as GBK. Every result is posted to the handler taken
 * from that source, with the code in what, any received text in obj and the type in arg1.
 */
package com.brarotro.net.tcp;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import com.brarotro.exchangedata.IBaseData;
import com.brarotro.exchangedata.IBaseData_Heartbeat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Connects once, then does one exchange per enableContinue() call until stopThread() or the server
 * closes the connection; results reach the handler as messages.
 */
public class ShortConnectingThread extends Thread {
	/**
	 * Set by stopThread from another thread or by a read that meets end of stream; the loop checks
	 * it before and after each wait.
	 */
	boolean bExit = false;
	/**
	 * Gate for each exchange: enableContinue and stopThread open it, and run closes it after
	 * waking so the next block waits again.
	 */
	ConditionVariable mCondition = new ConditionVariable();
	Handler mHandler;
	/**
	 * Echoed back in every message's arg1; the value 1 also makes SendAndReceiveData send the
	 * heartbeat text.
	 */
	int mType = 0;
	final String strEncode = "GBK";
	/**
	 * One read takes at most 5120 bytes; any further bytes stay in the socket for a later read.
	 */
	final int MRECEIVBUFF_LEN = 5 * 1024;// 接收数据的buff大小

	SocketChannel mSocketChanel = null;
	String mIp = "10.0.0.1";
	int mPort = 8000;

	boolean bOnlyReceive = false;// 创建只接收的线程

	IBaseData mIBaseData;
	/**
	 * Must be set through setBaseData_Hearbeat before an exchange runs with type 1, since it is
	 * used there without a check.
	 */
	IBaseData_Heartbeat mIbaseData_heartbeat;
	
	/**
	 * 
	 * @param iIP
	 *            tcp服务器地址
	 * @param iPort
	 *            端口号
	 * @param iBaseData
	 *            回调消息接口
	 */
	public ShortConnectingThread(String iIP, int iPort, IBaseData iBaseData) {
		mIp = iIP;
		mPort = iPort;
		mIBaseData = iBaseData;
		// Without a data source there is no handler, so sendMsg posts nothing.
		if (mIBaseData != null)
			mHandler = mIBaseData.getHandle();
	}
	public void  setType(int type){
		mType = type;
	}
	public void setBaseData_Hearbeat(IBaseData_Heartbeat iBaseData_Hearbeat){
		mIbaseData_heartbeat =  iBaseData_Hearbeat;
	}
	public int getType(){
		return mType;
	}
	
	public void run() {
		// The connect blocks this thread for up to 30 seconds.
		boolean bConnected = connectServer();
		if (bConnected) {
			while (!bExit) {
				try {
					// block returns at once while the condition is open; after stopThread opens
					// it, the exit check leaves the loop before the gate is closed.
					mCondition.block();
					if(bExit){
						break;
					}
					// Closing here makes the next block wait for a new call, so several
					// enableContinue calls made before this point merge into one exchange.
					mCondition.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bOnlyReceive == false)
					SendAndReceiveData();
				else {
					ReceiveData();
					// Receive-only mode lasts one pass; later passes send again unless
					// enableOnlyReceiv is called again.
					bOnlyReceive = false;
				}
			}
		} else {
			// A failed connect is reported once and the thread ends; no TCP_CONNECT_SUCC is ever
			// posted by this class.
			sendMsg(HandleITcpCallback.TCP_CONNECT_FAIL, null,mType);
		}
		closeSocket();
	}

	/**
	 * Returns 1 without sending when the socket, its connection or the data source is missing, or
	 * the text is empty; otherwise the received character count, or -1 on end of stream or an
	 * exception.
	 */
	int SendAndReceiveData() {
		if (mSocketChanel == null)
			return 1;
		if (mSocketChanel.isConnected() == false)
			return 1;
		if (mIBaseData == null)
			return 1;
		String strSendData = mIBaseData.getSendData();
		// The normal source is still queried first, then its text is replaced by the heartbeat
		// text.
		if(1 == mType){
			strSendData = mIbaseData_heartbeat.getSendData_Heartbeat();
		}
		
		if (strSendData == null || strSendData.length() <= 0) {
			return 1;
		}
		try {						
			byte[] btSendData = strSendData.getBytes(strEncode);
			ByteBuffer buffer = ByteBuffer.allocate(btSendData.length);
			buffer.put(btSendData);
			// Rewinds after put, which leaves the position at the end; without it write would find
			// nothing remaining and send zero bytes.
			buffer.position(0);
			mSocketChanel.write(buffer);
			
			ByteBuffer receiveBuffer = ByteBuffer.allocate(MRECEIVBUFF_LEN);
			// One blocking read returns once any bytes arrive, so the position afterwards is the
			// byte count.
			if (mSocketChanel.read(receiveBuffer) < 0) {
				// End of stream: the server closed the connection. The loop ends, and callers hear
				// of it as a lost connection.
				bExit = true;
				sendMsg(HandleITcpCallback.TCP_CONNECT_FAIL, null, mType);
				return -1;
			}
			// For example, a 12-byte reply leaves position 12, and exactly those 12 bytes are
			// copied out.
			byte[] btReceive = new byte[receiveBuffer.position()];
			receiveBuffer.position(0);
			receiveBuffer.get(btReceive);
			String strTemp = new String(btReceive, strEncode);
			// 回调
			sendMsg(HandleITcpCallback.TCP_RECEIVE_DATA, strTemp, mType);
			// Counts characters, not bytes, so two-byte GBK characters make this smaller than the
			// number of bytes read.
			return strTemp.length();
		} catch (Exception e) {
			e.printStackTrace();
			sendMsg(HandleITcpCallback.TCP_SEND_RECEIVE_ERR, null,mType);
		}
		return -1;
	}

	/**
	 * Posts a new Message only while a handler is set, so after stopThread clears it nothing is
	 * sent; any exception from posting is printed and dropped.
	 */
	void sendMsg(int iMsgWhat, Object iObj, int iArg1) {
		try {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = iMsgWhat;
				msg.obj = iObj;
				msg.arg1 = iArg1;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same read and reporting as SendAndReceiveData without the send step; it still returns 1
	 * early when there is no data source.
	 */
	int ReceiveData() {
		if (mSocketChanel == null)
			return 1;
		if (mSocketChanel.isConnected() == false)
			return 1;
		if (mIBaseData == null)
			return 1;
		try {

			ByteBuffer receiveBuffer = ByteBuffer.allocate(MRECEIVBUFF_LEN);
			if (mSocketChanel.read(receiveBuffer) < 0) {
				// End of stream: the server closed the connection. The loop ends, and callers hear
				// of it as a lost connection.
				bExit = true;
				sendMsg(HandleITcpCallback.TCP_CONNECT_FAIL, null, mType);
				return -1;
			}
			byte[] btReceive = new byte[receiveBuffer.position()];
			receiveBuffer.position(0);
			receiveBuffer.get(btReceive);
			String strTemp = new String(btReceive, strEncode);
			// 回调
			sendMsg(HandleITcpCallback.TCP_RECEIVE_DATA, strTemp,mType);
			return strTemp.length();
		} catch (Exception e) {
			e.printStackTrace();
			sendMsg(HandleITcpCallback.TCP_SEND_RECEIVE_ERR, null,mType);
		}
		return -1;
	}

	/**
	 * An unknown host, refusal or timeout returns false, leaving the opened channel for run's
	 * closeSocket.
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

	/**
	 * The field is nulled only when close succeeds.
	 */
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
	 * Removes queued messages with the four result codes and drops the handler, so a stopped
	 * thread's results never reach the callback.
	 */
	public void stopThread() {
		bExit = true;
		try {
			if (mHandler != null) {
				mHandler.removeMessages(HandleITcpCallback.TCP_SEND_RECEIVE_ERR);
				mHandler.removeMessages(HandleITcpCallback.TCP_CONNECT_FAIL);
				mHandler.removeMessages(HandleITcpCallback.TCP_CONNECT_SUCC);
				mHandler.removeMessages(HandleITcpCallback.TCP_RECEIVE_DATA);
				mHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Wakes a run blocked in block() so it sees the exit flag and leaves.
		if (mCondition != null)
			mCondition.open();
		try {
			if (mSocketChanel != null) {
				try {
					// Closing the channel makes a blocked read throw; that error goes nowhere
					// because the handler is already null.
					if (mSocketChanel.isConnectionPending() == false) {
						closeSocket();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Waits at most one second, so the thread may still be running when this returns.
			this.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lets one exchange through; if called while an exchange is running, the next block passes at
	 * once.
	 */
	public void enableContinue() {
		try {
			if (mCondition != null) {
				mCondition.open();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set this before enableContinue so the woken pass sees it.
	 */
	public void enableOnlyReceiv() {
		bOnlyReceive = true;
	}
}
