/*
 * Lets a kiosk user look up an LIC policy by number, see its premium details, and start paying
 * that premium. The search button runs PolicyDetailsTask, which calls the SOAP operation
 * GetPolicyDetails off the main thread and then fills the detail labels or the message panel from
 * the JSON reply. After the mobile and email checks pass, the pay button runs PaymentTask, which
 * calls ProcessTopayment and on success hands a PaymentDetails object to ReviewPayment. Both tasks
 * share the serverResponse field, which doInBackground writes and onPostExecute reads, and they
 * share one progressDialog. The activity also registers as a session listener, so onSessionExpired
 * changes what onUserInteraction does.
 */
package in.mpo.billpayments;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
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
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpopayment.ReviewPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LIC extends Activity implements SessionListener 
{
	/**
	 * policyNo is the search input; email and mobile are used only at the payment step and are
	 * cleared on every new search.
	 */
	EditText policyNo, email, mobile;
	Button search, pay;
	/**
	 * Labels in the details panel, each filled from one JSON field by
	 * PolicyDetailsTask.onPostExecute.
	 */
	TextView responseText, fullName, policyNumber, address, serviceBranch, instalmentPremium, transInvGUID, paymentMode, totalPremium, CDACharges, GSTRegistrationNumber, totalGST, lateFee, unpaidDate, firstUnpaidDate, totalAmount, totalPrem, instalmentNo;
	/**
	 * serverResponse holds the raw reply of the latest SOAP call from either task; pay_email and
	 * pay_mobile are captured in PaymentTask's background step so onPostExecute can put them in
	 * PaymentDetails; lastMessage keeps the text of the last alert shown.
	 */
	String serverResponse, pay_email, pay_mobile, userId, lastMessage;
	private ProgressDialog progressDialog;
	/**
	 * details and msg are shown alternately: a successful lookup shows details and hides msg, and
	 * a server-reported problem does the reverse.
	 */
	LinearLayout details, msg;
	PaymentDetails paymentDetails;
	Context appContext;	
	AlertHelper dialogHelper;
	ImageView logoImage;	
	DatabaseManager kioskHelper;
	/**
	 * Set false in onCreate and true by onSessionExpired; only onUserInteraction reads it.
	 */
	private Boolean timeoutEnabled;
	DataRepository dataRepository;
	/**
	 * DatabaseManager and DataRepository are both built with this name in onCreate.
	 */
	String prefsName;
	//Service name
	private static String serviceNamespace= InputValidators.getServiceUrl("LIC");
	
	/**
	 * Called through the SessionListener registration made in onCreate; it only sets the flag, so
	 * the logout waits for the user's next touch.
	 */
	@Override
	public void onSessionExpired() 
	{
		timeoutEnabled = true;
	}
	
    /**
     * The activity is registered as session listener and the timer is started before any button is
     * wired, so user input is always covered by the session logic.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lic);
        dialogHelper = new AlertHelper();
        kioskHelper = null;
        timeoutEnabled = false;
        dataRepository = null;
        prefsName = "KioskDetails";
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressDialog = new ProgressDialog(this);
        logoImage = (ImageView)findViewById(R.id.imgBill);
        kioskHelper = new DatabaseManager(this, prefsName);
        dataRepository = new DataRepository(this, prefsName);
        ((LogOutApp)getApplication()).registerSessionListener(LIC.this);
        ((LogOutApp)getApplication()).startSessionTimer();
        // PaymentTask uses this application context to read AppPreferences from its background
        // thread.
        appContext=getApplicationContext();
        
		//Header Logo and pay button
		View merchantHeader=(View)findViewById(R.id.headLogo);
		// The header is an included layout, so its children are looked up through merchantHeader
		// rather than directly on the activity.
		TextView topLabel = (TextView)merchantHeader.findViewById(R.id.lblMerchant);
		ImageView topImage=(ImageView)merchantHeader.findViewById(R.id.imgBill);
		topLabel.setText("LIC");
		topImage.setImageResource(R.drawable.lic_logo_180_by_100);
		
		// The header's payBill button goes to the bill-category screen; it does not pay this
		// policy.
		Button payBill=(Button)merchantHeader.findViewById(R.id.payBill);
		payBill.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
	        	Intent toBills = new Intent(LIC.this, BillPayments.class);
				startActivity(toBills);
			}
		});
		
		details = (LinearLayout)findViewById(R.id.detailsView);
		msg = (LinearLayout)findViewById(R.id.msgView);
		responseText = (TextView)findViewById(R.id.txtMsg);
		mobile = (EditText)findViewById(R.id.txtMobile);
	    email = (EditText)findViewById(R.id.txtEmail);
	    policyNo = (EditText)findViewById(R.id.txtPolicyNo);
	    // Limits policy numbers to 20 characters; validatePolicyNo itself only checks that the
	    // field is not empty.
	    policyNo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
	    search = (Button)findViewById(R.id.btnSearch);
	    pay = (Button)findViewById(R.id.btnProcess);
        
	    fullName = (TextView)findViewById(R.id.txtFullName);
        policyNumber = (TextView)findViewById(R.id.txtPolicyNumber);
        address = (TextView)findViewById(R.id.txtAddress);
        serviceBranch = (TextView)findViewById(R.id.txtServiceBranch);
        instalmentPremium = (TextView)findViewById(R.id.txtInstalmentPremium);
        transInvGUID = (TextView)findViewById(R.id.txtTransInvGUID);
        paymentMode = (TextView)findViewById(R.id.txtPaymentMode);
        totalPremium = (TextView)findViewById(R.id.txtTotalPremium);
        CDACharges = (TextView)findViewById(R.id.txtCDACharges);
        GSTRegistrationNumber = (TextView)findViewById(R.id.txtGSTRegistrationNumber);
        totalGST = (TextView)findViewById(R.id.txtTotalGST);
        lateFee = (TextView)findViewById(R.id.txtLateFee);
        unpaidDate = (TextView)findViewById(R.id.txtUnpaidDate);
        firstUnpaidDate = (TextView)findViewById(R.id.txtFirstUnpaidDate);
        totalAmount = (TextView)findViewById(R.id.txtTotalAmount);
        totalPrem = (TextView)findViewById(R.id.txtTotalPrem);
        instalmentNo = (TextView)findViewById(R.id.txtInstalmentNo);
	    
	    //Menu Icons
		View menuIcons=(View)findViewById(R.id.ll_bootommenu);
		
		ImageButton btnBalance=(ImageButton)menuIcons.findViewById(R.id.balanceEnquiry);
		ImageButton btnChangepin=(ImageButton)menuIcons.findViewById(R.id.changePin);
		ImageButton btnBack=(ImageButton)menuIcons.findViewById(R.id.btnBack);
		ImageButton btnLogout=(ImageButton)menuIcons.findViewById(R.id.Logout);
		ImageButton btnHistory=(ImageButton)menuIcons.findViewById(R.id.transactionHistory);
		
		btnBalance.setOnClickListener(new OnClickListener() {
		public void onClick(View arg0) {
			Intent checkBalance = new Intent(LIC.this, KioskBalance.class);
			startActivity(checkBalance);
			}
		});
		
		// Logout is not done here; it is handed to LoginActivity through the extras "Logout"="Y"
		// and "Flag"="GetLogout".
		btnLogout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent logOut=new Intent(LIC.this, LoginActivity.class);
				logOut.putExtra("Logout", "Y");
				logOut.putExtra("Flag", "GetLogout");
				startActivity(logOut);
				}
			});
		
		btnBack.setOnClickListener(new OnClickListener() {
		public void onClick(View arg0) {
			Intent back=new Intent(LIC.this, MainActivity.class);
			startActivity(back);
			}
		});
		
		btnHistory.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent iTransaction=new Intent(LIC.this, TransactionActivity.class);
				startActivity(iTransaction);
				}
			});

	    pay.setOnClickListener(new OnClickListener()
	    {
        	public void onClick(View v) 
        	{
        		// Disabled at once so a double tap cannot start two PaymentTasks; the failure
        		// paths (validation, call exception, FAIL reply, JSON error, unsuccessful reply)
        		// set it clickable again.
        		pay.setClickable(false);
        		
        		if(!validateMobileAndEmail())
        		{
        			pay.setClickable(true);
        			return;
        		}
        		
    			// The task reads the policy number from the field when it runs, so whatever the
    			// field holds when Pay is tapped is what gets sent.
    			new PaymentTask().execute();
        	}
        });
        
        search.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) 
        	{
        		//Hide Keyboard After Clicking Search Button
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
        		// Clearing the contact fields and hiding both panels keeps old details or messages
        		// off screen while a new search runs or if it fails validation.
        		email.setText("");
				mobile.setText("");
				
				details.setVisibility(View.GONE);
				msg.setVisibility(View.GONE);
				
        		if(!validatePolicyNo())
        			return;
        		
        		// The network is checked before the task starts; with no connection only an alert
        		// is shown and nothing is sent.
        		if(NetworkUtils.isNetworkAvailable(LIC.this))
	    		{
					// Start lengthy operation in a background thread
	        		new PolicyDetailsTask().execute();
	    		}
	    		else
	    		{
	    			lastMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
	    			dialogHelper.showAlert(LIC.this, lastMessage, true);
	    		}	
        	}
        });
    }
    
    /**
     * Returns true only when both checks pass. With a bad mobile and an empty email, both fields
     * show their errors and the result is false. With a bad mobile and a filled email, the result
     * is still false.
     */
    private boolean validateMobileAndEmail()
	{
    	// Both fields are validated so that each one reports its own error
    	boolean validMobile = InputValidators.checkPhone(mobile, "Please Enter Valid Mobile Number.");
    	
    	if(!InputValidators.checkNotEmpty(email, "Please Enter Valid Email ID."))
    		return false;
		
		return validMobile;
	}
	
	/**
	 * Only emptiness is tested here; the InputFilter set in onCreate enforces the length.
	 */
	private boolean validatePolicyNo()
	{
		if(!InputValidators.checkNotEmpty(policyNo, "Please Enter a valid Policy No."))
			return false;
		else
			return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Android calls this for every touch, key or trackball event delivered to this activity.
	 */
	@Override
	public void onUserInteraction()
	{
	 	super.onUserInteraction();
	 	
	 	// A touch resets the session timer only while no session alert has been dismissed. After
	 	// onSessionExpired, any touch logs out through dataRepository.
	 	if(timeoutEnabled)
	 		dataRepository.logout(LIC.this);
	 	else
	     	((LogOutApp)getApplication()).resetSessionTimer();
	}
	
	/**
	 * Sends the policy number and the kiosk user ID, stored in AppPreferences under "KioskUserID",
	 * to ProcessTopayment. On a successful reply it opens ReviewPayment with the first "Payment"
	 * entry; otherwise it shows the server's ResponseText or a generic alert.
	 */
	private class PaymentTask extends AsyncTask<String, Void, Boolean>
    {
        protected void onPreExecute() 
        {
        	progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... agrs) 
        {
        	// Don't do anything if the task was cancelled
            if(isCancelled()) 
            	return null;
            
            Boolean status = false;
            // Clears the reply left by the previous task before this call.
            serverResponse = "null";
    		pay_email = email.getText().toString().trim();
    		pay_mobile = mobile.getText().toString().trim();
    		String policyNumber = policyNo.getText().toString().trim();
    		
    		AppPreferences mPrefs = AppPreferences.getInstance(appContext);
    		userId = mPrefs.getString("KioskUserID");
    		
    		String[] paramKeys = new String[] {"PolicyNo", "UserID"};
    		String[] paramVals = new String[] {policyNumber, userId};
    		
    		try
    		{
    			serverResponse = SoapClient.callSoap( "ProcessTopayment",serviceNamespace, paramKeys, paramVals);
    			
    			// A reply containing "anyType{}" is replaced by a plain message; that message has
    			// none of the success markers, so status stays false.
    			if(serverResponse.contains("anyType{}"))
    				serverResponse = "No response from server!!";
    			
    			// Success is decided by substring tests on the raw text before any parsing: a
    			// reply holding "Payment" and "SUCCESS" but also "Null" anywhere counts as
    			// failure.
    			if(!serverResponse.contains("Null") && serverResponse.contains("Payment") && serverResponse.contains("SUCCESS"))
    				status= true;
    		}   
            catch (Exception e)
    		{
    			e.printStackTrace();
    			// The literal "Error" is what onPostExecute tests for to choose the generic alert
    			// over the server's text.
    			serverResponse = "Error";
    			pay.setClickable(true);
    		}
    		
            return status;
        }
        
        @Override
        protected void onProgressUpdate(Void... values)
        {
            
        }

        @Override
        protected void onPostExecute(Boolean status) 
        {
        	// Close progress dialog
            if (progressDialog.isShowing()) 
            	progressDialog.dismiss();
            
            // desc becomes null in the failure branch when the reply is not JSON with a "Payment"
            // array, for example "No response from server!!".
            String desc="";
        	
            if(status)
    		{
    			try
    			{
    				// status true already means the reply holds "SUCCESS", so this branch runs
    				// only when "FAIL" also appears somewhere; then only the button is re-enabled.
    				if (serverResponse.contains("FAIL"))
    				{
    					pay.setClickable(true);
    				}
    				else if(serverResponse.contains("SUCCESS"))
    				{	
    					// Only element 0 of "Payment" is used; a missing key throws JSONException,
    					// which re-enables pay below.
    					JSONObject jsonData = new JSONObject(serverResponse);
    		            JSONArray jsonMainNode = jsonData.getJSONArray("Payment");
    		            JSONObject jsonRow = jsonMainNode.getJSONObject(0);
    		            String TotalAmount = jsonRow.getString("TotalAmount").toString();
    		            String TransRefGUID = jsonRow.getString("TransRefGUID").toString();
    		            String FullName = jsonRow.getString("FullName").toString();
    		            String SeviceID = jsonRow.getString("SeviceID").toString();
    		            String ChildSeviceID = jsonRow.getString("ChildSeviceID").toString();
    		            
    		            // The email and mobile passed here are the values captured in
    		            // doInBackground, not read again from the fields.
    		            paymentDetails=new PaymentDetails(TransRefGUID, FullName, TotalAmount, "LIC", SeviceID, "LIC Policy Premium", ChildSeviceID, pay_email,
    		            		pay_mobile, "Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT", "", 0.0, "");
    					Intent toPay=new Intent(LIC.this, ReviewPayment.class);				
    					// Passing PaymentDetails through putExtra requires it to be Serializable
    					// or Parcelable.
    					toPay.putExtra("PaymentDetails", paymentDetails);
    					startActivity(toPay);
    				}
    			} 
    			catch (JSONException e) 
    			{
    				pay.setClickable(true);
    				e.printStackTrace();
    			}
    		}
    		else
    		{
    			try 
    	        {
    				// Failure replies are expected to carry their reason in ResponseText of the
    				// first "Payment" element.
    				JSONObject jsonData = new JSONObject(serverResponse);
    	            JSONArray jsonMainNode = jsonData.getJSONArray("Payment");
    	            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
    	            desc = jsonChildNode.getString("ResponseText").toString();
    					
    			} 
    	        catch (JSONException e) 
    			{
    	            e.printStackTrace();
    	            desc = null;
    			}	
    			
    			// "Error" anywhere in the reply, including the marker set in doInBackground, gives
    			// the generic alert; any other failure shows desc in the message panel.
    			if(serverResponse.contains("Error"))
    			{
    				lastMessage = "We caught some problem, Please try again later!";
    				dialogHelper.showAlert(LIC.this, lastMessage, true);
    			}
    			else
    			{
	                responseText.setText(desc);
	                details.setVisibility(View.GONE);
					msg.setVisibility(View.VISIBLE);
    			}
    			
    			pay.setClickable(true);
    		}
        }
    }
	
	/**
	 * Sends only the policy number to GetPolicyDetails. A reply counts as success when it holds
	 * "Getdetail" and "SUCCESS" and not "Null". The fields of each "Getdetail" entry are then
	 * copied into the labels; otherwise a marker-specific alert or the server's ResponseText is
	 * shown.
	 */
	private class PolicyDetailsTask extends AsyncTask<String, Void, Boolean>
    {
        protected void onPreExecute() 
        {
        	progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... agrs) 
        {
        	// Don't do anything if the task was cancelled
            if(isCancelled()) 
            	return null;
            
            Boolean status = false;
            // Clears the reply left by the previous task before this call.
            serverResponse = "null";
    		String policyNumber = policyNo.getText().toString().trim();
    		String[] paramKeys = new String[] {"PolicyNo"};
    		String[] paramVals = new String[] {policyNumber};
    		
    		try
    		{
    			serverResponse = SoapClient.callSoap("GetPolicyDetails",serviceNamespace, paramKeys, paramVals);
    			
    			// As in PaymentTask, an "anyType{}" reply becomes plain text that cannot pass the
    			// success test.
    			if(serverResponse.contains("anyType{}"))
    				serverResponse = "No response from server!!";
    			
    			// The "Null" exclusion sends a reply that names no record to the failure branch,
    			// where the "Null" check shows "No Record Found!!".
    			if(!serverResponse.contains("Null") && serverResponse.contains("Getdetail") && serverResponse.contains("SUCCESS"))
    				status= true;
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			serverResponse = "Error";
    		}
    		
            return status;
        }
        
        @Override
        protected void onProgressUpdate(Void... values)
        {
            
        }

        @Override
        protected void onPostExecute(Boolean status) 
        {
        	// Close progress dialog
            if (progressDialog.isShowing()) 
            	progressDialog.dismiss();
            
            String desc="";
        	
            if(status)
    		{
    			try
    			{
    				// Reached only when the reply holds both "SUCCESS" and "FAIL"; nothing is
    				// shown, and both panels stay hidden from the search click.
    				if (serverResponse.contains("FAIL"))
    				{
    					;
    				}
    				else if(serverResponse.contains("SUCCESS"))
    				{
    					JSONObject jsonData = new JSONObject(serverResponse);
    	                JSONArray jsonMainNode = jsonData.getJSONArray("Getdetail");
    	                
    	                /* Process each JSON Node */
    	                int lengthJsonArr = jsonMainNode.length(); 
    					
    	                // Each entry writes to the same labels, so with several entries the last
    	                // one stays on screen; an empty array leaves both panels hidden.
    	                for(int i=0; i < lengthJsonArr; i++) 
    	                {
    	                    /* Get Node for each Array i */
    	                    JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
    	                    String FullName = jsonChildNode.getString("FullName").toString();
    	                    String PolicyNo = jsonChildNode.getString("PolicyNo").toString();
    	                    String Address = jsonChildNode.getString("Address").toString();
    	                    String ServiceBranch = jsonChildNode.getString("ServiceBranch").toString();
    	                    String InstalmentPremium = jsonChildNode.getString("InstalmentPremium").toString();
    	                    String TransInvGUID = jsonChildNode.getString("TransInvGUID").toString();
    	                    String PaymentMode = jsonChildNode.getString("PaymentMode").toString();
    	                    String TotalPremium = jsonChildNode.getString("TotalPremium").toString();
    	                    String CDACharges = jsonChildNode.getString("CDACharges").toString();
    	                    String GSTRegistrationNumber = jsonChildNode.getString("GSTRegistrationNumber").toString();
    	                    String TotalGST = jsonChildNode.getString("TotalGST").toString();
    	                    String LateFee = jsonChildNode.getString("LateFee").toString();
    	                    String FrUnpaidPremiumDate = jsonChildNode.getString("FrUnpaidPremiumDate").toString();
    	                    String ToUnpaidPremiumDate = jsonChildNode.getString("ToUnpaidPremiumDate").toString();
    	                    String FirstUnpaidPremiumDate = jsonChildNode.getString("FirstUnpaidPremiumDate").toString();
    	                    String TotalAmount = jsonChildNode.getString("TotalAmount").toString();
    	                    // TotalPremium is read a second time here, so totalPremium and
    	                    // totalPrem show the same value.
    	                    String TotalPremium1 = jsonChildNode.getString("TotalPremium").toString();
    	                    String InstalmentNo = jsonChildNode.getString("InstalmentNo").toString();
    	                    
    	                    fullName.setText(FullName);
    	                    policyNumber.setText(PolicyNo);
    	                    address.setText(Address);
    	                    serviceBranch.setText(ServiceBranch);
    	                    instalmentPremium.setText(InstalmentPremium);
    	                    transInvGUID.setText(TransInvGUID);
    	                    paymentMode.setText(PaymentMode);
    	                    totalPremium.setText(TotalPremium);
    	                    // The LIC.this qualifier is needed because the local Strings
    	                    // CDACharges and GSTRegistrationNumber shadow the fields of the same
    	                    // names.
    	                    LIC.this.CDACharges.setText(CDACharges);
    	                    LIC.this.GSTRegistrationNumber.setText(GSTRegistrationNumber);
    	                    totalGST.setText(TotalGST);
    	                    lateFee.setText(LateFee);
    	                    // Shows the range as the from-date, a space, "To", then the to-date.
    	                    unpaidDate.setText(FrUnpaidPremiumDate+ " " +"To"+ ToUnpaidPremiumDate);
    	                    firstUnpaidDate.setText(FirstUnpaidPremiumDate);
    	                    totalAmount.setText(TotalAmount);
    	                    totalPrem.setText(TotalPremium1);
    	                    instalmentNo.setText(InstalmentNo);
    	                    
    	                    details.setVisibility(View.VISIBLE);
    	    				msg.setVisibility(View.GONE);
    	                }
    				}
    			} 
    			catch (JSONException e) 
    			{
    				// A success reply that lacks any of the read keys lands here and gives the
    				// generic alert instead of a partly filled panel.
    				e.printStackTrace();
    				lastMessage = "We are unable to process your request, Please try agian. Sorry for inconvenience.";
    				dialogHelper.showAlert(LIC.this, lastMessage, true);
    			}
    		}
    		else
    		{
    			try 
    	        {
    				JSONObject jsonData = new JSONObject(serverResponse);
    	            JSONArray jsonMainNode = jsonData.getJSONArray("Getdetail");
    	            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
    	            desc = jsonChildNode.getString("ResponseText").toString();
    					
    			} 
    	        catch (JSONException e) 
    			{
    	            e.printStackTrace();
    	            desc = null;
    			}	
    			
    			// Order matters: "Paid" is tested before "Error" and "Null", so a reply with
    			// several markers gets the already-paid alert. Only a reply with none of them
    			// shows the server's ResponseText.
    			if(serverResponse.contains("Paid"))
    			{
    				lastMessage = "LIC Policy Premium has been already paid!";
    				dialogHelper.showAlert(LIC.this, lastMessage, true);
    			}
    			else if(serverResponse.contains("Error"))
    			{
    				lastMessage = "We are unable to process your request, Please try agian. Sorry for inconvenience.";
    				dialogHelper.showAlert(LIC.this, lastMessage, true);
    			}
    			else if(serverResponse.contains("Null"))
    			{
    				lastMessage = "No Record Found!!";
    				dialogHelper.showAlert(LIC.this, lastMessage, true);
    			}
    			else
    			{
	                // desc may be null here if the reply had no parsable "Getdetail" entry.
	                responseText.setText(desc);
	                details.setVisibility(View.GONE);
					msg.setVisibility(View.VISIBLE);
    			}
    		}
        }
    }
}
