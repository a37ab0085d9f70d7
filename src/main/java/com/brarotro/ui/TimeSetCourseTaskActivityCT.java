/*
 * Edits the time settings of a course task and hands them back to the screen that opened it. The
 * fields hold the working copy of the six values and are changed in three ways: the date and time
 * pickers set the start or end text, TimeDialog sets the duration, and
 * SelTypeTimeSetCourseTaskActivityCT replaces type, job data and mask. After every change showTime
 * runs. It brings mask bit 4 into line with the duration before anything is shown, so the mask
 * that confirm sends always matches the duration.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;
import com.cn.lanvovia.TimeDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time settings of a course task: start and end (yyyy-MM-dd HH:mm:ss), duration in seconds, and
 * the schedule type, job data and mask from SelTypeTimeSetCourseTaskActivityCT. The six values come
 * in and go back under the *_COURSETASK_KEY extras; confirm returns them with RESULT_OK, back
 * returns nothing.
 */
public class TimeSetCourseTaskActivityCT extends Activity {
	/**
	 * Defaults for missing extras: UIUtil.getTimeAttr reads type 4 as a one-off run, and mask 0
	 * has no duration bit.
	 */
	int mType = 4;
	int mMask = 0;
	int mDuration = 0;
	int mJobdata = 0;
	/**
	 * Both hold yyyy-MM-dd HH:mm:ss text; the end may stay null or empty and is then sent back
	 * that way.
	 */
	String strStartTime = null;
	String strEndTime = null;

