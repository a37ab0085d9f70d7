/*
 * Shows a server-side tree of programs and folders as a browsable grid, with a breadcrumb bar and
 * a path label above it. Opening a folder with no cached children fetches them over a short TCP
 * connection, and long-press menus delete or rename entries on the server the same way. Every
 * exchange starts with a logon line, and mcurStep decides which command follows and how each reply
 * is read: 1 then 2 lists, 3 then 4 removes, 20 then 21 renames. The current folder lives in the
 * shared ProgramDataMana singleton, which the adapter, breadcrumb code and reply parser all read.
 * Results from the NewProgram activity are added to the local tree without contacting the server.
 */
package com.brarotro.ui.fragment;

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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.ProgramAdapter;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.dialog.RenProgramDlg;
import com.brarotro.exchangedata.IGetSubProgramData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.popwindow.DelProgramFilePopupWindow;
import com.brarotro.ui.IOpMainUICallback;
import com.brarotro.ui.NewProgram;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

/**
 * Implements the popup, dialog and TCP callback interfaces so that those objects report back into
 * this fragment: menu choices, confirmations, the text to send, and server replies.
 */
public class ProgramManagerFragment extends Fragment implements IGetSubProgramData,
        ITcpCallback,
        DelProgramFilePopupWindow.OpPopWindowMenuCallback, RenProgramDlg.IUICallBack, ConfirmDlg.IUICallBack {

    View vSelf;
    GridView mGridView;
    ProgramAdapter mProgramAdapter;
    TextView curDir;
    /**
     * Protocol state read by dealServerData. 1/2 list the current folder, 3/4 remove an entry,
     * 20/21 rename one, and 0 is the initial value.
     */
    int mcurStep = 0;
    /**
     * Holds at most one live connection. Logon stops the previous one before replacing it, and
     * stopThread sets this back to null.
     */
    ShortConnectingThread mShortConnectingThread = null;
    /**
     * Command the connection thread fetches through getSendData. It holds the logon line first and
     * is replaced with the real command once logon succeeds.
     */
    String strSendData;
    /**
     * Buffer for list-reply text that has not yet reached a newline, carried across chunks. Set to
     * null before each new listing.
     */
    String strTotalData = null;

    /**
     * Copy of the singleton's current folder, taken while the fragment is hidden. It is null on
     * first creation and is passed to setCurParent unchanged.
     */
    ProgramTreeBranch nCurNode = null;
    LinearLayout mdirManager;
    /**
     * Handed to the connection thread through getHandle, so replies are delivered as messages to
     * this fragment.
     */
    Handler mHandler;
    IOpMainUICallback mIOpMainUICallback;

    /**
     * Keeps the host activity as the progress callback only if it implements IOpMainUICallback.
     * Otherwise both progress helpers below do nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activtiy = getActivity();
        if (activtiy instanceof IOpMainUICallback) {
            mIOpMainUICallback = (IOpMainUICallback) activtiy;
        }
    }

    void showMainProgress(int id) {
        if (null != mIOpMainUICallback) {
            mIOpMainUICallback.ShowProgress(id);
        }
    }

    void hideMainProgress() {
        if (null != mIOpMainUICallback) {
            mIOpMainUICallback.HideProgress();
        }
    }

    /**
     * Builds the screen: the right title button refreshes, the second one creates a program, and
     * the back arrow is wired but hidden. It then shows the current folder from cache, or fetches
     * it when it has no children yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_programmanager_fragment,
                container, false);
        vSelf = v;

        mdirManager = (LinearLayout) vSelf.findViewById(R.id.top_dir_manager);
        TextView tvContext = (TextView) v.findViewById(R.id.title_txtv_context);
        tvContext.setText(R.string.programmanager_str);

        View vRightBT = v.findViewById(R.id.title_right_bt_id);
        vRightBT.setVisibility(View.VISIBLE);
        vRightBT.setOnClickListener(onClickListener);
        vRightBT = v.findViewById(R.id.title_right2_bt_id);
        vRightBT.setVisibility(View.VISIBLE);
        vRightBT.setOnClickListener(onClickListener);

        TextView tvRightNote = (TextView) v.findViewById(R.id.title_right_bt_txtview_id);
        tvRightNote.setText(R.string.refresh_str);
        tvRightNote = (TextView) v.findViewById(R.id.title_right2_bt_txtview_id);
        tvRightNote.setText(R.string.new_str);

        View vbtGoBack = v.findViewById(R.id.goback_pre_programmanager_id);
        vbtGoBack.setOnClickListener(onClickListener);
        vbtGoBack = v.findViewById(R.id.goback_imagev);
        vbtGoBack.setOnClickListener(onClickListener);
        // vbtGoBack now refers to goback_imagev, so the hidden view is the back arrow; the up
        // button keeps its listener and stays visible.
        vbtGoBack.setVisibility(View.INVISIBLE);
        ImageView goback = (ImageView) v.findViewById(R.id.goback_imagev);
        goback.setBackgroundResource(R.drawable.ic_feedback_content);

        curDir = (TextView) v.findViewById(R.id.curpath_txtview_id);

        mHandler = new HandleITcpCallback(this);
        mGridView = (GridView) v.findViewById(R.id.grid_programmanager_id);
        mProgramAdapter = new ProgramAdapter(getActivity());
        mGridView.setAdapter(mProgramAdapter);
        mGridView.setOnItemClickListener(onItemClickListener);
        mGridView.setOnItemLongClickListener(onItemLongClickListener);

        ProgramDataMana mana = ProgramDataMana.getInstance();
        // Pushes the saved folder (null on first creation) back into the singleton before reading
        // it, so a recreated view reopens where it was.
        mana.setCurParent(nCurNode);
        ProgramTreeBranch nbranch = mana.getCurParent();
        // A null or empty child list counts as "not loaded". The fetch goes through logon, step 1,
        // then "program list <id>" in dealServerData.
        if (nbranch.mSun == null || nbranch.mSun.size() <= 0) {
            mcurStep = 1;
            Logon(R.string.get_sub_program_str);
        } else {
            mProgramAdapter.setCurBranch(nbranch);
            mProgramAdapter.notifyDataSetChanged();
        }
        disCurDir();
        return v;
    }

    /**
     * The singleton's current folder is shared, so it is saved while hidden and put back on
     * reshow. Whatever it became in the meantime is overwritten.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            nCurNode = ProgramDataMana.getInstance().getCurParent();
        } else {
            ProgramDataMana mana = ProgramDataMana.getInstance();
            mana.setCurParent(nCurNode);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        // Stopping the thread here means no further replies arrive for a view that no longer
        // exists.
        vSelf = null;
        stopThread();
        super.onDestroyView();
    }

    /**
     * Both launch points use request code 0. resultCode is not checked, so any non-null data is
     * applied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (0 == requestCode && null != data) {
            boolean bDir = data.getBooleanExtra("ISDIR_NEWPROGRAM_KEY", false);
            boolean bPublic = data.getBooleanExtra("ISPUBLIC_NEWPROGRAM_KEY", false);
            boolean bAddRoot = data.getBooleanExtra("ADDROOT_NEWPROGRAM_KEY", false);
            int nduraion = data.getIntExtra("FILETIMELEN_NEWPROGRAM_KEY", 0);
            int nProgramID = data.getIntExtra("PROGRAMID_NEWPROGRAM_KEY", -1);
            String strName = data.getStringExtra("NAME_NEWPROGRAM_KEY");

            int pos = data.getIntExtra("POSITION_NEWPROGRAM_KEY", 0);
            int enterntype = data.getIntExtra("ENTERNTYPE_NEWPROGRAM_KEY", 0);
            LogonInfo info = LogonInfo.getInstance();
            String strOwner = info.getUserName();

            ProgramDataMana mana = ProgramDataMana.getInstance();
            ProgramTreeBranch branch = new ProgramTreeBranch();
            branch.bDir = bDir;
            branch.bPublic = bPublic;
            branch.mstrProgramName = strName;
            branch.strOwner = strOwner;
            branch.mProgramID = nProgramID;
            branch.nduraion = nduraion;

            // There are three placements. bAddRoot appends to the tree root. Type 0 appends inside
            // the folder at index pos of the current folder. Type 1 appends to the current folder
            // itself.
            if (bAddRoot) {
                ProgramTreeBranch root = mana.getRoot();
                branch.mParent = root;
                branch.mParentID = root.mProgramID;
                if (root.mSun == null) {
                    root.mSun = new ArrayList<ProgramTreeBranch>();
                }

                root.mSun.add(branch);
                ProgramTreeBranch nbranch = mana.getCurParent();
                // The grid is redrawn only when the root is the folder on screen; otherwise the
                // new entry appears when the root is next shown.
                if (root == nbranch) {
                    mProgramAdapter.setCurBranch(root);
                    mProgramAdapter.notifyDataSetChanged();
                }
            } else {
                if (enterntype == 0) {
                    ProgramTreeBranch nCurBranch = mana.getCurParent();

                    ProgramTreeBranch parent = nCurBranch.mSun.get(pos);
                    // The entry is added only when that folder's children are already loaded. An
                    // empty folder is fetched from the server when opened, and that fetch supplies
                    // the entry.
                    if (null != parent.mSun && parent.mSun.size() > 0) {
                        branch.mParent = parent;
                        branch.mParentID = parent.mProgramID;
                        parent.mSun.add(branch);
                    }
                } else if (1 == enterntype) {
                    ProgramTreeBranch nCurBranch = mana.getCurParent();
                    branch.mParent = nCurBranch;
                    branch.mParentID = nCurBranch.mProgramID;
                    if (nCurBranch.mSun == null) {
                        nCurBranch.mSun = new ArrayList<ProgramTreeBranch>();
                    }

                    nCurBranch.mSun.add(branch);
                    mProgramAdapter.setCurBranch(nCurBranch);
                    mProgramAdapter.notifyDataSetChanged();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Syncs the path label, the up button and the breadcrumb bar with the current folder. The bar
     * needs one button per level, root first. Existing buttons are assumed to already be the
     * leading ancestors; only their count is compared.
     */
    void disCurDir() {
        ImageView vPreGoback = (ImageView) vSelf.findViewById(R.id.goback_pre_programmanager_id);
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch nBranch = mana.getCurParent();
        if (null != nBranch) {
            String curD = nBranch.mstrProgramName;
            curDir.setText(curD);
            if (nBranch.mParent == null) {
                vPreGoback.setEnabled(false);
            } else {
                vPreGoback.setEnabled(true);
            }

            ProgramTreeBranch curBranch = nBranch;
            // Depth counts the root as 1. For root > A > B, walking mParent up from B gives nlevel
            // 3.
            int nlevel = 1;

            while (curBranch.mParent != null) {
                nlevel++;
                curBranch = curBranch.mParent;
            }

            int ncurchild = mdirManager.getChildCount();
            // After moving up, the surplus buttons at the end are removed. Going from depth 3 to
            // depth 1 removes indexes 2 and 1.
            if (ncurchild > nlevel) {
                for (int i = ncurchild - 1; i >= nlevel; i--) {
                    mdirManager.removeViewAt(i);
                }
            } else if (ncurchild < nlevel) {
                // Missing levels are created from the current folder upward, then inserted in
                // reverse. With one button and depth 3, views becomes [B, A]; A goes in at index 1
                // and B at index 2.
                ArrayList<View> views = new ArrayList<>();
                curBranch = nBranch;
                for (int i = nlevel - 1; i >= ncurchild; i--) {
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dir_program, null);
                    Button button = (Button) v.findViewById(R.id.button_dir);
                    button.setOnClickListener(onClickListener);
                    button.setTag(curBranch);
                    button.setText(curBranch.mstrProgramName);

                    views.add(v);
                    // Guards the root so the walk never steps onto a null parent.
                    if (curBranch.mParent != null) {
                        curBranch = curBranch.mParent;
                    }
                }

                int nsize = views.size();
                for (int i = 0; i < nsize; i++) {
                    View v = views.get(nsize - 1 - i);
                    mdirManager.addView(v, i + ncurchild);
                }
            }
        } else {
            curDir.setText("根目录");
            vPreGoback.setEnabled(false);
            int ncurchild = mdirManager.getChildCount();
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dir_program, null);
            Button button = (Button) v.findViewById(R.id.button_dir);
            button.setOnClickListener(onClickListener);
            button.setTag(nBranch);
            button.setText("根目录");
            mdirManager.addView(v, ncurchild);
        }
    }

    /**
     * Shared by the title buttons, the up button, the back arrow and every breadcrumb. All
     * breadcrumbs have the id button_dir and are told apart by the branch in their tag.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nid = v.getId();
            switch (nid) {
                case R.id.title_right2_bt_id: {
                    newProgramForfunmen();
                }
                break;
                case R.id.title_right_bt_id: {
                    refreshProgramForfunmen();
                }
                break;
                case R.id.goback_pre_programmanager_id: {
                    gobackPre();
                }
                break;
                case R.id.goback_imagev: {
                    getActivity().onBackPressed();
                }
                break;
                case R.id.button_dir: {
                    ProgramDataMana mana = ProgramDataMana.getInstance();
                    ProgramTreeBranch nbranch = (ProgramTreeBranch) v.getTag();
                    ProgramTreeBranch curBranch = mana.getCurParent();
                    // Clicking the crumb for the folder already shown does nothing. Otherwise that
                    // ancestor becomes current, and disCurDir trims the bar down to it.
                    if (nbranch != null && curBranch != nbranch) {
                        mana.setCurParent(nbranch);
                        mProgramAdapter.setCurBranch(nbranch);
                        mProgramAdapter.notifyDataSetChanged();
                        if (null == nbranch.mSun || nbranch.mSun.size() <= 0) {
                            mcurStep = 1;
                            Logon(R.string.get_sub_program_str);
                        }
                        disCurDir();
                    }
                }
                break;
            }
        }
    };

    /**
     * Tapping a program does nothing; tapping a folder opens it. A folder with no children is
     * fetched again every time it is opened.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProgramDataMana mana = ProgramDataMana.getInstance();
            ProgramTreeBranch nCurBranch = mana.getCurParent();
            // position indexes the current folder's children, the same list the adapter was given
            // through setCurBranch.
            ProgramTreeBranch nbranch = nCurBranch.mSun.get(position);

            if (!nbranch.bDir) {
                return;
            }
            mana.setCurParent(nbranch);
            mProgramAdapter.setCurBranch(nbranch);
            mProgramAdapter.notifyDataSetChanged();
            if (null == nbranch.mSun || nbranch.mSun.size() <= 0) {
                mcurStep = 1;
                Logon(R.string.get_sub_program_str);
            }

            disCurDir();
        }
    };

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ProgramDataMana mana = ProgramDataMana.getInstance();
            ProgramTreeBranch nCurBranch = mana.getCurParent();
            ProgramTreeBranch nbranch = nCurBranch.mSun.get(position);

            // The popup opens upward when the item's vertical centre is in the top half of the
            // screen. Example: screen 1920, item top 600, height 200 gives centre 700 ≤ 960, so
            // bup is true.
            int nScreenheight = UIUtil.getScreenHeight();
            int nitemheight = view.getHeight();
            int topviewlocation[] = new int[2];
            view.getLocationOnScreen(topviewlocation);

            int ncurpop = 0;
            boolean bup = false;
            ncurpop = topviewlocation[1] + (nitemheight / 2);
            if (topviewlocation[1] + (nitemheight / 2) <= nScreenheight / 2) {
                bup = true;
            }

            int npoptype = 0;
            if (nbranch.bDir) {
                npoptype = 2;//目录
            } else {
                npoptype = 1;//节目
            }
            // Type 2 offers the folder menu and type 1 the program menu. setdatapos stores the
            // index that the menu callbacks below receive.
            DelProgramFilePopupWindow Window = new DelProgramFilePopupWindow(npoptype, getActivity(), ProgramManagerFragment.this);
            Window.setdatapos(position);
            Window.showAtLocation(vSelf, ncurpop, bup);

            return true;
        }
    };

    /**
     * Drops breadcrumbs, the global selection and all cached tree data, then reloads whichever
     * folder the singleton reports as current after clear(). Nothing happens when that is null.
     */
    void refresh() {
        mdirManager.removeAllViews();
        GlobalOb.getInstance().setCurProgramTreeBranch(null);
        ProgramDataMana mana = ProgramDataMana.getInstance();
        mana.clear();
        ProgramTreeBranch branch = mana.getCurParent();
        if (branch != null) {
            mana.setCurParent(branch);
            mProgramAdapter.setCurBranch(branch);
            mProgramAdapter.notifyDataSetChanged();

            mcurStep = 1;
            // Discards any partial line left from an earlier listing so it cannot be glued onto
            // the new reply.
            strTotalData = null;
            Logon(R.string.get_sub_program_str);
            disCurDir();
        }
    }

    /**
     * Moves up one level. At the root it only refreshes the path display. A current folder must
     * exist, because its mParent is read directly.
     */
    void gobackPre() {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch branch = mana.getCurParent();
        if (branch.mParent != null) {
            mana.setCurParent(branch.mParent);
            mProgramAdapter.setCurBranch(branch.mParent);
            mProgramAdapter.notifyDataSetChanged();
        }
        disCurDir();
    }

    /**
     * Every operation opens a fresh short connection whose first command is the logon line: user
     * type, then tab-separated name and password. Callers set mcurStep first so dealServerData
     * knows which command follows a successful logon.
     */
    void Logon(int nStrId) {
        showMainProgress(nStrId);
        LogonInfo loginfo = LogonInfo.getInstance();
        String strUserName = loginfo.getUserName();
        String strPassword = loginfo.getUserPassword();
        int nUserType = loginfo.getUserType();
        String strServerIP = loginfo.getServerIp();
        int nServerPort = loginfo.getServerPort();
        strSendData = "logon " + nUserType + "\t" + strUserName + "\t" + strPassword;
        if (mShortConnectingThread != null) {
            mShortConnectingThread.stopThread();
        }

        mShortConnectingThread = new ShortConnectingThread(strServerIP, nServerPort, this);
        mShortConnectingThread.enableContinue();
        mShortConnectingThread.start();
    }

    /**
     * Polled by the connection thread. dealServerData swaps in the next command before calling
     * enableContinue.
     */
    @Override
    public String getSendData() {
        return strSendData;
    }

    @Override
    public Handler getHandle() {
        return mHandler;
    }

    /**
     * what -1 and -2 are treated as connection failure: stop, hide progress, show a toast. what 1
     * carries reply text, and other codes are ignored.
     */
    @Override
    public void notifyUI(Message msg) {
        switch (msg.what) {
            case -2:
            case -1: {
                stopThread();
                hideMainProgress();
                Resources re = getResources();
                UIUtil.showToast(re.getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
            }
            break;
            case 1: {
                dealServerData((String) msg.obj);
            }
            break;
        }
    }

    /**
     * State machine driven by mcurStep. Steps 0, 1, 3 and 20 expect a logon reply. Success means
     * the text before the first space is "000": "000 ok" passes, while "001 x" or a reply with no
     * space fails.
     */
    void dealServerData(String data) {
        switch (mcurStep) {
            case 0:
            case 1:
            case 3:
            case 20: {
                boolean bLogonSuc = false;
                if (!TextUtils.isEmpty(data)) {
                    int nBegin = 0;
                    int nEnd = data.indexOf(" ");
                    if (-1 != nEnd) {
                        String strSub = data.substring(nBegin, nEnd);
                        if (0 == strSub.compareTo("000")) {
                            bLogonSuc = true;
                        }
                    }
                }

                if (bLogonSuc) {
                    ProgramDataMana mana = ProgramDataMana.getInstance();
                    // On success the next command is queued and the same connection continues.
                    // Step 0 matches none of these branches, so the logon line stays queued.
                    if (1 == mcurStep) {
                        mcurStep = 2;
                        ProgramTreeBranch treeBranch = mana.getCurParent();
                        strSendData = "program list " + treeBranch.mProgramID;
                        strTotalData = null;
                    } else if (3 == mcurStep) {
                        mcurStep = 4;
                        ProgramTreeBranch parentBranch = mana.getCurParent();
                        // mOpPosition indexes the current folder's children as they were when the
                        // menu opened, so the folder must not change before this reply.
                        ProgramTreeBranch treeBranch = parentBranch.mSun.get(mOpPosition);
                        strSendData = "program rm " + treeBranch.mProgramID;
                    } else if (20 == mcurStep) {
                        mcurStep = 21;
                        ProgramTreeBranch parentBranch = mana.getCurParent();
                        ProgramTreeBranch treeBranch = parentBranch.mSun.get(mOpPosition);
                        // Rename command layout: the numeric id, a tab, then the new name exactly
                        // as typed.
                        strSendData = String.format("program ren %d\t%s", treeBranch.mProgramID, mNewProgramName);
                    }

                    mShortConnectingThread.enableContinue();
                } else {
                    hideMainProgress();
                    Resources re = getResources();
                    UIUtil.showToast(re.getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
                    stopThread();
                }
            }
            break;
            // A listing arrives in chunks. Each chunk is appended to strTotalData, complete lines
            // are cut off and parsed, and any unfinished tail waits for the next chunk. An empty
            // chunk ends the exchange.
            case 2: {
                hideMainProgress();
                if (strTotalData == null) {
                    strTotalData = data;
                } else {
                    strTotalData += data;
                }
                if (TextUtils.isEmpty(data)) {
                    stopThread();
                    return;
                } else {
                    String str = "\n";
                    while (true) {
                        int nPos = strTotalData.indexOf(str);
                        if (-1 == nPos) {
                            break;
                        }
                        // The cut line keeps its newline, which dealOneData relies on to drop the
                        // final character.
                        String strLine = strTotalData.substring(0, nPos + 1);
                        strTotalData = strTotalData.substring(nPos + 1);
                        int result = dealOneData(strLine);
                        // 1 means the end line was reached, so the filled folder is shown. -1
                        // means a malformed line and stops loading, keeping the entries added so
                        // far.
                        if (1 == result) {
                            stopThread();
                            hideMainProgress();
                            ProgramDataMana mana = ProgramDataMana.getInstance();
                            ProgramTreeBranch parentBranch = mana.getCurParent();
                            mProgramAdapter.setCurBranch(parentBranch);
                            mProgramAdapter.notifyDataSetChanged();
                            return;
                        }
                        else if (-1 == result) {
                            stopThread();
                            hideMainProgress();
                            return;
                        }
                    }

                    // All complete lines are consumed without reaching the end line. The thread is
                    // told to keep reading without sending the command again.
                    mShortConnectingThread.enableOnlyReceiv();
                    mShortConnectingThread.enableContinue();
                }
            }
            break;
            // Reply to "program rm". The connection is closed whatever the outcome. Only a "000"
            // status removes the entry locally, through delSubByIndex at the stored index, before
            // redrawing.
            case 4: {
                boolean bSucLogon = false;
                if (!TextUtils.isEmpty(data)) {
                    int nBegin = 0;
                    int nEnd = data.indexOf(" ");
                    if (-1 != nEnd) {
                        String strSub = data.substring(nBegin, nEnd);
                        if (0 == strSub.compareTo("000")) {
                            bSucLogon = true;
                        }
                    }
                }

                stopThread();
                hideMainProgress();
                Resources re = getResources();
                if (bSucLogon) {
                    UIUtil.showToast(re.getString(R.string.delete_success_str), Toast.LENGTH_SHORT);

                    ProgramDataMana mana = ProgramDataMana.getInstance();
                    mana.delSubByIndex(mOpPosition);
                    mProgramAdapter.notifyDataSetChanged();
                } else {
                    UIUtil.showToast(re.getString(R.string.delete_fail_str), Toast.LENGTH_SHORT);
                }
            }
            break;
            // Reply to "program ren", handled like removal. On success the local entry at
            // mOpPosition takes mNewProgramName.
            case 21: {
                boolean bSucLogon = false;
                if (!TextUtils.isEmpty(data)) {
                    int nBegin = 0;
                    int nEnd = data.indexOf(" ");
                    if (-1 != nEnd) {
                        String strSub = data.substring(nBegin, nEnd);
                        if (0 == strSub.compareTo("000")) {
                            bSucLogon = true;
                        }
                    }
                }

                stopThread();
                hideMainProgress();
                Resources re = getResources();
                if (bSucLogon) {
                    UIUtil.showToast(re.getString(R.string.edit_success_str), Toast.LENGTH_SHORT);

                    ProgramDataMana mana = ProgramDataMana.getInstance();
                    mana.renSubByIndex(mOpPosition, mNewProgramName);
                    mProgramAdapter.notifyDataSetChanged();
                } else {
                    UIUtil.showToast(re.getString(R.string.edit_fail_str), Toast.LENGTH_SHORT);
                }
            }
            break;
        }
    }

    /**
     * Parses one listing line of the form "000 id\tflags\tduration\towner\tname\n". Returns -1 for
     * another status or a missing tab, 1 for an empty body, and 0 after appending a child to the
     * current folder.
     */
    int dealOneData(String streamdata) {
        int result = -1;

        // The line must be at least three characters long, or substring throws.
        String str = streamdata.substring(0, 3);
        if (0 == str.compareTo("000")) {
            result = 0;
        }
        if (0 == result) {
            // Skips the status and its following space, and drops the trailing newline. "000 \n"
            // trims to empty, which marks the end of the list.
            str = streamdata.substring(4, streamdata.length() - 1);
            str = str.trim();
            if (TextUtils.isEmpty(str)) {
                return 1;
            }

            int nPos = str.indexOf("\t");
            if (-1 == nPos) {
                return -1;
            }
            String strProgramID = str.substring(0, nPos);
            str = str.substring(nPos + 1);

            nPos = str.indexOf("\t");
            if (-1 == nPos) {
                return -1;
            }
            String dirorP = str.substring(0, nPos);
            str = str.substring(nPos + 1);

            nPos = str.indexOf("\t");
            if (-1 == nPos) {
                return -1;
            }
            String timelen = str.substring(0, nPos);
            str = str.substring(nPos + 1);

            nPos = str.indexOf("\t");
            if (-1 == nPos) {
                return -1;
            }
            String strOwner = str.substring(0, nPos);
            str = str.substring(nPos + 1);
            str = str.trim();

            ProgramDataMana mana = ProgramDataMana.getInstance();
            ProgramTreeBranch nCurProgramTreeBranch = mana.getCurParent();
            ProgramTreeBranch nbranch = new ProgramTreeBranch();

            // Flags are tested by letter. "du" gives a public folder and "" a private program.
            // Example: "000 12\tdu\t30\tadmin\tClip\n" gives id 12, a public folder, duration 30,
            // owner admin, name Clip.
            if (-1 != dirorP.indexOf("d")) {
                nbranch.bDir = true;
            } else {
                nbranch.bDir = false;
            }

            if (-1 != dirorP.indexOf("u"))
                nbranch.bPublic = true;
            else
                nbranch.bPublic = false;
            nbranch.mParent = nCurProgramTreeBranch;
            nbranch.mParentID = nCurProgramTreeBranch.mProgramID;
            nbranch.mstrProgramName = str;
            nbranch.strOwner = strOwner;
            // A non-numeric id or duration makes Integer.parseInt throw NumberFormatException.
            nbranch.mProgramID = Integer.parseInt(strProgramID);
            nbranch.nduraion = Integer.parseInt(timelen);

            if (nCurProgramTreeBranch.mSun == null) {
                nCurProgramTreeBranch.mSun = new ArrayList<ProgramTreeBranch>();
            }

            nCurProgramTreeBranch.mSun.add(nbranch);
        }

        return result;
    }

    /**
     * Safe to call repeatedly, because the field is cleared after the first stop.
     */
    void stopThread() {
        if (mShortConnectingThread != null) {
            mShortConnectingThread.stopThread();
            mShortConnectingThread = null;
        }
    }

    /**
     * Called from the popup with the item's index. It shows a confirmation naming the item and
     * gives the dialog the index, which returns in deleteItem.
     */
    @Override
    public void deleteProgram(int curpos) {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch nCurBranch = mana.getCurParent();
        ProgramTreeBranch nbranch = nCurBranch.mSun.get(curpos);

        String strName = nbranch.mstrProgramName;
        String strcontext = String.format("你确定要删除\"%s\"吗？", strName);

        ConfirmDlg dlg = new ConfirmDlg(getActivity(), this);
        dlg.setInfo(strcontext, curpos);
        dlg.show();
    }

    /**
     * Called after confirmation. It stores the index for the "program rm" command and starts the
     * step 3 logon.
     */
    @Override
    public void deleteItem(int position) {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch nCurBranch = mana.getCurParent();
        ProgramTreeBranch nbranch = nCurBranch.mSun.get(position);

        mOpPosition = position;
        mcurStep = 3;
        Logon(R.string.del_program_str);
    }

    /**
     * Creates inside the folder at this index, so the result is handled by the type 0 branch of
     * onActivityResult. That branch reads the target index from POSITION_NEWPROGRAM_KEY.
     */
    @Override
    public void newProgram(int position) {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch nCurBranch = mana.getCurParent();
        ProgramTreeBranch nbranch = nCurBranch.mSun.get(position);
        if (null == nbranch)
            return;
        Intent intent = new Intent(getActivity(), NewProgram.class);
        intent.putExtra("DIRPOS_NEWPROGRAM_KEY", position);
        intent.putExtra("ENTERNTYPE_NEWPROGRAM_KEY", 0);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the rename dialog prefilled with the current name and index. The confirmed name comes
     * back through renProgram.
     */
    @Override
    public void editProgram(int position) {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch nCurBranch = mana.getCurParent();
        ProgramTreeBranch nbranch = nCurBranch.mSun.get(position);

        RenProgramDlg renProgramDlg = new RenProgramDlg(getActivity(), R.style.myDialogTheme, this);
        renProgramDlg.setEditInfo(nbranch.mstrProgramName, position);
        renProgramDlg.show();
    }

    /**
     * Stores the index and new name, which are read only after logon succeeds, then starts the
     * step 20 logon.
     */
    @Override
    public void renProgram(int position, String strName) {
        mOpPosition = position;
        mNewProgramName = strName;
        mcurStep = 20;
        Logon(R.string.edit_program_str);
    }

    /**
     * Operation target shared by the delete and rename flows. It is -1 until a menu action sets
     * it.
     */
    int mOpPosition = -1;
    String mNewProgramName;

    /**
     * Public entry point for the title refresh button.
     */
    public void refreshProgramForfunmen() {
        refresh();
    }

    /**
     * Creates inside the folder on screen: type 1 with no index. Nothing happens when there is no
     * current folder.
     */
    public void newProgramForfunmen() {
        ProgramDataMana mana = ProgramDataMana.getInstance();
        ProgramTreeBranch rootnbranch = mana.getCurParent();
        if (rootnbranch == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), NewProgram.class);
        intent.putExtra("DIRPOS_NEWPROGRAM_KEY", -1);
        intent.putExtra("ENTERNTYPE_NEWPROGRAM_KEY", 1);
        startActivityForResult(intent, 0);
    }
}
