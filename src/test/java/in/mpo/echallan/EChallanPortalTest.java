/*
 * Tests the older e-challan lookup (GetChallanDtls) and preview screens, which are started
 * directly by intent rather than through the menu. Each test types a vehicle number, ticks rows of
 * the result list, proceeds to the preview, fills licence and contact fields, and then checks the
 * InsertChallan request and the payment handed to ReviewPayment. The local helpers lookup, search,
 * payNow and pay wrap the typing and clicking, while payment and row come from EChallanTest. Ticks
 * made through payNow persist on the lookup screen until a new search replaces the list, so later
 * calls in a test build on earlier ones.
 */
package in.mpo.echallan;

import static in.mpo.echallan.EChallanTest.payment;
import static in.mpo.echallan.EChallanTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpo.mpokiosk.R;
import stubserver.StandIn;

/** The older e-challan flow on the portal's service (GetChallanDtls, EChallanPreview), started as the manifest allows. */
@RunWith(RobolectricTestRunner.class)
public class EChallanPortalTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void challansPaidWithLicence() throws Exception {
		// Rows 0 and 1 are the two ITMS challans; the licence yes/no choice appears only on the
		// preview.
		Activity preview = payNow(lookup("MP04AB1234"), 0, 1);
		assertTrue(preview.findViewById(R.id.rdb_yes).isShown());
		StandIn.click(preview, R.id.rdb_yes);
		Spinner types = preview.findViewById(R.id.spt_dlType);
		// Choosing yes reveals the DL type spinner, the mobile field and the pay button together.
		assertTrue(types.isShown() && preview.findViewById(R.id.txt_mobile).isShown() && preview.findViewById(R.id.btn_payNow).isShown());
		assertEquals(5, types.getCount());
		// Spinner position 1 is sent as DrivingLicenseType "1".
		types.setSelection(1);
		StandIn.type(preview, R.id.txt_dlNumber, "MP0420190001234");
		pay(preview, "9876543210", "rahul@example.com");
		Map<String, String> sent = standIn.server.requests("InsertChallan").get(0);
		// The ticked challan numbers are joined with a comma in row order.
		assertEquals("5001,5002", sent.get("Challanno"));
		assertEquals("1", sent.get("DrivingLicenseType"));
		// With a licence, the amount is the plain base 1500.00 (1000 + 500), and the charges are
		// 20.0 for two challans against 10.0 for one in the next test.
		payment(preview, "1500.00", 20.0);
	}

	@Test
	public void withoutLicenceEachChallanCarriesThePenalty() throws Exception {
		Activity preview = payNow(lookup("MP04AB1234"), 2);
		StandIn.click(preview, R.id.rdb_no);
		// Row 2 alone is the 500 City Surveillance challan; the shown total 1510.0 is the sent
		// amount 1500.00 plus the 10.0 charge, so 1000 of that amount is the no-licence penalty.
		assertEquals("1510.0", text(preview, R.id.totalAmount));
		pay(preview, "9876543210", "rahul@example.com");
		payment(preview, "1500.00", 10.0);
	}

	@Test
	public void challanIconsDownloadOrOpenTheChallan() throws Exception {
		// Registers a handler for https view intents, needed for the row 2 icon, which opens a
		// link instead of downloading.
		EChallanTest.browser();
		Activity lookup = lookup("MP04AB1234");
		row(lookup, 0).findViewById(R.id.logo).performClick();
		StandIn.idle();
		// The ITMS row's icon downloads through DownloadITMSChallan, keyed by the row's sequence
		// ID.
		assertEquals("5001", standIn.server.requests("DownloadITMSChallan").get(0).get("ITMSSeqID"));
		// The saved file is named by a challan ID (CH10001), not by the sequence ID 5001 sent in
		// the request.
		File pdf = new File(Environment.getExternalStorageDirectory(), "eChallan/CH10001.pdf");
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF-"));
		Intent viewer = shadowOf(lookup).getNextStartedActivity();
		assertEquals("content://in.mpo.mpokiosk.my.package.name.provider/eChallan/CH10001.pdf", viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());
		// The PDF is handed on as a content URI with read permission granted, not as a file path.
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		row(lookup, 2).findViewById(R.id.logo).performClick();
		assertEquals("https://echallan.example/pdf/CS20001.pdf", shadowOf(lookup).getNextStartedActivity().getDataString());
	}

	@Test
	public void lookupAndSelectionFailures() throws Exception {
		// A blank number is refused first, then one starting with a digit, then one the server has
		// no challans for.
		Activity lookup = lookup("");
		assertEquals("Vehicle No. can not be blank", error(lookup, R.id.etxtVehicleNo));
		search(lookup, "4MP04AB12");
		assertEquals("Vehicle No. should start with alphabet", error(lookup, R.id.etxtVehicleNo));
		search(lookup, "MP99ZZ0000");
		assertEquals("No Details Found", text(lookup, R.id.txvMessage));
		search(lookup, "MP04AB1234");
		StandIn.click(lookup, R.id.btnPayNow);
		assertEquals("Please Select Challan", alert());
		CheckBox itms = row(lookup, 0).findViewById(R.id.chkName);
		CheckBox surveillance = row(lookup, 2).findViewById(R.id.chkName);
		itms.performClick();
		surveillance.performClick();
		assertEquals("You can select either ITMS or City Surveillance Challan at a time", alert());
		// Mixing ITMS and City Surveillance challans is refused, and the second tick is undone.
		assertTrue(itms.isChecked() && !surveillance.isChecked());
	}

	@Test
	public void onlyTheTickedChallansOfTheSearchedVehicleGoOn() throws Exception {
		Activity lookup = lookup("MP04AB1234");
		// Rows 0 and 1 are ITMS challans of 1000 and 500, row 2 a City Surveillance one of 500 that is refused.
		Activity preview = payNow(lookup, 0, 1, 2);
		assertEquals("5001,5002", text(preview, R.id.challanNo));
		assertEquals("1500.0", text(preview, R.id.baseAmount));
		((ArrayAdapter<?>) ((ListView) lookup.findViewById(R.id.listChallanNo)).getAdapter()).notifyDataSetChanged();
		assertFalse(((CheckBox) row(lookup, 2).findViewById(R.id.chkName)).isChecked());
		// Clicking row 0 again unticks it, leaving only challan 5002 at 500.0.
		preview = payNow(lookup, 0);
		assertEquals("5002", text(preview, R.id.challanNo));
		assertEquals("500.0", text(preview, R.id.baseAmount));
		// A new search replaces the list, so row 0 is now the other vehicle's challan 5004 at
		// 2200.0, and the earlier ticks are gone.
		search(lookup, "MP09CD5678");
		preview = payNow(lookup, 0);
		assertEquals("5004", text(preview, R.id.challanNo));
		assertEquals("2200.0", text(preview, R.id.baseAmount));
	}

	@Test
	public void previewFailures() throws Exception {
		Activity preview = payNow(lookup("MP04AB1234"), 0);
		StandIn.click(preview, R.id.rdb_yes);
		pay(preview, "9876543210", "rahul@example.com");
		// With yes chosen but no type or licence number, both the alert and the field error appear
		// from one click.
		assertEquals("Please Select DL Type", alert());
		assertEquals("Driving License No. should start with alphabet", error(preview, R.id.txt_dlNumber));
		StandIn.click(preview, R.id.rdb_no);
		pay(preview, "", "");
		assertEquals("Mobile No Must be Contain 10 digits", error(preview, R.id.txt_mobile));
		assertEquals("Email ID can not be blank", error(preview, R.id.txt_email));
		// None of the refused attempts sent an insert.
		assertTrue(standIn.server.requests("InsertChallan").isEmpty());
	}

	private static Activity lookup(String vehicle) throws Exception {
		Activity lookup = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), GetChallanDtls.class));
		search(lookup, vehicle);
		return lookup;
	}

	private static void search(Activity lookup, String vehicle) {
		StandIn.type(lookup, R.id.etxtVehicleNo, vehicle);
		StandIn.click(lookup, R.id.btnSubmit);
	}

	/**
	 * Each index toggles a row's check box, so naming a row that is already ticked unticks it; the
	 * returned screen is whatever the click started.
	 */
	private static Activity payNow(Activity lookup, int... rows) throws Exception {
		for (int row : rows) row(lookup, row).findViewById(R.id.chkName).performClick();
		StandIn.click(lookup, R.id.btnPayNow);
		return StandIn.next(lookup);
	}

	private static void pay(Activity preview, String mobile, String email) {
		StandIn.type(preview, R.id.txt_mobile, mobile);
		StandIn.type(preview, R.id.txt_email, email);
		StandIn.click(preview, R.id.btn_payNow);
	}
}
