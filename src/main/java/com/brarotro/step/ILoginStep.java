/*
 * Defines one step code, 10; ITermStep has a same-named constant equal to 50.
 */
package com.brarotro.step;

public interface ILoginStep extends IBaseStep {
	int mCheckType_step            =   IBaseStep.mLogonStep+10;
}
