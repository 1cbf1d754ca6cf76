package in.mpo.religious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.paytmEDC.EDCPaymentResponse;
import in.mpo.paytmEDC.EDCRequest;
import in.mpo.paytmEDC.EDCReviewPayment;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {

	/**
	 * Started before and stopped after every test; its server records each web-service call's
	 * parameters by method name, and requests() reads them back in the order sent.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aSalkanpurDonationIsPaidOnTheCardTerminal() throws Exception {
		DonationRequest form = openForm(0);
		// Position 2 of the donation types differs by temple (Building Fund at Maihar), and submit
		// always picks that position.
		assertEquals("Annadan", ((Spinner) form.findViewById(R.id.donationtypespin)).getItemAtPosition(2).toString());
		EDCReviewPayment review = submit(form, "1236.91");
		Map<String, String> donation = standIn.server.requests("InsertDonation").get(0);
		assertEquals("Ravi Kumar", donation.get("donor_name"));
		assertEquals("9876543210", donation.get("donor_ContactNo"));
		// The card-payment request carries this temple's service id; Maihar goes through
		// getPaymentStringDTE with its own id instead.
		assertEquals("2008", standIn.server.requests("getEDCPayment").get(0).get("serviceId"));
		assertEquals("13.00", text(review, R.id.epg_edc_payment_details_portalcharge));
		// The charge is added on top of the donation: 1236.91 + 13.00 = 1249.91.
		assertEquals("1249.91", text(review, R.id.epg_edc_payment_details_totalamount));
		// The review's reference number is the order id that must reach the terminal and come back
		// in the update.
		String order = text(review, R.id.epg_edc_txn_review_referencenno);

		Uri sent = Uri.parse(handOff(review).getStringExtra("deeplink"));
		assertEquals(order, sent.getQueryParameter("orderId"));
		// The terminal gets the total in paise with no decimal point: 1249.91 × 100 = 124991.
		assertEquals("124991", sent.getQueryParameter("amount"));
		// The callback package names the kiosk app, whose launcher StandIn.answer reopens with the
		// result.
		assertEquals("in.mpo.mpokiosk", sent.getQueryParameter("callbackPkg"));

		EDCPaymentResponse receipt = StandIn.answer(sent, "SUCCESS");
		// The update carries the total paid, not the bare donation, together with the order id and
		// the donor's mobile number.
		Map<String, String> update = standIn.server.requests("UpdateEDCPayment").get(0);
		assertEquals(order, update.get("PGTxnID"));
		assertEquals("1249.91", update.get("TransAmt"));
		assertEquals("9876543210", update.get("MobileNo"));
		assertEquals("Transaction Successful", text(receipt, R.id.etTransStatus));
		// The field shows two characters before the id; the rest must be the key of a transaction
		// the server recorded.
		String recorded = text(receipt, R.id.etBankTxnID).substring(2);
		// The recorded transaction is a '#'-separated line that holds the total and the temple's
		// name.
		assertTrue(standIn.server.transactions.get(recorded).contains("#1249.91#Salkanpur Temple#S#"));
		assertEquals(View.GONE, receipt.findViewById(R.id.layoutRetry).getVisibility());
	}

	@Test
	public void maiharAsksForThePaymentStringAndAFailedPaymentOffersRetry() throws Exception {
		DonationRequest form = openForm(1);
		assertEquals("Building Fund", ((Spinner) form.findViewById(R.id.donationtypespin)).getItemAtPosition(2).toString());
		EDCReviewPayment review = submit(form, "500");
		// Maihar asks for a payment string under its own service id and never calls getEDCPayment,
		// yet it reaches the same review screen.
		assertEquals("2009", standIn.server.requests("getPaymentStringDTE").get(0).get("serviceId"));
		assertTrue(standIn.server.requests("getEDCPayment").isEmpty());

		// The FAIL answer is for the same order id and amount that were sent.
		EDCPaymentResponse receipt = StandIn.answer(Uri.parse(handOff(review).getStringExtra("deeplink")), "FAIL");
		assertEquals("Transaction Failed", text(receipt, R.id.etTransStatus));
		assertEquals(": FAIL", text(receipt, R.id.etMessage));
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.layoutRetry).getVisibility());
		// The retry row holds a visible btnCaptcha; the click must not throw, and what it opens is
		// left unchecked.
		assertTrue(receipt.findViewById(R.id.btnCaptcha).isShown());
		StandIn.click(receipt, R.id.btnCaptcha);
		// A cancelled payment's answer may hold no status, txnId or amount
		receipt = StandIn.start(new Intent(receipt, EDCPaymentResponse.class).putExtra("deeplink", "sampledeeplink://payAll?orderId=O1"));
		// An answer without a status still counts as failed and keeps the retry row on offer.
		assertEquals("Transaction Failed", text(receipt, R.id.etTransStatus));
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.layoutRetry).getVisibility());
		// Neither failure sent an update or recorded a Maihar transaction on the server.
		assertTrue(standIn.server.requests("UpdateEDCPayment").isEmpty());
		assertTrue(standIn.server.transactions.values().stream().noneMatch(t -> t.contains("Maihar")));
	}

	@Test
	public void formFailuresSendNothingAndARefusedDonationIsReported() throws Exception {
		DonationRequest form = openForm(0);
		StandIn.click(form, R.id.btnSubmit);
		// With no donation type chosen, the form stops at an alert.
		assertEquals("Please Select Donation Type!", alert());

		((Spinner) form.findViewById(R.id.donationtypespin)).setSelection(1);
		// Any real type passes the type check (position 1 here); the second click then flags every
		// empty field at once.
		StandIn.click(form, R.id.btnSubmit);
		assertEquals("Donor Name can not be blank", error(form, R.id.passengername));
		assertEquals("Donation Ammount can not be blank!", error(form, R.id.editamount));
		assertEquals("Enter Valid Mobile No.", error(form, R.id.editPassport));
		// The empty email is rejected too, though its message is not pinned here.
		assertNotNull(error(form, R.id.editemail));

		fill(form, "250");
		// Five digits fail the mobile check and this address fails the email check; the other
		// fields keep fill's valid values.
		StandIn.type(form, R.id.editPassport, "98765");
		StandIn.type(form, R.id.editemail, "ravi@temple");
		StandIn.click(form, R.id.btnSubmit);
		assertEquals("Enter Valid Mobile No.", error(form, R.id.editPassport));
		assertEquals("invalid email", error(form, R.id.editemail));
		// None of these validation failures reached the server.
		assertTrue(standIn.server.requests("InsertDonation").isEmpty());

		// An amount of 0 passes the form's checks, so exactly one InsertDonation goes out; its
		// refusal is shown in txtStatus and no review screen is started.
		fill(form, "0");
		StandIn.click(form, R.id.btnSubmit);
		assertEquals(1, standIn.server.requests("InsertDonation").size());
		assertEquals("We are unable to submit your request!", text(form, R.id.txtStatus));
		assertTrue(form.findViewById(R.id.txtStatus).isShown());
		assertNull(StandIn.started(form, EDCReviewPayment.class));
	}

	/** Logs in, taps the religious tile and then the temple at the given grid position. */
	private DonationRequest openForm(int temple) throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		// Tile 3 of the main menu opens the temple list, whose positions the tests use to pick a
		// temple (0 Salkanpur, 1 Maihar).
		LinkActivity temples = tile(menu, R.id.gridview, 3);
		DonationRequest form = tile(temples, R.id.gridView1, temple);
		// The state list must have loaded beyond its first entry, because submit selects position
		// 1.
		assertTrue(((Spinner) form.findViewById(R.id.statespin)).getCount() > 1);
		return form;
	}

	/**
	 * Picks donation type 2 and state 1, fills valid details with the given amount and submits.
	 * The form must then start the review screen, and that screen's proceed button must already be
	 * enabled.
	 */
	private EDCReviewPayment submit(DonationRequest form, String amount) throws Exception {
		((Spinner) form.findViewById(R.id.donationtypespin)).setSelection(2);
		((Spinner) form.findViewById(R.id.statespin)).setSelection(1);
		fill(form, amount);
		StandIn.click(form, R.id.btnSubmit);
		EDCReviewPayment review = StandIn.next(form);
		assertTrue(review.findViewById(R.id.epg_edc_proceed).isEnabled());
		return review;
	}

	/**
	 * Sets a valid value in every field; tests override single fields after calling it to bring
	 * out particular errors.
	 */
	private static void fill(DonationRequest form, String amount) {
		StandIn.type(form, R.id.passengername, "Ravi Kumar");
		StandIn.type(form, R.id.editaddress, "12 Temple Road, Sehore");
		StandIn.type(form, R.id.editPassport, "9876543210");
		StandIn.type(form, R.id.editemail, "ravi@example.in");
		StandIn.type(form, R.id.editamount, amount);
	}

	/** Proceeds with the card-terminal app installed; the intent EDCRequest hands to it. */
	private Intent handOff(EDCReviewPayment review) throws Exception {
		// Installed before proceeding, so the terminal's launcher screen exists when EDCRequest
		// hands off; the returned component is what that hand-off must target.
		ComponentName main = StandIn.terminal();
		StandIn.click(review, R.id.epg_edc_proceed);
		EDCRequest request = StandIn.next(review);
		// EDCRequest finishes itself once it has started the terminal.
		assertTrue(request.isFinishing());
		Intent toTerminal = shadowOf(request).getNextStartedActivity();
		assertEquals(main, toTerminal.getComponent());
		return toTerminal;
	}
}
