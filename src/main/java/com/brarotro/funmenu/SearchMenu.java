/*
 * A popup with one settings entry that fills the whole display. The constructor inflates the
 * layout, sizes the window to the display in pixels, makes it focusable and closable by an outside
 * touch, and wires the entry's click listener. Clicking the entry dismisses the popup first and
 * then calls searchSetting, but only when a callback was given. showAtLocation(View) pins the
 * popup to the top with no offset.
 */
package com.brarotro.funmenu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.brarotro.ipaircontrol.R;

public class SearchMenu extends PopupWindow{
	
	Context context;
	View view;
	ICallback mICallback;
	View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int viewId=v.getId();
			if(viewId==R.id.tvSearchSettings){//终端查找设置
				dismiss();
				if(mICallback!=null)mICallback.searchSetting();
			}
		}
	};

	public SearchMenu(Context context,ICallback callback) {
		super(context);
		this.mICallback=callback;
		this.context=context;
		
		view=LayoutInflater.from(context).inflate(R.layout.layout_search_menu, null);

		DisplayMetrics dm=context.getResources().getDisplayMetrics();

		this.setWidth(dm.widthPixels);
		this.setHeight(dm.heightPixels);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		this.setFocusable(true);
	    // A non-null background is set because older Android versions close a PopupWindow on an
	    // outside touch only when it has a background.
	    this.setBackgroundDrawable(new BitmapDrawable());  
	    
		view.findViewById(R.id.tvSearchSettings).setOnClickListener(onClickListener);
		this.setContentView(view);
	}
	
	public void showAtLocation(View view){
		super.showAtLocation(view, Gravity.TOP, 0, 0);
	}
	
	public interface ICallback{
		public void searchSetting();//终端查找设置
	}
	
}
