package in.mpo.billpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
		((GridView) menu.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		BillPayments bills = StandIn.next(menu);
		GridView tiles = bills.findViewById(R.id.gv_items);
		assertEquals(4, tiles.getCount());
		tiles.performItemClick(null, 3, 0);
		return StandIn.next(bills);
	}

	/** Types into a field as a user would: the field takes the focus first. */
	private static void type(Activity screen, int id, String text) {
		shadowOf(screen).setCurrentFocus(screen.findViewById(id));
		StandIn.type(screen, id, text);
	}

	private static String text(LIC lic, int id) {
		return ((TextView) lic.findViewById(id)).getText().toString();
	}

	private static String search(LIC lic, String policy) {
		type(lic, R.id.txtPolicyNo, policy);
		StandIn.click(lic, R.id.btnSearch);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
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
		assertEquals("KSK1003", standIn.server.requests("ProcessTopayment").get(0).get("UserID"));
		ReviewPayment review = StandIn.next(lic);
		PaymentDetails details = review.getIntent().getParcelableExtra("PaymentDetails");
		assertEquals("6640.00", details.getTransAmount());
		assertEquals("sunita@example.com", details.getEmailId());
		assertEquals("Sunita Verma", ((TextView) review.findViewById(R.id.txt_applicantName)).getText().toString());
		assertEquals("Paid", standIn.server.find("policies", "PolicyNo", "202345678").get("Status"));
	}

	@Test
	public void anEmptyPaidOrUnknownPolicyIsRefused() throws Exception {
		LIC lic = openLic();
		type(lic, R.id.txtPolicyNo, "");
		StandIn.click(lic, R.id.btnSearch);
		assertEquals("Please Enter a valid Policy No.", ((EditText) lic.findViewById(R.id.txtPolicyNo)).getError().toString());
		assertTrue(standIn.server.requests("GetPolicyDetails").isEmpty());

		assertEquals("LIC Policy Premium has been already paid!", search(lic, "303456789"));
		assertEquals("No Record Found!!", search(lic, "999999999"));
		assertEquals(View.GONE, lic.findViewById(R.id.detailsView).getVisibility());

		// Paying a paid policy shows the server's reason in the message panel.
		type(lic, R.id.txtPolicyNo, "303456789");
		type(lic, R.id.txtMobile, "9876543210");
		type(lic, R.id.txtEmail, "a@example.com");
		StandIn.click(lic, R.id.btnProcess);
		assertEquals("Premium already Paid", text(lic, R.id.txtMsg));
		assertEquals(View.VISIBLE, lic.findViewById(R.id.msgView).getVisibility());
	}
}
