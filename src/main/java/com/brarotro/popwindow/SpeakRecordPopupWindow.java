/*
 * A full-screen popup with one delete entry for a speech record, sized from the display metrics
 * rather than UIUtil. The caller stores the record position with setdatapos and opens the panel at
 * a given left margin and y. A click on the delete row closes the popup and, if a callback was
 * supplied, passes that position to delete.
 */
package com.brarotro.popwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brarotro.ipaircontrol.R;

/**
 * 语音记录删除菜单
 */
public class SpeakRecordPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mposition;
	
	/**
	 * Leaves view and context unset, so showAtLocation needs a window from the two-argument
	 * constructor.
	 */
	public SpeakRecordPopupWindow(Context context) {
		super(context);
	}
	
	public SpeakRecordPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    
		super(context); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_speakrecord, null); 
	    DisplayMetrics dm=context.getResources().getDisplayMetrics();
	    setWidth(dm.widthPixels);
	    setHeight(dm.heightPixels);
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    // Field initializers run before the constructor body, so onClickListener, declared further
	    // down, is already set here.
	    view.findViewById(R.id.rlDelete).setOnClickListener(onClickListener);	    
	    setContentView(view); 
	 }

    // 外部调用该函数
 	public void showAtLocation(View viewParent, int leftMargin, int btnY, boolean defshow) {		
 		int margin;
 		float itemHeight = 0;
 		
 		if(defshow){ // 默认向下显示
 			margin = btnY; 
 		}else{
 			itemHeight = context.getResources().getDimension(R.dimen.popwindow_menuitem_height);
 			// With one entry the upward lift is a single item height: btnY 500 with a 60px item
 			// gives a top margin of 440.
 			margin = (int)(btnY - 1*itemHeight); // 向上显示
 		}
 		 
 		// This layout's panel uses the same ID as the program-play menu's panel, and its parent
 		// must be a RelativeLayout for the cast.
 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.pos_popwindow_ll_playprogram_id).getLayoutParams();
 		params.topMargin = margin;
 		params.leftMargin = leftMargin;
 		
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void delete(int pos);
 	}
 	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){				
				case R.id.rlDelete:
					dismiss();
					if(mOpPopWindowMenuCallback != null){
						mOpPopWindowMenuCallback.delete(mposition);
					}
					break;
			}
		}
	};

}
