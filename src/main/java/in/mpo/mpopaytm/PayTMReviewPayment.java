/*
 * Shows a review screen for the payment passed in the "PaymentDetails" extra, asks a SOAP service
 * for charges and a gateway transaction reference, and only then lets the user go on to pay.
 * onCreate binds the views and navigation buttons and, when details are present, starts
 * PaymentCheckTask. The task's background step calls the service and leaves the raw reply in the
 * shared response field. Its post step reads the reply's "Payment" array into the views and into
 * merchantId, txnId and token. The Pay button checks the network and those fields before handing
 * the details and token to payTMRequest, and onDestroy cancels a task still running.
 */
package in.mpo.mpopaytm;

import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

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

public class PayTMReviewPayment extends Activity{
	/**
	 * The service address is looked up once, when the class loads, and every instance shares it.
	 */
	private static String serviceKey = InputValidators.getServiceUrl("EPG");
	PaymentDetails paymentDetails;

	TextView txtOrderId, txtTotalAmount, txtPortalCharge, txtReferenceNo, txtApplicationId,
			 txtServiceName, txtMobileNo, txtDescription,txtAmountLabel;
	Button btnPay,btnBack,btnHome;
	String errorMessage;
	/**
	 * The background task writes this and onPostExecute reads it. It holds the raw reply, a fixed
	 * message when the reply is empty, or "Error" after an exception.
	 */
	String response  = null;
	/**
	 * These stay null until a reply is parsed; the Pay handler treats a null txnId or token as not
	 * ready.
	 */
	String  merchantId,txnId,token;
	private PaymentCheckTask paymentTask;
	LinearLayout  layoutDetails;
	ProgressDialog progressDialog;
	AlertHelper alertHelper = new AlertHelper();
	@Override
	public void onBackPressed() {
		Intent i = new Intent(PayTMReviewPayment.this,MainActivity.class);
		startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_payment);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle b = getIntent().getExtras();
		paymentDetails = b.getParcelable("PaymentDetails");
		progressDialog = new ProgressDialog(PayTMReviewPayment.this);

		txtOrderId = (TextView) this.findViewById(R.id.txtOrderId);
		txtReferenceNo = (TextView) this.findViewById(R.id.txtReferenceNo);
		txtApplicationId = (TextView) this.findViewById(R.id.txtApplicationNo);
		txtServiceName = (TextView) this.findViewById(R.id.txtServiceName);
		txtMobileNo = (TextView) this.findViewById(R.id.txtMobileNo);
		txtPortalCharge = (TextView) this.findViewById(R.id.txtPortalCharge);
        txtTotalAmount = (TextView) this.findViewById(R.id.txtTotalAmount);
        txtDescription = (TextView) this.findViewById(R.id.txtDescription);
        txtAmountLabel = (TextView) this.findViewById(R.id.txtAmountLabel);


        btnPay = (Button) this.findViewById(R.id.btnPay);
	    btnHome = (Button) this.findViewById(R.id.btnHome);
	    btnBack = (Button) this.findViewById(R.id.btnBack);
		layoutDetails = (LinearLayout) this.findViewById(R.id.LayoutDetails);
	
		
		// Without details the Pay button is disabled, no lookup runs and the detail views keep
		// their layout state.
		if (b.getParcelable("PaymentDetails") == null){
			btnPay.setEnabled(false);

		}
		else {
		    // Both sides are evaluated, because & is used rather than &&. The label changes only
		    // when the service is "TOP" and the child service is "R", ignoring case, so "top" with
		    // "r" also matches.
		    if (paymentDetails.getServiceId().toUpperCase().equals("TOP") & paymentDetails.getChildServiceId().toUpperCase().equals("R")) {
                txtAmountLabel.setText("Recharge Amount");

            }
            txtDescription.setText(paymentDetails.getDescription());
            // The task's results are applied later in onPostExecute on the UI thread, after
            // onCreate has returned and the listeners below are set.
            paymentTask = new PaymentCheckTask();
            paymentTask.execute();

		}
		
		View titleBar = (View)findViewById(R.id.titlebar);

	TextView titleText = (TextView) titleBar.findViewById(R.id.txt_title);
	
