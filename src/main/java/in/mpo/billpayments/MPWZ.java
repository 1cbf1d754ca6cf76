/*
 * Activity for paying an electricity bill by IVRS ID. Tapping the clear button resets the payment
 * inputs and runs FetchBillTask, which calls the SOAP method "PostMPWZData" and fills the bill
 * views, the shared fields (totalAmount, minPayAmount, dataString, accountId) and pendingBill from
 * the "BillDetails" JSON. The pay buttons read that state, so a fetch must succeed before a
 * payment is sent. SubmitPaymentTask then sends "RAPDRPinsert" with dataString, the chosen amount,
 * email and mobile, builds a PaymentDetails from the reply and opens ReviewPayment. The activity
 * registers with LogOutApp as a session listener and ends the session on the first touch after
 * expiry.
 */
package in.mpo.billpayments;

import model.BillInfo;

import common.AppPreferences;

import model.PaymentDetails;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import android.widget.TextView;

import in.mpo.database.LogOutApp;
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

import ui.Alert;

public class MPWZ extends Activity implements SessionListener {

    /**
     * Shared between the click handlers and both tasks. Each task resets serverResponse before
     * calling the service; FetchBillTask writes dataString, totalAmount, minPayAmount and
     * accountId; the pay handlers write paymentAmount, which SubmitPaymentTask sends as "BillAmt".
     */
    String errorMessage, serverResponse = "Null", dataString, accountId, dueDate, totalAmount = "", paymentType, channelId, paymentAmount, billAmount, serviceId,
            serviceMessage, serviceName, childServiceId, childServiceName, consumerName, discomId, pendingText = "", minPayAmount, emailId, mobileNumber;
    CheckBox advanceCheckBox;
    RelativeLayout advanceInfoLayout;
    ImageButton infoButton;
    EditText ivrsIdField, advanceAmountField, mobileField, emailField;
    TextView headerView, resultView, ivrsLabelView, billMonthView, consumerNameView, addressView, currentDateView, billLabelView, dueLabelView, billDateView,
            totalLabelView, minPayLabelView, advanceLabelView, billAmountView, dueDateView, totalAmountView, accountIdView,titleView,helpTextView;
    Button fullPaymentButton, billPayButton, clearButton;
    /**
     * Passed into BillInfo on each fetch, so it is 0.0 unless an earlier submission already parsed
     * a "PortalCharge" value from its reply.
     */
    double portalCharge= 0.0;
    LinearLayout billLayout, amountLayout, errorLayout, dueDateLayout;
    ImageView logoView;
    PaymentDetails paymentDetails;
    /**
     * Rebuilt for every entry of a fetched "BillDetails" array. The normal pay path reads its
     * payable amount, so it holds the last bill fetched in this activity.
     */
    BillInfo pendingBill;
    Context appContext = null;
    private ProgressDialog progressDialog;

    AlertHelper messageDialog = new AlertHelper();

    Alert primaryAlert = null;
    Alert secondaryAlert = null;
    DonationTypeItem typeItem = null;

    DatabaseManager kioskPreferences = null;

    /**
     * Set only by onSessionExpired and never cleared here, so once expired, every later touch goes
     * to the logout path in onUserInteraction.
     */
    private Boolean sessionExpired = false;
    DataRepository idleMonitor = null;
    String prefsName = "KioskDetails";

    /**
     * Static, so it is resolved once when the class loads, from the key "MPWZ". Both SOAP calls
     * post to this address.
     */
    private static String serviceUrl = InputValidators.getServiceUrl("MPWZ");

    /**
     * Each applicable validator is called even after an earlier one fails, because the results are
     * kept in locals and combined only after every call. The advance amount is checked only when
     * the advance option is ticked; email is checked with the flag true.
     */
    private boolean validatePaymentFields() {
        boolean advancePayStatus = true;

        if(advanceCheckBox.isChecked()){
            advancePayStatus = InputValidators.checkNotEmpty(advanceAmountField, "Advance Payment can not be blank");
        }

        boolean phoneOk = InputValidators.checkPhone(mobileField, "Enter Valid Mobile No.") && advancePayStatus;

        return InputValidators.checkEmail(emailField, true) && phoneOk;
    }

