/*
 * Shows the amounts of the challans passed in through the intent, collects mobile, email and
 * driving-licence details, and submits them to a SOAP service before moving to the payment review
 * screen. onCreate fills the amount views from ChallanDetails. The licence radio group switches
 * between two paths: the licence path loads DL types through DlTypeLoadTask, and the no-licence
 * path adds a per-challan penalty to the amounts. The pay button runs validateInputs and then
 * ChallanSubmitTask, which sends values held in this activity's fields and opens ReviewPayment
 * only when the amount in the server's reply matches challanAmount. Both tasks share
 * progressDialog and responseText, and a session listener logs the user out on the first
 * interaction after expiry.
 */
package in.mpo.echallan;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.DonationTypeItem;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import model.ChallanDetails;

import model.PaymentDetails;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpopayment.ReviewPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form state lives in fields shared by the click listeners and both AsyncTasks. dlFlag and
 * dlNumberFlag record the radio choice and decide which fields validateInputs checks and what is
 * sent to the server.
 */
public class EChallanPreview extends Activity implements SessionListener {
    ChallanDetails challanDetails;
    /**
     * dlFlag starts at "0" and becomes "1" once either radio button is picked. dlNumberFlag starts
     * as "DLNumberNo", so until the licence option is chosen the licence checks in validateInputs
     * are skipped.
     */
    String challanType, mobileNo, emailId, dlNumber, dlType, alertMessage, responseText, dlFlag = "0", dlNumberFlag = "DLNumberNo";
    Context appContext;
    TextView challanNoView, baseAmountView, portalChargeView, penaltyView, fineView, totalView;
    EditText mobileInput, emailInput, licenseInput;
    List<DonationTypeItem> dlTypeOptions;
    ProgressDialog progressDialog;
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Endpoint for the InsertChallan call, resolved once when the activity object is constructed.
     */
    String serviceUrl = InputValidators.getServiceUrl("EChallanMPO");
    Spinner dlTypeSpinner;
    RadioGroup licenseRadioGroup;
    RelativeLayout headerLayout, noLicenseLayout, totalLayout;
    LinearLayout dlTypeRow, licenseLayout, detailsLayout;
    Button backButton, payButton;
    DlTypeLoadTask dlTypeTask;
    ChallanSubmitTask submitTask;
    /**
     * Per-challan penalty used only on the no-licence path: 1000 when the vehicle type is "2",
     * otherwise 3000. It stays 0 until that path is taken.
     */
    int penaltyRate = 0;
    /**
     * totalAmount includes the portal charge and is sent as TransactionAmount. challanAmount
     * leaves the portal charge out, is sent as BaseAmt and is compared with the amount in the
     * server's reply.
     */
    double totalAmount = 0d;
    /**
     * Passed unchanged into PaymentDetails on a successful submit.
     */
    String paymentType = "ETC";
    Double challanAmount = 0d;
    PaymentDetails paymentDetails;
    //Start Manage session Expired
    DatabaseManager kioskDetailsStore = null;
    /**
     * Set by onSessionExpired and read on the next user interaction.
     */
    private Boolean sessionExpired = false;
    DataRepository sessionTimer = null;
    String kioskDetailsKey = "KioskDetails";
    //End Manage session Expired

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // After expiry, any touch or key logs the kiosk out. Before expiry, each interaction
        // restarts the application's session timer, so continued use keeps the session alive.
        if (sessionExpired) {

            sessionTimer.logout(EChallanPreview.this);
        } else {
            ((LogOutApp) EChallanPreview.this.getApplication()).resetSessionTimer();
        }
    }

    @Override
    public void onSessionExpired() {
        sessionExpired = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echallan_payment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        kioskDetailsStore = new DatabaseManager(this, kioskDetailsKey);

        // sessionTimer is the helper onUserInteraction uses to log out once the session has
        // expired.
        sessionTimer = new DataRepository(this, kioskDetailsKey);

        // Start Setup onSessionExpired
        ((LogOutApp) this.getApplication()).registerSessionListener(this);
        // End Setup onSessionExpired

        //SessionTimeout Tracker
        ((LogOutApp) getApplication()).startSessionTimer();

        progressDialog = new ProgressDialog(EChallanPreview.this);

        appContext = getApplicationContext();
        // The list starts with a placeholder whose code "0" is what validateInputs treats as no DL
        // type chosen. DlTypeLoadTask rebuilds the list with this entry first.
        dlTypeOptions = new ArrayList<DonationTypeItem>();
        dlTypeOptions.add(new DonationTypeItem("0", "Select DL Type"));
        dlTypeSpinner = (Spinner) findViewById(R.id.spt_dlType);
        dlTypeRow = (LinearLayout) findViewById(R.id.dlTypeRow);
        licenseLayout = (LinearLayout) findViewById(R.id.licenseLayout);
        detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        noLicenseLayout = (RelativeLayout) findViewById(R.id.noLicenseLayout);
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);


        Intent challanReceivedBundle = getIntent();
        Bundle gotBasket = challanReceivedBundle.getExtras();
        // The caller must put a ChallanDetails parcelable under this key. Every amount and
        // identifier shown and submitted from this screen comes from it.
        challanDetails = gotBasket.getParcelable("ChallanDetails");

        if (challanDetails.getSource().equals("ITMS")) {
        }

        emailInput = (EditText) findViewById(R.id.txt_email);
        mobileInput = (EditText) findViewById(R.id.txt_mobile);
        licenseInput = (EditText) findViewById(R.id.txt_dlNumber);
        // Licence numbers are limited to 18 characters and pass through inputFilter, which accepts
        // letters, digits, hyphen, slash and space.
        licenseInput.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(18)});
        backButton = (Button) findViewById(R.id.btn_goBack);
        payButton = (Button) findViewById(R.id.btn_payNow);
        baseAmountView = (TextView) findViewById(R.id.baseAmount);
        challanNoView = (TextView) findViewById(R.id.challanNo);
        portalChargeView = (TextView) findViewById(R.id.protalCharge);
        penaltyView = (TextView) findViewById(R.id.penalty);
        totalView = (TextView) findViewById(R.id.totalAmount);
        fineView = (TextView) findViewById(R.id.fine);

        challanNoView.setText(challanDetails.getChallanIds().toString());
        String baseChal = Double.toString(challanDetails.getBaseAmount()).toString();
        baseAmountView.setText(baseChal);
        String portalCharge = Double.toString(challanDetails.getPortalCharge()).toString();
        portalChargeView.setText(portalCharge);
        penaltyView.setText("0");
        // Initial view before any radio choice, with no penalty: for a base of 500 and a portal
        // charge of 20 the total shows 520.0 and challanAmount is 500.
        totalAmount = challanDetails.getBaseAmount() + challanDetails.getPortalCharge();
        String total = Double.toString(totalAmount).toString();
        totalView.setText(total);
        challanAmount = challanDetails.getBaseAmount();

        final View titleBar = findViewById(R.id.page_title);
        TextView pageTitle = (TextView) titleBar.findViewById(R.id.pageTitle);
        ImageView logoHead = (ImageView) titleBar.findViewById(R.id.logoHeader);
        // The back handler is attached to the button found inside the title bar view, which goes
        // to the same screen as the system back key.
        Button backButton = (Button) titleBar.findViewById(R.id.btn_goBack);
        pageTitle.setText("eChallan Payment");
        logoHead.setImageResource(R.drawable.echallan_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Inputs are copied into fields at click time, so validateInputs and
                // ChallanSubmitTask both work from the same snapshot of the form.
                mobileNo = mobileInput.getText().toString().trim();
                emailId = emailInput.getText().toString().trim();
                dlNumber = licenseInput.getText().toString().trim();
                // The spinner's adapter holds DonationTypeItem entries, so the cast yields the
                // selected code. "0" means the placeholder is still selected.
                dlType = ((DonationTypeItem) dlTypeSpinner.getSelectedItem()).getCode();

                if (validateInputs()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Hides the on-screen keyboard before the progress dialog appears.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (NetworkUtils.isNetworkAvailable(EChallanPreview.this)) {
                        submitTask = new ChallanSubmitTask();
                        submitTask.execute();
                    } else {
                        alertMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
                        alertHelper.showAlert(EChallanPreview.this, alertMessage, true);
                    }
                }
            }
        });

        licenseRadioGroup = (RadioGroup) findViewById(R.id.rdgrp_license);
        licenseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int clickedButton) {
                // The network check comes before either branch because the licence path starts a
                // server call. With no connection only the alert is shown, and the flags and
                // amounts stay as they were.
                if (NetworkUtils.isNetworkAvailable(EChallanPreview.this)) {
                    if (clickedButton == R.id.rdb_yes) {
                        dlFlag = "1";
                        dlNumberFlag = "DLNumberYes";
                        // Resets the total to base plus portal charge, which drops any penalty
                        // added by an earlier choice of the no-licence option.
                        totalAmount = challanDetails.getBaseAmount() + challanDetails.getPortalCharge();

                        // Each selection of this option starts a new DL type request, and its
                        // reply replaces the spinner list.
                        dlTypeTask = new DlTypeLoadTask();
                        dlTypeTask.execute();

                        // Switching options clears the entered details, so values typed under the
                        // other option are not carried over into the submit.
                        mobileInput.setText("");
                        emailInput.setText("");
                        licenseInput.setText("");
                        dlTypeSpinner.setSelection(0);
                        dlTypeRow.setVisibility(View.VISIBLE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        licenseLayout.setVisibility(View.VISIBLE);
                        totalLayout.setVisibility(View.VISIBLE);
                        challanNoView.setText(challanDetails.getChallanIds().toString());
                        String baseChal = Double.toString(challanDetails.getBaseAmount()).toString();
                        baseAmountView.setText(baseChal);
                        String portalCharge = Double.toString(challanDetails.getPortalCharge()).toString();
                        penaltyView.setText("0");
                        portalChargeView.setText(portalCharge);
                        String total = Double.toString(totalAmount).toString();
                        totalView.setText(total);
                        challanAmount = challanDetails.getBaseAmount();

                    } else if (clickedButton == R.id.rdb_no) {
                        // dlFlag is "1" on this path as well. The choice between the options is
                        // carried by dlNumberFlag and by the penalty added to the amounts.
                        dlFlag = "1";
                        dlNumberFlag = "DLNumberNo";
                        // Worked example: vehicle type "2", three challans, base 500 and portal
                        // charge 20 give a penalty of 3 × 1000 = 3000, so challanAmount is 3500
                        // and totalAmount is 3520. Any other vehicle type uses 3000 per challan,
                        // giving 9000, 9500 and 9520.
                        if (challanDetails.getVehicleType().equals("2")) {
                            penaltyRate = 1000;
                            totalAmount = challanDetails.getBaseAmount() + (challanDetails.getChallanCount() * penaltyRate) + challanDetails.getPortalCharge();
                            challanAmount = challanDetails.getBaseAmount() + (challanDetails.getChallanCount() * penaltyRate);
                        } else {
                            penaltyRate = 3000;
                            totalAmount = challanDetails.getBaseAmount() + (challanDetails.getChallanCount() * penaltyRate) + challanDetails.getPortalCharge();
                            challanAmount = challanDetails.getBaseAmount() + (challanDetails.getChallanCount() * penaltyRate);
                        }
                        alertMessage = "If you don't have Driving Licence you will pay extra penalty 1000 for private and 3000 for commercial vehicle per challan";
                        alertHelper.showAlert(EChallanPreview.this, alertMessage, true);
                        mobileInput.setText("");
                        emailInput.setText("");
                        licenseInput.setText("");
                        // The spinner is reset and its row hidden. dlNumberFlag is "DLNumberNo"
                        // here, so validateInputs does not check the DL type or licence number on
                        // this path.
                        dlTypeSpinner.setSelection(0);
                        dlTypeRow.setVisibility(View.GONE);
                        licenseLayout.setVisibility(View.VISIBLE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        noLicenseLayout.setVisibility(View.VISIBLE);
                        totalLayout.setVisibility(View.VISIBLE);
                        challanNoView.setText(challanDetails.getChallanIds().toString());
                        String baseChal = Double.toString(challanDetails.getBaseAmount()).toString();
                        baseAmountView.setText(baseChal);
                        String portalCharge = Double.toString(challanDetails.getPortalCharge()).toString();
                        portalChargeView.setText(portalCharge);
                        // The penalty shown is the challan count times the rate, the same amount
                        // added to both totals above.
                        String penalty = Double.toString(challanDetails.getChallanCount() * penaltyRate).toString();
                        penaltyView.setText(penalty);
                        String total = Double.toString(totalAmount).toString();
                        totalView.setText(total);
                    }
                } else {
                    alertMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
                    alertHelper.showAlert(EChallanPreview.this, alertMessage, true);
                }
            }
        });

        final View footer_bar = findViewById(R.id.footer);
        ImageButton balance = (ImageButton) footer_bar.findViewById(R.id.balance);
        ImageButton powerH = (ImageButton) footer_bar.findViewById(R.id.powerH);
        ImageButton logout_icon = (ImageButton) footer_bar.findViewById(R.id.logout);
        ImageButton home_icon = (ImageButton) footer_bar.findViewById(R.id.home);
        ImageButton transaction_icon = (ImageButton) footer_bar.findViewById(R.id.transaction);
        // Footer buttons open other screens on top of this one. Logout passes the Logout and Flag
        // extras to LoginActivity.
        balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreview.this, KioskBalance.class);
                startActivity(intent);
            }
        });
        logout_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreview.this, LoginActivity.class);
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);
            }
        });
        home_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreview.this, MainActivity.class);
                startActivity(intent);
            }
        });
        transaction_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreview.this, TransactionActivity.class);
                startActivity(intent);
            }
        });

        // Binds the spinner to the placeholder-only list. DlTypeLoadTask calls this again after it
        // fills the list.
        populateDlTypeSpinner();
    }

    /**
     * Builds a fresh adapter over dlTypeOptions on each call, so changes made to the list are
     * shown once this method runs again.
     */
    public void populateDlTypeSpinner() {
        ArrayAdapter<DonationTypeItem> dlTypeAdapter = new ArrayAdapter<DonationTypeItem>(this, android.R.layout.simple_spinner_item, dlTypeOptions);
        dlTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dlTypeSpinner.setAdapter(dlTypeAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back opens GetChallanDtls as a new activity instead of finishing this one.
        Intent beckPageIntent = new Intent(EChallanPreview.this, GetChallanDtls.class);
        startActivity(beckPageIntent);
    }

    /**
     * Returning null keeps the typed text unchanged: for example, "DL-01" matches the pattern and
     * is kept. Text outside the pattern that comes from a SpannableStringBuilder has only the
     * characters @#$%^&*' removed. From any other source, the whole insertion is dropped.
     */
    InputFilter inputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String checkMe = source.toString().substring(start, end);
            String allowedCharacters = "[A-Za-z0-9-/ ]+";       // if you need to allow any other characters add them inside the square brackets []
            String result = null;
            if (checkMe.matches(allowedCharacters)) {
                // do nothing
            } else if (source instanceof SpannableStringBuilder) {
                result = checkMe.replaceAll("[@#$%^&*']", "");
            } else {
                result = "";
            }
            return result;
        }
    };

    /**
     * Sends the form to the InsertChallan SOAP operation and, on a usable reply, hands a
     * PaymentDetails to ReviewPayment.
     */
    private class ChallanSubmitTask extends AsyncTask<String, Void, Boolean> {
        private ChallanSubmitTask() {
        }

        protected void onPreExecute() {
            progressDialog.show();
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        protected Boolean doInBackground(String... params) {
            // Cancellation is checked only here, before the request starts. A task cancelled by
            // onDestroy returns null and does not reach onPostExecute.
            if (isCancelled()) return null;
            Boolean isResponse = false;
            responseText = "null";

            // Each value lines up with the name at the same index in paramName, so both arrays
            // must keep the same order and length of 15 entries. RedirectUrl is sent empty.
            String[] paramValue = {
                    challanDetails.getVehicleNumber(),
                    mobileNo,
                    dlFlag,
                    dlType,
                    dlNumber,
                    challanDetails.getVehicleType(),
                    String.valueOf(challanDetails.getChallanCount()),
                    Double.toString(challanAmount),
                    Double.toString(challanDetails.getPortalCharge()),
                    Double.toString(totalAmount),
                    challanDetails.getInsertedBy(),
                    challanDetails.getOwnerName(),
                    challanDetails.getChallanIds(),
                    emailId,
                    ""
            };
            String[] paramName = {
                    "VehicleNumber",
                    "MobileNo",
                    "ISdlValue",
                    "DrivingLicenseType",
                    "DrivingLicenseNumber",
                    "VehicleType",
                    "ChallanCount",
                    "BaseAmt",
                    "PortalCharge",
                    "TransactionAmount",
                    "InsertedBy",
                    "Name",
                    "Challanno",
                    "Email",
                    "RedirectUrl"
            };

            try {
                responseText = SoapClient.callSoap("InsertChallan",serviceUrl,paramName,paramValue);
                // A reply containing both anyType{} and null is replaced with a readable message.
                // That message then fails the success test below and is shown as an alert.
                if ((responseText.contains("anyType{}"))
                        && (responseText.contains("null"))) {
                    responseText = "No response from server!!";
                }

                // Success requires a pipe-delimited reply that does not contain the word Null. Any
                // other reply later becomes the alert text shown to the user.
                if ((!responseText.contains("Null"))
                        && (responseText.contains("|"))) {
                    isResponse = true;

                } else {
                    isResponse = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The marker "error" makes onPostExecute show a generic message instead of the
                // reply text.
                responseText = "error";
                isResponse = false;
            }

            return isResponse;
        }

        protected void onPostExecute(Boolean result){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (result.booleanValue()) {
                try {
                    if (!responseText.contains("Null")) {
                        // Quotes are stripped and each pipe becomes ## before splitting. A reply
                        // such as A|B|350.0 yields [A, B, 350.0], with the amount taken from index
                        // 2 and index 0 passed as the first PaymentDetails argument.
                        responseText = responseText.replace("\"", "");
                        responseText = responseText.replace("|", "##");
                        String[] splitValue = responseText.split("##");

                        // challanType is chosen from the source recorded in ChallanDetails and
                        // travels on in PaymentDetails.
                        if (challanDetails.getSource().contains("ITMS")) {
                            challanType = "EITMS";
                        } else {
                            challanType = "ETC1";
                        }

                        String paymentAmount = splitValue[2];

                        // The amounts must match to the paisa. The server
                        // amount is checked against challanAmount (base plus any penalty, without
                        // the portal charge), not against totalAmount.
                        if (Math.abs(challanAmount - Double.parseDouble(paymentAmount)) < 0.005) {
                            // The matched server amount and the portal charge are passed to
                            // PaymentDetails as separate values.
                            paymentDetails = new PaymentDetails(splitValue[0],challanDetails.getOwnerName(),paymentAmount,"eChallan",paymentType,"eChallan Payment",challanType,emailId,mobileNo,"Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT","",challanDetails.getPortalCharge(),"");
                            Intent receiptPageIntent = new Intent(EChallanPreview.this,ReviewPayment.class);
                            receiptPageIntent.putExtra("PaymentDetails",paymentDetails);
                            startActivity(receiptPageIntent);
                        } else {
                            alertMessage = "We are unable proceed your request";
                            alertHelper.showAlert(EChallanPreview.this, alertMessage, true);
                        }
                    }
                } catch (Exception e) {
                    // A reply with fewer than three parts, or with a non-numeric amount, throws
                    // and ends here. The exception is only printed and no alert is shown.
                    e.printStackTrace();
                }
            } else if (responseText.equals("error")) {
                alertMessage = "We are unable proceed your request";
                alertHelper.showAlert(EChallanPreview.this, alertMessage, true);
            } else {
                // Any other failure shows the server's reply itself, or the no-response message
                // set in doInBackground.
                alertHelper.showAlert(EChallanPreview.this, responseText, true);
            }
        }

        protected void onProgressUpdate(Void[] values){
        }

    }


    /**
     * Fetches the driving licence types from the DrivingLicenseType operation and loads them into
     * the spinner behind the placeholder entry.
     */
    private class DlTypeLoadTask extends AsyncTask<String, Void, Boolean> {
        private DlTypeLoadTask() {
        }

        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        protected Boolean doInBackground(String... params) {
            if (isCancelled()) return null;
            Boolean isResponse = false;

            responseText = "null";
            // This call uses the EChallan service URL, not the EChallanMPO one held in serviceUrl.
            String dlTypeUrl = InputValidators.getServiceUrl("EChallan");

            try {
                String resText = SoapClient.callSoap("DrivingLicenseType", dlTypeUrl,null,null);
                // The raw reply is wrapped as the value of a resTxt key so it can be parsed as a
                // JSONObject. Because the key is always added, the resTxt test below passes for
                // any reply not rejected for Null or anyType{}.
                responseText = "{\"resTxt\":" + resText + "}";

                if (responseText.contains("anyType{}")) {
                    responseText = "No response from server!!";
                }

                if ((!responseText.contains("Null")) && (responseText.contains("resTxt"))) {
                    isResponse = true;

                } else {
                    isResponse = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseText = "error";
                isResponse = false;
            }

            return isResponse;
        }

        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                try {
                    if (!responseText.equals("0")) {
                        // The list is cleared and the placeholder re-added, so repeated loads do
                        // not duplicate entries.
                        dlTypeOptions.removeAll(dlTypeOptions);
                        dlTypeOptions.add(new DonationTypeItem("0", "Select DL Type"));

                        // Removes escaped line breaks and the quotes around embedded objects, then
                        // all backslashes. This turns an array of quoted JSON strings into an
                        // array of plain objects, so a quoted "{...}" entry becomes the object
                        // {...}.
                        responseText = responseText.replaceAll("\\\\r\\\\n", "").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
                        responseText = responseText.replace("\\", "");

                        JSONObject resText = new JSONObject(responseText);
                        JSONArray gotResponse = resText.getJSONArray("resTxt");

                        // Each array entry must have Option_Code and Option_Desc. A missing key
                        // throws JSONException, which is only printed, and populateDlTypeSpinner
                        // is then skipped.
                        for (int index = 0; index < gotResponse.length(); index ++ ) {
                            JSONObject arrayContent = gotResponse.getJSONObject(index);
                            dlTypeOptions.add(new DonationTypeItem(arrayContent.getString("Option_Code").toString(), arrayContent.getString("Option_Desc").toString()));
                        }
                        populateDlTypeSpinner();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(Void[] values) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels whichever task is still pending or running when the activity is destroyed.
        // Cancelled tasks skip onPostExecute, so they do not update this activity's views
        // afterwards.
        if ((dlTypeTask != null) && (dlTypeTask.getStatus() != AsyncTask.Status.FINISHED)) {
            dlTypeTask.cancel(true);
        }

        if ((submitTask != null) && (submitTask.getStatus() != AsyncTask.Status.FINISHED)) {
            submitTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Runs every check without stopping at the first failure, so each invalid field gets its own
     * message. Returns true only if all checks pass.
     */
    private boolean validateInputs() {
        boolean validationResult = true;

        if (!InputValidators.checkNotEmpty(mobileInput, "Mobile No. can not be blank")) {
            validationResult = false;
        }

        if (!InputValidators.checkEmail(emailInput, false)) {
            validationResult = false;
        }

        if (!InputValidators.checkNotEmpty(emailInput, "Email ID can not be blank")) {
            validationResult = false;
        }

        if (!InputValidators.checkMinLength(mobileInput, "Mobile No Must be Contain 10 digits", 10)) {
            validationResult = false;
        }

        // Licence fields are checked only after the licence option has been chosen. dlType is the
        // code read from the spinner in the pay click handler.
        if (dlNumberFlag.equals("DLNumberYes")) {
            if (dlType.equals("0")) {
                alertMessage = "Please Select DL Type";
                alertHelper.showAlert(EChallanPreview.this, alertMessage,true);
                validationResult = false;
            }
            if (!InputValidators.checkNotEmpty(licenseInput, "Driving License No. can not be blank")) {
                validationResult = false;
            }
            if (!InputValidators.checkStartsWithLetter(licenseInput, "Driving License No. should start with alphabet")) {
                validationResult = false;
            }
        }
        return validationResult;
    }

}
