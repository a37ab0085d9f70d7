/*
 * Robolectric tests for the main screen's course-task page, its new/edit, time, schedule-type and
 * control-option screens, and the service page, run against the test server that AppTestBase
 * provides as server. Each test first sets up server state over its own sockets with serverCmd or
 * addBell, then opens the page with openTaskPage and works it by clicking views, menu items and
 * dialogs. Screens are built one by one from the intents the previous screen started, and their
 * results are passed back by hand. Checks poll with waitFor on the server's recorded commands and
 * stored tasks, and on the page's fields. logonAs always runs before the main screen is built.
 * nextStarted takes started intents in the order they were queued.
 */
package com.brarotro.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermDataMana;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.ControlOptionCourseTaskActivityCT;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.ui.NewCourseTaskActivityCT;
import com.brarotro.ui.SelProgramActivityCT;
import com.brarotro.ui.SelTypeTimeSetCourseTaskActivityCT;
import com.brarotro.ui.SeltermActivity;
import com.brarotro.ui.TimeSetCourseTaskActivityCT;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Course tasks (CTastFragment and its screens) and the server's service (ServiceManagerFragment). */
@RunWith(RobolectricTestRunner.class)
public class CourseTaskAndServiceTest extends AppTestBase {
	/**
	 * A weekly task body in the server's tab-separated KEY=VALUE form. It ends at PROGLIST= so
	 * callers can append a program id. JOBDATA is (1 << 16) + 0x11 = 65553: the 1 in the high 16
	 * bits means every week, and 0x11 in the low bits holds the days, which the first test expects
	 * to be shown as Mon, Fri. TERMLIST=2 is the single terminal that the edit test expects to be
	 * named Room 102.
	 */
	static final String WEEKLY = "TYPE=2\tSTARTTIME=2026-01-05 08:00:00\tENDTIME=2026-12-31 00:00:00\tDURATION=0"
			+ "\tMASK=0\tJOBDATA=" + ((1 << 16) + 0x11) + "\tPLAYMODE=1\tREPEATNUM=3\tPLAYVOL=30\tTERMLIST=2\tPROGLIST=";

	/**
	 * Set by openTaskPage, or directly by the tests that build the main screen themselves.
	 */
	MainActivityCT main;
	/**
	 * Found by its tag string. The tests read its list view, task list and loader-thread field
	 * directly.
	 */
	CTastFragment page;

	@Test
	public void pageListsTasksAndItsButtonsRefreshAndMakeNew() throws Exception {
		int pid = addBell();
		// The first ctask new on a fresh server gets id 1, which the later "set 1" and "rm 1" rely
		// on. STATUS needs its own ctask set because the server accepts STATUS only there and
		// refuses it in ctask new.
		serverCmd("ctask new NAME=Morning Bell\t" + WEEKLY + pid, "ctask set 1\tSTATUS=1");
		openTaskPage(false);
		// The info line joins the status, the play mode with REPEATNUM 3, and the schedule in the
		// same form that UIUtilTest checks for getTimeAttr.
		assertEquals(Arrays.asList("Morning Bell", "播放中 | 随机播放3次 | Every week on Mon, Fri; "
				+ "from 2026-01-05 08:00:00 to 2026-12-31 00:00:00"), row(0));

		serverCmd("ctask new NAME=Evening\t" + WEEKLY + pid);
		// The title's right button refreshes. The task added above can only appear if the page
		// asks the server again.
		page.vSelf.findViewById(R.id.title_right_bt_id).performClick();
		assertEquals(0, page.mlistView.getCount()); // the list view was told that the old rows went
		// The second ctask list is the refresh's. Row 1 is the task added after the first load.
		waitLoaded(2);
		assertEquals("Evening", row(1).get(0));

		serverCmd("ctask rm 1");
		// After task 1 is removed on the server, the refresh from the menu must leave exactly one
		// row, so the menu path also reloads from the server.
		menuItem(R.id.refresh_coursetask_id);
		waitLoaded(3);
		assertEquals(1, page.mlistView.getAdapter().getCount());

		page.vSelf.findViewById(R.id.title_right2_bt_id).performClick();
		// ENTERNTYPE 0 is what both the title button and the menu item pass for a new task.
		assertEquals(0, nextStarted(main, NewCourseTaskActivityCT.class).getIntExtra("ENTERNTYPE_COURSETASK_KEY", -1));
		menuItem(R.id.new_coursetask_id);
		assertEquals(0, nextStarted(main, NewCourseTaskActivityCT.class).getIntExtra("ENTERNTYPE_COURSETASK_KEY", -1));
	}