    /**
     * Only requires that the IVRS field is non-empty. Its characters are already limited by
     * alphanumericFilter and the 20-character length filter.
     */
    private boolean validateIvrsId() {
        return InputValidators.checkNotEmpty(ivrsIdField, "Please Enter a valid value for IVRS ID");
    }   @Override
    public void onSessionExpired() {
        // Only records the expiry. The logout itself waits until the next user touch, which
        // onUserInteraction turns into a logout.
        sessionExpired = true;

    }

    /**
     * Re-enables the button for the current mode after a failed submission: billPayButton when
     * advance is ticked, fullPaymentButton otherwise. Only fullPaymentButton disables itself when
     * tapped.
     */
    public void enableSubmitButton(){
        if(advanceCheckBox.isChecked()){
            if(!billPayButton.isEnabled())billPayButton.setEnabled(true);
        }else {
            if(!fullPaymentButton.isEnabled())fullPaymentButton.setEnabled(true);
        }

    }

    /**
     * Binds views, starts the session timer through the application object and wires every
     * listener. No network call happens here; a fetch starts only from the clear button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpwz);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        appContext = getApplicationContext();
        progressDialog = new ProgressDialog(this);

        // Both helpers are opened on the same "KioskDetails" name; idleMonitor is the one used to
        // log out once the session has expired.
        kioskPreferences = new DatabaseManager(this, prefsName);
        idleMonitor = new DataRepository(this, prefsName);

        ((LogOutApp) getApplication()).registerSessionListener(this);
        ((LogOutApp) getApplication()).startSessionTimer();

        logoView = (ImageView) findViewById(R.id.logo);
        // Read from AppPreferences by the key "ChannelID" when the screen is created.
        channelId = AppPreferences.getInstance(appContext).getString("ChannelID");

        View headerLayout = (View) findViewById(R.id.header);

        TextView headerTitle = headerLayout.findViewById(R.id.title);
        // This local logoView hides the field of the same name. It is looked up inside the header
        // view, while the field at the top of onCreate comes from the activity layout.
        ImageView logoView = headerLayout.findViewById(R.id.logo);
        headerTitle.setText("MPWZ");
        logoView.setImageResource(R.drawable.wzc_logolite);

        Button backButton = headerLayout.findViewById(R.id.back_btn);

        // Starts BillPayments without finishing this activity, so this screen stays on the back
        // stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent(MPWZ.this, BillPayments.class);
                startActivity(returnIntent);
            }
        });

        billLayout = (LinearLayout) findViewById(R.id.billdetails);
        amountLayout = (LinearLayout)findViewById(R.id.advamountlayout);
        errorLayout = (LinearLayout)findViewById(R.id.serverResponse);
        advanceInfoLayout = (RelativeLayout) findViewById(R.id.advanceInfo);
        dueDateLayout = (LinearLayout) findViewById(R.id.duedate);
        infoButton = (ImageButton)findViewById(R.id.info);
        resultView = (TextView)findViewById(R.id.result);
        advanceCheckBox = (CheckBox)findViewById(R.id.advancePay);

        ivrsLabelView = (TextView)findViewById(R.id.ivrs);
        helpTextView =(TextView)findViewById(R.id.helpText);
        headerView = (TextView)findViewById(R.id.mpwzInfo);
        dueLabelView = (TextView)findViewById(R.id.due_date_label);
        billLabelView = (TextView)findViewById(R.id.bill_amount);
        totalLabelView = (TextView)findViewById(R.id.net_amount);
        minPayLabelView = (TextView)findViewById(R.id.currentdue_amount);
        advanceLabelView = (TextView)findViewById(R.id.advance_amount_label);
        titleView = (TextView)findViewById(R.id.title);
        clearButton = (Button)findViewById(R.id.btn_clear);
        fullPaymentButton = (Button)findViewById(R.id.pay);
        billPayButton = (Button)findViewById(R.id.paynow);


        mobileField = (EditText)findViewById(R.id.mobile);
        emailField = (EditText)findViewById(R.id.email);
        ivrsIdField = (EditText)findViewById(R.id.ivrsID);
        advanceAmountField = (EditText)findViewById(R.id.advance_amount);
        // Caps the advance amount at 10 characters. The numeric limits are checked later in the
        // billPayButton handler.
        advanceAmountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        consumerNameView = (TextView)findViewById(R.id.consumerName);
        addressView = (TextView)findViewById(R.id.address);
        helpTextView = (TextView)findViewById(R.id.helpText);

        accountIdView = (TextView)findViewById(R.id.accountId);
        billMonthView = (TextView)findViewById(R.id.billmonth);
        billDateView = (TextView)findViewById(R.id.billdate);
        billAmountView = (TextView)findViewById(R.id.billamount);
        dueDateView = (TextView)findViewById(R.id.due_date);
        currentDateView = (TextView)findViewById(R.id.currentDate);
        totalAmountView = (TextView)findViewById(R.id.total_amount);

        ivrsIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        // setFilters replaces the whole filter array, so this call keeps the 20-character limit
        // and adds alphanumericFilter.
        ivrsIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), alphanumericFilter});

        // Builds a new popup from guide_layout on each tap. Its close button dismisses only the
        // popup created by that tap.
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                LayoutInflater layoutInflater
                        = (LayoutInflater)getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated with a null root, so the popup's own WRAP_CONTENT size sets the layout,
                // not a parent.
                final View popupView = layoutInflater.inflate(R.layout.guide_layout, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                Button btnClose = (Button)popupView.findViewById(R.id.close);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }});

                // Shown centred on screen, anchored to the tapped button so it opens in this
                // screen's window.
                popupWindow.showAtLocation(arg0, Gravity.CENTER, 0, 0);

            }});

        // The bottom navigation bar starts the balance, transaction, home and logout screens; none
        // of them finishes this activity.
        View navBar = findViewById(R.id.navigationBar);
        ImageButton balanceButton = navBar.findViewById(R.id.balance_btn);
        ImageButton transactionsButton = navBar.findViewById(R.id.trans_btn);
        ImageButton homeButton = navBar.findViewById(R.id.home_btn);
        ImageButton logoutButton = navBar.findViewById(R.id.logout_btn);
        ImageButton transact_button = navBar.findViewById(R.id.transact_btn);

        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MPWZ.this, KioskBalance.class);
                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extras "Logout"="Y" and "Flag"="GetLogout" tell LoginActivity that it was
                // opened for logout, not for a fresh login.
                Intent intent = new Intent(MPWZ.this, LoginActivity.class);
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);

            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MPWZ.this, MainActivity.class);
                startActivity(intent);
            }
        });

        transact_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MPWZ.this, TransactionActivity.class);
                startActivity(intent);
            }
        });

        // Ticking shows every advance section. Unticking hides and clears only the amount field,
        // so the info, due-date and amount layouts stay visible until the clear button or a new
        // fetch changes them.
        advanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(isChecked){
                    advanceInfoLayout.setVisibility(View.VISIBLE);
                    dueDateLayout.setVisibility(View.VISIBLE);
                    advanceAmountField.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.VISIBLE);
                }else {
                    advanceAmountField.setVisibility(View.GONE);
                    advanceAmountField.setText("");
                }
            }
        });

        // Acts as reset-and-fetch: it clears the email, mobile and advance inputs, unticks
        // advance, hides the bill, error and advance sections, and fetches again when the IVRS
        // field is not empty. The IVRS ID itself is kept.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide Keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the window token of the focused view.
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                advanceAmountField.setText("");
                emailField.setText("");
                mobileField.setText("");
                advanceCheckBox.setChecked(false);
                billLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                advanceInfoLayout.setVisibility(View.GONE);
                // Without network access, an alert is shown and no task starts, so the bill
                // sections stay hidden.
                if(validateIvrsId()){

                    if (NetworkUtils.isNetworkAvailable(MPWZ.this)) {
                        new FetchBillTask().execute();
                    } else {
                        errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                        messageDialog.showAlert(MPWZ.this, errorMessage, true);
                    }

                }
            }
        });

        // Pays the full totalAmount. It disables itself before starting the task to block repeat
        // taps; enableSubmitButton turns it back on if the submission fails.
        fullPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validatePaymentFields()){
                    fullPaymentButton.setEnabled(false);
                    paymentAmount = totalAmount;
                    new SubmitPaymentTask().execute();
                }
            }
        });


        // Starts with totalAmount as a default; each path below replaces it before submitting.
        billPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentAmount = totalAmount;
                if(advanceCheckBox.isChecked()){
                    if(validateIvrsId() && validatePaymentFields()){
                        String advanceAmountStr =  advanceAmountField.getText().toString().trim();
                        paymentType = "Advance";
                        // The advance amount must be above 20, below 99001 and above minPayAmount,
                        // all strict comparisons. Example with minPayAmount "500": 450 passes the
                        // first two checks but fails the third and shows the minimum alert, 25000
                        // is sent, and 20 is rejected by the first check.
                        if(Double.parseDouble(advanceAmountStr)>20){
                            if(Double.parseDouble(advanceAmountStr)<99001){
                                if(Double.parseDouble(advanceAmountStr)> Double.parseDouble(minPayAmount)){
                                    paymentAmount = advanceAmountStr;
                                    new SubmitPaymentTask().execute();
                                }else {
                                    errorMessage = "Advance Amount should be greater to Rs. " + minPayAmount + "/-";
                                    messageDialog.showAlert(MPWZ.this, errorMessage, true);
                                }

                            }else {
                                errorMessage = "Advance Pay Amount Should not be Greater than 99000/- Rs.";
                                messageDialog.showAlert(MPWZ.this, errorMessage, true);
                            }
                        }else {
                            errorMessage = "Advance Amount should be greater to Rs. 20/-";
                            messageDialog.showAlert(MPWZ.this, errorMessage, true);
                        }
                    }
                }else if(validatePaymentFields()){
                    // The normal path pays the amount held by the last fetched BillInfo. A zero
                    // amount is refused with a hint to use the advance option instead of sending a
                    // zero payment.
                    paymentAmount = pendingBill.getPayableAmount();
                    paymentType = "Normal";
                    if(Double.parseDouble(paymentAmount)!=0.0){
                        new SubmitPaymentTask().execute();
                    }else {
                        errorMessage = "Your Bill Amount is Rs. 0/-. Please use Advance Payment Option!";
                        messageDialog.showAlert(MPWZ.this, errorMessage, true);
                    }
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Overrides the activity hook that runs on every touch or key event, so session handling needs
     * no listener on each view.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Once onSessionExpired has run, any touch logs the user out. Before that, each touch
        // restarts the session timer.
        if (sessionExpired) { idleMonitor.logout(this); } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }
    }

    // Rejects any input that contains characters other than letters and digits
    InputFilter alphanumericFilter = new InputFilter() {
        // Returning "" drops the whole inserted chunk, while null accepts it as typed. Pasting
        // "AB-12" inserts nothing, because a single non-alphanumeric character rejects the entire
        // source range.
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

    /**
     * Looks up the bill for the entered IVRS ID. The Boolean result is true only when the reply
     * holds a "BillDetails" section and no "Null".
     */
    private class FetchBillTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            if (isCancelled()) return null;

