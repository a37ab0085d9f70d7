/*
 * Defines two logon codes, 1 and 2, and their later steps, 10 and 20.
 */
package com.brarotro.step;

public interface ITermlistenStep extends IBaseStep {

	int mStartListen_Logon_step = IBaseStep.mLogonStep + 1;
	int mStopListen_Logon_step = IBaseStep.mLogonStep +2;
	
	int mStartTermListen_step = IBaseStep.mLogonStep + 10;   
	int mStopTermListen_step  = IBaseStep.mLogonStep + 20;    
	
	
}
