/*
 * Lets the user build or edit a playback task, made of a task name, a list of programs or audio
 * files, a set of target terminals and a play mode, and returns it to the activity that started
 * it. initUi builds two pages in a ViewPager, one listing programs and one listing terminals.
 * initUiData then fills them from the launching intent when editing. The terminal picker, program
 * picker and audio-file pickers report back through onActivityResult, which merges their results
 * into mSeltermArray and mSelProgramArray. The program list travels in and out through the shared
 * list from GlobalOb.getInstance().getSelProgramArray(), while terminals, play mode, name and
 * position travel as intent extras.
 */
package com.brarotro.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.lanvovia.SelectMusicFileDialog;
import com.brarotro.Adapter.SelectedProgramItemAdapter;
import com.brarotro.Adapter.SelectedtermAdapter;
import com.brarotro.commonlib.Mp3Parse;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.fragment.RealtimeFilePlayFragment;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the delete callback for both list adapters, so their popup menus can remove rows
 * from the lists this activity owns.
 */
public class NewFilePlayTaskActivityCT extends Activity implements SelectedProgramItemAdapter.OpPopWindowMenuCallback
        , SelectedtermAdapter.OpPopWindowMenuCallback {

    // tab1 节目列表
    ListView listView_program;
    // tab2 终端列表
    ListView listView_termlist;

    //主要用来放两个List
    List<View> listViews;
    // 节目和终端的滚动页
    ViewPager mViewPager;

    ImageView ivProgramSetUnderLine;

    ImageView ivTermSetUnderLine;

    /**
     * Tab headers above the pager; onPageSelected swaps their backgrounds so the tab for the
     * visible page shows the selected drawable.
     */
    View btnProgramSet, btnTermSet;

    TextView tvPlayMode;

    /**
     * Acts as both the play-mode toggle button and its icon; setPlayMode changes its background to
     * match mPlayMode.
     */
    ImageView ivRamdomPlay;

    EditText etTadkName;

    SelectedProgramItemAdapter mSelectedProgramItemAdapter = null;

    SelectedtermAdapter mSelectedtermAdapter;

    /**
     * Selected terminals as shown in the terminal list; handed to the terminal picker as the
     * current selection and returned to the caller on confirm.
     */
    ArrayList<TermSubData> mSeltermArray = new ArrayList<TermSubData>();

    /**
     * Working list of programs for this task; the shared GlobalOb list is only used to pass
     * programs in and out of this activity.
     */
    ArrayList<ProgramTreeBranch> mSelProgramArray = new ArrayList<ProgramTreeBranch>();

    Mp3Parse mMp3Parse = null;

    /**
     * Replaced by the launching intent's action in initUiData, then set back on the result intent
     * so the caller can tell a new task from an edit.
     */
    String action = "new";
    /**
     * Index supplied by the caller when editing, returned unchanged under "position"; stays -1 for
     * a new task.
     */
    int mPosition = -1;
    /**
     * 0 = sequence, 1 = loop, 2 = random; setPlayMode maps it to text and icon, and the confirm
     * handler maps it to the two boolean extras.
     */
    int mPlayMode = 0;


    String taskInitName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_newfileplaytask);
        // 初始化UI控件
        initUi();
        // Must run after initUi, because it writes into etTadkName, the title view and both
        // adapters created there.
        initUiData();

        mMp3Parse = new Mp3Parse(null);
    }


    void initUi() {

        //主要用来放两个List
        listViews = new ArrayList<View>();

        // Both pages are inflated up front and kept in listViews; page 0 holds the program list
        // and its buttons, page 1 the terminal list, and MyPagerAdapter only attaches and detaches
        // these same views.
        View programview = View.inflate(this.getApplicationContext(), R.layout.layout_select_program, null);

        listViews.add(programview);

        View termview = View.inflate(this.getApplicationContext(), R.layout.layout_select_term, null);
        listViews.add(termview);


        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mViewPager.setAdapter(new MyPagerAdapter(listViews));
        mViewPager.setCurrentItem(0);


        ivProgramSetUnderLine = (ImageView) findViewById(R.id.ivProgramSetUnderLine);
        ivTermSetUnderLine = (ImageView) findViewById(R.id.ivTermSetUnderLine);

        listViews.get(0).findViewById(R.id.add_program_selprogramitem_id).setOnClickListener(onClickListener);
        listViews.get(0).findViewById(R.id.add_file_selprogramitem_id).setOnClickListener(onClickListener);
        listViews.get(0).findViewById(R.id.clear_selprogramitem_id).setOnClickListener(onClickListener);
        listViews.get(1).findViewById(R.id.add_term_id).setOnClickListener(onClickListener);

        // 返回键
        findViewById(R.id.goback_imagev).setOnClickListener(onClickListener);

        btnTermSet = findViewById(R.id.btnTermSet);
        btnProgramSet = findViewById(R.id.btnProgramSet);

        btnTermSet.setOnClickListener(onClickListener);
        btnProgramSet.setOnClickListener(onClickListener);

        // 初始化播放模式按钮
        ivRamdomPlay = (ImageView) findViewById(R.id.ivRamdomPlay);
        ivRamdomPlay.setOnClickListener(onClickListener);

        tvPlayMode = (TextView) findViewById(R.id.tvPlayMode);

        ((TextView) findViewById(R.id.title_txtv_context)).setText(R.string.new_str);
        View btnright = findViewById(R.id.title_right_bt_id);
        btnright.setVisibility(View.VISIBLE);
        btnright.setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.title_right_bt_txtview_id)).setText(R.string.confirm_str);

        // tab1 节目列表
        listView_program = (ListView) listViews.get(0).findViewById(R.id.list_program_id);
        // tab2 终端列表
        listView_termlist = (ListView) listViews.get(1).findViewById(R.id.list_termlist_id);

        // 设置ListView Adapter
        mSelectedtermAdapter = new SelectedtermAdapter(this, this);
        listView_termlist.setAdapter(mSelectedtermAdapter);

        mSelectedProgramItemAdapter = new SelectedProgramItemAdapter(this, this);
        listView_program.setAdapter(mSelectedProgramItemAdapter);

        // The task-name counter is kept in private preferences and starts at 1 when no value has
        // been stored.
        SharedPreferences sp = getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE);
        UIUtil.taskNameIndex = sp.getInt("taskNameIndex", 1);

        // The counter fills a format string resource; with a stored index of 3 the default name is
        // that string formatted with 3, and it is overwritten below when editing.
        String str = String.format(getResources().getString(R.string.tast), UIUtil.taskNameIndex);

        etTadkName = (EditText) findViewById(R.id.etTadkName);
        etTadkName.setText(str);

        taskInitName = str;
    }

    void initUiData() {
        Intent intent = getIntent();
        if (intent != null) {
            // In edit mode the caller supplies terminals, play flags, name and position as extras,
            // and the programs through the shared GlobalOb list.
            action = intent.getAction();
            if (action != null && action.equals("new")) {
                ((TextView) findViewById(R.id.title_txtv_context)).setText(R.string.new_str);
            } else if (action != null && action.equals("edit")) {
                ((TextView) findViewById(R.id.title_txtv_context)).setText(R.string.edit_str);
                ArrayList<TermSubData> terms = intent.getParcelableArrayListExtra("SELTERM_KEY");
                boolean bCirclePlay = intent.getBooleanExtra("CIRCLEPLAY_KEY", false);
                boolean bRandomPlay = intent.getBooleanExtra("RANDOMPLAY_KEY", false);
                String taskname = intent.getStringExtra("TASKNAME_KEY");

                etTadkName.setText(taskname);

                mPosition = intent.getIntExtra("position", -1);

                ArrayList<ProgramTreeBranch> selProgramArray = GlobalOb.getInstance().getSelProgramArray();

                // Random takes priority over loop when both flags are set, matching the encoding
                // written on confirm, where at most one flag is true.
                if (bRandomPlay) {
                    mPlayMode = 2;
                } else if (bCirclePlay) {
                    mPlayMode = 1;
                } else {
                    mPlayMode = 0;
                }

                setPlayMode();

                mSeltermArray.addAll(terms);
                mSelProgramArray.addAll(selProgramArray);

                mSelectedtermAdapter.setData(mSeltermArray);
                mSelectedProgramItemAdapter.setData(mSelProgramArray);


                // The shared list is cleared once copied, so the program picker later starts from
                // an empty hand-off list.
                selProgramArray.clear();
            }
        }
    }

    /**
     * PAGER
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onPageSelected(int position) {
            // Position 0 is the program page and 1 the terminal page; other positions leave both
            // backgrounds unchanged.
            switch (position) {
                case 0:
                    btnProgramSet.setBackground(getResources().getDrawable(R.drawable.tab_bg_select_zx));
                    btnTermSet.setBackground(getResources().getDrawable(R.drawable.tab_bg_zx));
                    break;
                case 1:
                    btnProgramSet.setBackground(getResources().getDrawable(R.drawable.tab_bg_zx));
                    btnTermSet.setBackground(getResources().getDrawable(R.drawable.tab_bg_select_zx));
                    break;
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnProgramSet:
                    // Switching the page here also fires onPageSelected, which updates the tab
                    // backgrounds.
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.btnTermSet:
                    mViewPager.setCurrentItem(1);
                    break;
                // Opens a chooser dialog with two sources; both start a picker with request code 3
                // and dismiss the dialog, so onActivityResult parses their returned paths the same
                // way.
                case R.id.add_file_selprogramitem_id:
                    LayoutInflater inflater = LayoutInflater.from(NewFilePlayTaskActivityCT.this);
                    View root = inflater.inflate(R.layout.layout_select_music_dialog, null);
                    SelectMusicFileDialog dialog = new SelectMusicFileDialog(NewFilePlayTaskActivityCT.this, root, R.style.myDialogTheme);
                    dialog.show();

                    Button btnMedia = (Button) root.findViewById(R.id.bt_media);

                    Button btnFile = (Button) root.findViewById(R.id.bt_file);

                    btnFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NewFilePlayTaskActivityCT.this, SelFileActivityCT.class);
                            intent.putExtra("FILESELECTTYPE_KEY", 0);
                            startActivityForResult(intent, 3);
                            dialog.dismiss();
                        }
                    });

                    btnMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NewFilePlayTaskActivityCT.this, LocalAudioFileActivity.class);
                            intent.putExtra("FILESELECTTYPE_KEY", 0);
                            startActivityForResult(intent, 3);
                            dialog.dismiss();
                        }
                    });

                    break;
                case R.id.add_program_selprogramitem_id:
                    // Request code 2: the program picker fills the shared GlobalOb list, and
                    // onActivityResult appends it here.
                    Intent intentFileSel = new Intent(NewFilePlayTaskActivityCT.this, SelProgramActivityCT.class);
                    startActivityForResult(intentFileSel, 2);

                    break;
                case R.id.goback_imagev:
                    // Going back discards the terminal selection and empties the shared program
                    // list, so no selection leaks into the next screen that reads it; no result is
                    // set.
                    mSeltermArray.clear();
                    GlobalOb.getInstance().getSelProgramArray().clear();
                    finish();
                    break;
                case R.id.add_term_id: {
                    Intent intent = new Intent(NewFilePlayTaskActivityCT.this, SeltermActivity.class);
                    // The current selection is passed in, but the picker answers with terminal IDs
                    // only, which onActivityResult turns back into TermSubData.
                    intent.putParcelableArrayListExtra("SELTERM_KEY", mSeltermArray);
                    startActivityForResult(intent, 1);
                    break;
                }
                case R.id.ivRamdomPlay:
                    //修改播放模式
                    mPlayMode++;
                    if (mPlayMode > 2) {
                        mPlayMode = 0;
                    }
                    setPlayMode();
                    break;
                case R.id.title_right_bt_id:
                    Resources res = getResources();
                    String cfrm_str;
                    String showname = etTadkName.getEditableText().toString();
                    // Checks run in order: name, then terminals, then programs; only the first
                    // failing check shows a toast, and nothing is returned until all three pass.
                    if (TextUtils.isEmpty(showname)) {
                        // 提示命名一个名字
                        cfrm_str = res.getString(R.string.please_input_name_str);
                        UIUtil.showToast(cfrm_str, Toast.LENGTH_SHORT);
                    } else if (mSeltermArray.size() <= 0) {
                        // 提示选择一个终端
                        cfrm_str = res.getString(R.string.please_select_term_str);
                        UIUtil.showToast(cfrm_str, Toast.LENGTH_SHORT);
                    } else if (mSelProgramArray.size() <= 0) {
                        // 提示选择一个节目
                        cfrm_str = res.getString(R.string.please_select_program_str);
                        UIUtil.showToast(cfrm_str, Toast.LENGTH_SHORT);
                    } else {
                        boolean bCirclePlay = false;
                        boolean bRandomPlay = false;
                        // Carries the task back to the caller as extras; only the extras and
                        // action are set on it here.
                        Intent playerintent = new Intent(NewFilePlayTaskActivityCT.this, RealtimeFilePlayFragment.class);

                        // 选中的目标终端部分
                        playerintent.putParcelableArrayListExtra("SELTERM_KEY", mSeltermArray);

                        // 播放模式部分
                        if(1 == mPlayMode) {
                            bCirclePlay = true;
                            bRandomPlay = false;
                        } else if(2 == mPlayMode) {
                            bCirclePlay = false;
                            bRandomPlay = true;
                        } else {
                            bCirclePlay = false;
                            bRandomPlay = false;
                        }
                        playerintent.putExtra("CIRCLEPLAY_KEY", bCirclePlay);
                        playerintent.putExtra("RANDOMPLAY_KEY", bRandomPlay);
                        playerintent.putExtra("TASKNAME_KEY", showname);
                        // The program list is returned by refilling the shared GlobalOb list,
                        // after clearing it, from mSelProgramArray rather than as an intent extra.
                        ArrayList<ProgramTreeBranch> sourcearray = GlobalOb.getInstance().getSelProgramArray();
                        sourcearray.clear();

                        int nsize = mSelProgramArray.size();
                        for (int i = 0; i < nsize; i++) {
                            sourcearray.add(mSelProgramArray.get(i));
                        }
                        playerintent.putExtra("position", mPosition);
                        playerintent.setAction(action);

                        // finish() only schedules closing, so the counter update below still runs
                        // in this same click.
                        setResult(Activity.RESULT_OK, playerintent);
                        finish();

                        // 和设置名字比较，如果为自动名字，那么将名字 INDEX 递增
                        if(showname.equals(taskInitName)) {
                            UIUtil.taskNameIndex++;

                            SharedPreferences sp = getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("taskNameIndex", UIUtil.taskNameIndex);
                            // 写入数据,通过commit方法,将内容提交到文件中。
                            editor.commit();
                        }
                    }

                    break;
                case R.id.clear_selprogramitem_id:
                    // The adapter is refreshed only when there was something to clear.
                    if(mSelProgramArray.size() > 0) {
                        mSelProgramArray.clear();
                        mSelectedProgramItemAdapter.setData(mSelProgramArray);
                        mSelectedProgramItemAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };

    /**
     * Updates the mode label and toggle icon from mPlayMode; any value other than 1 or 2 is shown
     * as sequence.
     */
    private void setPlayMode() {
        if (2 == mPlayMode) {
            tvPlayMode.setText(R.string.playmode_random);
            ivRamdomPlay.setBackgroundResource(R.drawable.playmode_random);
        } else if (1 == mPlayMode) {
            tvPlayMode.setText(R.string.playmode_loop);
            ivRamdomPlay.setBackgroundResource(R.drawable.playmode_loop);
        } else {
            tvPlayMode.setText(R.string.playmode_sequence);
            ivRamdomPlay.setBackgroundResource(R.drawable.playmode_sequence);

        }

    }

    /**
     * 加载适配器
     */
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Holds the two views built in initUi; pages are never created here, only attached to and
         * detached from the container.
         */
        private List<View> mListView;

        private MyPagerAdapter(List<View> mListViews) {
            this.mListView = mListViews;
        }

        /**
         * Removes the stored view for the position, and instantiateItem adds it back, so each page
         * keeps its list and adapter state between swipes.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView(mListView.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListView.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewGroup) container).addView(mListView.get(position), 0);
            return mListView.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the view it
            // added.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; the pages are rebuilt from the activity's lists instead.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Dispatches on request code: 1 is terminal selection, 2 is program selection, 3 is audio
     * files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 终端选择返回的结果
        if (1 == requestCode && data != null) {

            // The picker returns only terminal IDs; names are looked up again below. A null list
            // keeps the old selection, and getByID returning null for an unknown ID would throw.
            ArrayList<Integer> selTermIDList = data.getIntegerArrayListExtra("SELTERM_KEY");
            if (selTermIDList != null) {
                mSeltermArray.clear();
            }

            // 终端 ID 转成终端数据
            int count = selTermIDList == null ? 0 : selTermIDList.size();
            for (int j = 0; j < count; j++) {
                int termid = selTermIDList.get(j);

                TermSubData termSubData = new TermSubData();
                termSubData.mID = termid;

                termSubData.mName = TermDataMana.getInstance().getByID(termid).mName;
                mSeltermArray.add(termSubData);
            }

            mSelectedtermAdapter.setData(mSeltermArray);
            mSelectedtermAdapter.notifyDataSetChanged();


        }
        // 节目选择返回的结果
        else if (2 == requestCode) {
            // Read even when data is null so the shared list is still cleared at the end of this
            // branch.
            ArrayList<ProgramTreeBranch> arrayProgram = GlobalOb.getInstance().getSelProgramArray();
            if (data != null) {
                // Programs are appended only when the picker sets this flag to 1; any other value
                // or a missing extra drops whatever was in the shared list.
                int addnewprogr = data.getIntExtra("SELPROGRAM_KEY", 0);

                if (1 == addnewprogr) {
                    int ncount = arrayProgram.size();
                    for (int j = 0; j < ncount; ++j) {
                        mSelProgramArray.add(arrayProgram.get(j));
                    }

                    mSelectedProgramItemAdapter.setData(mSelProgramArray);
                    mSelectedProgramItemAdapter.notifyDataSetChanged();

                }
            }

            // Clearing here keeps the shared list empty between uses, so a later picker or confirm
            // does not see stale entries.
            arrayProgram.clear();

        }
        // 这个是添加音频文件操作返回的结果
        else if (3 == requestCode && data != null) {
            // Paths are handled one by one; a path that fails to parse only shows a toast and does
            // not stop the rest.
            ArrayList<String> selPaths = data
                    .getStringArrayListExtra("SELPATH_NEWPROGRAM_KEY");

            int nsize = selPaths.size();
            for (int i = 0; i < nsize; i++) {
                String mediaStr = selPaths.get(i);

                // 返回 0 表示解析成功
                if (0 == mMp3Parse.parseMp3FileInfo(mediaStr)) {
                    int nlength = mMp3Parse.getDuration();
                    ProgramTreeBranch newtree = new ProgramTreeBranch();
                    newtree.bDir = false;
                    newtree.mstrProgramName = mediaStr;
                    // A program ID of -1 with bDir false marks this entry as a plain local file
                    // rather than a program from the program tree; the path doubles as its display
                    // name.
                    newtree.mProgramID = -1;
                    newtree.nduraion = nlength;

                    mSelProgramArray.add(newtree);

                    // The adapter is refreshed after each added file, not once after the loop.
                    mSelectedProgramItemAdapter.setData(mSelProgramArray);
                    mSelectedProgramItemAdapter.notifyDataSetChanged();
                } else {
                    UIUtil.showToast(getResources().getString(R.string.mp3format_err_str), Toast.LENGTH_SHORT);
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void deleteProgram(int position) {
        mSelProgramArray.remove(position);

        mSelectedProgramItemAdapter.setData(mSelProgramArray);
        mSelectedProgramItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void deleteTerm(int position) {
        mSeltermArray.remove(position);

        mSelectedtermAdapter.setData(mSeltermArray);
        mSelectedtermAdapter.notifyDataSetChanged();
    }

}
