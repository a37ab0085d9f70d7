/*
 * Shows one row per terminal held by the TermDataMana singleton: its name, a status text from
 * getTermInfo, and a button that opens a TermInfoDlg for that terminal. The row count and the row
 * contents are read from the singleton on each call, so the list follows whatever the singleton
 * holds when it is redrawn.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.dialog.TermInfoDlg;
import com.brarotro.ipaircontrol.R;

public class TermStatusAdapter extends BaseAdapter{

    TermDataMana mTermDataMana;
    Context context;

    public TermStatusAdapter(Context _context) {
        context = _context;
        mTermDataMana = TermDataMana.getInstance();
    }

    @Override
    public int getCount() {
        return mTermDataMana.size();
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
        if(null == convertView)
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_termstatus,null);

        Term term = mTermDataMana.getByIndex(position);
        ((TextView)convertView.findViewById(R.id.termname_id)).setText(term.mName);
        TextView tv = ((TextView)convertView.findViewById(R.id.termworkstatus_id));
        tv.setText(mTermDataMana.getTermInfo(position,context));
        // A status of -1 turns the status text dark red; any other value sets it back to black,
        // which a recycled red row needs.
        if(-1 == term.mStatus){
            tv.setTextColor(context.getResources().getColor(R.color.red_dark));
        }
        else {
            tv.setTextColor(context.getResources().getColor(R.color.black_color));
        }
        View lookview = convertView.findViewById(R.id.lookterminfo_id);
        // The position travels in the tag so that the one shared listener can tell which terminal
        // was clicked.
        lookview.setTag(position);
        convertView.setTag(position);
        lookview.setOnClickListener(onClickListener);

        return convertView;
    }
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer posobj = (Integer)v.getTag();
            // Any failure while looking up the term or showing the dialog is printed and the click
            // is dropped; a null term opens nothing.
            try{
                Term term = mTermDataMana.getByIndex(posobj);
                if(term != null){
                    TermInfoDlg dlg = new TermInfoDlg(context,R.style.myDialogTheme);
                    dlg.setTermData(term);
                    dlg.show();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };
}
