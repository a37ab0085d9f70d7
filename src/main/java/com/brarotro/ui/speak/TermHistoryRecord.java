/*
 * Lists saved records, each a name and a term list, and lets the user pick one to send back. A
 * background thread reads the records from the database and posts each one to mHandler, which
 * appends it on the main thread and refreshes the list at the end message. Tapping a row opens
 * NewSpeakRecord to edit it, and the second title button opens it for a new record;
 * onActivityResult merges what comes back. A long press shows SpeakRecordPopupWindow, whose delete
 * goes through ConfirmDlg to deleteItem. The radio icon sets mIndexSelected, and the done button
 * returns that record with result code 2.
 */
package com.brarotro.ui.speak;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.SpeakData;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.popwindow.SpeakRecordPopupWindow;
import com.brarotro.ui.fragment.RealtimeFilePlayFragment;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * 终端使用历史记录，
 *
 */
public class TermHistoryRecord  extends Activity 
implements SpeakRecordPopupWindow.OpPopWindowMenuCallback ,
ConfirmDlg.IUICallBack
{
	private ListView listView;
	/**
	 * Changed only on the main thread: the loader thread hands records over through mHandler
	 * instead of adding them itself.
	 */
	private ArrayList<SpeakData> speakArray = new ArrayList<SpeakData>();
	private RecordAdapter mRecordAdapter;
	private View tvNoRecord;
	/**
	 * Position in speakArray of the record whose radio is on, or -1 when none is chosen.
	 */
	private int mIndexSelected = -1;//选中
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_termhistoryrecord);
		
		initTitle();
		
		tvNoRecord = findViewById(R.id.tvNoRecord);
		// Shown until loading finishes, so the screen reads as having no records rather than being
		// blank.
		tvNoRecord.setVisibility(View.VISIBLE);
		
		View butt = findViewById(R.id.title_right_bt_id);
		butt.setOnClickListener(mOnClickListener);
		
		mRecordAdapter = new RecordAdapter();
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mRecordAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);
		listView.setOnItemLongClickListener(mOnItemLongClickListener);
		
		//从数据库加载数据
		loadFromDB();
	}
	private void initTitle() {
		findViewById(R.id.goback_imagev).setOnClickListener(mOnClickListener);
		TextView title = (TextView) findViewById(R.id.title_txtv_context);
		title.setText(R.string.use_history);
		View butt = findViewById(R.id.title_right_bt_id);
		butt.setVisibility(View.VISIBLE);
		butt.setOnClickListener(mOnClickListener);
		findViewById(R.id.title_right2_bt_id).setOnClickListener(mOnClickListener);
	}
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View  v) {
			int id = v.getId();
			switch(id){
			case R.id.goback_imagev:
				finish();
				break;
				
			case R.id.ivRadio:{
				String tag = v.getTag().toString();
				// The tag is the row position set in getView; the refresh redraws every radio so
				// only the chosen one shows as selected.
				mIndexSelected = Integer.parseInt(tag);
				//更新UI
				mRecordAdapter.notifyDataSetChanged();
				break;
			}
			
			case R.id.title_right2_bt_id:{
				//创建
				Intent intent = new Intent(TermHistoryRecord.this, NewSpeakRecord.class);
				intent.setAction("new");
		        startActivityForResult(intent, 0);
				break;
			}
				
			case R.id.title_right_bt_id:
				//完成操作
				if(-1 == mIndexSelected){
					UIUtil.showToast(getResources().getString(
							R.string.please_select_record), Toast.LENGTH_SHORT);
					return;
				}
				
				
				// The chosen record's id, name and term list go back to the activity that started
				// this one, under result code 2.
				SpeakData speakData = speakArray.get(mIndexSelected);
				//回到前一个页面
				Intent intent = new Intent(TermHistoryRecord.this, RealtimeFilePlayFragment.class);
				intent.putExtra("SELSPEAKID_KEY", speakData.getSpeakID());
				intent.putExtra("SELSPEAKNAME_KEY", speakData.getName());
				intent.putExtra("SELTERMSUBDATA_KEY", speakData.getTermArray());
				setResult(2, intent);
				finish();
				
				break;
			}
		}
	};
	
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//弹出编辑界面
			Intent intent = new Intent(TermHistoryRecord.this, NewSpeakRecord.class);
			intent.setAction("edit");
			SpeakData speakData = speakArray.get(position);
			intent.putExtra("SELSPEAKID_KEY", speakData.getSpeakID());
			intent.putExtra("SELSPEAKNAME_KEY", speakData.getName());
			intent.putExtra("SELTERMSUBDATA_KEY", speakData.getTermArray());
			startActivityForResult(intent, 0);
		}
	};
	
	AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The menu's side is chosen by comparing the row's on-screen vertical centre with half
			// the screen height; e.g. on a 1920-pixel screen, a 200-pixel row whose visible top is
			// at 900 has its centre at 1000, so isUp is false.
			int screenHeight = UIUtil.getScreenHeight();
			int screenWidth = UIUtil.getScreenWidth();
			
			int viewHeight = view.getHeight();
			int viewWidth = view.getWidth();
			
			Rect rect = new Rect();
			view.getGlobalVisibleRect(rect);
			
			int targetYAxis = rect.top + viewHeight /2;
			boolean isUp = targetYAxis <=(screenHeight/2);
			
			SpeakRecordPopupWindow opSpeakPopupWindow  = null;
			// If the window cannot be built, the stack trace is printed and the long press is
			// still reported as consumed.
			try {
				opSpeakPopupWindow = new SpeakRecordPopupWindow( TermHistoryRecord.this,TermHistoryRecord.this);
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
			opSpeakPopupWindow.setdatapos(position);
			 opSpeakPopupWindow.showAtLocation(findViewById(R.id.Main),Gravity.NO_GRAVITY, targetYAxis, isUp);
			 return true;
		}
	};
	
	/**
	 * Rows mirror speakArray directly; item and id are just the position.
	 */
	class RecordAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return speakArray.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row creates its holder and caches the three child views in it; a recycled row
			// reuses the holder from its tag.
			if(view == null){
				view = LayoutInflater.from(TermHistoryRecord.this).inflate(R.layout.termrecord_item, null);
				holder = new ViewHolder();
				view.setTag(holder);
				
				holder.ivRadio = (ImageView) view.findViewById(R.id.ivRadio);
				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.tvInfo = (TextView) view.findViewById(R.id.tvInfo);
				
			}
			holder = (ViewHolder) view.getTag();
			// The position tag and listener are reset on every bind so a recycled radio reports
			// its current row.
			holder.ivRadio.setTag(position);
			holder.ivRadio.setOnClickListener(mOnClickListener);
			if(mIndexSelected == position){
				holder.ivRadio.setSelected(true);
			} else {
				holder.ivRadio.setSelected(false);
			}
			
			SpeakData speakData = speakArray.get(position);
			holder.tvTitle.setText(speakData.getName());
			// term_num is a format string filled with the record's term count.
			holder.tvInfo.setText(String.format(getResources().
					getString(R.string.term_num), speakData.getTermArray().size()));
			
			return view;
		}
		
		
		class ViewHolder{
			ImageView ivRadio;
			TextView  tvTitle;
			TextView  tvInfo;
		}
	}
	
	

	@Override
	public void delete(int index) {
		
		String info = String.format(getResources().getString(R.string.delete_record_confirm), 
				speakArray.get(index).getName());
		ConfirmDlg dlg = new ConfirmDlg(this, this);
		dlg.setInfo(info, index);
		dlg.show();
	}
	
	void loadFromDB(){
		// For login levels 0 and 10 the database is opened without a user name, otherwise with the
		// current user's name. Records are then streamed one at a time as what=1 messages. The
		// what=2 message is sent even when opening fails, so the empty label is still settled.
		new Thread(){
			public void run() {
				DBAdapter mDBAdapter = new DBAdapter(TermHistoryRecord.this);
				int userLevel = LogonInfo.getInstance().getUserLevel();
				String userName = LogonInfo.getInstance().getUserName();
				boolean isOk  = false;
				if(userLevel == 0 || userLevel == 10){
					isOk = mDBAdapter.openDb2(null);
				}else {
					isOk = mDBAdapter.openDb2(userName);
				}
				if(isOk) {
					while(true){
						SpeakData	speak = mDBAdapter.getNextSpeakRecord();
						if(speak == null){
							break;
						}
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.obj = speak;
						mHandler.sendMessage(msg);
					}
					mDBAdapter.closeDb2();
				}
				//finish
				mHandler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * Built on the main thread, so handleMessage runs there. Messages arrive in the order sent, so
	 * every what=1 add comes before the what=2 that refreshes the list.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{//添加一条记录
				SpeakData speak = (SpeakData) msg.obj;
				speakArray.add(speak);
				break;
			}
			case 2:{//finished
				if(speakArray.size() > 0){
					tvNoRecord.setVisibility(View.GONE);
				}
				else {
					tvNoRecord.setVisibility(View.VISIBLE);
				}
				
				mRecordAdapter.notifyDataSetChanged();
			}
			}
		}
	};

	@Override
	public void deleteItem(int index) {
		// The index comes from the dialog set up in delete(); e.g. with the selection at 3,
		// removing index 1 moves it to 2 and removing 3 clears it. The list and view are updated
		// first, then the row is deleted from the database by the removed record's id.
		SpeakData speak = speakArray.remove(index);
		// The chosen index follows its record: cleared if that record went, moved up if one above
		// it went.
		if(mIndexSelected == index){
			mIndexSelected = -1;
		} else if(mIndexSelected > index){
			mIndexSelected--;
		}
		if(speakArray.size() > 0){
			tvNoRecord.setVisibility(View.GONE);
		}
		else {
			tvNoRecord.setVisibility(View.VISIBLE);
		}
		mRecordAdapter.notifyDataSetChanged();
		
		DBAdapter mDBAdapter = new DBAdapter(this);
		mDBAdapter.deleteSpeakRecord(speak.getSpeakID());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 0, which both the new and the edit launches use, is handled; result
		// codes are not checked.
		if(requestCode == 0 && intent != null){
			String action = intent.getAction();
			// Edits are merged in place, matched by speak id; a new record is added to the list. An
			// intent without an action throws.
			if(action.equals("new")){
				SpeakData speakData = new SpeakData();
				speakData.setSpeakID(intent.getIntExtra("SELSPEAKID_KEY", -1));
				speakData.setName(intent.getStringExtra("SELSPEAKNAME_KEY"));
				speakData.setTermArray(intent.getParcelableArrayListExtra("SELTERMSUBDATA_KEY"));
				// New records go to the end, so existing positions and mIndexSelected stay valid.
				speakArray.add(speakData);
				tvNoRecord.setVisibility(View.GONE);
				mRecordAdapter.notifyDataSetChanged();
			} else if(action.equals("edit")){
		    	String name = intent.getStringExtra("SELSPEAKNAME_KEY");
		    	int speakID = intent.getIntExtra("SELSPEAKID_KEY", -1);
		    	ArrayList<TermSubData> mSeltermArray = intent.getParcelableArrayListExtra("SELTERMSUBDATA_KEY");
		    	int count = speakArray.size();
		    	// The stored term list is refilled in place, so the same SpeakData object keeps
		    	// its identity; an id not in the list changes nothing.
		    	for(int i = 0; i < count; i++){
		    		SpeakData speakData = speakArray.get(i);
		    		if(null != speakData && (speakData.getSpeakID() == speakID)){
		    			speakData.setName(name);
		    			speakData.getTermArray().clear();
		    			speakData.getTermArray().addAll(mSeltermArray);
		    			mRecordAdapter.notifyDataSetChanged();
		    			break;
		    		}
		    	}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
