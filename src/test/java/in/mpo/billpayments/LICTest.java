/*
 * Tests the LIC premium screen, reached from BillPayments after logging in as a kiosk whose bill
 * grid has four tiles, LIC being the last. Searching a policy calls GetPolicyDetails and shows the
 * premium panel. Processing calls ProcessTopayment, marks the policy paid on the server and hands
 * over a ReviewPayment whose terminal link is checked with BillScreens.payNow. Refusals arrive by
 * field error, by alert or in the message panel, depending on the step.
 */
package in.mpo.billpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;
import static stubserver.StandIn.type;

import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;
import model.PaymentDetails;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LICTest {

	@Rule
	public StandIn standIn = new StandIn();

	/** BillPayments shows the LIC tile to a single-service kiosk whose service is not 42. */
	private LIC openLic() throws Exception {
		MainActivity menu = StandIn.login("kiosk03", "pass@789");
		// On this login the main grid's first tile is BillPayments; the count of 4 guards the
		// position 3 used next.
		BillPayments bills = tile(menu, R.id.gridview, 0);
		assertEquals(4, ((GridView) bills.findViewById(R.id.gv_items)).getCount());
		return tile(bills, R.id.gv_items, 3);
	}

	/**
	 * Searches and returns the alert text, for the refusals this screen reports by alert.
	 */
	private static String search(LIC lic, String policy) {
		type(lic, R.id.txtPolicyNo, policy);
		StandIn.click(lic, R.id.btnSearch);
		return alert();
	}

	@Test
	public void aPolicyPremiumIsLookedUpAndSentToReview() throws Exception {
		LIC lic = openLic();
		type(lic, R.id.txtPolicyNo, "202345678");
		StandIn.click(lic, R.id.btnSearch);
		assertEquals(View.VISIBLE, lic.findViewById(R.id.detailsView).getVisibility());
		assertEquals("Sunita Verma", text(lic, R.id.txtFullName));
		assertEquals("6400.00", text(lic, R.id.txtTotalPremium));
		assertEquals("144.00", text(lic, R.id.txtTotalGST));
		assertEquals("6640.00", text(lic, R.id.txtTotalAmount));
		assertEquals("15/08/2025 To15/02/2026", text(lic, R.id.txtUnpaidDate));

		type(lic, R.id.txtMobile, "9876543210");
		type(lic, R.id.txtEmail, "sunita@example.com");
		StandIn.click(lic, R.id.btnProcess);
		// The request carries the kiosk's user ID, KSK1003, not the login name kiosk03.
		assertEquals("KSK1003", standIn.server.requests("ProcessTopayment").get(0).get("UserID"));
		ReviewPayment review = StandIn.next(lic);
		PaymentDetails details = review.getIntent().getParcelableExtra("PaymentDetails");
		// The review gets the displayed total 6640.00; on the terminal link that becomes 664000
		// paise.
		assertEquals("6640.00", details.getTransAmount());
		assertEquals("sunita@example.com", details.getEmailId());
		assertEquals("Sunita Verma", text(review, R.id.txt_applicantName));
		assertEquals("Paid", standIn.server.find("policies", "PolicyNo", "202345678").get("Status"));
		assertEquals("664000", BillScreens.payNow(review).getQueryParameter("amount"));
	}

	@Test
	public void anEmptyPaidOrUnknownPolicyIsRefused() throws Exception {
		LIC lic = openLic();
		type(lic, R.id.txtPolicyNo, "");
		StandIn.click(lic, R.id.btnSearch);
		// An empty policy number is stopped by the field error before any request is made.
		assertEquals("Please Enter a valid Policy No.", error(lic, R.id.txtPolicyNo));
		assertTrue(standIn.server.requests("GetPolicyDetails").isEmpty());

		assertEquals("LIC Policy Premium has been already paid!", search(lic, "303456789"));
		assertEquals("No Record Found!!", search(lic, "999999999"));
		// After the two refused searches the details panel stays hidden.
		assertEquals(View.GONE, lic.findViewById(R.id.detailsView).getVisibility());

		// Paying a paid policy shows the server's reason in the message panel.
		type(lic, R.id.txtPolicyNo, "303456789");
		// The paid policy is typed but not searched again before Process; the refusal comes from
		// the server during processing.
		type(lic, R.id.txtMobile, "9876543210");
		type(lic, R.id.txtEmail, "a@example.com");
		StandIn.click(lic, R.id.btnProcess);
		assertEquals("Premium already Paid", text(lic, R.id.txtMsg));
		assertEquals(View.VISIBLE, lic.findViewById(R.id.msgView).getVisibility());
	}
}
