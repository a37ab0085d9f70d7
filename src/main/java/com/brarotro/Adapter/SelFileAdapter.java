/*
 * Backs a list of File rows and keeps a per-directory selection of file paths that setData does
 * not clear when the list changes. Only the files before the first directory count as selectable
 * entries for select-all. setSelAllCheckbox must be called before setData, clearSel or any check
 * event, because each of them reads the shared select-all box. setData syncs that box with the
 * stored selection for the current directory, getView restores each row's checkbox from the map,
 * and one listener updates the map and the box for both kinds of checkbox. Paths go through
 * reduceMnt, so the /mnt/sdcard and /sdcard forms of a path give the same keys.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelFileAdapter extends BaseAdapter {
	Context context;
	/**
	 * Mode: 1 hides every checkbox, 0 and 2 show them on files, and 2 also caps the selection at 5
	 * files when a new file or select-all is checked.
	 */
	int mType = 1;
	/**
	 * Rows in display order; select-all and mFileCount use only the files before the first
	 * directory.
	 */
	ArrayList<File> mArray;
	/**
	 * Number of leading non-directory entries in mArray, refreshed by setData; the size of a
	 * directory's selection is compared against it.
	 */
	int mFileCount = 0;
	CheckBox selAllCheckbox;

	/**
	 * Keys are directory paths from UIUtil.getDirByFileFullPath of a reduced path, and values are
	 * the reduced full paths selected in that directory. Entries for other directories remain
	 * after setData, so getSelCount includes them.
	 */
	Map<String, ArrayList<String>> mSelFilePathMap = new HashMap<String, ArrayList<String>>();

	public SelFileAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setSelAllCheckbox(CheckBox checkBox) {
		selAllCheckbox = checkBox;
		selAllCheckbox
				.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	/**
	 * The directory key comes from the first entry, which is a file whenever mFileCount is above
	 * zero. Example: 3 leading files with 3 paths stored for their directory checks the box, while
	 * 2 stored paths leave it unchecked. selAllCheckbox is read even for an empty list.
	 */
	public void setData(ArrayList<File> array) {
		mArray = array;
		mFileCount = getFileCount();
		boolean equalFileCount = false;
		if (mFileCount > 0) {
			File file = mArray.get(0);
			String filePath = file.getAbsolutePath();
			filePath = reduceMnt(filePath);
			String dirPath = UIUtil.getDirByFileFullPath(filePath);
			ArrayList<String> selPathArray = mSelFilePathMap.get(dirPath);
			if ((selPathArray != null)
					&& (selPathArray.size() >= mFileCount)) {
				equalFileCount = true;
				if (!selAllCheckbox.isChecked()) {
					// The listener is detached so this programmatic check does not run the
					// select-all handler, which would add or clear paths.
					selAllCheckbox
							.setOnCheckedChangeListener(null);
					selAllCheckbox.setChecked(true);
					selAllCheckbox
							.setText(R.string.cancel_sel_all_str);
					selAllCheckbox
							.setOnCheckedChangeListener(mOnCheckedChangeListener);
				}
			}
		}
		if (!equalFileCount) {
			if (selAllCheckbox.isChecked()) {
				selAllCheckbox
						.setOnCheckedChangeListener(null);
				selAllCheckbox.setChecked(false);
				selAllCheckbox.setText(R.string.sel_all_str);
				selAllCheckbox
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		}
	}

	/**
	 * Stops at the first directory, so [a.mp3, b.mp3, dirX, c.mp3] gives 2 and c.mp3 is not
	 * counted.
	 */
	public int getFileCount() {
		int count = 0;
		int size = mArray.size();
		for (int i = 0; i < size; i++) {
			File file = mArray.get(i);
			if (file.isDirectory()) {
				break;
			}
			count++;
		}
		return count;
	}

	/**
	 * Counts the selected files in every directory; the mode-2 limit of 5 applies to this.
	 */
	int getSelCount() {
		int count = 0;
		for (ArrayList<String> selPathArray : mSelFilePathMap.values()) {
			count += selPathArray.size();
		}
		return count;
	}

	public Map<String, ArrayList<String>> getSelFileMap() {
		return mSelFilePathMap;
	}

	/**
	 * Drops the selection of every directory, not only the current one, then resets the box
	 * without firing its listener and redraws the rows.
	 */
	public void clearSel() {
		mSelFilePathMap.clear();
		if (selAllCheckbox.isChecked()) {
			selAllCheckbox
					.setOnCheckedChangeListener(null);
			selAllCheckbox.setChecked(false);
			selAllCheckbox.setText(R.string.sel_all_str);
			selAllCheckbox
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
		notifyDataSetChanged();
	}

	/**
	 * Shared by the select-all box and every row checkbox, which are told apart by view id; row
	 * boxes carry their reduced path as the tag set in getView.
	 */
	CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			ArrayList<String> selFilePathArray = null;
			String strFilePath;
			int viewid = checkbox.getId();
			switch (viewid) {
			case R.id.selAllCheckbox:
				// With no leading files nothing changes, and the box stays in the state the user
				// gave it.
				if (mFileCount > 0) {
					File file = mArray.get(0);
					strFilePath = file.getAbsolutePath();
					strFilePath = reduceMnt(strFilePath);
					String dirPath = UIUtil
							.getDirByFileFullPath(strFilePath);
					selFilePathArray = mSelFilePathMap.get(dirPath);
					// In mode 2 a check that would take the selection past 5 files is undone.
					if (isChecked && (2 == mType) && (getSelCount() + mFileCount
							- ((selFilePathArray != null) ? selFilePathArray.size() : 0) > 5)) {
						// Example: 3 paths selected overall, 1 of them here, and 4 files here give
						// 3 + 4 - 1 = 6, which is over 5, so the toast shows and the box is
						// unchecked again with its listener detached.
						UIUtil.showToast(String.format("每次做多上传%d个文件", 5),Toast.LENGTH_SHORT);
						checkbox.setOnCheckedChangeListener(null);
						checkbox.setChecked(false);
						checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
						break;
					}
					if (selFilePathArray != null) {
						if (isChecked) {
							if (selFilePathArray.size() < mFileCount) {
								// Adds each leading file not yet present, so files already checked
								// by hand are not added twice.
								int size = mArray.size();
								for (int i = 0; i < size; i++) {
									file = mArray.get(i);
									if (file.isDirectory()) {
										break;
									}
									strFilePath = file
											.getAbsolutePath();
									strFilePath = reduceMnt(strFilePath);
									if (!selFilePathArray
											.contains(strFilePath)) {
										selFilePathArray.add(strFilePath);
									}
								}
							} else {
								selFilePathArray.clear();
							}
						} else {
							selFilePathArray.clear();
						}
					} else {
						if (isChecked) {
							// The new list is stored under the directory before it is filled, so
							// later lookups and getSelCount see it.
							selFilePathArray = new ArrayList<String>();
							mSelFilePathMap.put(dirPath, selFilePathArray);
							int size = mArray.size();
							for (int i = 0; i < size; i++) {
								file = mArray.get(i);
								if (file.isDirectory()) {
									break;
								}
								strFilePath = file.getAbsolutePath();
								strFilePath = reduceMnt(strFilePath);
								if (!selFilePathArray.contains(strFilePath)) {
									selFilePathArray.add(strFilePath);
								}
							}
						}
					}
					notifyDataSetChanged();
				}
				break;
			case R.id.check_sel_id:
				// The tag was already reduced in getView, and reducing it again leaves it
				// unchanged because it no longer starts with /mnt/.
				strFilePath = (String) checkbox.getTag();
				strFilePath = reduceMnt(strFilePath);
				String dirPath = UIUtil
						.getDirByFileFullPath(strFilePath);
				if (isChecked) {
					if (mSelFilePathMap.containsKey(dirPath)) {
						selFilePathArray = mSelFilePathMap.get(dirPath);
					} else {
						selFilePathArray = new ArrayList<String>();
						mSelFilePathMap.put(dirPath, selFilePathArray);
					}
					// A path that is already present is skipped, so a repeated check event adds
					// nothing.
					if (!selFilePathArray.contains(strFilePath)) {
						// In mode 2 the test is the number of files selected in all directories,
						// against the limit of 5.
						if ((2 == mType)
								&& (getSelCount() >= 5)) {
							UIUtil.showToast(String.format("每次做多上传%d个文件", 5),Toast.LENGTH_SHORT);
							checkbox.setOnCheckedChangeListener(null);
							checkbox.setChecked(false);
							checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
						} else {
							selFilePathArray.add(strFilePath);
							// Once this directory holds at least mFileCount paths, the select-all
							// box is checked silently to match.
							if ((!selAllCheckbox.isChecked())
									&& (selFilePathArray.size() >= mFileCount)) {
								selAllCheckbox
										.setOnCheckedChangeListener(null);
								selAllCheckbox.setChecked(true);
								selAllCheckbox
										.setText(R.string.cancel_sel_all_str);
								selAllCheckbox
										.setOnCheckedChangeListener(mOnCheckedChangeListener);
							}
						}
					}
				} else {
					selFilePathArray = mSelFilePathMap.get(dirPath);
					if (selFilePathArray != null) {
						if (selFilePathArray.contains(strFilePath)) {
							selFilePathArray.remove(strFilePath);
							// An empty directory entry is removed, so only directories with a selection
							// stay in the map.
							if (selFilePathArray.size() <= 0) {
								mSelFilePathMap.remove(dirPath);
							}
							// Any unchecked file means the directory is no longer fully selected,
							// so the box is cleared without its listener; the listener would
							// otherwise empty the whole list.
							if (selAllCheckbox.isChecked()) {
								selAllCheckbox
										.setOnCheckedChangeListener(null);
								selAllCheckbox.setChecked(false);
								selAllCheckbox.setText(R.string.sel_all_str);
								selAllCheckbox
										.setOnCheckedChangeListener(mOnCheckedChangeListener);
							}
						}
					}
				}
				break;
			}
		}
	};

	@Override
	public int getCount() {
		// mArray is null before setData, which gives an empty list.
		return (mArray != null) ? mArray.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		// Returns the position, not the File.
		return index;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View myView, ViewGroup viewGroup) {
		// Row views are reused, so the name, icon and checkbox are set again below for modes 0 to
		// 2.
		if (myView == null) {
			LayoutInflater myInflater = LayoutInflater.from(context);
			myView = myInflater.inflate(R.layout.layout_selfile_item, null);
		}
		File file = mArray.get(index);
		TextView tex = (TextView) myView
				.findViewById(R.id.selfile_txtview_id);
		tex.setText(file.getName());

		ImageView img = (ImageView) myView
				.findViewById(R.id.selfile_imageview_id);
		if (file.isDirectory()) {
			img.setBackgroundResource(R.drawable.folder);
		} else {
			img.setBackgroundResource(R.drawable.mp3);
		}
		CheckBox checkBox = (CheckBox) myView.findViewById(R.id.check_sel_id);
		// Directories never get a checkbox, since the selection holds files only.
		if ((1 == mType) || file.isDirectory()) {
			checkBox.setVisibility(View.GONE);
		} else {
			if ((mType == 0) || (2 == mType)) {
				checkBox.setVisibility(View.VISIBLE);
				String filePath = file.getAbsolutePath();
				filePath = reduceMnt(filePath);
				checkBox.setTag(filePath);
				// Detached before setChecked so that restoring a recycled row's stored state does
				// not add or remove a path through the listener.
				checkBox.setOnCheckedChangeListener(null);
				String dirPath = UIUtil
						.getDirByFileFullPath(filePath);
				ArrayList<String> selFilePathArray = mSelFilePathMap
						.get(dirPath);
				if ((selFilePathArray != null)
						&& (selFilePathArray.contains(filePath))) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		}
		return myView;
	}

	// Strips the leading "/mnt" from paths of the form /mnt/<...sdcard...>/...
	String reduceMnt(String strFilePath) {
		if (strFilePath.startsWith("/mnt/")) {
			// Finds the slash after the segment under /mnt. Example: /mnt/sdcard/a.mp3 gives pos
			// 11, key /mnt/sdcard and the result /sdcard/a.mp3. /mnt/usb/a.mp3, and /mnt/sdcard
			// with no later slash, are returned unchanged.
			int pos = strFilePath.indexOf("/", 5);
			if (-1 != pos) {
				String key = strFilePath.substring(0, pos);
				// Lower-casing lets a segment such as /mnt/SDCard match as well.
				key = key.toLowerCase();
				if (key.contains("sdcard")) {
					strFilePath = strFilePath.substring(4);
				}
			}
		}
		return strFilePath;
	}
}
