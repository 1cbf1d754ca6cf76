/*
 * Looks up a transaction ID on a SOAP web service and shows its payment details on a kiosk screen.
 * onCreate binds the views, joins the app-wide session timer and wires the navigation buttons. The
 * search button checks the input and the network, then starts CheckTransactionTask. That task's
 * background step fills the shared response field and returns a success flag, which onPostExecute
 * reads on the UI thread to fill the table or show a message. Session expiry is only recorded when
 * it happens and is acted on at the next user touch, and onDestroy cancels any lookup still
 * running.
 */
package in.mpo.mpokiosk;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import app.core.DatabaseManager;
import app.core.DataRepository;
import app.core.SessionListener;
import app.core.NetworkUtils;
import app.core.AlertHelper;
import app.core.InputValidators;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import in.mpo.database.LogOutApp;

import java.net.SocketTimeoutException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Implements SessionListener so the application object can report session expiry back to this
 * screen.
 */
public class TransactionActivity extends Activity implements SessionListener {
    private static String NAMESPACE = "http://tempuri.org/";
    private static String SERVICE_URL = "http://kiosk-service.example/webservices/KioskService.asmx";
    AlertHelper alertHelper = new AlertHelper();
    ImageButton searchButton;
    EditText transactionIdInput;
    TextView detailValue0;
    TextView detailValue1;
    TextView masterValue0;
    TextView masterValue1;
    TextView detailValue2;
    TextView detailValue3;
    TextView detailValue4;
    TextView resultHeader;
    DatabaseManager sessionStore = null;
    private CheckTransactionTask runningTask;
    TableLayout detailsTable;
    /**
     * Written by doInBackground and read by onPostExecute; it holds the raw server text, "No
     * response from server!!", or "Error".
     */
    String response;
    /**
     * Copy of the entered ID taken at click time, used only to build the not-found message.
     */
    String transactionId;
    NetworkInfo activeNetworkInfo;
    Button homeButton;
    /**
     * Set by onSessionExpired and checked in onUserInteraction, so logout waits until the user
     * next touches the screen.
     */
    private Boolean sessionExpired = false;
    DataRepository inactivityTimer = null;
    /**
     * The same name is given to both DatabaseManager and DataRepository in onCreate.
     */
    String kioskSessionName = "KioskDetails";
    private Context appContext;
    private ProgressDialog progressDialog;
    /**
     * Prefixed to the web method name to build the SOAP action passed to the transport call.
     */
    private static String SOAP_ACTION_PREFIX = "http://tempuri.org/";
    TextView messageView;
    String errorMessage;

    /**
     * Returns false when the ID field is empty, with the given message, and the search click then
     * stops before any network work.
     */
    private boolean isTransactionIdValid() {
        return InputValidators.checkNotEmpty(
                transactionIdInput,
                "Transaction ID can not be blank"
        );
    }

    @Override
    public void onSessionExpired() {
        // Only raises the flag here; the logout itself runs from onUserInteraction.
        sessionExpired = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_transaction_details);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sessionStore = new DatabaseManager(this, kioskSessionName);
        inactivityTimer = new DataRepository(this, kioskSessionName);
        ((LogOutApp) getApplication()).registerSessionListener(this);
        ((LogOutApp) getApplication()).startSessionTimer();
        appContext = getApplicationContext();
        messageView = (TextView) findViewById(R.id.message_value);
        resultHeader = (TextView) findViewById(R.id.resultHead);
        transactionIdInput = (EditText) findViewById(R.id.value0);
        detailValue0 = (TextView) findViewById(R.id.value_0);
        detailValue1 = (TextView) findViewById(R.id.value_1);
        masterValue0 = (TextView) findViewById(R.id.valuemaster0);
        masterValue1 = (TextView) findViewById(R.id.valuemaster1);
        detailValue2 = (TextView) findViewById(R.id.value_2);
        detailValue3 = (TextView) findViewById(R.id.value_3);
        detailValue4 = (TextView) findViewById(R.id.value_4);
        searchButton = (ImageButton) findViewById(R.id.searchButton);
        detailsTable = (TableLayout) findViewById(R.id.detailsTable);
        homeButton = (Button) findViewById(R.id.homeButton);

        // *** code for checking connection during page load ***
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connMgr.getActiveNetworkInfo();

