/*
 * Callbacks that mark the start and the stop of seek-bar scrolling.
 */
package com.brarotro.iface;

public interface onSeekBarScrolling {

	public void StartScroll();
	public void StopScroll();
}
