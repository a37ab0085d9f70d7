/*
 * Defines one logon code, 1, and one later step code, 10.
 */
package com.brarotro.step;

public interface ISoundcardStep  extends IBaseStep{
	
	int mGetSoundcard_Logon_step  = IBaseStep.mLogonStep + 1;
	int mGetSoundcard_step        = IBaseStep.mLogonStep + 10;       
}
