/*
 * Starts the app as a launcher would: it resolves the launch intent's component by class name and
 * builds that activity, which must be FlashAcitivty. After two seconds of main-looper time, it
 * builds the activity the splash started, which must be LogAcitivityCT.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotro.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity as a phone starts it, the splash, then the logon screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsSplashThenLogon() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("screen: " + splash.getClass().getSimpleName());
		assertEquals(FlashAcitivty.class, splash.getClass());

		// Moves the main looper's clock forward two seconds so any start the splash posted with a
		// delay up to then has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity logon = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("screen: " + logon.getClass().getSimpleName());
		assertEquals(LogAcitivityCT.class, logon.getClass());
	}
}
