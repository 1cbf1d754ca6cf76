/*
 * Shared steps for the bill screen tests: type an ID and tap a button, fill the mobile and email,
 * set a checkbox by clicking, and pay through ReviewPayment up to the card terminal link. pay
 * returns the review that backAndDeepLink and payNow continue from, so tests chain pay with one of
 * them. Every check is an exact string match on what the screens display.
 */
package in.mpo.billpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.text;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;
import model.PaymentDetails;
import stubserver.StandIn;

/** Steps the bill screens' tests share: fetch a bill, fill the contacts, pay and check the review. */
final class BillScreens {

	/** Types the id into the field the user was in and taps the fetch button. */
	static void fetch(Activity screen, int field, String id, int button) {
		StandIn.type(screen, field, id);
		StandIn.click(screen, button);
	}

	/**
	 * Both fields are overwritten, so calling this again replaces contacts that failed validation.
	 */
	static void contacts(Activity screen, int mobile, String number, int email, String address) {
		StandIn.type(screen, mobile, number);
		StandIn.type(screen, email, address);
	}

	static void tick(Activity screen, int box, boolean checked) {
		CheckBox view = screen.findViewById(box);
		// Clicks only when the box differs from the wanted state, so tick(true) on a checked box
		// leaves it checked. The click also runs the box's listeners, which setChecked would not.
		if (view.isChecked() != checked) view.performClick();
		StandIn.idle();
	}

	/** Taps pay and checks that ReviewPayment shows the amount, the charges and their total. */
	static ReviewPayment pay(Activity screen, int button, String amount, String charges, String total) throws Exception {
		StandIn.click(screen, button);
		// The tap must have started ReviewPayment. The amount keeps two decimals while charges and
		// total are doubles, for example 1500.00, 15.0 and 1515.0.
		ReviewPayment review = StandIn.next(screen);
		assertEquals(amount, text(review, R.id.txt_amount));
		assertEquals(charges, text(review, R.id.txt_charges));
		assertEquals(total, text(review, R.id.txt_total_pay));
		return review;
	}

	/** Back goes to the named screen; Pay Now then hands the card terminal the payment (see payNow). */
	static Uri backAndDeepLink(ReviewPayment review, Class<?> back) throws Exception {
		// The back button sits inside the review's head_layout, so it is looked up there.
		review.findViewById(R.id.head_layout).findViewById(R.id.btn_back).performClick();
		assertEquals(back.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
		return payNow(review);
	}

	/** Pay Now hands the card terminal a link for the reviewed total in paise, called back to this app; the link. */
	static Uri payNow(ReviewPayment review) throws Exception {
		// Read before the click so that the intent started afterwards can be matched against it.
		ComponentName terminal = StandIn.terminal();
		StandIn.click(review, R.id.btn_deepLInk);
		// The deep-link button opens an intermediate activity; that activity's next started intent
		// is the one aimed at the terminal.
		Intent handed = shadowOf((Activity) StandIn.next(review)).getNextStartedActivity();
		assertEquals(terminal, handed.getComponent());
		Uri sent = Uri.parse(handed.getStringExtra("deeplink"));
		PaymentDetails payment = review.getIntent().getParcelableExtra("PaymentDetails");
		assertEquals(payment.getApplicationId(), sent.getQueryParameter("orderId"));
		// Paise come from the displayed total, rounded: 660.0899999999999 becomes 66009, where
		// truncation would give 66008.
		long paise = Math.round(Double.parseDouble(text(review, R.id.txt_total_pay)) * 100);
		assertEquals(String.valueOf(paise), sent.getQueryParameter("amount"));
		assertEquals("in.mpo.mpokiosk", sent.getQueryParameter("callbackPkg"));
		return sent;
	}
}
