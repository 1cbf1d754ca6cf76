/*
 * Drives the three bill screens reached from the BillPayments grid after a kiosk login: position 0
 * opens MPCZAdvancePay, 1 opens MPWZ and 2 opens MPEBJBPRMS, all answered by the StandIn rule's
 * server. Each screen has a paying test and a refusing test. The paying test fetches a fixture
 * bill, fills the contacts and checks the ReviewPayment figures through the BillScreens helpers.
 * The refusing test walks the validation messages in the order the screen checks them. Server-side
 * effects are read back from the requests the server recorded, so an assertion counting inserts
 * must come after every payment it counts.
 */
package in.mpo.billpayments;

import static in.mpo.billpayments.BillScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.TransactionTest;
import in.mpo.paytmEDC.EDCPaymentResponse;
import stubserver.StandIn;

/** The bills paid from the BillPayments tiles: MPCZ, MPWZ and MPEZ (RMS). */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentsJobsTest {

	/**
	 * JUnit makes a new test-class instance per test method, so each test gets its own StandIn;
	 * its server field holds the recorded requests and the fixture rows the assertions read and
	 * change.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Logs in, opens the first tile of the main grid (BillPayments), then the tile at position in
	 * gv_items. The generic return lets each caller assign the screen class it expects, so a wrong
	 * position fails with a ClassCastException at that assignment.
	 */
	private <T extends Activity> T fromTile(int position) throws Exception {
		return tile(tile(StandIn.login("kiosk01", "pass@123"), R.id.gridview, 0), R.id.gv_items, position);
	}

	/**
	 * Leaves MPCZAdvancePay with a bill fetched and valid contacts typed, ready for pay.
	 * Identifier position 1 is the choice whose fetch request the first test sees sent as ccnb.
	 */
	private MPCZAdvancePay mpcz(String id) throws Exception {
		MPCZAdvancePay screen = fromTile(0);
		((Spinner) screen.findViewById(R.id.customer_identifier_spinner)).setSelection(1);
		// Lets the spinner's selection reach the screen before the fetch reads the chosen
		// identifier.
		StandIn.idle();
		fetch(screen, R.id.ivrs_account_id, id, R.id.clear);
		contacts(screen, R.id.mobile_number, "9876543210", R.id.email_address, "ramesh@example.in");
		return screen;
	}

	@Test
	public void mpczPaysFullMinimumAndAdvance() throws Exception {
		// Fixture bill 1001001001 totals 1500.00, and the review adds 1% charges. The full 1500.00
		// gives 15.0 and 1515.0, the minimum 750.00 gives 7.5 and 757.5, and the advance 2000
		// gives 20.0 and 2020.0.
		MPCZAdvancePay screen = mpcz("1001001001");
		assertEquals("1500.00", text(screen, R.id.mpcz_bill_total_amount));
		// Back must return to this screen; the same review is then sent on to the card terminal.
		backAndDeepLink(pay(screen, R.id.pay, "1500.00", "15.0", "1515.0"), MPCZAdvancePay.class);
		// The later payments reuse the bill already fetched; nothing is fetched again between
		// them.
		tick(screen, R.id.min_amount_pay, true);
		pay(screen, R.id.pay, "750.00", "7.5", "757.5");
		tick(screen, R.id.advance_pay, true);
		StandIn.type(screen, R.id.advance_amount, "2000");
		pay(screen, R.id.pay, "2000.00", "20.0", "2020.0");
		// One insert is recorded per payment, in payment order: F for the full payment, S for the
		// minimum and A for the advance.
		List<Map<String, String>> inserts = standIn.server.requests("RAPDRPAdvancePayInsert");
		assertEquals("F S A", inserts.get(0).get("Flag") + " " + inserts.get(1).get("Flag") + " " + inserts.get(2).get("Flag"));
		assertEquals("ccnb", standIn.server.requests("AdvacePayGetBillData").get(0).get("Identifier"));
	}

	@Test
	public void mpczRefusesWhatTheCodeRefuses() throws Exception {
		MPCZAdvancePay screen = fromTile(0);
		// No identifier is chosen yet, so the fetch alerts before any check on the ID field runs.
		fetch(screen, R.id.ivrs_account_id, "1001001001", R.id.clear);
		assertEquals("Please Select Identifier!", alert());
		((Spinner) screen.findViewById(R.id.customer_identifier_spinner)).setSelection(2);
		StandIn.idle();
		fetch(screen, R.id.ivrs_account_id, "", R.id.clear);
		assertEquals("IVRS ID can not be blank", error(screen, R.id.ivrs_account_id));
		// 1001009999 is unknown to the server. 1001001003 is a fixture row already paid, and both
		// are reported in the same message panel.
		fetch(screen, R.id.ivrs_account_id, "1001009999", R.id.clear);
		assertEquals("No Record Found!!", text(screen, R.id.mpcz_no_data_message));
		fetch(screen, R.id.ivrs_account_id, "1001001003", R.id.clear);
		assertTrue(text(screen, R.id.mpcz_no_data_message).contains("already Paid"));

		fetch(screen, R.id.ivrs_account_id, "1001001001", R.id.clear);
		// A five-digit mobile and an empty email are both flagged after one tap, so both checks
		// run before pay gives up.
		contacts(screen, R.id.mobile_number, "98765", R.id.email_address, "");
		StandIn.click(screen, R.id.pay);
		assertEquals("Please Enter Valid Mobile Number.", error(screen, R.id.mobile_number));
		assertEquals("Please Enter Valid Email ID.", error(screen, R.id.email_address));
		contacts(screen, R.id.mobile_number, "9876543210", R.id.email_address, "a@b.in");
		((CheckBox) screen.findViewById(R.id.min_amount_pay)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.advance_pay)).setChecked(true);
		// Both boxes were set with setChecked, which fires no click listener, so both stay checked
		// and pay meets the combined choice.
		StandIn.click(screen, R.id.pay);
		assertEquals("You can choose only Minimum Payment and Advance Payment at a time!", alert());
		// Toggling advance through real clicks runs its click handler. After that, pay reaches the
		// advance-amount checks instead of the combined-choice alert.
		tick(screen, R.id.advance_pay, false);
		tick(screen, R.id.advance_pay, true);
		// Bounds in checking order: 20 is refused as not above 20, 99001 as above 99000, and 1500
		// as not above this bill's 1500.00 total.
		String[][] advances = {{"20", "Advance Pay Amount Should be Greater than 20/- Rs."},
				{"99001", "Advance Pay Amount Should not be Greater than 99000/- Rs."},
				{"1500", "Advance Pay Amount Should be Greater than Total Amount!"}};
		for (String[] advance : advances) {
			StandIn.type(screen, R.id.advance_amount, advance[0]);
			StandIn.click(screen, R.id.pay);
			assertEquals(advance[1], alert());
		}

		// 1001001004 has a zero bill. Pay alerts, and no RAPDRPAdvancePayInsert is recorded in
		// this whole test.
		fetch(screen, R.id.ivrs_account_id, "1001001004", R.id.clear);
		contacts(screen, R.id.mobile_number, "9876543210", R.id.email_address, "a@b.in");
		StandIn.click(screen, R.id.pay);
		assertTrue(alert().startsWith("Dear Consumer As per our record your bill amount is zero"));
		assertEquals(0, standIn.server.requests("RAPDRPAdvancePayInsert").size());

		fetch(screen, R.id.ivrs_account_id, "1001001001", R.id.clear);
		contacts(screen, R.id.mobile_number, "9876543210", R.id.email_address, "a@b.in");
		// The row is marked paid on the server after the fetch. The alert shows that pay asks the
		// server again instead of trusting the fetched bill.
		standIn.server.find("bills", "ConsumerID", "1001001001").put("Paid", "Y");
		StandIn.click(screen, R.id.pay);
		assertEquals("Bill of NOV-2026 for 1001001001 has been already Paid", alert());
	}

	@Test
	public void mpwzPaysTheTotalOrAnAdvance() throws Exception {
		MPWZ screen = fromTile(1);
		// 2002002002 totals 653.55 with charges of 6.54, 1% rounded to paise. The total is the raw
		// double sum 653.55 + 6.54, which prints as 660.0899999999999.
		fetch(screen, R.id.ivrsID, "2002002002", R.id.btn_clear);
		contacts(screen, R.id.mobile, "9876543210", R.id.email, "meena@example.in");
		backAndDeepLink(pay(screen, R.id.paynow, "653.55", "6.54", "660.0899999999999"), MPWZ.class);
		fetch(screen, R.id.ivrsID, "2002002001", R.id.btn_clear);
		contacts(screen, R.id.mobile, "9876543210", R.id.email, "prakash@example.in");
		// On 2002002001 the advance of 151 is shown with 5.0 charges rather than 1.51, for a total
		// of 156.0.
		tick(screen, R.id.advancePay, true);
		StandIn.type(screen, R.id.advance_amount, "151");
		pay(screen, R.id.paynow, "151.00", "5.0", "156.0");
	}

	@Test
	public void aBillPaidOnTheCardTerminalIsRecordedOnlyOnSuccess() throws Exception {
		MPWZ screen = fromTile(1);
		fetch(screen, R.id.ivrsID, "2002002002", R.id.btn_clear);
		contacts(screen, R.id.mobile, "9876543210", R.id.email, "meena@example.in");
		// The review total 660.0899999999999 times 100 rounds to 66009 paise, the amount carried
		// on the link.
		Uri sent = payNow(pay(screen, R.id.paynow, "653.55", "6.54", "660.0899999999999"));
		assertEquals("66009", sent.getQueryParameter("amount"));
		// Counted before the terminal answers, so the failed answer can be shown to add no
		// transaction.
		int before = standIn.server.transactions.size();

		// A FAILED answer shows the failure status but neither calls UpdateEDCPayment nor adds a
		// transaction.
		EDCPaymentResponse failed = StandIn.answer(sent, "FAILED");
		assertEquals("Transaction Failed", text(failed, R.id.etTransStatus));
		assertTrue(standIn.server.requests("UpdateEDCPayment").isEmpty());
		assertEquals(before, standIn.server.transactions.size());

		// The same link answered SUCCESS is recorded, and the receipt shows the amount rounded to
		// 660.09.
		EDCPaymentResponse receipt = StandIn.answer(sent, "SUCCESS");
		assertEquals("Transaction Successful", text(receipt, R.id.etTransStatus));
		assertEquals("660.09 Rs.", text(receipt, R.id.etTxnAmount));
		// substring(2) drops the field's first two characters, leaving the id the transaction list
		// is searched by.
		String recorded = text(receipt, R.id.etBankTxnID).substring(2);
		StandIn.click(receipt, R.id.iv_transaction);
		TransactionActivity check = StandIn.next(receipt);
		// The stored row starts with that id, the IVRS ID, the amount, the bill type and status S.
		assertTrue(TransactionTest.search(check, recorded).startsWith(recorded + ",2002002002,660.09,Electricity Bill,S,"));
	}

	@Test
	public void mpwzGuideOpensInTheScreensWindow() throws Exception {
		MPWZ screen = fromTile(1);
		StandIn.click(screen, R.id.info);
		// The newest popup's root view carries the window layout params. Its token must equal the
		// screen's decor window token, which ties the guide to this screen's window.
		View guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
		assertEquals(screen.getWindow().getDecorView().getWindowToken(), ((WindowManager.LayoutParams) guide.getLayoutParams()).token);
	}

	@Test
	public void mpwzRefusesWhatTheCodeRefuses() throws Exception {
		MPWZ screen = fromTile(1);
		fetch(screen, R.id.ivrsID, "", R.id.btn_clear);
		assertEquals("Please Enter a valid value for IVRS ID", error(screen, R.id.ivrsID));
		fetch(screen, R.id.ivrsID, "2002009999", R.id.btn_clear);
		// On this screen an unknown ID is reported by alert, while MPCZAdvancePay uses a message
		// panel.
		assertEquals("No Record Found!!", alert());
		fetch(screen, R.id.ivrsID, "2002002003", R.id.btn_clear);
		assertTrue(text(screen, R.id.result).contains("already Paid"));

		fetch(screen, R.id.ivrsID, "2002002001", R.id.btn_clear);
		// A five-digit mobile and an address with nothing after the @ both fail after one tap.
		contacts(screen, R.id.mobile, "12345", R.id.email, "prakash@");
		StandIn.click(screen, R.id.paynow);
		assertEquals("Enter Valid Mobile No.", error(screen, R.id.mobile));
		assertEquals("invalid email", error(screen, R.id.email));
		contacts(screen, R.id.mobile, "9876543210", R.id.email, "prakash@example.in");
		tick(screen, R.id.advancePay, true);
		// For 2002002001 the advance must exceed 150.00: 150 is refused here, while 151 passed in
		// the paying test.
		String[][] advances = {{"20", "Advance Amount should be greater to Rs. 20/-"},
				{"99001", "Advance Pay Amount Should not be Greater than 99000/- Rs."},
				{"150", "Advance Amount should be greater to Rs. 150.00/-"}};
		for (String[] advance : advances) {
			StandIn.type(screen, R.id.advance_amount, advance[0]);
			StandIn.click(screen, R.id.paynow);
			assertEquals(advance[1], alert());
		}

		// A zero bill points the user to the advance option, and no RAPDRPinsert is recorded.
		fetch(screen, R.id.ivrsID, "2002002004", R.id.btn_clear);
		contacts(screen, R.id.mobile, "9876543210", R.id.email, "asha@example.in");
		StandIn.click(screen, R.id.paynow);
		assertEquals("Your Bill Amount is Rs. 0/-. Please use Advance Payment Option!", alert());
		assertEquals(0, standIn.server.requests("RAPDRPinsert").size());
	}

	@Test
	public void mpezRmsPaysFullSplitAndAdvance() throws Exception {
		MPEBJBPRMS screen = fromTile(2);
		// 3003003001 totals 2100.00. The full payment has 21.0 charges, the split half 1050.00
		// keeps the same 21.0, and so does the advance 2500. Charges here follow the bill total,
		// not the amount paid.
		fetch(screen, R.id.ivrsID, "3003003001", R.id.clearButton);
		contacts(screen, R.id.mobileField, "9876543210", R.id.emailField, "vinod@example.in");
		backAndDeepLink(pay(screen, R.id.payButton, "2100.00", "21.0", "2121.0"), MPEBJBPRMS.class);
		tick(screen, R.id.checkbox_1, true);
		pay(screen, R.id.payButton, "1050.00", "21.0", "1071.0");
		tick(screen, R.id.checkbox_2, true);
		StandIn.type(screen, R.id.advanceAmount, "2500");
		// The advance amount appears as typed, 2500, without the decimals the other amounts carry.
		pay(screen, R.id.payButton, "2500", "21.0", "2521.0");
		// FlagMode per insert, in payment order: F for full, S for split and A for advance.
		List<Map<String, String>> inserts = standIn.server.requests("RMSInsertAdvancedPay");
		assertEquals("F S A", inserts.get(0).get("FlagMode") + " " + inserts.get(1).get("FlagMode") + " " + inserts.get(2).get("FlagMode"));
		// After the advance, fetching another bill leaves pay enabled.
		fetch(screen, R.id.ivrsID, "3003003002", R.id.clearButton);
		assertTrue(screen.findViewById(R.id.payButton).isEnabled());
	}

	@Test
	public void mpezRmsRefusesWhatTheCodeRefuses() throws Exception {
		MPEBJBPRMS screen = fromTile(2);
		fetch(screen, R.id.ivrsID, "", R.id.clearButton);
		assertEquals("Please Enter a valid value for IVRS ID", error(screen, R.id.ivrsID));
		fetch(screen, R.id.ivrsID, "3003009999", R.id.clearButton);
		assertEquals("No Record Found!!", alert());
		fetch(screen, R.id.ivrsID, "3003003003", R.id.clearButton);
		// On this screen an already-paid bill is alerted instead of being shown in a panel.
		assertEquals("IVRS ID has been already paid!", alert());

		fetch(screen, R.id.ivrsID, "3003003001", R.id.clearButton);
		((CheckBox) screen.findViewById(R.id.checkbox_1)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkbox_2)).setChecked(true);
		// Both boxes were set by setChecked, with no click handler run, so pay sees split and
		// advance together.
		StandIn.click(screen, R.id.payButton);
		assertEquals("You can choose only Split and Advance Payment at a time!", alert());
		tick(screen, R.id.checkbox_2, false);
		tick(screen, R.id.checkbox_2, true);
		// The total bar is this bill's 2100.00, so typing exactly 2100 is refused.
		String[][] advances = {{"20", "Advance Pay Amount Should be Greater than 20/- Rs."},
				{"99001", "Advance Pay Amount Should not be Greater than 99000/- Rs."},
				{"2100", "Advance Pay Amount Should be Greater than Rs. 2100.00/- Total Amount!"}};
		for (String[] advance : advances) {
			StandIn.type(screen, R.id.advanceAmount, advance[0]);
			StandIn.click(screen, R.id.payButton);
			assertEquals(advance[1], alert());
		}

		// No contacts are typed before pay, yet the already-paid alert comes. That check therefore
		// runs before the contact checks, and no RMSInsertAdvancedPay is recorded.
		fetch(screen, R.id.ivrsID, "3003003004", R.id.clearButton);
		StandIn.click(screen, R.id.payButton);
		assertTrue(alert().startsWith("Dear Consumer As per our record you have already paid"));
		assertEquals(0, standIn.server.requests("RMSInsertAdvancedPay").size());
	}
}
