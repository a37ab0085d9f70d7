/*
 * Shows one toggle for the search setting and stores its state under SEARCHSETTING_MIN in the
 * BRAROTROSharedPreferences file; the back image closes the screen.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;

public class MenuSettings extends Activity{
	
	View.OnClickListener mOnClickListener= new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goback_imagev:
				finish();				
				break;
			case R.id.tvSearchSettingClose:
				// Each tap flips the selection and writes the new value with commit, which saves
				// before returning, so the state is stored even if the screen closes right after.
				boolean bValue = tvSearchSettingClose.isSelected();
				tvSearchSettingClose.setSelected(!bValue);
				SharedPreferences.Editor editor = getSharedPreferences("BRAROTROSharedPreferences",Activity.MODE_PRIVATE).edit();
				editor.putBoolean("SEARCHSETTING_MIN", !bValue);	
				editor.commit();
				break;
			default:
				break;
			}

			
		}
	};
	TextView tvSearchSettingClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_menusettings);
		SharedPreferences share = getSharedPreferences("BRAROTROSharedPreferences",Activity.MODE_PRIVATE);		
		// A missing key reads as true, so the toggle starts selected.
		boolean bClose = share.getBoolean("SEARCHSETTING_MIN", true);
		
		((TextView)findViewById(R.id.title_txtv_context)).setText(R.string.searchsetting);
		tvSearchSettingClose = (TextView)findViewById(R.id.tvSearchSettingClose);
		tvSearchSettingClose.setSelected(bClose);
		tvSearchSettingClose.setOnClickListener(mOnClickListener);
		
		findViewById(R.id.goback_imagev).setOnClickListener(mOnClickListener);
		
	}
}
