/*
 * Drives the terminal page of the main screen under Robolectric against the test server that
 * AppTestBase provides. Each test logs on, opens the page and waits for its rows. It then follows
 * an action through to the command the server logged and to the row, stored term or server volume
 * it changed. The helpers start screens from the intents the page asked for, hand their results
 * back, read rows and dialogs, and act as a second client on the server socket. Work runs on
 * connection threads, so checks poll with waitFor instead of asserting at once. The fields main,
 * page and list are shared by the helpers, and NewTermActivity.mDataBaseInfo is cleared after each
 * test.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.data.DataBaseInfo;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.TermDataMana;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.fragment.TerminalStatusFragment;
import com.brarotro.util.UIUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terminals: the terminal page from the main screen, details, add, edit, delete, volume, relays, picking. */
@RunWith(RobolectricTestRunner.class)
public class TerminalsTest extends AppTestBase {
	/**
	 * Set by openTerminalPage, except in aListCutShortEndsWithTheProgressHidden, which sets main
	 * and page itself; the helpers read them.
	 */
	MainActivityCT main;
	TerminalStatusFragment page;
	ListView list;

	@After
	public void dropTerms() {
		// This field is static, so without the reset relay data one test's form loaded would still
		// be there in the next test.
		NewTermActivity.mDataBaseInfo = null;
	}

	/** The main screen as after a logon, then the terminal page's menu entry; waits for the rows. */
	void openTerminalPage(String user, int level) {
		// The user name doubles as the password; level 0 is the administrator in these tests and
		// 20 a plain user.
		logonAs(user, user, level);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		String tag = main.getString(R.string.tag_terminalstatus_str);
		// Passes the menu entry view found by its tag, as a tap on that entry would.
		main.showFragment(main.getWindow().getDecorView().findViewWithTag(tag));
		waitFor("the page", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		page = (TerminalStatusFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		list = (ListView) page.getView().findViewById(R.id.list_terminalstatus_id);
		// The server starts with three terms (Room 101, Room 102, Hall), so a count of 3 means the
		// first fetch has filled the adapter.
		waitFor("the term list", () -> list.getCount() == 3);
	}

	View row(int i) {
		// Child views exist only after the list lays out, so this waits for at least i+1 children;
		// a child index matches the item index while all rows are on screen.
		waitFor("row " + i, () -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	String rowText(int i) {
		View v = row(i);
		return ((TextView) v.findViewById(R.id.termname_id)).getText() + " / "
				+ ((TextView) v.findViewById(R.id.termworkstatus_id)).getText();
	}

	/** Another client of the server changes something; the page shows it after a refresh. */
	void otherClient(String command) throws Exception {
		// A separate connection to the loopback port of the test server, so the page's rows stay
		// stale until it fetches again.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			// Logs on, then sends the command; each write waits for one read of up to 512 reply
			// bytes, so the server handles them in order.
			for (String c : new String[] {"logon 0\tadmin\tadmin", command}) {
				s.getOutputStream().write(c.getBytes("GBK"));
				s.getInputStream().read(new byte[512]);
			}
		}
	}

	/** Opens the pop-up of a row as a long press does. */
	View popUp(int i) {
		// Calls the long-press listener directly with the row view, position i and id i, skipping
		// touch handling.
		list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, i);
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		return pw.getContentView();
	}

	/** The request the page (or a screen) started, the screen it names, set up. */
	<T extends Activity> T started(Activity from, Class<T> cls) {
		// The shadow hands out each started-for-result intent once, so calling this again reads
		// the next request, not the same one.
		Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), req.getComponent().getClassName());
		// Builds the named screen with that exact intent, so extras such as ENTERNTYPE_TERM_KEY
		// reach it.
		return Robolectric.buildActivity(cls, req).setup().get();
	}

