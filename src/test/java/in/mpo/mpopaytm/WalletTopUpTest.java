/*
 * Tests the wallet top-up flow from the recharge screen through review, gateway request and
 * receipt, against the StandIn server. review logs in, opens the wallet tile and submits an
 * amount. pay taps Pay and follows two starts: review to gateway request to receipt. The gateway's
 * outcome is a static switch on TransactionManager, so it is turned on only around one pay and
 * always restored. Further tests cover refused amounts, the service-2009 ordering call, and the
 * web payment page's bridge, loading dialog and saved receipt.
 */
package in.mpo.mpopaytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StandIn.alert;
import static stubserver.StandIn.error;
import static stubserver.StandIn.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.paytm.pgsdk.TransactionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.TransactionTest;
import in.mpo.mpokiosk.WalletRecharge;
import model.PaymentDetails;
import stubserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WalletTopUpTest {

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aPaidTopUpShowsTheReceiptAndRaisesTheBalance() throws Exception {
		// An amount of 1500 is reviewed with a 15.00 portal charge, so the total shown and paid is
		// 1515.00.
		PayTMReviewPayment review = review("1500");
		assertEquals("9876543210", standIn.server.requests("getPaymentSDK").get(0).get("MobileNo"));
		assertEquals("15.00", text(review, R.id.txtPortalCharge));
		assertEquals("1515.00", text(review, R.id.txtTotalAmount));
		String order = text(review, R.id.txtReferenceNo);
		PayTMPaymentResponse receipt;
		// The switch is static, so finally restores it; if it were left on, later tests would see
		// paid transactions.
		TransactionManager.setPaidForTest(true);
		try {
			receipt = pay(review);
		} finally {
			TransactionManager.setPaidForTest(false);
		}
		// The reference number shown on review is both the PGTxnID the update request sends and
		// the receipt's order id.
		assertEquals(order, standIn.server.requests("UpdatePayTMPayment").get(0).get("PGTxnID"));
		assertEquals(": " + order, text(receipt, R.id.txt_orderId));
		assertEquals("Transaction Successful", text(receipt, R.id.txt_status));
		assertEquals("1515.00 Rs.", text(receipt, R.id.txt_amountPaid));
		// substring(2) drops the leading ": " so the bare response code can be searched.
		String recorded = text(receipt, R.id.txt_responseCode).substring(2);

		StandIn.click(receipt, R.id.btn_balance);
		// The balance goes from 5000.00 to 6500.00: it rises by the 1500 recharged, not by the
		// 1515.00 total.
		assertEquals("6500.00", text(StandIn.next(receipt), R.id.balance));
		StandIn.click(receipt, R.id.btn_stmt);
		TransactionActivity check = StandIn.next(receipt);
		// The recorded transaction is looked up through the shared search helper and must show the
		// channel, the 1515.00 total and status S.
		assertTrue(TransactionTest.search(check, recorded).startsWith(recorded + ",CH1001,1515.00,Wallet Recharge,S,"));
	}

	@Test
	public void anUnpaidOrCancelledTopUpFailsAndChangesNothing() throws Exception {
		PayTMReviewPayment review = review("2000");
		StandIn.click(review, R.id.btnPay);
		payTMRequest request = StandIn.next(review);
		// With the switch off the gateway finishes unpaid, and the receipt shows failure straight
		// away.
		PayTMPaymentResponse receipt = StandIn.next(request);
		assertEquals("Transaction Failed", text(receipt, R.id.txt_status));
		assertEquals(": User has not completed transaction.", text(receipt, R.id.txt_responseDesc));

		// The gateway's result on a cancel carries only its message, no response
		request.onActivityResult(2, Activity.RESULT_CANCELED, new Intent().putExtra("nativeSdkForMerchantMessage", "Transaction cancelled by user"));
		// The cancel reaches the request screen through onActivityResult with request code 2, and
		// that screen starts a fresh receipt carrying the gateway's message.
		receipt = StandIn.next(request);
		assertEquals("Transaction Failed", text(receipt, R.id.txt_status));
		assertEquals(": Transaction cancelled by user", text(receipt, R.id.txt_responseDesc));
		// Neither failure sends an update, and the CH1001 balance stays at 5000.
		assertTrue(standIn.server.requests("UpdatePayTMPayment").isEmpty());
		assertEquals(5000.0, standIn.server.balances.get("CH1001"), 0);
	}

	@Test
	public void anEmptySmallOrOversizedAmountIsRefused() throws Exception {
		// Started directly without a login, since only the input checks are exercised.
		WalletRecharge wallet = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), WalletRecharge.class));
		StandIn.click(wallet, R.id.buttonPayNow);
		// An empty amount sets a field error and an alert. 999 is under the 1000 minimum, and
		// 10000000000 gets the generic refusal.
		assertEquals("Please Enter a valid Recharge Amount", error(wallet, R.id.etRechargeAmount));
		assertEquals("Please Enter Valid Recharge Amount!", alert());
		StandIn.type(wallet, R.id.etRechargeAmount, "999");
		StandIn.click(wallet, R.id.buttonPayNow);
		assertEquals("Minimum Recharge Amount is Rs. 1000/-", alert());
		StandIn.type(wallet, R.id.etRechargeAmount, "10000000000");
		StandIn.click(wallet, R.id.buttonPayNow);
		assertEquals("Please Enter Valid Recharge Amount!", alert());
		// No attempt got as far as starting the review.
		assertNull(shadowOf(wallet).getNextStartedActivity());
	}

	@Test
	public void service2009IsOrderedThroughGetPaymentStringDTE() throws Exception {
		// Service 2009 with amount 1100 is ordered through getPaymentStringDTE, and its total
		// comes to 1111.00.
		PaymentDetails donation = new PaymentDetails("CH1001", "KSK1001", "1100", "Maihar", "2009", "Darshan", "D",
				"kiosk01@example.com", "9876543210", "Donation", "", 0.0, "");
		PayTMReviewPayment review = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), PayTMReviewPayment.class)
				.putExtra("PaymentDetails", donation));
		assertEquals("2009", standIn.server.requests("getPaymentStringDTE").get(0).get("serviceId"));
		assertEquals("1111.00", text(review, R.id.txtTotalAmount));
		assertTrue(review.findViewById(R.id.btnPay).isEnabled());
	}

	@Test
	public void thePaymentPageReportsItsPaymentOnTheSavedReceipt() throws Exception {
		PayTMPaymentView page = StandIn.start(new Intent(RuntimeEnvironment.getApplication(), PayTMPaymentView.class)
				.putExtra("Payment", "ORD7"));
		WebView web = (WebView) page.findViewById(R.id.mywebview);
		ShadowWebView shadow = shadowOf(web);
		String url = "https://payments.example/Portal/Services/CommonPayment/frmPaymentLogin.aspx?app_no=ORD7";
		assertEquals(url, shadow.getLastLoadedUrl());
		PayTMPaymentView.PaymentJsBridge bridge = (PayTMPaymentView.PaymentJsBridge) shadow.getJavascriptInterface("android");
		// While a page on another host is current, the bridge ignores messages, so this one starts
		// nothing.
		shadow.getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
		bridge.ResponseReturn("CH1001|Wallet Recharge|Wallet Recharge|1515.00|TXN7|Y");
		assertNull("a page on another host is not heard", shadowOf(page).getNextStartedActivity());

		shadow.getWebViewClient().onPageStarted(web, url, null);
		// A resource load of the payment page while it loads shows a dialog; after onPageFinished,
		// a resource the page fetches must leave it closed.
		shadow.getWebViewClient().onLoadResource(web, url);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadow.getWebViewClient().onPageFinished(web, url);
		shadow.getWebViewClient().onLoadResource(web, "https://payments.example/Portal/status.js");
		assertFalse("what the loaded page fetches opens no dialog", ShadowDialog.getLatestDialog().isShowing());
		bridge.ResponseReturn("CH1001|Wallet Recharge|Wallet Recharge|1515.00|TXN7|Y");
		// The receipt takes its order id from the Payment extra, and its response code and amount
		// from the bridge message.
		PayTMPaymentResponse receipt = StandIn.next(page);
		assertEquals(": ORD7", text(receipt, R.id.txt_orderId));
		assertEquals("1515.00 Rs.", text(receipt, R.id.txt_amountPaid));
		assertEquals(": TXN7", text(receipt, R.id.txt_responseCode));
		assertEquals("Transaction Successful", text(receipt, R.id.txt_status));

		TextView date = (TextView) receipt.findViewById(R.id.txt_date);
		ViewGroup panel = (ViewGroup) date.getParent();
		panel.getChildAt(panel.indexOfChild(date) + 1).performClick();
		Intent view = shadowOf(receipt).getNextStartedActivity();
		File saved = new File(view.getData().getPath());
		assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());
		assertTrue(saved.length() > 0);
		assertEquals("image/*", view.getType());
		assertEquals("Reciept saved", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The wallet is the grid's tile at index 2 on the menu that login returns.
	 */
	private PayTMReviewPayment review(String amount) throws Exception {
		WalletRecharge wallet = StandIn.tile(StandIn.login("kiosk01", "pass@123"), R.id.gridview, 2);
		StandIn.type(wallet, R.id.etRechargeAmount, amount);
		StandIn.click(wallet, R.id.buttonPayNow);
		return StandIn.next(wallet);
	}

	private static PayTMPaymentResponse pay(PayTMReviewPayment review) throws Exception {
		StandIn.click(review, R.id.btnPay);
		// Two starts: the review starts the gateway request screen, which then starts the receipt.
		return StandIn.next(StandIn.next(review));
	}
}
