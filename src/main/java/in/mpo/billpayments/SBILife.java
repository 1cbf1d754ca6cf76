/*
 * Looks up a subscriber account by VC number through a SOAP service, then submits a recharge
 * payment for it. The search button checks the trimmed number's length and the network, then runs
 * FetchDetailsTask. That task's onPostExecute fills the result panel and stores name, balance,
 * status, deactive days and minimum amount in fields. PayRechargeTask later sends those stored
 * fields with the typed amount and shows the message that comes back. Both tasks share one
 * ProgressDialog and the serverResponse field, which doInBackground writes and onPostExecute reads
 * to choose between parsing the reply, an error alert or the no-details panel.
 */
package in.mpo.billpayments;

import app.core.AlertHelper;
import app.core.DonationTypeItem;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.mpokiosk.BillPayments;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Alert;

public class SBILife extends Activity {
    /**
     * Resolved once when the class loads, so every lookup and payment from this screen posts to
     * the same URL.
     */
    private static String serviceUrl = InputValidators.getServiceUrl("DishNet");
    Context appContext = null;
    TextView txtCustomerNo, txtCustomerName, txtVcNumber, txtBalance, txtMinAmount;
    EditText edtRechargeAmount, edtMobileNumber;
    Button btnSearch, btnCancel, btnPay;
    LinearLayout searchResultLayout, noSearchResultLayout;
    /**
     * serverResponse carries a task's raw reply, or the replacement text "Error" or "No response
     * from server!!", from its background step to its onPostExecute. The lookup fields after it
     * are filled only by a successful search and are read later by the payment.
     */
    String alertMessage, serverResponse = "Null", defaultText = "", customerName, rechargeAmount, currentBalance, statusReal, deactiveDays, minimumAmount, childServiceId, resultMessage, serviceName, serviceId, childServiceName, vcNumber;
    private FetchDetailsTask fetchDetailsTask;
    private PayRechargeTask payRechargeTask;
    /**
     * Shown in each task's onPreExecute and dismissed in its onPostExecute; both tasks use this
     * one instance.
     */
    private ProgressDialog progressDialog;
    Alert primaryAlert = null, secondaryAlert = null;
    DonationTypeItem donationType = null;
    AlertHelper alertHelper = new AlertHelper();

    // Always allows the details lookup to go ahead
    private boolean canProceed() {
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dishnet);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressDialog = new ProgressDialog(this);
        appContext=getApplicationContext();
        searchResultLayout = (LinearLayout)findViewById(R.id.search_result_page);
        noSearchResultLayout = (LinearLayout)findViewById(R.id.no_search_result_page);

