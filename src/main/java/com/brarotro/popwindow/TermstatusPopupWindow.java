/*
 * Shows a full-screen popup menu of actions for one list row and forwards the tapped action, with
 * that row's index, to a caller-supplied callback. Callers set the index with setdatapos, then
 * call showAtLocation, which places the menu panel by its top margin. Each tap dismisses the
 * window before calling back.
 */
package com.brarotro.popwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brarotro.data.LogonInfo;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class TermstatusPopupWindow extends PopupWindow {

	Context                context;
	View				   view;
	IUICallBack            mIUICallBack;
	/**
	 * Row index passed to every callback; it stays 0 if setdatapos is never called.
	 */
	int                    mposition;
	public TermstatusPopupWindow(Context context,IUICallBack pIUICallBack){
		this.context = context;
		this.mIUICallBack = pIUICallBack;
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.layout_menu_popupwindow_termstatus, null);
		this.setWidth(UIUtil.getScreenWidth());
		this.setHeight(UIUtil.getScreenHeight());
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		this.setFocusable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		view.findViewById(R.id.adjustvol_term_id).setOnClickListener(onClickListener);
		view.findViewById(R.id.lookinfo_term_id).setOnClickListener(onClickListener);
		view.findViewById(R.id.delete_term_id).setOnClickListener(onClickListener);
		
		// The delete entry is removed for non-managers when the popup is built, and showAtLocation
		// reads this visibility to count two or three items.
		if(!LogonInfo.getInstance().IsManager())
		{
			view.findViewById(R.id.delete_term_id).setVisibility(View.GONE);
		}
		this.setContentView(view);
	}
	/**
	 * Each branch dismisses before calling back; with no callback, a tap only closes the menu.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.adjustvol_term_id:
				dismiss();
				if(mIUICallBack!=null){
					mIUICallBack.edit(mposition);
				}
				break;
			case R.id.lookinfo_term_id:
				dismiss();
				if(mIUICallBack!=null){
					mIUICallBack.showinfo(mposition);
				}
				break;
			case R.id.delete_term_id:
				dismiss();
				if(mIUICallBack!=null){
					mIUICallBack.delete(mposition);
				}
				break;
			}
		}
	};
	/**
	 * y is the top edge the menu should use. When isDown is false, the panel is lifted by its shown
	 * items (three with delete, else two) so it opens upward. For example, y=500 with two items of
	 * height 48 gives a margin of 404.
	 */
	public void showAtLocation(View parent, int y, boolean isDown) {
		int top = y;
		if(!isDown){
			int items = (View.GONE == view.findViewById(R.id.delete_term_id).getVisibility()) ? 2 : 3;
			top = (int) (y - context.getResources().getDimension(R.dimen.popwindow_menuitem_height)*items);
		}
        // The cast requires the panel's layout parent to be a RelativeLayout.
        RelativeLayout.LayoutParams    params = (RelativeLayout.LayoutParams) view.findViewById(R.id.pos_popwindow_ll_id).getLayoutParams();
		params.topMargin = top;
		// The window spans the whole screen from its top-left corner, so the panel's top margin
		// alone decides where the menu appears.
		super.showAtLocation(parent, Gravity.TOP|Gravity.LEFT, 0, 0);
	}
	
	/**
	 * Call before showing; the value is read only when an item is tapped.
	 */
	public void setdatapos(int position){
		mposition = position;
	}
	public interface IUICallBack{
		public void delete(int position);
		public void edit(int position);
		public void showinfo(int position);
	}
	
}
