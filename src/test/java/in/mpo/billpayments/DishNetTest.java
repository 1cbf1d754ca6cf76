/*
 * Exercises two recharge screens opened directly by intent, DishNetRecharge and SBILife. Both look
 * up a VC number with GetDishDtls and pay with PayDishRecharge. Each test reads the server's
 * recorded requests and fixture rows after the UI steps, then stops the server to check that a
 * dropped connection shows the generic problem alert. Typing a new VC number hides whatever was
 * fetched for the previous one, so a stale account can't be paid.
 */
package in.mpo.billpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpo.mpokiosk.R;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DishNetTest {

	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Starts the screen with no extras, skipping the login and the tile menus.
	 */
	private static <T extends Activity> T open(Class<T> screen) throws Exception {
		return StandIn.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	@Test
	public void anAccountIsLookedUpAndRecharged() throws Exception {
		DishNetRecharge screen = open(DishNetRecharge.class);
		type(screen, R.id.dishNetRechargeVCNo, "12345678901");
		// button2 is the lookup here; a known number makes the details panel visible with the name
		// and the minimum amount.
		StandIn.click(screen, R.id.button2);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.details1).getVisibility());
		assertEquals("Suresh Patel", text(screen, R.id.nametext));
		assertEquals("150.00", text(screen, R.id.minamt));

		type(screen, R.id.rechargeAmtEdit, "200");
		type(screen, R.id.editmobileno, "9876543210");
		type(screen, R.id.editemail, "suresh@example.com");
		StandIn.click(screen, R.id.btnpaynow);
		// The request carries the typed amount and the name that was fetched, not one typed by the
		// user.
		Map<String, String> sent = standIn.server.requests("PayDishRecharge").get(0);
		assertEquals("200", sent.get("rechargeamount"));
		assertEquals("Suresh Patel", sent.get("Name"));
		// The fixture's balance is changed by the recharge, and the alert reports the accepted
		// amount with two decimals.
		assertEquals("320.00", standIn.server.find("dishnet", "VcNO", "12345678901").get("Balance"));
		assertTrue(alert().startsWith("Recharge of Rs 200.00 accepted for VC No 12345678901"));

		// Another VC number typed: the account fetched before can no longer be paid.
		type(screen, R.id.dishNetRechargeVCNo, "23456789012");
		assertEquals(View.GONE, screen.findViewById(R.id.details1).getVisibility());
	}

	@Test
	public void sbiLifeReadsTheVcNumberAndTheTypedAmount() throws Exception {
		SBILife screen = open(SBILife.class);
		type(screen, R.id.disNo, "23456789012");
		// On this screen button1 is the lookup.
		StandIn.click(screen, R.id.button1);
		assertEquals("Kavita Singh", text(screen, R.id.txtCustomerNA));
		assertEquals("350.00", text(screen, R.id.txtPAmt));

		type(screen, R.id.txtRechargeAmount, "350");
		StandIn.click(screen, R.id.btnPay);
		// The amount sent is the one typed, 350, as typed.
		assertEquals("350", standIn.server.requests("PayDishRecharge").get(0).get("rechargeamount"));
		assertEquals("", standIn.server.find("dishnet", "VcNO", "23456789012").get("DeactivatedOn"));
		assertTrue(alert().contains("balance Rs 350.00"));

		// The connection is lost: the failed call is reported, not taken for a reply.
		standIn.server.stop();
		StandIn.click(screen, R.id.btnPay);
		assertEquals("We caught some problem, Please try again later", alert());
		// As on DishNetRecharge, a new number hides the previous result page.
		type(screen, R.id.disNo, "12345678901");
		assertEquals(View.GONE, screen.findViewById(R.id.search_result_page).getVisibility());
	}

	@Test
	public void aShortOrUnknownVcNumberOrNoAmountIsRefused() throws Exception {
		DishNetRecharge screen = open(DishNetRecharge.class);
		// Ten digits are refused before any request is made; the eleven-digit numbers pass.
		type(screen, R.id.dishNetRechargeVCNo, "1234567890");
		StandIn.click(screen, R.id.button2);
		assertEquals("Please Enter Valid VC No!", alert());
		assertTrue(standIn.server.requests("GetDishDtls").isEmpty());

		// An unknown number shows the message panel and the nodata view.
		type(screen, R.id.dishNetRechargeVCNo, "99999999999");
		StandIn.click(screen, R.id.button2);
		assertEquals("No Details Found!", text(screen, R.id.messagetxt));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata).getVisibility());

		type(screen, R.id.dishNetRechargeVCNo, "12345678901");
		StandIn.click(screen, R.id.button2);
		type(screen, R.id.editmobileno, "9876543210");
		type(screen, R.id.editemail, "suresh@example.com");
		// With the amount left empty, the field error stops the payment, so no PayDishRecharge is
		// recorded.
		StandIn.click(screen, R.id.btnpaynow);
		assertEquals("Recharge Amount can not be blank", error(screen, R.id.rechargeAmtEdit));
		assertTrue(standIn.server.requests("PayDishRecharge").isEmpty());

		// Below the minimum, the screen shows the server's reply as it is.
		type(screen, R.id.rechargeAmtEdit, "100");
		// 100 is under the fetched minimum 150.00, yet the request still goes out; the refusal
		// text comes back from the server.
		StandIn.click(screen, R.id.btnpaynow);
		assertEquals("Null - the recharge amount must be at least 150.00", text(screen, R.id.messagetxt));

		// The connection is lost while paying: the failed call is reported.
		StandIn.click(screen, R.id.button2);
		// The number is looked up again first so that an account is there to pay; then the server
		// is stopped.
		type(screen, R.id.rechargeAmtEdit, "200");
		standIn.server.stop();
		StandIn.click(screen, R.id.btnpaynow);
		assertEquals("We caught some problem, Please try again later", alert());
	}
}
