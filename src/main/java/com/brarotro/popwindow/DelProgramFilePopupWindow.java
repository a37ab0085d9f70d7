/*
 * A full-screen popup with the program-file menu (delete, new, edit), whose "new" entry is hidden
 * when the file type passed to the constructor is 1. The caller records the list position with
 * setdatapos and opens the menu below or above a given y with showAtLocation. A click closes the
 * popup and hands the stored position to the callback method for that entry.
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

public class DelProgramFilePopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	/**
	 * Set once in the constructor; it both hides the "new" entry and sets how many item heights
	 * the upward placement subtracts.
	 */
	int mFileType = -1; 
	int mposition;
	
	public DelProgramFilePopupWindow(int fileType, Context context, OpPopWindowMenuCallback callback) { 
	    super(); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    this.mFileType = fileType;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_program, null); 
	    
	    // 文件类型为1时不显示"新建"菜单项
	    if(1 == mFileType){
	    	view.findViewById(R.id.new_program_file_id).setVisibility(View.GONE);
	    }
	    
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.del_program_file_id).setOnClickListener(onClickListener);	    
	    // The listener stays attached even when this entry is hidden, but a GONE view takes no
	    // clicks, so newProgram is reached only for other file types.
	    view.findViewById(R.id.new_program_file_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.edit_program_file_id).setOnClickListener(onClickListener);
	     
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.del_program_file_id:				
				dismiss();
				// No null check here, so a callback must be given to the constructor.
				mOpPopWindowMenuCallback.deleteProgram(mposition);
				break;
			case R.id.new_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.newProgram(mposition);
				break;
			case R.id.edit_program_file_id:				
				dismiss();
				mOpPopWindowMenuCallback.editProgram(mposition);
				break;
			}
		}
	};

    // 外部调用该函数
 	public void showAtLocation(View viewParent, int btnY, boolean defshow) {		
 		int margin;
 		float itemHeight = 0;
 		
 		if(defshow){ // 默认向下显示
 			margin = btnY; 
 		}else{
 			itemHeight = context.getResources().getDimension(R.dimen.popwindow_menuitem_height);
 			// The panel is lifted by its shown items (two when "new" is hidden), so it ends at btnY.
 			// For example, with btnY 500, three items and an item height of 60px, the margin is 320.
 			margin = (int)(btnY - ((1 == mFileType) ? 2 : 3)*itemHeight); // 向上显示
 		}
 		
 		// The panel's parent must be a RelativeLayout for this cast. Its top margin is the only
 		// placement change, because the window itself is anchored at the top-left with no offset.
 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.pos_popwindow_ll_delprogram_id).getLayoutParams();
 		params.topMargin = margin;
 		
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void deleteProgram(int pos);
 		public void newProgram(int pos);
 		public void editProgram(int pos); 		
 	}
 	

 	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener(){ 
 		public void onDismiss(){ 
 		 
 		}
 	};
		 
}
