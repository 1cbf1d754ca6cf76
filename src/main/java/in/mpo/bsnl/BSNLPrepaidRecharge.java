/*
 * Runs a prepaid mobile recharge screen. The user picks a recharge type with the radio buttons,
 * which loads plan amounts from a SOAP service into a spinner. The user then enters a mobile
 * number and proceeds, which registers the request and opens a payment review screen. Both network
 * calls run as AsyncTasks that share the activity's serverResponse, rechargeType and
 * selectedPlanAmount fields, the plans list and one progress dialog. Proceed only sends a request
 * once a type was chosen and its denominations loaded, because only DenominationTask adds entries
 * other than the placeholder. Header and footer buttons just start other activities.
 */
package in.mpo.bsnl;

import app.core.AlertHelper;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

import common.AppPreferences;

import model.PaymentDetails;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpopayment.ReviewPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSNLPrepaidRecharge extends Activity{

	/**
	 * amountField's text is read only when PaymentDetails is built after a successful recharge
	 * request.
	 */
	EditText mobileNumberField, amountField;
	/**
	 * rechargeTypeCode is sent unchanged as RechargeType. rechargeType holds "1" or "5" from the
	 * radio group. serverResponse is written by whichever task ran last and read in its
	 * onPostExecute. selectedPlanAmount is the chosen spinner item's code.
	 */
	String rechargeTypeCode = "RP", rechargeType,
			serverResponse, mobileNo,
			selectedPlanAmount,
			statusMessage;
	ImageView logoView;
	TextView titleView;
	/**
	 * Resolved once per instance and used as the endpoint for both SOAP calls.
	 */
	String kioskUserId, channelId, serviceUrl = InputValidators.getServiceUrl("BSNL");
	Context context;
	/**
	 * Shown in each task's onPreExecute and dismissed at the start of its onPostExecute.
	 */
	private ProgressDialog progressDialog;
	Button proceedButton;
	Spinner planSpinner;
	/**
	 * Backs the spinner adapter and always begins with the placeholder item whose code is "0".
	 * Every refill clears it and re-adds that item first.
	 */
	List<DonationTypeItem> plans = new ArrayList<>();
	PaymentDetails paymentDetails;
	AlertHelper alertHelper = new AlertHelper();
	RadioGroup rechargeTypeGroup;

	
	/**
	 * Delegates the blank check to InputValidators.checkNotEmpty with the message for an empty
	 * field. Proceed stops when this returns false.
	 */
	private boolean validateMobileNumber()
    {
        return InputValidators.checkNotEmpty(mobileNumberField, "Mobile Number can not be blank!");
    }
	
	/**
	 * Builds a new adapter over plans on each call, so it must be called again after the list
	 * changes. Items are labelled by their toString.
	 */
	public void populatePlanSpinner() {
        // Creating adapter for spinner
        ArrayAdapter<DonationTypeItem> selectAccountDataAdapter = new ArrayAdapter<DonationTypeItem>(this, android.R.layout.simple_spinner_item, plans);
        // Drop down layout style - list view with radio button
        selectAccountDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        planSpinner.setAdapter(selectAccountDataAdapter);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Locks the screen to portrait so it keeps its layout on rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bsnl_prepaid_mobile_recharge);
		// Created here, before any task can call show or dismiss on it.
		progressDialog = new ProgressDialog(BSNLPrepaidRecharge.this);
		logoView = (ImageView)findViewById(R.id.actionLogo);
		titleView = (TextView)findViewById(R.id.actionTitle);
		
		context = getApplicationContext();
		AppPreferences appPref = AppPreferences.getInstance(context);
		// channelId is sent as ChannelId in the recharge request.
		channelId = appPref.getString("ChannelID");
		kioskUserId = appPref.getString("KioskUserID");
		
		proceedButton = (Button)findViewById(R.id.submitBtn);
		mobileNumberField = (EditText)findViewById(R.id.mobileno_field);
		amountField = (EditText)findViewById(R.id.hidden_amount);
		planSpinner = (Spinner) findViewById(R.id.aircel_plan_spinner);
		// Seeds the placeholder so the spinner has a selectable item before plans load, and
		// getSelectedItem on proceed has something to return.
		plans.removeAll(plans);
		plans.add(new DonationTypeItem("0", "Browse Plans"));
		
		rechargeTypeGroup = (RadioGroup) findViewById(R.id.rechargeType);
		
		View header = findViewById(R.id.header);
		TextView headerTitle = (TextView) header.findViewById(R.id.actionTitle);
		ImageView headerImage = (ImageView) header.findViewById(R.id.actionLogo);
		headerTitle.setText("Prepaid Mobile Recharge");
		headerImage.setImageResource(R.drawable.icon_mobile);
		// back button of the header
		((Button) header.findViewById(R.id.actionBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent servicesIntent = new Intent(BSNLPrepaidRecharge.this, BillPayments.class);
				startActivity(servicesIntent);
			}
		});
		
		View footer = findViewById(R.id.footer);
		ImageButton balanceButton = (ImageButton) footer.findViewById(R.id.bottom_bar_ib_balance);
		ImageButton servicesButton = (ImageButton) footer.findViewById(R.id.bottom_bar_ib_services);
		ImageButton homeButton = (ImageButton) footer.findViewById(R.id.bottom_bar_ib_home);
		ImageButton logoutButton = (ImageButton) footer.findViewById(R.id.bottom_bar_ib_logout);
		ImageButton reportButton = (ImageButton) footer.findViewById(R.id.bottom_bar_ib_reports);
		
		balanceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BSNLPrepaidRecharge.this, KioskBalance.class);
				startActivity(intent);
			}
		});
		
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// LoginActivity receives these two extras with the logout request.
				Intent in = new Intent(BSNLPrepaidRecharge.this, LoginActivity.class);
				in.putExtra("Logout", "Y");
				in.putExtra("Flag", "GetLogout");
				startActivity(in);
			}
		});		
		
		homeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(BSNLPrepaidRecharge.this, MainActivity.class);
				startActivity(in);
			}
		});
		
		reportButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(BSNLPrepaidRecharge.this, TransactionActivity.class);
				startActivity(in);
			}
		});
		
		rechargeTypeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Cleared first, so a radio id the switch does not handle, or a missing network,
				// leaves it null and starts no fetch.
				rechargeType = null;
				
				if(NetworkUtils.isNetworkAvailable(BSNLPrepaidRecharge.this)) {
					switch (checkedId) {
					// Example: firstradio sets "1" and thirdradio sets "5", and each one starts a
					// denomination fetch for that type. Any other id leaves plans as they were.
					case R.id.firstradio:
						rechargeType = "1";
						new DenominationTask().execute();
						break;
						
					case R.id.thirdradio:
						rechargeType = "5";
						new DenominationTask().execute();
						break;

					default:
						break;
					}
				} else {
					statusMessage = "We don't have found any internet connection in your device, "
							+ "please enable internet connection and try again";
					alertHelper.showAlert(
							BSNLPrepaidRecharge.this, 
							statusMessage, 
							true);
				}
			}
		});
		
		// Binds the list, which at this point holds only the placeholder.
		populatePlanSpinner();
		
		proceedButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before validating. The checks then run in this order: blank
				// number, network, plan choice.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Selecting the placeholder gives "0", which the check below treats as no plan
				// chosen.
				selectedPlanAmount = ((DonationTypeItem)planSpinner.getSelectedItem()).getCode();
				if(validateMobileNumber()) {
					if(NetworkUtils.isNetworkAvailable(BSNLPrepaidRecharge.this))
					{
						if (!selectedPlanAmount.equals("0"))
							new RechargeTask().execute();
						else {	
							statusMessage = "Please Select Plan!";
							alertHelper.showAlert(
									BSNLPrepaidRecharge.this, 
									statusMessage, 
									true);
						} 
					} else
					{
						statusMessage = "We don't have found any internet connection in your phone, " +
								"Please enable internet connection and try again.";
						alertHelper.showAlert(
								BSNLPrepaidRecharge.this, 
								statusMessage, 
								true);
					}
				}
			}
		});
	}
	
	/**
	 * Registers the recharge request. On a response that passes the checks, it reads the RequestId
	 * and opens ReviewPayment.
	 */
	private class RechargeTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			// A cancelled task returns null instead of a status.
			if(isCancelled())
				return null;
			
			Boolean status = false;
			serverResponse = "null";
			mobileNo = mobileNumberField.getText().toString().trim();
			// Names and values are paired by index, so both arrays must keep the same order.
			String[] fieldsName = {"RechargeType", "TransType", "MobileNo", "Amount", "ChannelId"};
			String[] fieldValues = {rechargeTypeCode, rechargeType,
									mobileNo, selectedPlanAmount, channelId};
			
			try
			{
				serverResponse = SoapClient.callSoap(
	        			"InsertRequestIDDtls", serviceUrl, fieldsName, fieldValues);
				
				// This marker is replaced with a message that lacks "BSNL", so status stays false
				// and the user sees "No Details Found".
				if(serverResponse.contains("anyType{}"))
					serverResponse = "No response from server!!";
				// Success needs "BSNL" and no "Null" in the text; both checks are case-sensitive.
				// Example: {"BSNL":[{"RequestId":"7"}]} passes.
				if(!serverResponse.contains("Null") &&
						serverResponse.contains("BSNL"))
					status = true;
				
			} catch(Exception e)
			{
				// On any failure status stays false and the response becomes "Error".
				e.printStackTrace();
				serverResponse = "Error";
			}
			
			return status;
		}			
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result)
			{
				try {
					if(!serverResponse.equals("0"))
					{	
						// A missing or non-array "BSNL" key throws a JSONException, which is
						// caught below with no alert shown.
						JSONObject operatorJsonObject = new JSONObject(serverResponse);
						JSONArray jsonArray = operatorJsonObject.getJSONArray("BSNL");
					
						// The list is rebuilt with the placeholder first, keeping the "0" check on
						// proceed valid, and bound again so the spinner shows and selects from it.
						plans.removeAll(plans);
						plans.add(new DonationTypeItem("0", "Browse Plans"));
						populatePlanSpinner();
						
						String amount = amountField.getText().toString().trim(), 
								requestId = "";							
						
						// Each element overwrites requestId, so the last element's RequestId is
						// used. An empty array leaves it as "".
						for(int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							requestId = jsonObject.getString("RequestId").toString();
						}
						
						// requestId fills the first two arguments. The spinner amount and the
						// amountField text are passed as separate values.
						paymentDetails = new PaymentDetails(
								requestId,
								requestId,
								selectedPlanAmount,
								"BSNL",
								"1992", 
								"Bill Payment",
								"BSNL1",
								amount, 
								mobileNo,
								"Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT",
								"", 
								0.0, 
								"");
						
						// ReviewPayment gets the details as an extra, and this activity is not
						// finished.
						Intent revInt = new Intent(BSNLPrepaidRecharge.this, 
								ReviewPayment.class);
						revInt.putExtra("PaymentDetails", paymentDetails);
						startActivity(revInt);
					}
				} catch(JSONException jsonEx) {
					jsonEx.printStackTrace();
				}
			} 
			else if(serverResponse.contains("Error")) 
			{
				statusMessage = "We caught some problem, Please try again later";
				alertHelper.showAlert(
						BSNLPrepaidRecharge.this, 
						statusMessage, 
						true);
			}
			else 
			{
				statusMessage = "No Details Found";
				alertHelper.showAlert(
						BSNLPrepaidRecharge.this, 
						statusMessage, 
						true);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}		
	}
	
	/**
	 * Fetches the plan amounts for the current rechargeType and fills the spinner with them after
	 * the placeholder.
	 */
	private class DenominationTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			if(isCancelled())
				return null;
			
			Boolean status = false;
			serverResponse = "null";
			// The field name is sent exactly as spelled here, with rechargeType as its only value.
			String[] fieldsName = {"RechrgeType"};
			String[] fieldValues = {rechargeType};
			
			try
			{
				serverResponse = SoapClient.callSoap(
	        			"GetRechargeDenominationDtls", serviceUrl, fieldsName, fieldValues);
				
				// Uses the same response checks as RechargeTask, so success again needs "BSNL" and
				// no "Null".
				if(serverResponse.contains("anyType{}"))
					serverResponse = "No response from server!!";
				if(!serverResponse.contains("Null") &&
						serverResponse.contains("BSNL"))
					status = true;
				
			} catch(Exception e)
			{
				e.printStackTrace();
				serverResponse = "Error";
			}
			
			return status;
		}			
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result)
			{
				try {
					if(!serverResponse.equals("0"))
					{	
						JSONObject operatorJsonObject = new JSONObject(serverResponse);
						JSONArray jsonArray = operatorJsonObject.getJSONArray("BSNL");
					
						// Clearing and re-adding the placeholder drops the previous type's plans
						// before the new ones are added.
						plans.removeAll(plans);
						plans.add(new DonationTypeItem("0", "Browse Plans"));
						
						// Each element's Amount is both the code and the label. Example:
						// {"Amount":"110"} adds an item showing 110, and proceed sends "110" as
						// Amount.
						for(int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							plans.add(new DonationTypeItem(jsonObject.getString("Amount").toString(), 
									jsonObject.getString("Amount").toString()));
						}
						// Rebinds the spinner so it shows the refilled list.
						populatePlanSpinner();
					}
				} catch(JSONException jsonEx) {
					jsonEx.printStackTrace();
				}
			} 
			else if(serverResponse.contains("Error")) 
			{
				statusMessage = "We caught some problem, Please try again later";
				alertHelper.showAlert(
						BSNLPrepaidRecharge.this, 
						statusMessage, 
						true);
			}
			else 
			{
				statusMessage = "No Details Found";
				alertHelper.showAlert(
						BSNLPrepaidRecharge.this, 
						statusMessage, 
						true);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			// The user cannot dismiss the dialog while plans load. Because the dialog object is
			// shared, this setting also stays in place for later RechargeTask runs.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}		
	}
}
