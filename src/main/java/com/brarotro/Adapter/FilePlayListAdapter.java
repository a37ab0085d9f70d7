/*
 * Feeds a grid of program play lists as square tiles, plus one extra tile at the end for adding a
 * new list. getCount returns the list size plus one, and getView treats the last position as that
 * add tile and every earlier position as an entry of mProgramPlayArray. The tile size is read
 * once, at construction, from the screen width.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class FilePlayListAdapter extends BaseAdapter 
{
	ArrayList<OneProgramManager> mProgramPlayArray;
	Context context;
	View lastView = null;
	int mScreenWidth = 0;

	/**
	 * Eight list icons that cycle, followed by the add icon at index 8; the add icon must stay
	 * last.
	 */
	private int [] iconRes = {R.drawable.playlist_01,R.drawable.playlist_02,R.drawable.playlist_03,R.drawable.playlist_04,R.drawable.playlist_05,R.drawable.playlist_06,
			R.drawable.playlist_07,R.drawable.playlist_08,R.drawable.fileplaylist_add};
	
	public FilePlayListAdapter(Context context)
	{
		this.context = context;
		
		mScreenWidth = UIUtil.getScreenWidth();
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
		// The +1 is the add tile, so an empty or null list still shows one cell.
		return x+1;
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
			item = LayoutInflater.from(context).inflate(R.layout.layout_item_fileplay, null);
		}
		else
		{
			item = convertView;
		}
		
		// Each cell is a square a third of the screen wide, e.g. a 1080 px screen gives 360 x 360
		// cells.
		item.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth/3,mScreenWidth/3));
		
		ImageView iconView = (ImageView)item.findViewById(R.id.ivIcon);
		View infoLayout = item.findViewById(R.id.llInfo);
		// The last position is the add tile; it hides the name and status area because it has no
		// backing data.
		if(position+1 == getCount())
		{
			iconView.setBackgroundResource(iconRes[8]);
			infoLayout.setVisibility(View.GONE);
		}
		else
		{
			// Cycles over the first eight icons only, skipping the add icon, e.g. position 10 uses
			// 10 % 8 = 2.
			iconView.setBackgroundResource(iconRes[position%(iconRes.length-1)]); 
			// Set explicitly because a recycled add tile may arrive with its info area gone.
			infoLayout.setVisibility(View.VISIBLE);
			
			TextView tvName = (TextView)item.findViewById(R.id.tvName);
			TextView tvStatus = (TextView)item.findViewById(R.id.tvStatus);
			
			OneProgramManager programPlayManager = mProgramPlayArray.get(position);
			tvName.setText(programPlayManager.getProgramPlayData().getProgramPlayName());
			
			String infoString = programPlayManager.getPlayInfo();
			
			tvStatus.setText(infoString);
		}
		return item;
	}
}
