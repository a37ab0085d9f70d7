/*
 * A full-screen popup with a five-entry program-play menu (edit, delete, pause, stop, play) whose
 * panel is placed at a left margin and y the caller gives. The caller sets the list position with
 * setdatapos before opening the menu through showAtLocation. Each click closes the popup and
 * passes that position to the matching callback method.
 */
package com.brarotro.popwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class ProgramPlayPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mposition;
	
	/**
	 * This constructor sets no content, view or context. showAtLocation needs both view and
	 * context, so it must be used only on a window from the two-argument constructor.
	 */
	public ProgramPlayPopupWindow(Context context) {
		super(context);
	}
	
	public ProgramPlayPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    
		// super(context) makes the window pick up the context's default popup-window style, unlike
		// the no-argument constructor used by the other menus.
		super(context); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_programplay, null); 
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.edit_play_program_file_id).setOnClickListener(onClickListener);	    
	    view.findViewById(R.id.del_play_program_file_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.pause_play_program_file_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.stop_play_program_file_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.play_play_program_file_id).setOnClickListener(onClickListener);
	    
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.edit_play_program_file_id:				
				dismiss();
				// There is no null check, so the callback must be non-null.
				mOpPopWindowMenuCallback.editPlayProgram(mposition);
				break;
				
			case R.id.del_play_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.deletePlayProgram(mposition);
				break;
				
			case R.id.pause_play_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.PausePlayProgram(mposition);
				break;
				
			case R.id.stop_play_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.StopPlayProgram(mposition);
				break;
				
			case R.id.play_play_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.PlayPlayProgram(mposition);
				break;
			}
		}
	};

    // 外部调用该函数
 	public void showAtLocation(View viewParent, int leftMargin, int btnY, boolean defshow) {		
 		int margin;
 		float itemHeight = 0;
 		
 		if(defshow){ // 默认向下显示
 			margin = btnY; 
 		}else{
 			itemHeight = context.getResources().getDimension(R.dimen.popwindow_menuitem_height);
 			// Lifting by five item heights makes the five-entry panel end at btnY; with btnY 800
 			// and an item height of 60px the top margin is 500.
 			margin = (int)(btnY - 5*itemHeight); // 向上显示
 		}
 		 
 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.pos_popwindow_ll_playprogram_id).getLayoutParams();
 		params.topMargin = margin;
 		// The horizontal margin is applied as given in both directions, so the caller supplies the
 		// panel's left edge in pixels within the full-screen window.
 		params.leftMargin = leftMargin;
 		
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void editPlayProgram(int pos);
 		public void deletePlayProgram(int pos);
 		
 		public void PausePlayProgram(int pos);
 		public void StopPlayProgram(int pos);
 		public void PlayPlayProgram(int pos);
 	}

}
