/*
 * Drives PIN generation end to end under Robolectric against the StandIn rule's server. signIn
 * walks from the launcher's login screen to the PIN screen and submits the kiosk's credentials;
 * each test then enters a PIN pair. The happy path checks the row written to the app's
 * KioskDetails database, accepts the success dialog and logs in by that PIN on the second tab. The
 * mismatch path checks the field error and an empty table. TabState.currentTab is static and
 * shared across screens, so it is cleared after each test.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import common.TabState;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PinGenerateTest.RealTabHost.class, PinGenerateTest.RealTabSpec.class})
public class PinGenerateTest {

	/** Robolectric's own TabHost keeps no tab views, which the login screen colours when a tab opens: use the real one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Registered alongside RealTabHost and overriding nothing, so TabSpec calls reach the
	// framework's own code rather than Robolectric's default shadow.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Rule
	public StandIn standIn = new StandIn();

	@After
	public void forgetTheTab() {
		// Reset after every test because the field is static and would otherwise carry the
		// last-opened tab into the next test's login screen.
		TabState.currentTab = "";
	}

	/** From the launcher's Generate PIN to the PIN fields, after the kiosk's login is checked. */
	private static PinGenerateActivity signIn() throws Exception {
		LoginActivity login = StandIn.start(LoginTest.launcher());
		StandIn.click(login, R.id.generatepinButton);
		PinGenerateActivity generate = StandIn.next(login);
		StandIn.type(generate, R.id.userNameText, "kiosk01");
		StandIn.type(generate, R.id.passwordText, "pass@123");
		StandIn.click(generate, R.id.btnGenerate);
		return generate;
	}

	@Test
	public void aGeneratedPinLogsIn() throws Exception {
		PinGenerateActivity generate = signIn();
		assertEquals(View.VISIBLE, generate.findViewById(R.id.pinNoLayout).getVisibility());
		// The first KioskLogin request, sent by signIn, carries the typed user id; pinNoLayout
		// only becomes visible once those credentials were accepted.
		assertEquals("kiosk01", standIn.server.requests("KioskLogin").get(0).get("userId"));

		StandIn.type(generate, R.id.pinNoText, "4321");
		StandIn.type(generate, R.id.confirmPinNoText, "4321");
		StandIn.click(generate, R.id.btnGenerate);
		// Reads the app's own database read-only: the row found by the PIN must hold the typed
		// user id and password plus channel CH1001, which the PIN login later relies on.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(generate.getDatabasePath("KioskDetails").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor row = db.rawQuery("SELECT UserID, Password, ChannelID FROM KioskLoginDetails WHERE Pin = ?", new String[]{"4321"})) {
			assertTrue(row.moveToFirst());
			assertEquals("kiosk01|pass@123|CH1001", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
		}
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your Pin has been Successfully Generated!!", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the work posted by the OK button, starting the login screen, runs before next()
		// looks for it.
		StandIn.idle();

		LoginActivity pinLogin = StandIn.next(generate);
		assertEquals(1, ((TabHost) pinLogin.findViewById(R.id.tabHost)).getCurrentTab());
		StandIn.type(pinLogin, R.id.pinField, "4321");
		StandIn.click(pinLogin, R.id.signInPinButton);
		MainActivity menu = StandIn.next(pinLogin);
		assertEquals("Kiosk ID : CH1001", text(menu, R.id.kiosk_id_value));
		// The PIN login sends a second KioskLogin (index 1) whose password comes from the stored
		// row, since no password was typed on that tab.
		assertEquals("pass@123", standIn.server.requests("KioskLogin").get(1).get("password"));
	}

	@Test
	public void pinsThatDoNotMatchAreRefused() throws Exception {
		PinGenerateActivity generate = signIn();
		StandIn.type(generate, R.id.pinNoText, "4321");
		StandIn.type(generate, R.id.confirmPinNoText, "1234");
		StandIn.click(generate, R.id.btnGenerate);
		assertEquals("Password does not match", error(generate, R.id.confirmPinNoText));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(generate.getDatabasePath("KioskDetails").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor rows = db.rawQuery("SELECT Pin FROM KioskLoginDetails", null)) {
			// A mismatch must store nothing, so the table has zero rows.
			assertEquals(0, rows.getCount());
		}
	}
}
