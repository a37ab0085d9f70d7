/*
 * Shows the terminal list kept in the shared TermDataMana store and lets the user refresh it, add
 * or edit terminals through other activities, view details, or delete one after confirming. Each
 * server exchange starts with logon, which sets the command in strSendData, records the step in
 * mcurStep and starts a ShortConnectingThread. Replies come back through the HandleITcpCallback
 * handler to notifyUI, and dealServerData routes them by mcurStep. Step 0 logs on and then sends
 * "term list" as step 1, which buffers and parses reply lines. Step 30 logs on and then sends a
 * delete command as step 31. The popup window and confirm dialog call back into edit, showinfo,
 * delete and deleteItem, so mDeletePos and mcurStep are shared between these paths.
 */
package com.brarotro.ui.fragment;

import android.content.Intent;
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

import com.brarotro.Adapter.TermStatusAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.dialog.TermInfoDlg;
import com.brarotro.exchangedata.ITerminalStatusData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.popwindow.TermstatusPopupWindow;
import com.brarotro.ui.IOpMainUICallback;
import com.brarotro.ui.NewTermActivity;
import com.brarotro.ui.SetTermInfoActivity;
import com.brarotro.util.UIUtil;

/**
 * Acts as the TCP callback for its own connection thread, and as the callback target for the
 * long-press popup and the delete confirmation dialog.
 */