	@Test
	public void newTaskGetsProgramsTermsScheduleAndOptionsAndTheServersId() throws Exception {
		int pid = addBell();
		// Terms are loaded first so the task screen can show names for the ids that pickTerms
		// hands back.
		openTaskPage(true);
		page.vSelf.findViewById(R.id.title_right2_bt_id).performClick();
		Intent start = nextStarted(main, NewCourseTaskActivityCT.class);
		// A screen built from a captured intent is not linked to the one that started it, so every
		// result below is passed back with receiveResult.
		NewCourseTaskActivityCT nct = Robolectric.buildActivity(NewCourseTaskActivityCT.class, start).setup().get();
		type(nct, R.id.name_coursetask_id, "Assembly");
		pickProgram(nct, pid);
		pickTerms(nct, 1, 3);
		assertEquals(Arrays.asList("Room 101", "Hall"), listTexts(nct, R.id.list_termlist_coursetask_id, R.id.seleted_term_id));

		// the schedule: start picked, a minute more than the program's 90 s, weekly on Monday and Friday
		nct.findViewById(R.id.time_set_coursetask_id).performClick();
		Intent tsIntent = nextStarted(nct, TimeSetCourseTaskActivityCT.class);
		TimeSetCourseTaskActivityCT ts = Robolectric.buildActivity(TimeSetCourseTaskActivityCT.class, tsIntent).setup().get();
		ts.findViewById(R.id.starttime_timesetcoursetask_id).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 8, day 1 becomes the 2026-09-01 asserted below.
		date.updateDate(2026, 8, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date dialog's callback, which opens the time dialog that getLatestDialog
		// returns next.
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ts.findViewById(R.id.duration_timesetcoursetask_id).performClick();
		Dialog duration = ShadowDialog.getLatestDialog();
		// One press adds a minute to the 90 s program length set by pickProgram, giving the
		// DURATION of 150 checked later.
		duration.findViewById(R.id.minute_add).performClick();
		duration.findViewById(R.id.ok_bt).performClick();
		setSchedule(ts, st -> {
			tick(st, R.id.everyweek_seltypetimesetctoursetask_rbt_id);
			tick(st, R.id.monday_seltypetimesetcoursetask_checkbox_id);
			tick(st, R.id.friday_seltypetimesetcoursetask_checkbox_id);
		});
		ts.findViewById(R.id.confirm_timesetcoursetask_id).performClick();
		// The time screen's result intent, read from its shadow after confirm, is what fills the
		// task screen's schedule line.
		shadowOf(nct).receiveResult(tsIntent, Activity.RESULT_OK, shadowOf(ts).getResultIntent());
		assertTrue(text(nct, R.id.time_attri_tv).startsWith("Every week on Mon, Fri; from 2026-09-01 07:45:00"));

		// the control options screen: 4 plays in random order, volume 30
		nct.findViewById(R.id.control_set_coursetask_id).performClick();
		Intent coIntent = nextStarted(nct, ControlOptionCourseTaskActivityCT.class);
		ControlOptionCourseTaskActivityCT co = Robolectric.buildActivity(ControlOptionCourseTaskActivityCT.class, coIntent).setup().get();
		type(co, R.id.repeattimes_controloptioncoursetask_edittxt_id, "4");
		type(co, R.id.vol_controloptioncoursetask_edittxt_id, "30");
		tick(co, R.id.random_controloptioncoursetask_id);
		co.findViewById(R.id.title_right_bt_id).performClick();
		shadowOf(nct).receiveResult(coIntent, Activity.RESULT_OK, shadowOf(co).getResultIntent());
		// Ticked on the task screen itself. Together with the random tick on the options screen,
		// this gives the PLAYMODE 0x101 (257) checked below.
		tick(nct, R.id.cbTermVolSel);

		confirmInto(nct, start);
		// The page learns id 1 only from the server's reply to ctask new, so this waits for that
		// reply rather than for the command.
		waitFor("the new task's id", () -> page.mCourseTaskList.get(0).getCourseTaskData().getID() == 1);
		Map<String, String> task = server.getCourseTask(1);
		assertEquals("Assembly", task.get("NAME"));
		assertEquals("" + pid, task.get("PROGLIST"));
		assertEquals("1,3", task.get("TERMLIST"));
		assertEquals("2026-09-01 07:45:00", task.get("STARTTIME"));
		// TYPE 2 is weekly, JOBDATA is 65553 as in WEEKLY, DURATION is 150 = 90 + 60 s, and MASK
		// is 4, the bit UIUtilTest pairs with a set duration.
		assertEquals(Arrays.asList("2", "" + ((1 << 16) + 0x11), "150", "4"),
				Arrays.asList(task.get("TYPE"), task.get("JOBDATA"), task.get("DURATION"), task.get("MASK")));
		assertEquals(Arrays.asList("4", "30", "" + 0x101),
				Arrays.asList(task.get("REPEATNUM"), task.get("PLAYVOL"), task.get("PLAYMODE")));
		assertEquals("Assembly", row(0).get(0));
	}

	@Test
	public void editFetchesProgramInfoSavesTheChangeAndTheRowStillFollowsTheTask() throws Exception {
		int pid = addBell();
		serverCmd("ctask new NAME=Morning\t" + WEEKLY + pid);
		openTaskPage(true);
		// Clicking row 0 opens the edit screen for the existing task.
		page.mlistView.performItemClick(null, 0, 0);
		Intent back = nextStarted(main, NewCourseTaskActivityCT.class);
		NewCourseTaskActivityCT left = Robolectric.buildActivity(NewCourseTaskActivityCT.class, back).setup().get();
		assertEquals(Arrays.asList("Room 102"), listTexts(left, R.id.list_termlist_coursetask_id, R.id.seleted_term_id));
		// The ctask list reply carries only program ids in PROGLIST, so the edit screen fetches
		// the names. waitFor polls until that reply fills the list.
		waitFor("program info", () -> Arrays.asList("Bell").equals(
				listTexts(left, R.id.list_program_coursetask_id, R.id.seleted_program_id)));
		left.findViewById(R.id.goback_imagev).performClick();
		// Back gives RESULT_CANCELED with no data. The page must still apply later replies for
		// this task after that.
		shadowOf(main).receiveResult(back, Activity.RESULT_CANCELED, null);
		taskMenuItem(R.id.play_coursetask_id); // after Back the row follows the task's replies again
		// getChildAt(0) is the view the list actually shows, unlike row(), which builds a fresh
		// one. This checks that the update reached the on-screen row.
		waitFor("the shown row to say playing", () -> text(page.mlistView.getChildAt(0), R.id.info_coursetask_id).startsWith("播放中"));

		page.mlistView.performItemClick(null, 0, 0);
		Intent start = nextStarted(main, NewCourseTaskActivityCT.class);
		NewCourseTaskActivityCT nct = Robolectric.buildActivity(NewCourseTaskActivityCT.class, start).setup().get();
		type(nct, R.id.name_coursetask_id, "Evening");
		confirmInto(nct, start);
		waitFor("ctask set", () -> "Evening".equals(server.getCourseTask(1).get("NAME")));
		assertEquals("Evening", row(0).get(0));
		assertEquals("30", server.getCourseTask(1).get("PLAYVOL")); // the volume left alone is kept
		// 3 s is the length of addBell's uploaded file as the server reports it, not the 90 s used
		// by pickProgram. This shows the edited task kept the program info fetched from the
		// server.
		assertEquals(3, page.mCourseTaskList.get(0).getCourseTaskData().getProgramArray().get(0).getTotalDuration());

		page.deleteItem(0); // what the delete dialog calls: the reply must reach the page again
		waitFor("ctask rm", () -> server.getCourseTask(1) == null);
		waitFor("the row to go", () -> page.mlistView.getAdapter().getCount() == 0);
	}

	@Test
	public void deleteAsksThenRemovesTheTaskAndItsRow() throws Exception {
		serverCmd("ctask new NAME=Morning\t" + WEEKLY + addBell());
		openTaskPage(false);
		taskMenuItem(R.id.del_coursetask_id);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.name_id)).getText().toString().contains("Morning"));
		// Only the dialog's ok button is pressed. The row goes once the reply to ctask rm arrives.
		confirm.findViewById(R.id.ok_bt).performClick();
		waitFor("the row to go", () -> page.mlistView.getAdapter().getCount() == 0);
		assertNull(server.getCourseTask(1));
	}

	@Test
	public void startAndStopNowSetTheStatusAndFailuresSayWhich() throws Exception {
		serverCmd("ctask new NAME=Morning\t" + WEEKLY + addBell());
		openTaskPage(false);
		taskMenuItem(R.id.play_coursetask_id);
		// Both the row and the server's stored STATUS are checked, so the menu item must send the
		// change and the page must show the reply.
		waitFor("STATUS=1", () -> row(0).get(1).startsWith("播放中"));
		assertEquals("1", server.getCourseTask(1).get("STATUS"));
		taskMenuItem(R.id.stop_coursetask_id);
		waitFor("STATUS=0", () -> row(0).get(1).startsWith("未播放"));
		assertEquals("0", server.getCourseTask(1).get("STATUS"));

		serverCmd("ctask rm 1"); // the server no longer knows the task: both fail
		taskMenuItem(R.id.play_coursetask_id);
		// Start and stop failures use different strings, so the latest toast tells which one
		// failed.
		waitFor("start failure", () -> main.getString(R.string.playcoursetask_fail_str).equals(ShadowToast.getTextOfLatestToast()));
		taskMenuItem(R.id.stop_coursetask_id);
		waitFor("stop failure", () -> main.getString(R.string.stopcoursetask_fail_str).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aLostServerEndsTheWaitsWithTheirMessage() throws Exception {
		serverCmd("ctask new NAME=Morning\t" + WEEKLY + addBell());
		openTaskPage(true);
		// Closing the server ends its listener and its open connections, so every request the app
		// makes after this fails.
		server.close();
		// the edit screen's program info fetch ends, and the info stays unconfirmed
		page.mlistView.performItemClick(null, 0, 0);
		NewCourseTaskActivityCT nct = Robolectric.buildActivity(NewCourseTaskActivityCT.class,
				nextStarted(main, NewCourseTaskActivityCT.class)).setup().get();
		// The hidden progress marks the end of the fetch whether or not it succeeded. The toast
		// and the flag then show that it failed.
		waitFor("the fetch to end", () -> !UIUtil.isShowProgress(nct));
		assertEquals(main.getString(R.string.connectserverfail_str), ShadowToast.getTextOfLatestToast());
		assertFalse(page.mCourseTaskList.get(0).getHaveProgramInfoFlag());
	}

	@Test
	public void aListCutShortOrWithAnEmptyNumberEndsWithTheProgressHidden() throws Exception {
		logonAs("admin", "admin", 0);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		LogonInfo.getInstance().setServerPort(cutShortServer(false, "000 0\n")); // the connection ends after the logon's reply
		showPage(R.string.tag_ctast_str);
		page = (CTastFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tag_ctast_str));
		// A null thread means the list loader finished, even though its read ended early.
		waitFor("the list's end", () -> page.mShortConnectingThread == null);
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
		assertEquals(main.getString(R.string.connectserverfail_str), ShadowToast.getTextOfLatestToast());

		// This reply holds one task whose TYPE is empty, then the closing "000 " line. The test
		// expects that line to add no row and the progress to end hidden.
		LogonInfo.getInstance().setServerPort(cutShortServer(false, "000 0\n", "000 5\tNAME=Bell\tOWNER=admin\tTYPE=\tMASK=0"
				+ "\tDURATION=0\tSTARTTIME=2026-01-05 08:00:00\tENDTIME=2026-12-31 00:00:00\tJOBDATA=0\tCREATETYPE=0"
				+ "\tREPEATNUM=1\tPLAYMODE=1\tPLAYVOL=30\tSTATUS=0\tPROGLIST=\tTERMLIST=\n000 \n"));
		page.vSelf.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the list's end", () -> page.mShortConnectingThread == null);
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
		assertEquals(0, page.mlistView.getAdapter().getCount());
	}

	@Test
	public void scheduleTypesComeBackEncodedAndShown() {
		// Built without an intent, since only the schedule text is read here.
		TimeSetCourseTaskActivityCT ts = Robolectric.buildActivity(TimeSetCourseTaskActivityCT.class).setup().get();
		assertTrue(setSchedule(ts, st -> {
			tick(st, R.id.everyday_seltypetimesetctoursetask_rbt_id);
			type(st, R.id.interval_day_seltypetimesetcoursetask_edittxt_id, "2");
		}).startsWith("Every 2 days; from "));
		// andThen runs janMar's ticks first and then the extra step, so the monthly cases differ
		// only in what they add.
		Consumer<Activity> janMar = st -> {
			tick(st, R.id.everymonth_seltypetimesetctoursetask_rbt_id);
			tick(st, R.id.January_seltypetimesetcoursetask_checkbox_id);
			tick(st, R.id.March_seltypetimesetcoursetask_checkbox_id);
		};
		assertTrue(setSchedule(ts, janMar.andThen(st -> type(st, R.id.day_seltypetimesetcoursetask_edittxt_id, "15")))
				.startsWith("Monthly in Jan, Mar on day 15; from "));
		// by weekday without using the pickers: the first Monday
		Consumer<Activity> byWeekday = janMar.andThen(st -> tick(st, R.id.radiobutton_week_id));
		assertTrue(setSchedule(ts, byWeekday).startsWith("Monthly in Jan, Mar on the first Monday; "));
		assertTrue(setSchedule(ts, byWeekday.andThen(st -> {
			// Each button opens a dialog. Checking a radio button in the latest dialog picks
			// "last", then Wednesday.
			st.findViewById(R.id.selwhich_bt_id).performClick();
			((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.last_rb_id)).setChecked(true);
			st.findViewById(R.id.selweek_bt_id).performClick();
			((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.wednesday_rb_id)).setChecked(true);
		})).startsWith("Monthly in Jan, Mar on the last Wednesday; "));
		assertTrue(setSchedule(ts, st -> tick(st, R.id.oncetask_seltypetimesetctoursetask_rbt_id)).startsWith("Once at "));

		// weekly with no day ticked is refused and the screen stays
		ts.findViewById(R.id.seltype_timesetcoursetask_id).performClick();
		SelTypeTimeSetCourseTaskActivityCT st = Robolectric.buildActivity(SelTypeTimeSetCourseTaskActivityCT.class,
				nextStarted(ts, SelTypeTimeSetCourseTaskActivityCT.class)).setup().get();
		tick(st, R.id.everyweek_seltypetimesetctoursetask_rbt_id);
		// Weekly with no day ticked: confirm must not finish the type screen.
		st.findViewById(R.id.title_right_bt_id).performClick();
		assertFalse(st.isFinishing());
	}

	@Test
	public void mistakesAreRefusedWithTheirMessage() throws Exception {
		int pid = addBell();
		openTaskPage(true);
		page.vSelf.findViewById(R.id.title_right2_bt_id).performClick();
		NewCourseTaskActivityCT nct = Robolectric.buildActivity(NewCourseTaskActivityCT.class,
				nextStarted(main, NewCourseTaskActivityCT.class)).setup().get();
		View confirm = nct.findViewById(R.id.title_right_bt_id);
		// Confirm is pressed after each fix. The toasts show the checks run in the order name,
		// terms, program, repeat count, and each one stops the save.
		confirm.performClick();
		assertEquals(nct.getString(R.string.please_input_coursetaskname_str), ShadowToast.getTextOfLatestToast());
		type(nct, R.id.name_coursetask_id, "Assembly");
		confirm.performClick();
		assertEquals(nct.getString(R.string.please_select_term_str), ShadowToast.getTextOfLatestToast());
		pickTerms(nct, 2);
		confirm.performClick();
		assertEquals(nct.getString(R.string.please_select_program_str), ShadowToast.getTextOfLatestToast());
		pickProgram(nct, pid);
		// A repeat count of 0 is refused, even with the name, term and program all set.
		type(nct, R.id.repeattimes_controloptioncoursetask_edittxt_id, "0");
		confirm.performClick();
		assertEquals(nct.getString(R.string.repeatnum_err_str), ShadowToast.getTextOfLatestToast());
		assertFalse(nct.isFinishing());

		nct.findViewById(R.id.control_set_coursetask_id).performClick();
		ControlOptionCourseTaskActivityCT co = Robolectric.buildActivity(ControlOptionCourseTaskActivityCT.class,
				nextStarted(nct, ControlOptionCourseTaskActivityCT.class)).setup().get();
		// 57 is outside the accepted volume, so the options screen stays open.
		type(co, R.id.vol_controloptioncoursetask_edittxt_id, "57");
		co.findViewById(R.id.title_right_bt_id).performClick();
		assertEquals(co.getString(R.string.volsize_err_str), ShadowToast.getTextOfLatestToast());
		assertFalse(co.isFinishing());
		// Since no check passed, the server must never have received a ctask new.
		assertFalse(server.getCommands().stream().anyMatch(c -> c.startsWith("ctask new")));
	}

	@Test
	public void servicePageShowsTheStateRestartsAndRefreshes() {
		logonAs("admin", "admin", 0);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		showPage(R.string.tag_servicemanager_str);
		View service = main.getSupportFragmentManager()
				.findFragmentByTag(main.getString(R.string.tag_servicemanager_str)).getView();
		// The state label follows the server's reply to service stat, sent when the page opens.
		waitFor("service stat", () -> main.getString(R.string.started_str).equals(text(service, R.id.state_tv)));
		service.findViewById(R.id.restart_bt).performClick();
		waitFor("service restart", () -> main.getString(R.string.restartservice_success_str)
				.equals(ShadowToast.getTextOfLatestToast()));
		// One click of restart should give exactly one restart accepted by the server.
		assertEquals(1, server.getRestartCount());
		service.findViewById(R.id.getservicestate_bt).performClick();
		// Waits for both the second stat command and the hidden progress, so the label is read
		// only after its reply was handled.
		waitFor("a second service stat", () -> server.getCommands().stream().filter("service stat"::equals).count() == 2
				&& main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.started_str), text(service, R.id.state_tv));
	}

	// ---- helpers ----

	/** The main screen and its task page; with terms, TermDataMana first gets the stand-in's term list. */
	void openTaskPage(boolean terms) throws Exception {
		// Logon comes before the main screen is built, the same order every test here keeps.
		logonAs("admin", "admin", 0);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		if (terms)
			loadTerms(main);
		showPage(R.string.tag_ctast_str);
		page = (CTastFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tag_ctast_str));
		// The page sends its first ctask list when it is shown. That list must be answered before
		// any test acts on the page.
		waitLoaded(1);
	}

	void showPage(int tag) {
		// Pages are switched by clicking a view whose tag is the page's tag string. Idling lets
		// the fragment transaction and its first work run.
		main.getWindow().getDecorView().findViewWithTag(main.getString(tag)).performClick();
		idle();
	}

	/** Waits for the n-th "ctask list" to be answered. */
	void waitLoaded(int n) {
		// Both parts are needed: the count shows the n-th request was sent, and the null thread
		// shows its reply was handled. For example, after one refresh n = 2 waits past the first
		// load, which alone gives a count of 1.
		waitFor("ctask list", () -> server.getCommands().stream().filter("ctask list"::equals).count() == n
				&& page.mShortConnectingThread == null);
	}

	void menuItem(int id) {
		// Releasing the menu key opens the main screen's pop-up menu. The item is then clicked
		// inside the latest pop-up window.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Long-presses the first row and picks an item of its pop-up. */
	void taskMenuItem(int id) {
		ListView lv = page.mlistView;
		// The long-click listener is called directly with a row view built for position 0, so no
		// layout or touch event is needed.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** The name and the info line of a row. */
	ArrayList<String> row(int pos) {
		// getView with no convertView builds a new row from the adapter's data, so it works
		// whether or not the row is laid out.
		View v = page.mlistView.getAdapter().getView(pos, null, page.mlistView);
		return new ArrayList<>(Arrays.asList(text(v, R.id.name_coursetask_id), text(v, R.id.info_coursetask_id)));
	}

	static void tick(Activity a, int id) {
		((CompoundButton) a.findViewById(id)).setChecked(true);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void idle() {
		// Runs the tasks queued on the paused main looper, such as dialog callbacks and posted
		// view updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static ArrayList<String> listTexts(Activity a, int list, int id) {
		ListView lv = a.findViewById(list);
		ArrayList<String> out = new ArrayList<>();
		// One text per adapter row, in adapter order, each read from a freshly built row view.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(text(lv.getAdapter().getView(i, null, lv), id));
		return out;
	}

	static Intent nextStarted(Activity from, Class<?> cls) {
		// The returned intent is removed from the queue, so calls must follow the order in which
		// the screens were started.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** SelProgramActivityCT's choice (90 s long): the program in GlobalOb's list, SELPROGRAM_KEY 1. */
	static void pickProgram(Activity nct, int pid) {
		nct.findViewById(R.id.add_program_file_coursetask_id).performClick();
		Intent req = nextStarted(nct, SelProgramActivityCT.class);
		// The selection screen is never built. Its result is imitated by adding a selected branch
		// to GlobalOb's shared list, and SELPROGRAM_KEY 1 is returned.
		ProgramTreeBranch b = new ProgramTreeBranch();
		b.mProgramID = pid;
		// The 90 s here is the length the new-task test adds a minute to: 90 + 60 = 150.
		b.nduraion = 90;
		b.mstrProgramName = "Bell";
		b.bSel = true;
		GlobalOb.getInstance().getSelProgramArray().add(b);
		shadowOf(nct).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("SELPROGRAM_KEY", 1));
	}

	/** SeltermActivity's choice: term IDs under SELTERM_KEY. */
	static void pickTerms(Activity nct, Integer... ids) {
		nct.findViewById(R.id.add_term_coursetask_id).performClick();
		Intent req = nextStarted(nct, SeltermActivity.class);
		shadowOf(nct).receiveResult(req, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("SELTERM_KEY", new ArrayList<>(Arrays.asList(ids))));
	}

	/** Opens the schedule type screen from the time screen, sets it up, confirms, hands the result back; the schedule shown. */
	static String setSchedule(TimeSetCourseTaskActivityCT ts, Consumer<Activity> choose) {
		ts.findViewById(R.id.seltype_timesetcoursetask_id).performClick();
		Intent req = nextStarted(ts, SelTypeTimeSetCourseTaskActivityCT.class);
		SelTypeTimeSetCourseTaskActivityCT st = Robolectric.buildActivity(SelTypeTimeSetCourseTaskActivityCT.class, req).setup().get();
		choose.accept(st);
		st.findViewById(R.id.title_right_bt_id).performClick();
		// The type screen's result intent, returned by hand as with the other screens. The return
		// value is the time screen's schedule text after the result arrives.
		shadowOf(ts).receiveResult(req, Activity.RESULT_OK, shadowOf(st).getResultIntent());
		return text(ts, R.id.timeattr_timesetcoursetask_id);
	}

	/** Confirms the task screen and hands its result to the main screen (to the task page). */
	void confirmInto(NewCourseTaskActivityCT nct, Intent request) {
		nct.findViewById(R.id.title_right_bt_id).performClick();
		// isFinishing is true only when the task screen accepted its fields.
		// mistakesAreRefusedWithTheirMessage relies on the opposite case.
		assertTrue(nct.isFinishing());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(nct).getResultIntent());
	}

	/** Sends commands to the stand-in as admin on one connection; returns the last reply. */
	String serverCmd(String... cmds) throws Exception {
		// Each call opens its own connection and logs on as admin before the commands. The 5 s
		// timeout turns a missing reply into an exception instead of a hang.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			s.setSoTimeout(5000);
			String reply = send(s, "logon 0\tadmin\tadmin");
			for (String c : cmds)
				reply = send(s, c);
			return reply;
		}
	}

	static String send(Socket s, String cmd) throws Exception {
		Charset gbk = Charset.forName("GBK");
		// Commands go out in GBK with no line end, one per write.
		s.getOutputStream().write(cmd.getBytes(gbk));
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[5120];
		// Reads until the text ends in a newline or the server closes. The commands sent here get
		// one-line replies.
		while (sb.length() == 0 || sb.charAt(sb.length() - 1) != '\n') {
			int n = in.read(buf);
			if (n < 0)
				break;
			sb.append(new String(buf, 0, n, gbk));
		}
		return sb.toString();
	}

	/** A public program "Bell" in the root folder, its file 84 silent MPEG frames of 36 ms: 3 s. */
	int addBell() throws Exception {
		// The reply is "000 <id>\n", so substring(4) drops the status code. "pu" asks for a public
		// program.
		int id = Integer.parseInt(serverCmd("program add 0\tBell\tpu").substring(4).trim());
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			s.setSoTimeout(5000);
			send(s, "logon 0\tadmin\tadmin");
			// putfile replies "000 <host> <port>", so port[2] is the data port to upload to.
			String[] port = send(s, "program putfile " + id).trim().split(" ");
			try (Socket data = new Socket("127.0.0.1", Integer.parseInt(port[2]))) {
				byte[] frame = {(byte) 0xff, (byte) 0xfb, 0x18, 0}; // MPEG-1 layer III, 32 kbit/s, 32 kHz: 144 bytes
				// Arrays.copyOf pads each 4-byte header with zeros to a 144-byte frame. 84 frames
				// × 1152 samples / 32000 Hz = 84 × 36 ms = 3.024 s, which the server rounds to 3.
				for (int i = 0; i < 84; i++)
					data.getOutputStream().write(Arrays.copyOf(frame, 144));
			}
			// Closing the data socket ends the upload. An empty send writes nothing and only reads
			// the reply that follows, "000 3".
			assertEquals("000 3\n", send(s, ""));
		}
		return id;
	}
}
