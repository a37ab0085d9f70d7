/*
 * Robolectric tests that drive the file-play screens (the task grid in MainActivityCT,
 * NewFilePlayTaskActivityCT and the ProgramPlayInfoActivityCT console) against the
 * BroadcastServerStub that AppTestBase starts for each test. Most tests first keep tasks in the
 * app's SQLite database with seed, then open MainActivityCT through main, which waits until the
 * grid shows the task count plus one "+" tile. Robolectric does not launch activities by itself,
 * so start builds each next screen from the intent recorded on the screen that asked for it, and
 * pickers are answered through receiveResult. The app's network threads post replies to the main
 * looper, so each check of a session value, tile or stored record sits behind waitFor, which keeps
 * idling that looper.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.commonlib.lame.LameUtil;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.ipaircontrol.R;
import com.brarotro.manager.OneProgramManager;
import com.brarotro.service.ProgressTimeService;
import com.brarotro.util.GlobalOb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File-play tasks: the task grid, new, edit, delete, the play console and local MP3 streaming. */
@RunWith(RobolectricTestRunner.class)
public class FilePlayTest extends AppTestBase {

	@Before
	public void bindTimeService() {
		// ProgressTimeService loops res/raw/test, which a phone simply plays; Robolectric's player is told of it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.test), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric binds no service by itself: the app's binds get the app's own service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProgressTimeService.class),
				Robolectric.buildService(ProgressTimeService.class).create().get().onBind(null));
	}

	@Test
	public void gridShowsOwnTasksAndAdministratorsSeeAll() throws Exception {
		// Each seed is kept under whichever user logonAs last set, so the two tasks get different
		// owners.
		logonAs("teacher", "teacher", 20);
		seed("Teacher task", new int[] {1}, program(1, "Song", 60));
		logonAs("admin", "admin", 0);
		seed("Admin task", new int[] {2}, program(1, "Song", 60));

		// The administrator (level 0) gets both tasks in the order they were seeded, so tile 1 is
		// the admin's own; main waits for 2 + 1 tiles.
		assertEquals("Admin task", tile(main("admin", 0, 2), 1, R.id.tvName));
		MainActivityCT main = main("teacher", 20, 1);
		// main returns as soon as two tiles show; the pause and the extra idle give a late load
		// time to add a third tile, so the count of 2 below shows the teacher gets only their own
		// task plus "+".
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid(main).getCount());
		assertEquals("Teacher task", tile(main, 0, R.id.tvName));
		// The task has never played, so its tile shows the idle status.
		assertEquals(app.getString(R.string.un_play), tile(main, 0, R.id.tvStatus));
	}

	@Test
	public void newTaskIsKeptAndOpensTheConsole() throws Exception {
		// Registers a program in the server's library so that the session can later name its id.
		int song = serverProgram("Song");
		File clip = mp3("clip.mp3", 2);
		// With no tasks, the grid holds only the "+" tile.
		MainActivityCT main = main("admin", 0, 0);
		// TermDataMana holds the server's three terminals before the task page opens.
		loadTermsAndBack(main);
		// The title's right button on the file-play page starts NewFilePlayTaskActivityCT, which
		// start picks up.
		fragmentView(main).findViewById(R.id.title_right_bt_id).performClick();
		NewFilePlayTaskActivityCT task = start(NewFilePlayTaskActivityCT.class, main);
		// On the task page, listViews index 1 is the terminal section and index 0 the program
		// section.
		pickTerms(task, task.listViews.get(1).findViewById(R.id.add_term_id), 1, 3);
		pickServerProgram(task, task.listViews.get(0).findViewById(R.id.add_program_selprogramitem_id), song, 60);
		task.listViews.get(0).findViewById(R.id.add_file_selprogramitem_id).performClick();
		// The add-file dialog's file button starts a picker; its result hands back the chosen
		// paths under SELPATH_NEWPROGRAM_KEY.
		pick(task, ShadowDialog.getLatestDialog().findViewById(R.id.bt_file), new Intent()
				.putStringArrayListExtra("SELPATH_NEWPROGRAM_KEY", new ArrayList<>(List.of(clip.getPath()))));
		// Two taps leave random play set, as asserted below; in editedTaskIsKept a single tap on a
		// seeded task leaves circle play set.
		task.findViewById(R.id.ivRamdomPlay).performClick();
		task.findViewById(R.id.ivRamdomPlay).performClick();
		ProgramPlayData kept = confirm(main, task, "Morning");
		assertTrue(kept.getRandomPlay());
		assertEquals(List.of(1, 3), termIds(kept));
		assertEquals(song, kept.getProgramArray().get(0).getID());
		PlayProgramData local = kept.getProgramArray().get(1);
		// A local file is kept with id -1, its path as its name and its length in whole seconds (2
		// for this clip).
		assertEquals(List.of(-1, clip.getPath(), 2), List.of(local.getID(), local.getName(), local.getTotalDuration()));
		// Handing the new task back to the grid makes MainActivityCT start the console for it.
		ProgramPlayInfoActivityCT console = start(ProgramPlayInfoActivityCT.class, main);
		assertEquals("Morning", text(console, R.id.title_txtv_context));
		// One row for the server program and one for the local file.
		assertEquals(2, console.mlistView.getCount());
	}

	@Test
	public void editedTaskIsKept() throws Exception {
		seed("Old", new int[] {1}, program(1, "Song", 60));
		MainActivityCT main = main("admin", 0, 1);
		loadTermsAndBack(main);
		// Edits the first task through its long-press menu.
		longPress(main, 0, R.id.edit_play_program_file_id);
		NewFilePlayTaskActivityCT task = start(NewFilePlayTaskActivityCT.class, main);
		assertEquals("Old", text(task, R.id.etTadkName));
		// The picked terminals replace the task's list, so terminal 1 is gone afterwards.
		pickTerms(task, task.listViews.get(1).findViewById(R.id.add_term_id), 2, 3);
		task.findViewById(R.id.ivRamdomPlay).performClick();
		ProgramPlayData kept = confirm(main, task, "New");
		assertTrue(kept.getCirclePlay());
		assertEquals(List.of(2, 3), termIds(kept));
		// Editing the terminals leaves the single program as it was.
		assertEquals(1, kept.getProgramArray().size());
	}

	@Test
	public void deletedIdleTaskLosesItsTileAndRows() throws Exception {
		seed("Gone", new int[] {1, 2}, program(1, "Song", 60));
		MainActivityCT main = main("admin", 0, 1);
		// Deletes through the long-press menu, then confirms in the dialog.
		longPress(main, 0, R.id.del_play_program_file_id);
		ok();
		// Only the "+" tile is left.
		waitFor("the tile to go", () -> grid(main).getCount() == 1);
		// The task's own row, its program rows and its terminal rows must all go.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("netipbroaddb").getPath(), null, 0)) {
			for (String table : new String[] {"FilePlay_tb", "Program_tb", "Term_tb"})
				assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
		}
		// The task never played, so no session removal is sent to the server.
		assertFalse(server.getCommands().stream().anyMatch(c -> c.startsWith("session rm")));
	}

	@Test
	public void consoleControlsTheServerSession() throws Exception {
		// Lengths 600, 300 and 120 seconds show as 10:00, 05:00 and 02:00, and tap uses these to
		// tell which program plays.
		int p1 = serverProgram("One"), p2 = serverProgram("Two"), p3 = serverProgram("Three");
		seed("Lesson", new int[] {1, 2}, program(p1, "One", 600), program(p2, "Two", 300), program(p3, "Three", 120));
		MainActivityCT main = main("admin", 0, 1);
		ProgramPlayInfoActivityCT console = openConsole(main);
		OneProgramManager m = console.mOneProgramManager;
		// Play opens a server session for the task's terminals, starting at the first program with
		// volume 20.
		tap(console, R.id.play_bt_programplay_id, "10:00");
		int sid = m.getProgramPlayData().getSessionID();
		assertEquals(List.of(1, 2), server.getSessionTerms(sid));
		assertEquals(List.of("65537", "1", "" + p1, "20"), List.of(value(sid, "TYPE"), value(sid, "STAT"),
				value(sid, "PROGRAM_ID"), value(sid, "PLAYVOL")));
		assertEquals(app.getString(R.string.playing), tile(main, 0, R.id.tvStatus));

		// next and pre move the session's PROGRAM_ID through the list: One, Two, then back to One.
		tap(console, R.id.next_bt_programplay_id, "05:00");
		assertEquals("" + p2, value(sid, "PROGRAM_ID"));
		tap(console, R.id.pre_bt_programplay_id, "10:00");
		assertEquals("" + p1, value(sid, "PROGRAM_ID"));
		// A tap on row 2 jumps straight to the third program, and the session keeps playing.
		console.mlistView.performItemClick(null, 2, 2);
		waitFor("row 3", () -> text(console, R.id.totaltime_txtview_id).equals("02:00"));
		assertEquals(List.of("" + p3, "1"), List.of(value(sid, "PROGRAM_ID"), value(sid, "STAT")));

		// 50 on the seek bar of the 120-second third program is expected to reach the server as
		// PLAY_TIME 60, half its length.
		slide(console, R.id.playedtime_seekbar_id, 50);
		waitFor("the seek", () -> "60".equals(value(sid, "PLAY_TIME")));
		// The volume bar's 50 is expected to show as VOL 28 and to reach the session as PLAYVOL
		// 28.
		slide(console, R.id.adjvol, 50);
		waitFor("the volume", () -> text(console, R.id.tvVolSize).equals("VOL 28"));
		assertEquals("28", value(sid, "PLAYVOL"));
		// Changing the play mode rewrites the stored record, which then also holds the session's
		// current volume of 28.
		console.findViewById(R.id.ivRamdomPlay).performClick();
		assertEquals(28, stored().getSessionVol());
		assertTrue(stored().getCirclePlay());

		console.findViewById(R.id.pause_bt_programplay_id).performClick();
		// Pause sets STAT 2 on both the console's manager and the server's session.
		waitFor("pause", () -> m.getSessionStatus() == 2 && "2".equals(value(sid, "STAT")));
		Thread.sleep(ProgramPlayInfoActivityCT.MIN_CLICK_DELAY_TIME); // the play button ignores quick taps
		console.findViewById(R.id.play_bt_programplay_id).performClick();
		waitFor("resume", () -> m.getSessionStatus() == 1 && "1".equals(value(sid, "STAT")));
		stop(console);
	}

	@Test
	public void consoleChangesReachTheRunningSession() throws Exception {
		int p1 = serverProgram("One"), p2 = serverProgram("Two");
		seed("Lesson", new int[] {1, 2}, program(p1, "One", 600));
		MainActivityCT main = main("admin", 0, 1);
		loadTermsAndBack(main);
		ProgramPlayInfoActivityCT console = openConsole(main);
		tap(console, R.id.play_bt_programplay_id, "10:00");
		int sid = console.mOneProgramManager.getProgramPlayData().getSessionID();

		// Picking terminals 2 and 3 while playing replaces the session's terminals: 3 joins and 1
		// leaves, both on the server and in the stored record.
		pickTerms(console, console.btnAddTerm, 2, 3);
		waitFor("terminal 3 in, 1 out", () -> server.getSessionTerms(sid).equals(List.of(2, 3)));
		assertEquals(List.of(2, 3), termIds(stored()));
		ListView terms = console.mtermListView;
		// Row 0 is now terminal 2; its delete button asks for confirmation first.
		terms.getAdapter().getView(0, null, terms).findViewById(R.id.program_del_id).performClick();
		ok();
		waitFor("terminal 2 out", () -> server.getSessionTerms(sid).equals(List.of(3)) && terms.getCount() == 1);
		assertEquals(List.of(3), termIds(stored()));

		// A program added while playing is stored at once, and next reaches it in the running
		// session.
		pickServerProgram(console, console.btnAddServerProgram, p2, 300);
		assertEquals(2, stored().getProgramArray().size());
		tap(console, R.id.next_bt_programplay_id, "05:00");
		assertEquals("" + p2, value(sid, "PROGRAM_ID"));
		stop(console);
	}

	@Test
	public void localMp3StreamsItsFramesPacedOverUdp() throws Exception {
		File clip = mp3("clip.mp3", 2);
		// A local file with id -1 plays from the app's own frames, not from the server's library.
		seed("Local", new int[] {1}, program(-1, clip.getPath(), 2));
		ProgramPlayInfoActivityCT console = openConsole(main("admin", 0, 1));
		OneProgramManager m = console.mOneProgramManager;
		console.findViewById(R.id.play_bt_programplay_id).performClick();
		waitFor("the file session", () -> m.getSessionStatus() == 1);
		long start = System.currentTimeMillis();
		int sid = m.getProgramPlayData().getSessionID();
		// The session records the file's length in whole seconds (2) and a playing STAT of 1.
		assertEquals(List.of("65794", "2", "1"), List.of(value(sid, "TYPE"), value(sid, "TOTAL_TIME"), value(sid, "STAT")));
		// Half the file has gone out once about one second of audio is sent; sending it all at
		// once would pass this well before 700 ms.
		waitFor("the first second's frames", () -> server.getUdpBytes(sid) >= clip.length() / 2);
		assertTrue("sent at once, not by frame time", System.currentTimeMillis() - start > 700);
		// At the end of the file the session is removed without a stop.
		waitFor("the end of the file", () -> server.getSessionIds().isEmpty());
		// streamed to the end, but for the clip's last fraction of a second: its time is counted in whole seconds
		assertTrue(server.getUdpBytes(sid) > clip.length() * 3 / 4);
	}

	@Test
	public void programEndMovesOnByPlayMode() throws Exception {
		int p1 = serverProgram("One"), p2 = serverProgram("Two");
		// Two programs of one second each, so the session moves on within seconds.
		int task = seed("Loop", new int[] {1}, program(p1, "One", 1), program(p2, "Two", 1));
		// Sets the stored task's play-mode flags; the expected order p1, p2, p1 shows the list
		// loops back after its last program.
		new DBAdapter(app).updatePlayMode(task, true, false);
		ProgramPlayInfoActivityCT console = openConsole(main("admin", 0, 1));
		OneProgramManager m = console.mOneProgramManager;
		console.findViewById(R.id.play_bt_programplay_id).performClick();
		List<String> played = new ArrayList<>();
		// Records each new PROGRAM_ID seen while the session plays, skipping repeats of the one
		// before, until three are seen.
		waitFor("two moves on", () -> {
			String id = m.getSessionStatus() == 1 ? value(m.getProgramPlayData().getSessionID(), "PROGRAM_ID") : null;
			if (id != null && (played.isEmpty() || !played.get(played.size() - 1).equals(id)))
				played.add(id);
			return played.size() == 3;
		});
		assertEquals(List.of("" + p1, "" + p2, "" + p1), played);
		stop(console);
	}

	@Test
	public void heartbeatWhilePlayingAndSessionsGoOnLogout() throws Exception {
		int p1 = serverProgram("One");
		// Three tasks, all with the same 600-second program; only the first two get played.
		for (String name : new String[] {"First", "Second", "Idle"})
			seed(name, new int[] {1}, program(p1, "One", 600));
		MainActivityCT main = main("admin", 0, 3);
		ProgramPlayInfoActivityCT console = openConsole(main);
		tap(console, R.id.play_bt_programplay_id, "10:00");
		int sid = console.mOneProgramManager.getProgramPlayData().getSessionID();
		// Leaving the console does not stop its session.
		console.findViewById(R.id.goback_imagev).performClick();
		// The long-press play item starts tile 1's task straight from the grid, which gives a
		// second session.
		longPress(main, 1, R.id.play_play_program_file_id);
		waitFor("the second task", () -> server.getSessionIds().size() == 2
				&& server.getSessionIds().stream().allMatch(s -> "1".equals(value(s, "STAT"))));
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle(); // the heartbeat's period, the app's replies served meanwhile
		// The heartbeat asks the server for the first session's NAME.
		waitFor("a heartbeat", () -> server.getCommands().contains("session get " + sid + "\tNAME"));

		// Logging out must remove every session the app started, then finish the main page and
		// return to the logon screen.
		main.findViewById(R.id.logout_imagev).performClick();
		waitFor("the sessions to go", () -> server.getSessionIds().isEmpty());
		// Gives the delayed finish and the start of the logon screen time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.isFinishing());
		assertEquals(LogAcitivityCT.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTimeServiceStopsTickingWhenDestroyed() throws Exception {
		ServiceController<ProgressTimeService> service = Robolectric.buildService(ProgressTimeService.class).create();
		AtomicInteger ticks = new AtomicInteger();
		// The callback counts ticks on a thread, so ticks is atomic.
		service.get().startTimeCount(1, ticks::incrementAndGet);
		waitFor("the first tick", () -> ticks.get() > 0);
		service.destroy();
		// The first pause lets a tick already under way land; after it, the count must not move
		// for another 1.5 seconds.
		Thread.sleep(1500);
		int after = ticks.get();
		Thread.sleep(1500);
		assertEquals(after, ticks.get());
	}

	@Test
	public void newTaskNeedsNameTerminalAndProgram() throws Exception {
		MainActivityCT main = main("admin", 0, 0);
		loadTermsAndBack(main);
		grid(main).performItemClick(null, 0, 0); // the "+" tile
		NewFilePlayTaskActivityCT task = start(NewFilePlayTaskActivityCT.class, main);
		EditText name = task.findViewById(R.id.etTadkName);
		// The name is cleared so that the check for a missing name comes first.
		name.setText("");
		// Each tap on save shows the toast for the first missing item and keeps the page open; the
		// loop then supplies that item, so name, terminal and program are reported in that order.
		for (int tip : new int[] {R.string.please_input_name_str, R.string.please_select_term_str,
				R.string.please_select_program_str}) {
			task.findViewById(R.id.title_right_bt_id).performClick();
			assertEquals(app.getString(tip), ShadowToast.getTextOfLatestToast());
			assertFalse(task.isFinishing());
			if (tip == R.string.please_input_name_str)
				name.setText("Named");
			else
				pickTerms(task, task.listViews.get(1).findViewById(R.id.add_term_id), 1);
		}
	}

	@Test
	public void consoleReopensAfterItsCurrentLastProgramIsRemoved() throws Exception {
		int p1 = serverProgram("One"), p2 = serverProgram("Two");
		seed("Two songs", new int[] {1}, program(p1, "One", 600), program(p2, "Two", 300));
		MainActivityCT main = main("admin", 0, 1);
		ProgramPlayInfoActivityCT console = openConsole(main);
		// Makes the last row the current one before it is removed.
		console.mlistView.performItemClick(null, 1, 1);
		waitFor("the last row playing", () -> text(console, R.id.totaltime_txtview_id).equals("05:00"));
		stop(console);
		ListView list = console.mlistView;
		// With the session stopped, the current last program can be deleted.
		list.getAdapter().getView(1, null, list).findViewById(R.id.program_del_id).performClick();
		ok();
		assertEquals(1, stored().getProgramArray().size());
		console.findViewById(R.id.goback_imagev).performClick();

		ProgramPlayInfoActivityCT again = openConsole(main);
		assertEquals(1, again.mlistView.getCount());
		// Reopened, the console starts from index 0 and not from the index of the removed row.
		assertEquals(0, again.mOneProgramManager.getProgramPlayData().getcurindexPlayProgram());
	}

	// ---- helpers ----

	/** Keeps a task in the database as the grid does a new one, for the user logged on; returns its id. */
	int seed(String name, int[] terms, PlayProgramData... programs) {
		// The task is built the way the grid keeps a new one: name, terminal ids, then programs in
		// order.
		ProgramPlayData data = new ProgramPlayData();
		data.setProgramPlayName(name);
		for (int id : terms) {
			TermSubData t = new TermSubData();
			t.mID = id;
			data.addTermID(t);
		}
		for (PlayProgramData p : programs)
			data.addProgram(p);
		// OneProgramManager gets null as its first argument and is used here only to carry data
		// into insertFilePlayRecord.
		new DBAdapter(app).insertFilePlayRecord(new OneProgramManager(null, app, data));
		// The id is read after the insert; programEndMovesOnByPlayMode passes it to updatePlayMode
		// as the task id.
		return data.getAssociationID();
	}

	static PlayProgramData program(int id, String name, int seconds) {
		PlayProgramData p = new PlayProgramData();
		p.setID(id);
		p.setName(name);
		p.setTotalDuration(seconds);
		return p;
	}

	/** A program in the stand-in's library, as the program page leaves one; returns its id. */
	int serverProgram(String name) throws IOException {
		// Talks to the server the way the app does: GBK-encoded commands over one TCP connection,
		// logging on before adding the program.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			for (String command : new String[] {"logon 0\tadmin\tadmin", "program add 0\t" + name + "\tpu"}) {
				s.getOutputStream().write(command.getBytes("GBK"));
				byte[] reply = new byte[512];
				// name is reused for each reply; after the loop it holds the reply to the program
				// add.
				name = new String(reply, 0, s.getInputStream().read(reply), "GBK");
			}
			// The new id is the reply's text from its fifth character on, trimmed.
			return Integer.parseInt(name.substring(4).trim());
		}
	}

	/** A silent mono MP3 of whole seconds, made by the app's own encoder. */
	File mp3(String name, int seconds) throws IOException {
		LameUtil lame = new LameUtil();
		// All-zero PCM is silence; 44100 samples a second at 2 bytes each gives 176400 bytes for 2
		// seconds, and the MP3 output fits in a buffer of the same size.
		byte[] pcm = new byte[44100 * 2 * seconds], out = new byte[pcm.length], rest = new byte[8192];
		// The flush writes the encoder's last frames into rest, and both parts go into the file in
		// order.
		int n = lame.encodebuffer(pcm, pcm.length, out, out.length, true), m = lame.encodeflush(rest, rest.length);
		lame.closelame();
		// The file sits in the app's cache directory, where the app can read it by path.
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(out, 0, n);
			os.write(rest, 0, m);
		}
		return f;
	}

	String value(int sid, String key) {
		return server.getSessionValue(sid, key);
	}

	MainActivityCT main(String user, int level, int tasks) {
		// The password is the user name, as the seeded logons expect.
		logonAs(user, user, level);
		MainActivityCT main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		// The grid always shows one more tile than there are tasks: the "+" tile.
		waitFor(tasks + " tasks", () -> grid(main).getCount() == tasks + 1);
		return main;
	}

	/** TermDataMana gets the stand-in's terminals; then back to the file-play page. */
	void loadTermsAndBack(MainActivityCT main) {
		loadTerms(main);
		// Back on the file-play page, the grid is visible again.
		main.showFragment(main.findViewById(R.id.realtimefileplay_id));
	}

	View fragmentView(MainActivityCT main) {
		// The file-play page is found by its fragment tag.
		return main.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.tag_realtimefileplay_str)).getView();
	}

	GridView grid(MainActivityCT main) {
		return fragmentView(main).findViewById(R.id.gvPrograms);
	}

	String tile(MainActivityCT main, int pos, int id) {
		GridView g = grid(main);
		// Builds a fresh view from the adapter, so a tile can be read whether or not the grid laid
		// it out.
		return ((TextView) g.getAdapter().getView(pos, null, g).findViewById(id)).getText().toString();
	}

	void longPress(MainActivityCT main, int pos, int menuItem) {
		GridView g = grid(main);
		// Calls the grid's long-click listener directly; the app answers with a popup menu, whose
		// item is then tapped.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getAdapter().getView(pos, null, g), pos, pos);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
	}

	static void ok() {
		// Confirms the latest dialog the app showed.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
	}

	static <T extends Activity> T start(Class<T> screen, Activity from) {
		// Takes the next intent that from started and checks its target, then builds the screen
		// from that intent so its extras reach the new activity.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	ProgramPlayInfoActivityCT openConsole(MainActivityCT main) {
		// Position 0 is the first task, and a tap on it opens its console.
		grid(main).performItemClick(null, 0, 0);
		return start(ProgramPlayInfoActivityCT.class, main);
	}

	/** Taps a console button and waits until the program of that total time plays. */
	void tap(ProgramPlayInfoActivityCT console, int button, String total) {
		console.findViewById(button).performClick();
		// Waits for both the expected total time and a playing session, since the label can change
		// before the server answers.
		waitFor("playing " + total, () -> text(console, R.id.totaltime_txtview_id).equals(total)
				&& console.mOneProgramManager.getSessionStatus() == 1);
	}

	void stop(ProgramPlayInfoActivityCT console) {
		console.findViewById(R.id.stop_bt_programplay_id).performClick();
		// Done only when the manager is stopped and the server holds no session.
		waitFor("stop", () -> console.mOneProgramManager.getSessionStatus() == 0 && server.getSessionIds().isEmpty());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void slide(Activity a, int bar, int progress) {
		SeekBar s = a.findViewById(bar);
		s.setProgress(progress);
		// The app acts when a drag ends, and setProgress alone does not fire onStopTrackingTouch,
		// so it is called directly.
		shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
	}

	/** Taps a button that opens a picker, and feeds back the picker's result. */
	static void pick(Activity a, View button, Intent result) {
		button.performClick();
		// The result is delivered against the intent the button started for a result, so the
		// activity gets back its own request code.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	static void pickTerms(Activity a, View button, Integer... ids) {
		// The terminal picker returns the chosen ids under SELTERM_KEY.
		pick(a, button, new Intent().putIntegerArrayListExtra("SELTERM_KEY", new ArrayList<>(Arrays.asList(ids))));
	}

	/** SelProgramActivityCT leaves its choice in GlobalOb. */
	static void pickServerProgram(Activity a, View button, int id, int seconds) {
		ProgramTreeBranch b = new ProgramTreeBranch();
		b.mProgramID = id;
		b.mstrProgramName = "Program " + id;
		b.nduraion = seconds;
		// AppTestBase.stopServer destroys GlobalOb after each test, so the list holds only the
		// programs picked in this test.
		GlobalOb.getInstance().getSelProgramArray().add(b);
		// The result's SELPROGRAM_KEY carries 1, the count of picked programs.
		pick(a, button, new Intent().putExtra("SELPROGRAM_KEY", 1));
	}

	/** Names and confirms the task, hands the result to the page that started it; returns the task as kept. */
	ProgramPlayData confirm(MainActivityCT main, Activity task, String name) {
		((EditText) task.findViewById(R.id.etTadkName)).setText(name);
		// Saving finishes the task page, and the page's result is then handed to the grid by hand.
		task.findViewById(R.id.title_right_bt_id).performClick();
		assertTrue(task.isFinishing());
		// task.getIntent() is the intent main started it with, so main gets back its own request
		// code.
		shadowOf(main).receiveResult(task.getIntent(), shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
		assertEquals(name, tile(main, 0, R.id.tvName));
		// The tile and the stored record must both carry the name.
		assertEquals(name, stored().getProgramPlayName());
		return stored();
	}

	/** The first task as the grid reads it back from the database. */
	ProgramPlayData stored() {
		DBAdapter db = new DBAdapter(app);
		// The adapter is opened only for this one read and is closed straight after it.
		db.openDb(null);
		// Gives the first stored task; the callers keep only one task at a time.
		ProgramPlayData d = db.getNextFilePlayRecord();
		db.closeDb();
		return d;
	}

	static List<Integer> termIds(ProgramPlayData d) {
		List<Integer> ids = new ArrayList<>();
		// Keeps the order in which the task holds its terminals, so the tests can compare the
		// whole list.
		for (TermSubData t : d.getTermIDArray())
			ids.add(t.mID);
		return ids;
	}
}
