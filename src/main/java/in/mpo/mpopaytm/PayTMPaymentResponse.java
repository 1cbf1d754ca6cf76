/*
 * Shows the receipt for a payment attempt, built from one of three sources chosen in onCreate from
 * the launch extras. Without a PaymentDetails parcelable, the pipe-separated "mssg" text is split
 * straight into receiptFields; with details whose PaidStatus is "S", PaymentStatusTask sends them
 * and the OrderID extra to the "UpdatePayTMPayment" SOAP call and builds the receipt from its
 * reply; otherwise a failed receipt is assembled locally. showReceipt is the single renderer and
 * reads receiptFields by position, so every source must yield at least six fields in the same
 * order. The screen also joins the application's session timer and logs out on the first
 * interaction after expiry.
 */
package in.mpo.mpopaytm;

import app.core.AlertHelper;
import app.core.DataRepository;
import app.core.DatabaseManager;
import app.core.InputValidators;
import app.core.NetworkUtils;
import app.core.SessionListener;
import app.core.SoapClient;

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
import in.mpo.mpokiosk.TransactionActivity;
import in.mpo.mpokiosk.WalletRecharge;
import in.mpo.mpokiosk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class PayTMPaymentResponse extends Activity implements SessionListener {
    TextView applicationNoView, pgTxnIdView, transAmtView, amountView, responseCodeView;
    TextView statusView, dateView, responseDescView, orderIdView;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the main thread;
     * AsyncTask orders the two.
     */
    String serverResponse;
    PaymentDetails paymentDetails;
    RelativeLayout resultLayout;
    LinearLayout retryLayout, failureLayout;
    private ProgressDialog progressDialog;
    String errorMessage, orderId;
    /**
     * Read by position in showReceipt: indexes 0 to 4 fill the receipt rows and index 5 decides
     * success, so fewer than six entries throw ArrayIndexOutOfBoundsException there.
     */
    String[] receiptFields;
    Button retryButton;
    ImageView statusIcon;
    DatabaseManager sessionStore = null;
    private Boolean sessionExpired = false;
    DataRepository dataRepository = null;
    String prefsName = "KioskDetails";
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Resolved once for "EPG" and used as the SOAP service in PaymentStatusTask.
     */
    private static String serviceKey = InputValidators.getServiceUrl("EPG");

    private void bindViews() {
        // Must run before showReceipt writes to these views; onCreate calls it before choosing the
        // receipt source.
        applicationNoView = (TextView) findViewById(R.id.txt_applicationNo);
        pgTxnIdView = (TextView) findViewById(R.id.txt_payTMNo);
        transAmtView = (TextView) findViewById(R.id.txt_transAmt);
        amountView = (TextView) findViewById(R.id.txt_amountPaid);
        responseCodeView = (TextView) findViewById(R.id.txt_responseCode);
        statusView = (TextView) findViewById(R.id.txt_status);
        dateView = (TextView) findViewById(R.id.txt_date);
        responseDescView = (TextView) findViewById(R.id.txt_responseDesc);
        orderIdView = (TextView) findViewById(R.id.txt_orderId);
    }

    private void openImage(File pFile) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(pFile), "image/*");
        startActivity(intent);
    }

    /**
     * E.g. fields [A1, Bill, Sub, 250, "", N]: the failure layout and red icon are shown, and the
     * description comes from paymentDetails when present, else from index 4. The match on index 5
     * ignores case, so "y" also counts as success. The date is the device time at rendering, not
     * the payment time.
     */
    private void showReceipt() {
        orderIdView.setText(": " + orderId);
        applicationNoView.setText(": " + receiptFields[0]);
        pgTxnIdView.setText(": " + receiptFields[1]);
        transAmtView.setText(": " + receiptFields[2]);
        amountView.setText(receiptFields[3] + " Rs.");
        responseCodeView.setText(": " + receiptFields[4]);
        if (receiptFields[5].equalsIgnoreCase("Y")) {
            failureLayout.setVisibility(View.GONE);
            statusView.setText("Transaction Successful");
        } else {
            failureLayout.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_alert_red);
            statusView.setText("Transaction Failed");
            responseDescView.setText(": " + (paymentDetails == null ? receiptFields[4] : paymentDetails.getResponseDesc()));
        }
        dateView.setText("Date: " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
    }

    @Override
    public void onSessionExpired() {
        sessionExpired = true;
    }

    @Override
    public void onBackPressed() {
        // Always opens WalletRecharge, while the toolbar back button opens MainActivity.
        Intent detail = new Intent(PayTMPaymentResponse.this, WalletRecharge.class);
        startActivity(detail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_responseLayout);
        retryLayout = (LinearLayout) findViewById(R.id.ll_retryLayout);
        failureLayout = (LinearLayout) findViewById(R.id.failureLayout);
        progressDialog = new ProgressDialog(this);
        retryButton = (Button) findViewById(R.id.btn_paymentRetry);
        statusIcon = (ImageView) findViewById(R.id.img_statusIcon);
        sessionStore = new DatabaseManager(this, prefsName);
        dataRepository = new DataRepository(this, prefsName);
        ((LogOutApp) this.getApplication()).registerSessionListener(this);
        ((LogOutApp) this.getApplication()).startSessionTimer();
        View toolbar = findViewById(R.id.head_layout);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        ImageView logoImage = (ImageView) toolbar.findViewById(R.id.img_logo);
        txtTitle.setText("Payment Receipt");
        logoImage.setImageResource(R.drawable.ic_back);
        Button backButton = (Button) toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(PayTMPaymentResponse.this, MainActivity.class);
                startActivity(home);
            }
        });
        View header = findViewById(R.id.ll_header);
        ImageButton balanceButton = (ImageButton) header.findViewById(R.id.btn_balance);
        ImageButton passbookButton = (ImageButton) header.findViewById(R.id.btn_passbook);
        ImageButton homeButtons = (ImageButton) header.findViewById(R.id.btn_home);
        ImageButton logoutButton = (ImageButton) header.findViewById(R.id.btn_logout);
        ImageButton transactionButton = (ImageButton) header.findViewById(R.id.btn_stmt);
        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(PayTMPaymentResponse.this, KioskBalance.class);
                startActivity(ent);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(PayTMPaymentResponse.this, LoginActivity.class);
                ent.putExtra("Logout", "Y");
                ent.putExtra("Flag", "GetLogout");
                startActivity(ent);
            }
        });
        homeButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(PayTMPaymentResponse.this, MainActivity.class);
                startActivity(ent);
            }
        });
        transactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ent = new Intent(PayTMPaymentResponse.this, TransactionActivity.class);
                startActivity(ent);
            }
        });
        bindViews();
        Bundle bundle = getIntent().getExtras();
        paymentDetails = bundle.getParcelable("PaymentDetails");
        // Shown at the top of every receipt and sent to the server as PGTxnID.
        orderId = bundle.getString("OrderID");
        // The payment page (PayTMPaymentView) sends no PaymentDetails: its message "mssg" is the
        // receipt itself, id|service|child|amount|data|Y (N when unpaid, data then the reason).
        if (paymentDetails == null) {
            // split takes a regex, so the pipe is escaped; trailing empty fields are dropped, so a
            // message ending in "|" loses entries.
            receiptFields = bundle.getString("mssg").split("\\|");
            showReceipt();
        } else if (paymentDetails.getPaidStatus().equals("S")) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                new PaymentStatusTask().execute();
            } else {
                errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                // With no connection, only the alert is shown and no receipt is filled; the retry
                // button repeats the check.
                alertHelper.showAlert(PayTMPaymentResponse.this, errorMessage, true);
            }
        } else {
            // The empty field before "N" keeps "N" at index 5: "A1|Bill|Sub|250||N" splits into
            // six entries because split removes only trailing empties. A value containing "|"
            // would shift every later index.
            String receiptDetail = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|" + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "||N";
            receiptFields = receiptDetail.split("\\|");
            showReceipt();
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(PayTMPaymentResponse.this)) {
                    if (paymentDetails.getPaidStatus().equals("S")) {
                        retryLayout.setVisibility(View.GONE);
                        // The retry layout is hidden before the new request; a failing reply of
                        // "Error" makes it visible again.
                        new PaymentStatusTask().execute();
                    } else {
                        String receiptDetail = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|" + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "||N";
                        receiptFields = receiptDetail.split("\\|");
                        showReceipt();
                    }
                } else {
                    errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                    alertHelper.showAlert(PayTMPaymentResponse.this, errorMessage, true);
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
        // On the first interaction after expiry the user is logged out; before that, every
        // interaction restarts the idle timer.
        if (sessionExpired) {
            dataRepository.logout(this);
        } else {
            ((LogOutApp) getApplication()).resetSessionTimer();
        }
    }

    /**
     * Sends the payment update off the main thread and returns whether the server accepted it; a
     * non-cancelable dialog blocks the screen for the duration. The task takes no arguments.
     */
    private class PaymentStatusTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean result = false;
            serverResponse = null;
            // Returning early is enough on cancel, since AsyncTask then calls onCancelled instead
            // of onPostExecute.
            if (isCancelled())
                return null;
            try {
                // parameters and values are parallel: the name at each index is sent with the value
                // at the same index, so both must keep the same order and length. PGTxnID is sent
                // the orderId extra, not a field of paymentDetails.
                String[] parameters = {"ApplicationID", "PGTxnID", "TransAmt", "BankTxnID", "responseCode", "responseDesc", "PaidStatus", "BranchName",
                        "PayMode", "serviceId", "ChildServiceID", "ServiceName", "ChildServiceName", "MobileNo", "EMailID"};
                String[] values = {paymentDetails.getApplicationId(), orderId, paymentDetails.getTransAmount(), paymentDetails.getBankTxnId(),
                        paymentDetails.getResponseCode(), paymentDetails.getResponseDesc(), paymentDetails.getPaidStatus(), paymentDetails.getBranchName(),
                        paymentDetails.getPayMode(), paymentDetails.getServiceId(), paymentDetails.getChildServiceId(), paymentDetails.getServiceName(),
                        paymentDetails.getChildServiceName(), paymentDetails.getMobileNo(), paymentDetails.getEmailId()};
                // Sent as "UpdatePayTMPayment" to the service resolved for "EPG", with the two
                // arrays above.
                serverResponse = SoapClient.callSoap("UpdatePayTMPayment", serviceKey, parameters, values);
                if (serverResponse.contains("anyType{}")) {
                    // The empty SOAP reply is replaced by readable text; it matches none of the
                    // checks below, so it ends up as a failure alert.
                    serverResponse = "No response from server!!";
                }
                // Checked in this order, so a reply holding "Null" fails even if it also holds
                // "Y|"; e.g. "Y|00" is a success and "Error&&timeout" a failure.
                if (serverResponse.contains("&&") && serverResponse.contains("Error")) {
                    result = false;
                } else if (serverResponse.contains("Null")) {
                    result = false;
                } else if (serverResponse.contains("Y|")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a null reply failing on contains, leaves exactly
                // "Error", which onPostExecute turns into the retry layout.
                serverResponse = "Error";
                result = false;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if still showing, as it may already be gone.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (result) {
                try {
                    resultLayout.setVisibility(View.VISIBLE);
                    // Every "Y|" is removed, not just a leading one. E.g. "Y|00" leaves "00" and
                    // the receipt "A1|Bill|Sub|250|00|Y"; the "Y" stays at index 5 only when the
                    // stripped reply is one field.
                    String receiptData = serverResponse.replace("Y|", "");
                    String receiptDetail = paymentDetails.getApplicationId() + "|" + paymentDetails.getServiceName() + "|" + paymentDetails.getChildServiceName() + "|" + paymentDetails.getTransAmount() + "|" + receiptData + "|Y";
                    receiptFields = receiptDetail.split("\\|");
                    showReceipt();
                } catch (Exception e) {
                    // A reply that cannot be rendered hides the result and offers a retry instead.
                    resultLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Equals "Error" only when the catch block ran or the server sent exactly that;
                // only then is the retry layout shown, while any other failure just shows the
                // reply text.
                if (serverResponse.equals("Error")) {
                    errorMessage = serverResponse;
                    alertHelper.showAlert(PayTMPaymentResponse.this, errorMessage, true);
                    resultLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                } else {
                    errorMessage = serverResponse;
                    alertHelper.showAlert(PayTMPaymentResponse.this, errorMessage, true);
                }
            }
        }
    }

    /**
     * Saves a full-quality JPEG of the whole window to the external storage root, named from
     * the capture time (yyyy-MM-dd_hh-mm-ss), then opens it in an image viewer.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    public void takeScreenshot(View view) {
        Date now = new Date();
        CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
        try {
            String filePath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
            View rootView = getWindow().getDecorView().getRootView();
            // getDrawingCache returns the window content only while the cache is enabled.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            File imageFile = new File(filePath);
            FileOutputStream myOutput = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, myOutput);
            myOutput.flush();
            myOutput.close();
            // The viewer is opened only after the stream is closed, so it reads the complete file.
            openImage(imageFile);
            Toast.makeText(getApplicationContext(), "Reciept saved", 200).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
