/*
 * A bottom-anchored full-screen popup with two entries. It reuses the course-task function-menu
 * layout and its view IDs but reports clicks as newProgram and refreshProgram. Each click closes
 * the popup before calling the callback, and the callback is called only when one was supplied.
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

public class ProgramManFunMenuPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mposition;
	
	public ProgramManFunMenuPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    super(); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    // This is the same layout as the course-task function menu, so the IDs wired below are
	    // that layout's new and refresh entries.
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_funmenu_coursetask, null); 
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.new_coursetask_id).setOnClickListener(onClickListener);	    
	    view.findViewById(R.id.refresh_coursetask_id).setOnClickListener(onClickListener);
	    
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.new_coursetask_id:				
				dismiss();
				
				// The null check lets the window be built without a callback; a click then only
				// closes it.
				if(mOpPopWindowMenuCallback != null){					
					mOpPopWindowMenuCallback.newProgram();
				}
				
				break;
				
			case R.id.refresh_coursetask_id:				
				dismiss();
				
				if(mOpPopWindowMenuCallback != null){					
					mOpPopWindowMenuCallback.refreshProgram();
				}
				
				break;
			}
		}
	};

    // 外部调用该函数
 	public void showAtLocation(View viewParent) {
 		// Bottom-left gravity with zero offsets; the full-screen size makes the window cover the
 		// display.
 		super.showAtLocation(viewParent, Gravity.BOTTOM |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void newProgram();
 		public void refreshProgram();
 	}

 	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener(){ 
 		public void onDismiss(){ 
 		 
 		}
 	};
		 
}
