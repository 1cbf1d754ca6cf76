/*
 * An Android screen that looks up an electricity bill by IVRS ID, shows it, and hands a payment on
 * to ReviewPayment. onCreate picks the title and logo from the "MPEB" intent extra and wires the
 * views. The spinner's code (RMS or RAPDRP) chooses the SOAP endpoint and which fetch task the
 * fetch button starts. Each fetch task stores the reply in shared fields (accountId, totalAmount,
 * dataString, billInfo, the service ids) and switches panels. The pay buttons read those fields,
 * so a fetch must finish before paying. For RMS the screen goes straight to ReviewPayment; for
 * RAPDRP SubmitPaymentTask first posts the amount and gets the service ids from the reply.
 */
package in.mpo.billpayments;

import model.BillInfo;

import app.core.AlertHelper;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SoapClient;

import model.PaymentDetails;

import ui.Alert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPEB extends Activity {

	/**
	 * Opaque value from the RAPDRP fetch reply, sent back unchanged by SubmitPaymentTask to the
	 * insert call.
	 */
	String dataString;
	/**
	 * serviceType holds the selected spinner code ("0", "RMS" or "RAPDRP") and is re-read on each
	 * selection and fetch. The service and child-service ids and uId come from the server, not
	 * from this screen.
	 */
	String emptyValue = "", serviceId, serviceName, childServiceId, childServiceName,serviceType, uId;
	/**
	 * dueDate and currentDate come from the RAPDRP reply and are compared by isDateNotBefore.
	 * paymentAmount is set just before SubmitPaymentTask runs. lastMessage keeps the text of the
	 * last alert shown.
	 */
	String accountId,  dueDate, consumerName, billAmount, paymentAmount, message, serviceUrl, lastMessage,currentDate;
	TextView nameText, addressText, accountText, monthText, surchargeText, billDateText, billAmountText, totalAmountText,
			dueDateText, errorText, titleText;
	LinearLayout billDetailsLayout, errorLayout, pendingLayout, advanceLayout;
	Button fetchButton, payButton, advancePayButton, billPaymentsButton;
	ImageButton infoButton;
	EditText ivrsIdEditText, advanceAmountEditText, mobileEditText, emailEditText;
	Context context = null;
	BillInfo billInfo;
	private ProgressDialog progressDialog;
	PaymentDetails paymentRequest;
	/**
	 * Holds only the fetch tasks, so onDestroy can cancel a lookup still running. Payment tasks
	 * are started as locals and are not stored here.
	 */
	private AsyncTask<String, Void, Boolean> currentTask;
	/**
	 * Shared by all three tasks. Each doInBackground overwrites it, and the matching onPostExecute
	 * reads it again to parse or to pick a message.
	 */
	String serverResponse = "Null";
	Spinner serviceSpinner;
	double portalCharge;
	RelativeLayout payButtonLayout;
	ImageView logoImage;
	/**
	 * Payable total from the last fetch. Both pay buttons start from this value.
	 */
	String totalAmount = "";
	Alert alert = null;
	Alert secondAlert = null;
	CheckBox advanceCheckBox;
	DonationTypeItem spinnerService = null;
	TableRow advanceRow;
	AlertHelper messageHelper = new AlertHelper();
	
	/**
	 * Parses both strings as dd/MM/yyyy and returns true when sourceDate is the same day as
	 * targetDate or later. It returns false when sourceDate is earlier or when either string fails
	 * to parse. The caller passes (currentDate, dueDate), so true means the due date has not yet
	 * passed.
	 */
	public static boolean isDateNotBefore(String targetDate, String sourceDate) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	    try {
	        // Each date is parsed again for each comparison. equals on two Date objects also
	        // counts the time fields, which this pattern leaves at midnight.
	        if(dateFormat.parse(sourceDate).after(dateFormat.parse(targetDate)) || dateFormat.parse(sourceDate).equals(dateFormat.parse(targetDate))) {
	            return true;
	        } else {
	            return false;
	        }
	    } catch (ParseException e) {
	        e.printStackTrace();
	        return false;
	    }
	  
	}
	
	
	/**
	 * Selecting another type clears the previous result and the typed ID, so a bill fetched for
	 * one type can't be paid under the other type's endpoint.
	 */
	private AdapterView.OnItemSelectedListener serviceSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			billDetailsLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			payButtonLayout.setVisibility(View.GONE);
			advanceLayout.setVisibility(View.GONE);
			pendingLayout.setVisibility(View.GONE);
			ivrsIdEditText.setText("");
			serviceType = ((DonationTypeItem) serviceSpinner.getSelectedItem()).getCode();
			// Only RMS uses the "MPEBJBL" endpoint key. Both RAPDRP and the "0" placeholder fall
			// through to "MPEB", but the fetch button rejects "0" before any call is made.
			if (serviceType.equals("RMS")) {
				serviceUrl = InputValidators.getServiceUrl("MPEBJBL");
			} else {
				serviceUrl = InputValidators.getServiceUrl("MPEB");
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	// Every validator runs so each field can show its own error.
	private boolean validateAdvanceForm() {
		boolean valid = !advanceCheckBox.isChecked()
				|| InputValidators.checkNotEmpty(advanceAmountEditText, "Advance Payment can not be blank");
		// Phone and email are checked even when the advance box is unticked, because the normal
		// pay button also needs them.
		if (!InputValidators.checkPhone(mobileEditText, "Enter Valid Mobile No.")) {
			valid = false;
		}
		if (!InputValidators.checkEmail(emailEditText, true)) {
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Only checks that the field is non-empty. Length is capped at 20 characters by the filter set
	 * in onCreate.
	 */
	private boolean validateIvrsId() {

		if (!InputValidators.checkNotEmpty(ivrsIdEditText, "IVRS ID can not be blank")) {
			return false;
		}
		return true;
	}
	
	public void setupServiceSpinner() {
		try {
			
			ArrayList<DonationTypeItem> spinnerArray = new ArrayList<DonationTypeItem>();
			spinnerArray.removeAll(spinnerArray);
			// The order is relied on: position 0 is the placeholder whose code "0" makes fetch ask
			// for a type, and position 2 is RAPDRP, which onCreate selects by index.
			spinnerArray.add(new DonationTypeItem("0", "Select Type"));
			spinnerArray.add(new DonationTypeItem("RMS", "RMS"));
			spinnerArray.add(new DonationTypeItem("RAPDRP", "RAPDRP"));

			ArrayAdapter<DonationTypeItem> spinnerArrayAdapter = new ArrayAdapter<DonationTypeItem>(this,
					android.R.layout.simple_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serviceSpinner.setAdapter(spinnerArrayAdapter);
			// The listener is attached after the adapter. Android still delivers an initial
			// onItemSelected once layout runs, which sets serviceType and serviceUrl for the
			// default item.
			serviceSpinner.setOnItemSelectedListener(serviceSelectedListener);
			
		} catch (SQLException localSQLException) {
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpeb);
		// Locks the screen to portrait, so the Activity isn't recreated by rotation while a task
		// updates its views.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		progressDialog = new ProgressDialog(this);
		logoImage = (ImageView)findViewById(R.id.companyImage);
		titleText=(TextView)findViewById(R.id.titleText);
		context = getApplicationContext();
		Bundle mpebData = getIntent().getExtras();
		serviceSpinner = (Spinner)findViewById(R.id.serviceSpinner);
		// The extra picks the title and logo. Only MPCZ hides the type spinner; MPEZ and MPWZ let
		// the user choose. Any other value keeps the layout's defaults.
		if (!mpebData.getString("MPEB").equals(null)) {
			if (mpebData.getString("MPEB").equals("MPCZ")) {
				titleText.setText("MPCZ");
				
				logoImage.setImageResource(R.drawable.mpcz);
				serviceSpinner.setVisibility(View.GONE);
			} else if (mpebData.getString("MPEB").equals("MPEZ")) {
				titleText.setText("MPEZ");
			
				logoImage.setImageResource(R.drawable.mpez);
			} else if (mpebData.getString("MPEB").equals("MPWZ")) {
				titleText.setText("MPWZ");
			
				logoImage.setImageResource(R.drawable.mpwz);
			}
		}
		
		ivrsIdEditText = (EditText)findViewById(R.id.ivrsIdEditText);
		
		billDetailsLayout = (LinearLayout) findViewById(R.id.billDetailsLayout);
		errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		errorText = (TextView) findViewById(R.id.errorText);
		nameText = (TextView) findViewById(R.id.nameText);
		addressText = (TextView) findViewById(R.id.addressText);
		accountText = (TextView) findViewById(R.id.accountText);
		monthText = (TextView) findViewById(R.id.monthText);
		billDateText = (TextView) findViewById(R.id.billDateText);
		billAmountText = (TextView) findViewById(R.id.billAmountText);
		totalAmountText = (TextView) findViewById(R.id.totalAmountText);
		dueDateText = (TextView) findViewById(R.id.dueDateText);
		surchargeText = (TextView) findViewById(R.id.surchargeText);		
		payButton = (Button) findViewById(R.id.payButton);
		payButtonLayout = (RelativeLayout) findViewById(R.id.payButtonLayout);
		pendingLayout = (LinearLayout) findViewById(R.id.pendingLayout);
		advanceCheckBox = (CheckBox)findViewById(R.id.advanceCheckBox);
		advanceAmountEditText = (EditText)findViewById(R.id.advanceAmountEditText);
		// Caps the advance amount at 10 characters before it reaches Double.parseDouble in the
		// advance pay handler.
		advanceAmountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		emailEditText = (EditText)findViewById(R.id.emailEditText);
		mobileEditText = (EditText)findViewById(R.id.mobileEditText);
		advanceRow = (TableRow)findViewById(R.id.advanceRow);
		infoButton = (ImageButton)findViewById(R.id.infoButton);
		advanceLayout = (LinearLayout)findViewById(R.id.advanceLayout);
		advancePayButton = (Button)findViewById(R.id.advancePayButton);
		
		// Builds a new popup on each tap from info_popup, centred on the screen. Its OK button
		// dismisses that same popup through the captured final reference.
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View informationView = inflater.inflate(R.layout.info_popup, null);
				final PopupWindow popupWindow = new PopupWindow(informationView, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				Button okButton = (Button) informationView.findViewById(R.id.okInfoButton);
				okButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
		});
		// Ticking the box shows the amount field and the panels around the pay buttons. Unticking
		// hides them again, but pendingLayout stays as it was.
		advanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					payButtonLayout.setVisibility(View.VISIBLE);
					pendingLayout.setVisibility(View.VISIBLE);
					advanceAmountEditText.setVisibility(View.VISIBLE);
					advanceLayout.setVisibility(View.VISIBLE);

				} else {
					payButtonLayout.setVisibility(View.GONE);
					advanceAmountEditText.setVisibility(View.GONE);
					advanceLayout.setVisibility(View.GONE);
				}
			}
		});
		setupServiceSpinner();
		// MPCZ hides the spinner, so its bills are fetched as RAPDRP.
		if (serviceSpinner.getVisibility() == View.GONE) serviceSpinner.setSelection(2);
		fetchButton = (Button)findViewById(R.id.fetchButton);
		ivrsIdEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		billPaymentsButton=(Button)findViewById(R.id.billPaymentsButton);
		// Both navigation buttons start a new Activity and leave this one on the back stack.
		billPaymentsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent billPaymentsIntent=new Intent(MPEB.this, BillPayments.class);
				startActivity(billPaymentsIntent);
			}
		});
		ImageButton home=(ImageButton)findViewById(R.id.home);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mpebIntent=new Intent(MPEB.this, MainActivity.class);
				startActivity(mpebIntent);
			}
		});
		// RMS payments skip any server step: the PaymentDetails are built from billInfo and uId,
		// which FetchRmsBillTask stored, plus a fixed message. Other types post the fetched total
		// through SubmitPaymentTask, which supplies the service fields.
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (validateAdvanceForm()) {
					if (serviceType.equals("RMS")) {
						String email = emailEditText.getText().toString().trim();
						String mobile = mobileEditText.getText().toString().trim();
						message = "Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT";
						// The email and mobile read just above go into the request. serviceName,
						// serviceId and the child ids are the values the RMS fetch stored.
						paymentRequest = new PaymentDetails(billInfo.getAccountId(), billInfo.getConsumerName(),
								billInfo.getPayableAmount(), serviceName, serviceId, childServiceName, childServiceId,
								email, mobile, message, "", billInfo.getPortalCharge(), uId);
						Intent reviewIntent = new Intent(MPEB.this, ReviewPayment.class);
						reviewIntent.putExtra("PaymentDetails", paymentRequest);
						startActivity(reviewIntent);
					} else {
						paymentAmount = totalAmount;
						SubmitPaymentTask currentPaymentTask= new SubmitPaymentTask();
						currentPaymentTask.execute();
					}
				}
			}
		});
		// The amount starts as the fetched total, but nothing is submitted unless the box is
		// ticked. Once the IVRS ID and the form pass, the typed amount replaces the total.
		advancePayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				paymentAmount = totalAmount;
				if (advanceCheckBox.isChecked()) {
					if (validateIvrsId()) {
						if (validateAdvanceForm()) {
							
							paymentAmount = advanceAmountEditText.getText().toString();
							// Only amounts of 100 or more are submitted. "150" goes through, while
							// "99" or "99.50" shows the minimum-amount alert.
							if (Double.parseDouble(paymentAmount) >= 100) {
								SubmitPaymentTask currentPaymentTask= new SubmitPaymentTask();
								currentPaymentTask.execute();
							} else {
								lastMessage = "Please Enter Minimum RS 100.00";
								messageHelper.showAlert(MPEB.this, "Please Enter Minimum RS 100.00", true);
							}
						}
					}
				}
			}
		});
		// Hides the keyboard and clears every result panel first, so a failed lookup leaves no
		// stale bill on screen.
		fetchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				billDetailsLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				payButtonLayout.setVisibility(View.GONE);
				advanceLayout.setVisibility(View.GONE);
				pendingLayout.setVisibility(View.GONE);
				// The type is read from the spinner again instead of trusting the listener's
				// value. This also covers the MPCZ case, where the spinner is hidden and set by
				// index.
				serviceType = ((DonationTypeItem) serviceSpinner.getSelectedItem()).getCode();
				// Checks run in this order: the type, then the IVRS ID, then the network. Each
				// failure shows its own alert, except an empty ID, which relies on the validator's
				// field error.
				if (serviceType.equals("RMS") || serviceType.equals("RAPDRP")) {
					if (!validateIvrsId()) {
					} else {
						if (NetworkUtils.isNetworkAvailable(MPEB.this)) {
							if (serviceType.equals("RMS")) {
								// Stored in currentTask so onDestroy can cancel it.
								currentTask = new FetchRmsBillTask();
								currentTask.execute();
							} else {
								currentTask = new FetchRapdrpBillTask();
								currentTask.execute();
							}
						} else {
							lastMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
							messageHelper.showAlert(MPEB.this, "We don't have found any internet connection in your phone, Please enable internet connection and try again.", true);
						}
					}
				} else {
					lastMessage = "Please Select Service Type";
					messageHelper.showAlert(MPEB.this, "Please Select Service Type", true);
				}
			}
		});
	}

	/**
	 * Looks up a RAPDRP bill. The SOAP call runs in the background, and onPostExecute fills the
	 * shared fields and shows either the pay path or the advance path, based on the due date.
	 */
	private class FetchRapdrpBillTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... args) {
			if (isCancelled()) {
				return null;
			}
			boolean success = false;
			serverResponse = "null";
			// Sends the trimmed IVRS ID with the fixed identifier "SN" under the keys the
			// "PostRAPDRPData" operation reads.
			String[] values = { ivrsIdEditText.getText().toString().trim(), "SN" };
			String[] keys = { "IVSRNo", "Identifier" };
			try {
				serverResponse = SoapClient.callSoap("PostRAPDRPData", serviceUrl, keys, values);
				// "anyType{}" is how an empty SOAP result shows up as a string. It is swapped for
				// readable text, which then fails the BillDetails check and appears in the error
				// panel.
				if (serverResponse.contains("anyType{}")) {
					serverResponse = "No response from server!!";
				}
				// True here means success: the reply mentions "BillDetails" and
				// not "Null".
				if (serverResponse.contains("Null") || !serverResponse.contains("BillDetails"))
					success = false;
				else
					success = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, network or parse, ends in the failure branch with this marker as
				// the reply.
				serverResponse = "error";
				success = false;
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
					if (!serverResponse.equals("0")) {
						JSONObject resultJson = new JSONObject(serverResponse);
						JSONArray billDetails = resultJson.getJSONArray("BillDetails");
						// Each entry overwrites the same fields and billInfo, so when the array
						// has several entries the last one is what gets paid.
						for (int i = 0; i < billDetails.length(); i++) {
							JSONObject c = billDetails.getJSONObject(i);
							accountId = c.getString("AccountID").toString();
							String month = c.getString("BillMonth").toString();
							String date = c.getString("BillDate").toString();
							String billAmount = c.getString("BillAmt").toString();
							 totalAmount = c.getString("TotalAmt").toString();
							dueDate = c.getString("DueDate").toString();
							// Dashes become slashes so the due date parses under isDateNotBefore's
							// dd/MM/yyyy pattern.
							dueDate = dueDate.replace("-", "/");
							consumerName = c.getString("ConsumerName").toString();
							String address = c.getString("ConsumerAdd").toString();
							String discomId = c.getString("DiscomID").toString();
							currentDate = c.getString("CurrentDate").toString();
							dataString = c.getString("dataString").toString();
							nameText.setText(consumerName);
							addressText.setText(address);
							accountText.setText(accountId);
							monthText.setText(month);
							billDateText.setText(date);
							billAmountText.setText(billAmount);
							totalAmountText.setText(totalAmount);
							dueDateText.setText(dueDate);
							
							// RAPDRP bills keep this row hidden. FetchRmsBillTask shows it.
							advanceRow.setVisibility(View.GONE);
							// Due date today or later: the normal pay button is shown. Due date
							// already past, or a date that can't be parsed: only the advance pay
							// button and the pending panel appear.
							if(isDateNotBefore(currentDate,dueDate)){
								payButtonLayout.setVisibility(View.VISIBLE);
								pendingLayout.setVisibility(View.GONE);
								payButton.setVisibility(View.VISIBLE);
								advancePayButton.setVisibility(View.GONE);
								advanceLayout.setVisibility(View.VISIBLE);
							}else{
								payButtonLayout.setVisibility(View.GONE);
								pendingLayout.setVisibility(View.VISIBLE);
								payButton.setVisibility(View.GONE);
								advancePayButton.setVisibility(View.VISIBLE);
								advanceLayout.setVisibility(View.GONE);
							}

							billDetailsLayout.setVisibility(View.VISIBLE);
							errorLayout.setVisibility(View.GONE);
							// RAPDRP bills carry the discom id and a portal charge of 0.
							billInfo = new BillInfo(accountId, month, date, billAmount, totalAmount, dueDate,
									consumerName, address, discomId, 0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Replies containing "Error" get a generic alert. Anything else, such as "No
				// response from server!!", is shown as it stands in the error panel.
				if (serverResponse.contains("Error")) {
					lastMessage = "We caught some problem, Please try again later";
					messageHelper.showAlert(MPEB.this, "We caught some problem, Please try again later", true);
				} else {
					errorText.setText(serverResponse);
					billDetailsLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		protected void onPreExecute() {
			progressDialog.show();
		}
	}
	/**
	 * Posts dataString from the last RAPDRP fetch, with paymentAmount, to "RAPDRPinsert". The
	 * reply supplies the amount, the service ids and the message that go into PaymentDetails
	 * before ReviewPayment opens.
	 */
	private class SubmitPaymentTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... args) {
			if (isCancelled()) {
				return null;
			}
			boolean success = false;
			serverResponse = "null";
			// Both values must already be set: dataString by a finished RAPDRP fetch, and
			// paymentAmount by the pay handler that started this task.
			String[] values = { dataString, paymentAmount };
			String[] keys = { "dataString", "BillAmt" };
			try {
				serverResponse = SoapClient.callSoap("RAPDRPinsert", serviceUrl, keys, values);
				if (serverResponse.contains("anyType{}")) {
					serverResponse = "No response from server!!";
				}
				// Success needs "BillDetails" and no "Null"; any other reply gets the
				// no-details alert.
				if (serverResponse.contains("Null") || !serverResponse.contains("BillDetails"))
					success = false;
				else
					success = true;
			} catch (Exception e) {
				e.printStackTrace();
				serverResponse = "error";
				success = false;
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
					if (!serverResponse.equals("0")) {
						JSONObject resultJson = new JSONObject(serverResponse);
						JSONArray billDetails = resultJson.getJSONArray("BillDetails");
						// Email and mobile are read when the reply arrives, not when the button
						// was tapped.
						String email = emailEditText.getText().toString().trim();
						String mobile = mobileEditText.getText().toString().trim();
						// Each entry overwrites the same fields, so the last entry's values are
						// used.
						for (int i = 0; i < billDetails.length(); i++) {
							JSONObject c = billDetails.getJSONObject(i);
							billAmount = c.getString("BillAmt").toString();
							serviceId = c.getString("ServiceID").toString();
							serviceName = c.getString("ServiceName").toString();
							childServiceId = c.getString("ChildServiceId").toString();
							childServiceName = c.getString("ChildServiceName").toString();
							message = c.getString("MSG").toString();
						}
						// accountId and consumerName come from the earlier fetch, and billAmount
						// from this reply. Portal charge is 0 and the last argument is empty,
						// unlike the RMS path, which passes portalCharge and uId.
						paymentRequest = new PaymentDetails(accountId, consumerName, billAmount, serviceName,
								serviceId, childServiceName, childServiceId, email, mobile, message,
								"",0,"");
								Intent reviewIntent = new Intent(MPEB.this, ReviewPayment.class);
								reviewIntent.putExtra("PaymentDetails", paymentRequest);
								startActivity(reviewIntent);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A failure with no "Error" in it, including the no-response text, is shown as "No
				// Details Found".
				if (serverResponse.contains("Error")) {
					lastMessage = "We caught some problem, Please try again later";
					messageHelper.showAlert(MPEB.this, "We caught some problem, Please try again later", true);
				} else {
					lastMessage = "No Details Found";
					messageHelper.showAlert(MPEB.this, "No Details Found", true);
				}
			}
		}

		protected void onPreExecute() {
			progressDialog.show();
		}
	}
	/**
	 * Looks up an RMS bill on the "MPEBJBL" endpoint. Along with the bill, it stores the service
	 * ids, portal charge and uId that the RMS branch of the pay button uses without another server
	 * call.
	 */
	private class FetchRmsBillTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... args) {
			if (isCancelled()) {
				return null;
			}
			boolean success = false;
			serverResponse = "null";
			String[] values = { ivrsIdEditText.getText().toString().trim() };
			String[] keys = { "IVRSID" };
			try {
				serverResponse = SoapClient.callSoap("GetBillData", serviceUrl, keys, values);
				if (serverResponse.contains("anyType{}")) {
					serverResponse = "No response from server!!";
				}
				// Success is keyed on "BILL_MON", which appears in each bill entry, since the RMS
				// reply has no "BillDetails" key.
				if (serverResponse.contains("Null") || !serverResponse.contains("BILL_MON"))
					success = false;
				else
					success = true;
			} catch (Exception e) {
				e.printStackTrace();
				serverResponse = "error";
				success = false;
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
					if (!serverResponse.equals("0")) {
						JSONObject resultJson = new JSONObject(serverResponse);
						// RMS bills come under the "MPEBJBLBILLDATA" array and use different field
						// names from RAPDRP. Each entry overwrites the shared fields, and the last
						// one wins.
						JSONArray billDetails = resultJson.getJSONArray("MPEBJBLBILLDATA");
						for (int i = 0; i < billDetails.length(); i++) {
							JSONObject c = billDetails.getJSONObject(i);
							accountId = c.getString("IVRSID").toString();
							String month = c.getString("BILL_MON").toString();
							String date = c.getString("BILL_ISSUE_DATE").toString();
							String billAmount = c.getString("BILL_NET_AMT").toString();
							String surcharge = c.getString("SURCHRGE_DUE").toString();
							totalAmount = c.getString("BILL_NET").toString();
							dueDate = c.getString("FIRST_CASH_DUE_DATE").toString();
							dueDate = dueDate.replace("-", "/");
							consumerName = c.getString("CONS_NAME").toString();
							String address = c.getString("ADD1").toString();
							serviceId = c.getString("ServiceID").toString();
							serviceName = c.getString("ServiceName").toString();
							childServiceId = c.getString("ChildServiceId").toString();
							childServiceName = c.getString("ChildServiceName").toString();
							// PORTAL_CHARGE must be numeric. If parsing fails, the
							// NumberFormatException is caught below after the earlier fields were
							// already stored, and none of the views are filled.
							portalCharge = Double.parseDouble(c.getString("PORTAL_CHARGE").toString());
							uId = c.getString("U_ID").toString();
							nameText.setText(consumerName);
							addressText.setText(address);
							accountText.setText(accountId);
							monthText.setText(month);
							billDateText.setText(date);
							billAmountText.setText(billAmount);
							totalAmountText.setText(totalAmount);
							dueDateText.setText(dueDate);
							surchargeText.setText(surcharge);
							// RMS always shows the normal pay path; it has no due-date test. It
							// also shows the advance row that RAPDRP hides.
							advanceLayout.setVisibility(View.VISIBLE);
							payButtonLayout.setVisibility(View.VISIBLE);
							payButton.setVisibility(View.VISIBLE);
							billDetailsLayout.setVisibility(View.VISIBLE);
							errorLayout.setVisibility(View.GONE);
							advanceRow.setVisibility(View.VISIBLE);
							billInfo = new BillInfo(accountId, month, date, billAmount, totalAmount, dueDate,
									consumerName, address, "", portalCharge);
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				if (serverResponse.contains("Error")) {
					lastMessage = "We caught some problem, Please try again later";
					messageHelper.showAlert(MPEB.this, "We caught some problem, Please try again later", true);
				} else if (serverResponse.contains("Null")) {
					lastMessage = "No Record Found!!";
					messageHelper.showAlert(MPEB.this, "No Record Found!!", true);
				} else {
					errorText.setText(serverResponse);
					billDetailsLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		protected void onPreExecute() {
			progressDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the background call. onPostExecute does not run for a
		// cancelled task, so it won't touch this Activity's views after it is destroyed.
		if ((currentTask != null) && (currentTask.getStatus() != AsyncTask.Status.FINISHED)) {
			currentTask.cancel(true);
		}
		super.onDestroy();
	}
}
