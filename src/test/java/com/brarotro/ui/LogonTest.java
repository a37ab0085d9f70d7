/*
 * Drives the logon activity under Robolectric and checks what each action leaves behind: the toast
 * shown, the commands the shared server object recorded, the saved server address and the
 * remembered-account file. Tests start the activity through start() or an ActivityController, then
 * type into its fields and click its buttons. toastAfterLogon is the common path for a logon
 * attempt: it clears old toasts, fills both fields, clicks and waits for a new toast. The last
 * test writes the account file before the activity is built, so the activity loads it, and reads
 * the file back after destroy.
 */
package com.brarotro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.data.DataBaseInfo;
import com.brarotro.data.User;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logon screen: logon, the server address, the remembered accounts. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest extends AppTestBase {

	/**
	 * Set by start() or by the last test; type and toastAfterLogon use it, so one of those must
	 * run first.
	 */
	private LogAcitivityCT logon;

	private LogAcitivityCT start() {
		// setup() runs create, start, resume and visible, so the views can be found and clicked at
		// once.
		logon = Robolectric.buildActivity(LogAcitivityCT.class).setup().get();
		return logon;
	}

	private void type(int id, String text) {
		((EditText) logon.findViewById(id)).setText(text);
	}

	private String toastAfterLogon(String user, String password) {
		// Clearing first makes the wait below stop only on a toast raised by this attempt, not one
		// left from an earlier call.
		ShadowToast.reset();
		type(R.id.username_et_id, user);
		type(R.id.password_et_id, password);
		logon.findViewById(R.id.logon_id).performClick();
		// The logon answer arrives later, so the toast is waited for rather than read straight
		// after the click.
		waitFor("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void logonReachesServerAndStopsAtRegistrationCheck() {
		start();
		assertEquals(logon.getString(R.string.noregisterfail_str), toastAfterLogon("teacher", "teacher"));
		// A correct password yields two commands, the tab-separated logon line and then the client
		// type, before the registration check stops the logon.
		assertEquals(List.of("logon 0\tteacher\tteacher", "clienttype 1"), server.getCommands());
		assertFalse(logon.isFinishing());
		assertNull(shadowOf(logon).getNextStartedActivity());
		assertFalse(UIUtil.isShowProgress(logon));
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused() {
		start();
		assertEquals(logon.getString(R.string.validatefail_str), toastAfterLogon("admin", "nimda"));
		assertEquals(List.of("logon 0\tadmin\tnimda"), server.getCommands());
		assertFalse(UIUtil.isShowProgress(logon));
		// An empty user name or password is refused before anything is sent, which the count of
		// one command below confirms.
		assertEquals(logon.getString(R.string.userinfoinputerr_str), toastAfterLogon("admin", ""));
		assertEquals(logon.getString(R.string.userinfoinputerr_str), toastAfterLogon("", "admin"));
		assertEquals(1, server.getCommands().size());
	}

	@Test
	public void serverAddressIsCheckedAndSaved() {
		start();
		type(R.id.etServerSite, "10.1.2.3");
		logon.findViewById(R.id.btnOk).performClick();
		// A valid dotted address is saved in the app's private preferences under this key.
		assertEquals("10.1.2.3", app.getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE)
				.getString("SERVERIP_IConstant", null));
		ShadowToast.reset();
		// The last group is 300, above the 0 to 255 range of an IPv4 part, so the address is
		// refused and the earlier value stays.
		type(R.id.etServerSite, "10.1.2.300");
		logon.findViewById(R.id.btnOk).performClick();
		assertEquals(logon.getString(R.string.serveriperr_str), ShadowToast.getTextOfLatestToast());
		assertEquals("10.1.2.3", app.getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE)
				.getString("SERVERIP_IConstant", null));
	}

	@Test
	public void rememberedAccountsArePickedRemovedAndKept() throws Exception {
		// as two earlier logons left them
		DataBaseInfo seed = new DataBaseInfo();
		seed.addUser(user("admin", "admin", 0));
		// Level 20 is the one the list below labels with the normal_user string.
		seed.addUser(user("teacher", "teacher", 20));
		File data = new File(UIUtil.getAppDir(app), "replaydata.bin");
		// Written before the activity is built, so its setup reads these two accounts.
		UIUtil.object2File(seed, new FileOutputStream(data));

		ActivityController<LogAcitivityCT> controller = Robolectric.buildActivity(LogAcitivityCT.class).setup();
		logon = controller.get();
		ViewGroup list = logon.findViewById(R.id.llHistoryUser);
		View more = logon.findViewById(R.id.ivAccountMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getChildCount());
		assertEquals("teacher(" + logon.getString(R.string.normal_user) + ")",
				((TextView) list.getChildAt(1).findViewById(R.id.tvHistoryUser)).getText().toString());

		// Picking an entry fills both fields from it and closes the list.
		list.getChildAt(1).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("teacher", ((EditText) logon.findViewById(R.id.username_et_id)).getText().toString());
		assertEquals("teacher", ((EditText) logon.findViewById(R.id.password_et_id)).getText().toString());

		more.performClick();
		// Clearing row 0 removes admin; the list is reopened to see the rebuilt rows.
		list.getChildAt(0).findViewById(R.id.ivHistoryClear).performClick();
		more.performClick();
		assertEquals(1, list.getChildCount());
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvHistoryUser)).getText().toString()
				.startsWith("teacher("));

		// The accounts are written back on the way down, so the file now holds only teacher with
		// its level.
		controller.pause().stop().destroy();
		List<User> kept = ((DataBaseInfo) UIUtil.file2Object(new FileInputStream(data))).getUserList();
		assertEquals(1, kept.size());
		assertEquals("teacher", kept.get(0).strUserName);
		assertEquals(20, kept.get(0).mUserType);
	}

	private static User user(String name, String password, int level) {
		User u = new User();
		u.strUserName = name;
		u.strUserPassword = password;
		u.mUserType = level;
		return u;
	}
}