public class TerminalStatusFragment extends Fragment implements ITerminalStatusData,
                                                        ITcpCallback,
                                                        TermstatusPopupWindow.IUICallBack,
                                                        ConfirmDlg.IUICallBack
{
    
    /**
     * Root view of the layout, used as the anchor when the long-press popup is shown; cleared in
     * onDestroyView.
     */
    View vSelf;
    ListView listView;
    TermStatusAdapter mTermStatusAdapter;
    /**
     * Created in onCreateView before the first loadTerms, so a handler exists before any reply can
     * be posted.
     */
    Handler mHandler;
    /**
     * Stays null unless the host activity implements IOpMainUICallback, in which case the progress
     * helpers below do nothing.
     */
    IOpMainUICallback mIOpMainUICallback = null;
    /**
     * Command for the current step: the logon line at first, then replaced by "term list" or the
     * delete command once logon succeeds.
     */
    String strSendData;
    /**
     * Step of the current exchange: 0 logs on before listing, 1 receives list data, 30 logs on
     * before deleting, 31 waits for the delete reply.
     */
    int mcurStep = 0;
    /**
     * List index confirmed for deletion; steps 30 and 31 both read the term at this index to get
     * its ID, so the list must not change in between.
     */
    int mDeletePos = -1;
    
    /**
     * Keeps the host activity as the progress callback when it implements IOpMainUICallback.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        FragmentActivity activity = getActivity();
        
        if(activity instanceof IOpMainUICallback){
            mIOpMainUICallback = ((IOpMainUICallback)activity);
        } 
    }
    
    void  showMainProgress(int iStrResId){
        if(mIOpMainUICallback != null){
            mIOpMainUICallback.ShowProgress(iStrResId);
        }
    }
    
    void  hideMainProgress(){
        if(mIOpMainUICallback != null){
            mIOpMainUICallback.HideProgress();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.layout_terminalstatus_fragment, container,false);
        
        vSelf = view;
        
        TextView textView;
        
        textView = (TextView)view.findViewById(R.id.title_txtv_context);
        
        getActivity().getApplication().getApplicationContext();
        textView.setText(R.string.terminalstatus_str);
        
        View v0 = view.findViewById(R.id.title_right_bt_id);
        v0.setVisibility(View.VISIBLE);
        v0.setOnClickListener(onClickListener);
        
        View v1 = view.findViewById(R.id.title_right2_bt_id);
        
        // Only managers see the "new" button; INVISIBLE keeps its space in the title bar for
        // everyone else.
        if(LogonInfo.getInstance().IsManager()){
            v1.setVisibility(View.VISIBLE);
        }else{
            v1.setVisibility(View.INVISIBLE); 
        }
        
        v1.setOnClickListener(onClickListener);
        
        textView = (TextView)view.findViewById(R.id.title_right_bt_txtview_id);
        textView.setText(R.string.refresh_str);
        
        textView = (TextView)view.findViewById(R.id.title_right2_bt_txtview_id);
        textView.setText(R.string.new_str);
        
        // The back image keeps its click listener but is hidden, so it cannot be tapped while
        // invisible.
        view.findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);
        view.findViewById(R.id.goback_imagev).setVisibility(View.INVISIBLE);
        
        
        ImageView iv = (ImageView)view.findViewById(R.id.goback_imagev);
        iv.setBackgroundResource(R.drawable.ic_feedback_content);
        
        listView = (ListView)view.findViewById(R.id.list_terminalstatus_id);
        mTermStatusAdapter = new TermStatusAdapter(getActivity());
        listView.setAdapter(mTermStatusAdapter);
        
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        mHandler = new HandleITcpCallback(this);
        
        // A view made again finds the store holding the earlier list, and the fetch appends.
        TermDataMana.getInstance().clear();
        // Starts the first fetch at once, so the list fills without a refresh tap.
        loadTerms();
        
        return view;
    }
    
    @Override
    public void onDestroyView(){
        // Stopping the thread here ends the exchange, so the handler is not asked to update views
        // after they are gone.
        vSelf = null;
        stopThread();
        super.onDestroyView();
    }
    
    @Override
    public void onResume(){
        super.onResume();
    }
    
    View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // Dispatches the three title-bar buttons: back, refresh, and new terminal.
            switch(view.getId())
            {
            case R.id.goback_imagev:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_bt_id:
                refresh(); 
                break;
            case R.id.title_right2_bt_id:
            {
                Intent intent = new Intent(getActivity(),NewTermActivity.class);
                // Type 0 asks NewTermActivity for a new terminal; the result comes back with
                // request code 0.
                intent.putExtra("ENTERNTYPE_TERM_KEY", 0);
                startActivityForResult(intent, 0);
            }
                break;
            }
        }
    };
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 0 comes from NewTermActivity and request 1 from SetTermInfoActivity. A null data
        // intent, as when the user backs out, changes nothing, and resultCode is never checked.
        if(0 == requestCode){
            if(data != null){
                // A missing type defaults to 0 and is handled as an add.
                final int enterntype = data.getIntExtra("ENTERNTYPE_TERM_KEY", 0);
                final Term termData = (Term) data.getSerializableExtra("TERMARRAYDATA_KEY");
                
                if(0 == enterntype){
                    // Adds a fresh Term with the editable fields copied from the result;
                    // mSessionID, mStatus and nType are not copied.
                    Term term = new Term();
                    term.mID = termData.mID;
                    term.mName = termData.mName;
                    term.mTermIp = termData.mTermIp;
                    term.mRelayIp = termData.mRelayIp;
                    term.mVol = termData.mVol;
                    term.mNumber = termData.mNumber;
                    term.mversion = termData.mversion;
                    term.mcallcenter = termData.mcallcenter;
                    term.mdefaultcpri = termData.mdefaultcpri;
                    term.mdefaultlogin = termData.mdefaultlogin;
                    
                    TermDataMana.getInstance().add(term);
                }else if(1 == enterntype){
                    // Position of the edited row as sent by editTerm; it defaults to 0 if missing.
                    final int pos = data.getIntExtra("TERMARRAYPOS_KEY", 0);
                    TermDataMana tdm = TermDataMana.getInstance();
                    // Edits the stored term in place and leaves its mID unchanged, because the ID
                    // is the key used later for deletion.
                    Term term = tdm.getByIndex(pos);
                    term.mName = termData.mName;
                    term.mTermIp = termData.mTermIp;
                    term.mRelayIp = termData.mRelayIp;
                    term.mVol = termData.mVol;
                    term.mNumber = termData.mNumber;
                    term.mversion = termData.mversion;
                    term.mcallcenter = termData.mcallcenter;
                    term.mdefaultcpri = termData.mdefaultcpri;
                    term.mdefaultlogin = termData.mdefaultlogin;
                }
                
                mTermStatusAdapter.notifyDataSetChanged();
            }
        }else if(1 == requestCode && data != null){
            // SetTermInfoActivity needs no merge here, so only the list display is redrawn.
            mTermStatusAdapter.notifyDataSetChanged();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Managers open NewTermActivity in edit mode (type 1, request 0) and get a copy of the stored
     * term. Other users open SetTermInfoActivity with only the position (request 1).
     */
    void editTerm(int pos){
        if(LogonInfo.getInstance().IsManager()){
            Intent intent = new Intent(getActivity(),NewTermActivity.class);
            intent.putExtra("ENTERNTYPE_TERM_KEY", 1);
            intent.putExtra("TERMARRAYPOS_KEY", pos);
            
            Term oTerm = TermDataMana.getInstance().getByIndex(pos);
            // Sends a copy that holds the editable fields, so the stored term changes only when
            // onActivityResult writes the returned values back.
            Term nTerm = new Term();
            nTerm.mID = oTerm.mID;
            nTerm.mName = oTerm.mName;
            nTerm.mTermIp = oTerm.mTermIp;
            nTerm.mRelayIp = oTerm.mRelayIp;
            nTerm.mVol = oTerm.mVol;
            nTerm.mNumber = oTerm.mNumber;
            nTerm.mversion = oTerm.mversion;
            nTerm.mcallcenter = oTerm.mcallcenter;
            nTerm.mdefaultcpri = oTerm.mdefaultcpri;
            nTerm.mdefaultlogin = oTerm.mdefaultlogin;
            intent.putExtra("TERMARRAYDATA_KEY", nTerm);
            startActivityForResult(intent,0);
        }else{
            Intent termIntent = new Intent(getActivity(),SetTermInfoActivity.class);
            termIntent.putExtra("TERMARRAYPOS_KEY", pos);
            startActivityForResult(termIntent,1);
        }

    }
    
    /**
     * Empties the store and redraws before fetching, so the old rows vanish instead of being
     * appended to.
     */
    void refresh(){
        TermDataMana.getInstance().clear();
        mTermStatusAdapter.notifyDataSetChanged();
        loadTerms();
    }
    
    void loadTerms(){
        // Drops any partial line left in the buffer from an earlier fetch, so it cannot be joined
        // onto the first chunk of this one.
        strTotalTermData = null;
        logon(0,R.string.gettermdata_tip_progress_str);
    }
    
    void deleteTerm(int pos){
        TermDataMana tdm = TermDataMana.getInstance();
        Term term = tdm.getByIndex(pos);
        
        String strinfo = String.format("你确定要删除终端\"%s\"吗？",term.mName);
            
        ConfirmDlg cdlg = new ConfirmDlg(getActivity(),this);
        // The position goes into the dialog and comes back through deleteItem once the user
        // confirms.
        cdlg.setInfo(strinfo, pos);
        cdlg.show();
    }
    
    @Override
    public void deleteItem(int pos){
        // Deleting also starts with logon; step 30 makes the logon reply lead to the delete
        // command for this position.
        mDeletePos = pos;
        logon(30,R.string.deleteterm_tip_progress_str);
    }
    
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position,
                long id) {
            editTerm(position);
        }
    };
    
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View itemView, int position,
                long id) {
            int sh = UIUtil.getScreenHeight();
            int y = itemView.getHeight();
            int[] location = new int[2];
            itemView.getLocationOnScreen(location);
            // y becomes the item's vertical centre on screen. An item whose top is at 300 with
            // height 100 gives y = 350.
            y = location[1] + y / 2;  
            
            // show the popup above or below depending on which half of the screen the item is in
            boolean bUp = (location[1] + itemView.getHeight() / 2) > sh / 2  ? false :true;
            
            // The row's tag is read as its Integer position and handed to the popup, which passes
            // it back through edit, showinfo or delete.
            Integer posInteger = (Integer)itemView.getTag();
            TermstatusPopupWindow pw = new TermstatusPopupWindow(getActivity(), TerminalStatusFragment.this);
            pw.setdatapos(posInteger);
            pw.showAtLocation(vSelf, y, bUp);
            return true;
        }
            
    };
    
    /**
     * There is at most one connection thread at a time, because logon stops the previous one
     * before starting another.
     */
    ShortConnectingThread mShortConnectingThread = null;

    /**
     * Every operation logs on first. mcurStep is set before the thread starts, so the first reply
     * is routed to the right step.
     */
    void logon(int step ,int iStrId){
        showMainProgress(iStrId);
        
        LogonInfo loi = LogonInfo.getInstance();
        String userName = loi.getUserName();
        String userPwd = loi.getUserPassword();
        int nType = loi.getUserType();
        String serverIp = loi.getServerIp();
        int serverPort = loi.getServerPort();
        
        // Logon command: "logon", a space, then user type, user name and password separated by
        // tabs.
        strSendData = "logon " + nType + "\t" + userName + "\t" + userPwd;
        
        if(mShortConnectingThread != null){       
            mShortConnectingThread.stopThread();
        }
        
        mcurStep = step;
        mShortConnectingThread = new ShortConnectingThread(serverIp, serverPort, this);
        // enableContinue is called before start, so the new thread can send the logon line
        // straight away.
        mShortConnectingThread.enableContinue();
        mShortConnectingThread.start();
    }

    /**
     * Returns the command for the current step, which changes as dealServerData moves through the
     * steps.
     */
    public String getSendData(){
        return strSendData;
    }
    
    public Handler getHandle(){
        return mHandler;
    }
    
    /**
     * what 1 carries one reply chunk as a String in msg.obj; all other codes except -1 and -2 are
     * ignored.
     */
    public void notifyUI(Message msg){
        switch(msg.what)
        {
        // what -1 means the connection failed, -2 that a send or receive failed. The toast call is
        // guarded because getResources() throws once the fragment is detached from its activity.
        case -2:
        case -1:
            {
                stopThread();
                hideMainProgress();
                try{
                    UIUtil.showToast(getResources().getString(R.string.connectserverfail_str),Toast.LENGTH_SHORT);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            break;
        case 1:
            dealServerData((String)msg.obj);
            break;
        default:
            break;
        }
    }
    
    /**
     * Holds received list text not yet parsed, so a line split across two chunks is joined before
     * it is parsed.
     */
    String strTotalTermData = null;
    void dealServerData(String strData){
        switch(mcurStep)
        {
        case 0://去登陆
        case 30:
            {
                boolean bOK = false;
                
                // A reply counts as success only if the text before its first space is "000". "000
                // ok" succeeds, while "001 x" or a bare "000" with no space fails.
                if(!TextUtils.isEmpty(strData)){
                    int pos = -1;
                    pos = strData.indexOf(" ");
                    if(-1 != pos){
                        String str = strData.substring(0, pos);
                        if(str.compareTo("000") == 0){
                            bOK = true;
                        }
                    }
                }
                
                if(bOK){
                    // After a good logon the same thread is reused: the next command and step are
                    // set, then enableContinue sends it.
                    if(0 == mcurStep){
                        strSendData = "term list";
                        mcurStep = 1;
                    }else if(30 == mcurStep){
                        TermDataMana tdm = TermDataMana.getInstance();
                        // Looks up the confirmed row to put its terminal ID into "syscfg term del
                        // tid=<id>".
                        Term term = tdm.getByIndex(mDeletePos);

                        strSendData = "syscfg term del tid="+term.mID;
                        mcurStep = 31;
                    }

                    
                    mShortConnectingThread.enableContinue();
                }else{
                    //登陆出错了
                    hideMainProgress();
                    // A failed logon, at either step, hides progress, shows a toast and closes the
                    // connection.
                    UIUtil.showToast(getResources().getString(R.string.logonserverfail_str),Toast.LENGTH_SHORT);
                    stopThread();
                }
            }
            break;
        case 1://去获取终端信息数据
        {
            // Appends the new chunk to what is left from earlier chunks before splitting it into
            // lines.
            if(null == strTotalTermData){
                strTotalTermData = strData;
            }else{
                strTotalTermData += strData;
            }
            
            boolean bMoreData = true;
            if(!TextUtils.isEmpty(strData)){
                int nResult = 0;
                
                // Cuts off each complete line, keeping its "\n", and leaves the rest in the
                // buffer. With buffer "000 1\t...\n000 2\t" the first line is parsed and "000 2\t"
                // waits for the next chunk.
                while(true){
                    int pos = strTotalTermData.indexOf("\n");
                    if(-1 == pos){
                        break;
                    }

                    String curdata = strTotalTermData.substring(0, pos + 1);
                    strTotalTermData = strTotalTermData.substring(pos + 1);
                    nResult = dealOneTermData(curdata);                    
                    // Result 1 marks the empty end line and stops the loop. Result -1 aborts
                    // without redrawing, though terms already added remain in the store.
                    if(1 == nResult){
                        bMoreData = false;
                        break;
                    }else if(-1 == nResult){
                        //数据有错
                        stopThread();
                        hideMainProgress();
                        return;
                    }
                }
                
                if(bMoreData){
                    // With no end line yet, the thread is put into receive-only mode and
                    // continued, so the next chunk arrives with mcurStep still 1.
                    mShortConnectingThread.enableOnlyReceiv();
                    mShortConnectingThread.enableContinue();
                }else{
                    stopThread();
                    hideMainProgress();
                    mTermStatusAdapter.notifyDataSetChanged();
                }
                
            }else{
                // An empty chunk ends the fetch without redrawing the list.
                stopThread();
                hideMainProgress();
            }

        }
            break;
        case 31://去获取删除数据   
            {
                boolean bOK = false;
                
                if(!TextUtils.isEmpty(strData)){
                    int pos = -1;
                    pos = strData.indexOf(" ");
                    if(-1 != pos){
                        String str = strData.substring(0, pos);
                        if(str.compareTo("000") == 0){
                            bOK = true;
                        }
                    }
                }
                
                // The delete reply always ends the exchange, whether or not it reports success.
                stopThread();
                hideMainProgress();
                
                if(bOK){
                    TermDataMana tdm = TermDataMana.getInstance();
                    Term term = tdm.getByIndex(mDeletePos);
                    // Removes the term by its ID, taken from the row at mDeletePos.
                    tdm.delete(term.mID);
                    
                    mTermStatusAdapter.notifyDataSetChanged();
                }else{
                    UIUtil.showToast(getResources().getString(R.string.deleteterm_fail_str),Toast.LENGTH_SHORT);
                }
            }
            break;
        }
    }

    // Parses one tab-separated line: id, name, term ip, vol, relay ip, type, session id, status
    int dealOneTermData(String strOneTermData){
        int nResult = 0;
        if(strOneTermData.substring(0, 3).compareTo("000") != 0){
            nResult = -1;
        }
        if(nResult == 0){
            //把前后"\t \n"之类的不相关的字符屏蔽
            String strData = strOneTermData.substring(4, strOneTermData.length()-1);
            strData = strData.trim();
            if(TextUtils.isEmpty(strData)){
                return 1;
            }
            
            int cspace = -1;
            String sID = "";
            String sName = "";
            String sTermIP = "";
            String sVol = "";
            String sRelayIP = "";
            String sSessionID = "";
            String sStatus = "";
            String sType = "";
            
            // Each step takes the text before the next tab and keeps the rest; a missing tab
            // returns -1, and nothing is added to the store.
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sID = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sName = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sTermIP = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sVol = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            

            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sRelayIP = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            
            //type:
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sType = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }
            
            
            cspace = strData.indexOf("\t");
            if(-1 != cspace){
                sSessionID = strData.substring(0, cspace);
                strData = strData.substring(cspace + 1);
            }else{
                return -1;
            }


            
            // Status is whatever is left after the seventh tab, with surrounding whitespace
            // trimmed.
            sStatus = strData.trim();
            
            TermDataMana tdm = TermDataMana.getInstance();
            Term ttsd = new Term();
            ttsd.mID = Integer.parseInt(sID);
            ttsd.mName = sName;
            ttsd.mTermIp = sTermIP;
            ttsd.mVol = Integer.parseInt(sVol);
            ttsd.mRelayIp = sRelayIP;
            ttsd.mSessionID = sSessionID;
            ttsd.mStatus = Integer.parseInt(sStatus);
            ttsd.nType = Integer.parseInt(sType);
            
            tdm.add(ttsd);
        }
        return nResult;
    }
    
    
    /**
     * Has the same 0/1/-1 contract and status framing as dealOneTermData, but reads named fields
     * with UIUtil.getSubString, using "&" as the end marker, and also fills number, sname,
     * priority, work and call state, version and the call-centre defaults.
     */
    int dealOneTermData2(String strOneTermData){
        int nResult = 0;
        if(strOneTermData.substring(0, 3).compareTo("000") != 0){
            nResult = -1;
        }
        if(nResult == 0){
            String strData = strOneTermData.substring(4, strOneTermData.length()-1);
            strData = strData.trim();
            if(TextUtils.isEmpty(strData)){
                return 1;
            }
            
            
            String tid = UIUtil.getSubString(strData, "tid", "&");
            String name = UIUtil.getSubString(strData, "name", "&");
            String number = UIUtil.getSubString(strData, "number", "&");
            
            String address = UIUtil.getSubString(strData, "address", "&");
            String playVol = UIUtil.getSubString(strData, "playVol", "&");
            String fwdAddr = UIUtil.getSubString(strData, "fwdAddr", "&");
            
            String sid     = UIUtil.getSubString(strData, "sid", "&");
            String state   = UIUtil.getSubString(strData, "state", "&");
            String sname   = UIUtil.getSubString(strData, "sname", "&");
            String stype   = UIUtil.getSubString(strData, "stype", "&");
            
            String sprio    = UIUtil.getSubString(strData, "sprio", "&");
            String workState = UIUtil.getSubString(strData, "workState", "&");
            String callState = UIUtil.getSubString(strData, "callState", "&");
            
            String version = UIUtil.getSubString(strData, "version", "&");
            String callcenter = UIUtil.getSubString(strData, "callcenter", "&");
            String defaultcpri = UIUtil.getSubString(strData, "defaultcpri", "&");
            String defaultlogin = UIUtil.getSubString(strData, "defaultlogin", "&");
            
            
            TermDataMana tdm = TermDataMana.getInstance();
            Term ttsd = new Term();
            ttsd.mID = Integer.parseInt(tid);
            ttsd.mName = name;
            ttsd.mTermIp = address;
            ttsd.mVol = Integer.parseInt(playVol);
            ttsd.mRelayIp = fwdAddr;
            ttsd.mSessionID = sid;
            ttsd.mStatus = Integer.parseInt(state);
            ttsd.nType = Integer.parseInt(stype);
            
            ttsd.mNumber = number;
            ttsd.mSname = sname;
            ttsd.msPrio = sprio;
            ttsd.mworkState = workState;
            ttsd.mcallState = callState;
            ttsd.mversion = version;
            ttsd.mcallcenter = callcenter;
            ttsd.mdefaultcpri = defaultcpri;
            ttsd.mdefaultlogin = defaultlogin;
            
            tdm.add(ttsd);
        }
        return nResult;
    }
    
    
    /**
     * Setting the field to null lets repeated calls from several paths do nothing after the first.
     */
    void stopThread(){
        if(mShortConnectingThread != null){       
            mShortConnectingThread.stopThread();
            mShortConnectingThread = null;
        }
    }
    
    @Override
    public void edit(int pos){
        editTerm(pos);
    }
    
    @Override
    public void showinfo(int pos){
        // Shows details only when the store has a term at that position; any exception from the
        // lookup or dialog is caught and logged.
        try{
            TermDataMana to = TermDataMana.getInstance();
            Term ttsd = to.getByIndex(pos);
            if(ttsd != null){
                TermInfoDlg tindlg = new TermInfoDlg(getActivity(), R.style.myDialogTheme);
                tindlg.setTermData(ttsd);
                tindlg.show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void delete(int pos){
        deleteTerm(pos);
    }
}
