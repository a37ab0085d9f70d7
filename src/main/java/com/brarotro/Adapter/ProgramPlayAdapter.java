/*
 * Shows play lists as rows of name and play info, both read from each OneProgramManager. setData
 * hands over the list by reference, and a null list means zero rows.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

public class ProgramPlayAdapter extends BaseAdapter 
{
	ArrayList<OneProgramManager> mProgramPlayArray;
	Context context;
	
	public ProgramPlayAdapter(Context context)
	{
		this.context = context;
	}
	
	public void setData(ArrayList<OneProgramManager> ProgramPlayArray)
	{
		this.mProgramPlayArray = ProgramPlayArray;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		if(mProgramPlayArray!=null)
		{
			x = mProgramPlayArray.size();
		}
		return x;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the position, not the manager; callers look up mProgramPlayArray themselves.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View item;
		
		if(convertView == null)
		{
			item = LayoutInflater.from(context).inflate(R.layout.layout_item_program_play, null);
		}
		else
		{
			item = convertView;
		}
		
		TextView view = (TextView)item.findViewById(R.id.name_programplay_id);
		
		OneProgramManager programPlayManager = mProgramPlayArray.get(position);
		view.setText(programPlayManager.getProgramPlayData().getProgramPlayName());
		view = (TextView)item.findViewById(R.id.totaltime_programplay_id);
		// The text comes from getPlayInfo unchanged; this adapter adds no formatting.
		String infoString = programPlayManager.getPlayInfo();
		view.setText(infoString);
		return item;
	}
}
