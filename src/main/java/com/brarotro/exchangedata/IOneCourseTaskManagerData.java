/*
 * Subtype of IBaseData that OneCourseTaskManager implements; it adds no methods.
 */
package com.brarotro.exchangedata;

public interface IOneCourseTaskManagerData extends IBaseData{
	
}
