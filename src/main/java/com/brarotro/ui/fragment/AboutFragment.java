package com.brarotro.ui.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;

public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewSelf = inflater.inflate(R.layout.layout_about_fragment, container, false);			

		// Fixed tip text set in code rather than from a string resource.
		TextView sysTip = (TextView)viewSelf.findViewById(R.id.system_tip); 
		sysTip.setText("IPAD版本");	

		viewSelf.findViewById(R.id.copyright_info).setVisibility(View.VISIBLE);
		TextView detail = (TextView) viewSelf.findViewById(R.id.title_txtv_context);
		detail.setText(R.string.about_str);
		viewSelf.findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);	
		// INVISIBLE keeps the image's layout space but hides it, so the listener set above is not
		// reached while it stays hidden.
		viewSelf.findViewById(R.id.goback_imagev).setVisibility(View.INVISIBLE);
			ImageView btnimg = (ImageView)viewSelf.findViewById(R.id.goback_imagev);
			btnimg.setBackgroundResource(R.drawable.ic_feedback_content);

		TextView verinfoview = (TextView)viewSelf.findViewById(R.id.verinfo_txtview_id);
		 Context context = getActivity().getApplicationContext();  
		 
		  String pkName = context.getPackageName();
		  String versionName;
		  // If the lookup throws, the stack trace is printed and the version view keeps whatever
		  // text the layout gave it.
		  try {
			  versionName = context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS).versionName;
			  verinfoview.setText(versionName);

		} catch (Exception e) {
			e.printStackTrace();
		}      			
		 		
		return viewSelf;
	}
	
	/**
	 * Only clicks from goback_imagev are handled; any other view id falls through and is ignored.
	 */
	android.view.View.OnClickListener  onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ( v.getId() ){
				case R.id.goback_imagev:
					getActivity().onBackPressed();
					break;
				}							
			}
		};	

	@Override
	public void onDestroyView() {		
		super.onDestroyView();		
	}

}
