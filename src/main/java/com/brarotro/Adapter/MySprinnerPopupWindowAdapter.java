/*
 * Supplies popup spinner rows for a string array given at construction, one row per string.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brarotro.ipaircontrol.R;

public class MySprinnerPopupWindowAdapter extends BaseAdapter 
{
	/**
	 * Kept by reference; a null array gives zero rows.
	 */
	String[] arrary = null;

	Context mcontext;
	public MySprinnerPopupWindowAdapter(Context context,String[] arrary) 
	{
		this.mcontext = context;
		this.arrary = arrary;
	}
	
	public int getCount() 
	{
		int x = 0;
		if(arrary!=null)
		{
			x = arrary.length;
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
		// Reuses convertView when the list offers one, and otherwise inflates the spinner item
		// layout.
		if(convertView == null)
		{
			item = LayoutInflater.from(mcontext).inflate(R.layout.layout_mysimple_spinner_item, null);
		}
		else
		{
			item = convertView;
		}
		
		return item;
	}

}
