/*
 * Feeds a ListView with one row per OneSoundcardManager from the list given to setData, showing
 * its name, its status text and either a play/pause control or a config control, depending on its
 * status. One shared click listener serves every row. getView stores the row position in each
 * clickable view's tag, and the listener reads it back to find the manager. A config click puts
 * the manager into the GlobalOb singleton before starting SoundcardConfigActivityCT, and a verb
 * click calls doVerb on the manager.
 */
package com.brarotro.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotro.data.OneSoundcardManager;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.SoundcardConfigActivityCT;
import com.brarotro.util.GlobalOb;

import java.util.ArrayList;

public class SoundcardAdapter extends BaseAdapter{

    Context mcontext;

    /**
     * Held by reference, not copied, so changes to the caller's list show up after a data refresh;
     * stays null until setData is called.
     */
    ArrayList<OneSoundcardManager> mSoundcardList;

    public SoundcardAdapter(Context context){
        mcontext = context;
    }

    public void setData(ArrayList<OneSoundcardManager> list){
        mSoundcardList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows before setData has run.
        return (mSoundcardList == null ? 0: mSoundcardList.size());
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
        // Reuses the recycled row when one is given, so the name, status text, tags and listeners
        // below are written again for the new position.
        if(null == convertView)
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.layout_item_soundcard,null);

        OneSoundcardManager osm = mSoundcardList.get(position);
        String name = osm.getSoundcard().name;
        ((TextView)convertView.findViewById(R.id.name_id)).setText(name);
        ((TextView)convertView.findViewById(R.id.status_id)).setText(osm.getStatusInfo());

        View verbview = convertView.findViewById(R.id.verb_id);
        View configview = convertView.findViewById(R.id.rlConfig);
        int status = osm.getStatus();
        // Status 0 shows the config control and hides the play/pause one; statuses 1 and 2 do the
        // opposite and choose the play or the pause icon.
        if(status == 0){
            verbview.setVisibility(View.INVISIBLE);
            configview.setVisibility(View.VISIBLE);
        }
        else if(1 == status){
            verbview.setVisibility(View.VISIBLE);
            configview.setVisibility(View.INVISIBLE);
            ((ImageView)convertView.findViewById(R.id.play_pause_icon)).setBackgroundResource(R.drawable.soundcard_play);
        }
        else if(2 == status){
            verbview.setVisibility(View.VISIBLE);
            configview.setVisibility(View.INVISIBLE);
            ((ImageView)convertView.findViewById(R.id.play_pause_icon)).setBackgroundResource(R.drawable.soundcard_pause);
        }

        // The tag is rewritten on every call because a recycled view may still carry the position
        // of the row it showed before.
        verbview.setTag(position);
        verbview.setOnClickListener(mOnClickListener);

        configview.setTag(position);
        configview.setOnClickListener(mOnClickListener);

        return convertView;
    }
    View.OnClickListener mOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rlConfig:
                    int pos = (int)v.getTag();
                    OneSoundcardManager osm = mSoundcardList.get(pos);
                    Intent intent = new Intent(mcontext, SoundcardConfigActivityCT.class);
                    GlobalOb.getInstance().setSoundcardManager(osm);
                    mcontext.startActivity(intent);
                    break;
                case R.id.verb_id:
                {
                    try{
                        int verbPos = ((Integer) v.getTag()).intValue();
                        OneSoundcardManager soundcardManager = mSoundcardList.get(verbPos);
                        soundcardManager.doVerb();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
