/*
 * Looks up an electricity bill by IVRS ID through a SOAP service, shows its details, and lets the
 * user choose a full, split or advance payment. A click on ivrsCheck runs validateIvrs and then
 * BillFetchTask, which parses the "BillDetails" JSON into fields, views and a BillInfo. A click on
 * pay runs validateForm, which sets paymentMode and payableAmount, and then PaymentSubmitTask
 * registers that choice and opens ReviewPayment with a PaymentDetails. Both tasks and the
 * validation share the activity's fields, so a successful fetch has to come before a meaningful
 * submit. Session expiry is recorded by the listener callback and acted on at the next user touch.
 */
package in.mpo.billpayments;

import model.BillInfo;
import model.PaymentDetails;
import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;
import ui.Alert;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and SessionListener at once. Most fields are written by the fetch or the validation
 * step and read later by the submit, so they carry state between the user's two clicks.
 */
public class MPEBJBPNGB extends Activity implements SessionListener {
    /**
     * Kept so onDestroy can cancel a fetch that is still running. The submit task is created
     * locally and not stored.
     */
    private BillFetchTask fetchTask;
    /**
     * One dialog is shared by both tasks. Each onPreExecute shows it and each onPostExecute
     * dismisses it if it is still showing.
     */
    private ProgressDialog progDialog;
    Context appContext = null;

    DatabaseManager prefs = null;
    /**
     * Set only by onSessionExpired. onUserInteraction reads it on the next touch to choose between
     * logging out and restarting the timer.
     */
    private Boolean sessionExp = false;
    DataRepository dbHelper = null;
    /**
     * The same store name is passed to both the DatabaseManager and the DataRepository built in
     * onCreate.
     */
    String prefsname = "KioskDetails";

    String serviceName, serviceId;
    String childServiceName, childServiceId;
    String UniqueId ;


    String accountId;
    String consumer_name, note;
    String email, mobileNumber;
    String paymentMode, currentDate;
    /**
     * Resolved once, when the class loads, from the key "MPEBNGB". Both the fetch and the submit
     * call use this URL.
     */
    private static String serviceUrl = InputValidators.getServiceUrl("MPEBNGB");
    /**
     * Holds the last SOAP reply or a marker text such as "Error" or "No response from server!!".
     * Each doInBackground writes it, and the matching onPostExecute reads it to choose what to
     * show.
     */
    String response = "Null";
    String statusText = "";
    /**
     * totalAmount starts empty and is set by each fetched bill row. validateForm parses it when it
     * compares an advance amount against the bill.
     */
    String payableAmount, splitAmount,totalAmount = "";
    /**
     * Both come from the fetched row: flagMode is the reply's FlagMode, and advancePayableAmount
     * is a copy of PayableAmt that a full payment submits.
     */
    String flagMode, advancePayableAmount;
    double portalCharge = 0.0;
    String dueDate;
    String successMessage;
    ImageView logo;
    AlertHelper alerBox = new AlertHelper();
    Alert primaryAlert = null, secondaryAlert = null;
    String alertMsg;
    EditText ivrsId, MobileNum, email_id, advance_amount;
    CheckBox split_check, advance_check;
    RelativeLayout billLayout, noticeLayout, advance_layout;
    LinearLayout errorLayout;
    TextView varipaisa_view, service_view, labelView, title;
    TextView cname_view, address_view, conn_id_view, bill_month_view, bill_date_view, bill_amount_view, total_amount_view, due_date_view, surcharge_view, portal_charge_view, splitAmount_view;
    TextView service_id, childService_id, childservice_name, service_name;
    TextView note_view_two, note_view;
    ImageButton info;
    Button pay, ivrsCheck;
    /**
     * Rebuilt for each fetched row. PaymentSubmitTask takes the account id, consumer name and
     * portal charge from it.
     */
    BillInfo billInfo;
    LinearLayout varipaisalayout;
    PaymentDetails paymentDetails;

