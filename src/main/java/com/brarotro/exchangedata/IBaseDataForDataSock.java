/*
 * Supplies a Handler through its own method, separate from IBaseData's getHandle.
 */
package com.brarotro.exchangedata;

import android.os.Handler;

public interface IBaseDataForDataSock {

	public Handler getHandleForDataSock();
}
