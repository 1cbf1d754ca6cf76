/*
 * Covers the e-challan flow on GetChallanDtlsPHP and EChallanPreviewPHP, reached either from the
 * eChallan menu tile or by direct intent. Tests search a vehicle, toggle rows, proceed, fill
 * licence and contact details, then read the insertChallanPHP request, whose ChallanDetails field
 * is a JSON string, and the PaymentDetails handed to ReviewPayment. The static helpers payment,
 * row and browser are also used by EChallanPortalTest; row tells the two lookup screens apart by
 * class to find the right list. Rows keep their ticks until a new search, so toggling an already
 * ticked row unticks it.
 */
package in.mpo.echallan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;
import static stubserver.StandIn.tile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;
import model.ChallanRow;
import model.PaymentDetails;
import stubserver.StandIn;

/** E-challan lookup and payment from the eChallan tile (GetChallanDtlsPHP, EChallanPreviewPHP). */
@RunWith(RobolectricTestRunner.class)
public class EChallanTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void challansPaidWithLicenceFromTheMenu() throws Exception {
		Activity menu = StandIn.login("kiosk01", "pass@123");
		// Menu tile 5 is eChallan, and the first item of its grid opens the lookup.
		Activity link = tile(menu, R.id.gridview, 5);
		Activity lookup = tile(link, R.id.gv_items, 0);
		search(lookup, "MP09CD5678");
		// The owner name is filled from the search reply for this vehicle.
		assertEquals("Shree Logistics", text(lookup, R.id.challan_owner_name));
		Activity preview = proceed(lookup, 0);
		StandIn.click(preview, R.id.dlYes);
		Spinner types = preview.findViewById(R.id.dlTypeSpinner);
		assertEquals(5, types.getCount());
		// The total already holds the 10.0 charge on top of the 2200.0 amount sent to payment.
		assertEquals("2210.0", text(preview, R.id.total));
		types.setSelection(3);
		StandIn.type(preview, R.id.dlNumber, "MP0920110012345");
		contact(preview, "9876543210", "shree@example.com");
		StandIn.click(preview, R.id.payBtn);
		// part1 of compound_data holds the licence fields, and part2 is an array with one object
		// per challan.
		JSONObject sent = new JSONObject(standIn.server.requests("insertChallanPHP").get(0).get("ChallanDetails"));
		// DLTYPE carries the chosen spinner position, 3, as text.
		assertEquals("3", sent.getJSONObject("compound_data").getJSONObject("part1").getString("DLTYPE"));
		assertEquals("CH10003", sent.getJSONObject("compound_data").getJSONArray("part2").getJSONObject(0).getString("Challan_id"));
		// The returned intent is started so the review screen itself can be checked; it shows the
		// same amount plus charges.
		Activity review = StandIn.start(payment(preview, "2200.0", 10.0));
		assertEquals("2210.0", text(review, R.id.txt_total_pay));
	}

	@Test
	public void withoutLicenceTheLicencePenaltyIsAdded() throws Exception {
		Activity lookup = lookup("MP04AB1234");
		Activity preview = proceed(lookup, 0, 1);
		StandIn.click(preview, R.id.dlNo);
		assertEquals("2000.0", text(preview, R.id.penalty));
		// Without a licence, the total 3520.0 is the base 1500.0 (1000 + 500) plus the 2000.0
		// penalty for two challans plus the 20.0 charges; the amount sent is 3500.0, without the
		// charges.
		assertEquals("3520.0", text(preview, R.id.total));
		contact(preview, "9876543210", "rahul@example.com");
		StandIn.click(preview, R.id.payBtn);
		payment(preview, "3500.0", 20.0);
	}

	@Test
	public void pdfIconOpensTheChallanLink() throws Exception {
		browser();
		Activity lookup = lookup("MP04AB1234");
		// Row 1's icon opens its challan link with ACTION_VIEW; browser() registered an https
		// handler first so the intent resolves.
		row(lookup, 1).findViewById(R.id.imageViewKioskLogo).performClick();
		Intent view = shadowOf(lookup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://echallan.example/pdf/CH10002.pdf", view.getDataString());
	}

	@Test
	public void lookupFailures() throws Exception {
		Activity lookup = lookup("");
		assertEquals("Vehicle No. can not be blank", error(lookup, R.id.challan_vehicle_number));
		search(lookup, "9MP04AB12");
		assertEquals("Vehicle No. should start with alphabet", error(lookup, R.id.challan_vehicle_number));
		// Both refused inputs are caught on the screen before any getChallanDetailsPHP request.
		assertTrue(standIn.server.requests("getChallanDetailsPHP").isEmpty());
		// Both vehicles end in the no-data layout with the same message.
		for (String vehicle : new String[] {"MP99ZZ0000", "MP20EF9012"}) {
			search(lookup, vehicle);
			assertEquals("No Details Found", text(lookup, R.id.challan_message_view));
			assertEquals(View.VISIBLE, lookup.findViewById(R.id.challan_no_data_layout).getVisibility());
		}
	}

	@Test
	public void selectionFailures() throws Exception {
		Activity lookup = lookup("MP04AB1234");
		StandIn.click(lookup, R.id.challan_proceed_button);
		assertEquals("Please Select Challan", alert());
		CheckBox itms = row(lookup, 0).findViewById(R.id.checkBox1);
		CheckBox surveillance = row(lookup, 2).findViewById(R.id.checkBox1);
		itms.performClick();
		surveillance.performClick();
		assertEquals("You can select either ITMS or City Surveillance Challan at a time", alert());
		// The City Surveillance tick is refused and undone, while the ITMS tick stays.
		assertTrue(itms.isChecked() && !surveillance.isChecked());
	}

	@Test
	public void onlyTheTickedChallansOfTheSearchedVehicleGoOn() throws Exception {
		Activity lookup = lookup("MP04AB1234");
		// Rows 0 and 1 are ITMS challans of 1000 and 500, row 2 a City Surveillance one of 500 that is refused; then row 0 is unticked.
		Activity preview = proceed(lookup, 0, 1, 2, 0);
		assertEquals("500.0", text(preview, R.id.amount));
		assertEquals("CH10002", text(preview, R.id.challanNo));
		// The preview receives the whole list in the eChallanList extra, with the refused row
		// still unticked.
		assertFalse(((List<ChallanRow>) preview.getIntent().getSerializableExtra("eChallanList")).get(2).isChecked());
		// A new search resets the list; this vehicle's row 0 is CH10003 at 2000.0.
		search(lookup, "MP09CD5678");
		preview = proceed(lookup, 0);
		assertEquals("2000.0", text(preview, R.id.amount));
		assertEquals("CH10003", text(preview, R.id.challanNo));
	}

	@Test
	public void aChallanWithPaiseIsTakenForPayment() throws Exception {
		Activity preview = proceed(lookup("MP13JK2468"), 0);
		contact(preview, "9876543210", "anil@example.com");
		StandIn.click(preview, R.id.payBtn);
		// The amount keeps its paise, since it is compared as the exact string 1014.16, with the
		// single-challan charge of 10.0.
		payment(preview, "1014.16", 10.0);
	}

	@Test
	public void previewFailures() throws Exception {
		Activity preview = proceed(lookup("MP04AB1234"), 0);
		StandIn.click(preview, R.id.dlYes);
		contact(preview, "9876543210", "rahul@example.com");
		StandIn.click(preview, R.id.payBtn);
		// Choosing yes without a type or number gives both the alert and the field error from one
		// click.
		assertEquals("Please Select DL Type", alert());
		assertEquals("Driving License No. should start with alphabet", error(preview, R.id.dlNumber));
		StandIn.click(preview, R.id.dlNo);
		contact(preview, "", "");
		StandIn.click(preview, R.id.payBtn);
		assertEquals("Mobile No Must be Contain 10 digits", error(preview, R.id.mobile));
		assertEquals("Email ID can not be blank", error(preview, R.id.email));
		// None of the refused attempts sent an insert.
		assertTrue(standIn.server.requests("insertChallanPHP").isEmpty());
	}

	private Activity lookup(String vehicle) throws Exception {
		Activity lookup = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), GetChallanDtlsPHP.class));
		search(lookup, vehicle);
		return lookup;
	}

	private static void search(Activity lookup, String vehicle) {
		StandIn.type(lookup, R.id.challan_vehicle_number, vehicle);
		StandIn.click(lookup, R.id.challan_search_button);
	}

	private static Activity proceed(Activity lookup, int... rows) throws Exception {
		for (int row : rows) row(lookup, row).findViewById(R.id.checkBox1).performClick();
		StandIn.click(lookup, R.id.challan_proceed_button);
		return StandIn.next(lookup);
	}

	private static void contact(Activity preview, String mobile, String email) {
		StandIn.type(preview, R.id.mobile, mobile);
		StandIn.type(preview, R.id.email, email);
	}

	/** The payment the screen hands to ReviewPayment: amount without and charges. */
	static Intent payment(Activity screen, String amount, double charges) {
		// Takes the next started intent off the screen's shadow, so each call uses up one started
		// activity; it fails unless that intent targets ReviewPayment.
		Intent review = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReviewPayment.class.getName(), review.getComponent().getClassName());
		PaymentDetails details = review.getParcelableExtra("PaymentDetails");
		// The amount is compared as text, so "1500.00" and "1500.0" do not match; the charges are
		// compared within 0.001.
		assertEquals(amount, details.getTransAmount());
		assertEquals(charges, details.getCharges(), 0.001);
		return review;
	}

	/** A list row as the screen shows it. */
	static View row(Activity screen, int position) {
		// The older GetChallanDtls screen keeps its challans in listChallanNo, and the PHP screen
		// in challan_details_list.
		ListView list = screen.findViewById(screen instanceof GetChallanDtls ? R.id.listChallanNo : R.id.challan_details_list);
		// Idling lets the list lay out its row views before getChildAt reads them.
		StandIn.idle();
		// getChildAt counts only laid-out children, so the position is shifted by the first
		// visible one; a row that is not laid out gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Lets a browser open https links. */
	static void browser() {
		// The component is only a name; the package manager is told it exists and accepts
		// ACTION_VIEW with the DEFAULT category for https data, which an implicit view intent
		// needs in order to resolve.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		// The activity is added before its filter, because the filter is attached to that
		// registered component.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}
}
