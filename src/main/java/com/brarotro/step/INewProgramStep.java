/*
 * Defines seven step codes as offsets from the base: one logon code at 1, a run at 10 to 12, then
 * 20, 40 and 41.
 */
package com.brarotro.step;

public interface INewProgramStep extends IBaseStep{
	int mNewProgram_Logon_step           = IBaseStep.mLogonStep+1;
	int mAddProgram_step                 = IBaseStep.mLogonStep+10;
	int mPutFile_Program_step            = IBaseStep.mLogonStep+11;
	int mGetLen_Program_step             = IBaseStep.mLogonStep+12;
	int mAbort_FileTranse_Program_step   = IBaseStep.mLogonStep+20;
	int mListRoot_Dir_step               = IBaseStep.mLogonStep+40;
	int mMkUserDir_step                  = IBaseStep.mLogonStep+41;
}
