/*
 * Checks the kiosk balance screen reached from the menu: its first fetch, a refresh that brings up
 * a new KioskBalance with a second GetKioskBalance call, and the alert when the server has no
 * balance for the channel. Each test steers the server's replies by changing its balances map,
 * keyed by channel ID, before the action that fetches.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class KioskBalanceTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theMenuTileShowsTheBalanceAndRefreshFetchesItAgain() throws Exception {
		KioskBalance balance = tile(StandIn.login("kiosk01", "pass@123"), R.id.gridview, 1);
		// The balance is shown with two decimals.
		assertEquals("5000.00", text(balance, R.id.balance));

		// Changing the map before the refresh makes the second request return the new value.
		standIn.server.balances.put("CH1001", 7250.0);
		StandIn.click(balance, R.id.refresh_button);
		// The refresh starts a new KioskBalance instead of updating this one, so the new value is
		// read from the started screen.
		KioskBalance refreshed = StandIn.next(balance);
		assertEquals("7250.00", text(refreshed, R.id.balance));
		// Request 0 is the first fetch and request 1 is the refresh; both carry the logged-in
		// channel.
		assertEquals("CH1001", standIn.server.requests("GetKioskBalance").get(1).get("ChannelID"));
	}

	@Test
	public void aBalanceTheServerCannotGiveLeadsBackToTheMenu() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		// Removing the channel's entry leaves the server without a balance to give.
		standIn.server.balances.remove("CH1001");
		StandIn.click(menu, R.id.btnKioskBalance);
		KioskBalance balance = StandIn.next(menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Balance Details Found Please try again", shadowOf(dialog).getMessage().toString());
		// The dialog's positive button leads back to the main menu.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
	}
}
