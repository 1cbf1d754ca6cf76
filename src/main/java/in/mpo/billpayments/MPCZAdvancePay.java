/*
 * Looks up a bill for a chosen customer identifier and starts its payment. The clear button's
 * handler resets the form and then runs FetchBillTask, which calls the "AdvacePayGetBillData" SOAP
 * operation, parses the JSON reply, fills the bill panel and stores the amounts, payability flag
 * and status string in fields. The pay button validates the contact details and the chosen payment
 * mode, sets paymentAmount and paymentFlag, and runs SubmitPaymentTask. That task posts these
 * values with the stored status string and opens ReviewPayment with the reply. A bill must be
 * fetched before paying, because the submit reads state that only the fetch sets.
 */
package in.mpo.billpayments;

import model.BillInfo;

import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.SessionListener;
import app.core.NetworkUtils;
import app.core.DonationTypeItem;
import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.SoapClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Alert;

import model.PaymentDetails;

/**
 * Registered as a SessionListener in onCreate, so the application can report expiry through
 * onSessionExpired.
 */
public class MPCZAdvancePay extends Activity implements  SessionListener {
	ImageButton infoButton;
	LinearLayout billLayout , paymentLayout,noDataLayout;
	/**
	 * One dialog is shared by both tasks: each shows it in onPreExecute and dismisses it in
	 * onPostExecute if it is still showing.
	 */
	private ProgressDialog progressDialog;
	ImageView logoImage;
	TextView titleText,consumerNameText, accountIdText, billMonthText, billDateText,  billAmountText, totalAmountText, dueDateText, splitAmountText, messageText;
	Spinner identifierSpinner;
	EditText idInput,emailInput,advanceAmountInput,mobileInput;
	Button payButton,clearButton,backButton;

	RelativeLayout advanceLayout,advanceAmountLayout;
	String  paymentAmount;
	CheckBox advanceCheckBox,minimumPayCheckBox;
	String accountId;
	String dueDate;
	/**
	 * TotalAmt from the last fetched bill. It is the amount paid in full mode ("F"), and an
	 * advance on a payable bill must be above it.
	 */
	String totalAmount = "" ;
	String billAmount;
	String consumerName;
	String email;
	String mobileNumber;
	/**
	 * The endpoint for both SOAP calls, looked up under the "MPCZ" key when the activity is
	 * created.
	 */
	String serviceUrl = InputValidators.getServiceUrl("MPCZ");
	Context appContext = null;
	/**
	 * Raw text of the last SOAP reply. Both tasks write it in the background step and read it in
	 * onPostExecute, and it becomes "error" when the call throws.
	 */
	String response = "Null";
	/**
	 * Only the bill fetch is kept here, so onDestroy can cancel it; the submit task is not
	 * tracked.
	 */
	private FetchBillTask currentTask;
	/**
	 * IsPayable from the fetched bill. With "N" only an advance is accepted, and that advance
	 * needs only to exceed 20. Each new fetch request resets it to empty.
	 */
	String isPayable = "";
	/**
	 * Payment mode sent as the "Flag" parameter: "S" for the split (minimum) amount, "A" for an
	 * advance and "F" for the full total. validatePaymentForm sets it.
	 */
	String paymentFlag = "";
	TableRow splitRow ;
	Alert alert = null;
	Alert confirmAlert = null;
	DonationTypeItem selectedIdentifier = null;
	AlertHelper alertHelper = new AlertHelper();
	/**
	 * statusMessage holds Msgstr from the fetch and is sent back unchanged as "dataString" on
	 * submit. splitAmount is the minimum payable amount; "0.0" hides that option.
	 */
	String alertMessage,statusMessage,serviceName,serviceId,childServiceName,childServiceId,billMessage,splitAmount;
	double portalCharge;
	DatabaseManager kioskDetailsStore = null;
	/**
	 * Set by the session callback and read on each user interaction, where true leads to logout
	 * instead of a timer reset.
	 */
	private Boolean sessionExpired = false;
	DataRepository sessionManager = null;
	String prefsName = "KioskDetails";
	BillInfo billData;
	PaymentDetails paymentDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpcz_advance_pay_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		kioskDetailsStore = new DatabaseManager(this, prefsName);
		sessionManager = new DataRepository(this, prefsName);
		((LogOutApp) getApplication()).registerSessionListener(this);
		((LogOutApp) getApplication()).startSessionTimer();
		progressDialog = new ProgressDialog(this);
		logoImage = (ImageView) findViewById(R.id.billLogo);
		titleText = (TextView)findViewById(R.id.billTitle);

