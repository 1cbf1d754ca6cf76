/*
 * Shows a preview of the traffic challans passed in by the previous screen, collects contact and
 * driving-licence details, builds a JSON request and submits it over SOAP before handing off to
 * payment review. onCreate reads ChallanDetails and the challan list from the launching intent,
 * fills the amount labels and wires every listener. The licence radio group sets payableAmount and
 * dlNumberMode, which validateInputs reads, and choosing Yes starts DlTypeLoadTask to fill the
 * spinner. The pay button validates, assembles insertRequestJson and runs InsertChallanTask, whose
 * PayableAmt is checked against the local amount before ReviewPayment opens. Session expiry is
 * tracked through the application's timer and the sessionExpired flag.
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
import model.ChallanRow;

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
import android.widget.RadioButton;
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

@SuppressWarnings("ALL")
public class EChallanPreviewPHP extends Activity implements SessionListener {
    /**
     * Both task references are kept as fields so that onDestroy can cancel whichever one is still
     * running.
     */
    DlTypeLoadTask dlTypeTask;
    InsertChallanTask insertTask;
    /**
     * Set by the session callback and read on the next user interaction, which then logs out
     * instead of resetting the timer.
     */
    private Boolean sessionExpired = false;
    DataRepository sessionMonitor = null;
    ArrayList<ChallanRow> challanList = new ArrayList<ChallanRow>();
    ChallanDetails challanDetails;
    /**
     * payableAmount is the amount sent to the server and compared against its reply. It starts as
     * the base amount and is overwritten by the radio listener for Yes or by the pay handler for
     * No. baseAmount only feeds the displayed total.
     */
    Double baseAmount = 0.00, payableAmount = 0.00;
    double totalAmount = 0.00;
    int challanCount = 0;
    PaymentDetails paymentDetails;
    /**
     * dlTypeResponse is shared by both tasks and holds the raw reply, a placeholder message or the
     * marker "error". insertRequestJson is written on the UI thread before InsertChallanTask
     * starts and is read in its background step. serviceId is overwritten from the server reply.
     */
    String dlTypeResponse, serviceName = InputValidators.getServiceUrl("EChallanMPO"), insertRequestJson = "", alertMessage, serviceId = "ETC", childServiceId;
    EditText mobileField, emailField, dlNumberField;
    String mobileNo, email, dlNumber, dlType;
    AlertHelper alertDialog = new AlertHelper();
    DatabaseManager kioskStore = null;
    /**
     * dlNumberMode decides whether validateInputs checks the licence fields. Only "DLNumberYes"
     * turns those checks on.
     */
    String challanIds, dlSelectedFlag = "0", kioskPrefKey = "KioskDetails", dlNumberMode = "DLNumberNo";
    TextView challanIdsText, amountText, fineText, taxText, totalText, extraText, penaltyText;
    RadioGroup dlOptionGroup;
    List<DonationTypeItem> dlTypes = new ArrayList<DonationTypeItem>();
    Spinner dlTypeSpinner;
    Button backButton, payButton;
    LinearLayout dlNumberRow, dlNumberLayout, dlOptionRow;
    ProgressDialog progressDialog;
    RelativeLayout noDlRow, dlYesRow, summaryRow, penaltyRow, penaltyDetailRow;
    Context appContext;

    /**
     * Back, from the device or from the header button, opens the challan details screen in place
     * of the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(EChallanPreviewPHP.this, GetChallanDtlsPHP.class));
    }

    @Override
    public void onSessionExpired() {
        sessionExpired = true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // After the session-expired callback has set the flag, the next touch logs out. Until then
        // each touch is reported to the application.
        if (sessionExpired) {
            // The repository was built in onCreate with the kiosk preference key, so logout works
            // against the same stored kiosk data.
            sessionMonitor.logout(EChallanPreviewPHP.this);
        } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echallan_preview);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both helpers are opened on the same preference name, kioskPrefKey.
        kioskStore = new DatabaseManager(this, kioskPrefKey);
        sessionMonitor = new DataRepository(this, kioskPrefKey);

        LogOutApp app = ((LogOutApp) getApplication());
        // The listener is registered before the timer starts, so an expiry can always reach
        // onSessionExpired.
        app.registerSessionListener(EChallanPreviewPHP.this);
        app.startSessionTimer();

        progressDialog = new ProgressDialog(EChallanPreviewPHP.this);

        appContext = getApplicationContext();

        // The placeholder has code "0". validateInputs treats that code as "no DL type chosen", so
        // it must stay at index 0.
        dlTypes.add(new DonationTypeItem("0", "Select DL Type"));

        dlTypeSpinner = (Spinner) findViewById(R.id.dlTypeSpinner);

        emailField = (EditText) findViewById(R.id.email);

        mobileField = (EditText) findViewById(R.id.mobile);

        dlNumberField = (EditText) findViewById(R.id.dlNumber);

        // The character filter runs first and the 18-character length limit second, so removed
        // characters do not count toward the limit.
        InputFilter[] filters = new InputFilter[2];

        filters[0] = alphaNumericFilter;
        filters[1] = new InputFilter.LengthFilter(18);

        dlNumberField.setFilters(filters);

        backButton = (Button) findViewById(R.id.backBtn);
        payButton = (Button) findViewById(R.id.payBtn);

        amountText = (TextView) findViewById(R.id.amount);
        challanIdsText = (TextView) findViewById(R.id.challanNo);
        fineText = (TextView) findViewById(R.id.fine);
        taxText = (TextView) findViewById(R.id.tax);
        penaltyText = (TextView) findViewById(R.id.penalty);
        totalText = (TextView) findViewById(R.id.total);

        extraText = (TextView) findViewById(R.id.extra);

        dlTypeSpinner = (Spinner) findViewById(R.id.dlTypeSpinner);
        dlNumberLayout = (LinearLayout) findViewById(R.id.dlNumberLayout);
        dlOptionRow = (LinearLayout) findViewById(R.id.dlOptionRow);

        dlNumberRow = (LinearLayout) findViewById(R.id.dlNumberRow);

        noDlRow = (RelativeLayout) findViewById(R.id.nodlRow);
        dlYesRow = (RelativeLayout) findViewById(R.id.dlYesRow);
        summaryRow = (RelativeLayout) findViewById(R.id.summaryRow);
        penaltyDetailRow = (RelativeLayout) findViewById(R.id.penaltyDetailRow);
        penaltyRow = (RelativeLayout) findViewById(R.id.penaltyRow);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The extras must carry both ChallanDetails and eChallanList. Without them the reads below
        // fail before the screen is built.
        challanDetails = bundle.getParcelable("ChallanDetails");

        challanList = (ArrayList<ChallanRow>) getIntent().getSerializableExtra("eChallanList");

        payableAmount = challanDetails.getBaseAmount();
        challanIds = challanDetails.getChallanIds().toString();

        // The comma-separated ids are shown one per line. The radio listener later resets this
        // label to the unbroken list.
        challanIdsText.setText(challanIds.replace(",", ",\n"));
        // The labels are crossed over: fineText shows the portal charge and taxText shows the
        // fine.
        String amountStr = Double.toString(challanDetails.getBaseAmount()).toString();
        amountText.setText(amountStr);
        String fineStr = Double.toString(challanDetails.getPortalCharge()).toString();
        String penaltyStr = Double.toString(challanDetails.getFine()).toString();
        fineText.setText(fineStr);
        taxText.setText(penaltyStr);
        penaltyText.setText("0.0");
        // Initial total is amount + fine + portal charge. fineText shows the portal charge, taxText
        // shows the fine, and the penalty label starts at 0.0.
        totalAmount = challanDetails.getBaseAmount() + challanDetails.getFine() + challanDetails.getPortalCharge();
        String totalStr = Double.toString(totalAmount).toString();
        totalText.setText(totalStr);

        // Penalty rows are shown only for a penalty of at least 1.0. The same threshold in the pay
        // handler skips the licence question.
        if (challanDetails.getPenalty() < 1.0) {
            penaltyRow.setVisibility(View.GONE);
            penaltyDetailRow.setVisibility(View.GONE);
        } else {
            penaltyRow.setVisibility(View.VISIBLE);
            penaltyDetailRow.setVisibility(View.VISIBLE);
        }

        View headView = findViewById(R.id.echallan_preview_header);
        TextView titleView = (TextView) headView.findViewById(R.id.bannerTextView);
        ImageView logoView = (ImageView) headView.findViewById(R.id.logoImageView);
        Button headBackButton = (Button) headView.findViewById(R.id.backBtn);

        titleView.setText("eChallan Payment");
        logoView.setImageResource(R.drawable.echallan);
        headBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNo = mobileField.getText().toString().trim();
                email = emailField.getText().toString().trim();
                dlNumber = dlNumberField.getText().toString().trim();
                // getSelectedItem is never null here because the placeholder item is always in the
                // adapter.
                DonationTypeItem item = (DonationTypeItem) dlTypeSpinner.getSelectedItem();
                dlType = item.getCode();
                // validateInputs shows its own field errors. A false result simply leaves the
                // click with no further action.
                if (validateInputs()) {
                    Boolean validated = true;

                    String selectedOption = "";
                    // Below the 1.0 threshold the licence radio group is hidden and not required,
                    // so the No pricing is used automatically.
                    if (challanDetails.getPenalty() < 1.0) {
                        selectedOption = "No";
                    } else {
                        // A penalty of 1.0 or more requires a Yes or No choice. With none checked,
                        // validated turns false and the "Please Select Driving License!" alert
                        // follows.
                        if (dlOptionGroup.getCheckedRadioButtonId() != -1) {
                            int selectedId = dlOptionGroup.getCheckedRadioButtonId();
                            RadioButton radioButton = (RadioButton) findViewById(selectedId);
                            selectedOption = radioButton.getText().toString();
                        } else {
                            validated = false;
                        }
                    }

                    if (validated) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        //Find the currently focused view, so we can grab the correct window token from it.
                        View view = getCurrentFocus();
                        // getCurrentFocus can return null when no view has focus. The keyboard is
                        // hidden before any network step or alert.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        if (NetworkUtils.isNetworkAvailable(EChallanPreviewPHP.this)) {
                            double amount = 0;
                            String dlOption = "0", extraPenaltyCharges = "0";
                            // The option is matched by the radio button's visible text, so these
                            // literals must match the layout labels exactly.
                            if (selectedOption.equals("Yes")) {
                                insertRequestJson = "";
                                // With a licence, payableAmount was set to the challan amount
                                // and fine when "Yes" was checked.
                                amount = payableAmount;
                                dlOption = "1";
                            } else if (selectedOption.equals("No")) {
                                // Without a licence the DL fields are sent empty. The amount adds
                                // the penalty, for example 1000 + 500 + 1000 = 2500, and
                                // payableAmount is updated to match for the later reply check.
                                dlType = "";
                                dlNumber = "";
                                amount = challanDetails.getBaseAmount() + challanDetails.getFine() + challanDetails.getPenalty();
                                payableAmount = amount;
                                insertRequestJson = "";
                                dlOption = "0";
                            }

                            // The request is built by string concatenation. JSONObject.quote
                            // escapes and quotes each text value, while totalAmount is written as
                            // a bare number.
                            insertRequestJson = "{\"totalAmount\": " + amount + "," +
                                    "\"compound_data\": {\"part1\": {\"vehicle_no\": " + JSONObject.quote(challanDetails.getVehicleNumber()) + ",\"user_name\": " + JSONObject.quote(challanDetails.getOwnerName()) + ",\"is_driving_License\": " + JSONObject.quote(dlOption) + ",\"mobile\": " + JSONObject.quote(mobileNo) + ",\"email\":" + JSONObject.quote(email) + ",\"DLTYPE\":" + JSONObject.quote(dlType) + ",\"DLNO\":" + JSONObject.quote(dlNumber) + "},\"part2\": [";
                            // Each selected id is looked up in the full challan list. A row
                            // matching an id several times adds one entry per match.
                            String ids[] = challanDetails.getChallanIds().split(",");
                            // One part2 entry per selected challan found in the challan list
                            String challanEntries = "";

                            try {

                                for (int q = 0; q < ids.length; q++) {
                                    for (int w = 0; w < challanList.size(); w++) {

                                        if (ids[q].equals(challanList.get(w).getChallanId())) {
                                            // Only the No path sends each row's own charges as
                                            // DL_penalty_charge. The Yes path and any unmatched
                                            // row send 0.
                                            if (selectedOption.equals("No")) {
                                                extraPenaltyCharges = challanList.get(w).getCharges();
                                            } else {
                                                extraPenaltyCharges = "0";
                                            }
                                            challanEntries += "{\"Challan_id\": " + JSONObject.quote(challanList.get(w).getChallanId()) + ",\"ServiceProvider\": " + JSONObject.quote(challanList.get(w).getChallanType()) + ",\"Veh_type\": " + challanList.get(w).getVehicleType() + ",\"extra_Penalty\": " + challanList.get(w).getExtraPenalty() + ",\"DL_penalty_charge\": " + extraPenaltyCharges + "},";
                                            // Reset after every entry so one row's charge cannot
                                            // carry into the next match.
                                            extraPenaltyCharges = "0";
                                        }

                                    }
                                }
                                // Removes the trailing comma. For example, "{a},{b}," becomes
                                // "{a},{b}". With no matches the string stays empty, and part2 is
                                // sent as an empty array.
                                if (challanEntries.contains("},")) {
                                    challanEntries = challanEntries.substring(0, challanEntries.length() - 1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Closes the part2 array, compound_data and the outer object opened
                            // above.
                            insertRequestJson += challanEntries + "]}}";

                            insertTask = new InsertChallanTask();
                            insertTask.execute();
                        } else {
                            alertMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
                            alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                        }

                    } else {
                        alertMessage = "Please Select Driving License!";
                        alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                    }

                }
            }
        });

        // The group is looked up after the pay listener is attached. That listener reads it only
        // when clicked, by which time it is set.
        dlOptionGroup = (RadioGroup) findViewById(R.id.dlOption);

        dlOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Offline, the radio change is kept, but no amounts or views are updated and only
                // the alert is shown.
                if (NetworkUtils.isNetworkAvailable(EChallanPreviewPHP.this)) {

                    if (checkedId == R.id.dlYes) {
                        dlSelectedFlag = "1";
                        dlNumberMode = "DLNumberYes";
                        // Yes pricing leaves out the penalty. For example, base 1000 and fine 500
                        // give payableAmount 1500, and with a portal charge of 20 the total label
                        // reads 1520.0.
                        payableAmount = challanDetails.getBaseAmount() + challanDetails.getFine();
                        // The total shown adds the portal charge to the amount and fine, which
                        // payableAmount holds.
                        baseAmount = challanDetails.getBaseAmount() + challanDetails.getFine();
                        // DL types are fetched again each time Yes is checked, and the reply
                        // replaces the spinner list.
                        dlTypeTask = new DlTypeLoadTask();
                        dlTypeTask.execute();
                        // Switching options clears the contact and licence fields, so values typed
                        // for the other option are not carried over.
                        mobileField.setText("");
                        emailField.setText("");
                        dlNumberField.setText("");
                        dlTypeSpinner.setSelection(0);
                        dlNumberLayout.setVisibility(View.VISIBLE);
                        dlNumberRow.setVisibility(View.VISIBLE);
                        dlOptionRow.setVisibility(View.VISIBLE);
                        summaryRow.setVisibility(View.VISIBLE);
                        penaltyText.setText("0.0");
                        challanIdsText.setText(challanDetails.getChallanIds().toString());
                        String amountStr = Double.toString(challanDetails.getBaseAmount()).toString();
                        amountText.setText(amountStr);
                        String fineStr = Double.toString(challanDetails.getPortalCharge()).toString();
                        fineText.setText(fineStr);
                        String totalStr = Double.toString(baseAmount + challanDetails.getPortalCharge()).toString();
                        totalText.setText(totalStr);
                    } else if (checkedId == R.id.dlNo) {
                        dlSelectedFlag = "1";
                        dlNumberMode = "DLNumberNo";
                        // baseAmount reads getPenalty() before recalculate() runs. The penalty
                        // label below shows the value after recalculate().
                        baseAmount = challanDetails.getBaseAmount() + challanDetails.getFine() + challanDetails.getPenalty();
                        if (challanDetails.getPenalty() > 0) {
                            alertMessage = "If you don't have Driving Licence you will pay extra penalty 1000 for private and 3000 for commercial vehicle per challan";
                            alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                        }

                        mobileField.setText("");
                        emailField.setText("");
                        dlNumberField.setText("");
                        dlTypeSpinner.setSelection(0);
                        // The licence number layout is hidden because no DL type or number is
                        // collected on the No path.
                        dlNumberLayout.setVisibility(View.GONE);

                        dlOptionRow.setVisibility(View.VISIBLE);
                        dlNumberRow.setVisibility(View.VISIBLE);
                        dlYesRow.setVisibility(View.VISIBLE);
                        summaryRow.setVisibility(View.VISIBLE);
                        challanIdsText.setText(challanDetails.getChallanIds().toString());
                        String amountStr = Double.toString(challanDetails.getBaseAmount()).toString();
                        amountText.setText(amountStr);
                        String fineStr = Double.toString(challanDetails.getPortalCharge()).toString();
                        fineText.setText(fineStr);
                        challanDetails.recalculate();
                        penaltyText.setText(Double.toString(challanDetails.getPenalty()).toString());
                        String totalStr = Double.toString(baseAmount + challanDetails.getPortalCharge()).toString();
                        totalText.setText(totalStr);
                    }

                } else {
                    alertMessage = "We don't have found any internet connection in your device, please enable internet connection and try again";
                    alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                }
            }
        });

        // The footer buttons each start another screen without finishing this one.
        View footer = findViewById(R.id.echallan_preview_footer);
        ImageButton balanceBtn = (ImageButton) footer.findViewById(R.id.balAdvice);
        ImageButton reportsBtn = (ImageButton) footer.findViewById(R.id.reports);
        ImageButton homeBtn = (ImageButton) footer.findViewById(R.id.home);
        ImageButton logOutBtn = (ImageButton) footer.findViewById(R.id.logOut);
        ImageButton paymentsBtn = (ImageButton) footer.findViewById(R.id.payments);

        balanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreviewPHP.this, KioskBalance.class);
                startActivity(intent);
            }
        });

        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreviewPHP.this, LoginActivity.class);
                // Logout goes through the login screen, which receives these two extras.
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);
            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreviewPHP.this, MainActivity.class);
                startActivity(intent);
            }
        });

        paymentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChallanPreviewPHP.this, TransactionActivity.class);
                startActivity(intent);
            }
        });

        // Shows the placeholder-only list until DlTypeLoadTask replaces it.
        populateDlTypeSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Only tasks that have not finished are cancelled. cancel(true) also interrupts a
        // background call in progress.
        if (dlTypeTask != null && dlTypeTask.getStatus() != AsyncTask.Status.FINISHED) {
            dlTypeTask.cancel(true);
        }

        if (insertTask != null && insertTask.getStatus() != AsyncTask.Status.FINISHED) {
            insertTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * A new adapter is created over dlTypes on every call, so the spinner reflects the list as it
     * is at that moment.
     */
    public void populateDlTypeSpinner() {
        ArrayAdapter<DonationTypeItem> spinnerAdapter = new ArrayAdapter<DonationTypeItem>(this, android.R.layout.simple_spinner_item, dlTypes);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dlTypeSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Every check runs instead of stopping at the first failure, so each invalid field shows its
     * own message. The result is false if any check fails. The first check assigns the result
     * directly, and the later ones can only clear it.
     */
    private boolean validateInputs() {

        boolean isvalid = true;
        isvalid = InputValidators.checkNotEmpty(mobileField, "Mobile No. can not be blank");

        // The email format check runs before the empty check. The meaning of the false argument is
        // defined in InputValidators.
        if (!InputValidators.checkEmail(emailField, false)) {
            isvalid = false;
        }

        if (!InputValidators.checkNotEmpty(emailField, "Email ID can not be blank")) {
            isvalid = false;
        }

        // Only a minimum of 10 characters is enforced here. Any upper limit would come from the
        // layout.
        if (!InputValidators.checkMinLength(mobileField, "Mobile No Must be Contain 10 digits", 10)) {
            isvalid = false;
        }

        // The licence checks apply only after Yes has been chosen. The initial mode "DLNumberNo"
        // skips them.
        if (dlNumberMode.equals("DLNumberYes")) {
            // dlType comes from the pay handler's spinner read, and "0" is the placeholder code.
            if (dlType.equals("0")) {
                isvalid = false;
                alertMessage = "Please Select DL Type";
                alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
            }

            if (!InputValidators.checkNotEmpty(dlNumberField, "Driving License No. can not be blank")) {
                isvalid = false;
            }

            if (!InputValidators.checkStartsWithLetter(dlNumberField, "Driving License No. should start with alphabet")) {
                isvalid = false;
            }
        }

        return isvalid;
    }

    /**
     * A chunk made only of letters, digits, hyphen, slash and space is accepted unchanged by
     * returning null. Otherwise a SpannableStringBuilder source keeps the chunk with only @#$%^&*'
     * removed, for example "MH@12" becomes "MH12", and any other source drops the whole chunk by
     * returning "".
     */
    InputFilter alphaNumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String checkMe = source.toString().substring(start, end);

            if (!checkMe.matches("[A-Za-z0-9-/ ]+")) {
                return (source instanceof SpannableStringBuilder) ? checkMe.replaceAll("[@#$%^&*']", "") : "";
            }
            return null;
        }
    };

    /**
     * Fetches the DL type list with the parameterless getDLType call and rebuilds the spinner from
     * its JSON reply.
     */
    private class DlTypeLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // After cancellation, AsyncTask calls onCancelled instead of onPostExecute, so this
            // null result is never unboxed there.
            if (isCancelled()) {
                return null;
            }
            Boolean success = false;
            dlTypeResponse = "null";
            String methodName = "getDLType";
            try {
                dlTypeResponse = SoapClient.callSoap(methodName, serviceName, null, null);
                // An empty SOAP reply "anyType{}" is replaced with a readable message. That
                // message cannot pass the DLType check below, so success stays false.
                if (dlTypeResponse.contains("anyType{}")) {
                    dlTypeResponse = "No response from server!!";
                }

                // Success needs the key DLType and no "Null" text anywhere in the reply.
                if (!dlTypeResponse.contains("Null") && dlTypeResponse.contains("DLType")) {
                    success = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // "error" marks a failed call. This task shows nothing for it, and the spinner
                // keeps its current list.
                dlTypeResponse = "error";
            }

            return success;
        }

        @Override
        protected void onPreExecute() {

            // Both tasks share one dialog. It is made non-cancelable so the user cannot act while
            // a call is running.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // On failure the placeholder-only or earlier list stays in place.
            if (result) {
                try {
                    if (!dlTypeResponse.equals("0")) {
                        // The list is cleared and the placeholder is added back first, so index 0
                        // is still "Select DL Type" for setSelection(0) and the "0" validation.
                        dlTypes.removeAll(dlTypes);
                        dlTypes.add(new DonationTypeItem("0", "Select DL Type"));

                        JSONObject jsnobject = new JSONObject(dlTypeResponse);
                        JSONArray dlTypeArray = jsnobject.getJSONArray("DLType");

                        for (int i = 0; i < dlTypeArray.length(); i++) {
                            JSONObject dlTypeObj = dlTypeArray.getJSONObject(i);
                            // Each entry needs id and display_name. A missing key throws
                            // JSONException, which keeps the items added so far without refreshing
                            // the adapter.
                            dlTypes.add(new DonationTypeItem(dlTypeObj.getString("id").toString(), dlTypeObj.getString("display_name").toString()));
                        }
                        populateDlTypeSpinner();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends insertRequestJson as the ChallanDetails parameter of insertChallanPHP and, on a
     * matching amount, opens ReviewPayment with the returned application details.
     */
    private class InsertChallanTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            if (isCancelled()) {
                return null;
            }

            // Reuses the shared dlTypeResponse field for this reply.
            dlTypeResponse = "null";
            String methodName = "insertChallanPHP";

            String parameters[] = {"ChallanDetails"};

            String parmVal[] = {insertRequestJson};

            try {
                dlTypeResponse = SoapClient.callSoap(methodName, serviceName, parameters, parmVal);
                // The readable message replaces only a reply that contains both "anyType{}" and
                // lowercase "null".
                if (dlTypeResponse.contains("anyType{}") && dlTypeResponse.contains("null")) {
                    dlTypeResponse = "No response from server!!";
                }

                // Success needs the key PayDetails and no capitalised "Null" in the reply.
                if (!dlTypeResponse.contains("Null") && dlTypeResponse.contains("PayDetails")) {
                    success = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                dlTypeResponse = "error";
            }

            return success;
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

        @Override
        protected void onPostExecute(Boolean result) {

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if (result) {
                try {
                    // Always true here, since success already required the absence of "Null".
                    if (!dlTypeResponse.contains("Null")) {
                        JSONObject jsnobject = new JSONObject(dlTypeResponse);
                        JSONArray   payDetailsArray = jsnobject.getJSONArray("PayDetails");
                        String Payable_amount="", AppNo="", Service_Name="", Child_Service_Name="";
                        // Each element overwrites the previous values, so with several elements
                        // only the last one is used. serviceId and childServiceId are stored in
                        // fields.
                        for (int i = 0; i < payDetailsArray.length(); i++) {
                            JSONObject payDetailsObj = payDetailsArray.getJSONObject(i);
                            Payable_amount = payDetailsObj.getString("PayableAmt").toString();
                            AppNo = payDetailsObj.getString("AppNo").toString();
                            childServiceId = payDetailsObj.getString("ChildServiceID").toString();
                            Child_Service_Name = payDetailsObj.getString("ChildServiceName").toString();
                            serviceId = payDetailsObj.getString("ServiceID").toString();
                            Service_Name = payDetailsObj.getString("ServiceName").toString();
                        }
                        // The server's PayableAmt must equal the local payable amount plus the
                        // portal charge, to the paisa. For example, 1600.0 + 20.0 matches "1620"
                        // or "1620.0". If the array is empty, Payable_amount stays "" and
                        // parseDouble throws; the catch below swallows it and no alert is shown.
                        if (Math.abs((payableAmount + challanDetails.getPortalCharge()) - Double.parseDouble(Payable_amount)) < 0.005) {

                            // The payment carries payableAmount without the portal charge, and
                            // passes the portal charge as a separate argument.
                            paymentDetails = new PaymentDetails(AppNo, challanDetails.getOwnerName(), String.valueOf(payableAmount), Service_Name, serviceId, Child_Service_Name, childServiceId, email, mobileNo, "Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT", "", challanDetails.getPortalCharge(), "");
                            Intent intent = new Intent(EChallanPreviewPHP.this, ReviewPayment.class);
                            intent.putExtra("PaymentDetails", paymentDetails);
                            startActivity(intent);

                        } else {
                            // A mismatched amount stops the flow here with a generic alert.
                            alertMessage = "We are unable proceed your request";
                            alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                        }

                    }
                } catch (Exception ex) {
                    // Any JSON or parsing failure ends silently, with the dialog already
                    // dismissed.
                    ex.printStackTrace();
                }
            } else {
                // On failure, a caught exception gives the generic message. Any other reply is
                // shown as it came, for example "No response from server!!".
                if (dlTypeResponse.equals("error")) {
                    alertMessage = "We are unable proceed your request";
                    alertDialog.showAlert(EChallanPreviewPHP.this, alertMessage, true);
                } else {
                    alertDialog.showAlert(EChallanPreviewPHP.this, dlTypeResponse, true);
                }
            }
        }
    }
}