    /**
     * Sets paymentMode to "S" (split, with splitAmount), "A" (advance, with the typed amount) or
     * "F" (full, with advancePayableAmount) and stores the matching payableAmount for
     * PaymentSubmitTask. Every rule break that shows an alert returns false at once. The two
     * contact checks are combined only after both have run, so a bad mobile number does not skip
     * the email check.
     */
    private boolean validateForm() {
        boolean val = true, valid = true;

        val = InputValidators.checkPhone(MobileNum, "Please Enter Valid Mobile Number.");
        if (!val) valid = false;
        val = InputValidators.checkNotEmpty(email_id, "Please Enter Valid Email ID.");
        if (!val) valid = false;
        // Cleared first so a mode from an earlier, rejected attempt cannot carry into this one.
        paymentMode = "";
        // The checkbox listeners keep the two options apart, and this check still refuses the pair
        // if both end up checked.
        if(split_check.isChecked() && advance_check.isChecked()) {
            alertMsg = "You can choose only Split and Advance Payment at a time!";
            alerBox.showAlert(this, alertMsg,true);
            return false;
        }
        // The split path returns here, so it skips the empty-amount guard at the end. Its result
        // is just the contact checks.
        if (split_check.isChecked()) {
            payableAmount = splitAmount;
            paymentMode = "S";
            return valid;
        }else if(advance_check.isChecked()) {
            val = InputValidators.checkNotEmpty(advance_amount, "Advance Amount can not be blank!");
            if (val) {
                String advAmt = advance_amount.getText().toString().trim();
                // Three bounds apply in turn: more than 20, less than 99001, and more than the
                // bill total. With a total of 1500, typing 1200 fails the third bound, typing 20
                // fails the first, and typing 2000 passes and sets payableAmount to "2000" with
                // mode "A".
                if (Double.parseDouble(advAmt) > 20) {
                    if (Double.parseDouble(advAmt) < 99001) {
                        if (Double.parseDouble(advAmt) > Double.parseDouble(totalAmount)) {
                            payableAmount = advAmt;
                            paymentMode = "A";
                        } else {
                            alertMsg = "Advance Pay Amount Should be Greater than Total Amount!";
                            alerBox.showAlert(this, alertMsg,true);
                            return false;
                        }
                    } else {
                        alertMsg = "Advance Pay Amount Should not be Greater than 99000/- Rs.";
                        alerBox.showAlert(this, alertMsg,true);
                        return false;
                    }
                } else {
                    alertMsg = "Advance Pay Amount Should be Greater than 20/- Rs.";
                    alerBox.showAlert(this, alertMsg,true);
                    return false;
                }
            }else {
                // An empty advance amount marks the form invalid without an alert from this
                // branch. Control then reaches the final guard below.
                valid = false;
            }
        } else {
            // FlagMode "A" with a payable amount of "0" means nothing is owed, so a full payment
            // is refused and the user is pointed to the advance option.
            if(!advance_check.isChecked() && advancePayableAmount.equals("0") && flagMode.equals("A")){
                alertMsg = "Dear Consumer As per our record you have already paid your bill amount. You can use advance bill payment option.";
                alerBox.showAlert(this, alertMsg,true);
                return false;
            }
            paymentMode = "F";
            payableAmount = advancePayableAmount;
        }

        // A last guard: an empty amount would send nothing payable, so the submit is stopped with
        // a generic alert.
        if((payableAmount.equals("")) && (payableAmount.equals(""))){
            alertMsg = "We are getting some problem. Please try again!";
            alerBox.showAlert(this, alertMsg,true);
            return false;
        }

        return valid;
    }

    /**
     * The only check before a lookup is that the IVRS field is not empty. Length and characters
     * are already limited by the field's filters.
     */
    private boolean validateIvrs() {
        boolean val = false, valid = true;
        val = InputValidators.checkNotEmpty(ivrsId, "Please Enter a valid value for IVRS ID");
        if (!val) valid = false;
        return valid;
    }


