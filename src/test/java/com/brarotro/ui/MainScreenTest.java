/*
 * Builds the main activity after a teacher logon made by logonAs and drives it through its menu,
 * sliding panel, logout, exit, About and trial-notice paths. Most tests use start(); those whose
 * click ends the activity go through startAndClick, which advances the main looper three seconds
 * and then requires the activity to be finishing. Page checks look fragments up by the tag their
 * menu entry carries. Other checks read the next started activity or the latest dialog from
 * Robolectric's shadows.
 */
package com.brarotro.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.brarotro.AppTestBase;
import com.brarotro.data.LogonInfo;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.customview.SlidingView;
import com.brarotro.ui.fragment.CTastFragment;
import com.brarotro.ui.fragment.ProgramManagerFragment;
import com.brarotro.ui.fragment.RealtimeFilePlayFragment;
import com.brarotro.ui.fragment.RealtimeStreamPlayFragment;
import com.brarotro.ui.fragment.ServiceManagerFragment;
import com.brarotro.ui.fragment.SoundcardCaptureFragment;
import com.brarotro.ui.fragment.TerminalStatusFragment;
import com.cn.lanvovia.ac.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a logon leaves it: the menu and its pages, logout, exit, About, trial notice. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	private MainActivityCT start() {
		// Logon state must exist before the build, since the screen shows the user name right
		// after setup.
		logonAs("teacher", "teacher", 20);
		return Robolectric.buildActivity(MainActivityCT.class).setup().get();
	}

	/** Clicks the entry and lets a delayed finish (when a page is still busy) run. */
	private MainActivityCT startAndClick(int id) {
		MainActivityCT main = start();
		main.findViewById(id).performClick();
		// Three seconds of looper time; the isFinishing check right after fails if the finish is
		// put off any longer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(main.isFinishing());
		return main;
	}

	@Test
	public void menuEntriesShowTheirPages() {
		MainActivityCT main = start();
		assertEquals("teacher", ((TextView) main.findViewById(R.id.tvUsername)).getText().toString());
		// The menu is taken as the parent of one known entry, so every sibling is visited in
		// layout order.
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.realtimefileplay_id).getParent();
		List<Class<?>> shown = new ArrayList<>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View entry = menu.getChildAt(i);
			// Children without a tag are not page entries and are skipped.
			if (entry.getTag() == null)
				continue;
			entry.performClick();
			// Fragment transactions commit on the main looper, so it is idled before the lookup.
			shadowOf(Looper.getMainLooper()).idle();
			Fragment page = main.getSupportFragmentManager().findFragmentByTag(entry.getTag().toString());
			assertTrue(entry.getTag() + " shown", page != null && page.isVisible());
			for (Fragment other : main.getSupportFragmentManager().getFragments())
				assertTrue(other == page || other == null || other.isHidden());
			shown.add(page.getClass());
		}
		// The seven pages in menu order, so a reordered or missing entry fails here.
		assertEquals(Arrays.asList(RealtimeFilePlayFragment.class, RealtimeStreamPlayFragment.class,
				SoundcardCaptureFragment.class, ProgramManagerFragment.class, CTastFragment.class,
				TerminalStatusFragment.class, ServiceManagerFragment.class), shown);
	}

	@Test
	public void slidingRegistersScrollListenerOnce() {
		MainActivityCT main = start();
		SlidingView content = (SlidingView) main.findViewById(R.id.frament_view_container);
		ViewTreeObserver observer = main.findViewById(R.id.menu_container).getViewTreeObserver();
		content.scrollTo(-100, 0);
		// Reads the observer's private listener list by reflection and records its size after the
		// first scroll.
		Object listeners = ReflectionHelpers.getField(observer, "mOnScrollChangedListeners");
		int once = ReflectionHelpers.callInstanceMethod(listeners, "size");
		content.scrollTo(-200, 0);
		content.scrollTo(-300, 0);
		// Two more scrolls must leave the count unchanged, so scrolling adds its listener at most
		// once.
		assertEquals(once, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
	}

	@Test
	public void aPageChosenBeforeTheScreenIsShownSlidesIn() {
		logonAs("teacher", "teacher", 20);
		// Only create runs here, so the page is chosen while the screen is not yet started or
		// visible.
		ActivityController<MainActivityCT> controller = Robolectric.buildActivity(MainActivityCT.class).create();
		MainActivityCT main = controller.get();
		main.showFragment(main.findViewById(R.id.realtimefileplay_id));
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a second of looper time the content panel must report itself shown.
		assertTrue(((SlidingView) main.findViewById(R.id.frament_view_container)).isshowContent());
	}

	@Test
	public void logoutGoesBackToLogon() {
		MainActivityCT main = startAndClick(R.id.logout_imagev);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LogAcitivityCT.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void exitClosesTheApp() {
		MainActivityCT main = startAndClick(R.id.ivExit);
		// Exit finishes the screen with no activity started after it.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutOpensAboutScreen() {
		MainActivityCT main = start();
		main.findViewById(R.id.ivAbout).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		// Building the About activity from the same intent checks that it starts from what the
		// main screen sends.
		Robolectric.buildActivity(AboutActivity.class, next).setup();
	}

	@Test
	public void trialVersionShowsNotice() {
		// Type code 200 with a terminal limit of 15 is set on the logon singleton before the
		// screen is built; this is the case that raises the notice.
		LogonInfo.getInstance().setTypeCode(200);
		LogonInfo.getInstance().setTermMaxCount(15);
		MainActivityCT main = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		android.app.Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg != null && dlg.isShowing());
		// The notice text is the version tip string formatted with the limit, 15 here.
		assertEquals(String.format(main.getString(R.string.version_test_tip_message), 15),
				((TextView) dlg.findViewById(R.id.name_id)).getText().toString());
		assertFalse(main.isFinishing());
		// The screen stays open while the notice shows; cancelling it finishes the screen.
		dlg.findViewById(R.id.cancel_bt).performClick();
		assertTrue(main.isFinishing());
	}
}
