/*
 * Checks each way a session ends: the footer logout, the idle timer that logs out on the first
 * touch after the idle time, the same timer after coming back from another screen, and the BSNL
 * screen's logout. Every path must land on LoginActivity, send KioskLogout with the user ID, leave
 * the stored channel ID and password empty, and show the session alert, all of which
 * assertLoggedOut checks. Tests that read intents first drain those queued by login, so a later
 * null or a later start comes only from the timer or touch.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.tile;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import common.AppPreferences;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theFooterLogoutEndsTheSession() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		StandIn.click(menu, R.id.btnLogout);
		assertLoggedOut(StandIn.next(menu));
	}

	@Test
	public void theNextTouchAfterTheIdleTimeLogsOut() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		while (shadowOf(menu).getNextStartedActivity() != null) ; // what the login screen started
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		touch(menu);
		// Two 4-minute gaps, each ended by a touch, do not log out, because each touch restarts
		// the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		touch(menu);
		assertNull("a touch within the idle time restarts it", shadowOf(menu).getNextStartedActivity());
		// Five idle minutes alone start nothing; the logout waits for the next touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNull(shadowOf(menu).getNextStartedActivity());
		touch(menu);
		assertLoggedOut(StandIn.next(menu));
	}

	@Test
	public void afterBackTheMenuOnShowLogsOutWhenIdle() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		while (shadowOf(menu).getNextStartedActivity() != null) ; // what the login screen started
		// The menu is paused and later resumed by hand around the balance screen, as when it is
		// covered and shown again; idle logout must still work after that.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
		StandIn.click(menu, R.id.btnKioskBalance);
		Activity balance = StandIn.next(menu);
		balance.onBackPressed();
		// Back finishes the balance screen rather than starting another.
		assertTrue(balance.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		touch(menu);
		assertLoggedOut(StandIn.next(menu));
	}

	@Test
	public void theBsnlLogoutEndsTheSession() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		Activity operators = tile(menu, R.id.gridview, 4);
		Activity bsnl = tile(operators, R.id.gridview, 0);
		StandIn.click(bsnl, R.id.footer_logout);
		assertLoggedOut(StandIn.next(bsnl));
	}

	private static void touch(Activity screen) {
		// An ACTION_DOWN at (10, 10) with down and event times of 0; idling then runs whatever the
		// touch posts.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		StandIn.idle();
	}

	private void assertLoggedOut(Activity login) {
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("kiosk01", standIn.server.requests("KioskLogout").get(0).get("userId"));
		AppPreferences preferences = AppPreferences.getInstance(login);
		// Logout leaves both stored values empty.
		assertEquals("", preferences.getString("ChannelID"));
		assertEquals("", preferences.getString("Password"));
		assertEquals("Session is expired you are logout!!", alert());
	}
}
