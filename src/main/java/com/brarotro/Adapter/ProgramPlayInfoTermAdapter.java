/*
 * Lists the terms held by one play list, numbered from 1, each with a delete button. Row count and
 * row data both come from the TermSubData array of the OneProgramManager given to setData. A
 * delete click reads the row position back from the button tag and hands it to the ICallbackTerm;
 * the adapter itself removes nothing.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;

public class ProgramPlayInfoTermAdapter extends BaseAdapter 
{
	OneProgramManager mOneProgramManager;
	Context mcontext;
	public ProgramPlayInfoTermAdapter(Context context)
	{
		this.mcontext = context;
	}
	
	//**********************************************
	//回调
	ICallbackTerm mICallbackTerm;
	/**
	 * Implemented by the owner, which must do the actual removal and refresh the list.
	 */
	public interface ICallbackTerm
	{
		public void deleteTerm(int item);
	}
	public void setCallBack(ICallbackTerm val)
	{
		mICallbackTerm = val;
	}
	//**********************************************
	
	public void setData(OneProgramManager p)
	{
		mOneProgramManager = p;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		// A null anywhere along this chain counts as zero rows.
		if(mOneProgramManager!=null && mOneProgramManager.getProgramPlayData()!=null
				&& mOneProgramManager.getProgramPlayData().getTermIDArray()!=null)
		{
			x = mOneProgramManager.getProgramPlayData().getTermIDArray().size();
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
		
		TermSubData subData = mOneProgramManager.getProgramPlayData().getTermIDArray().get(position);
		int id = subData.mID;
		String strName = subData.mName;
		
		// Prefers the current name from TermDataMana, and falls back to the name stored in the
		// play list when the ID is not found.
		Term t = TermDataMana.getInstance().getByID(id);
		if(t!=null)
		{
			strName = t.mName;
		}
		
		TextView view = (TextView)item.findViewById(R.id.curPlayingCount);
		// Numbering is one-based, so position 0 shows 1.
		view.setText(String.format("%d", position+1));
		
		view = (TextView)item.findViewById(R.id.program_name_id);
		view.setText(strName);
		
		View delView = item.findViewById(R.id.program_del_id);
		// With a single term the delete button is hidden, so this row button cannot empty the
		// list.
		if(getCount()==1)
		{
			delView.setVisibility(View.INVISIBLE);
		}
		else
		{
			delView.setVisibility(View.VISIBLE);
		}
		// The tag is reset on every bind because recycled rows carry the tag of their previous
		// position.
		delView.setTag(position);
		delView.setOnClickListener(mOnClickListener);
		return item;
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view) 
		{
			// Without a callback, the click is ignored.
			if(mICallbackTerm!=null)
			{
				// The tag is an Integer boxed from the position; it is turned back into an int
				// through its string form.
				int position = Integer.parseInt(view.getTag().toString());
			    mICallbackTerm.deleteTerm(position);
			}
		}
	};
}
