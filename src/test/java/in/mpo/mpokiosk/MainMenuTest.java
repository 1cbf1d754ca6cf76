/*
 * Checks the main menu tiles for each kiosk: their captions in order and the screen each tap
 * starts. kiosk02 gets four tiles without Mobile Recharge and eChallan. The two LinkActivity
 * classes share a simple name, so they are written with their packages.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void eachTileOpensItsScreen() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		assertTiles(menu, "Bill Payment", BillPayments.class, "Kiosk Balance", KioskBalance.class,
				"Wallet Recharge", WalletRecharge.class, "Reglious", in.mpo.religious.LinkActivity.class,
				"Mobile Recharge", MobileRecharge.class, "eChallan", in.mpo.echallan.LinkActivity.class);
	}

	@Test
	public void aSingleServiceKioskHasNoMobileRechargeOrEChallanTile() throws Exception {
		MainActivity menu = StandIn.login("kiosk02", "pass@456");
		assertEquals("Kiosk ID : CH1002", StandIn.text(menu, R.id.kiosk_id_value));
		assertTiles(menu, "Bill Payment", BillPayments.class, "Kiosk Balance", KioskBalance.class,
				"Wallet Recharge", WalletRecharge.class, "Reglious", in.mpo.religious.LinkActivity.class);
	}

	/** The menu shows these captions in order, and a tap on each starts the screen after it. */
	private static void assertTiles(MainActivity menu, Object... captionsAndScreens) {
		GridView grid = menu.findViewById(R.id.gridview);
		// The varargs hold pairs, a caption at each even index and a screen class after it, so the
		// tile count is half their length.
		assertEquals(captionsAndScreens.length / 2, grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Passing null as the convertView makes the adapter build a fresh tile view for each
			// position.
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(captionsAndScreens[2 * i], ((TextView) tile.findViewById(R.id.grid_text)).getText().toString());
			// The started intent is read after every click, so each check sees only that tile's
			// screen.
			grid.performItemClick(tile, i, i);
			assertEquals(((Class<?>) captionsAndScreens[2 * i + 1]).getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
