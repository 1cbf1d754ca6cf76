/*
 * Two-step PIN setup. The first press of the generate button checks the user name and password,
 * removes any stored login row for that user and, when a network is available, runs LoginTask to
 * call the KioskLogin SOAP method off the main thread. On a reply that carries KioskDetails,
 * onPostExecute reads ChannelID, OTP and KioskUserID, stores them with the credentials in
 * AppPreferences, locks the credential fields, reveals the PIN fields and switches loginMode to
 * "Pin". The second press validates the two PIN fields and inserts a login row holding the PIN; on
 * success a dialog's OK returns to LoginActivity. The fields userId, password, channelId and
 * loginMode carry state from the first press, through the task, to the second press.
 */
package in.mpo.mpokiosk;

import app.core.AlertHelper;
import app.core.BusyState;
import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

import common.AppPreferences;
import common.TabState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinGenerateActivity extends Activity {
	
	EditText usernameInput, passwordInput, pinInput, confirmPinInput;	
	Button generateButton;	
	Context appContext;
	String loginTable = "KioskLoginDetails";	
	String userId, password, pin, confirmPin;
	RelativeLayout pinLayout, buttonLayout;
	/**
	 * Filled in onPostExecute from the server reply and used afterwards by the PIN insert and the
	 * preferences.
	 */
	String kioskUserId, channelId, otp;	
	AlertHelper alertHelper =new AlertHelper();
	/**
	 * Resolved once when the class is loaded, and shared by every LoginTask.
	 */
	private static String serviceUrl = InputValidators.getServiceUrl("MPOKiosk");
	String responseText;
	String statusMessage;	
	/**
	 * This drives both the click handler and validateInputs. It starts as "Password" and only a
	 * successful LoginTask moves it to "Pin".
	 */
	String loginMode = "Password";
	
	static String kioskTable = "KioskDetails";
	DatabaseManager primaryStore = null;
	DataRepository secondaryStore = null;	
	private ProgressDialog progressDialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_generate);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		primaryStore = new DatabaseManager(this,kioskTable);
		secondaryStore = new DataRepository(this,kioskTable);
		appContext = this.getApplicationContext();
		
		progressDialog = new ProgressDialog(this);
		
		usernameInput =(EditText)findViewById(R.id.userNameText); 
		passwordInput =(EditText)findViewById(R.id.passwordText);
		pinInput =(EditText)findViewById(R.id.pinNoText);
		confirmPinInput =(EditText)findViewById(R.id.confirmPinNoText);
		pinLayout = (RelativeLayout)findViewById(R.id.pinNoLayout);
		buttonLayout = (RelativeLayout)findViewById(R.id.buttonLayout);
	
		View rootView = (View) findViewById(R.id.header);
		TextView headingTextView =(TextView)rootView.findViewById(R.id.logo_text);
		ImageView logoImageView =(ImageView)rootView.findViewById(R.id.imgShowcase);
		Button backButton =(Button)rootView.findViewById(R.id.btnBack);	
		
		headingTextView.setText("Generate Pin");
		logoImageView.setImageResource(R.drawable.pinface);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		generateButton =(Button) findViewById(R.id.btnGenerate);
		generateButton.setOnClickListener(new View.OnClickListener() { 
	
	        @Override
	        public void onClick(View arg0) { 
	        	
	        		// The credentials are read on every press. In Pin mode the fields are
	        		// disabled, so they still hold the values that passed the login step.
	        		userId = usernameInput.getText().toString().trim();
	        		password = passwordInput.getText().toString().trim();
	        			
	        		if(loginMode == "Password") {	        		
	        			
	        			if(validateInputs(loginMode)) {        				
				    		 	String[] whereArgs = new String[] { userId };
		        				loginTable = "KioskLoginDetails";
		                        // Rows for this user are removed before the server call, even when
		                        // there is no network, so each attempt starts without an old row
		                        // for the same user.
		                        secondaryStore.deleteRows("UserID=?", whereArgs, loginTable); 
		
		                        if(NetworkUtils.isNetworkAvailable(PinGenerateActivity.this)) {
		            				new LoginTask().execute();
		            			}
		            			else{
		            				
		            				statusMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
		            				alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);
		            			}
	        			}
	        				
	        		} else if(loginMode == "Pin") {
	        			
	        			if(validateInputs(loginMode)) {
	        				pin = pinInput.getText().toString().trim();
	        				confirmPin = confirmPinInput.getText().toString().trim();
	        				
	        					// Any row already holding the confirmed PIN is removed first, so
	        					// the new row replaces it rather than sitting beside it.
	        					String[] whereArgs2 = new String[] { confirmPin };	        					
	        					secondaryStore.deleteRows("Pin=?", whereArgs2, loginTable);
	        					String[] Colnames = new String[]{"UserID","Password","ChannelID","Pin","IsLoginPin","IsLoginPwd"};
	        					// The new row stores IsLoginPin as "0" and IsLoginPwd as "1", with
	        					// channelId taken from the login reply.
	        					String[] values = new String[]{userId,password,channelId,pin,"0","1"};
	        					long status = secondaryStore.insertRow(Colnames, values, loginTable);
	                            // A status above zero counts as success. On zero or less nothing
	                            // is shown, and the screen stays in Pin mode for another try.
	                            if(status > 0){
	                    			statusMessage = "Your Pin has been Successfully Generated!!";
	                                alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);
	                                
	                                // The same message appears twice, once through AlertHelper and
	                                // once in this dialog, and only this dialog's OK navigates.
	                                AlertDialog pinDialog = new AlertDialog.Builder(PinGenerateActivity.this).create();
	                                pinDialog.setMessage(statusMessage);
	                                pinDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                         Intent intentBackLogin = new Intent(PinGenerateActivity.this,LoginActivity.class);
	                                         // The PIN login tab is recorded in the static
	                                         // TabState before LoginActivity starts.
	                                         TabState.currentTab = "Login By Pin";
	                                         startActivity(intentBackLogin);
	                                }
	                                });
	                                pinDialog.show();
	                            }
	        			}
	        		}   		
	        }
		});
	}
	
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected Boolean doInBackground(String... arg0) {
				// A cancelled task returns at once; AsyncTask then calls onCancelled rather than
				// onPostExecute, so the null result is never unboxed there.
				if (isCancelled()) return null;				
				boolean status = false;
				// responseText is reset before every call, so the checks in onPostExecute never
				// see text left over from an earlier attempt.
				responseText = "null";				
				String ipAddress = BusyState.getIpAddress(true);				
				String methodName = "KioskLogin";
				String[] PROPERTY_NAME = { "userId","password","userIP" };
				String[] PROPERTY_VALUE = { userId,password,ipAddress };	
				try {				
					responseText = SoapClient.callSoap(methodName, serviceUrl, PROPERTY_NAME, PROPERTY_VALUE);
					// An empty SOAP result, "anyType{}", is turned into a readable message. That
					// message contains neither "Error" nor "Null", so onPostExecute shows it
					// through its final else branch.
					if (responseText.contains("anyType{}")) {
						responseText = "No response from server!!";	
					}
        	
					// Success needs a reply that names KioskDetails and contains no "Null";
					// anything else leaves status false.
					if (!responseText.contains("Null") && responseText.contains("KioskDetails")) {  				
						status = true;
        		
					} 	
				} catch (Exception e) {
					e.printStackTrace();
					// The check in onPostExecute is case-sensitive, so the lowercase "error" does
					// not match "Error". It falls through to the final branch and is shown as the
					// text "error".
					responseText = "error";
        	
				} 					
				return status;
			}
						
			@Override
			protected void onProgressUpdate(Void... values) {
			}
		
			@Override
			protected void onPostExecute(Boolean status) {
				// The dialog is closed before any branch runs, so it never stays up over an alert.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
					
				if (status) {
					try {
						JSONObject object = new JSONObject(responseText);                 				
						JSONArray responseArray = object.getJSONArray("KioskDetails");
						// Each entry overwrites the three values, so when the array holds several
						// entries the last one wins.
						for (int i = 0; i < responseArray.length(); i++) {
						JSONObject jsonObject = responseArray.getJSONObject(i);
						channelId = jsonObject.getString("ChannelID").toString(); 								                            	                              
						otp = jsonObject.getString("OTP").toString(); 							
						kioskUserId = jsonObject.getString("KioskUserID").toString();                        	                      
            			}        				
						
						// After this switch, the next press of the generate button takes the PIN
						// branch.
						loginMode = "Pin";
						usernameInput.setEnabled(false);
						passwordInput.setEnabled(false);
						pinLayout.setVisibility(View.VISIBLE);
						buttonLayout.setVisibility(View.VISIBLE);
						
							AppPreferences app_preferences = AppPreferences.getInstance(appContext);
							app_preferences.put("ChannelID", channelId); 
							app_preferences.put("OTP", otp);
							app_preferences.put("KioskUserID", kioskUserId);
							app_preferences.put("UserID", userId);
							app_preferences.put("Password", password);	
							app_preferences.put("IsLoginPin", "0");
							// LoginByPin "Y" and IsLoginPin "0" are saved together with the
							// credentials and the values returned by the server.
							app_preferences.put("LoginByPin", "Y");
					
					} catch (JSONException e) {
						e.printStackTrace();
						// If the reply can't be parsed as the expected JSON, the raw response text
						// is shown to the user.
						statusMessage = responseText;
						alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);
            		
					} 						
				} else if (responseText.contains("Error")) {  							
					statusMessage = "We caught some problem, Please try again later"; 							
					alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);
           	
				} else if (responseText.contains("Null")){           		
							
					statusMessage = "User Name and Password does not matched!";									
					alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);         	
        	
				} else {

					statusMessage = responseText;
					alertHelper.showAlert(PinGenerateActivity.this, statusMessage, true);
				} 	
			}
		
			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}
	}
	
	/**
	 * Every check runs even after an earlier one fails, and any failure leaves the result false.
	 * For example, PINs "1234" and "1243" pass both emptiness checks but fail the match check, so
	 * the result is false.
	 */
	private boolean validateInputs(String loginMode) {
		boolean validStatus = false;			
		if(loginMode == "Password") {	
			
			// Only this first check assigns the result; the checks after it can only lower it to
			// false.
			validStatus = InputValidators.checkNotEmpty(usernameInput, "UserName can not be blank");	
			if (!InputValidators.checkNotEmpty(passwordInput, "Password can not be blank")) {
					
				validStatus = false;			
			}				
		} else {
			validStatus = InputValidators.checkNotEmpty(pinInput, "PinNo can not be blank");	
			if (!InputValidators.checkNotEmpty(confirmPinInput, "Confirm PinNo can not be blank")) {
				
				validStatus = false;			
			} 
			if (!InputValidators.checkMatching(pinInput, confirmPinInput, "Password does not match")) {
				
				validStatus = false;				
			}   			
		}			
		return validStatus;
	}
}
