/*
 * Drives the BSNL prepaid recharge screen under Robolectric, reaching it through login and three
 * tile taps, and checks both the requests it makes and the payment it hands to ReviewPayment. The
 * StandIn rule gives each test its own server, and the assertions read the requests it recorded by
 * call name. openRecharge and choose must run before any submit so that a plan list has been
 * fetched and one entry picked.
 */
package in.mpo.bsnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.tile;
import static stubserver.StandIn.type;

import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.MobileRecharge;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;
import model.PaymentDetails;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BSNLTest {

	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Taps menu tile 4, then the first operator, then the first service; MainMenuTest shows index
	 * 4 is the Mobile Recharge tile for kiosk01.
	 */
	private static BSNLPrepaidRecharge openRecharge() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		MobileRecharge operators = tile(menu, R.id.gridview, 4);
		BSNL bsnl = tile(operators, R.id.gridview, 0);
		return tile(bsnl, R.id.grdServices, 0);
	}

	/**
	 * Checking a type radio makes the screen fetch that type's plans
	 * (GetRechargeDenominationDtls); idle runs the pending main-looper work so the spinner is
	 * filled before setSelection, which would otherwise point past an empty list.
	 */
	private static void choose(BSNLPrepaidRecharge screen, int type, int plan) {
		((RadioButton) screen.findViewById(type)).setChecked(true);
		StandIn.idle();
		((Spinner) screen.findViewById(R.id.aircel_plan_spinner)).setSelection(plan);
	}

	@Test
	public void aChosenPlanIsRequestedAndSentToReview() throws Exception {
		BSNLPrepaidRecharge screen = openRecharge();
		choose(screen, R.id.thirdradio, 2);
		Spinner plans = screen.findViewById(R.id.aircel_plan_spinner);
		// The third type yields four spinner entries; position 2 is the plan whose amount, 187, is
		// later sent and reviewed.
		assertEquals(4, plans.getCount());
		// The third radio is sent as recharge type "5", the same value later sent as TransType.
		assertEquals("5", standIn.server.requests("GetRechargeDenominationDtls").get(0).get("RechrgeType"));

		type(screen, R.id.mobileno_field, "9425012345");
		StandIn.click(screen, R.id.submitBtn);
		// The first InsertRequestIDDtls call carries the plan amount, the type and the channel ID
		// that the login returned.
		Map<String, String> sent = standIn.server.requests("InsertRequestIDDtls").get(0);
		assertEquals("187", sent.get("Amount"));
		assertEquals("5", sent.get("TransType"));
		assertEquals("CH1001", sent.get("ChannelId"));
		ReviewPayment review = StandIn.next(screen);
		PaymentDetails details = review.getIntent().getParcelableExtra("PaymentDetails");
		assertEquals("187", details.getTransAmount());
		assertEquals("9425012345", details.getMobileNo());
		// The application ID is only checked for its BSNL prefix.
		assertTrue(details.getApplicationId().startsWith("BSNL"));

		// Back from the review, proceed again: the sent plan is no longer chosen.
		StandIn.click(screen, R.id.submitBtn);
		assertEquals("Please Select Plan!", alert());
		// The refused second submit sent nothing, so there is still exactly one insert request.
		assertEquals(1, standIn.server.requests("InsertRequestIDDtls").size());
	}

	@Test
	public void anEmptyMobileNumberOrNoPlanIsRefused() throws Exception {
		BSNLPrepaidRecharge screen = openRecharge();
		// Spinner position 0 counts as no plan, which is why the later submit with a valid number
		// is still refused.
		choose(screen, R.id.firstradio, 0);
		type(screen, R.id.mobileno_field, "");
		StandIn.click(screen, R.id.submitBtn);
		// The blank number is reported on the field before the plan is checked.
		assertEquals("Mobile Number can not be blank!", error(screen, R.id.mobileno_field));

		type(screen, R.id.mobileno_field, "9425012345");
		StandIn.click(screen, R.id.submitBtn);
		assertEquals("Please Select Plan!", alert());
		// Neither refusal reached the server.
		assertTrue(standIn.server.requests("InsertRequestIDDtls").isEmpty());
	}
}
