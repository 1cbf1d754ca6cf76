package in.mpo.bsnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

	private static BSNLPrepaidRecharge openRecharge() throws Exception {
		MainActivity menu = StandIn.login("kiosk01", "pass@123");
		((GridView) menu.findViewById(R.id.gridview)).performItemClick(null, 4, 0);
		MobileRecharge operators = StandIn.next(menu);
		((GridView) operators.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		BSNL bsnl = StandIn.next(operators);
		((GridView) bsnl.findViewById(R.id.grdServices)).performItemClick(null, 0, 0);
		return StandIn.next(bsnl);
	}

	/** Types into a field as a user would: the field takes the focus first. */
	private static void type(Activity screen, int id, String text) {
		shadowOf(screen).setCurrentFocus(screen.findViewById(id));
		StandIn.type(screen, id, text);
	}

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
		assertEquals(4, plans.getCount());
		assertEquals("5", standIn.server.requests("GetRechargeDenominationDtls").get(0).get("RechrgeType"));

		type(screen, R.id.mobileno_field, "9425012345");
		StandIn.click(screen, R.id.submitBtn);
		Map<String, String> sent = standIn.server.requests("InsertRequestIDDtls").get(0);
		assertEquals("187", sent.get("Amount"));
		assertEquals("5", sent.get("TransType"));
		assertEquals("CH1001", sent.get("ChannelId"));
		ReviewPayment review = StandIn.next(screen);
		PaymentDetails details = review.getIntent().getParcelableExtra("PaymentDetails");
		assertEquals("187", details.getTransAmount());
		assertEquals("9425012345", details.getMobileNo());
		assertTrue(details.getApplicationId().startsWith("BSNL"));
	}

	@Test
	public void anEmptyMobileNumberOrNoPlanIsRefused() throws Exception {
		BSNLPrepaidRecharge screen = openRecharge();
		choose(screen, R.id.firstradio, 0);
		type(screen, R.id.mobileno_field, "");
		StandIn.click(screen, R.id.submitBtn);
		assertEquals("Mobile Number can not be blank!",
				((EditText) screen.findViewById(R.id.mobileno_field)).getError().toString());

		type(screen, R.id.mobileno_field, "9425012345");
		StandIn.click(screen, R.id.submitBtn);
		assertEquals("Please Select Plan!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(standIn.server.requests("InsertRequestIDDtls").isEmpty());
	}
}
