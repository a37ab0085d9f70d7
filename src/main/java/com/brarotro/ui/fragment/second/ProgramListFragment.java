/*
 * Fragment that inflates its program-list layout unattached, because the framework adds the
 * returned root to the container itself.
 */
package com.brarotro.ui.fragment.second;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarotro.ipaircontrol.R;

public class ProgramListFragment extends Fragment {
	 View vself = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		vself = inflater.inflate(R.layout.layout_programllistfragment,  container,false);
		return vself;
    }
	
	@Override
	public void onDestroyView(){
		// Dropping the reference lets the destroyed view tree be collected while the fragment is
		// kept.
		vself = null;
		super.onDestroyView();
	}
}
