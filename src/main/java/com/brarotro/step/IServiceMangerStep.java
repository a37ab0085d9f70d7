/*
 * Defines three logon codes, 1 to 3, and two later step codes, 10 and 20.
 */
package com.brarotro.step;

public interface IServiceMangerStep extends IBaseStep{
	
	int mReStartService_Logon_Step = IBaseStep.mLogonStep+1;
	int mGetStateService_Logon_Step = IBaseStep.mLogonStep+2;
	int mTry_Logon_Step = IBaseStep.mLogonStep+3;
	
	int mReStartService_Step = IBaseStep.mLogonStep+10;
	int mGetStateService_Step = IBaseStep.mLogonStep+20;
}
