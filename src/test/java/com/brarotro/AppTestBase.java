package com.brarotro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.TermDataMana;
import com.brarotro.ipaircontrol.R;
import com.brarotro.ui.MainActivityCT;
import com.brarotro.util.GlobalOb;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import stubs.BroadcastServerStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the broadcast server's stand-in on 127.0.0.1 for each test and points the app's server
 * settings at it; {@link #logonAs} leaves LogonInfo as a successful logon does, so that a test
 * starts behind the registration check, which the stand-in always refuses.
 */
public abstract class AppTestBase {
	protected BroadcastServerStub server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = BroadcastServerStub.start(0);
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the server address is in place before any activity
		// built in the test reads it.
		app.getSharedPreferences("BRAROTROSharedPreferences", Context.MODE_PRIVATE).edit()
				.putString("SERVERIP_IConstant", "127.0.0.1")
				.putInt("SERVERPORT_IConstant", server.getPort())
				.commit();
	}

	@After
	public void stopServer() {
		server.close();
		// These singletons are reset after each test so no test starts with the logon, terminals
		// or programs an earlier one left.
		LogonInfo.destroy();
		GlobalOb.destroy();
		TermDataMana.destroy();
		ProgramDataMana.destroy();
	}

	protected void logonAs(String user, String password, int level) {
		LogonInfo info = LogonInfo.getInstance();
		info.setUserName(user);
		info.setUserPassword(password);
		info.setServerIp("127.0.0.1");
		info.setServerPort(server.getPort());
		info.setUserLevel(level);
	}

	/** The terminal page's term list fills TermDataMana, as its own loader (behind the registration check) would. */
	protected void loadTerms(MainActivityCT main) {
		main.showFragment(main.getWindow().getDecorView().findViewWithTag(main.getString(R.string.tag_terminalstatus_str)));
		waitFor("the terminals", () -> TermDataMana.getInstance().size() == 3);
	}

	/**
	 * A server for one connection on 127.0.0.1, for replies the stand-in never gives: each command
	 * read gets the next reply; after the last, one more command is read and the connection ends,
	 * by a reset (RST) when reset is set. Returns its port.
	 */
	protected int cutShortServer(boolean reset, String... replies) throws IOException {
		// Port 0 lets the system choose a free port; binding here, before the thread starts, means
		// the app's connect is queued even if accept has not run yet.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (ServerSocket l = listener; Socket s = l.accept()) {
				byte[] buf = new byte[5120];
				for (String reply : replies) {
					// One read is taken as one command; the bytes are not parsed.
					s.getInputStream().read(buf);
					s.getOutputStream().write(reply.getBytes("GBK"));
				}
				// Waiting for one more command makes the close answer that command, not arrive
				// between replies.
				s.getInputStream().read(buf);
				if (reset)
					s.setSoLinger(true, 0);
			} catch (IOException e) {
				// the app closed first
			}
		});
		// A daemon thread lets the JVM exit if the app never connects and accept blocks for good.
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	/** Runs the main looper until the condition holds (the app's network threads post to it). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Work the network threads post runs only when the main looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Checked once more, so a condition met during the last sleep or after an interrupt still
		// passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
