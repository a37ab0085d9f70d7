package com.brarotro.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.ipaircontrol.R;

import java.util.ArrayList;

/**
 * Read-only list showing selected program names.
 */
public class SelectedProgramAdapter extends BaseAdapter {
	Context context;
	ArrayList<ProgramTreeBranch> mSelProgramArray;

	public SelectedProgramAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Keeps a reference to the caller's list. The caller must call notifyDataSetChanged after
	 * changing it.
	 */
	public void setData(ArrayList<ProgramTreeBranch> selProgramArray) {
		mSelProgramArray = selProgramArray;
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return (mSelProgramArray != null) ? mSelProgramArray.size() : 0;
	}

	/**
	 * Get the item for the specified position in the data set.
	 * 
	 * @param position
	 *            Position of the item within the adapter's data set.
	 * @return The position itself.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set whose
	 *            row id we want.
	 * @return The id of the item at the specified position.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose view we want.
	 * @param convertView
	 *            The old view to reuse, if possible.
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = convertView;
		if (myView == null) {
			LayoutInflater myInflater = LayoutInflater.from(context);
			myView = myInflater.inflate(R.layout.layout_item_program_selected,
					null);
		}

		TextView tex = (TextView) myView.findViewById(R.id.seleted_program_id);
		ProgramTreeBranch treeBranch = mSelProgramArray.get(position);
		String programName = treeBranch.mstrProgramName;
		// Falls back to the numeric program ID when the name is empty.
		if(TextUtils.isEmpty(programName)) {
			programName = "" + treeBranch.mProgramID;
		}
		tex.setText(programName);

		return myView;
	}
}
