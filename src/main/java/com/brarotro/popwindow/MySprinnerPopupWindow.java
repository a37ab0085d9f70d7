/*
 * A full-screen popup that lists the given strings through MySprinnerPopupWindowAdapter and opens
 * at the top-left over the parent. It also carries a click handler for two term actions that use
 * the position given by setdatapos. One action starts SetTermInfoActivity with that position as an
 * extra; the other shows the term at that index in a TermInfoDlg.
 */
package com.brarotro.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brarotro.Adapter.MySprinnerPopupWindowAdapter;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.dialog.TermInfoDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.SetTermInfoActivity;
import com.brarotro.util.UIUtil;

public class MySprinnerPopupWindow extends PopupWindow{
	
	View view;
	Context context;	
	int mposition;
	
	public MySprinnerPopupWindow(Context context, String[] strInfoDatas) { 
	    super(); 
	    this.context = context;
	    view = LayoutInflater.from(context).inflate(R.layout.layout_myspriner_popupwindow, null); 
	    
	    ListView listV = (ListView)view.findViewById(R.id.list_id);	    
	    listV.setAdapter(new MySprinnerPopupWindowAdapter(context, strInfoDatas));	    
	    
	    setWidth(UIUtil.getScreenWidth());
	    setHeight(UIUtil.getScreenHeight());
	    setOutsideTouchable(true);	    
	    setTouchable(true);	    
	    setFocusable(true);
	    setBackgroundDrawable(new BitmapDrawable());	 
	    	     
	    setContentView(view); 
	 }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			switch(clickedView.getId()){
			case R.id.adjustvol_term_id:				
				dismiss();				
				Intent adjustvolIntent = new Intent(context, SetTermInfoActivity.class);				
				adjustvolIntent.putExtra("TERMARRAYPOS_KEY", mposition);			
				context.startActivity(adjustvolIntent);
				break; 
				
			case R.id.lookinfo_term_id:	
				dismiss();
				try {
					Term mTerm =  TermDataMana.getInstance().getByIndex(mposition);
					// A null term shows no dialog. An exception from the lookup or the dialog is
					// only printed, and the popup is already dismissed in both cases.
					if(mTerm != null){			
						TermInfoDlg mTermInfoDlg = new TermInfoDlg(context, R.style.myDialogTheme);
						mTermInfoDlg.setTermData(mTerm);
						mTermInfoDlg.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

 	public void showAtLocation(View viewParent) {
 		// Anchored at the top-left with zero offsets; with full-screen width and height, the
 		// window covers the display.
 		super.showAtLocation(viewParent, Gravity.TOP |Gravity.LEFT, 0, 0);
 	}
 	 
 	public void setdatapos(int pos){ 
 		mposition = pos;
 	}
	 
}
