/*
 * Looks up a bill for an IVRS ID through a SOAP service and starts its payment on a kiosk screen.
 * The reset button clears the form and runs BillFetchTask, which calls PostRAPDRPData, fills the
 * bill views and keeps totalAmount, the dates and dataString in fields. Comparing the current date
 * with the due date decides whether the pay button or the advance pay button is offered. Either
 * button runs PaymentSubmitTask, which sends RAPDRPinsert with that dataString and the chosen
 * amount, then opens ReviewPayment with a PaymentDetails on success. Both tasks share the response
 * field and the progress dialog. Session expiry is flagged by a listener and acted on at the next
 * user interaction.
 */
package in.mpo.billpayments;

import model.BillInfo;

import model.PaymentDetails;

import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.AlertHelper;
import app.core.SessionListener;
import app.core.SoapClient;

import ui.Alert;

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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPCZ extends Activity implements SessionListener{

	/**
	 * Only the bill lookup is kept here, so onDestroy can cancel it; payment tasks are started
	 * without keeping a reference.
	 */
	private BillFetchTask task = null;
	/**
	 * Raw reply text shared by both tasks: each doInBackground writes it and the matching
	 * onPostExecute reads it, so it holds the reply of whichever task ran last.
	 */
	String response="Null";
	Button payButton,viewBillButton,resetButton;
	Button advancePayButton;


	/**
	 * Filled in as the screen is used: accountId, consumerName and dueDate by the bill lookup, the
	 * service, charge and message fields by the payment reply, amount by the button taps, and
	 * email and mobileNo from the inputs when a payment task runs.
	 */
	String accountId,consumerName,amount,billAmount,serviceName,serviceId,
	childServiceName,childServiceId,message,mobileNo,email,dueDate;

	LinearLayout billDetailsLayout,errorLayout,advanceLayout;
	LinearLayout advanceInfoLayout;
	TextView consumerNameView,addressView,accountIdView,monthView,billDateView,
	billAmountView,totalAmountView,dueDateView,chargeView;

	ImageView logoImage;
	TextView titleView;
	/**
	 * Total of the last fetched bill; both pay buttons copy it into amount before choosing what to
	 * send.
	 */
	String totalAmount="";

	/**
	 * Parsed from the PortalCharge field of the last entry in the payment reply and handed to
	 * PaymentDetails.
	 */
	double portalCharge;

	PaymentDetails paymentDetails;

	Alert timeoutDialog=null,nointernetDialog=null;
	AlertHelper alertHelper= new AlertHelper();
	private ProgressDialog pdialog;
	DonationTypeItem transactionItem=null;
	RelativeLayout advanceSamountLayout;
	EditText ivrsInput,advancePaymentInput,mobileInput,emailInput;

	TableRow advancePaymentRow;
	CheckBox advacneCheckBox;
	ImageButton infoButton;
	String alertMessage;
	TextView messageView;


	/**
	 * Returns true when the first dd/MM/yyyy date is the same day as or earlier than the second.
	 * Both strings are parsed again for each comparison. If either string fails to parse, the
	 * stack trace is printed and false is returned. SimpleDateFormat is lenient by default, so
	 * out-of-range fields roll over instead of failing.
	 */
	public static boolean isOnOrBefore(String fromDateStr, String toDateStr)

	{
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		
		boolean isitafterorEqual=false;

		
		
		try {
		
			if(format.parse(fromDateStr).equals(format.parse(toDateStr)))
			{
			    isitafterorEqual= true;
			}
			
			if(format.parse(fromDateStr).before(format.parse(toDateStr)))
			{
				isitafterorEqual= true;
			}
			
			
		
		} catch (ParseException e) {
		
			e.printStackTrace();
		
		}
	    return isitafterorEqual;
	}
	
	
	/**
	 * Uses &= rather than && so every check runs even after one fails. The advance amount is
	 * checked only while the advance box is ticked.
	 */
	private boolean validatePaymentForm() {
	    boolean valid = true;
	    if (advacneCheckBox.isChecked()) {
	        valid &= InputValidators.checkNotEmpty(advancePaymentInput, "Advance Payment can not be blank");
	    }
	    valid &= InputValidators.checkPhone(mobileInput, "Enter Valid Mobile No.");
	    valid &= InputValidators.checkEmail(emailInput, true);
	    return valid;
	}

	/**
	 * Required before a lookup starts (reset button) and before an advance payment.
	 */
	private boolean validateIvrsId() {
	    return InputValidators.checkNotEmpty(ivrsInput, "IVRS ID can not be blank");
	}
	Context context =null;
	/**
	 * The service URL is looked up under the key "MPCZ" once, when the activity object is
	 * constructed.
	 */
	String serviceUrl=InputValidators.getServiceUrl("MPCZ");

	DatabaseManager kioskPrefs=null;
	/**
	 * prefsName names the store opened by both kioskPrefs and sessionManager in onCreate.
	 * currentDate and dataString are set by the bill lookup, and dataString is sent back as-is in
	 * the payment request.
	 */
	String currentDate,prefsName="KioskDetails",dataString;
	DataRepository sessionManager = null;


	/**
	 * Set through the SessionListener callback this activity registers in onCreate; read in
	 * onUserInteraction.
	 */
	private Boolean sessionExpired=Boolean.FALSE;

	@Override
	public void onSessionExpired() {
		sessionExpired = Boolean.TRUE;
	}

	/**
	 * Re-enables the button a tap disabled: advancePayButton when it is the disabled one, payButton
	 * otherwise. Calling it repeatedly has no further effect.
	 */
	public void enableActionButtons() {
	    if (!advancePayButton.isEnabled()) {
	        advancePayButton.setEnabled(true);
	    } else {
	        if (!payButton.isEnabled()) {
	            payButton.setEnabled(true);
	        }
	    }
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_bill);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		kioskPrefs= new DatabaseManager(MPCZ.this, prefsName);
		sessionManager=new DataRepository(MPCZ.this, prefsName);
		
		((LogOutApp)MPCZ.this.getApplication()).registerSessionListener(this);
		((LogOutApp)MPCZ.this.getApplication()).startSessionTimer();
		// One dialog serves both tasks: each shows it in onPreExecute and dismisses it in
		// onPostExecute.
		this.pdialog = new ProgressDialog(this);
		
		logoImage=(ImageView)findViewById(R.id.logoImage);
		titleView=(TextView)findViewById(R.id.textViewTitle);
		context=getApplicationContext();
		View head = (View)findViewById(R.id.mainHeader);
		TextView headtitle = (TextView)head.findViewById(R.id.textViewTitle);
		ImageView headLogoImage	=(ImageView)head.findViewById(R.id.logoImage);
		Button headmenuButton=(Button)head.findViewById(R.id.button1);
		// The header menu button leaves this screen for the BillPayments list.
		headmenuButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MPCZ.this,BillPayments.class);
				startActivity(intent);
			}
		});
		headtitle.setText("MPCZ");
		headLogoImage.setImageResource(R.drawable.mpcz_logo);
		ivrsInput=(EditText)findViewById(R.id.editIvrs);
		billDetailsLayout = (LinearLayout)findViewById(R.id.lineaerLayoutBillDetails);
		errorLayout = (LinearLayout)findViewById(R.id.linearLayoutErrorMessage);
		messageView = (TextView)findViewById(R.id.textViewErrorMsg);
		consumerNameView =(TextView)findViewById(R.id.textViewConsumerName);
		addressView =(TextView)findViewById(R.id.textViewConsumerAddress);
		accountIdView =(TextView)findViewById(R.id.textViewConnectionId);
		monthView =(TextView)findViewById(R.id.textViewMonth);
		billDateView =(TextView)findViewById(R.id.textViewBillDate);
		billAmountView =(TextView)findViewById(R.id.textViewBillAmount);
		totalAmountView =(TextView)findViewById(R.id.textViewTotalAmount);
		dueDateView =(TextView)findViewById(R.id.textViewDueDate);
		chargeView =(TextView)findViewById(R.id.textViewPortalCharge);
		
		payButton =(Button)findViewById(R.id.btnpayment);
		advanceSamountLayout = (RelativeLayout)findViewById(R.id.relativeLayoutForAdvancePayment);
		advanceLayout  = (LinearLayout)findViewById(R.id.linearLayoutAdvancePayment);
		advacneCheckBox =(CheckBox) findViewById(R.id.checkBoxAdvance_Payment);
		advancePaymentInput = (EditText)findViewById(R.id.editTextAdvancePayment);
		
		// Advance amount is limited to 10 characters; the IVRS field is limited to 20 further
		// down.
		advancePaymentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		emailInput = (EditText)findViewById(R.id.editmailIdEditText);
		mobileInput =(EditText)findViewById(R.id.editTextMobileId);
		advancePaymentRow  = (TableRow)findViewById(R.id.TableRow05);
		advanceInfoLayout  = (LinearLayout)findViewById(R.id.linearlayoutAdvanceInfo);
		advancePayButton  = (Button)findViewById(R.id.button2);


		advacneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Ticking shows the advance amount input, its container, advanceLayout and the info
			// text. Unticking hides the input, its container and the info text, and leaves
			// advanceLayout's visibility as it was.
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){		
					advanceSamountLayout.setVisibility(View.VISIBLE);
					advanceLayout.setVisibility(View.VISIBLE);
					advancePaymentInput.setVisibility(View.VISIBLE);
					advanceInfoLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					advanceSamountLayout.setVisibility(View.GONE);;
					advancePaymentInput.setVisibility(View.GONE);
					advanceInfoLayout.setVisibility(View.GONE);
				}
			}
		});
		
   //=========================== header settings==========================//
		View k = (View)findViewById(R.id.topHeader);
		ImageButton balanceImageButton = (ImageButton)k.findViewById(R.id.balanceBtn);
		ImageButton infoImageButton = (ImageButton) k.findViewById(R.id.infoBtn);
		ImageButton homeImageButton = (ImageButton)k.findViewById(R.id.homeBtn);
		ImageButton logoutImageButton = (ImageButton)k.findViewById(R.id.logoutBtn);
		ImageButton transclistImageButton = (ImageButton)k.findViewById(R.id.transactionListBtn);
		
		balanceImageButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MPCZ.this,KioskBalance.class);
				startActivity(intent);
			}
		});
			
			
		logoutImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MPCZ.this,LoginActivity.class);
				// Logout is requested by starting LoginActivity with these two extras rather than
				// by ending the session here.
				intent.putExtra("Logout", "Y");
				intent.putExtra("Flag", "GetLogout");				
				startActivity(intent);
			}
		});
	
		homeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			
			public void onClick(View v) {
				Intent intent = new Intent(MPCZ.this,MainActivity.class);
				startActivity(intent);
			}
		});	
		
		

		transclistImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			
			public void onClick(View v) {
				Intent intent = new Intent(MPCZ.this,TransactionActivity.class);
				startActivity(intent);
			}
		});	
				
				
				resetButton =(Button)findViewById(R.id.resetButton);
				
				ivrsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				viewBillButton = (Button)findViewById(R.id.button1);

				viewBillButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						Intent intent = new Intent(MPCZ.this,BillPayments.class);
						startActivity(intent);
					}
				});

				
				// After the form passes, the button stays disabled until enableActionButtons runs
				// in PaymentSubmitTask.onPostExecute, so repeated taps cannot queue more requests.
				// The full bill total is the amount sent.
				payButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
					    if (validatePaymentForm()) {
					    	payButton.setEnabled(false);
							amount = totalAmount;
							new PaymentSubmitTask().execute();
					    }}								
					});

				infoButton = (ImageButton)findViewById(R.id.imageButton1);
				// Inflates popup_bill and shows it centred over the tapped view; its cancel button
				// dismisses it.
				infoButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						 LayoutInflater layoutInflater   = (LayoutInflater)MPCZ.this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
						 final View popupView = layoutInflater.inflate(R.layout.popup_bill, null); 

						// Creating the PopupWindow
						 final  PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                         Button btnDismiss = (Button)popupView.findViewById(R.id.moduleCancelBtn);
                         btnDismiss.setOnClickListener(new Button.OnClickListener(){
                            public void onClick(View v) {
                                    popup.dismiss();
                            }}); 
                         popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					}
				});
					
					
					// Nothing happens unless the advance box is ticked. Then the IVRS ID and the
					// form must pass, and the typed amount replaces the bill total as the amount
					// sent.
					advancePayButton.setOnClickListener(new View.OnClickListener() {
						
						

						public void onClick(View arg0) {
													
						      amount = totalAmount;

						     
						      
						      if (advacneCheckBox.isChecked()) {
						        if (validateIvrsId() && validatePaymentForm()) {
						        	amount =  advancePaymentInput.getText().toString();
						        		// The advance amount must be at least 100. For example, 100
						        		// is submitted and 99 or 99.50 shows the minimum-amount
						        		// alert.
						        		if(Double.parseDouble(amount)>=100)
						        		{	
						        			// Disabled like payButton; enableActionButtons
						        			// re-enables this one first because it checks
						        			// advancePayButton before payButton.
						        			advancePayButton.setEnabled(false);
											new PaymentSubmitTask().execute();
						        			}
							        		else
							        		{
							        			alertMessage="Please Enter Minimum RS 100.00";
								            	alertHelper.showAlert(MPCZ.this,alertMessage,Boolean.TRUE);						            
								            }
						        		}
						        }
						      }
						    });
			
			
		// Despite its name, this button also starts a lookup. It hides the keyboard, clears the
		// payment inputs, unticks the advance box and hides every bill and advance section. A new
		// lookup starts only if the IVRS field is not blank and a network is available; otherwise
		// the no-connection alert is shown.
		resetButton.setOnClickListener(new View.OnClickListener() {

   public void onClick(View v) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    
    
    advancePaymentInput.setText("");
    emailInput.setText("");
    mobileInput.setText("");
    
    advacneCheckBox.setChecked(false);
    billDetailsLayout.setVisibility(View.GONE);
    errorLayout.setVisibility(View.GONE);
    advanceSamountLayout.setVisibility(View.GONE);
    advanceInfoLayout.setVisibility(View.GONE);
    advanceLayout.setVisibility(View.GONE);
    
    if (validateIvrsId()) {
    	if (NetworkUtils.isNetworkAvailable(MPCZ.this)) {
    		 // Stored so onDestroy can cancel it if the activity goes away mid-lookup.
    		 task = (BillFetchTask) new BillFetchTask().execute();
    	}else{
    		alertMessage="We don't have found any internet connection in your phone, Please enable internet connection and try again.";
		    alertHelper.showAlert(MPCZ.this,alertMessage,Boolean.TRUE);
    	}
    }
   }
  });
		
	}

	
		/**
		 * Fetches the bill for the IVRS ID in the input. doInBackground reports success only when
		 * the reply holds "BillDetails" and not "Null"; onPostExecute then shows the bill, or else
		 * an alert or the reply text.
		 */
		private class BillFetchTask extends AsyncTask<String, Void, Boolean> {

			
			
			@Override
			protected Boolean doInBackground(String... params) {
				if(isCancelled())
					return null;
				Boolean result = Boolean.FALSE;
				response ="null" ;
				String ivrsId = ivrsInput.getText().toString().trim();
				String methName = "PostRAPDRPData";
				String[] paramArray= new String[]{"IVSRNo"};
				String[] paramDataArray= new String[]{ivrsId};
				try {
					// PostRAPDRPData takes one parameter, IVSRNo, carrying the trimmed IVRS ID.
					response = SoapClient.callSoap(methName,serviceUrl, paramArray, paramDataArray);
					// An empty SOAP reply is replaced by readable text, which fails the
					// BillDetails test and ends up in the error area.
					if (response.contains("anyType{}"))
					{
						response = "No response from server!!";
					}
					
					// A reply containing "Null" fails even if it also contains "BillDetails".
					if (response.contains("Null"))
					{
						result = Boolean.FALSE;
					}
					else{

						if (response.contains("BillDetails")) {
							result = Boolean.TRUE;
						} 
					}

				} catch (Exception e) {
					e.printStackTrace();
					// result stays FALSE here, so the failure branch of onPostExecute handles it.
					response = "error";
				}
				return result;
				}
		

			@Override
			protected void onPostExecute(Boolean result) {


				if(pdialog.isShowing())
					pdialog.dismiss();

				if (result) {

					try {
						// A reply of exactly "0" parses nothing and leaves the views unchanged.
						if (!response.equals("0") )
						{
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArray = jsonObject.getJSONArray("BillDetails");
							
							// Each entry overwrites the same fields and views, so with several
							// entries the last one is displayed and kept in bill, totalAmount,
							// dueDate and dataString.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jObject = jsonArray.getJSONObject(i);

								accountId = jObject.getString("AccountID").toString();
								String BillMonth = jObject.getString("BillMonth").toString();
								String BillDate = jObject.getString("BillDate").toString();
								String BillAmt = jObject.getString("BillAmt").toString();
								totalAmount = jObject.getString("TotalAmt").toString();
								dueDate = jObject.getString("DueDate").toString();
								// Hyphens become slashes so isOnOrBefore's dd/MM/yyyy pattern can
								// parse the value; currentDate below gets the same treatment.
								dueDate = dueDate.replace("-", "/");
								consumerName = jObject.getString("ConsumerName").toString();
								String address = jObject.getString("ConsumerAdd").toString();
								String DiscomID = jObject.getString("DiscomID").toString();
								currentDate = jObject.getString("CurrentDate").toString();
								currentDate =currentDate.replace("-", "/");
								dataString = jObject.getString("dataString").toString();
								consumerNameView.setText(consumerName);

								addressView.setText(address);
								accountIdView.setText(accountId);
								monthView.setText(BillMonth);
								billDateView.setText(BillDate);
								billAmountView.setText(BillAmt);
								totalAmountView.setText(totalAmount);
								dueDateView.setText(dueDate);
								
								advancePaymentRow.setVisibility(View.GONE);
								
								// On or before the due date, the normal pay button is shown and
								// the advance pay button hidden; after it, the reverse. For
								// example, equal current and due dates take the first branch, and
								// a due date one day before the current date takes the second.
								if (isOnOrBefore(currentDate, dueDate) ) {
									advanceSamountLayout.setVisibility(View.VISIBLE);
									advanceLayout.setVisibility(View.GONE);
									payButton.setVisibility(View.VISIBLE);
									advancePayButton.setVisibility(View.GONE);
									advanceInfoLayout.setVisibility(View.VISIBLE);
									}
								else
								{
									advanceSamountLayout.setVisibility(View.GONE);
									advanceLayout.setVisibility(View.VISIBLE);
									payButton.setVisibility(View.GONE);
									advancePayButton.setVisibility(View.VISIBLE);
									advanceInfoLayout.setVisibility(View.GONE);
								}
								
								
								

								billDetailsLayout.setVisibility(View.VISIBLE);
								errorLayout.setVisibility(View.GONE);

								// The last constructor argument is fixed at 0.00.
								bill = new BillInfo(accountId, BillMonth, BillDate, BillAmt, totalAmount, dueDate, consumerName, address ,DiscomID,0.00);
																																															
							}
						
						}
						

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				else
				{
					// A reply containing "Error" gets a generic alert. Any other failed reply is
					// shown verbatim in the error area, for example "No response from server!!" or
					// text containing "Null".
					if(response.contains("Error"))
					{
						
						alertMessage="We caught some problem, Please try again later";
					    alertHelper.showAlert(MPCZ.this,alertMessage,Boolean.TRUE);
					}
					else{

						messageView.setText(response);
						billDetailsLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);


					}
				}
								

			}

			@Override
			protected void onPreExecute() {
				pdialog.show();
			}

			@Override
			protected void onProgressUpdate(Void... arg0) {

			}

			

		}
		
		/**
		 * Sends the payment request for the fetched bill using dataString from the last lookup,
		 * the amount set by the tapped button, and the email and mobile read when the task runs. A
		 * lookup must therefore come first. On a successful reply it opens ReviewPayment.
		 */
		private class PaymentSubmitTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected Boolean doInBackground(String... params) {
				if(isCancelled())
					return null;
				Boolean result = Boolean.FALSE;
				
				response = "null" ;
				
				
				email = emailInput.getText().toString().trim();
				mobileNo = mobileInput.getText().toString().trim();
				
				String methName = "RAPDRPinsert";
				String[] paramArray= new String[]{ "dataString","BillAmt", "EMailID", "MobileNo" };
				// The four values line up by position with the four parameter names above.
				String[] paramDataArray= new String[]{ dataString,amount, email,mobileNo };
				try {
					response = SoapClient.callSoap(methName,serviceUrl, paramArray, paramDataArray);					
					
					

					if (response.contains("anyType{}"))
					{
						response = "No response from server!!";
					}
					
					if (response.contains("Null"))
					{
						result = Boolean.FALSE;
					}
					else{
						// A reply without "Null" counts as success only when it holds
						// "BillDetails"; any other text, such as "No response from server!!",
						// gets the no-details alert.
						result=response.contains("BillDetails");
						
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					response = "error";
				}
				return result;
				}
		

			@Override
			protected void onPostExecute(Boolean result) {


				if(pdialog.isShowing())
					pdialog.dismiss();

				if (result) {

					try {
						// A reply of exactly "0" shows "No Details Found" in the error area
						// instead of opening the review screen.
						if (!response.equals("0") )
						{
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArray = jsonObject.getJSONArray("BillDetails");
							String emailTxt =emailInput.getText().toString().trim();
							String mobileNumber =mobileInput.getText().toString().trim();
							
							// Each entry overwrites the payment fields, so the last entry decides
							// what is reviewed. A PortalCharge that is not a number throws
							// NumberFormatException, which is caught below.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jObject = jsonArray.getJSONObject(i);

								billAmount = jObject.getString("BillAmt").toString();
								serviceId = jObject.getString("ServiceID").toString();
								serviceName = jObject.getString("ServiceName").toString();
								childServiceId = jObject.getString("ChildServiceId").toString();
								childServiceName = jObject.getString("ChildServiceName").toString();
								message = jObject.getString("MSG").toString();															
								
								portalCharge = Double
										.parseDouble(jObject.getString("PortalCharge").toString());									
								
								
								
							}
							
							// Combines accountId and consumerName from the earlier lookup with the
							// fields from this reply and the email and mobile read again from the
							// inputs.
							paymentDetails = new PaymentDetails(accountId, consumerName, billAmount, serviceName, serviceId, childServiceName, childServiceId, emailTxt, mobileNumber, message, "", portalCharge,"");
							
							Intent intent = new Intent(MPCZ.this,ReviewPayment.class);
							// ReviewPayment receives the details under the extra key
							// "PaymentDetails".
							intent.putExtra("PaymentDetails", paymentDetails);
							startActivity(intent);
							
						}else{
							messageView.setText("No Details Found");
							billDetailsLayout.setVisibility(View.GONE);
							errorLayout.setVisibility(View.VISIBLE);
						}

					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						// Re-enables the tapped button when the reply cannot be parsed, so the
						// user can try again.
						enableActionButtons();
					}

				}
				
				else if(response.contains("Error"))
				{
					
					alertMessage="We caught some problem, Please try again later";
				    alertHelper.showAlert(MPCZ.this,alertMessage,Boolean.TRUE);
				}
				else{
					// Reached when the reply lacks "BillDetails" or contains "Null" without
					// containing "Error".
					alertMessage="No Details Found";
				    alertHelper.showAlert(MPCZ.this,alertMessage,Boolean.TRUE);
				}
				// Runs on every outcome, so the tapped button becomes usable again after an alert
				// as well as after leaving for the review screen.
				enableActionButtons();
								

			}

			@Override
			protected void onPreExecute() {
				pdialog.show();
			}

			@Override
			protected void onProgressUpdate(Void... arg0) {

			}

			

		}


		@Override
		protected void onDestroy() {
			// cancel(true) interrupts a lookup still running; AsyncTask then skips onPostExecute,
			// so the destroyed activity's views are not updated by it.
			if((task!=null) && (task.getStatus()!=AsyncTask.Status.FINISHED))
				task.cancel(true);
			
			super.onDestroy();
		}

		@Override
		protected void onResume() {
			super.onResume();
		}
		
		/**
		 * Rebuilt from the last BillDetails entry on each successful lookup.
		 */
		BillInfo bill;
		
		
		// user interaction reset timer
		@Override
		public void onUserInteraction() {
			super.onUserInteraction();
		
			// Once onSessionExpired has flagged the session, any user interaction logs out. Before
			// that, each interaction restarts the application's logout timer.
			if (sessionExpired) {
				sessionManager.logout(this);
			} else {
				((LogOutApp) MPCZ.this.getApplication()).resetSessionTimer();
			}
			
		}
		
	
	
}