            Boolean result = false;

            // Reset so that a value left by an earlier request cannot be read as this one's reply.
            serverResponse = "null";

            String MethodName = "PostMPWZData";

            // Names and values are paired by index in the SOAP call; the only parameter is
            // "IVSRNo", set to the trimmed IVRS ID.
            String[] parameters = {"IVSRNo"};
            String[] values = {ivrsIdField.getText().toString().trim()};

            try {

                serverResponse = SoapClient.callSoap(MethodName, serviceUrl, parameters, values);

                // An empty reply containing "anyType{}" becomes a readable message. It has no
                // "BillDetails", so onPostExecute shows it in the error layout.
                if (serverResponse.contains("anyType{}")) {    serverResponse = "No response from server!!"; }

                // All checks are case-sensitive: "Null" means no record, and any reply without
                // "BillDetails" is treated as a failure.
                if (!serverResponse.contains("Null") && serverResponse.contains("BillDetails")) {
                    result = true;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // The lowercase "error" set here matches neither "Error" nor "Null" in
                // onPostExecute, so it is shown as text in the error layout.
                serverResponse = "error"; }
            return result;
        }
        @Override
        protected void onProgressUpdate(Void... values) {


        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            // On success the JSON fills the views and shared fields. On failure the reply text
            // picks an alert or the inline error layout.
            if (result) {
                try {
                    if (!serverResponse.equals("0")) {
                        JSONObject resultJson = new JSONObject(serverResponse);
                        JSONArray jsonArray = resultJson.getJSONArray("BillDetails");
                        String billAmount, currentDate, consumerAddress;
                        // Every entry overwrites the same fields and views, so with several
                        // entries the last one wins. An empty array changes nothing and leaves the
                        // sections hidden by the clear button still hidden.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            accountId = jsonObject.getString("AccountID").toString();
                            String billMonth = jsonObject.getString("BillMonth").toString();
                            String billDate = jsonObject.getString("BillDate").toString();
                            billAmount = jsonObject.getString("BillAmt").toString();
                            // Dashes become slashes only for display, e.g. "05-06-2024" is shown
                            // as "05/06/2024"; the due date gets the same change below.
                            currentDate = jsonObject.getString("CurrentDate").toString().replace("-", "/");
                            totalAmount = jsonObject.getString("TotalAmt").toString();
                            minPayAmount = jsonObject.getString("MinPayAmt").toString();
                            dueDate = jsonObject.getString("DueDate").toString();
                            dueDate = dueDate.replace("-", "/");
                            consumerName = jsonObject.getString("ConsumerName").toString();
                            consumerAddress = jsonObject.getString("ConsumerAdd").toString();
                            discomId = jsonObject.getString("DiscomID").toString();
                            dataString = jsonObject.getString("dataString").toString();

                            consumerNameView.setText("Consumer Name : "+consumerName);
                            addressView.setText("Consumer Address : "+consumerAddress);
                            accountIdView.setText(accountId);
                            billMonthView.setText(billMonth);
                            billDateView.setText(billDate);
                            billAmountView.setText(billAmount);
                            totalAmountView.setText(totalAmount);
                            dueDateView.setText(dueDate);
                            currentDateView.setText(currentDate);

                            // After a fetch only billPayButton is visible, so fullPaymentButton
                            // cannot be tapped until the layout changes it again.
                            fullPaymentButton.setVisibility(View.GONE);
                            billPayButton.setVisibility(View.VISIBLE);
                            amountLayout.setVisibility(View.VISIBLE);
                            advanceInfoLayout.setVisibility(View.VISIBLE);
                            dueDateLayout.setVisibility(View.VISIBLE);
                            amountLayout.setVisibility(View.VISIBLE);
                            billLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);

                            // Strips ".00" only after the views were set, so the screen keeps
                            // "1250.00" while totalAmount becomes "1250". A value such as
                            // "1250.50" is left unchanged.
                            billAmount = billAmount.replace(".00","");
                            totalAmount = totalAmount.replace(".00","");

                            // Built with the stripped amounts, so the normal pay path sends "1250"
                            // rather than "1250.00".
                            pendingBill = new BillInfo(accountId, billMonth, billDate, billAmount, totalAmount, dueDate, consumerName, consumerAddress, discomId, portalCharge);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {

                // An "Error" reply shows a generic alert and a "Null" reply shows "No Record
                // Found!!". Any other text, such as the no-response message, is shown inline and
                // the bill section is hidden.
                if(serverResponse.contains("Error")){
                    errorMessage = "We caught some problem, Please try again later";
                    messageDialog.showAlert(MPWZ.this, errorMessage, true);
                }else if(serverResponse.contains("Null")){
                    errorMessage = "No Record Found!!";
                    messageDialog.showAlert(MPWZ.this, errorMessage, true);
                }else {
                    resultView.setText(serverResponse);
                    billLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the payment built from the last fetch and opens ReviewPayment when the reply has a
     * "BillDetails" section.
     */
    private class SubmitPaymentTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        @Override
        @SuppressLint("WrongThread")
        protected Boolean doInBackground(String... params) {
            if (isCancelled()) return null;

            Boolean result = false;

            serverResponse = "null";

            String MethodName = "RAPDRPinsert";

            // Stored in fields as well, for use in this task's background call.
            emailId = emailField.getText().toString().trim();
            mobileNumber = mobileField.getText().toString().trim();

            // Paired by index: dataString comes from the fetch, BillAmt is the paymentAmount
            // chosen by the tapped pay button.
            String[] parameters = {"dataString","BillAmt","EMailID","MobileNo"};
            String[] values = {dataString,paymentAmount,emailId,mobileNumber};

            try {

                serverResponse = SoapClient.callSoap(MethodName, serviceUrl, parameters, values);

                // A reply containing "anyType{}" is replaced with the readable message here too,
                // so it reaches the inline error layout.
                if (serverResponse.contains("anyType{}")) {    serverResponse = "No response from server!!"; }

                // As in the fetch, success needs "BillDetails" and no "Null". Any other reply
                // is shown in the error layout.
                if (!serverResponse.contains("Null") && serverResponse.contains("BillDetails")) {
                    result = true;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // The lowercase "error" matches neither check in onPostExecute, so it ends up in
                // the error layout and the button is re-enabled.
                serverResponse = "error"; }
            return result;
        }
        @Override
        protected void onProgressUpdate(Void... values) {


        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) { progressDialog.dismiss(); }

            if (result) {
                try {
                    if (!serverResponse.equals("0")) {
                        JSONObject resultJson = new JSONObject(serverResponse);
                        JSONArray jsonArray = resultJson.getJSONArray("BillDetails");

                        // These locals hide the EditText fields of the same name, so the fields
                        // are reached through MPWZ.this.
                        String mobileField, emailField;
                        emailField = MPWZ.this.emailField.getText().toString().trim();
                        mobileField = MPWZ.this.mobileField.getText().toString().trim();
                        // As in the fetch, the last entry wins. A non-numeric "PortalCharge"
                        // throws NumberFormatException, caught below together with JSON errors.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            billAmount = jsonObject.getString("BillAmt").toString();
                            serviceId = jsonObject.getString("ServiceID").toString();
                            serviceName = jsonObject.getString("ServiceName").toString();
                            childServiceId = jsonObject.getString("ChildServiceId").toString();
                            childServiceName = jsonObject.getString("ChildServiceName").toString();
                            serviceMessage = jsonObject.getString("MSG").toString();
                            portalCharge = Double.parseDouble(jsonObject.getString("PortalCharge").toString());
                        }

                        // Joins accountId and consumerName from the fetch with the service details
                        // from this reply and the typed email and mobile. Two slots are passed as
                        // empty strings.
                        paymentDetails = new PaymentDetails(accountId, consumerName, billAmount, serviceName, serviceId, childServiceName, childServiceId, emailField, mobileField, serviceMessage, "", portalCharge, "");
                        Intent intent = new Intent(MPWZ.this, ReviewPayment.class);
                        intent.putExtra("PaymentDetails",paymentDetails);
                        // On success the pay button stays disabled, since the flow moves on to
                        // ReviewPayment.
                        startActivity(intent);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // Re-enables the button after a parse failure so the user can try again
                    // without fetching the bill again.
                    enableSubmitButton();
                }
            }else {
                // Unlike the fetch, "Null" here gets the same generic alert as "Error", since it
                // signals a failed insert rather than a missing record.
                if(serverResponse.contains("Error") || serverResponse.contains("Null")){
                    errorMessage = "We caught some problem, Please try again later";
                    messageDialog.showAlert(MPWZ.this, errorMessage, true);
                }
                else {
                    resultView.setText(serverResponse);
                    billLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                // Runs for every failed reply, whether it showed an alert or the inline error
                // text.
                enableSubmitButton();
            }
        }
    }

}
