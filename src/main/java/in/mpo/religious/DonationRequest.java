/*
 * Collects a temple donation on a kiosk screen and hands the resulting bill to the payment review
 * screen. onCreate reads the "Service" extra, which picks the service URL and the title. If a
 * network is available it starts DonationTypeLoadTask, which fetches donation types over SOAP,
 * refills donationTypes and calls loadSpinners again to rebind the spinner. The submit button
 * requires a real donation type and a passing validateForm before DonationSubmitTask sends the
 * form, parses BillDetails and starts EDCReviewPayment. Both tasks share the progress dialog and
 * the response field, and onDestroy cancels any task still running.
 */
package in.mpo.religious;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

import model.PaymentDetails;

import common.AppPreferences;

import ui.Alert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.paytmEDC.EDCReviewPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationRequest extends Activity {

	Spinner donationTypeSpinner, stateSpinner;
	EditText amountField, donorNameField, fatherHusbandField, donorAddressField, mobileField, emailField, remarkField;
	Button linkButton, submitButton;
	TextView templeNameView, statusText;
	Context appContext = null;
	/**
	 * response is written by whichever task ran last and read in that task's onPostExecute, so its
	 * content depends on call order.
	 */
	String kioskUserId, emailId, mobileNo, channelId, response = null, errorMessage, service;
	Alert primaryAlert = null, secondaryAlert= null;
	private ProgressDialog progressDialog;
	private DonationSubmitTask submitTask;
	private DonationTypeLoadTask loadTask;
	String acceptedMessage = "Your request has been accepted, Kindly proceed to Pay Now for FINAL PAYMENT";
	AlertHelper messageDialog = new AlertHelper();
   List<DonationTypeItem> donationTypes = new ArrayList<>();
   String applicationNo, childServiceName, totalAmount, serviceName, serviceId, childServiceId, donationType, query;
   DatabaseManager databaseHelper = null;
   DataRepository masterDataHelper = null;
   static String databaseName = "Forest";
   private static String serviceUrl;
   PaymentDetails paymentDetails;
   
   private boolean validateForm() {
		boolean valid = true;
		// Every check runs so that each invalid field shows its own message
		//--- Checking Blank field------------------------
		if (!InputValidators.checkNotEmpty(amountField, "Donation Ammount can not be blank!")) 
				valid = false;
		//--- Checking Blank field-----------
		if (!InputValidators.checkNotEmpty(donorNameField, "Donor Name can not be blank"))
				valid = false;
		//--- Checking Mobile No---------------------------
		if (!InputValidators.checkPhone(mobileField, "Enter Valid Mobile No.")) 
				valid = false;
		//--- Checking Email address---------------------------
		if (!InputValidators.checkNotEmpty(emailField, "Email Address can not be blank")) 
				valid = false;
		// Runs after the blank check, so a blank email is reported by both checks.
		if (!InputValidators.checkEmail(emailField, true)) 
				valid = false;
		return valid;
	}
   
   InputFilter letterOrDigitFilter = new InputFilter() {
	    
	   // Returning "" drops the whole inserted chunk and returning null keeps it unchanged, so one
	   // bad character rejects the entire insert; pasting "98a-1" is dropped because of '-', while
	   // "98a1" is kept.
	   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	         
	        for (int index = start; index < end; index++) { 
	            if (!Character.isLetterOrDigit(source.charAt(index))) {
	                return ""; 
	            }
	        }
	        return null; 
	    } 
	}; 
	
   InputFilter letterOrDigitFilter2 = new InputFilter() {
	    
	   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	         
	        for (int index = start; index < end; index++) { 
	            if (!Character.isLetterOrDigit(source.charAt(index))) {
	                return ""; 
	            }
	        }
	        return null; 
	    } 
	}; 

    InputFilter addressFilter = new InputFilter() { 
       
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            
            // Only the inserted range start..end is tested, not the text already in the field.
            String typed = source.toString().substring(start, end);
            
            // For example, "Main St, 4-B" matches and is kept as typed, while "Flat#3" fails; from
            // a SpannableStringBuilder source it becomes "Flat3", and from any other source it is
            // dropped.
            if (!typed.matches("[A-Za-z0-9 .,-]+")) {
            	// Spannable input is kept without the special characters, anything else is rejected
            	if (source instanceof SpannableStringBuilder) {
                    return typed.replaceAll("[@#$%^&*']", "");
                }
            	return "";
            } else {
            	return null;
            }
        } 
	};

    InputFilter nameFilter = new InputFilter() { 
	    
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
            
        	// An empty source comes from deletions, and returning it as is lets deletions through.
        	if (source.equals(""))	{
        		 return source;
        	 }
        	
        	// The whole source is matched rather than the start..end range, so a chunk with any
        	// character other than a letter or space is dropped entirely.
        	if (source.toString().matches("[a-zA-Z ]+")){
	            return source;
	        }
        	
        	return "";
        } 
	};
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donation_request);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	//	Initialized components
		appContext = getApplicationContext();
		progressDialog = new ProgressDialog(this);
		databaseHelper = new DatabaseManager(this, databaseName);
		masterDataHelper = new DataRepository(this, databaseName);
		
		// The placeholder with code "0" is the first entry before the server list arrives; the
		// submit handler refuses code "0".
		donationTypes.add(new DonationTypeItem("0", "Select Donation Type"));
		
		// The "Service" extra selects both the SOAP endpoint through getServiceUrl and the title
		// set below.
		service = getIntent().getExtras().getString("Service");
		serviceUrl = InputValidators.getServiceUrl(service);
		
		submitButton = (Button) findViewById(R.id.btnSubmit);
		linkButton = (Button) findViewById(R.id.button2);
		
		donorAddressField = (EditText) findViewById(R.id.editaddress);
		donorNameField = (EditText) findViewById(R.id.passengername);
		amountField = (EditText) findViewById(R.id.editamount);
		fatherHusbandField = (EditText) findViewById(R.id.editreason);
		mobileField = (EditText) findViewById(R.id.editPassport);
		emailField = (EditText) findViewById(R.id.editemail);
		remarkField = (EditText) findViewById(R.id.editremark);
		templeNameView = (TextView) findViewById(R.id.txtTitle);
		statusText = (TextView) findViewById(R.id.txtStatus);
		
		donationTypeSpinner = (Spinner) findViewById(R.id.donationtypespin);	
		stateSpinner = (Spinner) findViewById(R.id.statespin);	
		
		//	Setting Filter on EditText fields
		donorAddressField.setFilters(new InputFilter[] { addressFilter });
		// This filter array is replaced by the setFilters call further down.
		mobileField.setFilters(new InputFilter[] { letterOrDigitFilter });	
		
		if (service.equals("Salkanpur")) {
			templeNameView.setText("Salaknpur Temple");
		} else if (service.equals("Maihar")) {
			templeNameView.setText("Maihar Temple");
		}
		//	Set Digit Length of Textbox, keeping the letter-or-digit filter
		mobileField.setFilters(new InputFilter[] { letterOrDigitFilter, new InputFilter.LengthFilter(10) });	
		//	Open the temple list on Button's action
		linkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ulink = new Intent(DonationRequest.this, LinkActivity.class);
				startActivity(ulink);
			}
		});
		//	Check Network availability
		if (NetworkUtils.isNetworkAvailable(DonationRequest.this))
			(loadTask = new DonationTypeLoadTask()).execute();
		else {
			errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
			messageDialog.showAlert(DonationRequest.this, "We don't have found any internet connection in your phone, Please enable internet connection and try again.", true);	
		}
	//	Loading data on Spinners
		loadSpinners();
	
		ImageButton btnBack = (ImageButton) findViewById(R.id.imageButton1);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent kioskMenu = new Intent(DonationRequest.this, MainActivity.class);
				startActivity(kioskMenu);
			}
		});
		
        submitButton.setOnClickListener(new View.OnClickListener() {
		
        	public void onClick(View v) {
				// --------------------------------------
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// --------------------------------------
				donationType = ((DonationTypeItem) donationTypeSpinner.getSelectedItem()).getCode();
				if(!donationType.equals("0")) {
					if (validateForm()) {
						if (NetworkUtils.isNetworkAvailable(DonationRequest.this))
							(submitTask = new DonationSubmitTask()).execute();
						else {
							errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
							messageDialog.showAlert(DonationRequest.this, "We don't have found any internet connection in your phone, Please enable internet connection and try again.", true);	
						}
					}
				} else {
					errorMessage = "Please Select Donation Type!";
					messageDialog.showAlert(DonationRequest.this, "Please Select Donation Type!", true);	
				}
			}
		});
       
		// kioskUserId is read only when building PaymentDetails after a submit, which can only
		// happen after onCreate has finished.
		AppPreferences appPref = AppPreferences.getInstance(appContext);
		channelId  = appPref.getString("ChannelID");
        kioskUserId = appPref.getString("KioskUserID");
        emailId = appPref.getString("EmailID"); 
        mobileNo = appPref.getString("MobileNO");
	} //	OnCreate End
	
	/**
	 * Builds a new adapter on each call, so rebinding after donationTypes changes shows the new
	 * list from its first entry.
	 */
	public void loadSpinners(){	    	   	
   	   	List list;
   	   	ArrayAdapter spinnerAdapter = new ArrayAdapter<>(DonationRequest.this, android.R.layout.simple_spinner_item, donationTypes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        donationTypeSpinner.setAdapter(spinnerAdapter);
	   	   	
	   	query = "Select StateID, Statename from State_mst";
	   	// The state items are later cast to DonationTypeItem by the submit task, so queryItems
	   	// must return items of that type.
	   	list = InputValidators.queryItems(query, "spnState", "Select State", appContext, databaseName);
	   	spinnerAdapter = new ArrayAdapter<>(DonationRequest.this, android.R.layout.simple_spinner_item, list);
	   	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   	stateSpinner.setAdapter(spinnerAdapter);	   	
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) stops onPostExecute from running for that task, so a finished request
		// cannot touch this destroyed screen.
		if (submitTask != null && submitTask.getStatus() != AsyncTask.Status.FINISHED) {
			submitTask.cancel(true);
		}
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}
	//	Fetches the Donation Types from the server asynchronously
	private class DonationTypeLoadTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Returning null is safe from unboxing only because a cancelled task gets onCancelled
			// rather than onPostExecute.
			if (isCancelled()) {
				return null;
			}
			boolean status = false;
			response = "null";
			try {
				response = SoapClient.callSoap("BindDonationList", serviceUrl, null, null);
				// "anyType{}" marks an empty SOAP reply; replacing it makes the TypeOfDonation
				// check below fail, so status stays false.
				if (response.contains("anyType{}"))
					response = "No response from server!!";
				// Succeeds only when the reply has the TypeOfDonation key and no "Null"; an
				// exception leaves status false with response "error".
				if (!response.contains("Null") && response.contains("TypeOfDonation"))
					status = true;
			} catch (Exception e) {
				e.printStackTrace();
				response = "error";
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On failure nothing is shown, and the spinner keeps only the placeholder.
			if (status) {
				try {
					if (!response.equals("0")) {
						//	Getting json array into variable
						JSONObject jSonobj = new JSONObject(response);
						JSONArray jsonArray = jSonobj.getJSONArray("TypeOfDonation");
						//	Load Spinner1
						donationTypes.removeAll(donationTypes);
						donationTypes.add(new DonationTypeItem("0", "Select Donation Type"));						
						for (int i=0; i < jsonArray.length(); i++) {
							JSONObject jItem = jsonArray.getJSONObject(i);
							// OptionValue becomes the code sent on submit, and OptionTextEng
							// becomes the label shown in the spinner.
							donationTypes.add(new DonationTypeItem(jItem.getString("OptionValue").toString(), jItem.getString("OptionTextEng").toString()));				
						}
						loadSpinners();
					}
				} catch (JSONException  e) {
						e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	} //-------------------------- End LoadTask ---------------------
	
	//	Submits the donation data to the server asynchronously
	private class DonationSubmitTask extends AsyncTask<String, Void, Boolean> {
			
		/**
		 * These field initializers run when the task is constructed in the click handler on the UI
		 * thread, so the form values are captured before the background work starts.
		 */
		String nameValue = donorNameField.getText().toString();
		String fatherValue = fatherHusbandField.getText().toString();
		String addressValue = donorAddressField.getText().toString();
		String mobileValue = mobileField.getText().toString().trim();
		String emailValue = emailField.getText().toString().trim();
		String amountValue = amountField.getText().toString().trim();
		String remarkValue = remarkField.getText().toString();
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean status = false;
			response = null;
			if (isCancelled()) {
				return null;
			}
			donationType = "";
			// Both spinner selections are read inside doInBackground rather than captured with the
			// text fields.
			donationType = ((DonationTypeItem) donationTypeSpinner.getSelectedItem()).getCode();
			
			String stateValue = ((DonationTypeItem) stateSpinner.getSelectedItem()).getCode();
			
			// Keys and values are paired by position, so an entry added to one array must go at
			// the same index in the other.
			String[] paramKeys = new String[] {"donationtype", "donor_name", "father_husband_name", "donor_address", "state", "donor_ContactNo", "email_address", "DonationAmount", "remark"};
	   	    String[] paramValues = new String[] {donationType, nameValue, fatherValue, addressValue, stateValue, mobileValue, emailValue, amountValue, remarkValue};
			try {
				response = SoapClient.callSoap("InsertDonation", serviceUrl, paramKeys, paramValues);
				if (response.contains("anyType{}"))
					response = "No response from server!!";
				// Success requires a BillDetails key with neither "&&" nor "Null" anywhere in the
				// reply.
				if (!response.contains("&&") && !response.contains("Null") && response.contains("BillDetails")) 
					status = true;
			} catch (Exception e) {
				e.printStackTrace();
				response = "Error";
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (status) {
				try {
					if (!response.equals("0")) {
						JSONObject jSonobj = new JSONObject(response);
						JSONArray jsonArray = jSonobj.getJSONArray("BillDetails");
						for (int i=0; i < jsonArray.length(); i++) {
							JSONObject jObj = jsonArray.getJSONObject(i);
							// Each iteration overwrites the same fields, so with several bill
							// entries the last one wins; an empty array leaves the previous values
							// in place.
							applicationNo = jObj.getString("applicationNo").toString();
							childServiceName = jObj.getString("ChildServiceName").toString();
							totalAmount = jObj.getString("TotalAmt").toString();
							serviceName = jObj.getString("ServiceName").toString();
							serviceId = jObj.getString("ServiceID").toString();
							childServiceId = jObj.getString("ChildServiceId").toString();
							// The server's MSG replaces acceptedMessage, and that text is passed
							// on to the payment screen.
							acceptedMessage = jObj.getString("MSG").toString();
						} // -- End of For Loop
						// The email and mobile come from the values captured when the task was
						// built, not from the fields as they are now.
						paymentDetails = new PaymentDetails(applicationNo, kioskUserId, totalAmount, serviceName, serviceId, childServiceName, childServiceId, emailValue, mobileValue, acceptedMessage, "", 0.00, "", "", "", "", "", "", "", "");
						Intent IssuePage = new Intent(DonationRequest.this, EDCReviewPayment.class);
						IssuePage.putExtra("PaymentDetails", paymentDetails);
						startActivity(IssuePage);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else { 
				// response holds "Error" only after the catch block; an empty reply or one without
				// BillDetails shows the inline status text instead.
				if (response.contains("Error")) {
					errorMessage = "We caught some problem, Please try again later";
					messageDialog.showAlert(DonationRequest.this, "We caught some problem, Please try again later", true);	
				} else { 
					statusText.setVisibility(View.VISIBLE);
					statusText.setText("We are unable to submit your request!");
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Non-cancellable so that the user cannot submit again while a request is in flight.
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	} //-------------------------- End SubmitTask ---------------------

}
