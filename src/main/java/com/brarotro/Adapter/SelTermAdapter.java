package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.ipaircontrol.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checkbox list over all terms in TermDataMana. Selection is kept as a set of term IDs (mID), not
 * positions.
 */
public class SelTermAdapter extends BaseAdapter {
	Context context;
	TermDataMana mTermDataMana;
	/**
	 * The select-all box. Nothing shown sets it, so handlers that use it without a null check need
	 * it assigned first.
	 */
	CheckBox mcheckBox;
	int mType = 0;
	HashSet<Integer> mSelTermSet = new HashSet<Integer>();
	/**
	 * Separate ID list that only SetSelectedTermArray fills. It is not tied to the checkboxes and
	 * does not remove duplicates.
	 */
	ArrayList<Integer> mSelTermArray = new ArrayList<Integer>();
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			int viewid = checkbox.getId();
			Integer position;
			Integer termID;
			Term term;
			switch (viewid) {
			case R.id.sel_all_checkbox_id:
				if (isChecked) {
					// Select-all replaces the whole set with every term's ID.
					mSelTermSet.clear();
					int size = mTermDataMana.size();
					for (int i = 0; i < size; i++) {
						term = mTermDataMana.getByIndex(i);
						termID = term.mID;
						mSelTermSet.add(termID);
					}
					mcheckBox.setText(R.string.cancel_sel_all_str);
				} else {
					mSelTermSet.clear();
					mcheckBox.setText(R.string.sel_all_str);
				}
				notifyDataSetChanged();
				break;
			case R.id.selterm_check_id:
				// The tag is the row position from getView, so it stays valid only while
				// TermDataMana keeps the same order.
				position = (Integer) checkbox.getTag();
				term = mTermDataMana.getByIndex(position);
				termID = term.mID;
				if (isChecked) {
					add(termID);
				} else {
					remove(termID);
				}
				break;
			}
		}
	};

	public SelTermAdapter(Context context) {
		super();
		this.context = context;
		mTermDataMana = TermDataMana.getInstance();
	}

	public void setType(int type) {
		mType = type;
	}

	public void setSelAllCheckBox(CheckBox checkBox) {
		mcheckBox = checkBox;
		mcheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return mTermDataMana.size();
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
			myView = myInflater.inflate(R.layout.layout_selterm_item, null);
		}
		Term term = mTermDataMana.getByIndex(position);
		if (mType == 0) {
			CheckBox check = (CheckBox) myView
					.findViewById(R.id.selterm_check_id);
			check.setVisibility(View.VISIBLE);
			// The listener is attached before setChecked, so restoring a recycled row's state runs
			// add/remove for this term. That does not change the set's contents, but remove() can
			// still reset the select-all box.
			check.setOnCheckedChangeListener(onCheckedChangeListener);
			check.setTag(position);

			boolean isOb = haveOb(term.mID);
			if (isOb == true) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}
		} else if (1 == mType) {
			View check = myView.findViewById(R.id.selterm_check_id);
			check.setVisibility(View.GONE);
		}
		TextView tex = (TextView) myView.findViewById(R.id.selterm_txtview_id);
		tex.setText(term.mName);

		tex = (TextView) myView.findViewById(R.id.term_info_id);
		tex.setText(mTermDataMana.getTermInfo(position,context));
		return myView;
	}

	boolean haveOb(int id) {
		if (mSelTermSet.contains(id)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unchecking any selected term also unchecks the select-all box, without running its handler.
	 */
	void remove(int id) {
		if (mSelTermSet.contains(id)) {
			mSelTermSet.remove(id);
			mcheckBox.setOnCheckedChangeListener(null);
			mcheckBox.setChecked(false);
			mcheckBox.setText(R.string.sel_all_str);
			mcheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		}
	}

	/**
	 * Checks the select-all box once the set is at least as large as the term count. The text
	 * changes only in this path, not in the two Set...() methods below.
	 */
	void add(int id) {
		if (haveOb(id) == false) {
			mSelTermSet.add(id);

			if (mcheckBox != null) {
				int size = mTermDataMana.size();
				if (mSelTermSet.size() >= size) {
					mcheckBox.setOnCheckedChangeListener(null);
					mcheckBox.setChecked(true);
					mcheckBox.setText(R.string.cancel_sel_all_str);
					mcheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
				}
			}
		}
	}

	/**
	 * Both getters return the live collections.
	 */
	public HashSet<Integer> getSelTermSet() {
		return mSelTermSet;
	}

	public ArrayList<Integer> getSelTermArray() {
		return mSelTermArray;
	}

	/**
	 * Appends without clearing, so repeated calls can add duplicates; only distinct IDs count
	 * toward the full count.
	 */
	public void SetSelectedTermArray(ArrayList<Integer> array) {
		if ((array != null) && (array.size() > 0)) {
			mSelTermArray.addAll(array);
			if (mcheckBox != null) {
				int termNum = mTermDataMana.size();
				if (new HashSet<Integer>(mSelTermArray).size() >= termNum) {
					mcheckBox.setOnCheckedChangeListener(null);
					mcheckBox.setChecked(true);
					mcheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
				}
			}
		}
	}

	/**
	 * Merges into the existing selection. A null or empty array is ignored.
	 */
	public void SetSelectedTermSet(ArrayList<Integer> array) {
		if ((array != null) && (array.size() > 0)) {
			mSelTermSet.addAll(array);
			if (mcheckBox != null) {
				int termNum = mTermDataMana.size();
				if (mSelTermSet.size() >= termNum) {
					mcheckBox.setOnCheckedChangeListener(null);
					mcheckBox.setChecked(true);
					mcheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
				}
			}
		}
	}
}
