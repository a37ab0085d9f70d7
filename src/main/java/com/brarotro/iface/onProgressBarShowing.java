/*
 * Lets a component show or hide a progress bar and query its state.
 */
package com.brarotro.iface;

public interface onProgressBarShowing {
	public void showProgressBar();
	public void hideProgressBar();
	public boolean getProgressBarStatue();
}