        txtCustomerNo =  (TextView)findViewById(R.id.txtCustomerNo);
        txtCustomerName =  (TextView)findViewById(R.id.txtCustomerNA);
        txtMinAmount =  (TextView)findViewById(R.id.txtPAmt);
        txtBalance= (TextView)findViewById(R.id.txtAmt);
        txtVcNumber = (TextView) findViewById(R.id.disNo);
        // An edited VC number no longer belongs to the account found, so its details and the pay
        // button are hidden until the number is searched again.
        txtVcNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchResultLayout.setVisibility(View.GONE);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        btnPay = (Button) findViewById(R.id.btnPay);
        edtMobileNumber = (EditText)findViewById(R.id.txtMobileNumber);
        edtRechargeAmount = (EditText)findViewById(R.id.txtRechargeAmount);
        btnSearch = (Button) findViewById(R.id.button1);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        // Opens the bill payments screen; finish() isn't called, so this activity stays on the
        // back stack.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent iCancel = new Intent(
                        SBILife.this,
                        BillPayments.class);
                startActivity(iCancel);

            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               // A new task is created on every tap because an AsyncTask instance can be executed
               // only once.
               payRechargeTask = new PayRechargeTask();
               payRechargeTask.execute();

            }
        });
        ImageButton ib = (ImageButton) findViewById(R.id.home);
        ib.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Intent ihome = new Intent(SBILife.this,MainActivity.class);
                startActivity(ihome);
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Both panels are hidden before validating, so a rejected or failed search leaves
                // no old result on screen.
                searchResultLayout.setVisibility(View.GONE);
                noSearchResultLayout.setVisibility(View.GONE);
                vcNumber = txtVcNumber.getText().toString().trim();
                // Only numbers longer than ten characters after trimming go on: an 11-character
                // entry is searched, while a 10-character one gets the invalid-number alert.
                if(vcNumber.length() > 10) {
                    if (canProceed()) {
                        if (NetworkUtils.isNetworkAvailable(SBILife.this)) {
                            fetchDetailsTask = new FetchDetailsTask();
                            fetchDetailsTask.execute();
                        } else {
                            alertMessage = "We don't have found any internet connection in your phone, " +
                                    "Please enable internet connection and try again.";
                            alertHelper.showAlert(SBILife.this
                                    ,
                                    "We don't have found any internet connection in your phone, " +
                                            "Please enable internet connection and try again.",
                                    true);
                        }
                    }
                }else {
                    alertMessage = "Please Enter Valid VC No!";
                    alertHelper.showAlert(SBILife.this, "Please Enter Valid VC No!", true);
                }

            }});
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a running task, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so neither task updates this activity's views after it is
        // destroyed.
        if(fetchDetailsTask!=null&&fetchDetailsTask.getStatus()!=AsyncTask.Status.FINISHED)

            fetchDetailsTask.cancel(true);
        if(payRechargeTask!=null&&payRechargeTask.getStatus()!=AsyncTask.Status.FINISHED)

            payRechargeTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Fetches account details for vcNumber. doInBackground returns true only when the reply lacks
     * "Null" and contains the "DishNet" key that onPostExecute parses.
     */
    private class FetchDetailsTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // A task cancelled before it starts returns null; AsyncTask then calls onCancelled
            // rather than onPostExecute, so that null is never unboxed there.
            if (isCancelled())
                return null;
            Boolean response = false;
            final String methodName = "GetDishDtls";
            String[] fieldnames = {"VCNO"};
            String[] fieldvalues = {vcNumber};
            // Reset first so a reply from an earlier task can't be read here if callSoap throws;
            // in that case the catch overwrites it with "Error".
            serverResponse = "null";
            try {
                serverResponse = SoapClient.callSoap(methodName, serviceUrl, fieldnames, fieldvalues);
                // An empty SOAP body becomes a readable message. That text contains neither "Null"
                // nor "DishNet", so the result is false and onPostExecute shows the no-details
                // panel.
                if(serverResponse.contains("anyType{}"))
                {
                    serverResponse = "No response from server!!";
                }
                if(!serverResponse.contains("Null"))
                {
                    if(serverResponse.contains("DishNet"))
                    {
                        response = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                serverResponse = "Error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            if (result) {
                try {
                    if (!serverResponse.equals("0")) {

                        JSONObject resp = new JSONObject(serverResponse);
                        JSONArray comp = resp.getJSONArray("DishNet");

                        // Each element overwrites the stored fields and the labels, so with
                        // several accounts the last one is kept and later paid. An empty array
                        // leaves both panels hidden.
                        for (int i = 0; i < comp.length(); i++) {
                            JSONObject c = comp.getJSONObject(i);
                            customerName = c.getString("Name").toString();
                            vcNumber = c.getString("VcNO").toString();
                            currentBalance = c.getString("Balance").toString();
                            statusReal = c.getString("StatusReal").toString();
                            deactiveDays = c.getString("DeactiveDays").toString();
                            minimumAmount= c.getString("txtMinAmt").toString();

                            txtCustomerName.setText(customerName);
                            txtBalance.setText(currentBalance);
                            txtMinAmount.setText(minimumAmount);
                            // setText fires the TextWatcher, which hides the result panel, so the
                            // panel must be made visible after this line, not before it.
                            txtVcNumber.setText(vcNumber);
                            searchResultLayout.setVisibility(View.VISIBLE);
                            noSearchResultLayout.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only an exception in doInBackground sets "Error". Any other failed reply, such
                // as "No response from server!!", gets the no-details panel.
                if (serverResponse.contains("Error")) {
                    alertMessage = "We caught some problem, Please try again later";
                    alertHelper.showAlert(SBILife.this, "We caught some problem, Please try again later", true);
                } else {
                    txtCustomerNo.setText("No Details Found!");
                    searchResultLayout.setVisibility(View.GONE);
                    noSearchResultLayout.setVisibility(View.VISIBLE);
                }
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
     * Sends the values stored by the last lookup with the amount typed in the amount field.
     */
    private class PayRechargeTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            if (isCancelled())
                return null;
            Boolean response = false;
            final String methodName = "PayDishRecharge";
            // The amount is read when the task runs and is not checked here; it is sent as typed,
            // alongside the fields from the last lookup.
            rechargeAmount = edtRechargeAmount.getText().toString().trim();
            String[] fieldnames = {"VCNO", "currentbalance", "Name", "minimumamount", "rechargeamount", "statusreal", "deative"};
            String[] fieldvalues = {vcNumber, currentBalance, customerName, minimumAmount, rechargeAmount, statusReal, deactiveDays};
            serverResponse = "null";
            try {
                serverResponse = SoapClient.callSoap(methodName, serviceUrl, fieldnames, fieldvalues);

                if(serverResponse.contains("anyType{}"))
                {
                    serverResponse = "No response from server!!";
                }
                // As in the lookup, success needs no "Null" and the "DishNetDetails" key that
                // onPostExecute parses.
                if(!serverResponse.contains("Null") && serverResponse.contains("DishNetDetails"))
                {
                    response = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                serverResponse = "Error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            if (result) {
                try {
                    if (!serverResponse.equals("0")) {
                        JSONObject resp = new JSONObject(serverResponse);
                        JSONArray comp = resp.getJSONArray("DishNetDetails");
                        String mobileNumber =  edtMobileNumber.getText().toString().trim();
                        String amount = edtRechargeAmount.getText().toString().trim();

                        // Only the last element's values survive the loop, so the alert shows the
                        // final entry's MSG.
                        for (int i = 0; i < comp.length(); i++) {
                            JSONObject c = comp.getJSONObject(i);
                            rechargeAmount = c.getString("Amt").toString();
                            serviceId = c.getString("ServiceID").toString();
                            serviceName = c.getString("ServiceName").toString();
                            childServiceId = c.getString("ChildServiceId").toString();
                            childServiceName = c.getString("ChildServiceName").toString();
                            resultMessage = c.getString("MSG").toString();
                        }
                        alertHelper.showAlert(SBILife.this, resultMessage, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (serverResponse.contains("Error")) {
                    alertMessage = "We caught some problem, Please try again later";
                    alertHelper.showAlert(SBILife.this, "We caught some problem, Please try again later", true);
                } else {
                    // Unlike the lookup, this shows the raw reply text itself in the no-details
                    // panel, e.g. "No response from server!!" for an empty SOAP body. It also
                    // hides the result panel, so the number must be searched again before paying.
                    txtCustomerNo.setText(serverResponse);
                    searchResultLayout.setVisibility(View.GONE);
                    noSearchResultLayout.setVisibility(View.VISIBLE);
                }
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
}
