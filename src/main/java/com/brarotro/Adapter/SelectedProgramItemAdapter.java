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
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * List of selected programs that shows only the last part of each name. A delete button appears
 * only if a callback was given.
 */
public class SelectedProgramItemAdapter extends BaseAdapter {
	Context context;
	ArrayList<ProgramTreeBranch> mSelProgramArray;
	OpPopWindowMenuCallback mOpPopWindowMenuCallback;

	public SelectedProgramItemAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * With this constructor each row shows a delete button that reports the row position.
	 */
	public SelectedProgramItemAdapter(Context context,
			OpPopWindowMenuCallback opPopWindowMenuCallback) {
		super();
		this.context = context;
		mOpPopWindowMenuCallback = opPopWindowMenuCallback;
	}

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
			myView = myInflater.inflate(
					R.layout.layout_item_programitem_selected, null);
		}

		TextView tex = (TextView) myView.findViewById(R.id.seleted_program_id);
		ProgramTreeBranch treeBranch = mSelProgramArray.get(position);
		String programName = treeBranch.mstrProgramName;
		// The stored name is treated as a full path, and only the file name part is shown.
		programName = UIUtil.getNameByFileFullPath(programName);
		if (TextUtils.isEmpty(programName)) {
			programName = "" + treeBranch.mProgramID;
		}
		tex.setText(programName);

		if (mOpPopWindowMenuCallback != null) {
			View delview = myView.findViewById(R.id.del_program_id);
			delview.setVisibility(View.VISIBLE);
			// The tag is the position at bind time. After a deletion, rows must be rebound before
			// their tags match the list again.
			Integer index = Integer.valueOf(position);
			delview.setTag(index);
			delview.setOnClickListener(mOnClickListener);
		}

		return myView;
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.del_program_id) {
				int index = (Integer) v.getTag();
				// Position passed back to the owner, which does the actual removal.
				mOpPopWindowMenuCallback.deleteProgram(index);
			}
		}
	};

	public interface OpPopWindowMenuCallback {
		void deleteProgram(int position);
	}
}
