/*
 * Defines a single step code equal to the base plus ten.
 */
package com.brarotro.step;

public interface ICourseTaskUIStep extends IBaseStep{
	int mListCourseTask = IBaseStep.mLogonStep+10; 
}
