/*
 * Covers login: the user-ID path to the main menu, field checks and server refusals for user ID
 * and PIN, and the version check run when the login screen starts. The last test builds a second
 * KioskServer on data copied from stubs/server/data with a different app version, then points
 * services.url at it, so the login screen started afterwards talks to that server. The finally
 * block stops that server and clears server.data.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.KioskServer;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void userIdLoginOpensTheMainMenu() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		assertEquals("Kiosk ID : CH1001", text(menu, R.id.kiosk_id_value));
		// The server saw the typed user ID in the login call.
		assertEquals("kiosk01", standIn.server.requests("KioskLogin").get(0).get("userId"));
	}

	@Test
	public void loginFailuresShowTheirMessages() throws Exception {
		LoginActivity login = StandIn.start(launcher());
		StandIn.click(login, R.id.signInButton);
		// Both blank fields get errors from one click, and nothing is sent.
		assertEquals("User Name can not be blank", error(login, R.id.userName));
		assertEquals("Password can not be blank", error(login, R.id.password));
		assertTrue(standIn.server.requests("KioskLogin").isEmpty());

		StandIn.type(login, R.id.userName, "kiosk01");
		StandIn.type(login, R.id.password, "wrong");
		StandIn.click(login, R.id.signInButton);
		// A wrong password does reach the server, and the refusal comes back as an alert.
		assertEquals("User Name and Password does not matched!", alert());

		StandIn.type(login, R.id.pinField, "9999");
		StandIn.click(login, R.id.signInPinButton);
		assertEquals("You have entered wrong Pin!!", alert());
		// The PIN attempt added no KioskLogin request; only the password attempt used that call.
		assertEquals(1, standIn.server.requests("KioskLogin").size());
	}

	@Test
	public void aNewerVersionShowsTheUpdateDialogAndBlocksLogin() throws Exception {
		StandIn.start(launcher());
		assertEquals(1, standIn.server.requests("GetAppVersion").size());
		// With the default data, no update dialog appears.
		assertNull("the same version asks for no update", ShadowAlertDialog.getLatestAlertDialog());

		// All data files are copied so the new server differs only in appversions.tsv, which is
		// overwritten next.
		Path data = Files.createTempDirectory("server-data");
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		// A tab-separated header and one row giving the version the new server reports.
		Files.write(data.resolve("appversions.tsv"), "AppName\tVersion\nMPOKiosk\t1.0.1\n".getBytes());
		// The property is set before the new server is created and started.
		System.setProperty("server.data", data.toString());
		KioskServer newer = new KioskServer(0);
		newer.start();
		System.setProperty("services.url", newer.url());
		try {
			LoginActivity login = StandIn.start(launcher());
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("New version of MPO Kiosk available. Update now!", shadowOf(update).getMessage().toString());
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StandIn.idle();
			// The update button opens the market page for the package.
			assertEquals("market://details?id=in.mpo.mpokiosk", shadowOf(login).getNextStartedActivity().getDataString());

			StandIn.type(login, R.id.userName, "kiosk01");
			StandIn.type(login, R.id.password, "pass@123");
			StandIn.click(login, R.id.signInButton);
			// Login is blocked on the screen, and the newer server saw no login call.
			assertEquals("Please Update Your MPO Kiosk App.", alert());
			assertTrue(newer.requests("KioskLogin").isEmpty());
		} finally {
			newer.stop();
			System.clearProperty("server.data");
		}
	}

	/**
	 * The manifest's launch intent for the app package.
	 */
	static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.mpo.mpokiosk");
	}
}
