/*
 * Lists the replay entries (each a name and an address) held in the shared
 * NewTermActivity.mDataBaseInfo store and lets the user add, edit and delete them through dialogs.
 * The title's right button opens NewReplayAddrDlg in mode 0 for a new entry. Tapping a row opens
 * the same dialog in mode 1, filled with that row's values. The dialogs report back through the
 * newcreate, edit and delete callbacks, and deletion passes through a ConfirmDlg that calls
 * deleteItem. Every change is made on the store first, and then the adapter is given the store's
 * list again. On destroy the whole store is serialized to replaydata.bin in the app directory.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotro.Adapter.ReplayAdapter;
import com.brarotro.data.ReplayData;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.dialog.NewReplayAddrDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Acts as the callback target for both dialogs and for the adapter, so every change the user makes
 * comes back into one of the overridden methods below.
 */
public class ReplayManagerActivity extends Activity implements  NewReplayAddrDlg.IUICallBack, ReplayAdapter.IUICallBack, ConfirmDlg.IUICallBack
{
    ListView mlistView;
    ReplayAdapter mReplayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_replaymanageractivity);
        InitUI();
    }

    void InitUI()
    {
        TextView textView = (TextView)findViewById(R.id.title_txtv_context);
        textView.setText(R.string.replay_config_str);
        View v = findViewById(R.id.title_right_bt_id);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener( mOnClickListener );
        TextView btTextView = (TextView)findViewById(R.id.title_right_bt_txtview_id);
        btTextView.setText(R.string.new_str);
        v = findViewById(R.id.goback_imagev);
        v.setOnClickListener(mOnClickListener);
        mlistView = findViewById(R.id.list_id);
        mReplayAdapter = new ReplayAdapter(this, this);
        mlistView.setAdapter( mReplayAdapter);
        mlistView.setOnItemClickListener( mOnItemClickListener );
        // The adapter shows whatever list the store returns; each later change goes through the
        // store and then fetches this list again.
        mReplayAdapter.setData(NewTermActivity.mDataBaseInfo.getReplayList());
    }


    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            switch(id)
            {
                case R.id.title_right_bt_id:
                    // Mode 0 with no edit info set means a new entry, which the dialog hands back
                    // through newcreate.
                    NewReplayAddrDlg dlg = new NewReplayAddrDlg( ReplayManagerActivity.this, R.style.myDialogTheme, 0, ReplayManagerActivity.this);
                    dlg.show();
                    break;
                case R.id.goback_imagev:
                    finish();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            NewReplayAddrDlg dlg = new NewReplayAddrDlg(ReplayManagerActivity.this, R.style.myDialogTheme, 1, ReplayManagerActivity.this);
            // The clicked position is used directly as the store index, so rows must stay in the
            // same order as getReplayList.
            ReplayData replayData = NewTermActivity.mDataBaseInfo.get(position);
            // The index travels with the dialog so that edit can write the changed values back to
            // the same slot.
            dlg.setEditInfo(replayData.name, replayData.addr, position);
            dlg.show();
        }
    };

    @Override
    public void finish()
    {
        // Every exit through finish, including the title's back image, reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED, new Intent(ReplayManagerActivity.this, NewTermActivity.class));
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            String strAppDir = UIUtil.getAppDir(ReplayManagerActivity.this);
            // The file is rewritten from the in-memory store on each destroy; any failure is only
            // printed, and the store keeps its changes for this run.
            FileOutputStream fileOutputStream = new FileOutputStream(new File(strAppDir + "/replaydata.bin"));
            UIUtil.object2File(NewTermActivity.mDataBaseInfo, fileOutputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void newcreate(String name, String addr)
    {
        NewTermActivity.mDataBaseInfo.add(name, addr);
        mReplayAdapter.setData(NewTermActivity.mDataBaseInfo.getReplayList());
        mReplayAdapter.notifyDataSetChanged();
    }

    @Override
    public void edit(String name, String addr, int idx)
    {
        NewTermActivity.mDataBaseInfo.set(name, addr, idx);
        mReplayAdapter.setData(NewTermActivity.mDataBaseInfo.getReplayList());
        mReplayAdapter.notifyDataSetChanged();
    }

    @Override
    public void delete(int idx)
    {
        // No data is removed here; the index is passed through ConfirmDlg.setInfo and comes back
        // to deleteItem only if the user confirms.
        ReplayData replayData = NewTermActivity.mDataBaseInfo.get(idx);
        String strContent = String.format("你确定要删除\"%s\"吗？", replayData.name);
        ConfirmDlg dlg = new ConfirmDlg(this, this);
        dlg.setInfo(strContent, idx);
        dlg.show();
    }

    @Override
    public void deleteItem(int nIndex)
    {
        // Removing an entry shifts the indices of the later entries, so the adapter is given a
        // fresh list instead of keeping its old positions.
        NewTermActivity.mDataBaseInfo.remove(nIndex);
        mReplayAdapter.setData(NewTermActivity.mDataBaseInfo.getReplayList());
        mReplayAdapter.notifyDataSetChanged();
    }
}
