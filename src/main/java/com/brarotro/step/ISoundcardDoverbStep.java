/*
 * Defines step codes: logon codes 1 to 3, then later steps at 10 to 13, 20 and 21, and 30.
 */
package com.brarotro.step;

public interface ISoundcardDoverbStep extends IBaseStep{
	int mPlay_Logon_step        =   IBaseStep.mLogonStep+1;
	int mStop_Logon_step        =   IBaseStep.mLogonStep+2;
	/**
	 * Its value of 3 differs from the same-named constant in IRealtimeFilePlayStep, which is 1000.
	 */
	int mHearbeat_Logon_step    =   IBaseStep.mLogonStep+3;
	
	int mNewSession_step        =   IBaseStep.mLogonStep+10;
	int mAddTermToSession_step  =   IBaseStep.mLogonStep+11;
	int mStartSession_step      =   IBaseStep.mLogonStep+12;
	int mStartPlay_step         =   IBaseStep.mLogonStep+13;
	
	int mStopPlay_step          =   IBaseStep.mLogonStep+20;
	int mDeleteSession_step     =   IBaseStep.mLogonStep+21;
	int mSendHearbeat_step      =   IBaseStep.mLogonStep+30;
}
