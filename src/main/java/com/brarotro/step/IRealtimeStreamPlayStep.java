/*
 * Defines step codes, with logon codes 1 to 4 and later steps at 10 to 14, 20 and 30. The names
 * mRemoveTerm_Logon_step and mRemoveTerm_step recur in IRealtimeFilePlayStep as 2001 and 2021, so
 * a class implementing both must qualify them when used.
 */
package com.brarotro.step;

public interface IRealtimeStreamPlayStep extends IBaseStep{
	int mNewSession_Logon_step     = IBaseStep.mLogonStep + 1;
	int mDeleteSession_Logon_step  = IBaseStep.mLogonStep + 2; 
	int mRemoveTerm_Logon_step     = IBaseStep.mLogonStep + 3; 
	int mSetSessionVol_Logon_step  = IBaseStep.mLogonStep + 4;
	 
	int mNewSession_step                   = IBaseStep.mLogonStep + 10;     
	int mAddTermToSession_step             = IBaseStep.mLogonStep + 11;
	int mStartupSession_step               = IBaseStep.mLogonStep + 12;  
	int mSetSessionVol_step                = IBaseStep.mLogonStep + 13;   
	int mNewSession_SetVol_step            = IBaseStep.mLogonStep + 14;
	
	int mDeleteSession_step                = IBaseStep.mLogonStep + 20;  
	int mRemoveTerm_step                   = IBaseStep.mLogonStep + 30;   
}
