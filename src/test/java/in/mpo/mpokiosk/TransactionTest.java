/*
 * Checks the transaction lookup screen reached from the main menu's footer button. A found id
 * fills a seven-value table, while a blank, unknown or empty-reply id leaves the table hidden and
 * shows a message. open and search are shared with the wallet tests, which look up the transaction
 * a top-up recorded.
 */
package in.mpo.mpokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theFooterOpensTheCheckAndTheTableShowsTheRecord() throws Exception {
		TransactionActivity check = open(StandIn.login("kiosk01", "pass@123"));
		assertEquals("TXN5001,CH1001,1500.00,MPCZ Bill,S,2026-12-01 10:15,Success", search(check, "TXN5001"));
		// The server saw exactly the typed id under its TransactionID parameter.
		assertEquals("TXN5001", standIn.server.requests("CheckTrasnsactionDtls").get(0).get("TransactionID"));
	}

	@Test
	public void anEmptyOrUnknownIdOrAnEmptyReplyShowsNoRecord() throws Exception {
		TransactionActivity check = open(StandIn.login("kiosk01", "pass@123"));
		StandIn.click(check, R.id.searchButton);
		assertEquals("Transaction ID can not be blank", error(check, R.id.value0));
		// The blank check happens before any request is sent, so the server has recorded none.
		assertTrue(standIn.server.requests("CheckTrasnsactionDtls").isEmpty());

		StandIn.type(check, R.id.value0, "TXN0000");
		StandIn.click(check, R.id.searchButton);
		assertEquals("No Details Found", text(check, R.id.message_value));
		assertEquals(View.GONE, check.findViewById(R.id.detailsTable).getVisibility());

		// Giving the server an empty reply for TXN5002 takes a different branch from an unknown
		// id, with its own message naming the id.
		standIn.server.transactions.put("TXN5002", "");
		StandIn.type(check, R.id.value0, "TXN5002");
		StandIn.click(check, R.id.searchButton);
		assertEquals("No payment details found against this Transaction ID:TXN5002", text(check, R.id.message_value));
		assertEquals(View.GONE, check.findViewById(R.id.detailsTable).getVisibility());
	}

	static TransactionActivity open(MainActivity menu) throws Exception {
		StandIn.click(menu, R.id.btnTransction);
		return StandIn.next(menu);
	}

	/** Searches an id and gives the table's seven values, comma-separated. */
	public static String search(TransactionActivity check, String id) {
		// The table must be visible before it is read, so a failed lookup fails here rather than
		// returning leftover values. Values are joined in the order value_0 to value_3, then
		// valuemaster0, valuemaster1 and value_4.
		StandIn.type(check, R.id.value0, id);
		StandIn.click(check, R.id.searchButton);
		assertEquals(View.VISIBLE, check.findViewById(R.id.detailsTable).getVisibility());
		return String.join(",", text(check, R.id.value_0), text(check, R.id.value_1), text(check, R.id.value_2),
				text(check, R.id.value_3), text(check, R.id.valuemaster0), text(check, R.id.valuemaster1), text(check, R.id.value_4));
	}
}
