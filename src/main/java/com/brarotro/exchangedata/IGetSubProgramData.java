/*
 * Subtype of IBaseData that adds no methods, only a distinct type.
 */
package com.brarotro.exchangedata;

public interface IGetSubProgramData extends IBaseData{
	
}
