/*
 * Lets the user edit a course task's volume, repeat count and three play-mode options, then hands
 * them back to the calling screen as an activity result. onCreate fills the two text fields and
 * three checkboxes from the incoming extras. The plus and minus buttons rewrite the fields through
 * adjustVol and adjustRepeatNum. The confirm button validates both numbers, packs the checkboxes
 * into one bit-flag int and returns everything under the same three extra keys that onCreate
 * reads.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class ControlOptionCourseTaskActivityCT extends Activity{
    /**
     * Both fields are assigned in onCreate after setContentView; the click handler and both adjust
     * methods read them, so they only work once onCreate has run.
     */
    EditText RepeatNum_EditTxt  ,termVol_EditTxt ;
    
    /**
     * One listener is shared by every clickable view on the screen and dispatches on the view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.rmvol_controloptioncoursetask_bt_id:
                    adjustVol(-1);
                    break;
                    
                case R.id.addvol_controloptioncoursetask_bt_id:
                    adjustVol(1);
                    break;

                    
                case R.id.rm_repeattimes_controloptioncoursetask_bt_id:
                    adjustRepeatNum(-1);
                    break;
                    
                case R.id.add_repeattimes_controloptioncoursetask_bt_id:
                    adjustRepeatNum(1);
                    break;
                    
                // Confirm needs both fields non-empty, a volume in 0..56 and a repeat count in
                // 1..99; any failure shows a toast and keeps the screen open without setting a
                // result.
                case R.id.title_right_bt_id:
                {
                    Resources res = getResources();
                    
                    // This intent is only passed to setResult, so it reaches the caller's result
                    // callback; naming a class here does not start that screen.
                    Intent confirmIntent = new Intent(ControlOptionCourseTaskActivityCT.this , NewCourseTaskActivityCT.class);
                    
                    String strVolTemp = termVol_EditTxt.getEditableText().toString();
                    String strRepeat_EditTxt = RepeatNum_EditTxt.getEditableText().toString();
                    
                    if(!TextUtils.isEmpty(strVolTemp) && !TextUtils.isEmpty(strRepeat_EditTxt))
                    {
                        int intVol = Integer.parseInt(strVolTemp);
                        int intRepeat = Integer.parseInt(strRepeat_EditTxt);
                        
                        if(intVol < 0 || intVol > 56)
                        {
                            UIUtil.showToast(res.getString(R.string.volsize_err_str), Toast.LENGTH_SHORT);
                            return;
                        }
                        
                        if(intRepeat < 1 || intRepeat > 99)
                        {
                            UIUtil.showToast(res.getString(R.string.repeatnum_err_str), Toast.LENGTH_SHORT);
                            return;
                        }
                        
                        // Play mode bit flags are bit 0 for random, bit 8 for pre-open power and
                        // bit 16 for control-power-only, the same layout onCreate decodes. For
                        // example, random plus pre-open gives 1 | 256 = 257 (0x101).
                        int playMode = 0;
                        
                        boolean isRandomPlay = ((CheckBox)findViewById(R.id.random_controloptioncoursetask_id)).isChecked() ;
                        if(isRandomPlay)
                        {
                            playMode |= 1;
                        }
                        
                        boolean isPlayOnlyControlLV = ((CheckBox)findViewById(R.id.onlycontrolpower_controloptioncoursetask_id)).isChecked() ;
                        if(isPlayOnlyControlLV)
                        {
                            playMode |= (1 << 16);
                        }
                        
                        boolean isPreOpenPower = ((CheckBox)findViewById(R.id.preopenpower_controloptioncoursetask_id)).isChecked() ;
                        if(isPreOpenPower)
                        {
                            playMode |= (1 << 8);
                        }
                        
                        
                        confirmIntent.putExtra("REPEATNUM_COURSETASK_KEY" , intRepeat);
                        confirmIntent.putExtra("PLAYVOL_COURSETASK_KEY" , intVol);
                        confirmIntent.putExtra("PLAYMODE_COURSETASK_KEY", playMode);
                        setResult(RESULT_OK , confirmIntent);
                        
                        // setResult must come before finish so that the result is delivered when
                        // this activity closes.
                        finish();
                        
                    }
                    else
                    {
                        UIUtil.showToast(res.getString(R.string.input_normal_str), Toast.LENGTH_SHORT);
                    }
                    
                    break;
                }
                // Back closes without calling setResult, so the caller gets no data and the
                // default RESULT_CANCELED code.
                case R.id.goback_imagev:
                {
                   finish();
                   break;
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_controloptioncoursetask);
        
        TextView title_textView = (TextView)findViewById(R.id.title_txtv_context);
        title_textView.setText(R.string.control_set_str);
        
        View goback_imagev = findViewById(R.id.goback_imagev);
        goback_imagev.setOnClickListener(onClickListener);
        
        View confirm_view = findViewById(R.id.title_right_bt_id) ;
        // The shared title bar's right button is hidden unless shown here, and it is relabelled as
        // confirm just below.
        confirm_view.setVisibility(View.VISIBLE);
        confirm_view.setOnClickListener(onClickListener);
        
        TextView confirm_textView = (TextView)findViewById(R.id.title_right_bt_txtview_id);
        confirm_textView.setText(R.string.confirm_str);
        
        findViewById(R.id.rmvol_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
        findViewById(R.id.addvol_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
        findViewById(R.id.rm_repeattimes_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
        findViewById(R.id.add_repeattimes_controloptioncoursetask_bt_id).setOnClickListener(onClickListener);
        
        termVol_EditTxt = (EditText)findViewById(R.id.vol_controloptioncoursetask_edittxt_id);
        RepeatNum_EditTxt = (EditText)findViewById(R.id.repeattimes_controloptioncoursetask_edittxt_id);
        
        // Missing extras fall back to repeat 0, volume 0 and play mode 0x100. A fresh screen
        // therefore shows repeat 0, which confirm rejects until it is changed, and has only the
        // pre-open power box checked.
        Intent intent = getIntent();
        if(intent != null)
        {
            int intRepeatNum = intent.getIntExtra("REPEATNUM_COURSETASK_KEY", 0);
            int intPlayVol = intent.getIntExtra("PLAYVOL_COURSETASK_KEY" , 0);
            int intPlayMode = intent.getIntExtra("PLAYMODE_COURSETASK_KEY", 0x100);
            
            termVol_EditTxt.setText(intPlayVol + "");
            RepeatNum_EditTxt.setText(intRepeatNum + "");
            
            // Each flag is read by shifting its bit down to position 0. For example, mode 0x10001
            // checks random and control-power-only but not pre-open power.
            boolean isRandomPlay = ((intPlayMode & 1) == 1) ;
            boolean preOpenPowerOnly = (((intPlayMode >> 8) & 1) == 1);
            boolean controlLVOnly = (((intPlayMode >> 16) & 1) == 1);
            
            ((CheckBox)findViewById(R.id.random_controloptioncoursetask_id)).setChecked(isRandomPlay);
            ((CheckBox)findViewById(R.id.onlycontrolpower_controloptioncoursetask_id)).setChecked(controlLVOnly);
            ((CheckBox)findViewById(R.id.preopenpower_controloptioncoursetask_id)).setChecked(preOpenPowerOnly);
        }
    }
    
    /**
     * Steps the volume field by addSum, reading empty text as 0 and clamping to 0..0x38 (56), the
     * same range that confirm enforces. For example, 56 plus 1 stays 56, and 0 minus 1 stays 0.
     */
    void adjustVol(int addSum)
    {
        String strVol = termVol_EditTxt.getEditableText().toString();
        if(TextUtils.isEmpty(strVol))
        {
            strVol = "0";
        }
        
        int intSize = Integer.parseInt(strVol);
        intSize += addSum;
        
        if(intSize < 0)
        {
            intSize = 0;
        }
        
        if(intSize > 0x38)
        {
            intSize = 0x38;
        }
        
        strVol = "" + intSize;
        
        termVol_EditTxt.setText(strVol);
    }
    
    /**
     * Steps the repeat field by addSum, reading empty text as 0 and clamping to 1..99. For
     * example, empty plus 1 gives 1, empty minus 1 gives -1 which is raised to 1, and 99 plus 1
     * stays 99.
     */
    void adjustRepeatNum(int addSum)
    {
        String strRepeat = RepeatNum_EditTxt.getEditableText().toString();
        if(TextUtils.isEmpty(strRepeat))
        {
            strRepeat = "0";
        }
        
        int intSize = Integer.parseInt(strRepeat);
        intSize += addSum;
        
        if(intSize < 1)
        {
            intSize = 1;
        }
        
        if(intSize > 99)
        {
            intSize = 99;
        }
        
        strRepeat = "" + intSize;
        
        RepeatNum_EditTxt.setText(strRepeat);
    }
    
    

}