        progressDialog = new ProgressDialog(this);
        View header = (View) findViewById(R.id.header_bar);
        TextView viewTitle = (TextView) header.findViewById(R.id.HeaderLabel);
        ImageView headerImage = (ImageView) header.findViewById(R.id.headerImage);
        viewTitle.setText("Verify Payment");
        headerImage.setImageResource(R.drawable.kiosk_check_status);
        Button headerHomeButton = (Button) header.findViewById(R.id.homeButton);
        headerHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent intent = new Intent(TransactionActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        // *** code for switching between activity ***
        View footerBtns = (View) findViewById(R.id.touch_buttons);
        ImageButton bal = (ImageButton) footerBtns.findViewById(R.id.kBal);
        ImageButton reprt = (ImageButton) footerBtns.findViewById(R.id.kRep);
        View home = (ImageButton) footerBtns.findViewById(R.id.kHome);
        View btnLogout = (ImageButton) footerBtns.findViewById(R.id.kLogout);
        View chkStatus = (ImageButton) footerBtns.findViewById(R.id.kCheckStatus);
        bal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent intent = new Intent(TransactionActivity.this, KioskBalance.class);
                startActivity(intent);
            }
        });
        // Opens the login screen with the extras "Logout"="Y" and "Flag"="GetLogout".
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent intent = new Intent(TransactionActivity.this, LoginActivity.class);
                intent.putExtra("Logout", "Y");
                intent.putExtra("Flag", "GetLogout");
                startActivity(intent);
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent intent = new Intent(TransactionActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        // Starts a new instance of this same screen, which builds an empty form through a fresh
        // onCreate.
        chkStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                Intent intent = new Intent(TransactionActivity.this, TransactionActivity.class);
                startActivity(intent);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Hides the soft keyboard first so it does not cover the result or the alert.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                if (!isTransactionIdValid()) {
                    return;
                }
                if (NetworkUtils.isNetworkAvailable(TransactionActivity.this)) {
                    transactionId = transactionIdInput.getText().toString();
                    // A new task is built on each click because an AsyncTask instance can be
                    // executed only once. runningTask keeps the latest one so onDestroy can cancel
                    // it.
                    runningTask = new CheckTransactionTask();
                    runningTask.execute();
                } else {
                    errorMessage = "We don't have found any internet connection in your phone, Please enable internet connection and try again.";
                    alertHelper.showAlert(TransactionActivity.this, errorMessage, true);
                }

            }
        });
    }

    // Makes the API call for getting transaction details
    private class CheckTransactionTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Cleared at the start so no text from an earlier search is carried into this one.
            response = null;
            Boolean result = false;
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this null result
            // is never passed to it.
            if (isCancelled()) {
                return null;
            }
            String method = "CheckTrasnsactionDtls";
            SoapObject request = new SoapObject(NAMESPACE, method);
            request.addProperty("TransactionID", transactionIdInput.getText().toString());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Asks ksoap2 to use .NET-style serialization for the asmx service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SERVICE_URL);
            System.out.println("androidHttpTransport::::" + androidHttpTransport.toString());
            try {
                System.out.println("try i ");
                // Blocking network call; it runs on the worker thread, which is why the lookup is
                // done in an AsyncTask.
                androidHttpTransport.call(SOAP_ACTION_PREFIX + method, envelope);
                Object res = envelope.getResponse();
                response = res.toString();
                // contains is case-sensitive, so the checks run in this order. "anyType{}" becomes
                // a message with result false. Text containing "Null" gives false. Text containing
                // lowercase "null" gives false through the nested check. Any other text, such as
                // "a#b#c#d#e#f#g", gives true.
                if (response.contains("anyType{}")) {
                    response = "No response from server!!";
                } else if (response.contains("Null")) {
                    result = false;
                } else {
                    result = true;
                    if (response.contains("null")) {

                        result = false;
                    } else {
                        result = true;
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                result = false;
                response = "Error";
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                response = "Error";
            }
            return result;
        }

        protected void onProgressUpdate(Void... unused) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed only if it is showing, so this is harmless when no dialog was opened.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                messageView.setVisibility(View.GONE);
                detailsTable.setVisibility(View.VISIBLE);
                resultHeader.setVisibility(View.VISIBLE);
                // The success text must have at least seven '#'-separated fields. For
                // "a#b#c#d#e#f#g", fields 0–3 go to detailValue0–3, fields 4–5 to the master rows
                // and field 6 to detailValue4.
                String detailsArr[] = response.split("#");
                detailValue0.setText(detailsArr[0]);
                detailValue1.setText(detailsArr[1]);
                detailValue2.setText(detailsArr[2]);
                detailValue3.setText(detailsArr[3]);
                masterValue0.setText(detailsArr[4]);
                masterValue1.setText(detailsArr[5]);
                detailValue4.setText(detailsArr[6]);
                // Replaces the server text once it has been shown; the next search clears response
                // again at the start of doInBackground.
                response = "null";
            } else {
                // For example, "anyType{}" was turned into "No response from server!!", which
                // contains neither "Error" nor "Null", so it reaches the last branch and shows the
                // not-found message.
                if (response.contains("Error")) {
                    errorMessage = "We caught some problem, Please try again later";
                    alertHelper.showAlert(TransactionActivity.this, errorMessage, true);
                } else if (response.contains("Null")) {
                    // Here the table and header visibility are left as they were, so details from
                    // an earlier success stay on screen under this message.
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("No Details Found");
                } else {
                    // Hides any earlier result table and header so old details are not shown next
                    // to the not-found message.
                    resultHeader.setVisibility(View.GONE);
                    detailsTable.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    messageView.setText("");
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("No payment details found against this Transaction ID:"
                            + transactionId);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker if the lookup is still pending, and AsyncTask then
        // skips onPostExecute, so no views of a destroyed screen are touched.
        if (runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED) {
            runningTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // On every touch, an expired session logs out through inactivityTimer. Otherwise the
        // app-wide timer restarts, so inactivity is measured from the latest interaction.
        if (sessionExpired) {
            inactivityTimer.logout(this);
        } else ((LogOutApp) getApplication()).resetSessionTimer();
    }
}
