/*
 * Lists file-play tasks in a grid, loads them from the database, and lets the user create, edit,
 * play, pause, stop and delete them. A background thread reads the stored records and posts each
 * one to the main-thread handler, which wraps it in a OneProgramManager and adds it to
 * mProgramPlayList, the list the adapter shows. Creating and editing both go through
 * NewFilePlayTaskActivityCT. The task settings come back as intent extras, while the chosen
 * programs travel through the shared GlobalOb selection list, which editPlayProgram fills before
 * launch and onActivityResult empties afterwards. Popup menu actions arrive as position-based
 * callbacks, and a deletion finishes only when the manager reports deleteFinish.
 */
package com.brarotro.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.FilePlayListAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;
import com.brarotro.popwindow.ProgramPlayPopupWindow;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.ui.NewFilePlayTaskActivityCT;
import com.brarotro.ui.ProgramPlayInfoActivityCT;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * Serves as the popup menu's action target, the managers' progress listener, the host activity's
 * fragment callback and the confirm dialog's callback; every position these receive is an index
 * into mProgramPlayList.
 */
public class RealtimeFilePlayFragment extends Fragment implements ProgramPlayPopupWindow.OpPopWindowMenuCallback,
        OneProgramManager.UICallBackProgramManager,
        MainActivityCT.IFragmentCallBack, ConfirmDlg.IUICallBack{
    GridView gvPrograms;
    /**
     * Backing list for the grid; grid, popup and dialog positions index straight into it, so its
     * order must match the adapter's items.
     */
    ArrayList<OneProgramManager> mProgramPlayList = null ;
    FilePlayListAdapter mFilePlayListAdapter;
    int mcurIndex_op = -1;
    View vSelf;
    View llNoFileTip;
    /**
     * One request code serves both the new and edit flows; onActivityResult tells them apart by
     * the intent action, not by this code.
     */
    final static int SELPLAYTASKREQUESTCODE = 0 ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vSelf  = inflater.inflate(R.layout.layou_realtimefileplay_fragment, container, false);
        mProgramPlayList = new ArrayList<OneProgramManager>();
        TextView txt_tilte = (TextView)vSelf.findViewById(R.id.title_txtv_context);
        txt_tilte.setText(R.string.realtimefileplay_str);
        vSelf.findViewById(R.id.goback_imagev).setOnClickListener(this.onClickListener);
        vSelf.findViewById(R.id.goback_imagev).setBackgroundResource(R.drawable.ic_feedback_content);
        vSelf.findViewById(R.id.goback_imagev).setVisibility(View.VISIBLE);
        ImageView imagev = (ImageView)vSelf.findViewById(R.id.goback_imagev);
        // This is the second background set on the same view, so the back button shows home_bg;
        // its click calls onBackPressed.
        imagev.setBackgroundResource(R.drawable.home_bg);

        View btView = vSelf.findViewById(R.id.title_right_bt_id);
        btView.setBackgroundResource(R.drawable.create_ob_bg);
        btView.setVisibility(View.VISIBLE);
        btView.setOnClickListener(this.onClickListener);

        View btView2 = vSelf.findViewById(R.id.title_right2_bt_id);
        btView2.setVisibility(View.GONE);


        TextView txtv = (TextView)vSelf.findViewById(R.id.title_right_bt_txtview_id);
        txtv.setText(R.string.new_create_str);

        llNoFileTip = vSelf.findViewById(R.id.llNoFileTip);
        // Called while the list is still empty, so the no-file tip shows until loaded records
        // arrive.
        disenableNofileTip();

        gvPrograms = (GridView)vSelf.findViewById(R.id.gvPrograms);
        mFilePlayListAdapter = new FilePlayListAdapter(this.getActivity());
        gvPrograms.setAdapter(mFilePlayListAdapter);
        // The adapter starts on the empty list; loadFromDB fills it asynchronously through the
        // handler.
        mFilePlayListAdapter.setData(mProgramPlayList);

        gvPrograms.setOnItemClickListener(mOnItemClickListener);
        gvPrograms.setOnItemLongClickListener(mOnItemLongClickListener);
        loadFromDB();
        return vSelf;
    }
    /**
     * Shows the no-file tip only while the task list is empty; it is called again after every add,
     * load step and delete.
     */
    void disenableNofileTip(){
        if(mProgramPlayList.size() > 0){
            llNoFileTip.setVisibility(View.GONE);
        }else{
            llNoFileTip.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads saved tasks off the main thread. Each record is posted as a what=3 message, so list
     * changes and manager creation happen on the handler's thread. The what=2 message is sent even
     * when the database fails to open, so the adapter is rebound either way.
     */
    void loadFromDB(){
        Thread t = new Thread() {
            public void run() {
                DBAdapter db = new DBAdapter(getActivity());
                int level = LogonInfo.getInstance().getUserLevel();
                String uname = LogonInfo.getInstance().getUserName();
                boolean bOpen = false;
                // Levels 0 and 10 open the database with a null name; every other level opens it
                // with the logged-in user name.
                if(0 == level || 10 == level ){
                    bOpen = db.openDb(null);
                }else{
                    bOpen = db.openDb(uname);
                }
                if(bOpen){
                    // getNextFilePlayRecord acts like a cursor, and the loop stops at the first
                    // null it returns.
                    while(true){
                        ProgramPlayData data = db.getNextFilePlayRecord();
                        if(null == data){
                            break;
                        }
                        Message mess = mHandler.obtainMessage();
                        mess.what = 3;
                        mess.obj = data;
                        mHandler.sendMessage(mess);
                    }
                    db.closeDb();
                }
                mHandler.sendEmptyMessage(2);
            }
        };
        t.start();
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            // The last grid cell is treated as the create-new entry. With a count of 4, positions
            // 0 to 2 are tasks and position 3 starts a new task.
            if(position + 1 ==  parent.getCount()){
                newTask();
            }else{
                OneProgramManager program = mProgramPlayList.get(position);
                // The info activity reads the selected manager from GlobalOb, so the manager must
                // be stored there before the activity starts.
                GlobalOb.getInstance().setProgramManager(program);
                Intent intent = new Intent(getActivity(), ProgramPlayInfoActivityCT.class);
                startActivity(intent);
            }
        }
    };
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // A long press on the create-new cell is not consumed and opens no menu.
            if(position + 1 >= parent.getCount()){
                return false;
            }

            int screen_height = UIUtil.getScreenHeight();
            int screen_width =  UIUtil.getScreenWidth();
            int cell_height =  view.getHeight();
            int cell_width =  view.getWidth();
            Rect rc = new Rect();
            view.getGlobalVisibleRect(rc);
            int y = rc.top + cell_height/2;//正对view的中心

            boolean bup = false;
            // A cell whose center lies in the upper half passes bup=true to showAtLocation. On a
            // 1920-pixel-high screen, a center at y=900 gives true and one at y=1100 gives false.
            if(y <= screen_height / 2){
                bup = true ;
            }
            ProgramPlayPopupWindow opWin = null;
            try {
                opWin = new ProgramPlayPopupWindow(getActivity(), RealtimeFilePlayFragment.this);
            }catch (Exception ex){
                ex.printStackTrace();
                // If the popup cannot be built, the press is still reported as handled, so no
                // other long-press handling runs.
                return true;
            }

            opWin.setdatapos(position);
            int x = 0;
            // The column comes from position % 3, which assumes three columns. Column 0 anchors
            // the menu half a cell from the left edge, column 1 centers it, and column 2 ends it
            // half a cell from the right. With screen 1080, cell 360 and menu 300, x is 180, 390
            // or 600.
            int pos = position % 3 ;
            if(0 == pos){
                x = cell_width / 2;
            }else if(1 == pos){
                int width = (int)getResources().getDimension(R.dimen.popwindow_menuitem_width)  ;
                x = (screen_width - width) / 2;
            }else {
                int width = (int)getResources().getDimension(R.dimen.popwindow_menuitem_width);
                x = screen_width  - cell_width /2 - width;
            }
            opWin.showAtLocation(vSelf, x, y, bup);
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetched before the request code is checked because it is cleared at the end whatever the
        // outcome.
        ArrayList<ProgramTreeBranch> SelProgramList = GlobalOb.getInstance().getSelProgramArray();
        // The do/while(false) lets a missing result intent break straight to the cleanup below.
        do {
            if (requestCode == SELPLAYTASKREQUESTCODE) {
                if (null == data) {
                    break;
                }
                String strAction = data.getAction();
                if (strAction.equals("new")) {
                    ArrayList<TermSubData> SelTerList = data.getParcelableArrayListExtra("SELTERM_KEY");
                    boolean bCirclePlay = data.getBooleanExtra("CIRCLEPLAY_KEY", false);
                    boolean bRandomPlay = data.getBooleanExtra("RANDOMPLAY_KEY", false);
                    String strTaskName = data.getStringExtra("TASKNAME_KEY");

                    ProgramPlayData Programplaydata = new ProgramPlayData();
                    Programplaydata.setCirclePlay(bCirclePlay);
                    Programplaydata.setRandomPlay(bRandomPlay);
                    // Terminals come from the intent extras; programs come from the shared
                    // selection list.
                    int nsize = SelTerList.size();
                    for (int i = 0; i < nsize; i++) {
                        TermSubData subdata = SelTerList.get(i);
                        Programplaydata.addTermID(subdata);
                    }
                    nsize = SelProgramList.size();
                    for (int i = 0; i < nsize; i++) {
                        PlayProgramData programdata = new PlayProgramData();
                        ProgramTreeBranch b = SelProgramList.get(i);
                        programdata.setID(b.mProgramID);
                        programdata.setTotalDuration(b.nduraion);
                        programdata.setName(b.mstrProgramName);
                        Programplaydata.addProgram(programdata);
                        // The task name is set only inside this loop, so a task with no selected
                        // programs never receives TASKNAME_KEY.
                        if (0 == i) {
                            Programplaydata.setProgramPlayName(strTaskName);
                        }
                    }

                    // The new manager is given this fragment's handler and callbacks, just as the
                    // handler does for loaded records.
                    OneProgramManager program = new OneProgramManager(vSelf, getActivity(),Programplaydata);
                    program.setUIHandlerList(mHandler);
                    program.setUICall(this);
                    mProgramPlayList.add(program);
                    // The record is saved on the main thread. If the insert fails, only the stack
                    // trace is printed and the task stays in the list for this session.
                    InsertDB(program);
                    mFilePlayListAdapter.setData(mProgramPlayList);
                    mFilePlayListAdapter.notifyDataSetChanged();
                    disenableNofileTip();
                    // Makes the new task current and opens its info screen right away.
                    GlobalOb.getInstance().setProgramManager(program);

                    Intent intent = new Intent(getActivity(), ProgramPlayInfoActivityCT.class);
                    startActivity(intent);
                }else if (strAction.equals("edit")) {
                    ArrayList<TermSubData> SelTerList = data.getParcelableArrayListExtra("SELTERM_KEY");
                    boolean bCirclePlay = data.getBooleanExtra("CIRCLEPLAY_KEY", false);
                    boolean bRandomPlay = data.getBooleanExtra("RANDOMPLAY_KEY", false);
                    String strTaskName = data.getStringExtra("TASKNAME_KEY");
                    // The position was put into the intent by editPlayProgram. The existing
                    // ProgramPlayData is changed in place, so no new manager is created.
                    int position = data.getIntExtra("position", -1);
                    OneProgramManager program = mProgramPlayList.get(position);
                    ProgramPlayData Programplaydata = program.getProgramPlayData();
                    Programplaydata.setCirclePlay(bCirclePlay);
                    Programplaydata.setRandomPlay(bRandomPlay);
                    // Both arrays are emptied and rebuilt, so the result replaces the earlier
                    // selections rather than merging with them.
                    Programplaydata.getTermIDArray().clear();
                    Programplaydata.getProgramArray().clear();
                    int nsize = SelTerList.size();
                    for (int i = 0; i < nsize; i++) {
                        TermSubData subdata = SelTerList.get(i);
                        Programplaydata.addTermID(subdata);
                    }
                    nsize = SelProgramList.size();
                    for (int i = 0; i < nsize; i++) {
                        PlayProgramData programdata = new PlayProgramData();
                        ProgramTreeBranch b = SelProgramList.get(i);
                        programdata.setID(b.mProgramID);
                        programdata.setTotalDuration(b.nduraion);
                        programdata.setName(b.mstrProgramName);
                        Programplaydata.addProgram(programdata);
                        if (0 == i) {
                            Programplaydata.setProgramPlayName(strTaskName);
                        }
                    }
                    updateDB(program);
                    mFilePlayListAdapter.setData(mProgramPlayList);
                    mFilePlayListAdapter.notifyDataSetChanged();
                }
            }
        } while(false);
        // Empties the shared selection after every result so the next new or edit flow starts from
        // an empty list.
        SelProgramList.clear();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null is ignored, and any database exception is printed rather than passed on.
     */
    void InsertDB(OneProgramManager program){
        if(null == program)
            return;
        try {
            DBAdapter db = new DBAdapter(getActivity());
            db.insertFilePlayRecord(program);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Uses the same guard as InsertDB and rewrites the stored record of an edited task.
     */
    void updateDB(OneProgramManager program){
        if(null == program)
            return;
        try {
            DBAdapter db = new DBAdapter(getActivity());
            db.updateFilePlayRecord(program);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the task editor for a fresh task; its result returns to onActivityResult with action
     * "new".
     */
    void newTask(){
        Intent intent = new Intent(getActivity(), NewFilePlayTaskActivityCT.class);

        intent.setAction("new");

        this.startActivityForResult(intent, SELPLAYTASKREQUESTCODE);
    }

    @Override
    public void onDestroyView() {
        // Drops the inflated view reference when the view is torn down.
        vSelf = null;
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    View.OnClickListener onClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            switch (v.getId()) {
                case (R.id.title_right_bt_id):{
                    newTask();
                }break;
                case (R.id.goback_imagev):{
                    getActivity().onBackPressed();
                }break;
            }
        }
    };
    /**
     * Bound to the thread that constructs the fragment. what=3 adds one loaded task, what=2
     * rebinds the list once loading ends, and what=1 only redraws. Every manager also receives
     * this handler through setUIHandlerList.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(1 == msg.what){
                mFilePlayListAdapter.notifyDataSetChanged();
            }else if(2 == msg.what) {
                mFilePlayListAdapter.setData(mProgramPlayList);
                mFilePlayListAdapter.notifyDataSetChanged();
            }else if(3 == msg.what){
                ProgramPlayData data = (ProgramPlayData)msg.obj;
                OneProgramManager program = new OneProgramManager(vSelf, getActivity() ,data);
                // Restores the previous session ID that was saved with the record.
                program.setPreSessionID(data.getPreSessionID());
                program.setUIHandlerList(mHandler);
                program.setUICall(RealtimeFilePlayFragment.this);
                mProgramPlayList.add(program);
            }
            disenableNofileTip();
        }
    };

    @Override
    public void deletePlayProgram(int position) {
        // Only asks for confirmation and removes nothing. The dialog gets the position and this
        // fragment as its callback, and the tip text formats in the task name.
        OneProgramManager program = mProgramPlayList.get(position);
        ProgramPlayData data = program.getProgramPlayData();
        Resources res = getActivity().getResources();
        String tip = res.getString(R.string.delete_task_tip);
        tip = String.format(tip, data.getProgramPlayName());
        ConfirmDlg dlg = new ConfirmDlg(getActivity(), RealtimeFilePlayFragment.this);
        dlg.setInfo(tip, position);
        dlg.show();
    }

    @Override
    public void deleteItem(int position) {
        // Only asks the manager to delete; the list entry and the database row are removed later
        // in deleteFinish.
        OneProgramManager program = mProgramPlayList.get(position);
        program.delete();
    }

    @Override
    public void editPlayProgram(int position) {
        OneProgramManager program = mProgramPlayList.get(position);
        int playStauts = program.getSessionStatus();
        // Editing is allowed only when the session status is -1 or 0; any other status shows the
        // please-stop toast and returns.
        if(-1 == playStauts || 0 == playStauts) {

        }else{
            String strErr = getActivity().getResources().getString(R.string.please_stop_play);
            UIUtil.showToast(strErr, Toast.LENGTH_LONG);
            return;
        }
        TermDataMana.getInstance();
        ProgramPlayData Programplaydata = program.getProgramPlayData();
        String strTaskName =  Programplaydata.getProgramPlayName();
        boolean bCirclePlay = Programplaydata.getCirclePlay();
        boolean bRandomPlay = Programplaydata.getRandomPlay();
        ArrayList<TermSubData> termList = Programplaydata.getTermIDArray();
        ArrayList<PlayProgramData> programList = Programplaydata.getProgramArray();
        // Copies the terminal references into a new list for the parcelable extra.
        ArrayList<TermSubData> SelTerList = new ArrayList<TermSubData>();
        int nsize = termList.size();
        for(int i = 0 ; i< nsize ; i++){
            TermSubData subdata = termList.get(i);
            SelTerList.add(subdata);
        }


        Intent intent = new Intent(getActivity(), NewFilePlayTaskActivityCT.class);
        intent.putParcelableArrayListExtra("SELTERM_KEY", SelTerList);
        intent.putExtra("CIRCLEPLAY_KEY", bCirclePlay);
        intent.putExtra("RANDOMPLAY_KEY", bRandomPlay);
        intent.putExtra("TASKNAME_KEY", strTaskName);

        // Programs travel through the shared GlobalOb selection rather than the intent;
        // onActivityResult reads this list and then clears it.
        ArrayList<ProgramTreeBranch> SelProgramList = GlobalOb.getInstance().getSelProgramArray();
        ProgramDataMana programmana = ProgramDataMana.getInstance();
        nsize = programList.size();
        for(int i = 0 ; i< nsize ; i++){
            PlayProgramData playdata = programList.get(i);
            ProgramTreeBranch b;
            int id = playdata.getID();
            // An ID of 0 or more is resolved to the live program tree node. When that node is
            // missing, or the ID is negative, a non-directory branch is rebuilt from the saved
            // name and duration, and a negative ID becomes -1.
            if(id >= 0) {
                b = programmana.getNode(id);
                if(null != b)
                    SelProgramList.add(b);
                else{
                    b = new ProgramTreeBranch();
                    b.bDir = false;
                    b.mstrProgramName = playdata.getName();
                    b.mProgramID = id;
                    b.nduraion = playdata.getTotalDuration();
                    SelProgramList.add(b);
                }
            }else{
                b = new ProgramTreeBranch();
                b.bDir = false;
                b.mstrProgramName = playdata.getName();
                b.mProgramID = -1;
                b.nduraion = playdata.getTotalDuration();
                SelProgramList.add(b);
            }

        }
        // Tells onActivityResult which manager to update when the editor returns.
        intent.putExtra("position", position);
        intent.setAction("edit");
        this.startActivityForResult(intent, SELPLAYTASKREQUESTCODE);
    }

    @Override
    public void PausePlayProgram(int position) {
        OneProgramManager program = mProgramPlayList.get(position);
        program.Pause();
    }

    @Override
    public void StopPlayProgram(int position) {
        OneProgramManager program = mProgramPlayList.get(position);
        program.stop();
    }

    @Override
    public void PlayPlayProgram(int position) {
        OneProgramManager program = mProgramPlayList.get(position);
        program.play(0);
    }

    @Override
    public void startPlayFinish(OneProgramManager program) {

    }

    @Override
    public void PlayFinish(OneProgramManager program) {

    }

    @Override
    public void pauseFinish(OneProgramManager program) {

    }

    @Override
    public void stopFinish(OneProgramManager program) {

    }

    @Override
    public void rePlayFinish(OneProgramManager program) {

    }

    @Override
    public void seektoFinish(OneProgramManager program) {

    }

    @Override
    public void deleteFinish(OneProgramManager program) {
        program.setUIHandlerList(null);
        mProgramPlayList.remove(program);
        mFilePlayListAdapter.setData(mProgramPlayList);
        mFilePlayListAdapter.notifyDataSetChanged();
        ProgramPlayData data = program.getProgramPlayData();
        int dbID = data.getAssociationID();
        DBAdapter db = new DBAdapter(getActivity());
        db.deleteFilePlayRecord(dbID);
        disenableNofileTip();
    }

    @Override
    public boolean clearAll() {
        int nsize =  mProgramPlayList.size();
        boolean bRet = true;
        for(int i = 0 ; i < nsize ; i++){
            OneProgramManager program = mProgramPlayList.get(i);
            boolean b = program.deleteSession();
            if(bRet)
                bRet = b;
        }
        return bRet;
    }
}
