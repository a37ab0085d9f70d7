/*
 * Supplies a Handler and the text to send for one request.
 */
package com.brarotro.exchangedata;

import android.os.Handler;

public interface IBaseData {

	public Handler getHandle();
	public String getSendData();
}
