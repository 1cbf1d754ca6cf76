/*
 * Shows the receipt for an EDC card payment once the terminal app returns here with a "deeplink"
 * extra. onCreate rebuilds the payment from values kept in AppPreferences plus the deep link's
 * query parameters (orderId, status, stan, txnId, and an amount in paisa). A SUCCESS status starts
 * UpdatePaymentTask, which reports the payment over SOAP and fills the receipt on a "Y|" reply;
 * any other status fills it at once as failed. receiptFields is the shared pipe-split array that
 * populateReceipt reads, so it must be set before every call to it. Session expiry comes from
 * LogOutApp's timer and is acted on at the next user interaction.
 */
package in.mpo.paytmEDC;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

import common.AppPreferences;

import model.PaymentDetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpo.database.LogOutApp;
import in.mpo.mpokiosk.KioskBalance;
import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpokiosk.R;
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.WalletRecharge;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class EDCPaymentResponse extends Activity implements SessionListener {
    /**
     * Resolved once when the class loads and passed to every UpdateEDCPayment call.
     */
    private static String serviceKey = InputValidators.getServiceUrl("EPG");
    Button retryButton;
    ImageView statusImage;
    AlertHelper messageDialog = new AlertHelper();
    TextView applicationNoView, serviceNameView, childServiceView, amountView, bankTxnView, statusView, dateView, failureReasonView, orderIdView;
    /**
     * gatewayResponse is written by UpdatePaymentTask on its worker thread and read in
     * onPostExecute. paymentStatus stays null unless the deep link status is SUCCESS, and that
     * choice routes both onCreate and the retry button.
     */
    String gatewayResponse, errorMessage, orderId, paymentStatus, amount, channelId;
    /**
     * Six entries in order: application number, service, child service, amount, bank transaction
     * text, and a Y/N flag that picks the success or failure view.
     */
    String[] receiptFields;
    PaymentDetails paymentDetails;

    RelativeLayout successLayout;
    LinearLayout failureLayout, retryLayout;

    private ProgressDialog progressDialog;
    DatabaseManager sessionPrefs = null;
    /**
     * Set by onSessionExpired and read in onUserInteraction, so logout waits for the user's next
     * touch.
     */
    private Boolean sessionExpired = false;
    DataRepository sessionHandler = null;
    /**
     * One store name shared by both session helpers created in onCreate.
     */
    String prefsName = "KioskDetails";

    private void bindViews() {
        applicationNoView = findViewById(R.id.etApplicationID);
        serviceNameView = findViewById(R.id.etServiceName);
        childServiceView = findViewById(R.id.etSubServiceName);
        amountView = findViewById(R.id.etTxnAmount);
        bankTxnView = findViewById(R.id.etBankTxnID);
        statusView = findViewById(R.id.etTransStatus);
        dateView = findViewById(R.id.tvDate);
        failureReasonView = findViewById(R.id.etMessage);
        orderIdView = findViewById(R.id.etDropIdentification);
    }

    private void openReceiptImage(File f) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(f), "image/*");
        startActivity(i);
    }

    /**
     * Needs receiptFields to hold at least six entries. For a failed payment the string
     * "A|S|C|10.0||N" splits to ["A","S","C","10.0","","N"]: the empty bank field is kept because
     * it is not trailing, and the flag stays at index 5.
     */
    private void populateReceipt() {
        // Now bind the received details to the receipt view
        orderIdView.setText(": " + orderId);
        applicationNoView.setText(": " + receiptFields[0]);
        serviceNameView.setText(": " + receiptFields[1]);
        childServiceView.setText(": " + receiptFields[2]);
        amountView.setText(receiptFields[3] + " Rs.");
        bankTxnView.setText(": " + receiptFields[4]);
        // Fewer than six entries throws here. In onPostExecute that exception is caught and the
        // failure layout is shown instead.
        if (receiptFields[5].equalsIgnoreCase("Y")) {
            retryLayout.setVisibility(View.GONE);
            statusView.setText("Transaction Successful");
        } else {
            retryLayout.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.drawable.paymentresponse);
            statusView.setText("Transaction Failed");
            // Only the failure path shows a reason, taken from the paymentDetails built in
            // onCreate.
            failureReasonView.setText(": " + paymentDetails.getResponseDesc());
        }
        // The device's current time when the receipt is filled, not a time reported by the
        // gateway.
        dateView.setText("Date: " + DateFormat
                .getDateTimeInstance().format(Calendar.getInstance().getTime()));
    }

    /**
     * Does not log out at once; onUserInteraction does that on the next touch.
     */
    @Override
    public void onSessionExpired() {
        // Flags the session so that the next user interaction logs out
        sessionExpired = true;
    }

    @Override
    public void onBackPressed() {
        // Opens WalletRecharge without calling finish, so this receipt stays on the back stack.
        startActivity(new Intent(EDCPaymentResponse.this, WalletRecharge.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edc_payment_response);
        successLayout = findViewById(R.id.layoutSuccess);
        failureLayout = findViewById(R.id.layoutFailure);
        retryLayout = findViewById(R.id.layoutRetry);
        // Created here but shown only by UpdatePaymentTask.onPreExecute.
        progressDialog = new ProgressDialog(this);
        retryButton = findViewById(R.id.btnCaptcha);
        statusImage = findViewById(R.id.tvStatus);

        // Both helpers use prefsName; sessionHandler performs the logout once the session has
        // expired.
        sessionPrefs = new DatabaseManager(this, prefsName);
        sessionHandler = new DataRepository(this, prefsName);
        ((LogOutApp) getApplication()).registerSessionListener(this);
        ((LogOutApp) getApplication()).startSessionTimer();

        //View Included here
        View headerLayout = findViewById(R.id.header_layout);
        TextView pageTitle = headerLayout.findViewById(R.id.spanHeader);
        ImageView headerIcon = headerLayout.findViewById(R.id.imgHeaderLogo);
        pageTitle.setText("Payment Receipt");
        headerIcon.setImageResource(R.drawable.exitfinal);
        Button backToMainPage = headerLayout.findViewById(R.id.btn_return);
        backToMainPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EDCPaymentResponse.this, MainActivity.class);
                startActivity(intent);
            }
        });
        View footerLayout = findViewById(R.id.footer_layout);
        ImageButton btnBalance = footerLayout.findViewById(R.id.btnBalance);
        ImageButton btnMapView = footerLayout.findViewById(R.id.btnMapView);
        ImageButton iv_home = footerLayout.findViewById(R.id.iv_home);
        ImageButton iv_logout = footerLayout.findViewById(R.id.iv_logout);
        ImageButton iv_transaction = footerLayout.findViewById(R.id.iv_transaction);
        btnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EDCPaymentResponse.this, KioskBalance.class);
                startActivity(intent);
            }
        });

        iv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(EDCPaymentResponse.this, LoginActivity.class);
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);
            }
        });

        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EDCPaymentResponse.this, MainActivity.class);
                startActivity(intent);
            }
        });
        iv_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EDCPaymentResponse.this, TransactionActivity.class);
                startActivity(intent);
            }
        });

        // Bind views to get the corresponding elements
        bindViews();

        //Get the received payment details to display on the page
        if (getIntent() != null) {
            // The whole receipt flow depends on this extra. Without it, paymentDetails and
            // receiptFields stay unset and the views keep their layout defaults.
            if (getIntent().hasExtra("deeplink")) {
                String deepLink = getIntent().getStringExtra("deeplink");

                // These keys are the ones EDCRequest.storePayment writes before it launches the
                // terminal app.
                AppPreferences preferences = AppPreferences.getInstance(this);
                String applicationID = preferences.getString("ApplicationNo");
                String userName = preferences.getString("UserName");
                String transAmt = preferences.getString("TransAmt");
                String serviceName = preferences.getString("ServiceName");
                String serviceID = preferences.getString("ServiceID");
                String subServiceName = preferences.getString("ChildServiceName");
                String subServiceID = preferences.getString("ChildServiceID");
                String emailID = preferences.getString("eMailID");
                String mobileNo = preferences.getString("MobileNo");
                String uniqueID = preferences.getString("UniqueID");
                channelId = preferences.getString("ChannelID");

                Uri smartUri = Uri.parse(deepLink);
                orderId = smartUri.getQueryParameter("orderId");
                // Case-insensitive match. Any other status, or none, leaves paymentStatus null,
                // which later means failed.
                if ("SUCCESS".equalsIgnoreCase(smartUri.getQueryParameter("status"))) {
                    paymentStatus = "S";
                }
                // A failed or cancelled payment may come back without a status, txnId or amount
                String paytmStan = smartUri.getQueryParameter("stan");
                // Missing parameters default to "" for status and txnId and to "0" for amount, so
                // a cancelled payment still builds a receipt.
                String status = Objects.toString(smartUri.getQueryParameter("status"), "").toUpperCase();
                String bankTxnid = Objects.toString(smartUri.getQueryParameter("txnId"), "").toUpperCase();
                amount = Objects.toString(smartUri.getQueryParameter("amount"), "0").toUpperCase();
                // The terminal reports paisa, so dividing by 100 gives rupees: "15050" → 150.5 →
                // "150.5". A non-numeric amount throws NumberFormatException here, and onCreate
                // does not catch it.
                Double amt = Double.parseDouble(amount) / 100;
                amount = String.valueOf(amt);
                String txnAmount = amount;

                // txnAmount equals amount, so both amount fields carry the same rupee string.
                paymentDetails = new PaymentDetails(applicationID, userName, amount,
                        serviceName, serviceID, subServiceName, subServiceID, emailID, mobileNo,
                        "", "", 0.0, uniqueID, bankTxnid, paytmStan, status, paymentStatus,
                        "PayTMEDC-MobileApp", "EDC", txnAmount);

                //call the update soap call
                if ("S".equals(paymentStatus)) {
                    if (NetworkUtils.isNetworkAvailable(EDCPaymentResponse.this)) {
                        new UpdatePaymentTask().execute();
                    } else {
                        errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                        messageDialog.showAlert(EDCPaymentResponse.this, errorMessage, true);
                    }
                } else {
                    // Builds a local failure receipt with an empty bank field and the flag N,
                    // skipping the server entirely.
                    String response = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|"
                            + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "||N";
                    receiptFields = response.split("\\|");
                    populateReceipt();
                }
            }
        }
        // Retry sends the SOAP update again for a success after hiding the failure layout;
        // otherwise it rebuilds the local failure receipt. The network check guards both branches.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(EDCPaymentResponse.this)) {
                    if ("S".equals(paymentStatus)) {
                        failureLayout.setVisibility(View.GONE);
                        new UpdatePaymentTask().execute();
                    } else {
                        String response = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|"
                                + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "||N";
                        receiptFields = response.split("\\|");
                        populateReceipt();
                    }
                } else {
                    errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                    messageDialog.showAlert(EDCPaymentResponse.this, errorMessage, true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch either logs out an expired session or restarts the timer, so an active user is
        // never timed out.
        if (sessionExpired) {
            sessionHandler.logout(EDCPaymentResponse.this);
        } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }
    }

    /**
     * Captures the whole window, saves it as a JPEG named by timestamp in the external storage
     * root, then opens it. Any failure, including a storage or permission error, is only printed,
     * and no toast appears.
     */
    @SuppressLint("WrongConstant")
    public void takeScreenshot(View view) {
        Date now = new Date();
        // The name has one-second resolution, so two captures in the same second write to the same
        // file.
        CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);

        try {
            String filePath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
            View rootView = getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The bitmap is copied before the cache is disabled, because disabling the drawing
            // cache releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            openReceiptImage(imageFile);
            Toast toast = Toast.makeText(getApplicationContext(), "Reciept saved", 200);
            toast.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows a blocking dialog, doInBackground calls UpdateEDCPayment, and
     * onPostExecute on the UI thread either fills the receipt or shows an alert.
     */
    private class UpdatePaymentTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean status = false;
            gatewayResponse = null;
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this null never
            // reaches the Boolean unboxing there.
            if (isCancelled()) {
                return null;
            }
            try {
                // Parallel arrays: each name must stay at the same index as its value below.
                // PGTxnID carries the deep link orderId, and TransAmt carries the rupee amount.
                String[] parameters = {"ApplicationID", "PGTxnID", "TransAmt", "BankTxnID",
                        "responseCode", "responseDesc", "PaidStatus", "BranchName", "PayMode", "serviceId",
                        "ChildServiceID", "ServiceName", "ChildServiceName", "MobileNo", "EMailID"};

                String[] values = {paymentDetails.getApplicationId(),
                        orderId, amount, paymentDetails.getBankTxnId(), paymentDetails.getResponseCode(),
                        paymentDetails.getResponseDesc(), paymentDetails.getPaidStatus(), paymentDetails.getBranchName(),
                        paymentDetails.getPayMode(), paymentDetails.getServiceId(), paymentDetails.getChildServiceId(),
                        paymentDetails.getServiceName(), paymentDetails.getChildServiceName(), paymentDetails.getMobileNo(),
                        paymentDetails.getEmailId()};

                gatewayResponse = SoapClient.callSoap("UpdateEDCPayment", serviceKey, parameters, values);

                // Marks an empty SOAP reply. The substitute text has no "Y|", so it fails the
                // check below and is shown as an alert.
                if (gatewayResponse.contains("anyType{}"))
                    gatewayResponse = "No response from server!!";

                // Accepts a reply that contains "Y|", no "Null", and not both "&&" and "Error".
                // For example, "Y|BNK1" → true, and "Y|a&&Error" → false.
                if ((!gatewayResponse.contains("&&") ||
                        !gatewayResponse.contains("Error"))
                        && (!gatewayResponse.contains("Null")) && (gatewayResponse.contains("Y|"))) {
                    status = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This sentinel alone selects the branch in onPostExecute that swaps to the
                // failure layout.
                gatewayResponse = "Error";
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                try {
                    successLayout.setVisibility(View.VISIBLE);
                    // Removes every "Y|" in the reply, not only the leading one. "Y|BNK123" leaves
                    // "BNK123", which becomes receipt field 4.
                    String parsedResponse = gatewayResponse.replace("Y|", "");

                    String responseFormatted = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|"
                            + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "|" + parsedResponse + "|" + "Y";
                    // The flag lands at index 5 only if parsedResponse has no pipe of its own;
                    // extra pipes shift it to a later index.
                    receiptFields = responseFormatted.split("\\|");
                    populateReceipt();
                } catch (Exception e) {
                    successLayout.setVisibility(View.GONE);
                    failureLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Only the "Error" sentinel swaps the layouts. Other texts, such as the
                // no-response message, just show an alert and leave the layouts unchanged.
                if (gatewayResponse.equals("Error")) {
                    errorMessage = gatewayResponse;
                    messageDialog.showAlert(EDCPaymentResponse.this, errorMessage, true);
                    successLayout.setVisibility(View.GONE);
                    failureLayout.setVisibility(View.VISIBLE);
                } else {
                    errorMessage = gatewayResponse;
                    messageDialog.showAlert(EDCPaymentResponse.this, errorMessage, true);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user cannot dismiss it during the call;
            // onPostExecute dismisses it.
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }
}
