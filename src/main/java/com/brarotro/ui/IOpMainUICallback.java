/*
 * Callback contract for showing a progress indicator chosen by id and hiding it.
 */
package com.brarotro.ui;

public interface IOpMainUICallback 
{
	void ShowProgress(int  progressId);
	void HideProgress();
	
}
