/*
 * Lists the children of one ProgramTreeBranch as a grid of icons, folders and files alike.
 * setCurBranch picks which branch is shown, and setSelProgram switches on checkboxes for picking
 * files; both take effect on the next refresh. getCount and getView both guard against a null
 * branch or a null child list.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class ProgramAdapter extends BaseAdapter 
{
	ProgramTreeBranch mCurParent;
	/**
	 * When true, file entries show a checked or unchecked box based on their bSel flag; folders
	 * never show one.
	 */
	boolean mbSelProgram = false;
	int mScreenWidth = 0;
	Context context;
	
	public ProgramAdapter(Context context)
	{
		this.context = context;
		
		mScreenWidth = UIUtil.getScreenWidth();
	}
	
	public void setCurBranch(ProgramTreeBranch pro)
	{
		mCurParent = pro;
	}
	
	public void setSelProgram(boolean val)
	{
		mbSelProgram = val;
	}
	
	@Override
	public int getCount() 
	{
		int x = 0;
		if(mCurParent!=null && mCurParent.mSun!=null)
		{
			x = mCurParent.mSun.size();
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
			item = LayoutInflater.from(context).inflate(R.layout.layout_item_programbranch, null);
		}
		else
		{
			item = convertView;
		}
		
		// If the branch or its children are missing, the row is returned as inflated or recycled,
		// without being filled.
		if(mCurParent!=null && mCurParent.mSun!=null)
		{
			ProgramTreeBranch pro = mCurParent.mSun.get(position);
			
			ImageView iconImageView = (ImageView)item.findViewById(R.id.icon_programbranch_id);
			LinearLayout.LayoutParams  linearLayoutParams = (LinearLayout.LayoutParams ) iconImageView.getLayoutParams();
			// The icon side is a third of the screen width minus 56 px, e.g. 1080 gives 360 - 56 =
			// 304 px square.
			linearLayoutParams.width = mScreenWidth/3 - 56;
			linearLayoutParams.height = mScreenWidth/3 - 56;
			iconImageView.setLayoutParams(linearLayoutParams);
			// bDir picks the folder icon; every non-folder entry gets the same mp3 icon.
			if(pro.bDir==true)
			{
				iconImageView.setImageResource(R.drawable.cloud_folder);
			}
			else
			{
				iconImageView.setImageResource(R.drawable.mp3);
			}
			
			TextView view = (TextView)item.findViewById(R.id.name_programbranch_id);
			view.setText(pro.mstrProgramName);
			
			ImageView infoView = (ImageView)item.findViewById(R.id.sel_checkbox_programbranch_id);
			// Every branch sets the visibility, so a recycled row never keeps a checkbox from a
			// previous entry.
			if(pro.bDir)
			{
				infoView.setVisibility(View.GONE);
			}
			else if(mbSelProgram)
			{
				infoView.setVisibility(View.VISIBLE);
				if(pro.bSel)
				{
					infoView.setBackgroundResource(R.drawable.sel_checkbox);
				}
				else
				{
					infoView.setBackgroundResource(R.drawable.nosel_checkbox);
				}
			}
			else
			{
				infoView.setVisibility(View.GONE);
			}
		}
		
		return item;
	}
	
}