		appContext = getApplicationContext();
		View mpcPaymentHeader = findViewById(R.id.headerLayout);
		TextView headerTitle = (TextView) mpcPaymentHeader.findViewById(R.id.billTitle);
		ImageView headerLogo = (ImageView) mpcPaymentHeader.findViewById(R.id.billLogo);
		// Both the header back button and the page back button return to BillPayments.
		Button headerBackButton = (Button) mpcPaymentHeader.findViewById(R.id.Back);
		headerBackButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(MPCZAdvancePay.this, BillPayments.class);
				MPCZAdvancePay.this.startActivity(myIntent);
			}
		});
		headerTitle.setText("MPCZ");
		headerLogo.setImageResource(R.drawable.mpcz);
		identifierSpinner = (Spinner) findViewById(R.id.customer_identifier_spinner);
		idInput = (EditText) findViewById(R.id.ivrs_account_id);
		billLayout = (LinearLayout) findViewById(R.id.mpcz_bill_layout);
		noDataLayout = (LinearLayout) findViewById(R.id.mpcz_bill_no_data);
		messageText = (TextView) findViewById(R.id.mpcz_no_data_message);

		consumerNameText = (TextView) findViewById(R.id.mpcz_bill_consumer_number);
		accountIdText = (TextView) findViewById(R.id.mpcz_bill_account_id);
		billMonthText = (TextView) findViewById(R.id.mpcz_bill_month);
		billDateText = (TextView) findViewById(R.id.mpcz_bill_date);
		billAmountText = (TextView) findViewById(R.id.mpcz_bill_amount);
		totalAmountText = (TextView) findViewById(R.id.mpcz_bill_total_amount);
		dueDateText = (TextView) findViewById(R.id.mpcz_bill_due_date);
		splitAmountText = (TextView) findViewById(R.id.mpcz_split_amount);
		payButton = (Button) findViewById(R.id.pay);

		advanceLayout = (RelativeLayout) findViewById(R.id.advance_layout);
		advanceCheckBox = (CheckBox) findViewById(R.id.advance_pay);
		minimumPayCheckBox = (CheckBox) findViewById(R.id.min_amount_pay);
		idInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20) });

		idInput.setFilters(new InputFilter[] { alphanumericFilter });
		minimumPayCheckBox.setChecked(false);
		advanceCheckBox.setChecked(false);
		advanceAmountInput = (EditText) findViewById(R.id.advance_amount);
		advanceAmountInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
		emailInput = (EditText) findViewById(R.id.email_address);
		mobileInput = (EditText) findViewById(R.id.mobile_number);
		splitRow = (TableRow) findViewById(R.id.bill_split_row);
		paymentLayout = (LinearLayout) findViewById(R.id.pay_layout);
		advanceAmountLayout = (RelativeLayout) findViewById(R.id.advance_amount_layout);
		billLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		advanceLayout.setVisibility(View.GONE);
		paymentLayout.setVisibility(View.GONE);
		// The two checkbox handlers keep the modes exclusive. Checking one unchecks the other, and
		// unchecking either unchecks both. Every toggle empties the advance amount, so each switch
		// starts from a blank field, and that field is visible only while advance is checked.
		advanceCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox advance = (CheckBox) v;
				if(advance.isChecked()){
					advanceAmountInput.setText("");
					minimumPayCheckBox.setChecked(false);
					advanceCheckBox.setChecked(true);
					advanceAmountLayout.setVisibility(View.VISIBLE);
				}else{
					advanceAmountInput.setText("");
					minimumPayCheckBox.setChecked(false);
					advanceCheckBox.setChecked(false);
					advanceAmountLayout.setVisibility(View.GONE);
				}
			}
		});
		minimumPayCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox mindAmount = (CheckBox) v;
				if(mindAmount.isChecked()){
					minimumPayCheckBox.setChecked(true);
					advanceCheckBox.setChecked(false);
					advanceAmountLayout.setVisibility(View.GONE);
					advanceAmountInput.setText("");
				}else{
					minimumPayCheckBox.setChecked(false);
					advanceCheckBox.setChecked(false);
					advanceAmountLayout.setVisibility(View.GONE);
					advanceAmountInput.setText("");
				}
			}
		});
		//bottom naviation bar
		View headerBottomBarView= findViewById(R.id.bottomBar);
		ImageButton balanceButton = (ImageButton) headerBottomBarView.findViewById(R.id.balance);
		ImageButton logoutButton = (ImageButton) headerBottomBarView.findViewById(R.id.logout);
		ImageButton homeButton = (ImageButton) headerBottomBarView.findViewById(R.id.Home);
		ImageButton logoutIconButton = (ImageButton) headerBottomBarView.findViewById(R.id.go_to_logout);
		ImageButton transactionButton = (ImageButton) headerBottomBarView.findViewById(R.id.transaction);
		balanceButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent nextIntent = new Intent(MPCZAdvancePay.this, KioskBalance.class);
				MPCZAdvancePay.this.startActivity(nextIntent);
			}
		});
		// Logout goes through the login screen with the extras "Logout"="Y" and "Flag"="GetLogout"
		// rather than ending the session here.
		logoutIconButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent nextIntent = new Intent(MPCZAdvancePay.this, LoginActivity.class);
				nextIntent.putExtra("Logout","Y");
				nextIntent.putExtra("Flag","GetLogout");
				MPCZAdvancePay.this.startActivity(nextIntent);
			}
		});
		homeButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent nextIntent = new Intent(MPCZAdvancePay.this, MainActivity.class);
				MPCZAdvancePay.this.startActivity(nextIntent);
			}
		});
		transactionButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent nextIntent = new Intent(MPCZAdvancePay.this, TransactionActivity.class);
				MPCZAdvancePay.this.startActivity(nextIntent);
			}
		});
		populateIdentifierSpinner();

		clearButton = (Button) findViewById(R.id.clear);
		// setFilters replaces the whole array on each call, so this pair (at most 20 characters,
		// letters and digits only) is what stays on the ID field.
		idInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20), alphanumericFilter });
		backButton = (Button) findViewById(R.id.Back);
		backButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(MPCZAdvancePay.this, BillPayments.class);
				MPCZAdvancePay.this.startActivity(myIntent);
			}
		});
		// Pay disables itself before the submit starts, so a second tap cannot send the request
		// twice. SubmitPaymentTask enables it again when it finishes.
		payButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if(validateForm()){
					payButton.setEnabled(false);
					new SubmitPaymentTask().execute();
				}
			}
		});

		// Inflates payment_helper into a popup centred over the tapped view, with an OK button
		// that dismisses it.
		infoButton = (ImageButton) findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

				View popupView = layoutInflater.inflate(R.layout.payment_helper, null);
				final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				Button btnDismiss = (Button) popupView.findViewById(R.id.okDismiss);
				btnDismiss.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
					}
				});
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			}	});
		// This handler also starts the bill lookup. It hides all panels and clears the amounts,
		// contact fields and isPayable. It then requires a real identifier (code other than "0"),
		// a non-empty ID and a network connection before it runs FetchBillTask.
		clearButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(MPCZAdvancePay.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				advanceAmountInput.setText("");
				emailInput.setText("");
				mobileInput.setText("");
				advanceCheckBox.setChecked(false);
				paymentAmount = "0";
				splitAmount = "";

				billLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.GONE);
				advanceLayout.setVisibility(View.GONE);
				paymentLayout.setVisibility(View.GONE);
				isPayable = "";
				splitAmount = "";
				DonationTypeItem selectedIdentifier = ((DonationTypeItem)identifierSpinner.getSelectedItem());
				if(selectedIdentifier.getCode().equals("0")) {
					alertMessage = "Please Select Identifier!";
					alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
				}else if(validateIvrsId()){
					if(NetworkUtils.isNetworkAvailable(MPCZAdvancePay.this)) {
						// Kept in currentTask so onDestroy can cancel it if the activity closes
						// during the fetch.
						currentTask = (FetchBillTask) new FetchBillTask().execute();
					}else{
						alertMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
						alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
					}
				}
			}
		});
	}

	/**
	 * The payment-mode check runs only when both contact checks pass, and it sets paymentAmount
	 * and paymentFlag for the submit.
	 */
	private boolean validateForm() {
		// Both fields are checked so that each one shows its own error
		boolean valid = InputValidators.checkPhone(mobileInput, "Please Enter Valid Mobile Number.");
		if (!InputValidators.checkNotEmpty(emailInput, "Please Enter Valid Email ID.")) {
			valid = false;
		}
		return valid && validatePaymentForm();
	}
	/**
	 * Picks the amount and flag from the checkboxes. Minimum pay takes splitAmount with "S", and
	 * advance takes the typed amount with "A". With no box checked, a bill whose isPayable is not
	 * "N" pays totalAmount with "F", while an "N" bill is refused. Each refusal shows an alert and
	 * returns false.
	 */
	private boolean validatePaymentForm() {
		boolean valid = true;
		// Cleared first, so a refused attempt carries no flag over from an earlier one.
		paymentFlag = "";
		if (minimumPayCheckBox.isChecked() && advanceCheckBox.isChecked()) {
			alertMessage = "You can choose only Minimum Payment and Advance Payment at a time!";
			alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
			return false;
		} else if(minimumPayCheckBox.isChecked()){
			paymentAmount = splitAmount;
			paymentFlag = "S";
			return true;
		}else if(advanceCheckBox.isChecked()){
			if(InputValidators.checkNotEmpty(advanceAmountInput, "Advance Amount can not be blank!")) {
				String advanceAmount = advanceAmountInput.getText().toString().trim();
				if(isPayable.equals("N")){
					if (Double.parseDouble(advanceAmount) > 20) {
						paymentAmount = advanceAmount;
						paymentFlag = "A";
						return true;
					} else {
						alertMessage = "Advance Pay Amount Should be Greater than 20/- Rs.";
						alertHelper.showAlert(this, alertMessage, true);
						return false;
					}
				}else {
					// On a payable bill the nested checks require 20 < amount < 99001 and amount >
					// totalAmount. For example, with totalAmount 1500.00, 1200 fails the last
					// check, 2000 passes, and 10 fails the first.
					if (Double.parseDouble(advanceAmount) > 20) {
						if (Double.parseDouble(advanceAmount) < 99001) {
							if (Double.parseDouble(advanceAmount) > Double.parseDouble(totalAmount)) {
								paymentAmount = advanceAmount;
								paymentFlag = "A";
								return true;
							} else {
								alertMessage = "Advance Pay Amount Should be Greater than Total Amount!";
								alertHelper.showAlert(this, alertMessage, true);
								return false;
							}
						} else {
							alertMessage = "Advance Pay Amount Should not be Greater than 99000/- Rs.";
							alertHelper.showAlert(this, alertMessage, true);
							return false;
						}
					} else {
						alertMessage = "Advance Pay Amount Should be Greater than 20/- Rs.";
						alertHelper.showAlert(this, alertMessage, true);
						return false;
					}
				}
			} else {
				// checkNotEmpty has already shown its message on the field; valid stays false and
				// is returned after the final amount check.
				valid = false;
			}
		}else if(!advanceCheckBox.isChecked() && isPayable.equals("N") ) {
			alertMessage = "Dear Consumer As per our record your bill amount is zero or minus. You can use advance bill payment option.";
			alertHelper.showAlert(this, alertMessage, true);
			return false;
		}else{
			paymentFlag = "F";
			paymentAmount = totalAmount;
		}
		// Refuses an empty chosen amount, such as an empty splitAmount or totalAmount, with a
		// generic message.
		if (paymentAmount.equals("") && paymentAmount.equals("")) {
			alertMessage = "We are getting some problem. Please try again!";
			alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
			return false;
		} else {
			return valid;
		}

	}
	/**
	 * Only emptiness is checked here; the input filters already limit the ID to 20 letters or
	 * digits.
	 */
	private boolean validateIvrsId() {
		return InputValidators.checkNotEmpty(idInput, "IVRS ID can not be blank");
	}
	@Override
	public void onSessionExpired() {
		sessionExpired = true;
	}
	/**
	 * Fetches the bill for the selected identifier code and typed ID through
	 * "AdvacePayGetBillData", with parameters Identifier and IVSRNo.
	 */
	private class FetchBillTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... credentials){
			if (isCancelled()) return null;
			Boolean success = false;
			response = "null";
			String identifyCode = idInput.getText().toString().trim();
			String identifyType = ((DonationTypeItem)identifierSpinner.getSelectedItem()).getCode();
			String[] paramValues = {identifyType,identifyCode};
			String[] identifyParams = {"Identifier","IVSRNo"};
			try {
				response = SoapClient.callSoap( "AdvacePayGetBillData", serviceUrl, identifyParams, paramValues);
				// An "anyType{}" reply is replaced by readable text. Because that text lacks
				// "BillDetails", it counts as a failure and ends up in the no-data panel.
				if(response.contains("anyType{}")){
					response = "No response from server!!";
				}
				// Success needs "BillDetails" in the reply and no "Null" anywhere. A reply with
				// "Null" in any field therefore fails even if it has bill details.
				if(response.contains("Null")||!response.contains("BillDetails")){
					success = false;
				} else{
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = "error";
			}
			return success;
		}

		protected void onProgressUpdate(Void... progress) {

		}

		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				try {
					if(!response.equals("0")){
						JSONObject resultJson=new JSONObject(response);
						JSONArray resultArray=resultJson.getJSONArray("BillDetails");
						// Each array entry overwrites the same fields and views, so with several
						// entries the last one is shown and used for payment. An empty array
						// leaves the panels hidden, as the clear handler left them.
						for(int i=0;i<resultArray.length();i++)
						{
							JSONObject jsonObject=resultArray.getJSONObject(i);
							accountId = jsonObject.getString("AccountID").toString();
							String billMonth = jsonObject.getString("BillMonth").toString();
							String billDate = jsonObject.getString("BillDate").toString();
							String billAmt = jsonObject.getString("BillAmt").toString();
							totalAmount = jsonObject.getString("TotalAmt").toString();
							dueDate = jsonObject.getString("DueDate").toString();
							// Hyphens in the due date become slashes before display and storage.
							dueDate = dueDate.replace("-","/");
							consumerName = jsonObject.getString("ConsumerName").toString();
							serviceId = jsonObject.getString("ServiceID").toString();
							serviceName = jsonObject.getString("ServiceName").toString();
							childServiceId = jsonObject.getString("ChildServiceId").toString();
							childServiceName = jsonObject.getString("ChildServiceName").toString();

							String portal = jsonObject.getString("PortalCharge").toString();
							// A non-numeric PortalCharge jumps to the catch and shows the generic
							// alert; fields set before that point keep their new values.
							portalCharge = Double.parseDouble(portal);
							splitAmount = jsonObject.getString("SplitAmount").toString();
							isPayable = jsonObject.getString("IsPayable").toString();
							statusMessage = jsonObject.getString("Msgstr").toString();
							consumerNameText.setText("Consumer Name : " + consumerName);
							accountIdText.setText(accountId);
							billMonthText.setText(billMonth);
							billDateText.setText(billDate);
							billAmountText.setText(billAmt);

							splitAmountText.setText(splitAmount);
							totalAmountText.setText(totalAmount);
							dueDateText.setText(dueDate);
							// Each fetched bill starts with no payment mode chosen and the split
							// row hidden.
							splitRow.setVisibility(View.GONE);
							minimumPayCheckBox.setChecked(false);
							advanceCheckBox.setChecked(false);
							advanceLayout.setVisibility(View.VISIBLE);
							paymentLayout.setVisibility(View.VISIBLE);
							payButton.setVisibility(View.VISIBLE);
							// This is an exact string compare: only "0.0" hides the minimum-pay
							// option, so "0" or "0.00" would leave it visible.
							if(splitAmount.equals("0.0")){
								minimumPayCheckBox.setVisibility(View.GONE);
							}else{
								minimumPayCheckBox.setVisibility(View.VISIBLE);
							}

							billLayout.setVisibility(View.VISIBLE);
							noDataLayout.setVisibility(View.GONE);
							billData = new BillInfo(accountId,billMonth,billDate,billAmt,totalAmount,dueDate,consumerName,"ConsumerAdd","DiscomID",0.0);
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					alertMessage = "We caught some problem, Please try again later";
					alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
				}

			} else {
				// A failure reply containing "Error" gets a generic alert. Any other text, such as
				// the server message or "No response from server!!", is shown in the no-data panel
				// with the bill hidden.
				if(response.contains("Error")){
					alertMessage = "We caught some problem, Please try again later";
					alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
				}else{
					messageText.setText(response);
					billLayout.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.VISIBLE);
				}

			}
		}

		@Override
		protected void onPreExecute() {
			// Show the progress dialog
			progressDialog.show();
		}
	}
	/**
	 * Sends "RAPDRPAdvancePayInsert" with the fetched status string, the chosen amount and flag,
	 * and the email and mobile read at run time. A success reply becomes PaymentDetails for
	 * ReviewPayment.
	 */
	private class SubmitPaymentTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... credentials){
			if (isCancelled()) return null;
			Boolean success = false;
			response = "null";
			// Stored in fields here, but onPostExecute reads the inputs again when it builds
			// PaymentDetails.
			email = emailInput.getText().toString().trim();
			mobileNumber = mobileInput.getText().toString().trim();
			String[] paramValues = {statusMessage, paymentAmount, email, mobileNumber, paymentFlag};
			String[] identifyParams = {"dataString", "BillAmt", "EMailID", "MobileNo", "Flag"};
			try {
				response = SoapClient.callSoap( "RAPDRPAdvancePayInsert", serviceUrl, identifyParams, paramValues);
				if(response.contains("anyType{}")){
					response = "No response from server!!";
				}
				// As in the fetch, success needs "BillDetails" and no "Null"; any other text is
				// shown by the failure branch.
				if(response.contains("Null")||!response.contains("BillDetails")){
					success = false;
				} else{
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = "error";
			}
			return success;
		}

		protected void onProgressUpdate(Void... progress) {

		}

		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				try {
					if(!response.equals("0")){
						JSONObject resultJson=new JSONObject(response);
						JSONArray resultArray=resultJson.getJSONArray("BillDetails");
						String emailId = emailInput.getText().toString().trim();
						String mobileNo = mobileInput.getText().toString().trim();
						// As in the fetch, the last entry wins. accountId and consumerName are not
						// read from this reply; they come from the fetched bill.
						for(int i=0;i<resultArray.length();i++)
						{
							JSONObject jsonObject=resultArray.getJSONObject(i);
							billAmount = jsonObject.getString("BillAmt").toString();
							serviceId = jsonObject.getString("ServiceID").toString();
							serviceName = jsonObject.getString("ServiceName").toString();
							childServiceId = jsonObject.getString("ChildServiceId").toString();
							childServiceName = jsonObject.getString("ChildServiceName").toString();
							billMessage = jsonObject.getString("MSG").toString();
							String portal = jsonObject.getString("PortalCharge").toString();
							portalCharge = Double.parseDouble(portal);
						}

						paymentDetails = new PaymentDetails(accountId,consumerName,billAmount,serviceName,serviceId,childServiceName,childServiceId,emailId,mobileNo,billMessage,"",portalCharge,"");
						Intent myIntent = new Intent(MPCZAdvancePay.this, ReviewPayment.class);
						// PaymentDetails travels to ReviewPayment as the extra named
						// "PaymentDetails".
						myIntent.putExtra("PaymentDetails", paymentDetails);
						MPCZAdvancePay.this.startActivity(myIntent);
					}else{
						messageText.setText("No Details Found");
						billLayout.setVisibility(View.GONE);
						noDataLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					enablePayButton();

				}
			} else {
				// The failure text picks the alert: a generic message for "Error", "No Details
				// Found" for "Null", and otherwise the reply itself.
				if(response.contains("Error")){
					alertMessage = "We caught some problem, Please try again later";
				}else if(response.contains("Null")){
					alertMessage = "No Details Found";
				}else{
					alertMessage = response;
				}
				alertHelper.showAlert(MPCZAdvancePay.this, alertMessage, true);
			}
			// Runs on every path through onPostExecute, so the button disabled by the pay handler
			// always comes back.
			enablePayButton();
		}

		@Override
		protected void onPreExecute() {
			// Show the progress dialog
			progressDialog.show();
		}
	}
	/**
	 * The isEnabled test makes repeated calls harmless.
	 */
	public void enablePayButton(){
		if(!payButton.isEnabled()) {
			payButton.setEnabled(true);
		}
	}
	/**
	 * Code "0" is the placeholder that the fetch handler refuses; each of the other codes is sent
	 * as the Identifier parameter.
	 */
	public void populateIdentifierSpinner() {
		try {
			ArrayList<DonationTypeItem> identifierTypes = new ArrayList<DonationTypeItem>();
			identifierTypes.removeAll(identifierTypes);
			identifierTypes.add(new DonationTypeItem("0","SELECT IDENTIFIER"));
			identifierTypes.add(new DonationTypeItem("ccnb","ACCOUNT ID - URBAN"));
			identifierTypes.add(new DonationTypeItem("rms","IVRS NUMBER - RURAL"));
			identifierTypes.add(new DonationTypeItem("flat_rate","Flat Rate Agriculture Bill"));
			ArrayAdapter typeAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, identifierTypes);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			identifierSpinner.setAdapter(typeAdapter);
			identifierSpinner.setOnItemSelectedListener(
					identifierSelectedListener);

		} catch (SQLException sqle) {

		}
	}
	/**
	 * Only code "rms" gets the IVRS hint; the placeholder and every other code get the account
	 * hint.
	 */
	private AdapterView.OnItemSelectedListener identifierSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Clear the input and adapt its hint to the chosen identifier
			idInput.setText("");
			DonationTypeItem selectedIdentifier = ((DonationTypeItem)identifierSpinner.getSelectedItem());
			if(selectedIdentifier.getCode().equals("rms")) {
				idInput.setHint("Enter IVRS Number");
			}else{
				idInput.setHint("Enter Account ID");
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Rejects a whole insertion if any of its characters is not a letter or digit: returning ""
	 * drops it, and null keeps it. For example, pasting "AB-12" adds nothing, while typing "7" is
	 * kept. isLetterOrDigit also accepts non-ASCII letters and digits.
	 */
	InputFilter alphanumericFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};
	@Override
	protected void onDestroy() {
		// Cancels a running fetch, so onPostExecute does not run against a destroyed activity.
		if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
			currentTask.cancel(true);
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (sessionExpired) {
			sessionManager.logout(this);
		} else {
			((LogOutApp) getApplication()).resetSessionTimer();
		}
	}
}
