/*
 * Drives the app's live speech, saved speech records and sound card screens end to end under
 * Robolectric, against the test server and database that AppTestBase provides. Each test logs on
 * through start(), opens a page with open(), and answers the terminal picker with pick(). It then
 * checks what reached the server through commands(), the session getters and datagram counts, and
 * what reached the database through stored(). Some helpers must run in order: next() only peeks
 * the pending request, so back() can still take it. The shared ShadowAudioRecord source that
 * microphone() installs is cleared after each test.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.data.LogonInfo;
import com.brarotro.data.SpeakData;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.db.DBAdapter;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.customview.SlidingView;
import com.brarotro.ui.speak.NewSpeakRecord;
import com.brarotro.ui.speak.TermHistoryRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live speech, its saved terminal records, and the server's sound cards, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeechAndSoundcardTest extends AppTestBase {
	/**
	 * Set by start(); every helper that touches the main screen needs start() to have run first.
	 */
	MainActivityCT main;

	@After
	public void tearDown() {
		// The audio source is static Robolectric state, so without this a later test's AudioRecord
		// would still read this test's tone.
		ShadowAudioRecord.clearSource();
	}

	/** The main screen behind the logon, with the terminals read by the terminal page's term list. */
	void start(String user, int level) {
		// The password is the user name as well, which is why the refusal test can later restore
		// "admin" as the working password.
		logonAs(user, user, level);
		main = Robolectric.buildActivity(MainActivityCT.class).setup().get();
		open(R.string.tag_terminalstatus_str);
		// Every test relies on exactly three terminals, with IDs 1 to 3 named "Room 101", "Room
		// 102" and "Hall".
		waitFor("the term list", () -> TermDataMana.getInstance().size() == 3);
	}

	/** Opens the menu (Back) and clicks its entry tagged so, drawing the menu's slides. */
	Fragment open(int tagRes) {
		String tag = main.getString(tagRes);
		// The menu is only opened when it is closed, because a second Back would close it again
		// and the tagged entry would not be clickable.
		if (((SlidingView) main.findViewById(R.id.frament_view_container)).isMenuClose()) {
			main.onBackPressed();
			frames();
		}
		main.getWindow().getDecorView().findViewWithTag(tag).performClick();
		frames();
		// Null if no fragment was added under that tag.
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Robolectric draws no frames: draw them, so SlidingView scrolls and MainActivityCT's scroll
	 * listener sees where a slide ends. */
	void frames() {
		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor's current size, so this works only once the activity has been
		// laid out by setup().
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			// Twenty 20 ms steps advance 400 ms of main-looper time, and each step is drawn and
			// then its scroll reported.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(canvas);
			// dispatchOnScrollChanged is hidden platform API, so reflection is the only way to
			// fire the scroll listeners that a real frame would fire.
			ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnScrollChanged");
		}
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the picker the screen opened with these term IDs, as SeltermActivity's confirm does. */
	static void pick(Activity from, Integer... ids) {
		// getNext removes the request, so a second pick needs a second request from the screen.
		Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(SeltermActivity.class.getName(), req.getComponent().getClassName());
		shadowOf(from).receiveResult(req, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("SELTERM_KEY", new ArrayList<>(Arrays.asList(ids))));
		// Idling runs the onActivityResult work that the result posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog on top. */
	static void inDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps the server's order. Note that "session " with a space skips any command that only
	 * starts with "session" and has no space after it.
	 */
	List<String> commands(String prefix) {
		List<String> out = new ArrayList<>();
		for (String c : server.getCommands())
			if (c.startsWith(prefix))
				out.add(c);
		return out;
	}

	int onlySession() {
		// Fails through waitFor if a second session appears, so the returned ID is unambiguous.
		waitFor("a session", () -> server.getSessionIds().size() == 1);
		return server.getSessionIds().iterator().next();
	}

	/** The live page, these terminals picked. */
	Fragment live(Integer... ids) {
		Fragment live = open(R.string.tag_realtimestreamplay_str);
		click(live.getView(), R.id.sel_termlisten_id);
		pick(main, ids);
		return live;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A microphone that gives one second of a 440 Hz tone, then nothing. */
	static void microphone() {
		int[] given = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				// 88200 bytes is 44100 16-bit samples, which is one second at 44100 Hz mono. After
				// that, each read idles 5 ms and returns nothing.
				if (given[0] >= 88200) {
					sleep(5);
					return 0;
				}
				// given[0] counts bytes, so given[0] / 2 is the sample index. For example, at byte
				// 2 the sample is 8000·sin(2π·440/44100) ≈ 501.
				for (int i = 0; i + 1 < len; i += 2, given[0] += 2) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given[0] / 2) / 44100.0));
					// Low byte first, which makes the PCM little-endian.
					b[off + i] = (byte) s;
					b[off + i + 1] = (byte) (s >> 8);
				}
				return len;
			}
		});
	}

	@Test
	public void liveSpeechStreamsTheMicrophoneToThePickedTerminals() {
		microphone();
		start("admin", 0);
		Fragment live = live(1, 3);
		View v = live.getView();
		// One list row for each picked terminal.
		assertEquals(2, ((ListView) v.findViewById(R.id.list_term_id)).getAdapter().getCount());

		click(v, R.id.start_realtimestream_id);
		int sid = onlySession();
		waitFor("audio datagrams", () -> server.getUdpPackets(sid) > 10);
		assertEquals(Arrays.asList(1, 3), server.getSessionTerms(sid));
		assertEquals("1", server.getSessionValue(sid, "STAT"));
		// Index 0 is skipped, and the three commands after it must arrive in exactly this order:
		// the terms, a volume of 40, then STAT=1.
		assertEquals(Arrays.asList("session add_term " + sid + ",1,3", "session playvol " + sid + ",40",
				"session set " + sid + "\tSTAT=1"), commands("session ").subList(1, 4));

		// the tone is over: what the encoder still holds goes out with the stop
		waitFor("the last frames", () -> {
			// The wait ends only when no datagram arrives during 300 ms of real time, so any later
			// datagram can only come from the stop.
			long n = server.getUdpPackets(sid);
			sleep(300);
			return n == server.getUdpPackets(sid);
		});
		long before = server.getUdpPackets(sid);
		((ConfirmDlg.IUICallBack) live).deleteItem(0); // a row's removal is still running at the stop
		click(v, R.id.stop_realtimestream_id);
		waitFor("session rm", () -> server.getSessionIds().isEmpty());
		// The stop sends exactly one datagram more than the quiet count.
		assertEquals(before + 1, server.getUdpPackets(sid));
		assertTrue(commands("session rm").contains("session rm " + sid));
	}

	@Test
	public void whileLiveTheVolumeBarAndRowRemovalReachTheSession() {
		microphone();
		start("admin", 0);
		Fragment live = live(1, 2);
		View v = live.getView();
		click(v, R.id.start_realtimestream_id);
		int sid = onlySession();
		waitFor("the session's start", () -> "1".equals(server.getSessionValue(sid, "STAT")));

		SeekBar bar = v.findViewById(R.id.adjvol);
		// Setting the progress alone is not enough; the start and stop of a touch are replayed so
		// the page handles a finished drag.
		bar.setProgress(28);
		((SeekBar.OnSeekBarChangeListener) live).onStartTrackingTouch(bar);
		((SeekBar.OnSeekBarChangeListener) live).onStopTrackingTouch(bar);
		waitFor("session playvol", () -> "28".equals(server.getSessionValue(sid, "PLAYVOL")));

		ListView list = v.findViewById(R.id.list_term_id);
		click(v, R.id.btnTermSet);
		// Drawing frames lets the sliding list show its delete buttons before a row is clicked.
		frames();
		list.getChildAt(0).findViewById(R.id.del_term_id).performClick();
		inDialog(R.id.ok_bt);
		// Removing terminal 1 from the live session leaves only terminal 2.
		waitFor("session rm_term", () -> server.getSessionTerms(sid).equals(Arrays.asList(2)));
		waitFor("the row's removal", () -> list.getAdapter().getCount() == 1);
		assertEquals("session rm_term " + sid + ",1", commands("session rm_term").get(0));

		frames();
		list.getChildAt(0).findViewById(R.id.del_term_id).performClick();
		inDialog(R.id.ok_bt);
		// Removing the last row removes the whole session, not just its terminal.
		waitFor("session rm", () -> server.getSessionIds().isEmpty());
		assertEquals(0, list.getAdapter().getCount());

		// its view gone, the page still stops as a logout asks
		main.getSupportFragmentManager().beginTransaction().detach(live).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// clearAll must still succeed after the detach, when the page no longer has its view.
		assertTrue(((MainActivityCT.IFragmentCallBack) live).clearAll());
	}

	@Test
	public void theChosenTerminalsAreSavedAsANamedRecord() {
		start("teacher", 20);
		View v = live(1, 3).getView();
		click(v, R.id.btnSaveRecord);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).setText("Morning");
		inDialog(R.id.ok_bt);
		// saving again offers to overwrite the same record
		click(v, R.id.btnSaveRecord);
		// The second dialog is prefilled with the first name. Confirming it keeps a single record,
		// so the next read returns null.
		assertEquals("Morning", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).getText().toString());
		inDialog(R.id.ok_bt);

		DBAdapter db = new DBAdapter(app);
		// This open must succeed for the teacher's name before its records are read.
		assertTrue(db.openDb2("teacher"));
		SpeakData rec = db.getNextSpeakRecord();
		assertEquals("Morning", rec.getName());
		assertEquals(Arrays.asList(1, 3), ids(rec.getTermArray()));
		assertEquals(null, db.getNextSpeakRecord());
		db.closeDb2();
	}

	static List<Integer> ids(List<TermSubData> terms) {
		List<Integer> out = new ArrayList<>();
		for (TermSubData t : terms)
			out.add(t.mID);
		return out;
	}

	/** Saves a record as the given user would have. */
	void record(String user, String name, Integer... ids) {
		// The current user name is swapped in and then restored, so the record is filed under the
		// given user without changing who is logged on.
		String me = LogonInfo.getInstance().getUserName();
		LogonInfo.getInstance().setUserName(user);
		ArrayList<TermSubData> terms = new ArrayList<>();
		for (int id : ids) {
			TermSubData t = new TermSubData();
			t.mID = id;
			// getByID is used without a null check, so every ID must be one of the three loaded
			// terminals.
			t.mName = TermDataMana.getInstance().getByID(id).mName;
			terms.add(t);
		}
		new DBAdapter(app).insertSpeakRecord(name, terms);
		LogonInfo.getInstance().setUserName(me);
	}

	/** Starts the screen that the given one has just asked for. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Peeks rather than takes, leaving the request queued for back() to deliver the result
		// against.
		Intent req = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), req.getComponent().getClassName());
		return Robolectric.buildActivity(cls, req).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	static void back(Activity from, Activity done) {
		assertTrue(done.isFinishing());
		// getNext takes the request that next() left queued, so each back() pairs with one next().
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
				shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theRecordChosenOnTheRecordsScreenIsLoadedIntoTheLivePage() {
		start("teacher", 20);
		record("admin", "Hall", 3);
		// One record for each user, so the level-20 teacher should see only "Rooms".
		record("teacher", "Rooms", 1, 2);
		View v = open(R.string.tag_realtimestreamplay_str).getView();
		click(v, R.id.btnHistoryRecord);
		TermHistoryRecord records = next(main, TermHistoryRecord.class);
		ListView list = records.findViewById(R.id.listView);
		waitFor("the teacher's records", () -> list.getAdapter().getCount() == 1);
		// The 50 ms idle lets the list lay out its rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		click(list.getChildAt(0), R.id.ivRadio);
		click(records.getWindow().getDecorView(), R.id.title_right_bt_id);
		back(main, records);
		click(v, R.id.btnTermSet);
		frames();
		// Terminals 1 and 2 of the chosen record fill the live page's list.
		assertEquals(Arrays.asList("Room 101", "Room 102"), texts(v.findViewById(R.id.list_term_id), R.id.seleted_term_id));

		// an administrator sees every user's records
		LogonInfo.getInstance().setUserLevel(0);
		ListView all = Robolectric.buildActivity(TermHistoryRecord.class).setup().get().findViewById(R.id.listView);
		waitFor("all records", () -> all.getAdapter().getCount() == 2);
	}

	@Test
	public void recordsAreEditedCreatedAndDeletedOnTheRecordsScreen() {
		start("admin", 0);
		record("admin", "Rooms", 1, 2);
		View v = open(R.string.tag_realtimestreamplay_str).getView();
		click(v, R.id.btnHistoryRecord);
		TermHistoryRecord records = next(main, TermHistoryRecord.class);
		ListView list = records.findViewById(R.id.listView);
		View title = records.getWindow().getDecorView();
		waitFor("the records", () -> list.getAdapter().getCount() == 1);

		// a row tap edits: rename, add a terminal, remove a row
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Tapping a row opens the record in the editor instead of choosing it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		NewSpeakRecord edit = next(records, NewSpeakRecord.class);
		((EditText) edit.findViewById(R.id.etSpeakName)).setText("Rooms and hall");
		// The editor's second title button opens the terminal picker.
		click(edit.getWindow().getDecorView(), R.id.title_right2_bt_id);
		pick(edit, 1, 2, 3);
		ListView rows = edit.findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Row 0 holds terminal 1, so the saved record keeps 2 and 3.
		click(rows.getChildAt(0), R.id.del_term_id);
		// The first title button saves, and the dialog confirms before the editor finishes.
		click(edit.getWindow().getDecorView(), R.id.title_right_bt_id);
		inDialog(R.id.ok_bt);
		back(records, edit);
		SpeakData kept = stored().get(0);
		assertEquals("Rooms and hall", kept.getName());
		assertEquals(Arrays.asList(2, 3), ids(kept.getTermArray()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The records screen shows the new name after the edit result comes back.
		assertEquals("Rooms and hall", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

		// the title's new-record button
		assertEquals(View.VISIBLE, title.findViewById(R.id.title_right2_bt_id).getVisibility());
		click(title, R.id.title_right2_bt_id);
		NewSpeakRecord made = next(records, NewSpeakRecord.class);
		((EditText) made.findViewById(R.id.etSpeakName)).setText("Hall");
		click(made.getWindow().getDecorView(), R.id.title_right2_bt_id);
		pick(made, 3);
		click(made.getWindow().getDecorView(), R.id.title_right_bt_id);
		inDialog(R.id.ok_bt);
		back(records, made);
		assertEquals(2, stored().size());
		assertEquals(2, list.getAdapter().getCount());

		// choose the new record, then a long press deletes the first one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The second row, the new "Hall", is chosen before the first row is deleted.
		click(list.getChildAt(1), R.id.ivRadio);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// The long press opens a popup window, and its delete entry is followed by a confirm
		// dialog.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rlDelete).performClick();
		inDialog(R.id.ok_bt);
		assertEquals(Arrays.asList("Hall"), names(stored()));
		click(title, R.id.title_right_bt_id);
		// Deleting another row leaves the choice in place, so confirming returns "Hall" by name.
		assertEquals("Hall", shadowOf(records).getResultIntent().getStringExtra("SELSPEAKNAME_KEY"));
	}

	List<SpeakData> stored() {
		DBAdapter db = new DBAdapter(app);
		// A null name is used here to read every stored record whatever its user; whether the open
		// succeeded is not checked.
		db.openDb2(null);
		List<SpeakData> out = new ArrayList<>();
		// Reads one record at a time until getNextSpeakRecord returns null.
		for (SpeakData d = db.getNextSpeakRecord(); d != null; d = db.getNextSpeakRecord())
			out.add(d);
		db.closeDb2();
		return out;
	}

	static List<String> names(List<SpeakData> records) {
		List<String> out = new ArrayList<>();
		for (SpeakData d : records)
			out.add(d.getName());
		return out;
	}

	static List<String> texts(ListView list, int id) {
		// The idle lets the rows lay out first. Only the laid-out children are read, which covers
		// these short lists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/** The sound card page's list, its cards listed. */
	ListView cards(View page) {
		ListView list = page.findViewById(R.id.list_id);
		// The server offers exactly two cards in these tests.
		waitFor("the sound cards", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	/** A card's row opens its configuration, where these terminals are picked. */
	SoundcardConfigActivityCT configure(ListView cards, int row, Integer... ids) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The row index is passed as both position and ID.
		cards.performItemClick(cards.getChildAt(row), row, row);
		SoundcardConfigActivityCT c = Robolectric.buildActivity(SoundcardConfigActivityCT.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		click(c.getWindow().getDecorView(), R.id.sel_termlisten_id);
		// With no IDs the picker returns an empty list, which the refusal test uses.
		pick(c, ids);
		return c;
	}

	@Test
	public void theSoundCardPageListsTheServersCardsAndRefreshes() {
		start("admin", 0);
		View page = open(R.string.tag_soundcard_capture_str).getView();
		ListView list = cards(page);
		assertEquals(Arrays.asList("Line In", "Microphone"), texts(list, R.id.name_id));
		click(page, R.id.title_right_bt_id);
		// Two soundcardlist commands in total, one for the first load and one for the refresh, and
		// the list holds the same two cards again.
		waitFor("the list again", () -> commands("SvrRTime soundcardlist").size() == 2 && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Line In", "Microphone"), texts(list, R.id.name_id));

		Fragment cards = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tag_soundcard_capture_str));
		click(page, R.id.title_right_bt_id); // left while loading: the connection ends with the view
		main.getSupportFragmentManager().beginTransaction().detach(cards).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// After the detach the page's connection thread field must be cleared.
		assertNull((Object) ReflectionHelpers.getField(cards, "mShortConnectingThread"));
	}

	@Test
	public void aCardListCutShortOrResetEndsWithTheProgressHidden() throws Exception {
		start("admin", 0);
		LogonInfo.getInstance().setServerPort(cutShortServer(false, "000 0\n")); // the connection ends after the logon's reply
		Fragment cards = open(R.string.tag_soundcard_capture_str);
		waitFor("the list's end", () -> ReflectionHelpers.getField(cards, "mShortConnectingThread") == null);
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());

		// Reset so that the wait below cannot match a toast left from earlier.
		ShadowToast.reset();
		LogonInfo.getInstance().setServerPort(cutShortServer(true)); // the logon answered by a reset
		click(cards.getView(), R.id.title_right_bt_id);
		// A reset during the logon must end with the connection-failure toast.
		waitFor("the failure", () -> main.getString(R.string.connectserverfail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertNull((Object) ReflectionHelpers.getField(cards, "mShortConnectingThread"));
		assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void aCardsTerminalsArePickedListedAndRemoved() {
		start("admin", 0);
		SoundcardConfigActivityCT config = configure(cards(open(R.string.tag_soundcard_capture_str).getView()), 0, 1, 2, 3);
		View root = config.getWindow().getDecorView();
		ListView list = config.findViewById(R.id.list_term_id);
		assertEquals(Arrays.asList("Room 101", "Room 102", "Hall"), texts(list, R.id.seleted_term_id));

		click(list.getChildAt(1), R.id.del_term_id);
		// Removing row 1 drops "Room 102".
		assertEquals(Arrays.asList("Room 101", "Hall"), texts(list, R.id.seleted_term_id));
		click(root, R.id.sel_termlisten_id);
		Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
		// Reopening the picker passes on the current selection of terminals 1 and 3.
		assertEquals(Arrays.asList(1, 3), picker.getIntegerArrayListExtra("SELTERM_KEY"));

		click(root, R.id.clear_sel_termlisten_id);
		inDialog(R.id.ok_bt);
		assertEquals(0, list.getAdapter().getCount());
		// After the confirmed clear, the hint that asks for terminals is shown again.
		assertEquals(View.VISIBLE, root.findViewById(R.id.tip_user_sel_term_id).getVisibility());
	}

	@Test
	public void aCardStartsAndStopsFromItsConfiguration() {
		start("admin", 0);
		View root = configure(cards(open(R.string.tag_soundcard_capture_str).getView()), 1, 1, 2).getWindow().getDecorView();
		click(root, R.id.start_realtimestream_id);
		int sid = onlySession();
		waitFor("the heartbeat", () -> commands("SvrRTime heartbeat").contains("SvrRTime heartbeat " + sid));
		// Row 1, the second card, is card 2 on the server; the logout test maps row 0 to card 1.
		assertEquals(2, server.getSessionCard(sid));
		assertEquals(Arrays.asList(1, 2), server.getSessionTerms(sid));
		assertEquals("1", server.getSessionValue(sid, "STAT"));
		// The session is named from the card's name followed by a fixed suffix.
		assertEquals("Microphone声卡采播", server.getSessionValue(sid, "NAME"));
		// The start and stop buttons swap only after the session is up.
		waitFor("the stop button", () -> root.findViewById(R.id.stop_realtimestream_id).getVisibility() == View.VISIBLE);

		click(root, R.id.stop_realtimestream_id);
		waitFor("session rm", () -> server.getSessionIds().isEmpty());
		assertTrue(commands("SvrRTime stop").contains("SvrRTime stop " + sid));
		waitFor("the start button", () -> root.findViewById(R.id.start_realtimestream_id).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aCardStartedFromItsRowStopsOnLogout() {
		start("admin", 0);
		ListView cards = cards(open(R.string.tag_soundcard_capture_str).getView());
		// Terminal 3 is configured, then the screen is left without starting.
		configure(cards, 0, 3).findViewById(R.id.goback_imagev).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The row's own button starts the card with the configured terminals.
		click(cards.getChildAt(0), R.id.verb_id);
		int sid = onlySession();
		waitFor("the heartbeat", () -> commands("SvrRTime heartbeat").contains("SvrRTime heartbeat " + sid));
		assertEquals(1, server.getSessionCard(sid));

		// Logging out must stop the card's session on the server.
		main.findViewById(R.id.logout_imagev).performClick();
		waitFor("session rm", () -> server.getSessionIds().isEmpty());
		assertTrue(commands("SvrRTime stop").contains("SvrRTime stop " + sid));
		// The 2 s idle lets the logout's delayed move to the logon screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LogAcitivityCT.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startingWithNoTerminalOrSavingWithNoNameIsRefused() {
		start("admin", 0);
		View v = open(R.string.tag_realtimestreamplay_str).getView();
		click(v, R.id.start_realtimestream_id);
		assertEquals(main.getString(R.string.please_select_term_str), ShadowToast.getTextOfLatestToast());
		// The refused start leaves the button usable.
		assertTrue(v.findViewById(R.id.start_realtimestream_id).isClickable());

		click(v, R.id.sel_termlisten_id);
		pick(main, 2);
		LogonInfo.getInstance().setUserPassword("wrong"); // the logon refused: the start can be tried again
		click(v, R.id.start_realtimestream_id);
		// A wrong password makes the server refuse the logon, which shows this toast instead of
		// starting.
		waitFor("the refusal", () -> main.getString(R.string.logonserverfail_str).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(v.findViewById(R.id.start_realtimestream_id).isClickable());
		// After the refusal the button is usable again and the progress bar is hidden.
		assertEquals(View.GONE, v.findViewById(R.id.progressbar).getVisibility());
		LogonInfo.getInstance().setUserPassword("admin");
		click(v, R.id.btnSaveRecord);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).setText("");
		inDialog(R.id.ok_bt);
		assertEquals(main.getString(R.string.name_not_null), ShadowToast.getTextOfLatestToast());
		// An empty name keeps the save dialog open and writes nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, stored().size());

		click(configure(cards(open(R.string.tag_soundcard_capture_str).getView()), 0).getWindow().getDecorView(),
				R.id.start_realtimestream_id);
		// The configuration screen's own message for a start with no terminals.
		assertEquals("请先选择终端.", ShadowToast.getTextOfLatestToast());
		// Neither refused start sent any session command to the server.
		assertEquals(Arrays.asList(), commands("session"));
	}
}
