/*
 * Integer codes for Message.what that notifyUI callbacks read. The values are distinct but do not
 * form one unbroken run.
 */
package com.brarotro.handle;

/**
 * 非特殊說明均與UI控件相關
 * Message帶的事件,在UIHandler的notifyUI()回掉方法中被處理
 * */
public class UIHandlerEvent {
	
	//改變播放進度條,與進度條有關的都使用此事件
	public static final int SEEKTOCURTIME_UIHANDLEREVENT=0;
	
	//播放下一個節目
	public static final int PLAYNEXT_UIHANDLEREVENT=1;
	
	//向服務器請求播放狀態
	public static final int PLAYSTATUS_UIHANDLEREVENT=2;
	
	//移除終端
	public static final int REMOVETERM_UIHANDLEREVENT=3;
	
	//設置音量
	public static final int ADJUSTVOL_UIHANDLEREVENT=4;
	/**
	 * 41 lies outside the run 0 to 6, so a range check over 0..6 misses it.
	 */
	public static final int ADJUSTVOL_FAILED_UIHANDLEREVENT=41;
	
	//控件控製,顯示或隱藏增減終端按鈕
	public static final int REMOVEMORETERM_UIHANDLEREVENT=5;
	public static final int ADDMORETERM_UIHANDLEREVENT=6;
	
}
