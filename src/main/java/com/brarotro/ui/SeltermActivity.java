package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brarotro.Adapter.SelTermAdapter;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Terminal picker. SELTERM_KEY brings in the terminals to tick, either as term IDs (Integer) or as
 * TermSubData; confirm returns the ticked term IDs as an Integer list under the same key with
 * RESULT_OK. Back returns nothing.
 */
public class SeltermActivity extends Activity {
	ListView mListView;
	CheckBox mSelAllCheckBox;
	SelTermAdapter mSelTermAdapter;
	TermDataMana mTermDataMana;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_seltermactivity);

		mTermDataMana = TermDataMana.getInstance();
		// loadTerms reports to this handler, which onDestroy clears again so a closed screen gets
		// no messages.
		mTermDataMana.setContext(this);
		mTermDataMana.setHandler(mHandler);

		// 调用者传入的已选终端(终端ID或TermSubData)
		ArrayList<Integer> selIDs = new ArrayList<Integer>();
		Bundle extras = getIntent().getExtras();
		Object ob = (extras != null) ? extras.get("SELTERM_KEY") : null;
		if (ob instanceof ArrayList) {
			for (Object item : (ArrayList<?>) ob) {
				if (item instanceof Integer) {
					selIDs.add((Integer) item);
				} else if (item instanceof TermSubData) {
					selIDs.add(((TermSubData) item).mID);
				}
			}
		}

		findViewById(R.id.goback_seltermactivity_id).setOnClickListener(onClickListener);
		findViewById(R.id.confirm_seltermactivity_id).setOnClickListener(onClickListener);
		findViewById(R.id.refresh_seltermactivity_id).setOnClickListener(onClickListener);

		mSelAllCheckBox = (CheckBox) findViewById(R.id.sel_all_checkbox_id);
		mListView = (ListView) findViewById(R.id.list_seltermactivity_id);

		mSelTermAdapter = new SelTermAdapter(this);
		// IDs passed in may include terms not in the current list; confirm drops them.
		mSelTermAdapter.SetSelectedTermSet(selIDs);
		// The adapter needs the select-all box before any row is drawn.
		mSelTermAdapter.setSelAllCheckBox(mSelAllCheckBox);
		mListView.setAdapter(mSelTermAdapter);

		// TermDataMana keeps the terms between screens, so they are only loaded when the list is
		// empty.
		if (mTermDataMana.size() > 0) {
			syncSelAll();
		} else {
			mTermDataMana.loadTerms();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so a load still running cannot reach a destroyed
		// activity.
		mTermDataMana.setHandler(null);
		UIUtil.hideProgress(this);
		super.onDestroy();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goback_seltermactivity_id:
				finish();
				break;
			case R.id.confirm_seltermactivity_id:
				confirm();
				break;
			case R.id.refresh_seltermactivity_id:
				// loadTerms appends, so the old list is cleared first.
				mTermDataMana.clear();
				mSelTermAdapter.notifyDataSetChanged();
				mTermDataMana.loadTerms();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the ticked IDs in list order; IDs that are no longer in the term list are left out.
	 */
	void confirm() {
		// The set may hold IDs no longer in the list; walking the list both drops them and keeps
		// list order.
		HashSet<Integer> sets = mSelTermAdapter.getSelTermSet();
		ArrayList<Integer> selIDs = new ArrayList<Integer>();
		int size = mTermDataMana.size();
		for (int i = 0; i < size; i++) {
			Term term = mTermDataMana.getByIndex(i);
			if (term != null && sets.contains(term.mID)) {
				selIDs.add(term.mID);
			}
		}

		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("SELTERM_KEY", selIDs);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Ticks the select-all box only when every listed term is selected.
	 */
	void syncSelAll() {
		HashSet<Integer> sets = mSelTermAdapter.getSelTermSet();
		int size = mTermDataMana.size();
		// An empty list never shows select-all as ticked.
		boolean bAll = size > 0;
		for (int i = 0; i < size; i++) {
			Term term = mTermDataMana.getByIndex(i);
			if (term == null || !sets.contains(term.mID)) {
				bAll = false;
				break;
			}
		}
		// The listener is cleared so that setChecked is not taken as a tap on select-all and does
		// not change the selection; the box is then handed to the adapter again.
		mSelAllCheckBox.setOnCheckedChangeListener(null);
		mSelAllCheckBox.setChecked(bAll);
		mSelAllCheckBox.setText(bAll ? R.string.cancel_sel_all_str : R.string.sel_all_str);
		mSelTermAdapter.setSelAllCheckBox(mSelAllCheckBox);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// While loading, the list is hidden so that rows are not drawn from a list still being
			// filled.
			case TermDataMana.MSG_LOADTERMSING:
				// The list is hidden while terms are being added, and shown again once loading ends.
				mListView.setVisibility(View.GONE);
				UIUtil.showProgress(SeltermActivity.this, R.string.gettermdata_tip_progress_str);
				break;
			case TermDataMana.MSG_FINISH_LAODTERMS:
			case TermDataMana.MSG_FINISH_LAODTERMGROUPS:
			case TermDataMana.MSG_CONNECTSERVER_FAIL:
				// Term list loaded, group list loaded, or a failure (not registered, logon failed,
				// no connection; TermDataMana shows the toast).
				UIUtil.hideProgress(SeltermActivity.this);
				// Rows are redrawn and the select-all box checked against the terms now listed.
				mSelTermAdapter.notifyDataSetChanged();
				mListView.setVisibility(View.VISIBLE);
				syncSelAll();
				break;
			default:
				break;
			}
		}
	};
}
