/*
 * Looks up a bill for the IVRS ID typed on screen, shows its fields and hands the bill and contact
 * data to a payment review screen. A tap on clearButton resets the screen and starts a
 * BillFetchTask. Its background step calls the SOAP method GetBillData and sorts the reply. Its
 * UI-thread step parses the JSON into fields and a BillInfo and fills the views. The proceed
 * button then builds a PaymentDetails from that BillInfo, the service fields and the contact
 * inputs, so it relies on a successful fetch having run first. The header and nav bar buttons only
 * open other screens.
 */
package in.mpo.billpayments;

import model.BillInfo;

import model.PaymentDetails;

import ui.Alert;

import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.NetworkUtils;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPEZ extends Activity{
    ImageView logoImage;
    BillInfo billDetails;
    PaymentDetails paymentDetails;
    ImageButton infoButton;
    LinearLayout billDetailsLayout;
     LinearLayout messageLayout;
    Button clearButton;
    Button proceedButton;
    RelativeLayout resultLayout;
    Context appContext= null;
    private ProgressDialog progressDialog;
    /**
     * Holds the raw SOAP reply or a marker text. doInBackground writes it and onPostExecute
     * branches on whether it contains the bill data, "Error" or "Null".
     */
    String serverResponse = "Null";
    String inputText = "";
    String message;
    EditText ivrsIdInput;
    EditText mobileInput;
    EditText emailInput;
    TextView amountLabel;
    private BillFetchTask fetchTask;
    /**
     * Resolved once when the class loads, so every fetch in the process uses the same endpoint.
     */
    static private String serviceUrl = InputValidators.getServiceUrl("MPEBJBL");
    String ivrsId;
    String statusMessage;
    String consumerName;
    String serviceName;
    String serviceId;
    String childServiceName;
    String childServiceId;

    TextView ivrsIdText;
    TextView consumerNameText;
    TextView addressText;
    TextView billMonthText;
    TextView issueDateText;
    TextView netAmountText;
    TextView dueDateText;
    TextView surchargeText;
    TextView billNetText;

    TextView consumerNameLabel;
    TextView addressLabel;
    TextView ivrsLabel;
    TextView monthLabel;
    TextView issueDateLabel;
    TextView surchargeLabel;
    TextView titleLabel;
    TextView titleText;
    TextView responseText;

    /**
     * These fields are overwritten by each parsed record and later read when the BillInfo and
     * PaymentDetails are built, so they always reflect the last record of the last fetch.
     */
    String firstCashDueDate;
    String billNet="";
    String userId;
    Alert primaryAlert= null;
    Alert secondaryAlert = null;
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Stays 0.0 until a record with PORTAL_CHARGE has been parsed.
     */
    double portalCharge = 0.0;

    private boolean validateIvrsId(){
        // The message is handed to InputValidators, which decides how to report an empty field.
        return InputValidators.checkNotEmpty(ivrsIdInput, "Please Enter a valid value for IVRS ID");
    }

    private boolean validateContactFields(){

        // Both checks always run, even after the phone check fails, so each bad field gets its own
        // message in a single tap. The result is false if either check fails.
        boolean result = InputValidators.checkPhone(mobileInput, "Please Enter Valid Mobile Number.");
        if(!InputValidators.checkNotEmpty(emailInput, "Please Enter Valid Email ID."))
            result = false;

        return result;

    }
    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.bill_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressDialog = new ProgressDialog(this);
        logoImage=(ImageView)findViewById(R.id.headerImage);
        this.appContext = this.getApplicationContext();

        View header = findViewById(R.id.header);
        TextView heading = header.findViewById(R.id.titleText);
        ImageView logo = header.findViewById(R.id.headerImage);
        heading.setText("MPEZ");
        logo.setImageResource(R.drawable.lantern_logo);

        Button billBtn = header.findViewById(R.id.billerBtn);
        // Opens the biller list screen.
        billBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i =new Intent(MPEZ.this,BillPayments.class );
                startActivity(i);

            }
        });
        billDetailsLayout=(LinearLayout) findViewById(R.id.billDetailsLayout);
        messageLayout=(LinearLayout) findViewById(R.id.messageLayout);
        resultLayout= (RelativeLayout)findViewById(R.id.resultLayout);

        responseText = (TextView) findViewById(R.id.responseText);
        consumerNameLabel= (TextView)findViewById(R.id.customerNameLabel);
        amountLabel = (TextView)findViewById(R.id.amountText);
        addressLabel= (TextView)findViewById(R.id.addressLabel);
        ivrsLabel=(TextView)findViewById(R.id.ivrsno_tv);
        monthLabel= (TextView)findViewById(R.id.billmonLabel);
        issueDateLabel=(TextView)findViewById(R.id.issueDateLabel);
        surchargeLabel= (TextView)findViewById(R.id.surchargeLable);
        titleLabel= (TextView)findViewById(R.id.titleLabel);
        titleText = (TextView)findViewById(R.id.titleText);

        clearButton = (Button) findViewById(R.id.clearButton);
        proceedButton = (Button) findViewById(R.id.proceedButton);

        mobileInput = (EditText) findViewById(R.id.mobileInput);
        emailInput = (EditText) findViewById(R.id.emailInput);
        ivrsIdInput = (EditText) findViewById(R.id.ivrsIdInput);

        consumerNameText = (TextView)findViewById(R.id.customerNameText);
        addressText = (TextView)findViewById(R.id.addressText);
        amountLabel= (TextView)findViewById(R.id.amountText);
        ivrsIdText= (TextView)findViewById(R.id.ivrsValue);
        billMonthText= (TextView)findViewById(R.id.billMonValue);
        issueDateText=(TextView)findViewById(R.id.issueDateValue);
        netAmountText= (TextView)findViewById(R.id.netAmountValue);
        billNetText=(TextView)findViewById(R.id.billNetValue);
        dueDateText= (TextView)findViewById(R.id.dueDateText);
        surchargeText= (TextView)findViewById(R.id.surchargeText);

        // Caps the IVRS ID at 20 characters as it is typed, so longer IDs are never sent to the
        // service.
        ivrsIdInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        View navBar = findViewById(R.id.navbar);
        ImageButton balanceBtn = navBar.findViewById(R.id.balanceBtn);
        ImageButton paymentBtn = navBar.findViewById(R.id.paymentBtn);
        ImageButton homeBtn = navBar.findViewById(R.id.homeBtn);
        ImageButton logoutBtn = navBar.findViewById(R.id.logoutBtn);
        ImageButton transactionBtn = navBar.findViewById(R.id.transactionBtn);


        balanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i =new Intent(MPEZ.this,KioskBalance.class );
                startActivity(i);

            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i =new Intent(MPEZ.this,LoginActivity.class );
                // LoginActivity receives these two extras along with the logout request.
                i.putExtra("Logout","Y");
                i.putExtra("Flag","GetLogout");
                startActivity(i);

            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i =new Intent(MPEZ.this, MainActivity.class );
                startActivity(i);

            }
        });

        transactionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i =new Intent(MPEZ.this, TransactionActivity.class );
                startActivity(i);

            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the contact fields are checked here. billDetails and the service fields
                // must already have been filled by a successful fetch.
                if(validateContactFields()) {
                  String email = emailInput.getText().toString().trim();
                  String mobile = mobileInput.getText().toString().trim();
                  statusMessage="Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT";
                    // Account ID, name, payable amount and portal charge come from billDetails.
                    // The service IDs, names and userId come from the last parsed record. Email
                    // and mobile are the trimmed inputs.
                    paymentDetails =  new PaymentDetails(billDetails.getAccountId(),billDetails.getConsumerName(),billDetails.getPayableAmount(),
                            serviceName,serviceId, childServiceName, childServiceId,email, mobile, statusMessage,"",
                            billDetails.getPortalCharge(), userId);

                    Intent i = new Intent(MPEZ.this, ReviewPayment.class);
                    // The whole PaymentDetails object travels as one extra under the key
                    // "PaymentDetails", so ReviewPayment must read it back under that same key.
                    i.putExtra("PaymentDetails", paymentDetails);
                    startActivity(i);


                }
            }
        });

        infoButton=(ImageButton)findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                //Open popup window
                LayoutInflater layoutInflater =
                        (LayoutInflater) getBaseContext()
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                // The view is inflated with no parent, and the popup closes only through its own
                // dismiss button.
                View popupView = layoutInflater.inflate(R.layout.mpoinfo, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
                btnDismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }});

                // Shown centred in the window that holds the tapped info button.
                popupWindow.showAtLocation(arg0, Gravity.CENTER, 0, 0);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View arg0) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard of the currently focused view before the fetch starts.
                imm.hideSoftInputFromWindow(MPEZ.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);


                // Contact inputs and all result layouts are reset first, so an earlier bill never
                // stays on screen while a new fetch runs or after it fails.
                emailInput.setText("");
                mobileInput.setText("");
                billDetailsLayout.setVisibility(View.GONE);
                messageLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);

                // A fetch starts only when the IVRS ID is not empty and a network is available.
                // Otherwise an alert is shown, or the validator reports the empty field.
                if(validateIvrsId()){

                    if(NetworkUtils.isNetworkAvailable(MPEZ.this)) {
                      // A new task is made on every tap because an AsyncTask instance can be
                      // executed only once.
                      fetchTask = new BillFetchTask();
                      fetchTask.execute();
                    }
                    else{
                        // show alert for network Fail

                        message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                        alertHelper.showAlert(MPEZ.this, message, true );
                    }
                }
            }

        });



    }


    @Override
    protected void onDestroy() {
        // Cancels a pending or running fetch so it does not post results to a destroyed activity.
        // Passing true also interrupts the worker thread if it is blocked in the SOAP call.
        if(fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
        }
        super.onDestroy();


    }
    /**
     * Its Boolean result is true only when the reply looks like bill data. Every other outcome is
     * told apart afterwards by the text left in serverResponse.
     */
    private class BillFetchTask extends AsyncTask<String,Void,Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // For a cancelled task AsyncTask calls onCancelled instead of onPostExecute, so this
            // null is never unboxed there.
            if (isCancelled()) return null;
            Boolean success = false;
            // Reset so a reply left over from an earlier fetch cannot be mistaken for this one.
            serverResponse="null";
            String [] values = new String[1];
            values[0]=ivrsIdInput.getText().toString().trim();
            String[] names={"IVRSID"};
            try{
                // Sends a single parameter, IVRSID, holding the trimmed input text.
                serverResponse =SoapClient.callSoap("GetBillData",serviceUrl, names,values);
                // The empty-value marker is replaced with readable text. That text lacks BILL_MON,
                // so it later falls through to the last else branch and is shown in responseText.
                if(serverResponse.contains("anyType{}"))
                    serverResponse="No response from server!!";
                // The check is case-sensitive. For example, a reply containing BILL_MON and no
                // "Null" gives true, while the initial "Null" value or a reply with "Null" in it
                // gives false.
                if(!serverResponse.contains("Null")&&serverResponse.contains("BILL_MON"))
                    success=true;

            }
            catch(Exception ex){
                ex.printStackTrace();
                // Any failure, including a network or SOAP fault, becomes the marker that
                // onPostExecute matches with contains("Error").
                serverResponse="Error";

            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A missing key or a bad number inside the try jumps to the catch block and shows the
            // generic alert instead of bill details.
            if(result){
                // A missing key or a portal charge that is not a number ends the loop with an
                // alert. Fields assigned before the throw keep their new values, but the layouts
                // are not made visible.
                try {
                    JSONObject whole;
                    if(!serverResponse.equals("0")) {
                        whole = new JSONObject(serverResponse);
                        JSONArray array = whole.getJSONArray("MPEBJBLBILLDATA");
                        // Each record overwrites the same fields and views, so with several
                        // records the last one is shown and kept. An empty array shows nothing,
                        // since the clear step has already hidden the layouts.
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ivrsId = object.getString("IVRSID").toString();
                            String billMonth = object.getString("BILL_MON").toString();
                            String issueDate = object.getString("BILL_ISSUE_DATE").toString();
                            String netAmount = object.getString("BILL_NET_AMT").toString();
                            String surcharge = object.getString("SURCHRGE_DUE").toString();
                            billNet= object.getString("BILL_NET").toString();
                            firstCashDueDate= object.getString("FIRST_CASH_DUE_DATE").toString();
                            // Every hyphen becomes a slash, e.g. "a-b-c" becomes "a/b/c", and this
                            // form is both displayed and stored in BillInfo.
                            firstCashDueDate= firstCashDueDate.replace("-","/");
                            consumerName =  object.getString("CONS_NAME").toString();
                            String address = object.getString("ADD1").toString();
                            serviceId = object.getString("ServiceID").toString();
                            serviceName = object.getString("ServiceName").toString();
                            childServiceId = object.getString("ChildServiceId").toString();
                            childServiceName = object.getString("ChildServiceName").toString();
                            // "10" parses to 10.0. A non-numeric value throws
                            // NumberFormatException, which the multi-catch below handles like bad
                            // JSON.
                            portalCharge = Double.parseDouble(object.getString("PORTAL_CHARGE").toString());
                            userId = object.getString("U_ID").toString();

                            consumerNameText.setText(consumerName);
                            addressText.setText(address);
                            ivrsIdText.setText(ivrsId);
                            billMonthText.setText(billMonth);
                            issueDateText.setText(issueDate);
                            netAmountText.setText(netAmount);
                            billNetText.setText(billNet);
                            dueDateText.setText(firstCashDueDate);
                            surchargeText.setText(surcharge);

                            resultLayout.setVisibility(View.VISIBLE);
                            proceedButton.setVisibility(View.VISIBLE);
                            billDetailsLayout.setVisibility(View.VISIBLE);
                            // Hides any message from an earlier failed fetch now that bill details
                            // are shown.
                            messageLayout.setVisibility(View.GONE);

                            // Rebuilt for each record, so proceed uses the last record. The empty
                            // string is passed in the slot between address and portalCharge.
                            billDetails = new BillInfo(ivrsId, billMonth,issueDate, netAmount,billNet,firstCashDueDate,consumerName, address,"",portalCharge);

                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    message = "We caught some problem, Please try again later";
                    alertHelper.showAlert(MPEZ.this, message, true);
                }

            }else {
                // The exception marker is exactly "Error", so this branch catches it. It also
                // catches any server reply text that happens to contain "Error".
                if (serverResponse.contains("Error")) {

                    message = "We caught some problem, Please try again later";

                    alertHelper.showAlert(MPEZ.this, message, true);
                }

                else if(serverResponse.contains("Null")){
                    // Reached when the reply contains "Null", including the case where the initial
                    // "Null" value was never replaced.
                    message = "No Record Found!!";

                    alertHelper.showAlert(MPEZ.this, message, true);
                }
                else{
                    // The remaining replies are shown as they are. For example, "No response from
                    // server!!" from the empty-value case appears here in the message layout.
                    responseText.setText(serverResponse);
                    billDetailsLayout.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.VISIBLE);
                }
            }


        }
        @Override
        protected void onProgressUpdate(Void...params){


        }
        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the background call, and onPostExecute dismisses the
            // dialog again on completion.
            progressDialog.show();
        }

    }
}