	TextView startTime_TxtView;
	TextView endTime_TxtView;
	TextView duration_TxtView;
	TextView timeAttr_TxtView;

	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_timesetcoursetask);

		Intent it = getIntent();
		if (it != null) {
			mType = it.getIntExtra("TYPE_COURSETASK_KEY", 4);
			mMask = it.getIntExtra("MASK_COURSETASK_KEY", 0);
			mDuration = it.getIntExtra("DURATION_COURSETASK_KEY", 0);
			strStartTime = it.getStringExtra("STARTTIME_COURSETASK_KEY");
			strEndTime = it.getStringExtra("ENDTIME_COURSETASK_KEY");
			mJobdata = it.getIntExtra("JOBDATA_COURSETASK_KEY", 0);
		}
		// Only the start gets a default, the current time, so the pickers and the description
		// always have a start; the end is left empty.
		if (TextUtils.isEmpty(strStartTime)) {
			strStartTime = UIUtil.getCurTime2();
		}

		findViewById(R.id.goback_timesetcoursetask_id).setOnClickListener(onClickListener);
		findViewById(R.id.confirm_timesetcoursetask_id).setOnClickListener(onClickListener);
		findViewById(R.id.seltype_timesetcoursetask_id).setOnClickListener(onClickListener);

		startTime_TxtView = (TextView) findViewById(R.id.starttime_timesetcoursetask_id);
		endTime_TxtView = (TextView) findViewById(R.id.endtime_timesetcoursetask_id);
		duration_TxtView = (TextView) findViewById(R.id.duration_timesetcoursetask_id);
		timeAttr_TxtView = (TextView) findViewById(R.id.timeattr_timesetcoursetask_id);

		startTime_TxtView.setOnClickListener(onClickListener);
		endTime_TxtView.setOnClickListener(onClickListener);
		duration_TxtView.setOnClickListener(onClickListener);

		showTime();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goback_timesetcoursetask_id:
				finish();
				break;
			case R.id.confirm_timesetcoursetask_id:
				confirm();
				break;
			case R.id.starttime_timesetcoursetask_id:
				pickTime(true);
				break;
			case R.id.endtime_timesetcoursetask_id:
				pickTime(false);
				break;
			case R.id.duration_timesetcoursetask_id:
				pickDuration();
				break;
			case R.id.seltype_timesetcoursetask_id: {
				Intent intent = new Intent(TimeSetCourseTaskActivityCT.this,
						SelTypeTimeSetCourseTaskActivityCT.class);
				intent.putExtra("TYPE_COURSETASK_KEY", mType);
				intent.putExtra("JOBDATA_COURSETASK_KEY", mJobdata);
				intent.putExtra("MASK_COURSETASK_KEY", mMask);
				// Request code 0 is the one onActivityResult checks; start, end and duration are
				// not sent and not changed by that screen.
				startActivityForResult(intent, 0);
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (0 == requestCode && RESULT_OK == resultCode && data != null) {
			// Each current value is the fallback, so an extra missing from the result keeps what
			// was set here.
			mType = data.getIntExtra("TYPE_COURSETASK_KEY", mType);
			mJobdata = data.getIntExtra("JOBDATA_COURSETASK_KEY", mJobdata);
			mMask = data.getIntExtra("MASK_COURSETASK_KEY", mMask);
			showTime();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Date picker, then time picker; the seconds are set to 00.
	 */
	void pickTime(final boolean bStart) {
		final Calendar calendar = Calendar.getInstance();
		String strTime = bStart ? strStartTime : strEndTime;
		// An empty end opens its pickers at the start time rather than at the current time.
		if (TextUtils.isEmpty(strTime) && !bStart) {
			strTime = strStartTime;
		}
		try {
			// The same pattern and Locale.US as UIUtil.getCurTime2, so a default start parses
			// back; a null or malformed text throws, is caught, and leaves the calendar at now.
			Date date = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(strTime);
			calendar.setTime(date);
		} catch (Exception e) {
			// 无法解析时从当前时间开始
		}

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based like Calendar's, so they pass straight through.
				calendar.set(year, month, day);
				new TimePickerDialog(TimeSetCourseTaskActivityCT.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hour);
								calendar.set(Calendar.MINUTE, minute);
								// Seconds are forced to 0, so a pick of 08:30 is stored as
								// 08:30:00 whatever the old seconds were.
								calendar.set(Calendar.SECOND, 0);
								String strNew = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(calendar.getTime());
								if (bStart) {
									strStartTime = strNew;
								} else {
									strEndTime = strNew;
								}
								showTime();
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	void pickDuration() {
		// The dialog opens on the current duration split up: 3723 seconds gives 1, 2 and 3.
		new TimeDialog(this, new TimeDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(Dialog dialog, int hourOfDay, int minute, int second) {
				// Back to seconds: 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
				mDuration = hourOfDay * 3600 + minute * 60 + second;
				showTime();
			}
		}, mDuration / 3600, mDuration % 3600 / 60, mDuration % 60).show();
	}

	/**
	 * Like NewCourseTaskActivityCT.setTimeAttri: mask bit 2 (value 4) follows whether a duration is
	 * set.
	 */
	void showTime() {
		if (mDuration > 0) {
			mMask = mMask | 4;
		} else {
			// The constant clears only the bit of value 4: mask 0x14 becomes 0x10, other bits are
			// kept.
			mMask = (mMask & 0XFFFFFFFB);
		}

		startTime_TxtView.setText(strStartTime);
		endTime_TxtView.setText(strEndTime);
		// 3723 seconds shows as 01:02:03; the hours are not limited to 24.
		duration_TxtView.setText(String.format("%02d:%02d:%02d", mDuration / 3600,
				mDuration % 3600 / 60, mDuration % 60));
		timeAttr_TxtView.setText(UIUtil.getTimeAttr(strStartTime, strEndTime, mType, mMask,
				mJobdata, mDuration));
	}

	void confirm() {
		// setResult does not start the named activity; the caller only reads the extras.
		Intent intent = new Intent(this, NewCourseTaskActivityCT.class);
		intent.putExtra("TYPE_COURSETASK_KEY", mType);
		// The mask already agrees with the duration, because showTime has run after every change.
		intent.putExtra("MASK_COURSETASK_KEY", mMask);
		intent.putExtra("DURATION_COURSETASK_KEY", mDuration);
		intent.putExtra("STARTTIME_COURSETASK_KEY", strStartTime);
		intent.putExtra("ENDTIME_COURSETASK_KEY", strEndTime);
		intent.putExtra("JOBDATA_COURSETASK_KEY", mJobdata);
		setResult(RESULT_OK, intent);
		finish();
	}
}
