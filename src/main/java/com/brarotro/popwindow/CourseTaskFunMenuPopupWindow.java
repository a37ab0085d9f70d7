/*
 * A bottom-anchored full-screen popup menu with two entries. A click on either entry closes the
 * popup first, then calls newCourseTask or refreshCourseTask on the constructor's callback if one
 * was given. The caller builds the window once with its callback and opens it through the
 * one-argument showAtLocation.
 */
package com.brarotro.popwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class CourseTaskFunMenuPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mposition;
	
	public CourseTaskFunMenuPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    super(); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_funmenu_coursetask, null); 
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    // A non-null background drawable lets a PopupWindow be dismissed by outside touches and
	    // the back key on older platform versions.
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.new_coursetask_id).setOnClickListener(onClickListener);	    
	    view.findViewById(R.id.refresh_coursetask_id).setOnClickListener(onClickListener);
	    
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.new_coursetask_id:				
				// The popup is closed before the callback runs, so the host reacts with this menu
				// already gone.
				dismiss();
				
				if(mOpPopWindowMenuCallback != null){					
					mOpPopWindowMenuCallback.newCourseTask();
				}
				
				break;
				
			case R.id.refresh_coursetask_id:				
				dismiss();
				
				if(mOpPopWindowMenuCallback != null){					
					mOpPopWindowMenuCallback.refreshCourseTask();
				}
				
				break;
			}
		}
	};

    // 外部调用该函数
 	public void showAtLocation(View viewParent) {
 		// Pinned to the bottom-left corner with zero offsets; because width and height equal the
 		// screen, the window covers the display and the layout decides where the entries sit.
 		super.showAtLocation(viewParent, Gravity.BOTTOM |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void newCourseTask();
 		public void refreshCourseTask();
 	}

 	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener(){ 
 		public void onDismiss(){ 
 		 
 		}
 	};
		 
}
