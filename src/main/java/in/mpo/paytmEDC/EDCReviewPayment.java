/*
 * Shows a review screen for a payment passed in through the intent and lets the user go on to
 * EDCRequest once a remote service has returned its charges and transaction ids. onCreate reads
 * the PaymentDetails parcelable and the channel and kiosk user ids from AppPreferences, binds the
 * views, and starts PaymentTask only when details are present. PaymentTask makes the SOAP call on
 * a background thread and keeps the raw reply in the shared response field. onPostExecute then
 * parses that reply into the views and builds the token that the proceed handler forwards. The
 * header, footer and home buttons only start other activities.
 */
package in.mpo.paytmEDC;

import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

import common.AppPreferences;

import model.PaymentDetails;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDCReviewPayment extends Activity {

	TextView amountView, referenceNoView, applicationIdView, serviceNameView,
			detailView, portalChargeView,
			totalAmountView, headerView,
			labelView;
	
	Button backButton, homeButton, proceedButton;
	LinearLayout detailsLayout;
	/**
	 * Static, so it is resolved once when the class loads and is shared by every instance; it
	 * holds what InputValidators.getServiceUrl gives for "EPG".
	 */
	private static String serviceKey = InputValidators.getServiceUrl("EPG");
	/**
	 * txnId, token and merchantId stay null until onPostExecute parses a successful reply; the
	 * proceed handler reads txnId and token.
	 */
	String txnId, token, errorMessage, merchantId, channelId, kioskUserId;
	ProgressDialog progressDialog;
	private PaymentTask task;
	PaymentDetails paymentDetails;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread,
	 * either as JSON to parse or as alert text.
	 */
	String response = null;
	AlertHelper alertHelper = new AlertHelper();

	/**
	 * Back opens MainActivity instead of the default finish, so this activity is not finished
	 * here.
	 */
	@Override
	public void onBackPressed() {
		Intent home = new Intent(this, MainActivity.class);
		startActivity(home);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_review_payment);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Bundle bundle = this.getIntent().getExtras();
		paymentDetails = bundle.getParcelable("PaymentDetails");
		progressDialog = new ProgressDialog(this);
		AppPreferences appPreferences = AppPreferences.getInstance(this);
		channelId = appPreferences.getString("ChannelID");
		kioskUserId= appPreferences.getString("KioskUserID");


		amountView = (TextView) findViewById(R.id.epg_edc_payment_details_amount);
		referenceNoView = (TextView) findViewById(R.id.epg_edc_txn_review_referencenno);
		applicationIdView = (TextView) findViewById(R.id.epg_edc_txn_review_applicationid);
		serviceNameView = (TextView) findViewById(R.id.epg_edc_txn_report_info_servicename);
		detailView = (TextView) findViewById(R.id.epg_edc_txn_review_details);
		portalChargeView = (TextView) findViewById(R.id.epg_edc_payment_details_portalcharge);
		totalAmountView = (TextView) findViewById(R.id.epg_edc_payment_details_totalamount);
		headerView = (TextView) findViewById(R.id.kioskTitle);
		labelView = (TextView) findViewById(R.id.kioskLabel);
				proceedButton = (Button) findViewById(R.id.epg_edc_proceed);
		homeButton = (Button) findViewById(R.id.epg_edc_home_btn);
		backButton = (Button) findViewById(R.id.kioskBackButton);
		detailsLayout = (LinearLayout) findViewById(R.id.epg_edc_payment_details);

		// The task is started only when details exist, because doInBackground dereferences
		// paymentDetails straight away; without them proceed stays disabled.
		if (bundle.getParcelable("PaymentDetails") != null) {
			headerView.setText(paymentDetails.getChildServiceName());
			task = new PaymentTask();
			task.execute();
		} else {
			proceedButton.setEnabled(false);
		}

		View header = findViewById(R.id.kiosk_header);

		TextView headingLabel = (TextView) header
				.findViewById(R.id.kiosk_heading_label);
		headingLabel.setText("Review Payment");

		ImageView imageLabel = (ImageView) header
				.findViewById(R.id.kiosk_heading_image);
		imageLabel.setImageResource(R.drawable.review_payment_icon);

		// This local shadows the backButton field and is looked up inside the header view rather
		// than the whole layout.
		Button backButton = (Button) header.findViewById(R.id.kioskBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent home = new Intent(EDCReviewPayment.this,
						in.mpo.mpokiosk.MainActivity.class);
				startActivity(home);
			}
		});


		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent home = new Intent(EDCReviewPayment.this,
						in.mpo.mpokiosk.MainActivity.class);
				startActivity(home);

			}
		});

		View footer = findViewById(R.id.kioskFooter);
		ImageButton balanceButton = (ImageButton) footer
				.findViewById(R.id.footerbalance);
		ImageButton aboutButton = (ImageButton) footer
				.findViewById(R.id.footerabout);
		ImageButton menuButton = (ImageButton) footer.findViewById(R.id.footermenu);
		ImageButton logoutButton = (ImageButton) footer
				.findViewById(R.id.footerlogout);
		ImageButton transactionButton = (ImageButton) footer
				.findViewById(R.id.footertransaction);
		balanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent balance = new Intent(EDCReviewPayment.this,
						in.mpo.mpokiosk.KioskBalance.class);
				startActivity(balance);

			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent logout = new Intent(EDCReviewPayment.this,
						LoginActivity.class);
				// These two extras are passed for LoginActivity to read when it starts.
				logout.putExtra("Logout", "Y");
				logout.putExtra("Flag", "GetLogout");
				startActivity(logout);

			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent menu = new Intent(EDCReviewPayment.this, MainActivity.class);
				startActivity(menu);

			}
		});
		transactionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent transaction = new Intent(EDCReviewPayment.this,
						TransactionActivity.class);
				startActivity(transaction);

			}
		});

		proceedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The network is checked before the fetched values are looked at, so an offline
				// device only gets the connection alert.
				if (NetworkUtils
						.isNetworkAvailable(EDCReviewPayment.this)) {

					// A txnId of a single space, or a token containing any space, is treated as a
					// failed fetch and not forwarded.
					if (txnId.equals(" ") || token.contains(" ")) {
						errorMessage = "We are not able to get payment details. Please try again later!. Sorry for inconvenience!";
						alertHelper
								.showAlert(EDCReviewPayment.this,
										"We are not able to get payment details. Please try again later!. Sorry for inconvenience!",
										true);
					} else {
						// EDCRequest receives the original PaymentDetails together with the
						// "##"-joined token built in onPostExecute.
						Intent pay = new Intent(EDCReviewPayment.this, EDCRequest.class);
						pay.putExtra("PaymentDetails", paymentDetails);
						pay.putExtra("strToken", token);
						startActivity(pay);
					}

				} else {

					errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
					alertHelper
							.showAlert(EDCReviewPayment.this,
									"We don't have found any internet connection in your phone, Please enable internet connection and try again.",
									true);

				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker; for a cancelled AsyncTask onPostExecute does not
		// run, so the views of a destroyed activity are not touched.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	private class PaymentTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by touch or back, so it stays up until onPostExecute
			// closes it.
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean result = false;
			response = null;

			final String EPG_SERVICE_METHOD;
			// Service id "2009" selects the getPaymentStringDTE method; every other id uses
			// getEDCPayment.
			if (paymentDetails.getServiceId().equals("2009")) {
				EPG_SERVICE_METHOD = "getPaymentStringDTE";
			} else {
				EPG_SERVICE_METHOD = "getEDCPayment";
			}
			// This is the only cancellation check, so a cancel that arrives after it does not stop
			// the SOAP call. The null return is never unboxed, because onPostExecute is skipped
			// after a cancel.
			if (isCancelled()) {
				return null;
			}

			try {

				// The names and values are paired by position (nine each), so any new property
				// must be added at the same index in both arrays. AppMode is always "Android".
				final String[] PROPERTY_NAMES = new String[] {
						"ApplicationID", "TransAmt", "serviceId",
						"ChildServiceID", "UserName", "EMailID", "MobileNo",
						"AppMode", "ChannelID" };
				final String[] PROPERTY_VALUES = new String[] {
						paymentDetails.getApplicationId(), paymentDetails.getTransAmount(),
						paymentDetails.getServiceId(), paymentDetails.getChildServiceId(), kioskUserId,
						paymentDetails.getEmailId(), paymentDetails.getMobileNo(),
						"Android",channelId };

				response = SoapClient.callSoap(EPG_SERVICE_METHOD, serviceKey,
						PROPERTY_NAMES, PROPERTY_VALUES);
				// A reply containing "anyType{}" is replaced by readable text; since that text
				// lacks "Payment", the result stays false and the text is shown as the alert.
				if (response.contains("anyType{}")) {
					response = "No response from server!!";
					
				}
				// The reply is sorted by substring. "Error&&x" fails, and so does anything
				// containing "Null". Otherwise a reply containing "Payment", such as
				// {"Payment":[...]}, counts as success, and anything else fails.
				if (((response.contains("&&")) && (response.contains("Error")))
						|| response.contains("Null")) {
					// error response, result stays false
				} else if (response.contains("Payment")) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = "Error";
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result) {

				try {
					// A successful reply must be a JSON object holding a "Payment" array. Each
					// element overwrites the same views and fields, so with several elements the
					// last one wins.
					JSONArray jsonArray = new JSONObject(response)
							.getJSONArray("Payment");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jresponse = jsonArray.getJSONObject(i);
						// Set data to view components.
						portalChargeView.setText(jresponse.getString(
										"PortalCharge").toString());
						amountView.setText(paymentDetails.getTransAmount());
						totalAmountView.setText(jresponse.getString("TotalAmount")
										.toString());
						referenceNoView.setText(jresponse.getString(
										"ReferenceNo").toString());
						applicationIdView.setText(paymentDetails.getApplicationId());
						serviceNameView.setText(paymentDetails.getServiceName());
						detailView.setText(paymentDetails.getDescription());
						detailsLayout.setVisibility(View.VISIBLE);

						// MID and PayTMTxnID are read as strings; a missing key throws and falls
						// through to the alert below.
						merchantId = jresponse.getString("MID").toString();
						txnId = jresponse.getString("PayTMTxnID")
								.toString();
						// For MID "M1", PayTMTxnID "T9", ReferenceNo "R5" and TotalAmount "110",
						// the token is "M1##T9##R5##110".
						token = merchantId + "##" + txnId + "##"
								+ jresponse.getString("ReferenceNo").toString()
								+ "##"
								+ jresponse.getString("TotalAmount").toString();

						// getString never yields null here, so this enables proceed only when no
						// part of the token contains a space, which matches the check made in the
						// proceed handler.
						if (!txnId.equals(null) && !token.contains(" ")) {
							proceedButton.setEnabled(true);
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					// A reply not in the expected shape is shown as it came, as a failed one is
					alertHelper.showAlert(EDCReviewPayment.this, response, true);
				}
			} else {
				// Both branches store the reply in errorMessage and show it unchanged, whether it
				// is "Error", the no-response text or the server's own error string.
				if (response.equals("Error")) {
					errorMessage = response;
					alertHelper.showAlert(EDCReviewPayment.this, response, true);
				} else {
					errorMessage = response;
					alertHelper.showAlert(EDCReviewPayment.this, response, true);
				}

			}
		}
	}

}
