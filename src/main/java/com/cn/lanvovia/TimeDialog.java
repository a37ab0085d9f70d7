/*
 * Lets the user pick hours, minutes and seconds through three text fields and plus/minus buttons,
 * then returns the result to an OnTimeSetListener. The constructor only stores the starting
 * values; onCreate inflates the layout, wires every button to one shared click listener and fills
 * the fields, so the fields exist only after the dialog has been created. Text watchers limit what
 * can be typed into each field, and the buttons step values with wrap-around, carrying into the
 * next larger unit. Any field left empty becomes "00" when it loses focus, and OK parses the
 * fields and reports them before dismissing.
 */
package com.cn.lanvovia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brarotro.ipaircontrol.R;

@SuppressLint("DefaultLocale")
public class TimeDialog extends Dialog {
	EditText hour_Et, minite_Et, second_Et;
	/**
	 * These are the starting values; a value outside its range is still stored but leaves its
	 * field's text unchanged.
	 */
	int mhourOfDay = 0, mMinite = 0, mSecond = 0;

	public interface OnTimeSetListener {
		void onTimeSet(Dialog dialog, int hourOfDay, int minute, int second);
	}

	OnTimeSetListener mOnTimeSetListener;

	public TimeDialog(Context context, OnTimeSetListener listener, int hourOfDay,
			int minite, int second) {
		super(context);
		mOnTimeSetListener = listener;
		mhourOfDay = hourOfDay;
		mMinite = minite;
		mSecond = second;
	}

