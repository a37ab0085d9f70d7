/*
 * Defines paired step codes: logon codes 1 to 6 and later codes 10 to 60, in the same order by
 * name, so logon code n pairs with code 10n. For example, the delete pair is 2 and 20.
 */
package com.brarotro.step;

public interface IOneCourseTaskManagerStep extends IBaseStep {
	int nNew_CourseTask_logon_step      = IBaseStep.mLogonStep+1;
	int nDelete_CourseTask_logon_step   = IBaseStep.mLogonStep+2;
	int nStop_CourseTask_logon_step     = IBaseStep.mLogonStep+3;
	int nPlay_CourseTask_logon_step     = IBaseStep.mLogonStep+4;
	int nEdit_CourseTask_logon_step     = IBaseStep.mLogonStep+5;
	int nGetProgramInfo_CourseTask_logon_step = IBaseStep.mLogonStep+6;

	
	int nNew_CourseTask_step  = IBaseStep.mLogonStep+10;
	int nDelete_CourseTask_step  = IBaseStep.mLogonStep+20;
	int nStop_CourseTask_step  = IBaseStep.mLogonStep+30;
	int nPlay_CourseTask_step  = IBaseStep.mLogonStep+40;
	int nEdit_CourseTask_step  = IBaseStep.mLogonStep+50;
	int nGetProgramInfo_CourseTask_step  = IBaseStep.mLogonStep+60;
}
