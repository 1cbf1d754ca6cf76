/*
 * Runs a portrait screen where the user enters a VC number, fetches that account's details from a
 * SOAP service, and then pays a recharge for it. The fetch button starts FetchDetailsTask, whose
 * reply fills the name, balance and minimum-amount views and the matching fields. The pay button
 * starts RechargeTask, which sends those stored fields back with the entered amount, so a pay
 * request carries whatever the last fetch left behind. Both tasks write the shared response field
 * in the background and read it back in onPostExecute. onDestroy cancels any task that has not
 * finished.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Alert;

public class DishNetRecharge extends Activity {


    EditText vcNoInput;
    EditText amountInput;
    EditText mobileInput;
    EditText optionalInput;
    Button fetchButton;
    Button payButton;
    String childServiceId;
    String childServiceName;
    Button backButton;
    LinearLayout detailsLayout;
    LinearLayout noDataLayout;
    TextView messageView;
    private FetchDetailsTask fetchTask;
    private RechargeTask rechargeTask;
    private ProgressDialog progressDialog;

    Context context = null;

    String status;
    String balance;
    String deactiveDays;
    /**
     * Raw reply of the latest task. Each task resets it and then overwrites it with the SOAP
     * reply, with a substitute message, or with "Error" when the call throws, and onPostExecute
     * branches on that text.
     */
    String response = "Null";
    String pendingResponse = "";

    /**
     * Resolved once, when the class loads, from InputValidators with the key "DishNet"; both tasks
     * post to this address.
     */
    private static String serviceUrl = InputValidators.getServiceUrl("DishNet");
    Alert alertDialog = null;
    Alert confirmDialog = null;
    DonationTypeItem donationType = null;
    AlertHelper messageHelper = new AlertHelper();

    /**
     * Set from the input box when fetch is clicked, then overwritten by the VcNO value in the
     * fetch reply; RechargeTask sends whichever value was written last.
     */
    String vcNo;
    String minAmount;
    String customerName;
    String rechargeAmount;
    String message;
    TextView vcNoView;
    TextView nameView;
    TextView minAmountView;
    TextView balanceView;
    String serviceId;
    String serviceMessage;
    String serviceNameText;

    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

        setContentView(R.layout.dishnetfetch);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressDialog = new ProgressDialog(this);
        context = DishNetRecharge.this.getApplicationContext();
        vcNoInput = (EditText) this.findViewById(R.id.dishNetRechargeVCNo);
        detailsLayout = (LinearLayout) findViewById(R.id.details1);
        noDataLayout = (LinearLayout) findViewById(R.id.nodata);
        messageView = (TextView) findViewById(R.id.messagetxt);

        nameView = (TextView) findViewById(R.id.nametext);
        minAmountView = (TextView) findViewById(R.id.minamt);
        balanceView = (TextView) findViewById(R.id.balance);
        vcNoView = (TextView) findViewById(R.id.vcno);
        payButton = (Button) this.findViewById(R.id.btnpaynow);

        amountInput = (EditText) this.findViewById(R.id.rechargeAmtEdit);
        // Limits the recharge amount to at most five characters.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        optionalInput = (EditText) this.findViewById(R.id.editemail);
        mobileInput = (EditText) this.findViewById(R.id.editmobileno);

        fetchButton = (Button) this.findViewById(R.id.button2);
        vcNoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        // Caps the VC number at 12 characters and adds alphanumericFilter. The filter is a field
        // initializer, so it already exists when onCreate runs here, even though it is declared
        // further down.
        vcNoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), alphanumericFilter});
        // An edited VC number no longer belongs to the fetched account, so its details and the
        // pay button are hidden until the number is fetched again.
        vcNoInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                detailsLayout.setVisibility(View.GONE);
            }

            public void afterTextChanged(Editable s) {
            }
        });


        backButton = (Button) this.findViewById(R.id.canceltrnsbtn);
        // The back button and the logo both start MainActivity without finishing this activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(DishNetRecharge.this, MainActivity.class);
                startActivity(intent);
            }
        });
        ImageButton home_btn = (ImageButton) this.findViewById(R.id.logo);
        home_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(DishNetRecharge.this, MainActivity.class);
                startActivity(intent);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                {
                    // Any non-empty argument makes validateInputs also check the mobile, amount
                    // and email fields. A new RechargeTask is created on each click, because an
                    // AsyncTask can run only once.
                    if (validateInputs("G")) {



                        if (NetworkUtils.isNetworkAvailable(DishNetRecharge.this)) {

                            rechargeTask = new RechargeTask();
                            rechargeTask.execute();


                        }else {

                            // message keeps the same text that the alert shows.
                            message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                            messageHelper.showAlert(DishNetRecharge.this,"We don't have found any internet connection in your phone, Please enable internet connection and try again.",true);

                        }
                    }
                }
            }
        });
        fetchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) DishNetRecharge.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(DishNetRecharge.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Both result panels are hidden before a new fetch, so results from an earlier
                // number are not left on screen while the task runs.
                detailsLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                vcNo = vcNoInput.getText().toString().trim();
                // Only 11 or 12 characters pass, because the filter caps input at 12. For example,
                // "12345678901" starts a fetch, while "1234567890" shows the invalid VC number
                // alert.
                if(vcNo.length() >10)
                {
                    // An empty argument checks only that the VC number is not blank.
                    if (validateInputs("")) {




                    if (NetworkUtils.isNetworkAvailable(DishNetRecharge.this)) {
                        fetchTask = new FetchDetailsTask();
                        fetchTask.execute();
                    } else {
                        message = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                        messageHelper.showAlert(DishNetRecharge.this,"We don't have found any internet connection in your phone, Please enable internet connection and try again.",true);
                    }
                    }
                }
                else
                {
                    message = "Please Enter Valid VC No!";
                    messageHelper.showAlert(DishNetRecharge.this,"Please Enter Valid VC No!",true);
                }
            }
        });

    }


    // An empty argument checks only the VC number; any other value also checks the payment fields.
    private boolean validateInputs(String paynow) {

        // validated starts with the VC check, and each later check can only clear it. Every check
        // still runs after an earlier one fails.
        boolean validated = InputValidators.checkNotEmpty(vcNoInput, "VC No can not be blank!");
        if (!paynow.equals("")) {
            if (!InputValidators.checkPhone(mobileInput, "Enter Valid Mobile No.")) validated = false;
            if (!InputValidators.checkNotEmpty(amountInput, "Recharge Amount can not be blank")) validated = false;
            if (!InputValidators.checkEmail(optionalInput, true)) validated = false;

        }

        return validated;


    }

    /**
     * Rejects the whole inserted chunk when any character in it is not a letter or digit, because
     * it returns an empty replacement. Returning null keeps the input as typed. Pasting "AB-12"
     * therefore inserts nothing, while typing "A" goes through. Character.isLetterOrDigit also
     * accepts non-ASCII letters and digits.
     */
    InputFilter alphanumericFilter = new InputFilter() {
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
     * Fetches the account details for vcNo in the background and shows them on the UI thread.
     */
    private class FetchDetailsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this null result
            // is never unboxed there.
            if (isCancelled())
                return null;

            boolean isValid = false;
            response = "null";

            String[] paramNames = {"VCNO"};
            String[] value = {vcNo};
            try {
                /*action,service,paramname,paramvalue*/
                response = SoapClient.callSoap("GetDishDtls", DishNetRecharge.serviceUrl, paramNames, value);
                // An empty SOAP reply becomes a readable message. That text contains neither
                // "DishNet" nor "Error", so onPostExecute ends in the "No Details Found!" panel.
                if (response.contains("anyType{}")) {

                    response = "No response from server!!";
                }
                // The reply counts as valid only if it names the DishNet array and does not
                // contain "Null". The check is case-sensitive.
                if ((!response.contains("Null")) && response.contains("DishNet")) {
                    isValid = true;

                }
            } catch (Exception e) {

                e.printStackTrace();
                // "Error" tells onPostExecute to show the generic problem alert instead of the
                // no-details panel.
                response = "Error";
            }

            return isValid;

        }


        @Override
        protected void onPostExecute(Boolean validResponse) {
            if (progressDialog.isShowing()) progressDialog.dismiss();


            if (validResponse) {
                try {
                    if (!response.equals("0")) {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getJSONArray throws JSONException when the key is missing. The catch
                        // below only prints that, so nothing new is shown.
                        JSONArray details = jsonResponse.getJSONArray("DishNet");

                        // Each element overwrites the fields and views, so the last element wins.
                        // An empty array leaves both panels hidden from the click handler.
                        for (int i = 0; i < details.length(); i++) {
                            JSONObject json_data = details.getJSONObject(i);
                            customerName = json_data.getString("Name").toString();
                            vcNo = json_data.getString("VcNO").toString();
                            balance = json_data.getString("Balance").toString();
                            status = json_data.getString("StatusReal").toString();
                            deactiveDays = json_data.getString("DeactiveDays").toString();
                            minAmount = json_data.getString("txtMinAmt").toString();

                            nameView.setText(customerName);
                            balanceView.setText(balance);
                            minAmountView.setText(minAmount);
                            vcNoView.setText(vcNo);
                            detailsLayout.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            } else if (response.contains("Error")) {
                message = "We caught some problem, Please try again later";
                messageHelper.showAlert(DishNetRecharge.this,"We caught some problem, Please try again later",true);
            }
            else {

                messageView.setText("No Details Found!");
                detailsLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up for the
            // whole call; each onPostExecute dismisses it.
            progressDialog.show();
        }


        @Override
        protected void onProgressUpdate(Void... values) {


        }
    }

    /**
     * Sends the recharge for the last fetched account and shows the service's message.
     */
    private class RechargeTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            if (isCancelled())
                return null;

            boolean isValid = false;
            response = "null";

            // The amount is read when the task runs, not captured when pay was clicked.
            rechargeAmount = amountInput.getText().toString().trim();
            // Names and values are paired by index, so their order must stay aligned. Apart from
            // the amount, every value comes from the last fetch, and any field no fetch has set is
            // still null.
            String[] paramNames = { "VCNO","currentbalance", "Name",  "minimumamount","rechargeamount", "statusreal", "deative"};
            String[] value = {vcNo,balance,customerName,minAmount,rechargeAmount,status,deactiveDays};
            try {
                /*action,service,paramname,paramvalue*/
                response = SoapClient.callSoap("PayDishRecharge", DishNetRecharge.serviceUrl, paramNames, value);
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                }
                // As in the fetch, the reply must name the array that onPostExecute parses.
                if ((!response.contains("Null")) && response.contains("DishNetDetails")) {
                    isValid = true;

                }
            } catch (Exception e) {

                e.printStackTrace();
                response = "Error";
            }

            return isValid;

        }


        @Override
        protected void onPostExecute(Boolean validResponse) {
            if (progressDialog.isShowing()) progressDialog.dismiss();

            if (validResponse) {
                try {
                    // The check against "0" mirrors the fetch; a reply that passed the
                    // "DishNetDetails" check cannot equal "0".
                    if (!response.equals("0")) {
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONArray details = jsonResponse.getJSONArray("DishNetDetails");

                        optionalInput.getText().toString().trim();
                        mobileInput.getText().toString().trim();
                        // As in the fetch, the last element wins. With an empty array the alert
                        // shows whatever serviceMessage held before, which is null until a
                        // recharge succeeds.
                        for (int i = 0; i < details.length(); i++) {
                            JSONObject json_data = details.getJSONObject(i);
                            rechargeAmount = json_data.getString("Amt").toString();
                            serviceId = json_data.getString("ServiceID").toString();
                            serviceNameText = json_data.getString("ServiceName").toString();
                            childServiceId = json_data.getString("ChildServiceId").toString();
                            childServiceName = json_data.getString("ChildServiceName").toString();
                            serviceMessage = json_data.getString("MSG").toString();
                        }
                        messageHelper.showAlert(DishNetRecharge.this, serviceMessage, true);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            } else if (response.contains("Error")) {
                message = "We caught some problem, Please try again later";
                messageHelper.showAlert(DishNetRecharge.this,"We caught some problem, Please try again later",true);
            }
            else {

                // Shows the raw reply text, for example "No response from server!!" when the
                // server sent an empty SOAP body.
                messageView.setText(response);
                detailsLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);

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

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt a running call, and a cancelled task skips onPostExecute, so
        // no view or dialog is touched after the activity is gone.
        if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
        }
        if (rechargeTask != null && rechargeTask.getStatus() != AsyncTask.Status.FINISHED) {
            rechargeTask.cancel(true);
        }
        super.onDestroy();
    }
}