    /**
     * Only records the expiry. The logout itself happens in onUserInteraction, on the UI thread,
     * when the user next touches the screen.
     */
    @Override
    public void onSessionExpired() {
        sessionExp = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would fail to find
        // its view.
        setContentView( R.layout.activity_mpe_bj_bpngb );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Created before any listener can start a task, because both tasks show it in
        // onPreExecute.
        progDialog = new ProgressDialog( this );
        logo = (ImageView) findViewById(R.id.server_logo);
        prefs = new DatabaseManager( MPEBJBPNGB.this, prefsname );
        // The screen registers itself with the application as the session listener right after
        // this, and only then starts the timer that onUserInteraction resets.
        dbHelper = new DataRepository( MPEBJBPNGB.this, prefsname );
        ((LogOutApp) getApplication()).registerSessionListener(this);
        ((LogOutApp) getApplication()).startSessionTimer();
        appContext = getApplicationContext();

        View header = (View) findViewById(R.id.headers);
        TextView title = (TextView) header.findViewById(R.id.title);
        ImageView logo = (ImageView) header.findViewById(R.id.server_logo);
        title.setText("MPEZ - NGB");
        logo.setImageResource(R.drawable.othe_bill_payment);
        Button backButton = (Button)header.findViewById(R.id.backBtn);
        // Back opens BillPayments as a new screen rather than finishing this one.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent prepayList = new Intent(MPEBJBPNGB.this, BillPayments.class);
                startActivity(prepayList);
            }
        });

        varipaisalayout = (LinearLayout) findViewById(R.id.varipaisalayout);
        errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
        billLayout = (RelativeLayout) findViewById(R.id.billLayout);
        noticeLayout = (RelativeLayout) findViewById(R.id.noteLayout);
        advance_layout = (RelativeLayout) findViewById(R.id.advance_layout);
        varipaisa_view =  findViewById(R.id.error_response);
        service_view =  (TextView) findViewById(R.id.scheme_name);
        labelView = (TextView) findViewById(R.id.label);
        portal_charge_view =  (TextView) findViewById(R.id.portal_charges);
        splitAmount_view =  (TextView) findViewById(R.id.splitAmount);
        service_id =  (TextView) findViewById(R.id.serviceId);
        childService_id =  (TextView) findViewById(R.id.childServiceId);
        childservice_name =  (TextView) findViewById(R.id.childServiceName);
        service_name =  (TextView) findViewById(R.id.serviceName);
        labelView = (TextView) findViewById(R.id.label);
        note_view_two = (TextView) findViewById(R.id.amount_after_due_note);

        this.title = (TextView) findViewById(R.id.title);
        pay =  (Button) findViewById(R.id.paySPC);
        ivrsCheck =  findViewById(R.id.ivrsCheck);

        MobileNum =  (EditText) findViewById(R.id.MobileNumber);
        email_id =  (EditText) findViewById(R.id.emailId);
        ivrsId =  (EditText) findViewById(R.id.ivrs_id);
        advance_amount =  (EditText) findViewById(R.id.advance_amount);

        note_view =  (TextView) findViewById(R.id.noteText);
        advance_check = (CheckBox) findViewById(R.id.checkbox_advance);
        split_check = (CheckBox) findViewById(R.id.checkbox_splitpay);
        // Both boxes start unchecked, so validateForm falls to the full-payment branch unless the
        // user picks another option.
        split_check.setChecked(false);
        advance_check.setChecked(false);

        cname_view =  findViewById(R.id.cName);
        address_view =  findViewById(R.id.cAddress);
        conn_id_view =  findViewById(R.id.connId);
        bill_month_view =  findViewById(R.id.billMonth);
        bill_date_view =  findViewById(R.id.billDate);
        bill_amount_view =  findViewById(R.id.billNetAmount);
        total_amount_view =  findViewById(R.id.ctotalAmount);
        due_date_view =  findViewById(R.id.dueDate);
        surcharge_view =  findViewById(R.id.surcharge);

        ivrsId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        // This call replaces the filters set on the line above, so the IVRS field ends up with a
        // 20-character limit together with the letters-and-digits filter.
        ivrsId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), alphanumericFilter });
        // Five characters allow at most 99999, and validateForm narrows that to below 99001.
        advance_amount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        View Buttons = (View) findViewById(R.id.vrmc_fsheader);
        ImageButton footerHomeBtn = (ImageButton) Buttons.findViewById(R.id.btnFooterHome);
        ImageButton footerBalBtn = (ImageButton) Buttons.findViewById(R.id.btnFooterBalance);
        ImageButton footerKioBalBtn = (ImageButton) Buttons.findViewById(R.id.btnFooterKioBalance);
        ImageButton footerLogoutBtn = (ImageButton) Buttons.findViewById(R.id.btnFooterLogout);
        ImageButton footerTxnBtn = (ImageButton) Buttons.findViewById(R.id.btnFooterTxnStatus);
        footerBalBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent prepayList = new Intent(MPEBJBPNGB.this, KioskBalance.class);
                startActivity(prepayList);
            }
        });
        // Logout is handed to LoginActivity through the extras Logout="Y" and Flag="GetLogout".
        // This screen does no logout work itself.
        footerLogoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent prepayList = new Intent(MPEBJBPNGB.this, LoginActivity.class);
                prepayList.putExtra("Logout", "Y");
                prepayList.putExtra("Flag","GetLogout");
                startActivity(prepayList);
            }
        });
        footerHomeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent prepayList = new Intent(MPEBJBPNGB.this, MainActivity.class);
                startActivity(prepayList);
            }
        });
        footerTxnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent prepayList = new Intent(MPEBJBPNGB.this, TransactionActivity.class);
                startActivity(prepayList);
            }
        });

        // Keeps advance and split apart: checking advance clears split and shows the amount field,
        // and unchecking hides it. The amount is cleared either way, so a value typed earlier is
        // never submitted by accident.
        advance_check.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                if(checked) {
                    advance_amount.setText("");
                    split_check.setChecked(false);
                    advance_check.setChecked(true);
                    advance_layout.setVisibility(View.VISIBLE);
                }else {
                    advance_amount.setText("");
                    split_check.setChecked(false);
                    advance_check.setChecked(false);
                    advance_layout.setVisibility(View.GONE);
                }
            }
        });

        // Checking or clearing split always unchecks advance and hides and clears its amount, so
        // at most one option is active after a click.
        split_check.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                if(checked) {
                    split_check.setChecked(true);
                    advance_check.setChecked(false);
                    advance_layout.setVisibility(View.GONE);
                    advance_amount.setText("");
                }else {
                    split_check.setChecked(false);
                    advance_check.setChecked(false);
                    advance_layout.setVisibility(View.GONE);
                    advance_amount.setText("");
                }
            }
        });

        // validateForm must run first because it sets the paymentMode and payableAmount that
        // PaymentSubmitTask reads from the fields.
        pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (validateForm()) {
                    // Disabling the button blocks a second submit while the request is in flight.
                    // PaymentSubmitTask re-enables it only on its failure paths; a fetch does too.
                    pay.setEnabled( false );
                    PaymentSubmitTask paymentSubmitTask = new PaymentSubmitTask();
                    paymentSubmitTask.execute();
                }
            }
        });

        // The info popup is inflated afresh on each click and closes only through its cancel
        // button.
        info =  (ImageButton)findViewById(R.id.MPEB_ADpay_note);
        info.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService( LAYOUT_INFLATER_SERVICE );
                View popupView = inflater.inflate( R.layout.advancedpayinfo, null );
                final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Button btn_cancel = (Button) popupView.findViewById( R.id.ivrs_cancel );
                btn_cancel.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                } );
                popup.showAtLocation( v, Gravity.CENTER, 0, 0 );
            }
        });

        // Before a new lookup the keyboard is hidden, the contact fields are cleared, and the
        // bill, result and error views are hidden, so a failed fetch leaves no previous bill on
        // screen. The network check comes before the task so an offline device gets an alert
        // instead of a failed call.
        ivrsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                email_id.setText("");
                MobileNum.setText("");
                billLayout.setVisibility( View.GONE );
                varipaisalayout.setVisibility( View.GONE );
                errorLayout.setVisibility( View.GONE );

                if (validateIvrs()){
                    if(NetworkUtils.isNetworkAvailable(MPEBJBPNGB.this)) {
                        fetchTask = new BillFetchTask();
                        fetchTask.execute();
                    }else{
                        alertMsg = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                        alerBox.showAlert(MPEBJBPNGB.this, alertMsg,true);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the fetch can be cancelled here, and cancel(true) may interrupt its running SOAP
        // call.
        if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every touch either logs out, once expiry has been flagged, or restarts the session timer, so
     * the timer measures time without any interaction.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(sessionExp){
            dbHelper.logout(MPEBJBPNGB.this);
        }else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }

    }

    // Compares two dd/MM/yyyy dates; an unparsable date counts as not after.
    public static boolean isDateAfter(String startDate, String endDate)
    {
        try
        {
            // Day comes first in this pattern, which is why the fetch turns the reply's dashes
            // into slashes before it calls this method.
            String myFormatString = "dd/MM/yyyy";
            DateFormat df = new SimpleDateFormat(myFormatString);
            Date startingDate = df.parse(startDate);
            Date endingDate = df.parse(endDate);
            // after() is strict, so two equal dates give false and the due-date notice is not
            // shown on the due date itself.
            return startingDate.after(endingDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * doInBackground makes the SOAP call and leaves the reply in the response field.
     * onPostExecute, on the UI thread, either fills the bill views or picks a message. The Boolean
     * is true only when the reply holds "BillDetails" and no "Null".
     */
    private class BillFetchTask extends AsyncTask<String, Void, Boolean> {
        protected void onPreExecute() {
            progDialog.show();
        }

        protected Boolean doInBackground(final String... args) {
            if (isCancelled()) {
                return null;
            }
            Boolean success = false;
            String procedureName = "GetIVRSAdvancePay";
            int i=0;
            String[] argsVal = new String[1];
            // Reset before the call so a reply left from an earlier fetch or submit cannot decide
            // this result.
            response = "null";
            argsVal[i] = ivrsId.getText().toString().trim();
            // Parameter names pair with argsVal by index, so "IVRSID" receives the trimmed field
            // text.
            String[] param = {
                    "IVRSID",
            };
            try {
                response = SoapClient.callSoap(procedureName, serviceUrl, param, argsVal);
                // A reply containing anyType{} is treated as empty and replaced with a readable
                // message. That message then reaches the error view.
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                // Success needs both no "Null" anywhere in the reply and a "BillDetails" key. Any
                // other reply leaves success false, and onPostExecute sorts it by its text.
                if (!response.contains("Null")) {
                    if (response.contains("BillDetails")) {
                        success = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the call becomes "Error", which onPostExecute turns into a
                // generic retry alert.
                response = "Error";
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * When the fetch fails, the reply text picks the outcome in order: "Paid", then "Error",
         * then "Null", and any other text is shown as is in the error view. For example, "No
         * response from server!!" contains none of the three words, so it is displayed in
         * errorLayout.
         */
        protected void onPostExecute(Boolean result) {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }

            if (result) {
                try {
                    if(!response.equals("0")) {
                        JSONObject responseObject = new JSONObject( response );
                        JSONArray payinfo = responseObject.getJSONArray( "BillDetails" );
                        // Cleared before the loop so a missing row cannot leave the previous
                        // bill's mode in place.
                        flagMode = "";
                        // Each row overwrites the same fields, views and billInfo, so with several
                        // rows the last row decides what is shown and paid.
                        for (int i = 0; i < payinfo.length(); i++) {
                            JSONObject jobj = payinfo.getJSONObject( i );

                            accountId = jobj.getString( "AccountID" ).toString();
                            String billMonth = jobj.getString( "BillMonth" ).toString();
                            String billDate = jobj.getString( "BillDate" ).toString();
                            String billAmt = jobj.getString( "BillAmt" ).toString();
                            String surcharge = jobj.getString( "Surcharge" ).toString();
                            totalAmount = jobj.getString( "TotalAmt" ).toString();
                            dueDate = jobj.getString( "DueDate" ).toString();
                            dueDate = dueDate.replace("-", "/");
                            consumer_name = jobj.getString( "ConsumerName" ).toString();
                            String address = jobj.getString( "ConsumerAdd" ).toString();
                            serviceId = jobj.getString( "ServiceID" ).toString();
                            serviceName = jobj.getString( "ServiceName" ).toString();
                            childServiceId = jobj.getString( "ChildServiceId" ).toString();
                            childServiceName = jobj.getString( "ChildServiceName" ).toString();
                            // A PortalCharge that is not numeric throws NumberFormatException. The
                            // catch below only logs it, so the rest of this row's views are not
                            // updated.
                            portalCharge = Double.parseDouble(jobj.getString( "PortalCharge" ).toString());
                            String amtAfterDueDate = jobj.getString("AmtAfterDueDate").toString();
                            splitAmount = jobj.getString("SplitAmount").toString();
                            flagMode = jobj.getString("FlagMode").toString();
                            note = jobj.getString("Note").toString();
                            payableAmount = jobj.getString("PayableAmt").toString();
                            currentDate = jobj.getString("CurrentDate").toString();
                            currentDate = currentDate.replace("-", "/");

                            // Options are cleared for each bill so a choice made for the previous
                            // bill does not apply to this one.
                            split_check.setChecked(false);
                            advance_check.setChecked(false);
                            // FlagMode decides which options are offered. "N" offers split and
                            // advance and makes the split amount the payable amount. "A" hides
                            // split. Every value keeps the payable amount for a full payment.
                            if(flagMode.equals("N")){
                                advance_check.setVisibility(View.VISIBLE);
                                split_check.setVisibility(View.VISIBLE);
                                splitAmount = payableAmount;
                                advancePayableAmount = payableAmount;
                            }else if(flagMode.equals("A")){
                                advance_check.setVisibility(View.VISIBLE);
                                split_check.setVisibility(View.GONE);
                                advancePayableAmount = payableAmount;
                            }else{
                                advance_check.setVisibility(View.VISIBLE);
                                split_check.setVisibility(View.VISIBLE);
                                advancePayableAmount = "";
                                advancePayableAmount = payableAmount;
                            }

                            // The notice is chosen in order: a payable amount below 1 (for example
                            // "0.00") shows the server's Note; otherwise a current date after the
                            // due date shows the fixed Devanagari text; otherwise the notice is
                            // hidden.
                            if(Double.parseDouble(payableAmount) < 1){
                                note = jobj.getString("Note").toString();
                                note_view.setText(note);
                                noticeLayout.setVisibility(View.VISIBLE);
                            }else if(isDateAfter(currentDate,dueDate)){
                                note_view.setText("NOTE - \u0906\u092a\u0915\u0947 \u092c\u093f\u0932 \u092d\u0941\u0917\u0924\u093e\u0928 \u0915\u0940 \u0928\u093f\u092f\u0924 \u0924\u093f\u0925\u093f \u0938\u092e\u093e\u092a\u094d\u0924 \u0939\u094b \u091a\u0941\u0915\u0940 \u0939\u0947 ! \u0905\u0924\u0903 \u0906\u092a\u0915\u0940 \u092c\u093f\u0932 \u0930\u093e\u0936\u0940 \u0935\u093f\u0932\u092e\u094d\u092d \u0936\u0941\u0915\u094d\u0932 \u0915\u0947 \u0938\u093e\u0925 \u092e\u093e\u0928\u094d\u092f \u0939\u094b\u0917\u0940!" );
                                noticeLayout.setVisibility(View.VISIBLE);
                            }else{
                                noticeLayout.setVisibility(View.GONE);
                            }

                            cname_view.setText( consumer_name);
                            address_view.setText( address);
                            conn_id_view.setText( accountId );
                            bill_month_view.setText( billMonth );
                            bill_date_view.setText( billDate );
                            bill_amount_view.setText( billAmt );
                            total_amount_view.setText( totalAmount );
                            due_date_view.setText( dueDate );
                            surcharge_view.setText( surcharge );
                            note_view_two.setText(amtAfterDueDate);
                            billLayout.setVisibility(View.VISIBLE);
                            pay.setVisibility(View.VISIBLE);
                            // Re-enabled here, so a fetch restores the button even after a
                            // successful submit left it disabled.
                            pay.setEnabled(true);
                            varipaisalayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                            // This snapshot of the row is what the submit later reads for account,
                            // name and portal charge.
                            billInfo = new BillInfo(accountId, billMonth, billDate, billAmt, totalAmount, dueDate, consumer_name, address, "", portalCharge);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                if (response.contains("Paid")) {
                    alertMsg = "IVRS ID has been already paid!";
                    alerBox.showAlert(MPEBJBPNGB.this, alertMsg,true);
                } else if (response.contains("Error")){
                    alertMsg = "We caught some problem, Please try again later";
                    alerBox.showAlert(MPEBJBPNGB.this, alertMsg,true);
                }else if (response.contains("Null")){
                    alertMsg = "No Record Found!!";
                    alerBox.showAlert(MPEBJBPNGB.this, alertMsg,true);
                } else {
                    varipaisa_view.setText( response );
                    varipaisalayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends the fetched account id, the contact details, and the mode and amount set by
     * validateForm. Success needs the same "BillDetails"-and-no-"Null" test as the fetch. On
     * success it reads UniqueID, builds a PaymentDetails and opens ReviewPayment.
     */
    private class PaymentSubmitTask extends AsyncTask<String, Void, Boolean> {
        protected void onPreExecute() {
            progDialog.show();
        }

        @SuppressLint("WrongThread")
        protected Boolean doInBackground(final String... args) {
            if (isCancelled()) {
                return null;
            }
            Boolean success = false;
            String procedureName = "NGBInsertAdvancedPay";
            int i=0;
            // argsVal and param are matched by index, so the five values must stay in the same
            // order as the five names.
            String[] argsVal = new String[5];
            response = "null";
            // The account id from the last fetched row is sent as the IVRSID parameter.
            argsVal[i++] = accountId;
            // Stored in fields as well as sent, because onPostExecute builds PaymentDetails from
            // them.
            email = email_id.getText().toString().trim();
            mobileNumber = MobileNum.getText().toString().trim();
            argsVal[i++] = email;
            argsVal[i++] = mobileNumber;
            argsVal[i++] = paymentMode;
            argsVal[i++] = payableAmount;
            String[] param = {
                    "IVRSID",
                    "EMailID",
                    "MobileNo",
                    "FlagMode",
                    "PayableAmt",
            };
            try {
                response = SoapClient.callSoap(procedureName, serviceUrl, param, argsVal);
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                if (!response.contains("Null")) {
                    if (response.contains("BillDetails")) {
                        success = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "Error";
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Boolean result) {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }

            if (result) {
                try {
                    if(!response.equals("Null")) {
                        JSONObject responseObject = new JSONObject( response );
                        JSONArray payinfo = responseObject.getJSONArray( "BillDetails" );

                        // Only the last row's UniqueID is kept for the payment.
                        for (int i = 0; i < payinfo.length(); i++) {
                            JSONObject jobj = payinfo.getJSONObject( i );
                            UniqueId = jobj.getString( "UniqueID" ).toString();
                        }

                        successMessage = "Your request has been accepted, Kindly proceed to payment option for FINAL PAYMENT";
                        // The pay button stays disabled on this path until the next bill fetch
                        // or a failure path enables it again.
                        paymentDetails = new PaymentDetails( billInfo.getAccountId(), billInfo.getConsumerName(), payableAmount, serviceName, serviceId, childServiceName, childServiceId, email, mobileNumber, successMessage, "", billInfo.getPortalCharge(), UniqueId );

                        // ReviewPayment receives the details under the extra key "PaymentDetails".
                        Intent intent = new Intent(MPEBJBPNGB.this, ReviewPayment.class);
                        intent.putExtra("PaymentDetails", paymentDetails);
                        startActivity( intent );
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    if( !pay.isEnabled() )
                    {
                        pay.setEnabled( true );
                    }
                }
            } else {
                // "Error" or "Null" gives a generic alert. Any other reply is shown as is, and the
                // bill and service name are hidden, so the user sees only the message until the
                // next fetch.
                if (response.contains("Error") ||  (response.contains("Null"))){
                    alertMsg = "We caught some problem, Please try again later!";
                    alerBox.showAlert(MPEBJBPNGB.this, alertMsg,true);
                } else {
                    varipaisa_view.setText( response );
                    varipaisalayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    billLayout.setVisibility(View.GONE);
                    service_name.setVisibility(View.GONE);
                }

                if( !pay.isEnabled() )
                {
                    pay.setEnabled( true );
                }
            }

        }
    }

    // Accepts letters and digits only.
    InputFilter alphanumericFilter = new InputFilter() {
        // Returning "" drops the whole inserted text if any character in it is not a letter or
        // digit, and returning null accepts it unchanged. Pasting "AB-12" inserts nothing because
        // of the dash, while "AB12" goes in whole.
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
}
