/*
 * Holds the base step code, zero, to which every other step constant adds an offset.
 */
package com.brarotro.step;

public interface IBaseStep {
	int mLogonStep = 0x00;
	
}
