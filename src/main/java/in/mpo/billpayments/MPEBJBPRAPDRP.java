/*
 * Looks up a bill by IVRS ID and passes the chosen payment on to the review screen. The reset
 * button clears the form and, when an ID is entered and a network is present, starts
 * FetchBillDetailsTask. That task calls the PostRAPDRPData SOAP method, fills the bill views and
 * keeps accountId, consumerName, totalAmount and dataString. The pay button then checks mobile and
 * email and starts SubmitPaymentTask, which sends dataString and the amount to RAPDRPinsert and
 * opens ReviewPayment with a PaymentDetails built from the reply. Both tasks share the response
 * field and progressDialog, so a fetch has to finish before a payment is submitted.
 */
package in.mpo.billpayments;

import model.BillInfo;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpopayment.ReviewPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.PaymentDetails;
import ui.Alert;

public class MPEBJBPRAPDRP extends Activity implements SessionListener {
	Context appContext = null;
	/**
	 * Values copied from the server replies: accountId, consumerName and dueDate come from the
	 * fetch, while the service fields, billAmount and responseMessage come from the submit reply.
	 * message only keeps the text of the last alert shown.
	 */
	String serviceName, serviceId, childServiceName, childServiceId, accountId,
			consumerName,emailId, mobileNo, responseMessage, dueDate, payAmount, billAmount, message;
	/**
	 * Parsed from PortalCharge in the submit reply. A non-numeric value throws
	 * NumberFormatException, which is caught and logged, so no review screen opens.
	 */
	double portalCharge;
	TableRow detailsRow;
	LinearLayout billLayout, dueLayout, errorLayout,payLayout;
	RelativeLayout summaryLayout, noteLayout;
	TextView messageText, titleView, consumerNameText, addressText,
			accountIdText, billMonthText, billDateText, billAmountText,
			dueDateText, penaltyText,totalAmountText,noteText;
	EditText ivrsIdInput, mobileInput, emailInput, advanceInput;
	CheckBox advanceCheckBox;
	Button resetButton, backButton, payButton, advancePayButton;
	ImageButton infoButton;
	BillInfo billDetails;
	PaymentDetails paymentDetails;
	ImageView logoView;
	/**
	 * Kept so onDestroy can cancel a lookup that is still running. A later reset replaces the
	 * reference without cancelling the earlier task.
	 */
	private FetchBillDetailsTask fetchTask;
	private ProgressDialog progressDialog;
	/**
	 * response is written by whichever task ran last, on its background thread, and is read in
	 * that task's onPostExecute. totalAmount stays empty until a fetch succeeds. dataString is
	 * taken from the fetch reply and passed back unchanged as the first parameter of the submit
	 * call.
	 */
	String response ="Null",currentDate,dataString,totalAmount="";
	Alert primaryAlert = null, secondaryAlert = null;
	AlertHelper alertHelper = new AlertHelper();
	DonationTypeItem typeItem = null;
	/**
	 * Resolved once per instance and used by both SOAP calls.
	 */
	String serviceUrl = InputValidators.getServiceUrl("MPEBJBPRAPDPRP");
	DatabaseManager databaseManager =null;
	/**
	 * Set only by onSessionExpired. The logout itself waits for the next user interaction, so an
	 * expired screen stays visible until it is touched.
	 */
	private Boolean sessionExpired=false;
	DataRepository dataRepository =null;
	/**
	 * The same preferences name is given to both DatabaseManager and DataRepository.
	 */
	String prefsName = "KioskDetails";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billpayment_home);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		progressDialog = new ProgressDialog(this);
		logoView = (ImageView) findViewById(R.id.branding_imageview);
		titleView = (TextView) findViewById(R.id.textView_title);
		databaseManager = new DatabaseManager(MPEBJBPRAPDRP.this,prefsName);
		dataRepository = new DataRepository(MPEBJBPRAPDRP.this,prefsName);

		((LogOutApp) getApplication()).registerSessionListener(MPEBJBPRAPDRP.this);
		((LogOutApp) getApplication()).startSessionTimer();

		appContext = getApplicationContext();

		View layout = findViewById(R.id.banner);
		final TextView headerText = (TextView) layout
				.findViewById(R.id.textView_title);
		final ImageView imageView = (ImageView) layout
				.findViewById(R.id.branding_imageview);
		Button backBtn = (Button) layout.findViewById(R.id.header_back_btn);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this, BillPayments.class);
				MPEBJBPRAPDRP.this.startActivity(myIntent);
			}
		});

		headerText.setText("MPEZ - CC&B");
		imageView.setImageResource(in.mpo.mpokiosk.R.drawable.cclogo);

		ivrsIdInput  = (EditText) findViewById(R.id.edittextivsr);
		billLayout  = (LinearLayout) findViewById(R.id.billlayout);
		errorLayout  = (LinearLayout) findViewById(R.id.errorlayout);
		messageText = (TextView) findViewById(R.id.textviewmessage);
		consumerNameText = (TextView) findViewById(R.id.textviewconsumername);
		addressText = (TextView) findViewById(R.id.textviewaddress);
		accountIdText = (TextView) findViewById(R.id.textviewaccountid);
		billMonthText  = (TextView) findViewById(R.id.textviewbillmonth);
		billDateText  = (TextView) findViewById(R.id.textviewbilldate);
		billAmountText  = (TextView) findViewById(R.id.textviewbillamt);
		totalAmountText = (TextView) findViewById(R.id.textViewtotalAmt);
		dueDateText  = (TextView) findViewById(R.id.textviewDueDate);
		penaltyText = (TextView) findViewById(R.id.textviewPenalty);
		payButton  = (Button) findViewById(R.id.payBtn);
		summaryLayout  = (RelativeLayout) findViewById(R.id.summaryLayout);
		dueLayout  = (LinearLayout) findViewById(R.id.dueLayout);


		advanceCheckBox  = (CheckBox) findViewById(R.id.checkboxadvance);
		advanceInput  = (EditText) findViewById(R.id.editTextAmount);
		// Advance amounts are capped at 10 characters, and the IVRS ID below is capped at 20.
		advanceInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter( 10) });
		emailInput  = (EditText) findViewById(R.id.editTextemail);
		mobileInput  = (EditText) findViewById(R.id.editText_mobileno);
		detailsRow   = (TableRow) findViewById(R.id.tableRow_months);
		noteText = (TextView) findViewById(R.id.textViewNote);

		noteLayout  = (RelativeLayout) findViewById(R.id.noteLayout);
		payLayout = (LinearLayout) findViewById(R.id.payreviewLayout);
		advancePayButton  = (Button) findViewById(R.id.advancePayBtn);
		// The advance button and checkbox start hidden, and a successful fetch keeps the button
		// hidden.
		advancePayButton.setVisibility(View.GONE);
		advanceCheckBox.setVisibility(View.GONE);

		View header = findViewById(R.id.header_layout);
		ImageButton balBtn = (ImageButton) header.findViewById(R.id.balanceBtn);
		ImageButton menuBtn = (ImageButton) header.findViewById(R.id.menuBtn);
		ImageButton homeBtn = (ImageButton) header.findViewById(R.id.homeBtn);
		ImageButton logoutBtn = (ImageButton) header.findViewById(R.id.logoutBtn);
		ImageButton transactionBtn = (ImageButton) header.findViewById(R.id.transactionBtn);

		balBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this,KioskBalance.class);
				MPEBJBPRAPDRP.this.startActivity(myIntent);
			}

		});
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this,LoginActivity.class);
				myIntent.putExtra("Logout","Y");
				myIntent.putExtra("Flag","GetLogout");
				MPEBJBPRAPDRP.this.startActivity(myIntent);

			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this,MainActivity.class);
				MPEBJBPRAPDRP.this.startActivity(myIntent);
			}

		});
		transactionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this,TransactionActivity.class);
				MPEBJBPRAPDRP.this.startActivity(myIntent);
			}

		});
		resetButton  = (Button) findViewById(R.id.resetBtn);

		ivrsIdInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter( 20) });

		backButton  = (Button) findViewById(R.id.header_back_btn);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Intent myIntent = new Intent(MPEBJBPRAPDRP.this,BillPayments.class);
				MPEBJBPRAPDRP.this.startActivity(myIntent);
			}
		});

		// Pays the full total from the last successful fetch, sent exactly as the server returned
		// it.
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validatePaymentForm()) {
					payAmount = totalAmount;
					SubmitPaymentTask submitTask = new SubmitPaymentTask();
					submitTask.execute();
				}
			} 
		});
		infoButton = (ImageButton) findViewById(R.id.ivsrnoimageInfoBtn);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View info_view = inflater.inflate(R.layout.info_popup, null);
				final PopupWindow info = new PopupWindow(info_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((Button) info_view.findViewById(R.id.closeBtn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						info.dismiss();
					}
				});
				info.showAtLocation(v, Gravity.CENTER, 0, 0);
			}

		});

		// Acts only when the advance checkbox is ticked. The typed amount then replaces the bill
		// total as payAmount, so the submit call sends the advance figure instead.
		advancePayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payAmount = totalAmount;
				if (advanceCheckBox.isChecked()) {
					if(validateIvrsId()){
						if(validatePaymentForm()){
							payAmount = advanceInput.getText().toString();
							// The advance amount must be at least 100: 99 or 99.50 is refused and
							// 100 is accepted.
							if (Double.parseDouble(payAmount) >= 100) {
								SubmitPaymentTask submitTask = new SubmitPaymentTask();
								submitTask.execute();
							} else {
								message = "Please Enter Minimum RS 100.00";
								alertHelper.showAlert(MPEBJBPRAPDRP.this, "Please Enter Minimum RS 100.00", true);
							}
						}
					}		
				}
			} 


		});
		// This button both clears the form and starts a new lookup. All result panels, including
		// the note, are hidden first, so nothing from an earlier bill stays on screen while the
		// new one loads.
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes the soft keyboard so it does not cover the results or the progress
				// dialog.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				advanceInput.setText("");
				emailInput.setText("");
				mobileInput.setText("");
				advanceCheckBox.setChecked(false);
				billLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				summaryLayout.setVisibility(View.GONE);
				payLayout.setVisibility(View.GONE);
				dueLayout.setVisibility(View.GONE);
				noteLayout.setVisibility(View.GONE);
				// No lookup starts when the ID is blank or there is no network; with no network
				// only an alert is shown.
				if(validateIvrsId()){
									if(NetworkUtils.isNetworkAvailable(MPEBJBPRAPDRP.this)){
										fetchTask = new FetchBillDetailsTask();
										fetchTask.execute();
									}
									else{
										message = "We don't have found any internet connection in your phone, Please enable internet connection and try again."; 
										alertHelper.showAlert(MPEBJBPRAPDRP.this, "We don't have found any internet connection in your phone, Please enable internet connection and try again.", true);
									}
					
				}
	
			} 

		});

	}
	// Every check runs, so each invalid field gets its own error.
	private boolean validatePaymentForm() {
		boolean valid = !advanceCheckBox.isChecked()
				|| InputValidators.checkNotEmpty(advanceInput,"Advance Payment can not be blank");
		if (!InputValidators.checkPhone(mobileInput, "Enter Valid Mobile No.")) {
			valid = false;
		}
		if (!InputValidators.checkEmail(emailInput, true)) {
			valid = false;
		}
		return valid;
	}
	private boolean validateIvrsId() {
		if (!InputValidators.checkNotEmpty(ivrsIdInput, "IVRS ID can not be blank")) {
			return false;
		}
		return true;
	}
	private class FetchBillDetailsTask
			extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// A cancelled task returns null here, and AsyncTask then calls onCancelled instead of
			// onPostExecute, so the null is never unboxed.
			if (isCancelled()) {
				return null;
			}


			Boolean paymentStatus = false;

			// Reset before the call so a failure here never leaves the previous task's reply in
			// place.
			response="null";

			String[] parameterValues = {ivrsIdInput.getText().toString().trim()};

			String[] parameterNames = { "IVSRNo"};


			try {

				// The only parameter is the trimmed IVRS ID, sent under the name IVSRNo.
				response = SoapClient.callSoap("PostRAPDRPData", serviceUrl, parameterNames, parameterValues);

				// An anyType{} body is replaced with a readable message. That message fails the
				// check below and is later shown in the error panel.
				if (response.contains("anyType{}"))
					response = "No response from server!!";

				// Success means the body names BillDetails and contains no Null text anywhere. Any
				// other body counts as a failure.
				if (!response.contains("Null") && response.contains("BillDetails"))
				{
					paymentStatus = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Marks a failed call so onPostExecute shows the retry alert instead of the raw
				// reply.
				response = "Error";
			}


			return paymentStatus;

		} 

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Boolean paymentStatus) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (paymentStatus) {

				try {


					if (!response.equals("0")) {

						JSONObject jObject = new JSONObject(response);

						JSONArray jArray = jObject.getJSONArray("BillDetails");
						// Each entry overwrites the same fields and views, so with several entries
						// the last one wins, billDetails included.
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject subObject = jArray.getJSONObject(i);
							accountId = subObject.getString("AccountID").toString();
							String billMonth = subObject.getString("BillMonth").toString();
							String billDate = subObject.getString("BillDate").toString();
							String billAmt  = subObject.getString("BillAmt").toString();
							totalAmount  = subObject.getString("TotalAmt").toString();
							dueDate = subObject.getString("DueDate").toString();
							// Dashes become slashes so isAfterDate can read the due date as
							// dd/MM/yyyy. currentDate is used as received, so it must already use
							// slashes or the comparison yields false.
							dueDate  = dueDate.replace("-", "/");
							consumerName = subObject.getString("ConsumerName").toString();
							String consumerAdd = subObject.getString("ConsumerAdd").toString();
							String discomId = subObject.getString("DiscomID").toString();
							currentDate = subObject.getString("CurrentDate").toString();
							dataString = subObject.getString("dataString").toString();
							consumerNameText.setText(consumerName);
							addressText.setText(consumerAdd);
							accountIdText.setText(accountId); 
							billMonthText.setText(billMonth);
							billDateText.setText(billDate);
							billAmountText.setText(billAmt);
							totalAmountText.setText(totalAmount);
							dueDateText.setText(dueDate);
							detailsRow.setVisibility(View.GONE);

							// Both branches show the summary and the pay button. The penalty note
							// is added only when the current date is not after the due date, or
							// when either date fails to parse. The note is hidden on the next
							// reset, not in this branch.
							if(isAfterDate(currentDate,dueDate)){
								summaryLayout.setVisibility(View.VISIBLE);
								dueLayout.setVisibility(View.GONE);
								payButton.setVisibility(View.VISIBLE);
								advancePayButton.setVisibility(View.GONE);
								payLayout.setVisibility(View.VISIBLE);
							}							
							else{
								summaryLayout.setVisibility(View.VISIBLE);
								dueLayout.setVisibility(View.GONE);
								payButton.setVisibility(View.VISIBLE);
								advancePayButton.setVisibility(View.GONE);
								payLayout.setVisibility(View.VISIBLE);
								noteText.setText("NOTE - If you pay after Due Date, Penalty shell be added in next bill! ");
								noteLayout.setVisibility(View.VISIBLE);;

							}
							billLayout.setVisibility(View.VISIBLE);
							errorLayout.setVisibility(View.GONE);
							billDetails = new BillInfo(accountId, billMonth, billDate, billAmt, totalAmount,dueDate, consumerName, consumerAdd, discomId, 0.0);
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{

				// Only the exception path, or a server reply that contains Error, gets the generic
				// alert. Any other failure text, such as the no-response message, is shown in the
				// error panel instead.
				if(response.contains("Error")){
					message = "We caught some problem, Please try again later";
					alertHelper.showAlert(MPEBJBPRAPDRP.this, "We caught some problem, Please try again later", true);
				}
				else {
					messageText.setText(response);
					billLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	private class SubmitPaymentTask
			extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (isCancelled()) {
				return null;
			}


			Boolean paymentStatus = false;

			// Reset before the call so a thrown exception leaves either this value or Error, never
			// the fetch reply.
			response="null";

			// Email and mobile are read from the inputs when the task runs, after
			// validatePaymentForm has already passed them.
			emailId = emailInput.getText().toString().trim();

			mobileNo = mobileInput.getText().toString().trim();

			// Values line up by position with parameterNames below, so both arrays must change
			// together.
			String[] parameterValues = {dataString,payAmount,emailId,mobileNo};


			String[] parameterNames = { "dataString","BillAmt","EMailID","MobileNo"};


			try {

				response = SoapClient.callSoap("RAPDRPinsert", serviceUrl, parameterNames, parameterValues);

				if (response.contains("anyType{}"))
					response = "No response from server!!";

				// Success needs "BillDetails" in the body and no "Null", as in the fetch; any other
				// body gets the no-details alert.
				if (response.contains("Null") || !response.contains("BillDetails"))
				{

					return paymentStatus = false;
				}
				else {
					return paymentStatus = true;
				}	
			} catch (Exception e) {
				e.printStackTrace();
				// Marks the failure so onPostExecute shows the retry alert instead of the
				// no-details alert.
				response = "Error";
			}


			return paymentStatus;

		} 

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Boolean paymentStatus) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (paymentStatus) {

				try {


					if (!response.equals("0")) {

						JSONObject jObject = new JSONObject(response);

						JSONArray jArray = jObject.getJSONArray("BillDetails");

						// Read before the loop and stored in PaymentDetails as typed, trimmed.
						String emailinfo = emailInput.getText().toString().trim();
						String mobileinfo = mobileInput.getText().toString().trim();
						// Only the last entry's values survive the loop and go into
						// PaymentDetails.
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject subObject = jArray.getJSONObject(i);
							billAmount = subObject.getString("BillAmt").toString();
							serviceId = subObject.getString("ServiceID").toString();
							serviceName = subObject.getString("ServiceName").toString();
							childServiceId = subObject.getString("ChildServiceId").toString();
							childServiceName = subObject.getString("ChildServiceName").toString();
							responseMessage = subObject.getString("MSG").toString();
							portalCharge  = Double.parseDouble(subObject.getString("PortalCharge").toString());
						}
						// accountId and consumerName come from the earlier fetch, and every other
						// value comes from this reply.
						paymentDetails = new PaymentDetails(accountId, consumerName, billAmount, serviceName, serviceId, childServiceName, childServiceId,emailinfo, mobileinfo,responseMessage,"",portalCharge,"");
						Intent intent = new Intent (MPEBJBPRAPDRP.this, ReviewPayment.class);
						intent.putExtra("PaymentDetails", paymentDetails);
						startActivity(intent);
					}
					else{

						messageText.setText("No Details Found");
						billLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
					}

				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}

			else {
				// Every failure ends in an alert here, and the bill panels are left as they were.
				if(response.contains("Error")){
					message = "We caught some problem, Please try again later!"; 
					alertHelper.showAlert(MPEBJBPRAPDRP.this, "We caught some problem, Please try again later!", true);
				}
				else{
					message = "No Details Found"; 
					alertHelper.showAlert(MPEBJBPRAPDRP.this, "No Details Found", true);
				}

			}

		}
	}
	/**
	 * Returns true only when startDate is strictly later than endDate, both read as dd/MM/yyyy, so the same
	 * day gives false. If either string fails to parse, the exception is logged and false is
	 * returned.
	 */
	public static boolean isAfterDate(String startDate, String endDate)
	{

		// Stays false when parsing fails, so the caller treats an unreadable date as not yet past
		// due.
		boolean result=false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			Date startingDate = sdf.parse(startDate);   
			Date endingDate = sdf.parse(endDate);

			result=startingDate.after(endingDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onSessionExpired() {
		// Only records the expiry, and onUserInteraction acts on it later.
		sessionExpired =true;;
	}
	@Override
	protected void onDestroy() {
		AsyncTask<?, ?, ?> task = fetchTask;
		// Only the fetch task is tracked, so it is the only task cancelled here; a finished task
		// is left alone.
		if (task != null && task.getStatus()!= AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Called on every user interaction with the window: ends the session once it
	 * has timed out, otherwise resets the session timer.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if(sessionExpired){
			dataRepository.logout(MPEBJBPRAPDRP.this);
		}
		else{
			((LogOutApp) getApplication()).resetSessionTimer();
		}

	}


}
