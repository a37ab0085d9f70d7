/*
 * Defines step codes in logon/action pairs, each action code one above its logon code: 1/2, 3/4
 * and 20/21.
 */
package com.brarotro.step;

public interface IProgramListStep extends IBaseStep{
	int mGetSubStepLogon              = IBaseStep.mLogonStep+1;
	int mGetSubStep                   = IBaseStep.mLogonStep+2;
	int mDelProgramStepLogon          = IBaseStep.mLogonStep+3;
	int mDelProgramStep               = IBaseStep.mLogonStep+4;
	int mEditProgramStepLogon         = IBaseStep.mLogonStep+20;
	int mEditProgramStep              = IBaseStep.mLogonStep+21;
}
