/*
 * Looks up an electricity bill by IVRS ID through a SOAP service, shows it, and submits a full,
 * split or advance payment request before handing off to ReviewPayment. The clearButton handler
 * starts BillFetchTask. It calls GetIVRSAdvancePay and parses the BillDetails JSON into activity
 * fields such as accountId, totalAmount, payableAmount and flagMode, then builds billInfo. The pay
 * button runs validateSelection, which derives paymentMode and payableAmount from those fields.
 * AdvancePaymentTask then posts them to RMSInsertAdvancedPay and forwards the returned UniqueID
 * inside PaymentDetails, so a successful fetch must come before any payment. Both tasks share the
 * response field and progressDialog, and a session expiry reported by LogOutApp logs the user out
 * on their next touch.
 */
package in.mpo.billpayments;

import model.BillInfo;

import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import model.PaymentDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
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
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpopayment.ReviewPayment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Alert;

/**
 * Implements SessionListener so that LogOutApp can report session expiry through onSessionExpired.
 */
public class MPEBJBPRMS extends Activity implements SessionListener{

	/**
	 * Holds only the latest BillFetchTask so onDestroy can cancel it; AdvancePaymentTask instances
	 * are not tracked here.
	 */
	private BillFetchTask task;
	private ProgressDialog progressDialog;
	ImageView logoView;
	Context context = null;
	EditText ivrsIdField, mobileField, emailField, advanceAmountField;
	Button payButton, clearButton;
	TextView resultText, consumerNameView, accountIdView, consumerAddressView, titleText, billMonthView, billDateView, billAmountView, totalAmountView, dueDateView, surchargeView, consumerLabel, cardLabel, dateLabel, billLabel, amountLabel, chargeLabel, noteText, advanceHintView, amountAfterDueView, serviceTitleView;
	LinearLayout detailsLayout, errorLayout;
	ImageButton infoButton;
	RelativeLayout billLayout, noteLayout, advanceLayout;
	CheckBox splitCheckBox, advanceCheckBox;
	String message, statusMessage, normalPayable, payableAmount, splitAmount, currentDate, paymentMode,
	childServiceName, childServiceId, billNote, emailId, mobileNo, serviceName, serviceId, uniqueId;
	/**
	 * response is overwritten by each task with the raw server reply, "No response from server!!"
	 * or "Error", and both onPostExecute methods branch on substrings of it.
	 */
	String response = "Null", accountId, consumerName, dueDate, flagMode, totalAmount = "", lastValue = "";
	Alert alert = null, secondAlert = null;
	BillInfo billInfo;
	PaymentDetails paymentDetails;
	/**
	 * Resolved once when the class loads, from the key "MPEBJBL", and used by both SOAP calls.
	 */
	private static String serviceUrl = InputValidators.getServiceUrl("MPEBJBL");
	DataRepository dataRepository = null;
	/**
	 * Set by onSessionExpired and read in onUserInteraction, which performs the actual logout.
	 */
	private Boolean sessionExpired = false;
	AlertHelper alertHelper = new AlertHelper();
	/**
	 * Parsed from the PortalCharge field of a fetch; it stays 0.00 until a fetch succeeds.
	 */
	double portalCharge = 0.00;
	DatabaseManager databaseManager = null;
	/**
	 * The same name is passed to both DatabaseManager and DataRepository so that they work on one
	 * store.
	 */
	String prefsName = "KioskDetails";
	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the running call; a cancelled AsyncTask does not get
		// onPostExecute, so the fetch never touches views after destruction.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	/**
	 * Parses both strings as dd/MM/yyyy and returns true only when startDate is strictly later
	 * than endDate; the same day or any unparseable input yields false.
	 */
	public static boolean isDateAfter(String startDate, String endDate) {
		boolean flag = false;
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date startingDate;
		try {
			startingDate = dateFormat.parse(startDate);
			Date endingDate = dateFormat.parse(endDate);
			flag = startingDate.after(endingDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Sets paymentMode to "S", "A" or "F" and picks the matching payableAmount, or shows an alert
	 * and returns false. It relies on totalAmount, normalPayable, splitAmount and flagMode from a
	 * successful BillFetchTask.
	 */
	private boolean validateSelection(){
		paymentMode = "";
		// The two checkbox listeners already keep the boxes exclusive, and this check rejects the
		// case where both are set anyway.
		if (splitCheckBox.isChecked() && advanceCheckBox.isChecked()){
			message = "You can choose only Split and Advance Payment at a time!";
			alertHelper.showAlert(MPEBJBPRMS.this, message, true);
			return false;
		}
		boolean valid = true;
		// A split payment returns immediately with splitAmount and skips the empty-amount check at
		// the end.
		if (splitCheckBox.isChecked()){
			paymentMode = "S";
			payableAmount = splitAmount;
			return true;
		}
		else if (advanceCheckBox.isChecked()){
			// The advance amount must be above 20, below 99001 and above totalAmount. With
			// totalAmount "1500", an entry of "1500" fails the last test, while "1600" sets
			// payableAmount to "1600" and the mode to "A".
			if(InputValidators.checkNotEmpty(advanceAmountField, "Advance Amount can not be blank!")){
				if (Double.parseDouble(advanceAmountField.getText().toString().trim()) > 20){
					if (Double.parseDouble(advanceAmountField.getText().toString().trim()) < 99001){
						if (Double.parseDouble(advanceAmountField.getText().toString().trim()) > Double.parseDouble(totalAmount)){
							payableAmount = advanceAmountField.getText().toString().trim();
							paymentMode = "A";
						} else {
							message = "Advance Pay Amount Should be Greater than Rs. "+totalAmount+"/- Total Amount!";
							alertHelper.showAlert(MPEBJBPRMS.this, message, true);
							return false;
						}
					} else {
						message = "Advance Pay Amount Should not be Greater than 99000/- Rs.";
						alertHelper.showAlert(MPEBJBPRMS.this, message, true);
						return false;
					}
				} else {
					message = "Advance Pay Amount Should be Greater than 20/- Rs.";
					alertHelper.showAlert(MPEBJBPRMS.this, message, true);
					return false;
				}
			} else {
				// An empty advance field leaves valid false, so the method returns false after the
				// final check.
				valid = false;
			}
		} else if (!advanceCheckBox.isChecked() && (normalPayable.equals("0") && flagMode.equals("A"))){
				message = "Dear Consumer As per our record you have already paid your bill amount. You can use advance bill payment option.";
				alertHelper.showAlert(MPEBJBPRMS.this, message, true);
				return false;
		} else {
			// With no box checked, the full payable from the fetch is used.
			paymentMode = "F";
			payableAmount = normalPayable;
		}
		
		// An empty payable amount here gets a generic retry alert instead of a request.
		if (payableAmount.equals("") && payableAmount.equals("")){
			message = "We are getting some problem. Please try again!";
			alertHelper.showAlert(MPEBJBPRMS.this, message, true);
			return false;
		}
		return valid;
	}
	private boolean validateIvrsId() {
		return InputValidators.checkNotEmpty(ivrsIdField, "Please Enter a valid value for IVRS ID");
	}
	/**
	 * Rejects the whole inserted text if any character in it is not a letter or digit: returning
	 * "" drops the insertion, and returning null keeps it unchanged. Pasting "AB-12" therefore
	 * inserts nothing.
	 */
	InputFilter alphanumericFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};
	@Override
	public void onSessionExpired() {
        // Only records the expiry; the logout waits for the next user interaction.
        sessionExpired = true;
	}
	@Override
	public void onBackPressed(){
		// Starts BillPayments rather than finishing, and super is not called, so this activity
		// stays on the back stack.
		startActivity(new Intent(MPEBJBPRMS.this,BillPayments.class));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpe_biharpay);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//Initializing Views..
		progressDialog = new ProgressDialog(MPEBJBPRMS.this);
		logoView = (ImageView)findViewById(R.id.logoView);
		
		// Initialize DataRepository and Database
		databaseManager = new DatabaseManager(MPEBJBPRMS.this, prefsName);
		dataRepository = new DataRepository(MPEBJBPRMS.this, prefsName);
		
		// Registers this activity for session callbacks and starts the timer on every creation.
		LogOutApp app = ((LogOutApp)getApplication());
		app.registerSessionListener(MPEBJBPRMS.this);
		app.startSessionTimer();

		context = getApplicationContext();
		
		View serviceTitleBar = findViewById(R.id.service_title_bar_layout);
		TextView serviceTitleTextView  = (TextView) serviceTitleBar.findViewById(R.id.service_title_text);
		ImageView serviceTitleImageView  = (ImageView) serviceTitleBar.findViewById(R.id.logoView);
		serviceTitleTextView.setText("MPEZ");
		serviceTitleImageView.setImageResource(R.drawable.wapda_logo);
		// Set up back button
		Button servicebackButton = (Button) serviceTitleBar.findViewById(R.id.backButton);
		servicebackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
		errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		billLayout = (RelativeLayout) findViewById(R.id.billLayout);
		noteLayout = (RelativeLayout) findViewById(R.id.noteLayout);
        advanceLayout = (RelativeLayout) findViewById(R.id.AdvanceLayout);
		
		resultText = (TextView)findViewById(R.id.resultText);
		amountAfterDueView = (TextView)findViewById(R.id.amountAfterDue);
		consumerLabel = (TextView)findViewById(R.id.consumerLabel);
		titleText = (TextView)findViewById(R.id.titleText);
		cardLabel = (TextView)findViewById(R.id.cardNameLabel);
		dateLabel = (TextView)findViewById(R.id.billDateLabel);
		billLabel = (TextView)findViewById(R.id.billAmountLabel);
		amountLabel = (TextView)findViewById(R.id.dueAmountLabel);
		chargeLabel = (TextView)findViewById(R.id.surchargeLabel);
		advanceHintView = (TextView)findViewById(R.id.hint);

		serviceTitleView = (TextView) findViewById(R.id.service_title_text);
		clearButton = (Button)findViewById(R.id.clearButton);
		payButton = (Button)findViewById(R.id.payButton);
		mobileField = (EditText)findViewById(R.id.mobileField);
		emailField = (EditText)findViewById(R.id.emailField);
		ivrsIdField = (EditText)findViewById(R.id.ivrsID);
		advanceAmountField = (EditText)findViewById(R.id.advanceAmount);
		noteText = (TextView)findViewById(R.id.noteText);
		advanceCheckBox = (CheckBox)findViewById(R.id.checkbox_2);
		splitCheckBox = (CheckBox)findViewById(R.id.checkbox_1);
		// Both boxes start unchecked, so a payment defaults to mode "F".
		splitCheckBox.setChecked(false);
		advanceCheckBox.setChecked(false);

		consumerNameView = (TextView)findViewById(R.id.consumerName);
		consumerAddressView = (TextView)findViewById(R.id.consumerAddress);
		titleText = (TextView)findViewById(R.id.titleText);
		accountIdView = (TextView)findViewById(R.id.accountId);
		billMonthView = (TextView)findViewById(R.id.billMonth);
		billDateView = (TextView)findViewById(R.id.billDate);
		billAmountView = (TextView)findViewById(R.id.billAmount);
		dueDateView = (TextView)findViewById(R.id.dueDate);
		surchargeView = (TextView)findViewById(R.id.surcharges);
		totalAmountView = (TextView)findViewById(R.id.totalAmount);
		
		// The second setFilters call replaces the first, so the 20-character limit together with
		// the alphanumeric filter is what applies.
		ivrsIdField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		ivrsIdField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), alphanumericFilter });
		// Five characters cap the entry at 99999, and validateSelection then narrows it further to
		// below 99001.
		advanceAmountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		// Set up menu bar
		View menuBar = (View) findViewById(R.id.MenuBar);
		final ImageButton balanceImageButton = (ImageButton) menuBar.findViewById(R.id.balanceButton);
		final ImageButton calculatorImageButton = (ImageButton) menuBar.findViewById(R.id.calculatorButton);
		final ImageButton homeImageButton = (ImageButton) menuBar.findViewById(R.id.homeButton);
		final ImageButton logoutImageButton = (ImageButton) menuBar.findViewById(R.id.logoutButton);
		ImageButton recentTransImageButton = (ImageButton) menuBar.findViewById(R.id.contactsButton);

		balanceImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MPEBJBPRMS.this, KioskBalance.class);
				startActivity(intent);
			}
		});
		logoutImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MPEBJBPRMS.this, LoginActivity.class);
				// Passes these extras to LoginActivity along with the navigation.
				intent.putExtra("Logout", "Y");
				intent.putExtra("Flag", "GetLogout");
				startActivity(intent);
			}
		});
		homeImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MPEBJBPRMS.this, MainActivity.class);
				startActivity(intent);
			}
		});
		recentTransImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MPEBJBPRMS.this, TransactionActivity.class);
				startActivity(intent);
			}
		});
		// Checking the box shows a confirmation that includes totalAmount, but the lines after
		// show() run at once: they clear the amount, uncheck split and reveal the advance layout.
		// Only "No" undoes this, by unchecking the box and hiding the layout again.
		advanceCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean checked = ((CheckBox) arg0).isChecked();
				if (checked){
					AlertDialog.Builder builder = new AlertDialog.Builder(MPEBJBPRMS.this);
					builder.setMessage("You have selected Advance payment option "
							+ "and you are about to pay Rs "+totalAmount+" which is Rs 86 higher "
							+ "of bill amount. Are you sure you want to proceed");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							advanceCheckBox.setChecked(false);
							advanceLayout.setVisibility(View.GONE);
						}
					});
					AlertDialog confirmDialog = builder.create();
					confirmDialog.show();
					advanceAmountField.setText("");
					splitCheckBox.setChecked(false);
					advanceCheckBox.setChecked(true);
					advanceLayout.setVisibility(View.VISIBLE);
				} else {
					advanceAmountField.setText("");
					splitCheckBox.setChecked(false);
					advanceCheckBox.setChecked(false);
					advanceLayout.setVisibility(View.GONE);
				}
			}});
		// Checking split clears and hides the advance entry. Unchecking leaves both boxes off,
		// which falls back to full payment.
		splitCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean checked = ((CheckBox) arg0).isChecked();
				if (checked){
					splitCheckBox.setChecked(true);
					advanceCheckBox.setChecked(false);
					advanceLayout.setVisibility(View.GONE);
					advanceAmountField.setText("");
				} else {
					splitCheckBox.setChecked(false);
					advanceCheckBox.setChecked(false);
					advanceLayout.setVisibility(View.GONE);
					advanceAmountField.setText("");
				}
			}});
		// The button stays disabled while the request runs. It is enabled again on failure or a
		// JSON error, and stays disabled when ReviewPayment opens until the next bill fetch.
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs before the button is disabled, so a rejected selection leaves it
				// usable.
				if (validateSelection()){
					payButton.setEnabled(false);
					new AdvancePaymentTask().execute();
				}
			}
		});
		  infoButton = (ImageButton)findViewById(R.id.infoButton);
		  // Inflates the info popup and centers it over the tapped view; only its dismiss button
		  // closes it.
		  infoButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
		    LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		    final View popupView = layoutInflater.inflate(R.layout.popuplayout, null);  
		      final PopupWindow popupWindow = new PopupWindow(
		      popupView, 
		      ViewGroup.LayoutParams.WRAP_CONTENT,  
		        ViewGroup.LayoutParams.WRAP_CONTENT);

		    Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
		    btnDismiss.setOnClickListener(new Button.OnClickListener(){
		     @Override
		     public void onClick(View v) {
		      popupWindow.dismiss();
		     }});
		    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		   
		   }
		  });

		// Despite clearing the contact fields and hiding every result layout, this handler also
		// starts a new bill fetch when the IVRS ID is non-empty and a network is available.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				emailField.setText("");
				mobileField.setText("");
				detailsLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				billLayout.setVisibility(View.GONE);
				advanceLayout.setVisibility(View.GONE);
				if (validateIvrsId()){
					if (NetworkUtils.isNetworkAvailable(MPEBJBPRMS.this)) {
						// Stored in task so that onDestroy can cancel an unfinished fetch.
						task = (BillFetchTask) new BillFetchTask().execute();
					} else {
						message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
						alertHelper.showAlert(MPEBJBPRMS.this, message, true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
    public void onUserInteraction(){
        super.onUserInteraction();
        if (sessionExpired)
        {
            dataRepository.logout(MPEBJBPRMS.this);
        }
        else
        {
            LogOutApp app = ((LogOutApp)getApplication());
            app.resetSessionTimer();
        }
    }
	/**
	 * Submits the chosen payment mode and amount and, on success, opens ReviewPayment with the
	 * returned UniqueID.
	 */
	private class AdvancePaymentTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPreExecute(){
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A task cancelled before it starts returns null without calling the service.
			if(isCancelled()) return null;
			Boolean result = false;
			response = "null";
			emailId = emailField.getText().toString().trim();
			mobileNo = mobileField.getText().toString().trim();
			String [] keys = {"IVRSID", "EMailID", "MobileNo", "FlagMode", "PayableAmt"};
			// Keys and values pair by index. The IVRSID sent is accountId from the last fetch, not
			// the current text of ivrsIdField.
			String [] values = new String [] {accountId, emailId, mobileNo, paymentMode, payableAmount};
			try{
				response = SoapClient.callSoap("RMSInsertAdvancedPay", serviceUrl, keys, values);
				// An empty SOAP reply becomes a readable message without "BillDetails", so it ends
				// up shown in errorLayout.
				if (response.contains("anyType{}")){
					response = "No response from server!!";
				}
				// Success requires "BillDetails" in the reply and no "Null" anywhere in it.
				if (response.contains("Null") || !response.contains("BillDetails")){
					result = false;
				} else {
					result = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				response = "Error";
				result = false;
			}
			return result;
		}
		protected void onProgressUpdate(Void... values){}
		protected void onPostExecute(Boolean result){
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				try {
					if (response.equals("Null")){
					} else {
						JSONObject JSONResponse = new JSONObject(response);
						JSONArray jsonArray = JSONResponse.getJSONArray("BillDetails");
						// With several array elements, uniqueId keeps the UniqueID of the last
						// one.
						for (int i = 0; i <jsonArray.length(); i++) {
							JSONObject JSONNameResponse = jsonArray.getJSONObject(i);
							uniqueId = JSONNameResponse.getString("UniqueID").toString();
						}
						statusMessage = "Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT";
						// Combines billInfo from the fetch with the mode and amount from
						// validateSelection. The pay button stays disabled after this hand-off.
						paymentDetails = new PaymentDetails(billInfo.getAccountId(), billInfo.getConsumerName(), 
								payableAmount, serviceName, serviceId, 
								childServiceName, childServiceId, emailId, mobileNo, statusMessage, 
								"", billInfo.getPortalCharge(), uniqueId);
						Intent intent = new Intent(MPEBJBPRMS.this, ReviewPayment.class);  
						intent.putExtra("PaymentDetails", paymentDetails);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (!payButton.isEnabled()){
						payButton.setEnabled(true);
					}
				}
			} else {
				// Exceptions ("Error") and "Null" replies get a generic alert; any other failure
				// text is shown in errorLayout with the bill hidden.
				if (response.contains("Error") || response.contains("Null")) {
					message = "We caught some problem, Please try again later!";
					alertHelper.showAlert(MPEBJBPRMS.this, message, true);
				} else {
					resultText.setText(response);
					detailsLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
					billLayout.setVisibility(View.GONE);
					advanceHintView.setVisibility(View.GONE);
				}
				// Re-enabled on every failure so the user can retry.
				if (!payButton.isEnabled()){
					payButton.setEnabled(true);
				}
			}
		}
	}
	/**
	 * Fetches bill details for the entered IVRS ID and fills the activity's fields and views from
	 * the BillDetails JSON.
	 */
	private class BillFetchTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog.show();
			// The fetch cannot be dismissed by the user. The settings stay on the shared dialog,
			// so they also apply to later payment requests.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Boolean doInBackground(String... args)
		{
			if(isCancelled()) return null;
			Boolean result = false;
			response = "null";
			String[] inputParameterValues = new String[] {
				ivrsIdField.getText().toString().trim()};
			String[] inputParameterNames = new String[] { "IVRSID" };

			try
			{
				response = SoapClient.callSoap("GetIVRSAdvancePay", serviceUrl,
						inputParameterNames, inputParameterValues);
				if (response.contains("anyType{}"))
				{
					response = "No response from server!!";
				}
				// Same success test as the payment request: "BillDetails" must be present and
				// "Null" absent.
				if (response.contains("Null") || !response.contains("BillDetails"))
				{
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = "Error";
				result = false;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values){}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// dismiss the dialog if still showing
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			if (result){
				try
				{	
					if (response.equals("0")){
					} else {
						String amtAfterDueDate, billAmount, billDate, billMonth, surcharge=null;
						JSONObject JSONResponse = new JSONObject(response);
						JSONArray jsonArray = JSONResponse.getJSONArray("BillDetails");
						flagMode = "";
						// Each element overwrites the same fields, so with several elements the
						// last one wins.
						for (int i = 0; i <jsonArray.length(); i++) {
							JSONObject JSONNameResponse = jsonArray.getJSONObject(i);
							accountId = JSONNameResponse.getString("AccountID").toString();
							billMonth = JSONNameResponse.getString("BillMonth").toString();
							billDate = JSONNameResponse.getString("BillDate").toString();
							billAmount = JSONNameResponse.getString("BillAmt").toString();
							surcharge = JSONNameResponse.getString("Surcharge").toString();
							totalAmount = JSONNameResponse.getString("TotalAmt").toString();
							dueDate = JSONNameResponse.getString("DueDate").toString();
							// The '-' to '/' replacement lets isDateAfter parse dueDate, and
							// currentDate below, with its dd/MM/yyyy pattern.
							dueDate = dueDate.replace("-", "/");
							consumerName = JSONNameResponse.getString("ConsumerName").toString();
							String consumerAddress = JSONNameResponse.getString("ConsumerAdd").toString();
							serviceId = JSONNameResponse.getString("ServiceID").toString();
							serviceName = JSONNameResponse.getString("ServiceName").toString();
							childServiceId = JSONNameResponse.getString("ChildServiceId").toString();
							childServiceName = JSONNameResponse.getString("ChildServiceName").toString();
							// A non-numeric PortalCharge throws NumberFormatException, which is
							// caught below after some fields have already been updated but before
							// any view changes.
							portalCharge = Double.parseDouble(JSONNameResponse.getString("PortalCharge").toString());
							amtAfterDueDate = JSONNameResponse.getString("AmtAfterDueDate").toString();
							splitAmount = JSONNameResponse.getString("SplitAmount").toString();
							flagMode = JSONNameResponse.getString("FlagMode").toString();
							billNote = JSONNameResponse.getString("Note").toString();
							payableAmount = JSONNameResponse.getString("PayableAmt").toString();
							currentDate = JSONNameResponse.getString("CurrentDate").toString();
							currentDate = currentDate.replace("-", "/");
							// Each fetch resets both boxes so that a previous selection does not
							// carry over to the new bill.
							splitCheckBox.setChecked(false);
							advanceCheckBox.setChecked(false);
						// Flag "N" offers both options and makes the split amount equal to the
						// payable. Flag "A" hides split and offers only advance. Any other flag
						// shows both. A full payment pays PayableAmt under every flag.
						if (flagMode.equals("N")){
							advanceCheckBox.setVisibility(View.VISIBLE);
							splitCheckBox.setVisibility(View.VISIBLE);
							splitAmount = payableAmount;
							normalPayable = payableAmount;
						} else {
							if (flagMode.equals("A")){
								advanceCheckBox.setVisibility(View.VISIBLE);
								splitCheckBox.setVisibility(View.GONE);
								normalPayable = payableAmount;
							} else {
								advanceCheckBox.setVisibility(View.VISIBLE);
								splitCheckBox.setVisibility(View.VISIBLE);
								normalPayable = "";
								normalPayable = payableAmount;
							}
						}
						// A payable below 1 shows the server's Note. Otherwise a late-payment
						// notice appears only when the current date is strictly after the due
						// date.
						if (Double.parseDouble(payableAmount) < 1){
							String note = JSONNameResponse.getString("Note").toString();
							noteText.setText(note);
							noteLayout.setVisibility(View.VISIBLE);
						} else {
							if (isDateAfter(currentDate, dueDate)){
								noteText.setText("NOTE - आपके बिल भुगतान की नियत तिथि समाप्त हो चुकी हे ! अतः आपकी बिल राशी विलम्भ शुक्ल के साथ मान्य होगी!");
								noteLayout.setVisibility(View.VISIBLE);
							} else {
								noteLayout.setVisibility(View.GONE);
							}
						}
						consumerNameView.setText("Consumer Name : "+consumerName);
						consumerAddressView.setText("Consumer Address : "+consumerAddress);
						accountIdView.setText(accountId);
						billMonthView.setText(billMonth);
						billDateView.setText(billDate);
						billAmountView.setText(billAmount);
						totalAmountView.setText(totalAmount);
						dueDateView.setText(dueDate);
						surchargeView.setText(surcharge);
						amountAfterDueView.setText(amtAfterDueDate);
						// Showing the layout
						billLayout.setVisibility(View.VISIBLE);
						payButton.setVisibility(View.VISIBLE);
						// Re-enables the pay button that a previous successful submission left
						// disabled.
						payButton.setEnabled(true);
						detailsLayout.setVisibility(View.VISIBLE);
						errorLayout.setVisibility(View.GONE);
						// billInfo supplies account, name and portal charge to AdvancePaymentTask,
						// so paying before any successful fetch has no bill to use.
						billInfo = new BillInfo(accountId, billMonth, billDate, 
								billAmount, totalAmount, dueDate, consumerName,
								consumerAddress, "", portalCharge);
						}
					}
				}
				catch (JSONException | NumberFormatException e){
					e.printStackTrace();
				}
			}
			else
			{
				// Failure texts are tested in order: "Paid" first, then "Error", then "Null", and
				// anything else is shown as-is in errorLayout.
				if (response.contains("Paid")){
					message = "IVRS ID has been already paid!";
					alertHelper.showAlert(MPEBJBPRMS.this, message, true);
				} else {
					if (response.contains("Error")){
						message = "We caught some problem, Please try again later";
						alertHelper.showAlert(MPEBJBPRMS.this, message, true);
					} else {
					if (response.contains("Null")){
						message = "No Record Found!!";
						alertHelper.showAlert(MPEBJBPRMS.this, message, true);
					} else {
						resultText.setText(response);
						detailsLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
}
