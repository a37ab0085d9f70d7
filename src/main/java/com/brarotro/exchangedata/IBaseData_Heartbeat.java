/*
 * Supplies a heartbeat send string; it does not extend IBaseData.
 */
package com.brarotro.exchangedata;

public interface IBaseData_Heartbeat {
	public String getSendData_Heartbeat();
}
