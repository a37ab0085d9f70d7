/*
 * Shows the course task list fetched from the server and lets the user create, edit, delete, play
 * and stop tasks. Fetching is a two-step exchange over a ShortConnectingThread: a logon command,
 * then "ctask list". Replies come back through notifyUI and are parsed line by line into
 * OneCourseTaskManager entries in mCourseTaskList, which the adapter displays. Create and edit
 * both open NewCourseTaskActivityCT with request code 0, and onActivityResult builds the task data
 * from the result extras and the global selected-program array. Per-item actions from the
 * long-press popup are delegated to the managers, whose finish callbacks refresh the list.
 */
package com.brarotro.ui.fragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.CourseTaskAdapter;
import com.brarotro.data.CourseTaskData;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermDataMana;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.exchangedata.ICourseTaskUIData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneCourseTaskManager;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.popwindow.CourseTaskPopupWindow;
import com.brarotro.ui.IOpMainUICallback;
import com.brarotro.ui.NewCourseTaskActivityCT;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class CTastFragment extends Fragment implements ICourseTaskUIData , ITcpCallback , CourseTaskPopupWindow.OpPopWindowMenuCallback , OneCourseTaskManager.UICallBackCourseTaskManager , ConfirmDlg.IUICallBack{
	/**
	 * Root view, kept so managers and the popup window can be anchored to it.
	 */
	View vSelf;
	/**
	 * Created in onCreateView and handed to the connection thread through getHandle.
	 */
	Handler mHandler;
	/**
	 * The adapter is given this same list, so list positions from clicks index directly into it.
	 */
	ArrayList<OneCourseTaskManager> mCourseTaskList = new ArrayList<OneCourseTaskManager>();
	ListView mlistView;
	CourseTaskAdapter  mCourseTaskAdapter;
	/**
	 * Command the connection thread fetches through getSendData. It starts as the logon line and
	 * becomes "ctask list" after a successful logon.
	 */
	String strSendData;
	/**
	 * Position of the task opened for editing. It is -1 until the first edit, and onActivityResult
	 * relies on it for edit results.
	 */
	int mEditIndex = -1;
	/**
	 * Reply state: 0 means waiting for the logon reply, 10 means receiving task list lines.
	 */
	int mcurStep = 0;	
	/**
	 * Set only when the host activity implements the interface. Otherwise both progress helpers do
	 * nothing.
	 */
	IOpMainUICallback mIOpMainUICallback;
	  
	   @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);                      
	        FragmentActivity act = getActivity();
	        if(act instanceof IOpMainUICallback )
			{
				mIOpMainUICallback = (IOpMainUICallback)act;
			}  
	   }
	  
	   
	   /**
	    * text is a string resource id, not literal text.
	    */
	   void showMainProgress(int text){
		   if(mIOpMainUICallback != null)
			{
				mIOpMainUICallback.ShowProgress(text);
			}  
	   }
	   
	   void hideMainProgress(){
		   if(mIOpMainUICallback != null)
			{
				mIOpMainUICallback.HideProgress();
			} 
	   }
	   
	   /**
	    * Sets up the title bar with refresh and new buttons, binds the adapter to mCourseTaskList,
	    * and starts the first fetch immediately.
	    */
	   @Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
		   
		   View viewSelf = inflater.inflate(R.layout.layout_ctast_fragment, container, false);			
		    vSelf = viewSelf;
		    mHandler = new HandleITcpCallback(this);
		    
		    TextView detail = (TextView) viewSelf.findViewById(R.id.title_txtv_context);
			Application app = getActivity().getApplication();
			Context ctx = app.getApplicationContext();
			Resources rs= ctx.getResources();
			detail.setText(rs.getString(R.string.ctast_str));
		    
			viewSelf.findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);
			viewSelf.findViewById(R.id.goback_imagev).setVisibility(View.INVISIBLE);
			ImageView btnimg = (ImageView)viewSelf.findViewById(R.id.goback_imagev);
			btnimg.setBackgroundResource(R.drawable.ic_feedback_content);
			   
			viewSelf.findViewById(R.id.title_right_bt_id).setVisibility(View.VISIBLE);
			viewSelf.findViewById(R.id.title_right_bt_id).setOnClickListener(onClickListener);
			viewSelf.findViewById(R.id.title_right2_bt_id).setVisibility(View.VISIBLE);
			viewSelf.findViewById(R.id.title_right2_bt_id).setOnClickListener(onClickListener);	
					        
			TextView tvright = (TextView)viewSelf.findViewById(R.id.title_right_bt_txtview_id);
			tvright.setText(R.string.refresh_str);
			tvright = (TextView)viewSelf.findViewById(R.id.title_right2_bt_txtview_id);
			tvright.setText(R.string.new_str);
						   			   
			  mlistView = (ListView) viewSelf.findViewById(R.id.list_CourseTask_id);
			mCourseTaskAdapter = new CourseTaskAdapter(getActivity());		
		
			  mCourseTaskAdapter.setData(mCourseTaskList);
			  mlistView.setAdapter(mCourseTaskAdapter);
			  mlistView.setOnItemClickListener(onItemClickListener);
			  mlistView.setOnItemLongClickListener(onItemLongClickListener);			  		  
						
			// Must come after the adapter is created, because getCourseTaskList calls
			// notifyDataSetChanged on it.
			getCourseTaskList();
			
		    return viewSelf;
		}
	
	/**
	 * Handles the editor's result for request code 0. Enter type 0 creates and registers a new
	 * task. Enter type 1 rewrites the task at mEditIndex and asks its manager to send the edit.
	 */
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		int iEnterType ;
		OneCourseTaskManager courseTaskMana;
		GlobalOb g = GlobalOb.getInstance();
		ArrayList<ProgramTreeBranch> selProgramArray = g.getSelProgramArray();
		CourseTaskData courseTaskdata;
		// Reattaches this fragment as the edited manager's UI callback whenever request 0 returns,
		// even when data is null (for example, when the editor is cancelled).
		if( requestCode == 0 && mEditIndex >= 0 && mEditIndex < mCourseTaskList.size() )
			mCourseTaskList.get(mEditIndex).setUICall(this);
		if( requestCode == 0 && data!= null){	
			iEnterType = data.getIntExtra("ENTERNTYPE_COURSETASK_KEY", 0);
			ArrayList<Integer> seltermarray = data.getIntegerArrayListExtra("SELTERM_KEY");
			
			courseTaskMana = null;
			courseTaskdata = null;
			// Type 0 starts from empty data. Type 1 reuses the existing task's data, clearing its
			// terminals and programs so that the new selection replaces them rather than adding to
			// them.
			if ( iEnterType == 0 ){
				courseTaskdata = new CourseTaskData();			
			}
			else
			if ( 1 == iEnterType){
				courseTaskMana = mCourseTaskList.get(mEditIndex);
				courseTaskdata = courseTaskMana.getCourseTaskData();
				courseTaskdata.RemoveTermID();
				courseTaskdata.RemoveProgram();
			}
			
			// Each entry is a position in TermDataMana, converted here to that terminal's ID.
			for (int i = 0; i < seltermarray.size(); i++) {
				int Termpos = seltermarray.get(i);
				courseTaskdata.addTermID(TermDataMana.getInstance().getByIndex(Termpos).mID);							
			}  
			  		  
			// Programs come from the global selection rather than the intent, and are copied into
			// PlayProgramData with ID, duration and name.
			for (int i = 0; i < selProgramArray.size(); i++) {
				PlayProgramData program = new PlayProgramData();
				ProgramTreeBranch proT = selProgramArray.get(i);
				program.setID(proT.mProgramID);
				program.setTotalDuration(proT.nduraion);
				program.setName(proT.mstrProgramName);
				courseTaskdata.addProgram(program);				
			}  
			       		
			// Defaults apply when an extra is absent: type 4, repeat count 1, play mode 0x100, and
			// 0 for mask, duration, volume and job data.
			int itype = data.getIntExtra("TYPE_COURSETASK_KEY", 4);
			int imask = data.getIntExtra("MASK_COURSETASK_KEY", 0);
			int duration = data.getIntExtra("DURATION_COURSETASK_KEY", 0);
			String starttime = data.getStringExtra("STARTTIME_COURSETASK_KEY");
			String endtime = data.getStringExtra("ENDTIME_COURSETASK_KEY");
			String strname = data.getStringExtra("NAME_COURSETASK_KEY");
			String stronwer = data.getStringExtra("OWNER_COURSETASK_KEY");
			int irepeatnum = data.getIntExtra("REPEATNUM_COURSETASK_KEY",1);
			int iplayvol = data.getIntExtra("PLAYVOL_COURSETASK_KEY",0);
			int iplaymode = data.getIntExtra("PLAYMODE_COURSETASK_KEY",0x100);
			int jobdata = data.getIntExtra("JOBDATA_COURSETASK_KEY",0);
			
			courseTaskdata.setType(itype);
			courseTaskdata.setMask(imask);
			courseTaskdata.setDuration(duration);
			courseTaskdata.setStartTime(starttime);
			courseTaskdata.setEndTime(endtime);
			courseTaskdata.setName(strname);
			courseTaskdata.setOwner(stronwer);
			courseTaskdata.setRepeattNum(irepeatnum);
			courseTaskdata.setPlayVol(iplayvol);
			courseTaskdata.setPlayMode(iplaymode);
			courseTaskdata.setJobData(jobdata);
		   	
			// A new task gets its own manager, which is told to create the task, and is then
			// appended. An edited task reuses its manager's edit.
			if( iEnterType  == 0 ){
				OneCourseTaskManager courseTaskManager = new OneCourseTaskManager(vSelf,getActivity(),courseTaskdata);
				courseTaskManager.setUICall(this);
				courseTaskManager.NewCourseTask();
				mCourseTaskList.add(courseTaskManager);
			}
			else
				if( 1  == iEnterType ){
					courseTaskMana.setUICall(this);
					courseTaskMana.edit();
				}
							  
			mCourseTaskAdapter.setData(mCourseTaskList);
			mCourseTaskAdapter.notifyDataSetChanged();
		}
		
		// The global program selection is cleared after every result, including cancellations, so
		// a later result does not pick up this selection.
		selProgramArray.clear();	 
		super.onActivityResult(requestCode, resultCode, data);
	 }
	  	
		/**
		 * A tap opens that row's task in the editor.
		 */
		AdapterView.OnItemClickListener   onItemClickListener = new  AdapterView.OnItemClickListener  () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				editCourseTask(position);		
			}
			
			
		};
		
		/**
		 * A long press opens the action popup, placed above or below the row depending on where
		 * the row sits on the screen.
		 */
		AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener (){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {  	
				int screenheight=	UIUtil.getScreenHeight();
				int ih = view.getHeight();
				
				int y=0;

				  int[] location = new  int[ 2 ];
				  view.getLocationOnScreen(location);
				  y = location[1];
				  
				  // show the menu below the item if it sits in the upper half of the screen
				  boolean top_buttom = false;
				  // Compares the row's vertical centre with the screen middle. Example: screen
				  // height 1920, row top 400, height 200 gives 400+100=500, which is within 960,
				  // so top_buttom is true.
				  if (y+ih/2<=screenheight/2){
					  top_buttom=true;
				   }else{
					   top_buttom=false;
				   }				
				  
				CourseTaskPopupWindow pw = new CourseTaskPopupWindow(getActivity(),CTastFragment.this);
				pw.setdatapos(position);
				// The popup gets the row's centre y and the flag. Returning true consumes the long
				// press so that no tap is also delivered.
				pw.showAtLocation(vSelf,y+ih/2, top_buttom);
				return true;			
			}
		};
	
	   /**
	    * Routes the title-bar buttons: back (hidden), refresh, and new task.
	    */
	   android.view.View.OnClickListener  onClickListener = new android.view.View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				switch ( id ){
				case R.id.goback_imagev:
					getActivity().onBackPressed();
					break;
				case R.id.title_right_bt_id:
					   refreshCourseTask();
					  break;
				case R.id.title_right2_bt_id:
					newCourseTask();
					break;
				}							
			}
		};	

				
	public void refreshCourseTask(){
		getCourseTaskList();		
	}
	
	/**
	 * Enter type 0 tells the editor and onActivityResult that this is a new task.
	 */
	public void newCourseTask(){		
		Intent intent = new Intent(this.getActivity(), NewCourseTaskActivityCT.class);
		intent.putExtra("ENTERNTYPE_COURSETASK_KEY", 0);
		startActivityForResult(intent,0);
	}
		
	/**
	 * Records the index and publishes the manager through GlobalOb so the editor can read the task
	 * being edited. Enter type 1 marks this as an edit.
	 */
	void editCourseTask(int index){
		Intent intent = new Intent(this.getActivity(), NewCourseTaskActivityCT.class);
		intent.putExtra("ENTERNTYPE_COURSETASK_KEY", 1);
		mEditIndex = index;
		GlobalOb.getInstance().setCourseTaskManager(	mCourseTaskList.get(mEditIndex) );
		startActivityForResult(intent,0);
	}
	
	/**
	 * Empties the list and any buffered partial reply before logging on again, so a refresh never
	 * mixes old and new rows.
	 */
	public void getCourseTaskList(){
		mCourseTaskList.clear();
		mCourseTaskAdapter.notifyDataSetChanged();
		strTotalData = null;
		logon();
	}
	
	/**
	 * Builds the logon line as "logon", the user type, then tab-separated user name and password.
	 * Any running thread is stopped first so that only one connection feeds the handler.
	 */
	void logon(){
		showMainProgress(R.string.getcoursetask_tip_progress_str);
		mcurStep = 0;
		LogonInfo Logoninfo = LogonInfo.getInstance();
		 String username = Logoninfo.getUserName();
		 String userpassword = Logoninfo.getUserPassword();
		 int usertype = Logoninfo.getUserType();
		 String serverip = Logoninfo.getServerIp();
		 int serverport = Logoninfo.getServerPort();
		strSendData = "logon "+usertype+"\t"+username+"\t"+userpassword;
		if ( mShortConnectingThread!=null  ){
			mShortConnectingThread.stopThread();			
		}
		mShortConnectingThread =  new ShortConnectingThread(serverip,serverport,this);
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}
	
	/**
	 * Asks for confirmation first, passing the index along with the message. The row is removed
	 * only later, in deleteFinish.
	 */
	@Override
	public void delete(int index) {			
			String info = String.format("你确定要删除\"%s\"吗？", mCourseTaskList.get(index).getCourseTaskData().getName());
		    ConfirmDlg dlg = new ConfirmDlg(getActivity() , this);
		    dlg.setInfo( info,index);
		    dlg.show();			
	}

	
	/**
	 * Asks the manager to delete its task. The list entry stays until the manager reports back
	 * through deleteFinish.
	 */
	@Override
	public void deleteItem(int index) {
		OneCourseTaskManager courseTaskMana = mCourseTaskList.get(index);
		courseTaskMana.delete();
	}

	@Override
	public void edit(int index) {
		editCourseTask(index);		
	}
	
	//play course
	@Override
	public void Play( int index ){
		OneCourseTaskManager courseTaskMana = mCourseTaskList.get(index);
		courseTaskMana.play();
	}
	
	@Override
	public void Stop(int index) {	
		OneCourseTaskManager courseTaskMana = mCourseTaskList.get(index);
		courseTaskMana.stop();
	}
	
	@Override
	public String getSendData() {		
		return strSendData;
	}

	@Override
	public Handler getHandle() {
		return mHandler;
	}

	/**
	 * Message 1 carries reply text. Messages -1 and -2 are treated as connection failures: the
	 * thread is stopped, the progress indicator hidden, and a toast shown.
	 */
	@Override
	public void notifyUI(Message msg) {
		
		switch ( msg.what ){
		case 1:
			dealServerData((String)msg.obj);
			  break;
		case -2:
		case -1:
			stopThread();
			   hideMainProgress();
			  // getResources throws when the fragment is no longer attached, so the toast is
			  // wrapped.
			  try {		
				String strText = this.getResources().getString(R.string.connectserverfail_str);
				 UIUtil.showToast(strText, Toast.LENGTH_SHORT);
				} catch (Exception e) {
				   e.printStackTrace();
				} 
			
			break;	
		}		
	}
	
	
	
	
	/**
	 * Holds list text not yet consumed, carried across received chunks. It is reset to null on
	 * each refresh.
	 */
	String strTotalData = null;
	 ShortConnectingThread mShortConnectingThread=null;
	/**
	 * In step 0, logon succeeds only if the reply's text before its first space is "000". For
	 * example, "000 ok" succeeds, while "001 err" or a bare "000" with no space fails.
	 */
	void dealServerData(String data){
		if ( mcurStep == 0 ){
			boolean bsuccess = false;
			if( !TextUtils.isEmpty(data) ){		  			 			
				int ipos = data.indexOf(" ");								
				if( -1 != ipos  ){
					String extractstr = data.substring(0, ipos);		
					if ( extractstr.compareTo("000") == 0 ){
						 bsuccess = true;						
					}
				}					
			}
				
				// On success, the next command is queued and the thread is told to continue, so it
				// sends "ctask list".
				if (bsuccess){						
					strSendData = "ctask list";
					mcurStep = 10;					
					mShortConnectingThread.enableContinue();
				}
				else{
					hideMainProgress();
					UIUtil.showToast(this.getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
					stopThread();
				}
		    }		
		else
			if( mcurStep ==10 ){//getlist
				int result;
				String strOneLine;				
				if ( strTotalData == null )
					strTotalData = data;
				else
					strTotalData += data;
				
				if( !TextUtils.isEmpty(data) ){
					while ( true ){
						int ipos = strTotalData.indexOf("\n");
						if ( -1 == ipos )
							break;
						// The line is passed with its newline, because dealOneData strips the last
						// character.
						strOneLine = strTotalData.substring(0,ipos+1);		//remove this line
						strTotalData = strTotalData.substring(ipos+1);
						result = dealOneData(strOneLine);
						// dealOneData returns 1 for the empty end-of-list line and -1 for an error
						// line. Both end the exchange and refresh whatever rows were added.
						if ( 1 == result ){
							stopThread();
							hideMainProgress();
						mCourseTaskAdapter.notifyDataSetChanged();
							return;
						}
						else
							if( -1 == result ){
							stopThread();
							hideMainProgress();
							mCourseTaskAdapter.notifyDataSetChanged();
								return;
						}
					}
					
					// No terminating line yet, so the thread is told to keep receiving without
					// sending another command.
					mShortConnectingThread.enableOnlyReceiv();
					mShortConnectingThread.enableContinue();
				}
				else{
					stopThread();
					hideMainProgress();
					mCourseTaskAdapter.notifyDataSetChanged();
				}
				}  
		}
	
	/**
	 * Parses one reply line and returns 0 when a task was added, 1 at end of list, or -1 on error.
	 * Expected shape: a 3-character status, one separator character, the payload, then the
	 * newline. For example, "000 \n" trims to an empty payload and returns 1.
	 */
	int dealOneData( String data ){
		int result= 0;
		String extractstr=data.substring(0, 3);
		if ( extractstr.compareTo("000") != 0 ){
			result = -1;
		}
		if ( 0==result ){ 	
			int ipos;
			// Drops the status, the separator and the trailing newline. The payload starts with
			// the task ID, followed by a tab and keyed fields.
			String datastr = data.substring(4, data.length()-1);
			datastr = datastr.trim();
			if( TextUtils.isEmpty(datastr) )
				return 1; 
						
			ipos = datastr.indexOf("\t");
			if( -1 == ipos ){
				return -1;
			}
			String strID = datastr.substring(0, ipos);
			datastr = datastr.substring(ipos+1);
			 
			// Each field is looked up by key in the text after the ID. An empty result makes the
			// line, and with it the whole fetch, fail with -1.
			String strname = UIUtil.getSubValue(datastr, "name");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			String stronwer = UIUtil.getSubValue(datastr, "owner");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			String type = UIUtil.getSubValue(datastr, "type");
			if(TextUtils.isEmpty(type)){
				return -1;
			}
			String mask = UIUtil.getSubValue(datastr, "mask");
			if(TextUtils.isEmpty(mask)){
				return -1;
			}
			String duration = UIUtil.getSubValue(datastr, "duration");
			if(TextUtils.isEmpty(duration)){
				return -1;
			}
			String starttime = UIUtil.getSubValue(datastr, "starttime");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			String endtime = UIUtil.getSubValue(datastr, "endtime");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			String jobdata = UIUtil.getSubValue(datastr, "jobdata");
			if(TextUtils.isEmpty(jobdata)){
				return -1;
			}
			 UIUtil.getSubValue(datastr, "createtype");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			 String strrepeatnum = UIUtil.getSubValue(datastr, "repeatnum");
			if(TextUtils.isEmpty(strrepeatnum)){
				return -1;
			}
			 String strplaymode = UIUtil.getSubValue(datastr, "playmode");
			if(TextUtils.isEmpty(strplaymode)){
				return -1;
			}
			 String strplayvol = UIUtil.getSubValue(datastr, "playvol");
			if(TextUtils.isEmpty(strplayvol)){
				return -1;
			}
			 String strstatus = UIUtil.getSubValue(datastr, "status");
			if(TextUtils.isEmpty(strstatus)){
				return -1;
			}
			String strproglist = UIUtil.getSubValue(datastr, "proglist");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}		
			String strtermlist = UIUtil.getSubValue(datastr, "termlist");
			if(TextUtils.isEmpty(strname)){
				return -1;
			}
			
			
			 CourseTaskData courseTaskData =  new CourseTaskData();
			 
			 // Numeric fields must parse as int. Integer.parseInt throws NumberFormatException
			 // otherwise, and that exception is not caught here.
			 int iID = Integer.parseInt(strID);
			 courseTaskData.setID(iID);
			 
			 courseTaskData.setName(strname);
			 courseTaskData.setOwner(stronwer);
			 
			 int itype = Integer.parseInt(type);
			 courseTaskData.setType(itype);
			 
			 int imask = Integer.parseInt(mask);
			 courseTaskData.setMask(imask);
			 
			 int iduration = Integer.parseInt(duration);
			 courseTaskData.setDuration(iduration);
			 
			 courseTaskData.setStartTime(starttime);
			 courseTaskData.setEndTime(endtime);	
			 
			 int ijobdata =  Integer.parseInt(jobdata);
			 courseTaskData.setJobData(ijobdata);
			 
			 int irepeatnum = Integer.parseInt(strrepeatnum);
			 courseTaskData.setRepeattNum(irepeatnum);
			 
			 int iplaymode = Integer.parseInt(strplaymode);
			 courseTaskData.setPlayMode(iplaymode);
			 
			 int iplayvol = Integer.parseInt(strplayvol);
			 courseTaskData.setPlayVol(iplayvol);
			 
			 int istatus = Integer.parseInt(strstatus);
			 courseTaskData.setStatus(istatus);
			 
			 int iplayvol1 = Integer.parseInt(strplayvol);
			 courseTaskData.setPlayVol(iplayvol1);		 
			 
			 // proglist is a comma-separated list of program IDs. Only the ID is set on each
			 // program here; name and duration are not filled from this reply.
			 ArrayList<String> proarray =  UIUtil.getStringArray(strproglist, ",");
			 if( proarray!= null ){
				 int size = proarray.size();
				 for ( int i =0 ; i< size ; i++ ){
					 String strid = proarray.get(i);
					 PlayProgramData programData  = new PlayProgramData();
					 int ipid = Integer.parseInt(strid);
					 programData.setID(ipid);
					 courseTaskData.addProgram(programData);
				 }
			 }
			 
			 ArrayList<String> termarray =  UIUtil.getStringArray(strtermlist, ",");
			 if( termarray!= null ){
				 int size = termarray.size();
				 for ( int i =0 ; i< size ; i++ ){
					 String strid = termarray.get(i);
					 int ipid = Integer.parseInt(strid);
					 courseTaskData.addTermID(ipid);					
				 }
			 }
			 
			 // Each parsed task gets its own manager reporting to this fragment. The adapter is
			 // refreshed once the list ends.
			 OneCourseTaskManager courseTaskManager =  new OneCourseTaskManager(vSelf,getActivity(),courseTaskData);
			 courseTaskManager.setUICall(this);
			 mCourseTaskList.add(courseTaskManager);
		}		
		
		return result;
	}
	
	 
	
	 /**
	  * Nulling the field lets a later logon or onDestroyView skip a thread that is already
	  * stopped.
	  */
	 void stopThread(){
		 if(mShortConnectingThread!=null){
				mShortConnectingThread.stopThread();	
				mShortConnectingThread = null;
			}
	 }

	@Override
	public void onDestroyView() {
		// Stopping the connection here keeps replies from arriving after the view is gone.
		stopThread();
		super.onDestroyView();
	}


	@Override
	public void getprograminfoFinish(OneCourseTaskManager ctmanager, int actionid) {
	}

	@Override
	public void editFinish(OneCourseTaskManager ctmanager) {
	}

	@Override
	public void deleteFinish(OneCourseTaskManager ctmanager) {		
		// Removes the first list element equal to this manager, then refreshes the adapter.
		mCourseTaskList.remove(ctmanager);
		mCourseTaskAdapter.setData(mCourseTaskList);
		mCourseTaskAdapter.notifyDataSetChanged();
	}

	@Override
	public void startPlayFinish(OneCourseTaskManager ctmanager) {
		// Redraws the rows so that a changed play state shows up.
		mCourseTaskAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void startStopFinish(OneCourseTaskManager ctmanager) {
		mCourseTaskAdapter.notifyDataSetChanged();
	}

}
