/*
 * A full-screen popup holding a four-entry item menu (edit, delete, play, stop) placed at a height
 * the caller gives. The caller first stores the list position with setdatapos, then opens the menu
 * with showAtLocation. Each click closes the popup and passes the stored position to the matching
 * callback method.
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

public class CourseTaskPopupWindow extends PopupWindow{
	
	OpPopWindowMenuCallback mOpPopWindowMenuCallback = null; 
	View view;
	Context context;
	int mposition;
	
	public CourseTaskPopupWindow(Context context, OpPopWindowMenuCallback callback) { 
	    super(); 
	    mOpPopWindowMenuCallback = callback;
	    
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_menu_popupwindow_coursetask, null); 
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    
	    view.findViewById(R.id.edit_coursetask_id).setOnClickListener(onClickListener);	    
	    view.findViewById(R.id.del_coursetask_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.play_coursetask_id).setOnClickListener(onClickListener);
	    view.findViewById(R.id.stop_coursetask_id).setOnClickListener(onClickListener);
	    
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.edit_coursetask_id:				
				dismiss();
				// The callback is called without a null check, so this window must be built with a
				// non-null callback.
				mOpPopWindowMenuCallback.edit(mposition);
				break;
				
			case R.id.del_coursetask_id:				
				dismiss();
				mOpPopWindowMenuCallback.delete(mposition);
				break;
				
			case R.id.play_coursetask_id:				
				dismiss();
				mOpPopWindowMenuCallback.Play(mposition);
				break;
				
			case R.id.stop_coursetask_id:				
				dismiss();
				mOpPopWindowMenuCallback.Stop(mposition);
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
 			// The upward case lifts the panel by the height of its four entries so that it ends at
 			// btnY; with btnY 500 and an item height of 60px the top margin is 260.
 			margin = (int)(btnY - 4*itemHeight); // 向上显示
 		}
 		
 		// The cast requires the panel's parent in the layout to be a RelativeLayout. The margin is
 		// written into the params before the window is shown, so the first layout pass uses it.
 		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.pos_popwindow_ll_coursetask_id).getLayoutParams();
 		params.topMargin = margin;
 		
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
    
 	public interface OpPopWindowMenuCallback{
 		public void edit(int pos);
 		public void delete(int pos);
 		
 		public void Play(int pos);
 		public void Stop(int pos);
 	}

}
