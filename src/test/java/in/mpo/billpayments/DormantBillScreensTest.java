/*
 * Opens bill screens by intent instead of through the menus: MPEB with an MPEB extra naming a
 * zone, the MPEBJBP grid with its NGB and RAPDRP screens, MPCZ and MPEZ. Each screen gets a paying
 * test built from the BillScreens steps and a refusing test that walks its messages in checking
 * order. MPEB's service spinner picks which kind of bill a fetch reads: position 1 for RMS IDs,
 * position 2 for RAPDRP IDs. It must therefore be set before fetching. Server effects are read
 * from the recorded requests.
 */
package in.mpo.billpayments;

import static in.mpo.billpayments.BillScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import stubserver.StandIn;

/** The bill screens no code starts, each opened with the intent the manifest allows. */
@RunWith(RobolectricTestRunner.class)
public class DormantBillScreensTest {

	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Adds the MPEB extra only when one is given; the other screens start with no extras.
	 */
	private static <T extends Activity> T open(Class<T> screen, String mpeb) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		return StandIn.start(mpeb == null ? intent : intent.putExtra("MPEB", mpeb));
	}

	/**
	 * This helper shadows StandIn.type inside this class, so field typing is written StandIn.type.
	 * The idle lets the selection reach the screen before the next fetch.
	 */
	private static void type(MPEB screen, int position) {
		((Spinner) screen.findViewById(R.id.serviceSpinner)).setSelection(position);
		StandIn.idle();
	}

	@Test
	public void mpebPaysRmsAndRapdrpBills() throws Exception {
		// Opened for MPEZ. Service 1 fetches the RMS bill 3003003001, whose review goes back to
		// MPEBJBPRMS.
		MPEB screen = open(MPEB.class, "MPEZ");
		type(screen, 1);
		fetch(screen, R.id.ivrsIdEditText, "3003003001", R.id.fetchButton);
		contacts(screen, R.id.mobileEditText, "9876543210", R.id.emailEditText, "vinod@example.in");
		backAndDeepLink(pay(screen, R.id.payButton, "2100.00", "21.0", "2121.0"), MPEBJBPRMS.class);
		// Service 2 fetches RAPDRP bills; their review shows 0.0 charges and goes back to
		// MainActivity.
		type(screen, 2);
		fetch(screen, R.id.ivrsIdEditText, "6006006001", R.id.fetchButton);
		contacts(screen, R.id.mobileEditText, "9876543210", R.id.emailEditText, "suresh@example.in");
		backAndDeepLink(pay(screen, R.id.payButton, "1180.00", "0.0", "1180.0"), MainActivity.class);
		fetch(screen, R.id.ivrsIdEditText, "6006006002", R.id.fetchButton);
		// An advance uses its own advancePayButton, not payButton.
		tick(screen, R.id.advanceCheckBox, true);
		contacts(screen, R.id.mobileEditText, "9876543210", R.id.emailEditText, "usha@example.in");
		StandIn.type(screen, R.id.advanceAmountEditText, "500");
		pay(screen, R.id.advancePayButton, "500.00", "0.0", "500.0");
		// The RAPDRP fetch is recorded as PostRAPDRPData with Identifier SN. The full amount is
		// inserted as 1180.00 and the advance as typed, 500.
		assertEquals("SN", standIn.server.requests("PostRAPDRPData").get(0).get("Identifier"));
		assertEquals("1180.00 500", standIn.server.requests("RAPDRPinsert").get(0).get("BillAmt") + " "
				+ standIn.server.requests("RAPDRPinsert").get(1).get("BillAmt"));
	}

	@Test
	public void mpebRefusesWhatTheCodeRefuses() throws Exception {
		MPEB screen = open(MPEB.class, "MPWZ");
		fetch(screen, R.id.ivrsIdEditText, "3003003001", R.id.fetchButton);
		// Fetching before any service is chosen alerts, whatever the ID.
		assertEquals("Please Select Service Type", alert());
		type(screen, 1);
		fetch(screen, R.id.ivrsIdEditText, "", R.id.fetchButton);
		assertEquals("IVRS ID can not be blank", error(screen, R.id.ivrsIdEditText));
		fetch(screen, R.id.ivrsIdEditText, "3003009999", R.id.fetchButton);
		assertEquals("No Record Found!!", alert());
		// Under service 1 a paid RMS bill shows in errorText; under service 2 an unknown ID lands
		// in the same view.
		fetch(screen, R.id.ivrsIdEditText, "3003003003", R.id.fetchButton);
		assertTrue(text(screen, R.id.errorText).contains("already Paid"));
		type(screen, 2);
		fetch(screen, R.id.ivrsIdEditText, "6006009999", R.id.fetchButton);
		assertEquals("No Record Found!!", text(screen, R.id.errorText));
		fetch(screen, R.id.ivrsIdEditText, "6006006002", R.id.fetchButton);
		tick(screen, R.id.advanceCheckBox, true);
		// A five-digit mobile and an address without @ are both flagged after one tap.
		contacts(screen, R.id.mobileEditText, "98765", R.id.emailEditText, "usha.example.in");
		StandIn.click(screen, R.id.advancePayButton);
		assertEquals("Enter Valid Mobile No.", error(screen, R.id.mobileEditText));
		assertEquals("invalid email", error(screen, R.id.emailEditText));
		contacts(screen, R.id.mobileEditText, "9876543210", R.id.emailEditText, "usha@example.in");
		// The minimum advance is 100.00: both 99 and 99.50 are refused, and no RAPDRPinsert is
		// ever recorded.
		for (String amount : new String[] {"99", "99.50"}) {
			StandIn.type(screen, R.id.advanceAmountEditText, amount);
			StandIn.click(screen, R.id.advancePayButton);
			assertEquals("Please Enter Minimum RS 100.00", alert());
		}
		assertEquals(0, standIn.server.requests("RAPDRPinsert").size());
	}

	@Test
	public void mpebOpenedForMpczFetchesRapdrpBillsUntilClosed() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPEB.class).putExtra("MPEB", "MPCZ");
		// Built with a controller instead of StandIn.start, so the test can destroy the screen at
		// a chosen moment.
		ActivityController<MPEB> opened = Robolectric.buildActivity(MPEB.class, intent).setup();
		MPEB screen = opened.get();
		StandIn.idle();
		fetch(screen, R.id.ivrsIdEditText, "6006006001", R.id.fetchButton);
		assertEquals("Suresh Agrawal", text(screen, R.id.nameText));
		StandIn.type(screen, R.id.ivrsIdEditText, "6006006002");
		// The second fetch is tapped with performClick and the screen destroyed before
		// StandIn.idle, so its reply is handled only after destroy. The bill details must then be
		// GONE and not filled from that late reply.
		screen.findViewById(R.id.fetchButton).performClick();
		opened.destroy();
		StandIn.idle();
		assertEquals(View.GONE, screen.findViewById(R.id.billDetailsLayout).getVisibility());
	}

	@Test
	public void mpezGridPaysNgbAndRapdrpBills() throws Exception {
		MPEBJBP grid = open(MPEBJBP.class, null);
		// Grid tile 1 opens NGB and tile 2 opens RAPDRP; the generic tile call casts to the
		// assigned class.
		MPEBJBPNGB ngb = tile(grid, R.id.grid_view, 1);
		fetch(ngb, R.id.ivrs_id, "4004004001", R.id.ivrsCheck);
		contacts(ngb, R.id.MobileNumber, "9876543210", R.id.emailId, "manoj@example.in");
		// NGB bill 4004004001 totals 1750.00 with 17.5 charges, and the split half 875.00 keeps
		// the same 17.5.
		backAndDeepLink(pay(ngb, R.id.paySPC, "1750.00", "17.5", "1767.5"), MainActivity.class);
		tick(ngb, R.id.checkbox_splitpay, true);
		pay(ngb, R.id.paySPC, "875.00", "17.5", "892.5");
		// One NGBInsertAdvancedPay is recorded per payment, F for the full one and then S for the
		// split.
		assertEquals("F S", standIn.server.requests("NGBInsertAdvancedPay").get(0).get("FlagMode") + " "
				+ standIn.server.requests("NGBInsertAdvancedPay").get(1).get("FlagMode"));
		fetch(ngb, R.id.ivrs_id, "4004004005", R.id.ivrsCheck);
		contacts(ngb, R.id.MobileNumber, "9876543210", R.id.emailId, "kiran@example.in");
		// 4004004005 pays 920.00 with 9.2 charges, 1% of the amount itself.
		pay(ngb, R.id.paySPC, "920.00", "9.2", "929.2");

		MPEBJBPRAPDRP rapdrp = tile(grid, R.id.grid_view, 2);
		fetch(rapdrp, R.id.edittextivsr, "5005005001", R.id.resetBtn);
		contacts(rapdrp, R.id.editText_mobileno, "9876543210", R.id.editTextemail, "ashok@example.in");
		backAndDeepLink(pay(rapdrp, R.id.payBtn, "1320.00", "13.2", "1333.2"), MainActivity.class);
	}

	@Test
	public void ngbAndRapdrpRefuseWhatTheCodeRefuses() throws Exception {
		MPEBJBPNGB ngb = open(MPEBJBPNGB.class, null);
		fetch(ngb, R.id.ivrs_id, "", R.id.ivrsCheck);
		assertEquals("Please Enter a valid value for IVRS ID", error(ngb, R.id.ivrs_id));
		fetch(ngb, R.id.ivrs_id, "4004009999", R.id.ivrsCheck);
		assertEquals("No Record Found!!", alert());
		fetch(ngb, R.id.ivrs_id, "4004004003", R.id.ivrsCheck);
		// A paid NGB bill is reported by alert.
		assertEquals("IVRS ID has been already paid!", alert());
		fetch(ngb, R.id.ivrs_id, "4004004001", R.id.ivrsCheck);
		contacts(ngb, R.id.MobileNumber, "98765", R.id.emailId, "");
		StandIn.click(ngb, R.id.paySPC);
		assertEquals("Please Enter Valid Mobile Number.", error(ngb, R.id.MobileNumber));
		assertEquals("Please Enter Valid Email ID.", error(ngb, R.id.emailId));
		contacts(ngb, R.id.MobileNumber, "9876543210", R.id.emailId, "manoj@example.in");
		((CheckBox) ngb.findViewById(R.id.checkbox_splitpay)).setChecked(true);
		((CheckBox) ngb.findViewById(R.id.checkbox_advance)).setChecked(true);
		// setChecked set both boxes without clicks, so pay sees split and advance together.
		StandIn.click(ngb, R.id.paySPC);
		assertEquals("You can choose only Split and Advance Payment at a time!", alert());
		tick(ngb, R.id.checkbox_advance, false);
		tick(ngb, R.id.checkbox_advance, true);
		// 1750 equals this bill's total and is refused; nothing is inserted in this test.
		StandIn.type(ngb, R.id.advance_amount, "1750");
		StandIn.click(ngb, R.id.paySPC);
		assertEquals("Advance Pay Amount Should be Greater than Total Amount!", alert());
		assertEquals(0, standIn.server.requests("NGBInsertAdvancedPay").size());

		MPEBJBPRAPDRP rapdrp = open(MPEBJBPRAPDRP.class, null);
		// RAPDRP reports both an unknown and a paid bill in textviewmessage; 5005005002 is then
		// fetched for the contact checks.
		fetch(rapdrp, R.id.edittextivsr, "5005009999", R.id.resetBtn);
		assertEquals("No Record Found!!", text(rapdrp, R.id.textviewmessage));
		fetch(rapdrp, R.id.edittextivsr, "5005005003", R.id.resetBtn);
		assertTrue(text(rapdrp, R.id.textviewmessage).contains("already Paid"));
		fetch(rapdrp, R.id.edittextivsr, "5005005002", R.id.resetBtn);
		contacts(rapdrp, R.id.editText_mobileno, "98765", R.id.editTextemail, "lata@");
		StandIn.click(rapdrp, R.id.payBtn);
		assertEquals("Enter Valid Mobile No.", error(rapdrp, R.id.editText_mobileno));
		assertEquals("invalid email", error(rapdrp, R.id.editTextemail));
	}

	@Test
	public void mpczPaysOnTimeOrInAdvanceAfterTheDueDate() throws Exception {
		MPCZ screen = open(MPCZ.class, null);
		// 1001001001 is paid in full first. 1001001002 is then paid twice from one fetch: an
		// advance via button2 (900.00, 9.0, 909.0) and the full bill via btnpayment (837.00, 8.37,
		// 845.37).
		fetch(screen, R.id.editIvrs, "1001001001", R.id.resetButton);
		contacts(screen, R.id.editTextMobileId, "9876543210", R.id.editmailIdEditText, "ramesh@example.in");
		backAndDeepLink(pay(screen, R.id.btnpayment, "1500.00", "15.0", "1515.0"), MPCZAdvancePay.class);
		fetch(screen, R.id.editIvrs, "1001001002", R.id.resetButton);
		tick(screen, R.id.checkBoxAdvance_Payment, true);
		contacts(screen, R.id.editTextMobileId, "9876543210", R.id.editmailIdEditText, "sunita@example.in");
		StandIn.type(screen, R.id.editTextAdvancePayment, "900");
		pay(screen, R.id.button2, "900.00", "9.0", "909.0");
		pay(screen, R.id.btnpayment, "837.00", "8.37", "845.37");
		// After both payments, btnpayment stays enabled.
		assertTrue(screen.findViewById(R.id.btnpayment).isEnabled());
	}

	@Test
	public void mpczRefusesWhatTheCodeRefuses() throws Exception {
		MPCZ screen = open(MPCZ.class, null);
		fetch(screen, R.id.editIvrs, "", R.id.resetButton);
		assertEquals("IVRS ID can not be blank", error(screen, R.id.editIvrs));
		fetch(screen, R.id.editIvrs, "1001009999", R.id.resetButton);
		// Unknown and paid bills share the textViewErrorMsg view.
		assertEquals("No Record Found!!", text(screen, R.id.textViewErrorMsg));
		fetch(screen, R.id.editIvrs, "1001001003", R.id.resetButton);
		assertTrue(text(screen, R.id.textViewErrorMsg).contains("already Paid"));
		fetch(screen, R.id.editIvrs, "1001001002", R.id.resetButton);
		tick(screen, R.id.checkBoxAdvance_Payment, true);
		contacts(screen, R.id.editTextMobileId, "98765", R.id.editmailIdEditText, "sunita@");
		StandIn.click(screen, R.id.button2);
		assertEquals("Enter Valid Mobile No.", error(screen, R.id.editTextMobileId));
		assertEquals("invalid email", error(screen, R.id.editmailIdEditText));
		contacts(screen, R.id.editTextMobileId, "9876543210", R.id.editmailIdEditText, "sunita@example.in");
		// As on MPEB, the advance minimum is 100.00, and 99.50 is refused too.
		for (String amount : new String[] {"99", "99.50"}) {
			StandIn.type(screen, R.id.editTextAdvancePayment, amount);
			StandIn.click(screen, R.id.button2);
			assertEquals("Please Enter Minimum RS 100.00", alert());
		}
		assertEquals(0, standIn.server.requests("RAPDRPinsert").size());
	}

	@Test
	public void mpezPaysAnRmsBill() throws Exception {
		MPEZ screen = open(MPEZ.class, null);
		fetch(screen, R.id.ivrsIdInput, "3003003001", R.id.clearButton);
		contacts(screen, R.id.mobileInput, "9876543210", R.id.emailInput, "vinod@example.in");
		// 3003003001's review goes back to MPEBJBPRMS, the same as when it is paid through MPEB.
		backAndDeepLink(pay(screen, R.id.proceedButton, "2100.00", "21.0", "2121.0"), MPEBJBPRMS.class);
		fetch(screen, R.id.ivrsIdInput, "3003003002", R.id.clearButton);
		contacts(screen, R.id.mobileInput, "9876543210", R.id.emailInput, "geeta@example.in");
		// 999.60 gets 10.0 charges: 1% is 9.996, which rounds to 10.00 and prints as the double
		// 10.0.
		pay(screen, R.id.proceedButton, "999.60", "10.0", "1009.6");
	}

	@Test
	public void mpezRefusesWhatTheCodeRefuses() throws Exception {
		MPEZ screen = open(MPEZ.class, null);
		fetch(screen, R.id.ivrsIdInput, "", R.id.clearButton);
		assertEquals("Please Enter a valid value for IVRS ID", error(screen, R.id.ivrsIdInput));
		fetch(screen, R.id.ivrsIdInput, "3003009999", R.id.clearButton);
		assertEquals("No Record Found!!", alert());
		fetch(screen, R.id.ivrsIdInput, "3003003003", R.id.clearButton);
		assertTrue(text(screen, R.id.responseText).contains("already Paid"));
		// On this screen 3003003004 gives the generic problem alert, while MPEBJBPRMS answers the
		// same bill with an already-paid alert.
		fetch(screen, R.id.ivrsIdInput, "3003003004", R.id.clearButton);
		assertEquals("We caught some problem, Please try again later", alert());
		fetch(screen, R.id.ivrsIdInput, "3003003001", R.id.clearButton);
		contacts(screen, R.id.mobileInput, "98765", R.id.emailInput, "");
		StandIn.click(screen, R.id.proceedButton);
		assertEquals("Please Enter Valid Mobile Number.", error(screen, R.id.mobileInput));
		assertEquals("Please Enter Valid Email ID.", error(screen, R.id.emailInput));
	}
}
