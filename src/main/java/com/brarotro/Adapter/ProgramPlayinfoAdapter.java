/*
 * Lists the files of one play list, numbered from 1, and highlights the one at curPlayingIndex.
 * setData supplies the OneProgramManager and setCurPlay marks which row is playing. Both are read
 * at bind time, so changes show only after the list refreshes. A delete click passes the row
 * position to ICallbackPogram, which does the removal.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.PlayProgramData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class ProgramPlayinfoAdapter extends BaseAdapter 
{
	OneProgramManager mOneProgramManager;
	Context mcontext;
	public ProgramPlayinfoAdapter(Context context)
	{
		this.mcontext = context;
	}
	
	//**********************************************
	//回调
	ICallbackPogram mICallbackPogram;
	/**
	 * Implemented by the owner; the adapter only reports which position was tapped.
	 */
	public interface ICallbackPogram
	{
		public void deleteProgram(int item);
	}
	public void setCallBack(ICallbackPogram val)
	{
		mICallbackPogram = val;
	}
	//**********************************************
	
	
	int curPlayingIndex = -1;
	public void setCurPlay(int val)
	{
		curPlayingIndex = val;
	}
	
	public void setData(OneProgramManager p)
	{
		mOneProgramManager = p;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		if(mOneProgramManager!=null)
		{
			ArrayList<PlayProgramData> programArray = mOneProgramManager.getProgramPlayData().getProgramArray();
			if(programArray!=null)
			{
				x = programArray.size();
			}
		}
		return x;
	}

	@Override
	public Object getItem(int position) 
	{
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
			item = LayoutInflater.from(mcontext).inflate(R.layout.layout_item_programplayinfo, null);
		}
		else
		{
			item = convertView;
		}
		
		PlayProgramData curFileData = mOneProgramManager.getProgramPlayData().getProgramArray().get(position);
		View delView = item.findViewById(R.id.program_del_id);
		View playingView = item.findViewById(R.id.curPlaying);
		TextView playCount = (TextView)item.findViewById(R.id.curPlayingCount);
		playCount.setText(String.format("%d", position+1));
		TextView view = (TextView)item.findViewById(R.id.program_name_id);
		// Only the file-name part of the stored full path is shown.
		String infoString = UIUtil.getNameByFileFullPath(curFileData.getName());
		view.setText(infoString);
		
		// The playing row swaps its number for the playing marker, turns blue, and cannot be
		// deleted.
		if(curPlayingIndex==position)
		{
			view.setTextColor(mcontext.getResources().getColor(R.color.blue_color));
			delView.setVisibility(View.INVISIBLE);
			playingView.setVisibility(View.VISIBLE);
			playCount.setVisibility(View.GONE);
		}
		else
		{
			view.setTextColor(mcontext.getResources().getColor(R.color.black_color));
			// The last remaining file cannot be deleted from here, because its button is hidden.
			if(1==getCount())
			{
				delView.setVisibility(View.INVISIBLE);
			}
			else
			{
				delView.setVisibility(View.VISIBLE);
			}
			// The tag carries the position for the click handler and must be reset on each bind of
			// a recycled row.
			delView.setTag(position);
			delView.setOnClickListener(mOnClickListener);
			playingView.setVisibility(View.GONE);
			// Both branches set all three views, so recycled rows never keep the playing look.
			playCount.setVisibility(View.VISIBLE);
		}
		return item;
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view) 
		{
			if(mICallbackPogram!=null)
			{
				// Reads back the position that getView stored in the tag.
				int position = Integer.parseInt(view.getTag().toString());
			    mICallbackPogram.deleteProgram(position);
			}
		}
	};
}