	/**
	 * Call this only after onCreate, because the EditText fields are assigned there. Values out of
	 * range (hour 0 to 23, minute and second 0 to 59) are stored but not displayed.
	 */
	public void updateTime(int hourOfDay, int minute, int second) {
		mhourOfDay = hourOfDay;
		mMinite = minute;
		mSecond = second;

		if (0 <= mhourOfDay && mhourOfDay <= 23) {
			hour_Et.setText(String.format("%02d", mhourOfDay));
		}
		if (0 <= mMinite && mMinite <= 59) {
			minite_Et.setText(String.format("%02d", mMinite));
		}
		if (0 <= mSecond && mSecond <= 59) {
			second_Et.setText(String.format("%02d", mSecond));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_timedialog);
		setTitle("设置时间");

		findViewById(R.id.hour_add).setOnClickListener(mOnClickListener);
		findViewById(R.id.hour_dec).setOnClickListener(mOnClickListener);
		findViewById(R.id.minute_add).setOnClickListener(mOnClickListener);
		findViewById(R.id.minute_dec).setOnClickListener(mOnClickListener);
		findViewById(R.id.second_add).setOnClickListener(mOnClickListener);
		findViewById(R.id.second_dec).setOnClickListener(mOnClickListener);
		findViewById(R.id.ok_bt).setOnClickListener(mOnClickListener);
		findViewById(R.id.cancel_bt).setOnClickListener(mOnClickListener);

		hour_Et = (EditText) findViewById(R.id.hour_et);
		minite_Et = (EditText) findViewById(R.id.minute_et);
		second_Et = (EditText) findViewById(R.id.second_et);

		if (0 <= mhourOfDay && mhourOfDay <= 23) {
			hour_Et.setText(String.format("%02d", mhourOfDay));
		}
		if (0 <= mMinite && mMinite <= 59) {
			minite_Et.setText(String.format("%02d", mMinite));
		}
		if (0 <= mSecond && mSecond <= 59) {
			second_Et.setText(String.format("%02d", mSecond));
		}

		hour_Et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// When the text exceeds 23, the newly typed digit is dropped. Typing 5 after 2
				// gives "25" with start 1, so n is 0 and "2" is kept; typing 5 before 2 gives "52"
				// with start 0, so n is 1 and "2" is kept again. The setText call fires this
				// watcher once more, now with the single remaining digit.
				String etString = null;
				if (s.length() > 0) {
					etString = s.toString();
				}
				if (!TextUtils.isEmpty(etString)) {
					if (Integer.parseInt(etString) > 23) {
						int n = 1 == start ? 0 : 1;
						String str = etString.substring(n, n + 1);
						hour_Et.setText(str);
						hour_Et.setSelection(start);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		minite_Et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String etString = null;
				if (s.length() > 0) {
					etString = s.toString();
				}
				if (!TextUtils.isEmpty(etString)) {
					// This follows the same rule as the hour field with a ceiling of 59: typing 7
					// after 6 gives "67" with start 1, so "6" is kept.
					if (Integer.parseInt(etString) > 59) {
						int n = 1 == start ? 0 : 1;
						String str = etString.substring(n, n + 1);
						minite_Et.setText(str);
						minite_Et.setSelection(start);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		second_Et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String etString = null;
				if (s.length() > 0) {
					etString = s.toString();
				}
				if (!TextUtils.isEmpty(etString)) {
					if (Integer.parseInt(etString) > 59) {
						int n = 1 == start ? 0 : 1;
						String str = etString.substring(n, n + 1);
						second_Et.setText(str);
						second_Et.setSelection(start);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		hour_Et.setOnFocusChangeListener(mOnFocusChangeListener);
		minite_Et.setOnFocusChangeListener(mOnFocusChangeListener);
		second_Et.setOnFocusChangeListener(mOnFocusChangeListener);

		// Clearing focus on dismiss makes the focus listener replace any empty field with "00".
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearEtFocus();
			}
		});

	}

	/**
	 * One listener is shared by all three fields and acts only on focus loss, so a field may be
	 * empty while it is being edited and is filled with "00" once the user leaves it.
	 */
	View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText et = (EditText) v;
			if (!hasFocus) {
				if (TextUtils.isEmpty(et.getEditableText().toString())) {
					et.setText("00");
				}
			}
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hour_add:
				opHour(true);
				break;
			case R.id.hour_dec:
				opHour(false);
				break;
			case R.id.minute_add:
				opMinite(true);
				break;
			case R.id.minute_dec:
				opMinite(false);
				break;
			case R.id.second_add:
				opSecond(true);
				break;
			case R.id.second_dec:
				opSecond(false);
				break;
			case R.id.ok_bt:
				ok();
				break;
			case R.id.cancel_bt:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Empty fields count as 0, and the listener receives whatever numbers the fields hold. The
	 * dialog is dismissed whether or not a listener was set.
	 */
	void ok() {
		if (mOnTimeSetListener != null) {
			String time = hour_Et.getEditableText().toString();
			int h = 0;
			if (!TextUtils.isEmpty(time)) {
				h = Integer.parseInt(time);
			}
			time = minite_Et.getEditableText().toString();
			int m = 0;
			if (!TextUtils.isEmpty(time)) {
				m = Integer.parseInt(time);
			}
			time = second_Et.getEditableText().toString();
			int s = 0;
			if (!TextUtils.isEmpty(time)) {
				s = Integer.parseInt(time);
			}

			mOnTimeSetListener.onTimeSet(TimeDialog.this, h, m, s);
		}
		dismiss();
	}

	/**
	 * Reads the current hour, treating empty text as 0, and steps it with wrap-around: 23 plus one
	 * becomes 00, and 00 minus one becomes 23. Clearing focus afterwards lets the focus listener
	 * fill any empty field that was being edited.
	 */
	void opHour(boolean add) {
		String hour = hour_Et.getEditableText().toString();
		int h = 0;
		if (!TextUtils.isEmpty(hour)) {
			h = Integer.parseInt(hour);
		}

		if (add) {
			if (h < 23) {
				h++;
			} else {
				h = 0;
			}
		} else {
			if (h > 0) {
				h -= 1;
			} else {
				h = 23;
			}
		}
		hour_Et.setText(String.format("%02d", h));
		clearEtFocus();

	}

	/**
	 * Wraps like opHour but also carries into the hour: 59 plus one gives 00 and advances the
	 * hour, while 00 minus one gives 59 and steps the hour back.
	 */
	void opMinite(boolean add) {
		String time = minite_Et.getEditableText().toString();
		int t = 0;
		if (!TextUtils.isEmpty(time)) {
			t = Integer.parseInt(time);
		}
		if (add) {
			if (t < 59) {
				t++;
			} else {
				t = 0;
				opHour(add);
			}
		} else {
			if (t > 0) {
				t -= 1;
			} else {
				t = 59;
				opHour(add);

			}
		}
		minite_Et.setText(String.format("%02d", t));
		clearEtFocus();
	}

	/**
	 * Carries into opMinite, which may carry again into opHour, so adding a second at 23:59:59
	 * yields 00:00:00.
	 */
	void opSecond(boolean add) {
		String time = second_Et.getEditableText().toString();
		int t = 0;
		if (!TextUtils.isEmpty(time)) {
			t = Integer.parseInt(time);
		}
		if (add) {
			if (t < 59) {
				t++;
			} else {
				t = 0;
				opMinite(add);
			}
		} else {
			if (t > 0) {
				t -= 1;
			} else {
				t = 59;
				opMinite(add);
			}
		}
		second_Et.setText(String.format("%02d", t));
		clearEtFocus();
	}

	/** 清除EditText获取焦点和选中的效果 **/
	void clearEtFocus() {
		hour_Et.clearFocus();
		minite_Et.clearFocus();
		second_Et.clearFocus();
	}

}
