/*
 * Shows an about screen whose layout is chosen by the metadata string from UIUtil.getMetaDate. It
 * then fills in the app version name, a technical-support link and, for logon type code 200, a
 * test-version notice. Releasing a touch outside the window plus the system touch slop closes the
 * activity. The link uses a URLSpan subclass that catches failures from opening the URL and shows
 * a toast instead.
 */
package com.cn.lanvovia.ac;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.LogonInfo;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class AboutActivity extends Activity {
	TextView tvTechSupport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater lg = LayoutInflater.from(this);
		View convertView = null;

		String strMetaDate = UIUtil.getMetaDate(this);

		// An unrecognised or null metadata value falls through to the default layout. "ceopa" is
		// not in this chain, so it also gets the default layout and only has its image background
		// swapped below.
		if ("itc".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_itc, null);
		} else if ("3a".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_3a, null);
		} else if ("crx".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_crx, null);
		} else if ("sl".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_sl, null);
		} else if ("ls".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_ls, null);

		} else if ("zx".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_zx, null);

		} else if ("dc".equals(strMetaDate)) {
			convertView = lg.inflate(R.layout.layout_about_activity_dc, null);
			
		} else {
			convertView = lg.inflate(R.layout.layout_about_activity, null);
		}

		if ("ceopa".equals(strMetaDate)) {
			convertView.findViewById(R.id.iv_about).setBackgroundResource(
					R.drawable.ceopa);
		}

		setContentView(convertView);
		// Any failure while reading the package info or setting the version text is only printed,
		// leaving the version view as the layout defines it.
		try {
			TextView versionView = (TextView) convertView
					.findViewById(R.id.verinfo_txtview_id);
			Context ct = getApplicationContext();
			String pkgName = ct.getPackageName();
			PackageInfo pi = ct.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_CONFIGURATIONS);
			String verName = pi.versionName;
			versionView.setText(ct.getResources().getString(
					R.string.about_version)
					+ verName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String tchsupport = this.getResources()
				.getString(R.string.tchsupport1)
				+ getResources().getString(R.string.tchsupport2);
		// The link span covers only the tchsupport2 part: it starts at the length of tchsupport1
		// and runs for the length of tchsupport2. The tchsupport2 text itself serves as the URL.
		int linkStart = this.getResources().getString(R.string.tchsupport1)
				.length();
		int linkLen = this.getResources().getString(R.string.tchsupport2).length();
		SpannableString sp = new SpannableString(tchsupport);
		sp.setSpan(
				new MyURLSpan(this.getResources().getString(
						R.string.tchsupport2)), linkStart, linkStart + linkLen,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tvTechSupport = (TextView) convertView.findViewById(R.id.tvTechSupport);
		tvTechSupport.setText(sp);
		tvTechSupport.setMovementMethod(LinkMovementMethod.getInstance());
		if (200 == LogonInfo.getInstance().getTypeCode()) {
			TextView tvtest = (TextView) convertView
					.findViewById(R.id.system_tip);
			tvtest.setVisibility(View.VISIBLE);
			tvtest.setText(getResources().getString(R.string.version_test));
			tvtest.setTextColor(getResources().getColor(R.color.red_dark));
		}
		// The support text is built and made clickable but then hidden, so it does not show on
		// this screen.
		tvTechSupport.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				&& isOutOfBounds(this, event)) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Event coordinates are relative to the window, so a point counts as outside when it lies more
	 * than the scaled window touch slop beyond any edge of the decor view.
	 */
	private boolean isOutOfBounds(Activity activity, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(activity)
				.getScaledWindowTouchSlop();
		final View decorView = activity.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	private static class MyURLSpan extends URLSpan {
		public MyURLSpan(Parcel src) {
			super(src);
		}

		public MyURLSpan(String url) {
			super(url);
		}

		/**
		 * Opening the link can throw when nothing handles it; the exception is printed and a toast
		 * is shown instead of letting it propagate.
		 */
		@Override
		public void onClick(View widget) {
			try {
				super.onClick(widget);
			} catch (Exception e) {
				e.printStackTrace();
				UIUtil.showToast("请安装浏览器", Toast.LENGTH_SHORT);
			}
		}
	}

}
