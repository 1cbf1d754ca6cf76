package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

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
		KioskBalance balance = tile(StandIn.login("kiosk01", "pass@123"), 1);
		assertEquals("5000.00", ((TextView) balance.findViewById(R.id.balance)).getText().toString());

		standIn.server.balances.put("CH1001", 7250.0);
		StandIn.click(balance, R.id.refresh_button);
		KioskBalance refreshed = StandIn.next(balance);
		assertEquals("7250.00", ((TextView) refreshed.findViewById(R.id.balance)).getText().toString());
		assertEquals("CH1001", standIn.server.requests("GetKioskBalance").get(1).get("ChannelID"));
	}

	@Test
	public void aBalanceTheServerCannotGiveLeadsBackToTheMenu() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		standIn.server.balances.remove("CH1001");
		StandIn.click(menu, R.id.btnKioskBalance);
		KioskBalance balance = StandIn.next(menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Balance Details Found Please try again", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens a main-menu tile as a tap would. */
	public static <T extends Activity> T tile(MainActivity menu, int position) throws Exception {
		GridView grid = (GridView) menu.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return StandIn.next(menu);
	}
}
