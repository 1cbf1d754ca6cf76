/*
 * Shows a payment page for one application in a WebView and turns the page's JavaScript callback
 * into a PaymentResponse screen. onCreate builds the page address from the Payment extra, and
 * loadPaymentPage sets up the WebView and registers PaymentBridge under the name "android". The
 * WebViewClient keeps currentPageUrl up to date. The bridge checks that value with isPaymentPage
 * before it accepts a receipt message.
 */
package in.mpo.mpopayment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import in.mpo.mpokiosk.R;
import model.PaymentDetails;

@SuppressWarnings("ALL")
public class PaymentView extends Activity {

	WebView webView;
	String paymentId, paymentUrl;
	// Written by the page callbacks on the UI thread, read by the bridge on another thread
	private volatile String currentPageUrl;

	// True only for an https page on the payment page's own host
	private boolean isPaymentPage(String url) {
		
		// Null on either side, for example before any page has started, is rejected.
		if (url == null || paymentUrl == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		String paymentHost = Uri.parse(paymentUrl).getHost();
		// Both scheme and host must match: an http page on the same host, or another subdomain,
		// returns false.
		return "https".equalsIgnoreCase(page.getScheme()) && paymentHost != null && paymentHost.equalsIgnoreCase(page.getHost());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPaymentPage(String url) {
		
		webView.setWebViewClient(new WebViewClient() {

			ProgressDialog pDialog;
			// A page is loading: between onPageStarted and onPageFinished
			boolean loading;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView ww, String url) {
				
				// Every followed link opens inside this WebView rather than in another app.
				ww.loadUrl(url);
		        return true;
		    }

			// Shows a progress dialog while a page loads, not for what a loaded page fetches later
			@Override
			public void onLoadResource(WebView view, String url) {
				
				// Creates one dialog per page load; later resource loads while it exists create no
				// more.
				if (pDialog == null && loading) {
				
					pDialog = new ProgressDialog(PaymentView.this);
					pDialog.show();
				
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				currentPageUrl = url;
				loading = true;
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, final String url) {
				
				currentPageUrl = url;
				loading = false;
				try {
					
					// Also clears a dialog the user cancelled, so the next page load shows one
					if (pDialog != null) {
				
						pDialog.dismiss();
						pDialog = null;
				
					}
				} catch (Exception e) {
				
					e.printStackTrace();
				}
			}
			
			@Override
			public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
				
				// Pages with an invalid certificate are never loaded
				handler.cancel();
				
			}
		});
		
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// The page reaches PaymentBridge as the JavaScript object "android", so it calls
		// android.ResponseReturn(message).
		webView.addJavascriptInterface(new PaymentBridge(), "android");
		webView.loadUrl(url);
	}

	public class PaymentBridge {

		@JavascriptInterface
		public void ResponseReturn(String msg) {
		
			// Only the payment page's own host is heard; any other page it leads to is not
			if (msg != null && isPaymentPage(currentPageUrl)) {

				Intent i = new Intent(PaymentView.this, PaymentResponse.class);
				i.putExtra("mssg", msg);
				// The page's message is its receipt, id|service|child|amount|data|Y (N when unpaid,
				// data then the reason), as for PayTMPaymentView; PaymentResponse reads it as these.
				String[] receipt = msg.split("\\|");
				i.putExtra("PaymentDetails", new PaymentDetails(receipt[0], "", receipt[3], receipt[1], "", receipt[2], "", "", "", "", "", 0.0, ""));
				i.putExtra("TransID", receipt[4]);
				i.putExtra("PaymentStatus", receipt[5]);
				// The fourth field serves both as the PaymentDetails amount and as the displayed
				// total.
				i.putExtra("TotalAmt", receipt[3]);
				startActivity(i);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetTextI18n", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_payment);
		
		Bundle extras = getIntent().getExtras();
		// The Payment extra is placed as app_no in the page address that isPaymentPage later
		// compares hosts against.
		paymentId = extras.getString("Payment");
		
		paymentUrl = "https://payments.example/Portal/Services/CommonPayment/frmPaymentLogin.aspx?app_no=" + paymentId;
		webView = (WebView) this.findViewById(R.id.webView1);
		
		loadPaymentPage(paymentUrl);

	}
}
