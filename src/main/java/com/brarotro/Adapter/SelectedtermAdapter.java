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

import java.util.ArrayList;

/**
 * List of selected terms. It prefers the current name from TermDataMana and falls back to the name
 * stored in TermSubData when the ID is unknown.
 */
public class SelectedtermAdapter extends BaseAdapter {
	Context context;
	ArrayList<TermSubData> mSeltermArray;
	TermDataMana mTermDataMana;
	OpPopWindowMenuCallback mOpPopWindowMenuCallback;

	public SelectedtermAdapter(Context context) {
		super();
		this.context = context;
		// With no callback, no delete button is shown.
		mOpPopWindowMenuCallback = null;
		mTermDataMana = TermDataMana.getInstance();
	}

	public SelectedtermAdapter(Context context,
			OpPopWindowMenuCallback opPopWindowMenuCallback) {
		super();
		this.context = context;
		mOpPopWindowMenuCallback = opPopWindowMenuCallback;
		mTermDataMana = TermDataMana.getInstance();
	}

	public void setData(ArrayList<TermSubData> seltermArray) {
		mSeltermArray = seltermArray;
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return (mSeltermArray != null) ? mSeltermArray.size() : 0;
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
			myView = myInflater
					.inflate(R.layout.layout_item_termstatus_selected, null);
		}

		TextView tex = (TextView) myView.findViewById(R.id.seleted_term_id);
		TermSubData termSubData = mSeltermArray.get(position);
		int termId = termSubData.mID;
		String termName = termSubData.mName;
		// A term that was renamed shows its new name. A term that was removed still shows its
		// saved name.
		Term term = mTermDataMana.getByID(termId);
		if (term != null) {
			termName = term.mName;
		}
		tex.setText(termName);

		if (mOpPopWindowMenuCallback != null) {
			View delview = myView.findViewById(R.id.del_term_id);
			delview.setVisibility(View.VISIBLE);
			// The position tag goes stale after any removal until the list is rebound.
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
			if (viewId == R.id.del_term_id) {
				int index = (Integer) v.getTag();
				// The callback only gets the index, and the owner must update the list and
				// refresh.
				mOpPopWindowMenuCallback.deleteTerm(index);
			}
		}
	};

	public interface OpPopWindowMenuCallback {
		void deleteTerm(int position);
	}
}