	titleText.setText("Review Payment");
	ImageView titleImage = (ImageView) titleBar.findViewById(R.id.img_title);
    titleImage.setImageResource(R.drawable.icon);


	// This local btnBack is the title bar's button; the btnBack field found earlier gets no
	// listener in this method.
	Button btnBack = (Button) titleBar.findViewById(R.id.btnBack);
	btnBack.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PayTMReviewPayment.this,MainActivity.class);
			startActivity(i);
		}
	});
	btnHome.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(PayTMReviewPayment.this,
                    MainActivity.class);
            startActivity(i);
        }
    });
	
	View navToolbar = (View)findViewById(R.id.footerbar);
	ImageButton btnBalance = (ImageButton) navToolbar.findViewById(R.id.btnbal);
	ImageButton btnBank = (ImageButton) navToolbar.findViewById(R.id.btnBank);
	// This local btnHome is the footer ImageButton and hides the field of the same name, whose
	// listener was set just above.
	ImageButton  btnHome = (ImageButton)navToolbar.findViewById(R.id.btnhome);
	ImageButton btnLogout = (ImageButton)navToolbar.findViewById(R.id.btnlogout);
	ImageButton btnTransaction = (ImageButton)navToolbar.findViewById(R.id.btntran);
	btnBalance.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PayTMReviewPayment.this,
					KioskBalance.class);
			startActivity(i);
		}
	});
	btnLogout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PayTMReviewPayment.this,
					LoginActivity.class);
			// LoginActivity receives "Logout"="Y" and "Flag"="GetLogout" with this intent.
			i.putExtra("Logout", "Y");
			i.putExtra("Flag","GetLogout");
			startActivity(i);	
		}
	});
	btnHome.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PayTMReviewPayment.this,
					MainActivity.class);
			startActivity(i);
		}
	});
	btnTransaction.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(PayTMReviewPayment.this,
					in.mpo.mpokiosk.TransactionActivity.class);
			startActivity(i);
		
		}
	});

	btnPay.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

				if (NetworkUtils.isNetworkAvailable(PayTMReviewPayment.this)) {

					// Payment goes on only when onPostExecute has set both txnId and token and the
					// token has no spaces. The token goes on as "strToken", and payTMRequest
					// splits it on "##".
					if (txnId != null && token != null && !token.contains(" ")) {
						Intent i = new Intent(PayTMReviewPayment.this,payTMRequest.class);
						i.putExtra("PaymentDetails", paymentDetails);
						i.putExtra("strToken", token);
						startActivity(i);
					}
					else {
						errorMessage = "We are not able to get payment details. Please try again later!. Sorry for inconvenience!";
                        alertHelper.showAlert(PayTMReviewPayment.this, errorMessage, Boolean.TRUE);
					}
				}
				else{
					errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                    alertHelper.showAlert(PayTMReviewPayment.this, errorMessage, Boolean.TRUE);
				}

		}
	});
	}
	/**
	 * Returns true only when the reply contains "Payment" and passes the failure checks; the reply
	 * text itself stays in response for onPostExecute.
	 */
	private class PaymentCheckTask extends AsyncTask<String,Void,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean res = false;
			response  = null;
			String methodName = "getPaymentSDK";
			// Service id "2009" selects getPaymentStringDTE; every other id uses getPaymentSDK.
			if (paymentDetails.getServiceId().equals("2009"))
				methodName = "getPaymentStringDTE";
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so this null is
			// never unboxed there.
			if (isCancelled()) {
                return null; // Ensure task doesn't continue if cancelled
            }
			try {
				// The arrays are parallel: the name at index i pairs with the value at index i, so
				// both must keep the same length and order.
				String methodArguments[]  = new String[8];
				String propertyArguments[] = new String[8];
				methodArguments[0] = "ApplicationID";
				propertyArguments[0] = paymentDetails.getApplicationId();
				methodArguments[1] = "TransAmt";
				propertyArguments[1] = paymentDetails.getTransAmount();
				methodArguments[2] = "serviceId";
				propertyArguments[2] = paymentDetails.getServiceId();
				methodArguments[3] = "ChildServiceID";
				propertyArguments[3] = paymentDetails.getChildServiceId();
				methodArguments[4] = "UserName";
				propertyArguments[4] = paymentDetails.getUserName();
				methodArguments[5] = "EMailID";
				propertyArguments[5] = paymentDetails.getEmailId();
				methodArguments[6] = "MobileNo";
				propertyArguments[6] = paymentDetails.getMobileNo();
				methodArguments[7] = "AppMode";
				propertyArguments[7] = "Android";
				response = SoapClient.callSoap(methodName,serviceKey,methodArguments, propertyArguments);
				// An empty SOAP value is swapped for a readable message. That message contains
				// none of "Null", "Payment" or "&&", so res stays false and the message is shown.
				if (response.contains("anyType{}"))
					response = "No response from server!!";
				// The checks run in order and the first match wins: "&&" together with "Error"
				// fails, then "Null" fails, then "Payment" succeeds, and any other reply stays
				// false. A reply containing both "Null" and "Payment" therefore fails.
				if (response.contains("&&") & response.contains("Error"))
					res = false;
				else if (response.contains("Null"))
					res = false;
				else if (response.contains("Payment"))
					res = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				// onPostExecute shows this "Error" marker as the alert text.
				response = "Error";
				res = false;
			}
			return res;
		}
		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user while the call runs; only onPostExecute
			// dismisses it.
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
	    	progressDialog.setCancelable(false);
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	
			    if (result){
					try {
						JSONObject jObjPayment = null;
						JSONArray array = null;

						jObjPayment = new JSONObject(response);
						array = jObjPayment.getJSONArray("Payment");

						// Each element overwrites the same views and fields, so when there are
						// several elements the last one wins.
						for (int i = 0; i < array.length(); i++) {
							JSONObject json_data = array.getJSONObject(i);

							txtPortalCharge.setText(json_data.getString("PortalCharge").toString());
							txtOrderId.setText(paymentDetails.getTransAmount());
							txtTotalAmount.setText(json_data.getString("TotalAmount").toString());
							txtReferenceNo.setText(json_data.getString("ReferenceNo").toString());
							txtApplicationId.setText(paymentDetails.getApplicationId());
							txtServiceName.setText(paymentDetails.getServiceName());
							txtMobileNo.setText(paymentDetails.getMobileNo());
                            
                            layoutDetails.setVisibility(View.VISIBLE);
							merchantId  = json_data.getString("MID").toString();
							txnId = json_data.getString("PayTMTxnID").toString();
							// The token is built as
							// MID##PayTMTxnID##ReferenceNo##TotalAmount##CallBackURL, for example
							// "M1##T9##R5##100.00##cb". payTMRequest reads the parts by position 0
							// to 4, so this order must not change.
							token = merchantId + "##" + txnId + "##" + json_data.getString("ReferenceNo").toString() + "##" + json_data.getString("TotalAmount").toString() + "##" + json_data.getString("CallBackURL").toString();

						// A space in any token part leaves Pay disabled, matching the same test in
						// the Pay handler.
						if (!txnId.equals(null) && !token.contains(" ")){
							btnPay.setEnabled(true);
						}

						}

					} catch (Exception e) {
						// A reply not in the expected shape is shown as it came, as a failed one is
						alertHelper.showAlert(PayTMReviewPayment.this, response, Boolean.TRUE);
					}
				}
			else{
				// Both branches show the response text, which is either "Error", the empty-reply
				// message, or the server's own reply.
				if(response.equals("Error")){
					errorMessage = response;
					alertHelper.showAlert(PayTMReviewPayment.this, errorMessage, Boolean.TRUE);
					
				}
				else {
					errorMessage = response;
					alertHelper.showAlert(PayTMReviewPayment.this, errorMessage, Boolean.TRUE);
				}
			}
		}

	}
	@Override
    protected void onDestroy() {
        // Cancelling with interruption means onPostExecute is skipped, so the views of a destroyed
        // activity are not touched.
        if ((paymentTask != null) && (paymentTask.getStatus() != AsyncTask.Status.FINISHED)) {
        	paymentTask.cancel(true);
        }
        super.onDestroy();
    }
}
