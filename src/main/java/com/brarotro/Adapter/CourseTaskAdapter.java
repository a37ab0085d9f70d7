/*
 * Shows course tasks as list rows, each with the task name and a one-line summary built from its
 * CourseTaskData and the manager's play status. setData hands over the list, and getCount treats a
 * null list as empty, so no rows appear until setData has been called.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.CourseTaskData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneCourseTaskManager;

import java.util.ArrayList;

public class CourseTaskAdapter extends BaseAdapter 
{
	/**
	 * Held by reference from setData rather than copied, so changes to the caller's list show up
	 * on the next refresh.
	 */
	ArrayList<OneCourseTaskManager> mCourseTaskArray;
	Context context;
	
	public CourseTaskAdapter(Context context)
	{
		this.context = context;
	}
	
	public void setData(ArrayList<OneCourseTaskManager> CourseTaskArray)
	{
		this.mCourseTaskArray = CourseTaskArray;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		if(mCourseTaskArray!=null)
		{
			x = mCourseTaskArray.size();
		}
		return x;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the position itself rather than the element, so callers index mCourseTaskArray
		// themselves.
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
			item = LayoutInflater.from(context).inflate(R.layout.layout_item_coursetask, null);
		}
		else
		{
			item = convertView;
		}
		
		TextView view = (TextView)item.findViewById(R.id.name_coursetask_id);
		
		OneCourseTaskManager coursetaskManager = mCourseTaskArray.get(position);
		CourseTaskData coursetaskData = coursetaskManager.getCourseTaskData();
		view.setText(coursetaskData.getName());
		view = (TextView)item.findViewById(R.id.info_coursetask_id);
		String infoString;
		// Frozen takes priority over power-only, which takes priority over the play mode. Only the
		// last case shows play order and repeat count, e.g. random play with 3 repeats gives the
		// random label followed by "3次".
		if(coursetaskData.IsFreeze())
		{
			infoString = "任务冻结" ;
		}
		else if(coursetaskData.IsOnlyOpenPower())
		{
			infoString = "只控电源" ;
		}
		else
		{
			infoString = coursetaskData.IsRandomPlay() ? "随机播放" : "顺序播放";
			infoString += coursetaskData.getRepeattNum() + "次";
		}
		// The time attribute is appended in every case, after a " | " separator.
		infoString += " | " + coursetaskData.getTimeAttr();
		// status 1 means the task is playing
		if(1 == coursetaskManager.getStatus())
		{
			infoString = "播放中" + " | " + infoString;
		}
		else
		{
			infoString = "未播放" + " | " + infoString;
		}
		view.setText(infoString);
		return item;
	}
}
