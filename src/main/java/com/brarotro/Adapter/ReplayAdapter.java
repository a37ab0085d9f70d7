/*
 * Lists replay entries as rows of name and address, each with a delete button. The delete callback
 * is fixed at construction. setData supplies the list, and a null list gives no rows. Tapping
 * delete reports the row position through IUICallBack without changing the list.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.ReplayData;
import com.brarotro.ipaircontrol.R;

import java.util.List;

public class ReplayAdapter extends BaseAdapter 
{
	List<ReplayData> mdata;
	Context mcontext;
	//----------------------------------
	IUICallBack mIUICallBack;
	public ReplayAdapter(Context context,IUICallBack uiCallBack)
	{
		mcontext = context;
		mIUICallBack = uiCallBack;
	}
	public interface IUICallBack
	{
		public void delete(int position);
	}
	//----------------------------------
	
	public void setData(List<ReplayData> data)
	{
		mdata = data;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		if(mdata!=null)
		{
			x = mdata.size();
		}
		return x;
	}

	@Override
	public Object getItem(int item) 
	{
		return item;
	}

	@Override
	public long getItemId(int item) 
	{
		return item;
	}

	@Override
	public View getView(int item, View v, ViewGroup g) 
	{
		// Inflates a row only when no recycled view is offered, then fills it in either case.
		if(v==null)
		{
			v = LayoutInflater.from(mcontext).inflate(R.layout.layout_item_replay, null);
		}
		
		ReplayData data = mdata.get(item);
		TextView view = (TextView)v.findViewById(R.id.name_id);
		view.setText(data.name);
		view = (TextView)v.findViewById(R.id.addr_id);
		view.setText(data.addr);
		
		View delView = v.findViewById(R.id.delete_id);
		// Tagged on every bind so a recycled row reports its current position.
		delView.setTag(item);
		delView.setOnClickListener(mOnClickListener);
		
		return v;
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			int id = v.getId();
			// The ID check limits this listener to the delete button.
			if(id==R.id.delete_id)
			{
				// Unboxes the Integer that getView stored with setTag.
				int val = (Integer)v.getTag();
				if(mIUICallBack!=null)
				{
					mIUICallBack.delete(val);
				}
				
			}
		}
	};
	
}
