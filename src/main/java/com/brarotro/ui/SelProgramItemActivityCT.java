/*
 * Lets the user build a list of selected programs and MP3 files, then hands that list back to the
 * calling screen through the shared array in GlobalOb. On creation, entries waiting in the global
 * array move into a local list shown by SelectedProgramItemAdapter. The add buttons open the
 * program picker (request 0) and the file picker (request 1), and onActivityResult appends their
 * results to the local list. A long press opens a popup that calls back into deleteProgram.
 * Confirm copies the local list into the global array and returns SELPROGRAM_KEY 1, while back
 * returns 0 without refilling it.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SelectedProgramItemAdapter;
import com.brarotro.commonlib.Mp3Parse;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.ipaircontrol.R;
import com.brarotro.popwindow.DelSelProgramItemPopupWindow;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * Implements the popup callback so the delete popup can remove a row by its list position.
 */
public class SelProgramItemActivityCT extends Activity implements DelSelProgramItemPopupWindow.OpPopWindowMenuCallback{
    /**
     * Working list owned by this screen; the global array is filled from it only on confirm.
     */
    ArrayList<ProgramTreeBranch> mSelProgramArray = new ArrayList<ProgramTreeBranch>();
    ListView listView_programitem;
    SelectedProgramItemAdapter mSelectedProgramItemAdapter=null;
    /**
     * Used only for request code 1, to reject files it cannot parse and to read the duration of
     * those it can.
     */
    Mp3Parse mMp3Parse;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_selprogramitemactivityct);
	    TextView mTextView = (TextView)findViewById(R.id.title_txtv_context);
	    mTextView.setText(R.string.selprogramitem_str);
		findViewById(R.id.goback_imagev).setOnClickListener(mOnClickListener);
		findViewById(R.id.add_program_selprogramitem_id).setOnClickListener(mOnClickListener);
		findViewById(R.id.add_file_selprogramitem_id).setOnClickListener(mOnClickListener);
		findViewById(R.id.clear_selprogramitem_id).setOnClickListener(mOnClickListener);
		
	    View title_right_bt_id = findViewById(R.id.title_right_bt_id);
	    title_right_bt_id.setVisibility(View.VISIBLE);
	    title_right_bt_id.setOnClickListener(mOnClickListener);
	    TextView title_right_bt_txtview_id = (TextView)findViewById(R.id.title_right_bt_txtview_id);
	    title_right_bt_txtview_id.setText(R.string.confirm_str);
	    
		//如果存在选取的节目，直接显示。
	    ArrayList<ProgramTreeBranch> selPrograms = GlobalOb.getInstance().getSelProgramArray();
        // Entries are copied before the global array is cleared below, so the local list keeps
        // them.
        int size = selPrograms.size();
        for (int i = 0; i < size;  i++) 
        {
            mSelProgramArray.add(selPrograms.get(i));
        }
        // Clearing matters because the request 0 result appends the whole global array; leftover
        // entries would be added a second time.
        selPrograms.clear();
        
		
		listView_programitem = (ListView) this.findViewById(R.id.list_selprogramitem_id);
		mSelectedProgramItemAdapter = new SelectedProgramItemAdapter(this);
		listView_programitem.setAdapter(mSelectedProgramItemAdapter);
		mSelectedProgramItemAdapter.setData(mSelProgramArray);
		
		listView_programitem.setOnItemLongClickListener(mOnItemLongClickListener);
		mMp3Parse = new Mp3Parse(null);
	}


	AdapterView.OnItemLongClickListener mOnItemLongClickListener=new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			int height_screen = UIUtil.getScreenHeight();
			int height = view.getHeight();
			int []xy=new int[2];
			view.getLocationOnScreen(xy);
			// Vertical center of the row, e.g. top 900 and height 100 give 950; on a 1920 screen
			// 950 <= 960, so bonscreen1 is true.
			int yoffset = xy[1]+height/2;
			
			// true when the item's center lies in the upper half of the screen
			boolean bonscreen1 = xy[1]+height/2<=height_screen/2?true:false;
			View view1 = findViewById(R.id.selprogramitem_main_id);
			DelSelProgramItemPopupWindow mDelSelProgramItemPopupWindow = new DelSelProgramItemPopupWindow(
					SelProgramItemActivityCT.this,SelProgramItemActivityCT.this);
			// The position is stored so the popup can pass it back to deleteProgram.
			mDelSelProgramItemPopupWindow.setdatapos(position);
			mDelSelProgramItemPopupWindow.showAtLocation(view1, yoffset, bonscreen1);
			
			// Returning true consumes the long press.
			return true;
		}	
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            switch(view.getId()){
                case R.id.goback_imagev:{
                	Intent mIntent = new Intent(
							SelProgramItemActivityCT.this,
							NewFilePlayTaskActivityCT.class);
					// 0 tells the caller nothing was confirmed; the global array is left as
					// onCreate emptied it unless something else filled it.
					mIntent.putExtra("SELPROGRAM_KEY", 0);
					setResult(Activity.RESULT_OK,mIntent);
            		finish();
            	}break;
            	
                case R.id.add_program_selprogramitem_id:{
                	Intent intent = new Intent(SelProgramItemActivityCT.this,SelProgramActivityCT.class);
					// Request code 0 selects the branch in onActivityResult that reads the global
					// array.
					startActivityForResult(intent, 0);
            	}break;
            	
                case R.id.add_file_selprogramitem_id:{
                	Intent intent = new Intent(SelProgramItemActivityCT.this,SelFileActivityCT.class);
					intent.putExtra("FILESELECTTYPE_KEY", 0);
					// Request code 1 selects the branch that expects file paths under
					// SELPATH_NEWPROGRAM_KEY.
					startActivityForResult(intent, 1);
            	}break;
            	
            	case R.id.clear_selprogramitem_id:{
            		// With an empty list there is nothing to clear, so the adapter refresh is
            		// skipped.
            		if(mSelProgramArray.size()>0){
	            		mSelProgramArray.clear();
	            		mSelectedProgramItemAdapter.setData(mSelProgramArray);
	            		mSelectedProgramItemAdapter.notifyDataSetChanged();
            		}
            	}break;
            	
            	case R.id.title_right_bt_id:{
            		Intent mIntent = new Intent(
							SelProgramItemActivityCT.this,
							NewFilePlayTaskActivityCT.class);
					mIntent.putExtra("SELPROGRAM_KEY", 1);
					setResult(Activity.RESULT_OK,mIntent);
					
					ArrayList<ProgramTreeBranch> selPrograms = GlobalOb.getInstance().getSelProgramArray();
					// Cleared first so the global array ends up holding exactly the local list,
					// with no entries left over.
					selPrograms.clear();
					
					int size = mSelProgramArray.size();
					for (int i = 0; i< size;  i++) 
					{
						selPrograms.add(mSelProgramArray.get(i));
					}
            		finish();
				}
            }

		}      
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The program picker returns its selection through the global array; the intent carries
    	// only the confirm flag.
    	if(requestCode==0)
    	{
	    	ArrayList<ProgramTreeBranch> selProgramArray = GlobalOb.getInstance().getSelProgramArray();
	    	if(data!=null)
	    	{
		    	//选择的节目
		    	int num = data.getIntExtra("SELPROGRAM_KEY", 0);
		    	// Only a flag of 1 appends the entries; any other value discards them, though the
		    	// array is still cleared below.
		    	if(1 == num)
		    	{
		    		int size = selProgramArray.size();
	            	for (int i = 0; i < size; i++) 
	            	{
						mSelProgramArray.add(selProgramArray.get(i));
	            	}
	            	
	            	mSelectedProgramItemAdapter.setData(mSelProgramArray);
	            	mSelectedProgramItemAdapter.notifyDataSetChanged();
				}
	    	}
	    	
	    	//清空该数组。
	    	selProgramArray.clear();
    	}
    	else if(1 == requestCode)
    	{
    		if(data!=null)
    		{
    			ArrayList<String> mselDirPathArray= data.getStringArrayListExtra("SELPATH_NEWPROGRAM_KEY");
    			int selsize = mselDirPathArray.size();
	            for (int i = 0; i < selsize; i++) 
	            {
	                String mstrFilename = mselDirPathArray.get(i);
	                // The code treats a result of 0 as success. With three paths of which one
	                // fails, two rows are added and one toast is shown.
	                if(mMp3Parse.parseMp3FileInfo(mstrFilename)==0)
	                {
	                	int nduraion = mMp3Parse.getDuration();

		            	
	                	ProgramTreeBranch mProgramTreeBranch = new ProgramTreeBranch();
	                	mProgramTreeBranch.bDir = false;
	                	mProgramTreeBranch.mstrProgramName = mstrFilename;
	                	// File entries get bDir false and ID -1, and store the path as their name.
	                	mProgramTreeBranch.mProgramID = -1;
	                	mProgramTreeBranch.nduraion = nduraion;
	                	mSelProgramArray.add(mProgramTreeBranch);
	                	// The adapter is refreshed after each file added, not once after the loop.
	                	mSelectedProgramItemAdapter.setData(mSelProgramArray);
		            	mSelectedProgramItemAdapter.notifyDataSetChanged();
	                }
	                else
	                {
	                	UIUtil.showToast(getResources().getString(R.string.mp3format_err_str), Toast.LENGTH_SHORT);
	                }
	            }        		

    		}
    	}
        // resultCode is never checked; both branches act on any non-null data.
        super.onActivityResult(requestCode, resultCode, data);
    }


	@Override
	public void deleteProgram(int position) {

		// The position comes from the long-pressed row; later items shift down by one.
		mSelProgramArray.remove(position);
		mSelectedProgramItemAdapter.setData(mSelProgramArray);
		mSelectedProgramItemAdapter.notifyDataSetChanged();
	}
	
}