	/** Waits for the screen to close and hands its result back to the one that started it. */
	void returnResult(Activity from, Activity screen) {
		// The screen may finish only after a reply arrives on another thread, so this polls until
		// isFinishing is true.
		waitFor(screen.getClass().getSimpleName() + " to close", screen::isFinishing);
		// Delivers the screen's result code and data to the starter's onActivityResult, using the
		// screen's own intent to match the request.
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Keeps the last logged command with the prefix, or null if there is none; after an add then
	 * an edit, lastCommand("syscfg") is the edit.
	 */
	String lastCommand(String prefix) {
		String found = null;
		for (String c : server.getCommands())
			if (c.startsWith(prefix))
				found = c;
		return found;
	}

	String infoLines() {
		// The detail actions show this dialog; dismissing it lets the next call pick up a fresh
		// one.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String text = ((TextView) d.findViewById(R.id.oneterminfo_txtview_id)).getText().toString();
		d.dismiss();
		return text;
	}

	@Test
	public void pageListsTermsAndRefreshes() throws Exception {
		openTerminalPage("teacher", 20);
		// Row 0 is term 1 and row 2 is term 3, with the volumes the server starts with.
		assertEquals("Room 101 / Status: Idle | IP: 127.0.0.11 | Volume: 40", rowText(0));
		assertEquals("Hall / Status: Idle | IP: 127.0.0.13 | Volume: 30", rowText(2));

		// Hall (term 3) goes from 30 to 20 through another connection; the page shows it only
		// after its refresh button is pressed.
		otherClient("term setvol 3=20");
		page.getView().findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the refreshed row", () -> rowText(2).endsWith("Volume: 20"));
		// A refresh replaces the rows rather than appending, so the count stays 3.
		assertEquals(3, list.getCount());

		// the page's view made again: each term once
		main.getSupportFragmentManager().beginTransaction().detach(page).commit();
		// Runs the detach now so the view is destroyed before the attach builds it again.
		main.getSupportFragmentManager().executePendingTransactions();
		main.getSupportFragmentManager().beginTransaction().attach(page).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// A null fetch thread means the fetch after the re-attach is done; the shared TermDataMana
		// must then hold three terms, not six.
		waitFor("the list again", () -> ReflectionHelpers.getField(page, "mShortConnectingThread") == null);
		assertEquals(3, TermDataMana.getInstance().size());
		// left while a fetch runs: its connection ends with the view
		page.getView().findViewById(R.id.title_right_bt_id).performClick();
		main.getSupportFragmentManager().beginTransaction().detach(page).commit();
		// The detach must clear the fetch thread at once, which the next line checks without
		// waiting.
		main.getSupportFragmentManager().executePendingTransactions();
		assertNull(ReflectionHelpers.getField(page, "mShortConnectingThread"));
	}

	@Test
	public void aListCutShortEndsWithTheProgressHidden() throws Exception {
		logonAs("admin", "admin", 0);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		// The page fetches from the port LogonInfo holds, so switching it before the page opens
		// sends the list request to the server that cuts off.
		LogonInfo.getInstance().setServerPort(cutShortServer(false, "000 0\n")); // the connection ends after the logon's reply
		String tag = main.getString(R.string.tag_terminalstatus_str);
		main.showFragment(main.getWindow().getDecorView().findViewWithTag(tag));
		waitFor("the page", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		page = (TerminalStatusFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		// Whether the fetch ends early or not, the thread field returns to null, and then the main
		// screen's progress must be hidden.
		waitFor("the fetch's end", () -> ReflectionHelpers.getField(page, "mShortConnectingThread") == null);
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void detailsFromLookButtonAndPopUp() {
		openTerminalPage("admin", 0);
		// The look button on row 0 shows the detail dialog for Room 101.
		row(0).findViewById(R.id.lookterminfo_id).performClick();
		String admin = infoLines();
		assertTrue(admin, admin.contains("Room 101") && admin.contains("127.0.0.11"));
		// Lines are split on CRLF: 11 for the administrator, against 8 for level 20 below.
		assertEquals(11, admin.split("\r\n").length);

		popUp(2).findViewById(R.id.lookinfo_term_id).performClick();
		assertTrue(infoLines().contains("Hall"));

		// The level is changed while the page stays open, so the dialog must read it at each tap.
		LogonInfo.getInstance().setUserLevel(20);
		row(0).findViewById(R.id.lookterminfo_id).performClick();
		assertEquals("other users see no extra fields", 8, infoLines().split("\r\n").length);
	}

	@Test
	public void administratorAddsTerminal() throws Exception {
		DataBaseInfo relays = new DataBaseInfo(); // a relay address kept as the relay screen keeps it
		relays.add("Relay A", "10.0.0.9");
		// Written to the file the relay screen uses, so the form's relay spinner lists Relay A and
		// its address goes out as fwdAddr.
		UIUtil.object2File(relays, new FileOutputStream(new File(app.getFilesDir(), "replaydata.bin")));
		openTerminalPage("admin", 0);
		// The second title button opens the form in add mode, which the type extra 0 marks.
		page.getView().findViewById(R.id.title_right2_bt_id).performClick();
		NewTermActivity form = started(main, NewTermActivity.class);
		assertEquals(0, form.getIntent().getIntExtra("ENTERNTYPE_TERM_KEY", -1));
		type(form, R.id.name_term_id, "R&D Lab");
		type(form, R.id.addr_term_id, "127.0.0.14");
		type(form, R.id.volsize_ed_id, "33");
		type(form, R.id.number_ed_id, "8001");
		type(form, R.id.callcenter_ed_id, "9000");
		type(form, R.id.defaultlogin_ed_id, "1234");
		// The platform's own selection (Robolectric's stand-in reports no item view to the listener).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) form.findViewById(R.id.ver_term_spinner)).setSelection(2);
		((Spinner) form.findViewById(R.id.defaultcpri_spinner)).setSelection(4);
		// Runs the posted selection callbacks while the property is set; clearing it afterwards
		// keeps later tests on the default behaviour.
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// The first title button commits; the form sends the command on its own connection and
		// finishes with a result.
		form.findViewById(R.id.title_right_bt_id).performClick();
		returnResult(main, form);
		// After finishing, the form's progress must be hidden and its connection thread field
		// cleared.
		assertFalse(UIUtil.isShowProgress(form));
		assertNull("connection closed", form.mShortConnectingThread);

		// The name is URL-encoded (& becomes %26) while its space stays; version position 2 is
		// sent as 2, but defaultcpri position 4 is sent as 5.
		assertEquals("syscfg term add name=R%26D Lab&number=8001&address=127.0.0.14&playVol=33&fwdAddr=10.0.0.9"
				+ "&version=2&callcenter=9000&defaultcpri=5&defaultlogin=1234", lastCommand("syscfg"));
		// The result makes the page fetch again; the new term comes last, as row 3 with ID 4,
		// offline.
		waitFor("the new row", () -> list.getCount() == 4);
		assertEquals("R&D Lab / Status: Offline | IP: 127.0.0.14 | Volume: 33", rowText(3));
		assertEquals(4, TermDataMana.getInstance().getByIndex(3).mID);
		assertEquals(33, server.getTermVolume(4));
	}

	@Test
	public void administratorEditsTerminalFromRowTap() {
		openTerminalPage("admin", 0);
		// A plain tap on a row opens the same form for editing, filled from that term.
		list.performItemClick(row(1), 1, 1);
		NewTermActivity form = started(main, NewTermActivity.class);
		assertEquals("Room 102", ((EditText) form.findViewById(R.id.name_term_id)).getText().toString());
		type(form, R.id.name_term_id, "Room 202");
		type(form, R.id.volsize_ed_id, "12");
		form.findViewById(R.id.title_right_bt_id).performClick();
		returnResult(main, form);

		// Only the start is checked: the update names the term by tid, and number is sent empty
		// because the filled form has none for term 2.
		assertTrue(lastCommand("syscfg"), lastCommand("syscfg").startsWith(
				"syscfg term update tid=2&name=Room 202&number=&address=127.0.0.12&playVol=12&"));
		waitFor("the edited row", () -> rowText(1).startsWith("Room 202"));
		assertEquals("Room 202 / Status: Idle | IP: 127.0.0.12 | Volume: 12", rowText(1));
		assertEquals(12, server.getTermVolume(2));
	}

	@Test
	public void administratorDeletesTerminalFromPopUp() {
		openTerminalPage("admin", 0);
		// Delete in the pop-up asks first; only OK in the confirm dialog sends the command.
		popUp(0).findViewById(R.id.delete_term_id).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ok_bt).performClick();
		waitFor("the row to go", () -> list.getCount() == 2);
		// The delete goes by term ID (tid=1 for Room 101), and the former row 1 moves up to row 0.
		assertEquals("syscfg term del tid=1", lastCommand("syscfg"));
		assertTrue(rowText(0).startsWith("Room 102"));
		assertEquals(-1, server.getTermVolume(1));
	}

	@Test
	public void otherUserSetsVolumeOfOneThenAll() {
		openTerminalPage("teacher", 20);
		View menu = popUp(1);
		// A plain user's pop-up hides delete but still offers the volume entry.
		assertEquals(View.GONE, menu.findViewById(R.id.delete_term_id).getVisibility());
		menu.findViewById(R.id.adjustvol_term_id).performClick();
		SetTermInfoActivity vol = started(main, SetTermInfoActivity.class);
		type(vol, R.id.volsize_terminfo_id, "25");
		vol.findViewById(R.id.title_right_bt_id).performClick();
		returnResult(main, vol);
		// One term is addressed as ID=volume.
		assertEquals("term setvol 2=25", lastCommand("term setvol"));
		waitFor("the row's volume", () -> rowText(1).endsWith("Volume: 25"));
		assertEquals(25, server.getTermVolume(2));
		// Term 1 keeps 40, so only the chosen term changed.
		assertEquals(40, server.getTermVolume(1));

		list.performItemClick(row(0), 0, 0);
		vol = started(main, SetTermInfoActivity.class);
		((CheckBox) vol.findViewById(R.id.effectuate_allterm_terminfo_id)).setChecked(true);
		type(vol, R.id.volsize_terminfo_id, "10");
		vol.findViewById(R.id.title_right_bt_id).performClick();
		returnResult(main, vol);
		// With the all-terms box ticked, the target is all instead of an ID, and every row follows
		// after the page refreshes.
		assertEquals("term setvol all=10", lastCommand("term setvol"));
		waitFor("every row's volume", () -> rowText(1).endsWith("Volume: 10"));
		assertTrue(rowText(0).endsWith("Volume: 10") && rowText(2).endsWith("Volume: 10"));
		assertEquals(10, server.getTermVolume(3));
	}

	@Test
	public void volumeFieldEditedWhilePendingOrTermGoneOnServer() throws Exception {
		openTerminalPage("teacher", 20);
		list.performItemClick(row(1), 1, 1);
		SetTermInfoActivity vol = started(main, SetTermInfoActivity.class);
		View commit = vol.findViewById(R.id.title_right_bt_id);
		// Cleared so the wait below sees only a toast from this commit.
		ShadowToast.reset();
		type(vol, R.id.volsize_terminfo_id, "25");
		commit.performClick();
		type(vol, R.id.volsize_terminfo_id, ""); // cleared before the logon reply
		waitFor("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		// The field is read after the logon reply, so the emptied text is refused with the input
		// message and no setvol is sent.
		assertEquals(vol.getString(R.string.input_normal_str), ShadowToast.getTextOfLatestToast());
		assertNull(lastCommand("term setvol"));
		assertFalse(UIUtil.isShowProgress(vol));

		type(vol, R.id.volsize_terminfo_id, "25");
		commit.performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper()); // one task at a time, to stop before the setvol reply
		// Runs main-looper tasks one at a time until mcurStep reaches 1, sleeping 5 ms between
		// checks for at most 10 seconds, so the setvol reply is still unhandled when the field
		// changes.
		for (long end = System.currentTimeMillis() + 10000; vol.mcurStep != 1 && System.currentTimeMillis() < end; Thread.sleep(5))
			while (!looper.isIdle() && vol.mcurStep != 1)
				looper.runOneTask();
		type(vol, R.id.volsize_terminfo_id, "30"); // changed before the setvol reply
		// Once the reply finishes the screen, the page takes over; the 30 typed after sending must
		// not reach TermDataMana.
		returnResult(main, vol);
		assertEquals("term setvol 2=25", lastCommand("term setvol"));
		assertEquals("the sent volume is kept", 25, TermDataMana.getInstance().getByIndex(1).mVol);

		list.performItemClick(row(0), 0, 0);
		SetTermInfoActivity gone = started(main, SetTermInfoActivity.class);
		// A second client deletes term 1 after the screen opened, so this commit must fail on the
		// server.
		otherClient("syscfg term del tid=1");
		ShadowToast.reset();
		type(gone, R.id.volsize_terminfo_id, "20");
		gone.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		// On failure the screen shows the commit-failed message, hides progress, drops its
		// connection and stays open.
		assertEquals(gone.getString(R.string.commit_fail_str), ShadowToast.getTextOfLatestToast());
		assertFalse(UIUtil.isShowProgress(gone));
		assertNull("connection closed", gone.mShortConnectingThread);
		assertFalse(gone.isFinishing());
	}

	@Test
	public void relayAddressesAddEditDeleteAndKept() {
		openTerminalPage("admin", 0);
		page.getView().findViewById(R.id.title_right2_bt_id).performClick();
		NewTermActivity form = started(main, NewTermActivity.class);
		// The relay button starts ReplayManagerActivity for a result; the controller is kept so
		// the rest of its lifecycle can be run later.
		form.findViewById(R.id.add_addr_relay_bt).performClick();
		ActivityController<ReplayManagerActivity> rc = Robolectric.buildActivity(ReplayManagerActivity.class,
				shadowOf(form).getNextStartedActivityForResult().intent).setup();
		ReplayManagerActivity relays = rc.get();
		ListView rl = (ListView) relays.findViewById(R.id.list_id);
		for (String[] r : new String[][] {{"North", "10.0.0.1"}, {"South", "10.0.0.2"}}) {
			// Each title-button tap opens a dialog that relayDialog fills and confirms.
			relays.findViewById(R.id.title_right_bt_id).performClick();
			relayDialog(r[0], r[1]);
		}
		waitFor("two relays", () -> rl.getChildCount() == 2);
		// Tapping row 0 reopens its dialog for editing, moving North to 10.0.0.3.
		rl.performItemClick(rl.getChildAt(0), 0, 0);
		relayDialog("North", "10.0.0.3");
		// Row 1's delete asks for confirmation, and OK removes South.
		rl.getChildAt(1).findViewById(R.id.delete_id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		relays.findViewById(R.id.goback_imagev).performClick();
		// Runs pause, stop and destroy before the result is handed back, so the form sees what the
		// closed screen left.
		rc.pause().stop().destroy();
		returnResult(form, relays);
		// Spinner items read as name (address); only the edited North is left.
		assertEquals(Arrays.asList("North (10.0.0.3)"), relayItems(form));

		// A form that closes drops the relays it holds; the next one reads them back from the file.
		Robolectric.buildActivity(NewTermActivity.class, form.getIntent()).setup().destroy();
		assertEquals("kept in replaydata.bin", Arrays.asList("North (10.0.0.3)"),
				relayItems(Robolectric.buildActivity(NewTermActivity.class, form.getIntent()).setup().get()));
	}

	/**
	 * Fills the latest dialog's name and address and confirms; OK must close the dialog.
	 */
	void relayDialog(String name, String addr) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name_id)).setText(name);
		((EditText) d.findViewById(R.id.addr_id)).setText(addr);
		d.findViewById(R.id.ok_bt).performClick();
		assertFalse(d.isShowing());
	}

	/**
	 * Collects the relay spinner's adapter items in order.
	 */
	ArrayList<Object> relayItems(NewTermActivity form) {
		Spinner sp = (Spinner) form.findViewById(R.id.addr_relay_spinner);
		ArrayList<Object> items = new ArrayList<>();
		for (int i = 0; i < sp.getAdapter().getCount(); i++)
			items.add(sp.getAdapter().getItem(i));
		return items;
	}

	@Test
	public void pickTerminalsTicksSelectAllConfirmAndBack() {
		openTerminalPage("teacher", 20);
		Intent in = new Intent(main, SeltermActivity.class);
		// Term 1 comes preselected through SELTERM_KEY.
		in.putIntegerArrayListExtra("SELTERM_KEY", new ArrayList<>(Arrays.asList(1)));
		SeltermActivity pick = Robolectric.buildActivity(SeltermActivity.class, in).setup().get();
		ListView pl = (ListView) pick.findViewById(R.id.list_seltermactivity_id);
		waitFor("three rows", () -> pl.getChildCount() == 3);
		// Row 0 is term 1, so its box starts ticked.
		assertTrue(tick(pl, 0).isChecked());
		tick(pl, 2).performClick();
		CheckBox all = (CheckBox) pick.findViewById(R.id.sel_all_checkbox_id);
		// Select-all ticks every row; unticking one afterwards clears select-all again.
		all.performClick();
		waitFor("every row ticked", () -> tick(pl, 1).isChecked());
		tick(pl, 1).performClick();
		assertFalse(all.isChecked());
		pick.findViewById(R.id.confirm_seltermactivity_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// Ticked term IDs come back in row order: 1 from the start and 3 ticked by hand, while 2
		// was unticked after select-all.
		assertEquals(Arrays.asList(1, 3), shadowOf(pick).getResultIntent().getIntegerArrayListExtra("SELTERM_KEY"));

		pick = Robolectric.buildActivity(SeltermActivity.class, in).setup().get();
		// Back finishes the screen without setting result data.
		pick.findViewById(R.id.goback_seltermactivity_id).performClick();
		assertTrue(pick.isFinishing());
		assertNull(shadowOf(pick).getResultIntent());
	}

	/**
	 * The tick box of child row i.
	 */
	CheckBox tick(ListView l, int i) {
		return (CheckBox) l.getChildAt(i).findViewById(R.id.selterm_check_id);
	}

	@Test
	public void newTermFormRefusesEmptyNameBadAddressAndVolumeOutOfRange() {
		openTerminalPage("admin", 0);
		page.getView().findViewById(R.id.title_right2_bt_id).performClick();
		NewTermActivity form = started(main, NewTermActivity.class);
		View ok = form.findViewById(R.id.title_right_bt_id);
		type(form, R.id.addr_term_id, "127.0.0.14");
		// The name is checked before the address, so with only an address filled the name message
		// shows.
		ok.performClick();
		assertEquals(form.getString(R.string.name_isnull_str), ShadowToast.getTextOfLatestToast());
		type(form, R.id.name_term_id, "Lab");
		// 256 is outside an IPv4 octet's 0 to 255 range, so the format message shows.
		type(form, R.id.addr_term_id, "127.0.0.256");
		ok.performClick();
		assertEquals(form.getString(R.string.ip_format_err_str), ShadowToast.getTextOfLatestToast());

		EditText vol = (EditText) form.findViewById(R.id.volsize_ed_id);
		vol.setText("5");
		// Appending 9 to 5 would give 59, which is refused: the text stays 5 and the toast ends in
		// 56, the highest value allowed.
		vol.append("9");
		assertEquals("5", vol.getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("56"));
		vol.setText("56");
		// At 56 the plus button leaves the value unchanged, as the minus button does at 0, so the
		// range is 0 to 56.
		form.findViewById(R.id.add_vol_bt).performClick();
		assertEquals("56", vol.getText().toString());
		vol.setText("0");
		form.findViewById(R.id.dec_vol_bt).performClick();
		assertEquals("0", vol.getText().toString());
		// After every refusal no syscfg command was sent and the form is still open.
		assertNull(lastCommand("syscfg"));
		assertFalse(form.isFinishing());
	}
}
