/*
 * Exercises the program manager page, the new-program screen, the file pickers and the upload flow
 * against the server object shared from the base class. Helpers either talk to that server over a
 * raw socket (seed) to build its tree, or drive the app's views and read back what they show
 * (names, texts, progressText). Checks compare what the grid or a toast shows with the commands
 * the server recorded and the bytes it stored for each program. The app's answers reach the views
 * later, so most steps wait on a condition or run the main looper; mountStorage runs before each
 * test so local files have a place.
 */
package com.brarotro.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.commonlib.lame.LameUtil;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's program library: browse, new folder or program, rename, delete, uploads, pickers. */
@RunWith(RobolectricTestRunner.class)
public class ProgramLibraryTest extends AppTestBase {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path must lie under Robolectric's own directory, so files made by write() stay in
		// its temporary storage.
		assertTrue(UIUtil.getSDCardPath().contains("robolectric"));
	}

	@Test
	public void browseFoldersAndRefresh() throws Exception {
		int music = seedMusicAndNews();
		MainActivityCT main = openLibrary("admin", "admin", 0);
		View page = page(main);
		GridView grid = page.findViewById(R.id.grid_programmanager_id);
		waitFor("the root", () -> names(grid).equals(List.of("Music", "news.mp3")));
		// Each grid icon is a third of the screen width less 56; on a 480-wide screen that is 480
		// / 3 - 56 = 104.
		assertEquals(UIUtil.getScreenWidth() / 3 - 56,
				grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_programbranch_id).getLayoutParams().width);

		// Position 0 is Music, so this opens the folder and the path label then shows its name.
		grid.performItemClick(null, 0, 0);
		waitFor("the folder", () -> names(grid).equals(List.of("bell.mp3")));
		assertEquals("Music", ((TextView) page.findViewById(R.id.curpath_txtview_id)).getText().toString());
		page.findViewById(R.id.goback_pre_programmanager_id).performClick();
		// Checked straight after the click with no wait, so going back must update the grid at
		// once.
		assertEquals(List.of("Music", "news.mp3"), names(grid));

		// Added over the socket, not through the app, so only a refresh can show it.
		seed("admin", "program add 0\tlate.mp3\tpu");
		page.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the title button's refresh", () -> names(grid).contains("late.mp3"));
		seed("admin", "program add 0\tlater.mp3\tpu");
		// The menu key opens the page's pop-up; its refresh entry is clicked through the latest
		// popup window.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.refresh_coursetask_id).performClick();
		// Both refreshes keep the server's order, with later additions at the end.
		waitFor("the menu's refresh", () -> names(grid).equals(List.of("Music", "news.mp3", "late.mp3", "later.mp3")));
	}

	@Test
	public void newPrivateFolderInTheCurrentFolder() throws Exception {
		// The folder id returned by the add becomes the parent id in the expected add command
		// below.
		int music = seed("teacher", "program add 0\tMusic\tdu");
		MainActivityCT main = openLibrary("teacher", "teacher", 20);
		GridView grid = grid(main);
		waitFor("the root", () -> names(grid).equals(List.of("Music")));
		grid.performItemClick(null, 0, 0);
		// An empty folder shows no names to wait on, so the hidden progress bar marks that the
		// listing has arrived.
		waitFor("the empty folder", () -> main.findViewById(R.id.main_progress).getVisibility() == View.GONE);

		page(main).findViewById(R.id.title_right2_bt_id).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		NewProgram np = Robolectric.buildActivity(NewProgram.class, request).setup().get();
		// The folder attribute and then the second permission button; with these choices the add
		// command below ends in dr.
		np.findViewById(R.id.dir_attri_program_id).performClick();
		((ViewGroup) np.findViewById(R.id.public_permis_program_id).getParent()).getChildAt(1).performClick();
		((EditText) np.findViewById(R.id.name_program_id)).setText("Week 1");
		np.findViewById(R.id.title_right_bt_id).performClick();
		// The screen finishes only once the server has accepted the add.
		waitFor("the folder made", np::isFinishing);
		assertTrue(server.getCommands().contains("program add " + music + "\tWeek 1\tdr"));
		// Each activity here is built on its own, so the result is handed to the main screen by
		// hand, which then lists the new folder.
		shadowOf(main).receiveResult(request, shadowOf(np).getResultCode(), shadowOf(np).getResultIntent());
		assertEquals(List.of("Week 1"), names(grid));
	}

	@Test
	public void newProgramUploadsItsFileAndBackAborts() throws Exception {
		// A three-second tone; its length is checked later as the program's duration.
		byte[] tone = mp3(3);
		write("tone.mp3", tone);
		// 1 << 20 = 1048576 bytes, large enough that a percentage shows in the progress text
		// before the upload ends.
		write("big.mp3", new byte[1 << 20]);
		MainActivityCT main = openLibrary("admin", "admin", 0);
		GridView grid = grid(main);
		waitFor("the empty root", () -> main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
		page(main).findViewById(R.id.title_right2_bt_id).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		NewProgram np = Robolectric.buildActivity(NewProgram.class, request).setup().get();

		pickFile(np, "big.mp3");
		np.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the upload under way", () -> String.valueOf(progressText()).contains("%"));
		// Back during the upload makes the screen send program abort.
		np.onBackPressed();
		waitFor("program abort", () -> server.getCommands().contains("program abort"));

		pickFile(np, "tone.mp3");
		// Picking again replaces the name taken from the earlier file.
		assertEquals("tone.mp3", ((EditText) np.findViewById(R.id.name_program_id)).getText().toString());
		np.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the program made", np::isFinishing);
		List<Integer> puts = putIds();
		// The last putfile command names the new program, and the bytes the server stored for it
		// must equal the tone.
		assertArrayEquals(tone, server.getProgramFile(puts.get(puts.size() - 1)));
		shadowOf(main).receiveResult(request, shadowOf(np).getResultCode(), shadowOf(np).getResultIntent());
		assertEquals(List.of("tone.mp3"), names(grid));
		// The first child of the current parent carries duration 3, the tone's length in seconds.
		assertEquals(3, ProgramDataMana.getInstance().getCurParent().mSun.get(0).nduraion);
	}

	@Test
	public void renameShowsTheNewNameOrTheFailure() throws Exception {
		// Anthem is added as admin and mine.mp3 as teacher, who logs on below.
		seed("admin", "program add 0\tAnthem\tpu");
		int mine = seed("teacher", "program add 0\tmine.mp3\tpu");
		MainActivityCT main = openLibrary("teacher", "teacher", 20);
		GridView grid = grid(main);
		waitFor("the root", () -> names(grid).equals(List.of("Anthem", "mine.mp3")));

		longPress(grid, 0, R.id.edit_program_file_id);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.name_id)).setText("Hymn");
		dlg.findViewById(R.id.ok_bt).performClick();
		// Renaming the item admin added is refused with the edit-failure toast and the grid is
		// left as it was.
		waitFor("the refusal", () -> main.getString(R.string.edit_fail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("Anthem", "mine.mp3"), names(grid));

		longPress(grid, 1, R.id.edit_program_file_id);
		dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.name_id)).setText("ours.mp3");
		dlg.findViewById(R.id.ok_bt).performClick();
		waitFor("the new name", () -> names(grid).equals(List.of("Anthem", "ours.mp3")));
		// The rename goes out as program ren with the id and the new name, tab-separated.
		assertTrue(server.getCommands().contains("program ren " + mine + "\tours.mp3"));
	}

	@Test
	public void deleteRemovesTheItem() throws Exception {
		int music = seedMusicAndNews();
		MainActivityCT main = openLibrary("admin", "admin", 0);
		GridView grid = grid(main);
		waitFor("the root", () -> names(grid).equals(List.of("Music", "news.mp3")));

		// pressed low on the screen, a folder's menu (3 items) or a file's (2) opens upwards to there
		int y = UIUtil.getScreenHeight() * 3 / 4, item = (int) main.getResources().getDimension(R.dimen.popwindow_menuitem_height);
		// A bare view whose screen position reports only y, so the pop-up's place depends on y
		// alone.
		View low = new View(main) {
			@Override
			public void getLocationOnScreen(int[] at) {
				at[1] = y;
			}
		};
		for (int i = 0; i < 2; i++) {
			grid.getOnItemLongClickListener().onItemLongClick(grid, low, i, i);
			PopupWindow menu = shadowOf(app).getLatestPopupWindow();
			View panel = menu.getContentView().findViewById(R.id.pos_popwindow_ll_delprogram_id);
			// A folder at 0 gives three rows, a file at 1 gives two: with y 600 and rows 48 high,
			// the margins are 600 - 144 = 456 and 600 - 96 = 504.
			assertEquals(y - (3 - i) * item, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin);
			menu.dismiss();
		}

		longPress(grid, 0, R.id.del_program_file_id);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		waitFor("the item gone", () -> names(grid).equals(List.of("news.mp3")));
		assertTrue(server.getCommands().contains("program rm " + music));
		assertEquals(main.getString(R.string.delete_success_str), ShadowToast.getTextOfLatestToast());

		server.close(); // no server: the failure is told and the progress goes
		// Deletes news.mp3, now at position 0, with no server to answer.
		longPress(grid, 0, R.id.del_program_file_id);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		waitFor("the failure", () -> main.getString(R.string.connectserverfail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void bulkUploadFromFilesThenMediaIntoTheUsersFolder() throws Exception {
		// a and c last one second, b two; c goes through the media library, a and b through plain
		// files.
		byte[] a = mp3(1), b = mp3(2), c = mp3(1);
		write("a.mp3", a);
		write("b.mp3", b);
		logonAs("teacher", "teacher", 20);
		MainActivityCT main = Robolectric.buildActivity(MainActivityCT.class).setup().get();

		SelFileActivityCT files = openUpload(main, R.id.bt_file);
		tick(files, "a.mp3", "b.mp3");
		Set<String> shown = upload(files);
		// Each file's own progress text names its place and the total of two.
		for (String file : List.of("1: a.mp3", "2: b.mp3"))
			assertTrue(shown.toString(),
					shown.stream().anyMatch(t -> t.startsWith("Uploading file " + file + "\nFiles in total: 2")));

		String cName = addToMedia("c.mp3", c).getName();
		SelFileActivityCT media = openUpload(main, R.id.bt_media);
		// The media button opens the audio-library picker, built from the class named in the
		// intent.
		assertTrue(media instanceof LocalAudioFileActivity);
		tick(media, cName);
		upload(media);

		List<String> sent = server.getCommands(); // the user's folder is the stand-in's first node, 1
		// Two uploads make the user's folder only once; its add is counted to catch a second one.
		assertEquals(1, sent.stream().filter(x -> x.startsWith("program add 0\tteacher_r\tdr")).count());
		for (String file : List.of("a.mp3", "b.mp3", cName))
			assertTrue(sent.contains("program add 1\t" + file + "\tpr"));
		// Ids in putfile order follow the upload order, so each id's stored bytes match its file.
		List<Integer> puts = putIds();
		assertArrayEquals(a, server.getProgramFile(puts.get(0)));
		assertArrayEquals(b, server.getProgramFile(puts.get(1)));
		assertArrayEquals(c, server.getProgramFile(puts.get(2)));
	}

	@Test
	public void anUploadTakesAtMostFiveFiles() throws Exception {
		String[] names = {"1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3"};
		for (String name : names)
			write(name, new byte[1]);
		logonAs("teacher", "teacher", 20);
		SelFileActivityCT files = openUpload(Robolectric.buildActivity(MainActivityCT.class).setup().get(), R.id.bt_file);
		listing(files, names);
		// With six files listed, select-all is refused with this exact toast and selects nothing.
		files.findViewById(R.id.selAllCheckbox).performClick();
		assertEquals("每次做多上传5个文件", ShadowToast.getTextOfLatestToast());
		assertEquals(0, chosen(files));
		// Ticking all six one by one stops at five; the sixth tick is not counted.
		tick(files, names);
		assertEquals(5, chosen(files));
	}

	@Test
	public void pickServerProgramsForThePlayTask() throws Exception {
		int music = seed("admin", "program add 0\tMusic\tdu");
		// Added as horn, bell, gong; the grid below lists them by name.
		seed("admin", "program add " + music + "\thorn.mp3\tpu", "program add " + music + "\tbell.mp3\tpu",
				"program add " + music + "\tgong.mp3\tpu");
		logonAs("admin", "admin", 0);
		NewFilePlayTaskActivityCT task = newPlayTask();
		task.listViews.get(0).findViewById(R.id.add_program_selprogramitem_id).performClick();
		Intent request = shadowOf(task).getNextStartedActivityForResult().intent;
		SelProgramActivityCT pick = Robolectric.buildActivity(SelProgramActivityCT.class, request).setup().get();
		GridView grid = pick.findViewById(R.id.grid_programmanager_id);
		waitFor("the root", () -> names(grid).equals(List.of("Music")));
		grid.performItemClick(null, 0, 0);
		waitFor("the folder", () -> names(grid).equals(List.of("bell.mp3", "gong.mp3", "horn.mp3")));
		// Positions 0 and 2 are bell and horn; the title button then confirms both.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2);
		pick.findViewById(R.id.title_right_bt_id).performClick();
		// The picker leaves its choice in the GlobalOb singleton before the result is handed back.
		assertEquals(List.of("bell.mp3", "horn.mp3"), programNames(GlobalOb.getInstance().getSelProgramArray()));

		shadowOf(task).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(List.of("bell.mp3", "horn.mp3"), programNames(task.mSelProgramArray));
	}

	@Test
	public void pickLocalMp3sForThePlayTask() throws Exception {
		// a is a plain file, b and c come through the media library, lasting 2, 1 and 3 seconds.
		File a = write("a.mp3", mp3(2)), b = addToMedia("b.mp3", mp3(1)), c = addToMedia("c.mp3", mp3(3));
		logonAs("admin", "admin", 0);
		NewFilePlayTaskActivityCT task = newPlayTask();

		Intent request = openPicker(task, R.id.bt_file);
		SelFileActivityCT files = Robolectric.buildActivity(SelFileActivityCT.class, request).setup().get();
		// A tap picks one file and ends the picker, unlike ticks.
		tap(files, "a.mp3");
		shadowOf(task).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

		request = openPicker(task, R.id.bt_media);
		LocalAudioFileActivity media = Robolectric.buildActivity(LocalAudioFileActivity.class, request).setup().get();
		tick(media, b.getName(), c.getName());
		media.findViewById(R.id.title_right_bt_id).performClick();
		// The confirm dialog must be accepted before the result is read.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		shadowOf(task).receiveResult(request, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());

		// Local picks are named by full path, in the order they were picked.
		assertEquals(List.of(a.getPath(), b.getPath(), c.getPath()), programNames(task.mSelProgramArray));
		// Durations come from the MP3 data: 2, 1 and 3 seconds.
		assertEquals(List.of(2, 1, 3), task.mSelProgramArray.stream().map(p -> p.nduraion).collect(Collectors.toList()));
	}

	@Test
	public void emptyNameOrNoFileChosenIsRefused() throws Exception {
		logonAs("admin", "admin", 0);
		NewProgram np = Robolectric.buildActivity(NewProgram.class,
				new Intent().putExtra("ENTERNTYPE_NEWPROGRAM_KEY", 1)).setup().get();
		// With no file chosen the file error comes first.
		np.findViewById(R.id.title_right_bt_id).performClick();
		assertEquals(np.getString(R.string.mp3filepath_err_str), ShadowToast.getTextOfLatestToast());
		// Once the folder attribute is on, no file is needed and the empty name is what is
		// refused.
		np.findViewById(R.id.dir_attri_program_id).performClick();
		np.findViewById(R.id.title_right_bt_id).performClick();
		assertEquals(np.getString(R.string.programname_err_str), ShadowToast.getTextOfLatestToast());

		SelFileActivityCT files = Robolectric.buildActivity(SelFileActivityCT.class,
				new Intent().putExtra("FILESELECTTYPE_KEY", 2)).setup().get();
		// Picker in upload type 2, confirmed with nothing ticked.
		files.findViewById(R.id.title_right_bt_id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		assertEquals(np.getString(R.string.tip_selfile_str), ShadowToast.getTextOfLatestToast());
		// All three refusals happen before any command reaches the server.
		assertTrue(server.getCommands().isEmpty());
	}

	@Test
	public void refusalsAndAServerDownHideTheProgress() throws Exception {
		// 1000 zero bytes, named as an MP3 but not MP3 data.
		write("junk.mp3", new byte[1000]);
		int music = seed("admin", "program add 0\tMusic\tdu");
		MainActivityCT main = openLibrary("admin", "admin", 0);
		GridView grid = grid(main);
		waitFor("the root", () -> names(grid).equals(List.of("Music")));
		grid.performItemClick(null, 0, 0);
		waitFor("the empty folder", () -> main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
		page(main).findViewById(R.id.title_right2_bt_id).performClick();
		NewProgram np = Robolectric.buildActivity(NewProgram.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		pickFile(np, "junk.mp3"); // the stand-in takes no file that is not an MP3
		np.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the upload refused", () -> np.getString(R.string.add_program_fail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UIUtil.isShowProgress(np));
		ShadowToast.reset();
		// The new-program screen still targets the removed folder, so its next add is refused.
		seed("admin", "program rm " + music, "program add 0\tNews\tdu"); // the folder gone, the add is refused
		np.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the add refused", () -> np.getString(R.string.add_program_fail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UIUtil.isShowProgress(np));

		write("a.mp3", mp3(1));
		// Opened and ticked while the server still runs; the picker lists local files.
		SelFileActivityCT files = openUpload(main, R.id.bt_file);
		tick(files, "a.mp3");
		// From here every request fails to connect, and each of three screens must show the
		// connect-failure toast and hide its progress.
		server.close();
		String down = np.getString(R.string.connectserverfail_str);
		np.findViewById(R.id.title_right_bt_id).performClick();
		waitFor("the new program's failure", () -> down.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UIUtil.isShowProgress(np));
		ShadowToast.reset();
		files.findViewById(R.id.title_right_bt_id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		waitFor("the upload's failure", () -> down.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UIUtil.isShowProgress(files));
		ShadowToast.reset();
		// Built with no intent extras, only to use its refresh.
		SelProgramActivityCT pick = Robolectric.buildActivity(SelProgramActivityCT.class).setup().get();
		pick.findViewById(R.id.title_right2_bt_id).performClick(); // the refresh
		waitFor("the list's failure", () -> down.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UIUtil.isShowProgress(pick));
	}

	// ---- helpers ----

	/** A folder Music holding bell.mp3, then news.mp3, at the root; returns the folder's id. */
	private int seedMusicAndNews() throws Exception {
		// Music is added first so its id can be the parent of bell.mp3.
		int music = seed("admin", "program add 0\tMusic\tdu");
		seed("admin", "program add " + music + "\tbell.mp3\tpu", "program add 0\tnews.mp3\tpu");
		return music;
	}

	/** Sends commands to the stand-in as a user; returns the number in the last reply. */
	private int seed(String user, String... commands) throws Exception {
		// Stays empty when no commands are given, and parsing then fails, so at least one command
		// is needed.
		String reply = "";
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[5120];
			// Logs on with the user name as password; the logon reply is read and dropped.
			out.write(("logon 0\t" + user + "\t" + user).getBytes());
			in.read(buf);
			for (String c : commands) {
				// Commands are sent in GBK, and each reply is taken from a single read of up to
				// 5120 bytes.
				out.write(c.getBytes(Charset.forName("GBK")));
				reply = new String(buf, 0, in.read(buf), Charset.forName("GBK"));
			}
		}
		// The number follows the first four characters of the last reply; a reply without one
		// throws NumberFormatException.
		return Integer.parseInt(reply.substring(4).trim());
	}

	/** The programs given files, in the order of their "program putfile". */
	private List<Integer> putIds() {
		// "program putfile " is 16 characters, so substring(16) leaves the id: "program putfile
		// 12" gives 12.
		return server.getCommands().stream().filter(c -> c.startsWith("program putfile "))
				.map(c -> Integer.parseInt(c.substring(16))).collect(Collectors.toList());
	}

	/** The main screen behind the registration check, on the program manager's page. */
	private MainActivityCT openLibrary(String user, String password, int level) {
		logonAs(user, password, level);
		MainActivityCT main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		View entry = main.findViewById(R.id.menu_container).findViewWithTag(main.getString(R.string.tag_programmanager_str));
		main.showFragment(entry);
		// Idling commits the fragment transaction so page() can find it by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private View page(MainActivityCT main) {
		return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tag_programmanager_str)).getView();
	}

	private GridView grid(MainActivityCT main) {
		return page(main).findViewById(R.id.grid_programmanager_id);
	}

	/** The play task screen as the file-play page's "new" starts it. */
	private NewFilePlayTaskActivityCT newPlayTask() {
		return Robolectric.buildActivity(NewFilePlayTaskActivityCT.class,
				new Intent(app, NewFilePlayTaskActivityCT.class).setAction("new")).setup().get();
	}

	/** Long-presses a grid item and picks an entry of its pop-up. */
	private void longPress(GridView grid, int position, int entry) {
		// The item view is made fresh from the adapter and passed to the listener, which places
		// its pop-up by that view.
		View item = grid.getAdapter().getView(position, null, grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, position);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	/** Picks a file through SelFileActivityCT as the screen starts it, and hands the result back. */
	private void pickFile(NewProgram np, String name) {
		np.findViewById(R.id.selmp3file_program_id).performClick();
		Intent request = shadowOf(np).getNextStartedActivityForResult().intent;
		// The file picker is opened in type 1 here, 2 for uploads and 0 for the play task.
		assertEquals(1, request.getIntExtra("FILESELECTTYPE_KEY", -1));
		SelFileActivityCT sel = Robolectric.buildActivity(SelFileActivityCT.class, request).setup().get();
		tap(sel, name);
		// A single tap both picks the file and finishes the picker.
		assertTrue(sel.isFinishing());
		shadowOf(np).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	/** The main menu's upload entry, then "file" or "media" in its dialog. */
	private SelFileActivityCT openUpload(MainActivityCT main, int button) throws Exception {
		main.findViewById(R.id.llFileUpload).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Uploads use a plain start, not one for result, so the next started activity holds the
		// intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("FILESELECTTYPE_KEY", -1));
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(SelFileActivityCT.class), intent).setup().get();
	}

	/** The play task's "add file" entry, then "file" or "media" in its dialog; returns the request. */
	private Intent openPicker(NewFilePlayTaskActivityCT task, int button) {
		task.listViews.get(0).findViewById(R.id.add_file_selprogramitem_id).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(task).getNextStartedActivityForResult();
		// The play task asks with request code 3.
		assertEquals(3, request.requestCode);
		assertEquals(0, request.intent.getIntExtra("FILESELECTTYPE_KEY", -1));
		return request.intent;
	}

	/** The picker's list once it shows these files. */
	private AdapterView<?> listing(SelFileActivityCT picker, String... names) {
		AdapterView<?> list = picker.findViewById(R.id.list_selfile_id);
		// Waits until every given name is listed, since the list fills after setup returns.
		waitFor("the files", () -> fileNames(list).containsAll(List.of(names)));
		return list;
	}

	private void tap(SelFileActivityCT picker, String name) {
		AdapterView<?> list = listing(picker, name);
		list.performItemClick(null, fileNames(list).indexOf(name), 0);
	}

	private void tick(SelFileActivityCT picker, String... names) {
		AdapterView<?> list = listing(picker, names);
		// Each tick clicks the checkbox on a freshly made row view, so its effect must land in the
		// adapter's selection, which chosen() reads.
		for (String name : names)
			list.getAdapter().getView(fileNames(list).indexOf(name), null, list).findViewById(R.id.check_sel_id).performClick();
	}

	private static int chosen(SelFileActivityCT picker) {
		// Sums the list sizes across the adapter's selection map.
		return picker.mSelFileAdapter.getSelFileMap().values().stream().mapToInt(List::size).sum();
	}

	/** Confirms, picks private, and runs the uploads, noting every progress text shown. */
	private Set<String> upload(SelFileActivityCT picker) {
		picker.findViewById(R.id.title_right_bt_id).performClick();
		Dialog attr = ShadowDialog.getLatestDialog();
		attr.findViewById(R.id.rb_private).performClick();
		attr.findViewById(R.id.ok_bt).performClick();
		Set<String> shown = new LinkedHashSet<>();
		String done = picker.getString(R.string.fileupload_success_str);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Gives up after 20 seconds of wall time, and the assertion below then fails.
		long end = System.currentTimeMillis() + 20000;
		while (!shown.contains(done) && System.currentTimeMillis() < end) {
			// When the looper has nothing to run, a short sleep lets other work post its next
			// task.
			if (looper.isIdle()) {
				SystemClock.sleep(5);
			} else {
				// Tasks run one at a time and the progress text is read after each, so messages
				// shown only briefly are still caught.
				looper.runOneTask();
				if (progressText() != null)
					shown.add(progressText().toString());
			}
		}
		assertTrue("the uploads end: " + shown, shown.contains(done));
		return shown;
	}

	/** Adds an MP3 to the device's audio library and writes it where its row says. */
	private File addToMedia(String name, byte[] data) throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
		row.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
		Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		File f;
		// The DATA column gives the path the row points at; the bytes are written there so the
		// pickers find a real file.
		try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			f = new File(c.getString(0));
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private static List<String> programNames(List<ProgramTreeBranch> programs) {
		return programs.stream().map(p -> p.mstrProgramName).collect(Collectors.toList());
	}

	private static List<String> fileNames(AdapterView<?> list) {
		return texts(list, R.id.selfile_txtview_id);
	}

	private static CharSequence progressText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is a ProgressDialog that is showing.
		return d instanceof ProgressDialog && d.isShowing() ? shadowOf((ProgressDialog) d).getMessage() : null;
	}

	/** An MP3 of a 440 Hz tone, made by the app's encoder. */
	private static byte[] mp3(int seconds) {
		// 16-bit mono at 44100 samples a second is 88200 bytes a second, so 3 seconds is 264600
		// bytes.
		byte[] pcm = new byte[44100 * 2 * seconds];
		for (int i = 0; i < pcm.length / 2; i++) {
			// A 440 Hz sine of amplitude 8000; each sample is stored low byte first.
			int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		LameUtil lame = new LameUtil();
		lame.initlame(true);
		byte[] buf = new byte[pcm.length];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// encodebuffer returns the count of MP3 bytes written to buf, and encodeflush adds the
		// last frames.
		out.write(buf, 0, lame.encodebuffer(pcm, pcm.length, buf, buf.length, true));
		out.write(buf, 0, lame.encodeflush(buf, buf.length));
		return out.toByteArray();
	}

	/** Writes a file into the external storage folder, where SelFileActivityCT starts. */
	private static File write(String name, byte[] data) throws Exception {
		File f = new File(UIUtil.getSDCardPath(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** The names the grid shows. */
	private static List<String> names(AdapterView<?> grid) {
		return texts(grid, R.id.name_programbranch_id);
	}

	/** The text each item of a list or grid shows in this view. */
	private static List<String> texts(AdapterView<?> items, int id) {
		List<String> texts = new ArrayList<>();
		// Each row is made fresh with no recycled view, and its text is read from the given view
		// id.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			texts.add(((TextView) items.getAdapter().getView(i, null, items).findViewById(id)).getText().toString());
		return texts;
	}
}
