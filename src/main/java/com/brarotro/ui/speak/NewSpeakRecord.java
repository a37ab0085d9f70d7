/*
 * Edits or creates a named record holding a list of selected terms. The intent action picks the
 * mode: for "edit", the id, name and term list come from the extras; otherwise they start empty.
 * The second title button opens SeltermActivity with the current list, and the ids it returns
 * rebuild mSeltermArray. Each row's delete button removes one entry by its position tag. Saving
 * validates the input and asks for confirmation through ConfirmDlg. The dialog's callback then
 * writes to the database and returns the record to the caller with the same action.
 */
package com.brarotro.ui.speak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.SeltermActivity;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class NewSpeakRecord extends Activity
implements ConfirmDlg.IUICallBack{
	String action = "edit";
	String recordName = "";
	EditText etSpeakName;
	ListView listView;
	/**
	 * Stays -1 for a new record until the insert in deleteItem returns its id.
	 */
	int mSpeakID = -1;
	
	/**
	 * Never null after onCreate; the adapter, the picker launch and the save path all share this
	 * one list.
	 */
	ArrayList<TermSubData> mSeltermArray;
	SpeakTermAdapter mSpeakTermAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_newspeakrecord);
		
		Intent intent = getIntent();
		if(null != intent){
			// The action decides both the title and whether save updates or inserts the record; an
			// intent without an action leaves null here and the equals call below throws.
			action = intent.getAction();
			if(action.equals("edit")){
		    	recordName = intent.getStringExtra("SELSPEAKNAME_KEY");
		    	mSpeakID = intent.getIntExtra("SELSPEAKID_KEY", -1);
		    	mSeltermArray = intent.getParcelableArrayListExtra("SELTERMSUBDATA_KEY");
			}
		}
		// A new record, or an edit intent without the list extra, starts with an empty selection
		// so later size and clear calls work.
		if(null == mSeltermArray){
			mSeltermArray = new ArrayList<TermSubData>();
		}
		
		initTitle();
		
		etSpeakName = (EditText) findViewById(R.id.etSpeakName);
		etSpeakName.setText(recordName);
		
		listView = (ListView) findViewById(R.id.listView);
    	mSpeakTermAdapter = new SpeakTermAdapter(this);
    	listView.setAdapter(mSpeakTermAdapter);
	}
	
	private void initTitle() {
		findViewById(R.id.goback_imagev).setOnClickListener(mOnClickListener);
		TextView title = (TextView) findViewById(R.id.title_txtv_context);
		if(action.equals("edit")){
			title.setText(String.format("编辑-%s", recordName));
		} else {
			title.setText(R.string.new_record);
		}
	
		//保存
		View butt = findViewById(R.id.title_right_bt_id);
		butt.setVisibility(View.VISIBLE);
		butt.setOnClickListener(mOnClickListener);
		//创建对象
		butt = findViewById(R.id.title_right2_bt_id);
		butt.setBackgroundResource(R.drawable.create_ob_bg);
		butt.setVisibility(View.VISIBLE);
		butt.setOnClickListener(mOnClickListener);
		
	}
	
	/**
	 * Hands the current selection to the picker so it can show what is already chosen; request
	 * code 0 is the one onActivityResult checks for.
	 */
	private void enternSelTerm(){
		Intent intent = new Intent(this, SeltermActivity.class);
		intent.putParcelableArrayListExtra("SELTERM_KEY", mSeltermArray);
        startActivityForResult(intent, 0);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled, and the result code is not checked, so any returned
        // intent with the id list replaces the selection.
        if(requestCode == 0 && data != null){
        	ArrayList<Integer> selArray = 
        			data.getIntegerArrayListExtra("SELTERM_KEY");
        	if(null != selArray ){
        		mSeltermArray.clear();
        	}
        	// Each id is resolved through TermDataMana to fill in the display name; the picker
        	// returns only ids in its term list. Without the list the selection stays.
        	for(int i = 0; null != selArray && i < selArray.size(); i++){
        		int termId = selArray.get(i);
        		TermSubData termSubData = new TermSubData();
        		termSubData.mID = termId;
        		termSubData.mName = TermDataMana.getInstance().getByID(termId).mName;
        		mSeltermArray.add(termSubData);
        	}
        	
        	mSpeakTermAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	/**
	 * One listener serves the back button, both title buttons and the delete button in every list
	 * row, dispatching on the view id.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View  v) {
			int id = v.getId();
			switch(id){
			case R.id.goback_imagev:
				finish();
				break;
				
			case R.id.title_right_bt_id:
				saveRecord();
				break;
				
			case R.id.title_right2_bt_id:
				enternSelTerm();
				break;
				
			case R.id.del_term_id:{
				// The tag is the row position set in getView; e.g. deleting tag "2" from five
				// entries leaves four, the later ones shift up, and the refresh re-tags them.
				String tag = v.getTag().toString();
				int index = Integer.parseInt(tag);
				mSeltermArray.remove(index);
				mSpeakTermAdapter.notifyDataSetChanged();
			
				break;
			}
			}
		}
	};
	
	/**
	 * Checks for an empty selection first, then an empty name; only when both pass does the
	 * confirmation appear, and the actual save happens in deleteItem once the user confirms.
	 */
	private void saveRecord(){
		if(mSeltermArray.size() <= 0){
			UIUtil.showToast("终端不能为空！", Toast.LENGTH_SHORT);
			return;
		}
		String name = etSpeakName.getEditableText().toString();
		if(TextUtils.isEmpty(name) ){
			UIUtil.showToast("名称不能为空.", Toast.LENGTH_SHORT);
			return;
		}
		
		String info = String.format("你确定要保存当前修改?");
		ConfirmDlg dlg = new ConfirmDlg(this, this);
		// The index -1 is passed because this dialog confirms a save rather than the removal of a
		// row; deleteItem does not read it.
		dlg.setInfo(info, -1);
		dlg.show();
	}

	@Override
	public void deleteItem(int index) {
		String name = etSpeakName.getEditableText().toString();
		DBAdapter mDBAdapter = new DBAdapter(this);
		if(action.equals("edit")){
			mDBAdapter.updateSpeankRecord(mSpeakID, name, mSeltermArray);
		} else {
			mSpeakID = mDBAdapter.insertSpeakRecord(name, mSeltermArray);
		}
		Intent intent = new Intent(this, TermHistoryRecord.class);
		intent.putExtra("SELSPEAKID_KEY", mSpeakID);
		intent.putExtra("SELSPEAKNAME_KEY", name);
		intent.putExtra("SELTERMSUBDATA_KEY", mSeltermArray);
		intent.setAction(action);
		setResult(0, intent);
		finish();
	}
	
	
	
	/**
	 * Lists the selected terms by name; item and id are just the position, since rows read
	 * mSeltermArray directly.
	 */
	class SpeakTermAdapter extends BaseAdapter{
		Context mContext;
		public SpeakTermAdapter(Context context){
			mContext = context;
		}
		@Override
		public int getCount() {
			return null != mSeltermArray ? mSeltermArray.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and fully refilled below, including the position tag, so a
			// reused delete button never keeps an old index.
			if(null == convertView){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_termstatus_selected,
							null);
			}
			
			TextView termNameTv = (TextView) convertView.findViewById(R.id.seleted_term_id);
			termNameTv.setText(mSeltermArray.get(position).mName);
			
			View removeBt = convertView.findViewById(R.id.del_term_id);
			removeBt.setTag(position);
			removeBt.setOnClickListener(mOnClickListener);
			
			return convertView;
		}
		
	}
}
