/*
 * Shows a server-side tree of programs as a grid and lets the user tick non-directory programs for
 * a file-play task. The current directory is the current parent held by the ProgramDataMana
 * singleton. It starts from the branch saved in GlobalOb and is saved back there on destroy, and
 * ticked programs collect in GlobalOb's selection array. When a directory has no loaded children,
 * Logon starts a ShortConnectingThread that first sends a logon command. After a reply with code
 * "000" it sends a "program list" request for the current node. Replies pass through notifyUI into
 * dealServerData, with mcurStep telling which reply is expected, and the list text is split into
 * lines for dealOneProgramData. The "select all" checkbox shows whether every file in the current
 * directory is ticked, and its listener is detached whenever the code sets the box itself.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.ProgramAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.exchangedata.IGetSubProgramData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;

public class SelProgramActivityCT extends Activity implements IGetSubProgramData, ITcpCallback
{
    /**
     * Set in onCreate and cleared in onDestroy; used for view lookups and as the context for the
     * progress helpers.
     */
    SelProgramActivityCT vSelf;
    /**
     * 1 while the logon reply is awaited and 2 while program list lines arrive; dealServerData
     * treats 0 and 3 the same way as 1.
     */
    int mcurStep = 0;
    /**
     * At most one connection is kept; Logon stops the previous thread before it starts a new one,
     * and stopThread sets this back to null.
     */
    ShortConnectingThread mShortConnectingThread = null;
    ProgramAdapter mProgramAdapter;
    GridView mGridView;
    TextView curDir;
    ProgramTreeBranch nCurNode = null;
    /**
     * strSendData is the next request, which the thread reads through getSendData;
     * strTotalProgramData buffers received text whose last line has no newline yet, so a line
     * split across chunks is parsed once it is complete.
     */
    String strSendData, strTotalProgramData;
    Handler mHandler;
    CheckBox selAllCheckbox;

    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent;
            int id = v.getId();
            switch (id)
            {
                case R.id.title_right2_bt_id:    //刷新
                    refresh();
                    break;

                case R.id.title_right_bt_id:    //确定
                    ProgramDataMana dataMana = ProgramDataMana.getInstance();
                    // Both exits call clearSelForAll on the tree before returning; the caller
                    // tells them apart by SELPROGRAM_KEY, which is 1 for confirm and 0 for back,
                    // while both use RESULT_OK.
                    dataMana.clearSelForAll();
                    intent = new Intent(SelProgramActivityCT.this, NewFilePlayTaskActivityCT.class);
                    intent.putExtra("SELPROGRAM_KEY", 1);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;

                case  R.id.goback_pre_programmanager_id:
                    gobackPre();
                    break;

                case  R.id.goback_imagev:
                    dataMana = ProgramDataMana.getInstance();
                    dataMana.clearSelForAll();
                    intent = new Intent(SelProgramActivityCT.this, NewFilePlayTaskActivityCT.class);
                    intent.putExtra("SELPROGRAM_KEY", 0);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        vSelf = this;
        setContentView(R.layout.layout_programmanager_fragment);
        View v = vSelf.findViewById(R.id.dir_manager_hs);
        // The directory-management strip is hidden, because this screen only browses and selects.
        v.setVisibility(View.GONE);

        // Opens in the directory the user last left, as stored in GlobalOb by onDestroy.
        nCurNode = GlobalOb.getInstance().getCurProgramTreeBranch();
        TextView textView = (TextView)findViewById(R.id.title_txtv_context);
        Context context = getApplication().getApplicationContext();
        Resources resources = context.getResources();
        textView.setText(R.string.sel_program_str);

        v = findViewById(R.id.title_right_bt_id);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(onClickListener);
        selAllCheckbox = findViewById(R.id.selAllCheckbox);
        selAllCheckbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        TextView btTextView = (TextView)findViewById(R.id.title_right_bt_txtview_id);
        btTextView.setText(resources.getString(R.string.confirm_str));
        v = findViewById(R.id.title_right2_bt_id);
        v.setVisibility(View.VISIBLE);
        btTextView = (TextView)findViewById(R.id.title_right2_bt_txtview_id);
        btTextView.setText(R.string.refresh_str);
        findViewById(R.id.title_right2_bt_id).setOnClickListener(onClickListener);

        ImageView imageView = (ImageView)findViewById(R.id.goback_pre_programmanager_id);
        imageView.setOnClickListener(onClickListener);
        v = findViewById(R.id.goback_imagev);
        v.setOnClickListener(onClickListener);
        curDir = (TextView) findViewById(R.id.curpath_txtview_id);
        v = findViewById(R.id.dir_control_top);
        v.setVisibility(View.VISIBLE);

        mGridView = (GridView)findViewById(R.id.grid_programmanager_id);
        mProgramAdapter = new ProgramAdapter(this);
        mProgramAdapter.setSelProgram(true);
        mGridView.setAdapter(mProgramAdapter);
        mGridView.setOnItemClickListener(onItemClickListener);

        mHandler = new HandleITcpCallback(this);

        ProgramDataMana dataMana = ProgramDataMana.getInstance();
        dataMana.setCurParent(nCurNode);
        ProgramTreeBranch curParent = dataMana.getCurParent();
        // A request goes to the server only when the current directory has no children loaded;
        // otherwise the cached branch is shown at once.
        if ((null == curParent.mSun) || (0 >= curParent.mSun.size()))
        {
            mcurStep = 1;
            Logon();
        }
        else
        {
            mProgramAdapter.setCurBranch(curParent);
            mProgramAdapter.notifyDataSetChanged();
        }
        disCurDir();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The thread is stopped first so that no server reply reaches this activity after it is
        // gone; the current directory is then saved to GlobalOb for the next visit.
        stopThread();
        vSelf = null;
        ProgramDataMana dataMana = ProgramDataMana.getInstance();
        nCurNode = dataMana.getCurParent();
        GlobalOb.getInstance().setCurProgramTreeBranch(nCurNode);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The thread is stopped, and then the default back handling finishes the activity without
        // setting SELPROGRAM_KEY.
        stopThread();
        super.onBackPressed();
    }

    private  void refresh()
    {
        ProgramDataMana dataMana = ProgramDataMana.getInstance();
        // After clear, the current parent's children decide, as in onCreate, whether a new logon
        // and list request is needed.
        dataMana.clear();
        ProgramTreeBranch curParent = dataMana.getCurParent();

        if ((null == curParent.mSun) || (0 >= curParent.mSun.size()))
        {
            mcurStep = 1;
            Logon();
        }
        else
        {
            mProgramAdapter.setCurBranch(curParent);
            mProgramAdapter.notifyDataSetChanged();
        }
        disCurDir();
    }

    void disCurDir()
    {
        ImageView imageView = (ImageView) vSelf.findViewById(R.id.goback_pre_programmanager_id);
        ProgramDataMana dataMana = ProgramDataMana.getInstance();
        ProgramTreeBranch curParent = dataMana.getCurParent();
        String strPath;
        boolean bSel = false;
        if(null != curParent)
        {
            strPath = curParent.mstrProgramName;
            // The root name that the server sends is replaced with the localized root string for
            // display.
            if(strPath.equals("根目录"))
            {
                strPath = getResources().getString(R.string.root);
            }
            curDir.setText(strPath);
            // A node with no parent is the top of the tree, so the up arrow is disabled there.
            if(null == curParent.mParent)
            {
                imageView.setEnabled(false);
            }
            else
            {
                imageView.setEnabled(true);
            }
        }
        else
        {
            strPath = getResources().getString(R.string.root);
            curDir.setText(strPath);
            imageView.setEnabled(false);
        }

        // "select all" is checked only when every non-directory item is selected
        if (null != curParent && null != curParent.mSun)
        {
            // bSel ends true only if at least one file exists and none is unticked; for example
            // [dir, file ticked, file unticked] gives true and then false at the third child,
            // while a directory with only subdirectories stays false.
            if (0 < curParent.mSun.size())
            {
                int nNum = curParent.mSun.size();
                for (int i = 0; i < nNum; ++i)
                {
                    ProgramTreeBranch programTreeBranch = curParent.mSun.get(i);
                    if (!programTreeBranch.bDir)
                    {
                        if (!programTreeBranch.bSel)
                        {
                            bSel = false;
                            break;
                        }
                        else
                        {
                            bSel = true;
                        }
                    }
                }
            }
        }

        // The listener is detached so that setChecked does not run the select-all listener and
        // change every file.
        selAllCheckbox.setOnCheckedChangeListener(null);
        if(bSel)
        {
            selAllCheckbox.setText( R.string.cancel_sel_all_str );
        }
        else
        {
            selAllCheckbox.setText( R.string.sel_all_str );
        }

        selAllCheckbox.setChecked(bSel);
        selAllCheckbox.setOnCheckedChangeListener( mOnCheckedChangeListener );
    }

    void gobackPre()
    {
        ProgramDataMana dataMana = ProgramDataMana.getInstance();
        ProgramTreeBranch curParent = dataMana.getCurParent();
        // At the top of the tree nothing changes, but disCurDir still runs and refreshes the label
        // and the arrow state.
        if(null != curParent.mParent)
        {
            dataMana.setCurParent(curParent.mParent);
            mProgramAdapter.setCurBranch(curParent.mParent);
            mProgramAdapter.notifyDataSetChanged();
        }
        disCurDir();
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id)
        {
            ProgramDataMana dataMana = ProgramDataMana.getInstance();
            ProgramTreeBranch curParent = dataMana.getCurParent();
            // The position indexes the current parent's children directly, which is the same
            // branch the adapter was given.
            ProgramTreeBranch programTreeBranch = curParent.mSun.get(position);

            if (programTreeBranch.bDir)
            {
                dataMana.setCurParent(programTreeBranch);
                mProgramAdapter.setCurBranch(programTreeBranch);
                mProgramAdapter.notifyDataSetChanged();
                // The adapter already shows the entered branch, even if it is empty; the fetch
                // fills it in later from dealServerData.
                if ((null == programTreeBranch.mSun) || (0 >= programTreeBranch.mSun.size()))
                {
                    mcurStep = 1;
                    Logon();
                }

                disCurDir();
            }
            else
            {
                // bChanged here only records whether the checkbox needs to flip; the selection
                // array below is updated in any case.
                boolean bChanged = true;
                programTreeBranch.bSel = !programTreeBranch.bSel;
                mProgramAdapter.notifyDataSetChanged();
                if( !programTreeBranch.bSel )
                {
                    // Unticking one file means that not every file is ticked, so a checked box is
                    // cleared without running its listener.
                    if( !selAllCheckbox.isChecked() )
                    {
                        bChanged = false;
                    }
                    else
                    {
                        selAllCheckbox.setOnCheckedChangeListener(null);
                        selAllCheckbox.setChecked(false);
                        selAllCheckbox.setText(R.string.sel_all_str);
                        selAllCheckbox.setOnCheckedChangeListener( mOnCheckedChangeListener );
                    }
                }
                else
                {
                    if( selAllCheckbox.isChecked() )
                    {
                        bChanged = false;
                    }
                    else
                    {
                        // Ticking a file checks the box only if no other file is left unticked;
                        // for example, with three files where two are already ticked, ticking the
                        // third finds none unticked and checks the box.
                        int nNum = curParent.mSun.size();
                        for( int i = 0; i < nNum; ++i )
                        {
                            ProgramTreeBranch programTreeBranch1 = curParent.mSun.get(i);
                            if( programTreeBranch1.bDir )
                            {
                                continue;
                            }

                            if( !programTreeBranch1.bSel )
                            {
                                bChanged = false;
                                break;
                            }
                        }

                        if( bChanged )
                        {
                            selAllCheckbox.setOnCheckedChangeListener(null);
                            selAllCheckbox.setChecked(true);
                            selAllCheckbox.setText(R.string.cancel_sel_all_str);
                            selAllCheckbox.setOnCheckedChangeListener( mOnCheckedChangeListener );
                        }
                    }
                }

                // The global array follows the toggle: a file is added when ticked and removed
                // when unticked, so items ticked in other directories stay in it.
                ArrayList<ProgramTreeBranch> array = GlobalOb.getInstance().getSelProgramArray();
                if( programTreeBranch.bSel )
                {
                    array.add(programTreeBranch);
                }
                else
                {
                    array.remove(programTreeBranch);
                }
            }
        }
    };

    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean bChecked)
        {
            // bChanged becomes true only if the directory holds at least one file, so the grid is
            // redrawn only when a tick actually changed.
            boolean bChanged = false;
            // The text changes with the listener detached, and the listener is then attached again
            // as this same instance.
            selAllCheckbox.setOnCheckedChangeListener(null);
            if(bChecked)
            {
                selAllCheckbox.setText( R.string.cancel_sel_all_str );
            }
            else
            {
                selAllCheckbox.setText( R.string.sel_all_str );
            }
            selAllCheckbox.setOnCheckedChangeListener( this );
            ProgramDataMana dataMana = ProgramDataMana.getInstance();
            ProgramTreeBranch curParent = dataMana.getCurParent();
            if ( (null != curParent.mSun)  &&( 0 < curParent.mSun.size() ) )
            {
                ArrayList<ProgramTreeBranch> array = GlobalOb.getInstance().getSelProgramArray();
                int nNum = curParent.mSun.size();
                for( int i = 0; i < nNum; ++i )
                {
                    ProgramTreeBranch programTreeBranch = curParent.mSun.get(i);
                    if (!programTreeBranch.bDir)
                    {
                        bChanged = true;
                        // Only files take the new state; directories and files in other
                        // directories keep theirs.
                        programTreeBranch.bSel = bChecked;
                        if( bChecked )
                        {
                            // The indexOf check stops a file that was already ticked one by one
                            // from being added to the array a second time.
                            if( 0 > array.indexOf(programTreeBranch) )
                            {
                                array.add(programTreeBranch);
                            }
                        }
                        else
                        {
                            array.remove(programTreeBranch);
                        }
                    }
                }
            }

            if(bChanged)
            {
                mProgramAdapter.notifyDataSetChanged();
            }
        }
    };

    void Logon()
    {
        // Shows progress and builds the logon command from LogonInfo; for example user type 2,
        // user "admin" and password "pw" give "logon 2\tadmin\tpw".
        UIUtil.showProgress(vSelf, R.string.get_sub_program_str);
        LogonInfo logonInfo = LogonInfo.getInstance();
        String strUserName = logonInfo.getUserName();
        String strUserPwd = logonInfo.getUserPassword();
        int nUserType = logonInfo.getUserType();
        String strServerIP = logonInfo.getServerIp();
        int nPort = logonInfo.getServerPort();
        strSendData = "logon " + nUserType + "\t" + strUserName + "\t" + strUserPwd;

        if(null != mShortConnectingThread)
        {
            mShortConnectingThread.stopThread();
        }
        // The new thread reads the request through getSendData and reports back through the
        // handler from getHandle, which ends in notifyUI.
        mShortConnectingThread = new ShortConnectingThread(strServerIP, nPort, this);
        mShortConnectingThread.enableContinue();
        mShortConnectingThread.start();
    }

    @Override
    public String getSendData()
    {
        return strSendData;
    }

    @Override
    public Handler getHandle()
    {
        // The handler is built in onCreate around this activity.
        return mHandler;
    }

    @Override
    public void notifyUI(Message msg)
    {
        // what is 1 when a reply string arrives in obj, and -1 when the connection failed; the
        // failure path hides progress, drops the thread and shows a toast.
        int nStatus = msg.what;
        switch(nStatus)
        {
            case 1:
                dealServerData((String)msg.obj);
                break;
            case -1:
                UIUtil.hideProgress(vSelf);
                stopThread();
                UIUtil.showToast(getResources().getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
                break;
        }
    }

    void dealServerData(String strRecvData)
    {
        int nRet;
        switch(mcurStep)
        {
            // The logon reply succeeds only if its text before the first space is exactly "000";
            // for example "000 ok" passes, while an empty reply, a reply with no space, or "001
            // denied" fails.
            case 0:
            case 1:
            case 3:
                nRet = 0;
                // The do-while(false) gives a block that can be left with break at the first
                // failed check, leaving nRet at 0.
                do
                {
                    if (TextUtils.isEmpty(strRecvData))
                    {
                        break;
                    }

                    int firstBlank = strRecvData.indexOf(" ");
                    if (-1 == firstBlank)
                    {
                        break;
                    }

                    String strCode = strRecvData.substring(0, firstBlank);
                    if (0 != strCode.compareTo("000"))
                    {
                        break;
                    }
                    nRet = 1;
                }
                while(false);
                if( 1 == nRet)
                {
                    ProgramDataMana dataMana = ProgramDataMana.getInstance();
                    // On success the same thread sends the next request: mcurStep moves to 2 and
                    // strSendData becomes "program list" followed by the current node's id.
                    mcurStep = 2;
                    ProgramTreeBranch curParent = dataMana.getCurParent();
                    strSendData = "program list " + curParent.mProgramID;
                    mShortConnectingThread.enableContinue();
                }
                else
                {
                    UIUtil.hideProgress(vSelf);
                    UIUtil.showToast(getResources().getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
                    stopThread();
                }
                break;
            case 2:
                // The program list may arrive in several chunks; each chunk is appended to
                // whatever is left over from the last one.
                UIUtil.hideProgress(vSelf);
                if (null == strTotalProgramData)
                {
                    strTotalProgramData = strRecvData;
                }
                else
                {
                    strTotalProgramData = strTotalProgramData + strRecvData;
                }

                // An empty chunk ends the exchange: the thread is stopped and the buffered lines
                // are not parsed.
                if(!TextUtils.isEmpty(strRecvData))
                {
                    nRet = 0;
                    while (true)
                    {
                        // Each complete line, including its newline, is cut from the front of the
                        // buffer; for example "000 5\td\t0\tadmin\tA\n000 " yields one line and
                        // leaves "000 " for the next chunk.
                        int nLineTailIndex = strTotalProgramData.indexOf("\n");
                        if (-1 == nLineTailIndex)
                        {
                            break;
                        }

                        int nCmdIndex = nLineTailIndex + 1;
                        String strOneProgram = strTotalProgramData.substring(0, nCmdIndex);
                        strTotalProgramData = strTotalProgramData.substring(nCmdIndex);
                        int nResult = dealOneProgramData(strOneProgram);
                        // A result of 1 is the empty terminating line, so the children are sorted,
                        // if there are two or more, and the grid is shown; -1 is an error line and
                        // stops without redrawing.
                        if (1 == nResult)
                        {
                            stopThread();
                            UIUtil.hideProgress(vSelf);
                            ProgramDataMana dataMana = ProgramDataMana.getInstance();
                            ProgramTreeBranch curParent = dataMana.getCurParent();
                            if (null != curParent.mSun && (curParent.mSun.size() > 1) )
                            {
                                ProgramDataMana.SortComparator sortComparator = new ProgramDataMana.SortComparator();
                                Collections.sort(curParent.mSun, sortComparator);
                            }
                            mProgramAdapter.setCurBranch(curParent);
                            mProgramAdapter.notifyDataSetChanged();
                            nRet = 2;
                            break;
                        }
                        else if (-1 == nResult)
                        {
                            stopThread();
                            UIUtil.hideProgress(vSelf);
                            nRet = 2;
                            break;
                        }
                    }

                    // If neither the end line nor an error was seen, the thread is switched to
                    // receive only, with no new send, so it waits for more of the list.
                    if (2 != nRet)
                    {
                        mShortConnectingThread.enableOnlyReceiv();
                        mShortConnectingThread.enableContinue();
                    }
                }
                else
                {
                    stopThread();
                }
                break;
        }
    }

    // Line format: "000 id\tflags\tduration\towner\tname"; an empty body ends the list
    int dealOneProgramData(String strRecvData)
    {
        int nRet;
        // Returns 0 after adding one child to the current parent, 1 for the empty line that ends
        // the list, and -1 for a code other than "000" or for fewer than four tabs.
        String strCodeNum = strRecvData.substring(0, 3);
        if (0 == strCodeNum.compareTo("000"))
        {
            nRet = 0;
        }
        else
        {
            nRet = -1;
        }

        if(0 == nRet)
        {
            // Cuts off the three-digit code, its separator and the last character, which is the
            // newline; for example "000 \n" becomes "", which ends the list.
            strRecvData = strRecvData.substring(4, strRecvData.length() - 1);
            strRecvData = strRecvData.trim();
            if (TextUtils.isEmpty(strRecvData))
            {
                nRet = 1;
            }
            else
            {
                int nIndex = strRecvData.indexOf("\t");
                if(-1 == nIndex)
                {
                    nRet = -1;
                }
                else
                {
                    String strIDNum = strRecvData.substring(0, nIndex);
                    strRecvData = strRecvData.substring(nIndex + 1);
                    nIndex = strRecvData.indexOf("\t");
                    if(-1 == nIndex)
                    {
                        nRet = -1;
                    }
                    else
                    {
                        String strFlags = strRecvData.substring(0, nIndex);
                        strRecvData = strRecvData.substring(nIndex + 1);
                        nIndex = strRecvData.indexOf("\t");
                        if(-1 == nIndex)
                        {
                            nRet = -1;
                        }
                        else
                        {
                            String strDuration = strRecvData.substring(0, nIndex);
                            strRecvData = strRecvData.substring(nIndex + 1);
                            nIndex = strRecvData.indexOf("\t");
                            if(-1 == nIndex)
                            {
                                nRet = -1;
                            }
                            else
                            {
                                String strOwner = strRecvData.substring(0, nIndex);
                                strRecvData = strRecvData.substring(nIndex + 1);
                                // For example "000 12\td\t0\tadmin\tNews\n" gives id 12, flags
                                // "d", duration 0, owner "admin" and name "News"; the name is the
                                // rest of the line, so any further tabs stay in it.
                                String strName = strRecvData.trim();
                                ProgramDataMana dataMana = ProgramDataMana.getInstance();
                                ProgramTreeBranch curParent = dataMana.getCurParent();
                                ProgramTreeBranch programTreeBranch = new ProgramTreeBranch();
                                // Only the letters "d" and "u" are tested in the flags; "d" makes
                                // a directory, "u" sets bPublic, and other characters are ignored.
                                if (-1 != strFlags.indexOf("d"))
                                {
                                    programTreeBranch.bDir = true;
                                }
                                else
                                {
                                    programTreeBranch.bDir = false;
                                }

                                if (-1 != strFlags.indexOf("u"))
                                {
                                    programTreeBranch.bPublic = true;
                                }
                                else
                                {
                                    programTreeBranch.bPublic = false;
                                }
                                programTreeBranch.mParent = curParent;
                                programTreeBranch.mParentID = curParent.mProgramID;
                                programTreeBranch.mstrProgramName = strName;
                                programTreeBranch.strOwner = strOwner;
                                // A non-numeric id or duration throws NumberFormatException here,
                                // before the node is attached.
                                programTreeBranch.mProgramID = Integer.parseInt(strIDNum);
                                programTreeBranch.nduraion = Integer.parseInt(strDuration);
                                if (null == curParent.mSun)
                                {
                                    curParent.mSun = new ArrayList<ProgramTreeBranch>();
                                }
                                // The child goes under whichever node is the current parent when
                                // the line is parsed, and the list is created on the first child.
                                curParent.mSun.add(programTreeBranch);
                            }
                        }
                    }
                }
            }
        }
        return nRet;
    }

    void stopThread()
    {
        // The field is nulled after stopping, so later calls from several exit paths do nothing.
        if(null != mShortConnectingThread)
        {
            mShortConnectingThread.stopThread();
            mShortConnectingThread = null;
        }
    }
}
