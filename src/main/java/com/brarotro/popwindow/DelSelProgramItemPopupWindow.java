/*
 * A full-screen popup with a single delete entry for a selected program item, placed at a y the
 * caller gives. The caller sets the position with setdatapos, then calls showAtLocation. A click
 * closes the popup and passes that position to deleteProgram.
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

public class DelSelProgramItemPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mFileType = -1; 
	int mposition;
	
	public DelSelProgramItemPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    super(); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_selprogramitem, null); 	     
	    
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.del_selprogramitem_file_id).setOnClickListener(onClickListener);	 
	     
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.del_selprogramitem_file_id:				
				dismiss();
				// Called without a null check, so the constructor's callback must not be null.
				mOpPopWindowMenuCallback.deleteProgram(mposition);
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
 			// With one entry the panel is lifted by one item height; for btnY 500 and an item
 			// height of 60px the top margin is 440. The int cast truncates any fractional pixel.
 			margin = (int)(btnY - 1*itemHeight); // 向上显示
 		}
 		
 		// The cast needs the positioned panel's parent to be a RelativeLayout.
 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.pos_popwindow_ll_delselprogramitem_id).getLayoutParams();
 		params.topMargin = margin;
 		
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void deleteProgram(int pos);
 			
 	}
		 
}
