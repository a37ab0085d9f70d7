/*
 * Defines step codes where each logon code at a multiple of ten is followed by its action one
 * above, as in 10/11, 20/21 and 30/31. The codes 1, 2, 40 and 50 stand alone.
 */
package com.brarotro.step;

public interface ITermStep extends IBaseStep {
	int mTerListStep            =   IBaseStep.mLogonStep+1;
	int mGetTermGroupListStep   =   IBaseStep.mLogonStep+2;
	
	int mNew_Logon_Step  =   IBaseStep.mLogonStep+10;
	int mNewTerm_Step  =   IBaseStep.mLogonStep+11;
	
	int mEdit_Logon_Step  =   IBaseStep.mLogonStep+20;
	int mEditTerm_Step  =   IBaseStep.mLogonStep+21;
	
	int mDelete_Logon_Step  =   IBaseStep.mLogonStep+30;
	int mDeleteTerm_Step   =   IBaseStep.mLogonStep+31;
	
	int mGetTermAttr_Step   =   IBaseStep.mLogonStep+40;
	int mCheckType_step  =   IBaseStep.mLogonStep+50;
}
