/*
 * Defines one step code, equal to the base plus one.
 */
package com.brarotro.step;

public interface ISetvolStep extends IBaseStep {
	int mSetvolStep            =   IBaseStep.mLogonStep+1;
}
