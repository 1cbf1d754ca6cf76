/*
 * Starts an EDC card payment by handing a deep link to the app named by paytmPackage, and records
 * the pending payment for the screen that receives the answer. onCreate splits the "strToken"
 * extra on "##" into merchant code, payment reference, order id and rupee amount, converts the
 * amount to paisa, and calls launchPaytm, which saves PaymentDetails through storePayment and
 * finishes this activity. onActivityResult handles a JSON result for request code 2, maps it to
 * "S" or "Failed", rebuilds PaymentDetails and forwards it to PayTMPaymentResponse. Without a
 * "PaymentDetails" extra, the user is sent to LoginActivity.
 */
package in.mpo.paytmEDC;

import app.core.AlertHelper;
import app.core.InputValidators;

import common.AppPreferences;

import model.PaymentDetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import in.mpo.mpokiosk.LoginActivity;
import in.mpo.mpokiosk.MainActivity;
import in.mpo.mpopaytm.PayTMPaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EDCRequest extends Activity {

    /**
     * Filled from the token in onCreate and from the JSON result in onActivityResult.
     */
    String token, paymentRefNo = "", orderId = "", amount, merchantCode = "", paymentMode,bankTxnId,bankName,status,responseCode,responseMessage,txnAmount;
    String[] tokenParts;
    Context appContext;
    private static String serviceKey = InputValidators.getServiceUrl("EPG");
    PaymentDetails paymentDetails;
    AppPreferences sessionStore;
    String callerPackage, deepLink;
    /**
     * If no app with this package can be launched, launchPaytm does nothing.
     */
    String paytmPackage = "com.paytm.pos.debug";
    private final String resultAction = "com.paytm.pos.payment.CALL_BACK_RESULT";
    String deepLinkBase = "sampledeeplink://payment";
    String callbackAction = "com.paytm.pos.payment.CALL_BACK_RESULT";
    String payMode = "All";
    String pendingMessage = "";
    AlertHelper messageDialog = new AlertHelper();
    /**
     * onActivityResult ignores every other request code.
     */
    private Integer resultRequestCode = 2;

    private String logTag = "MainActivity";

    /**
     * Works only when a launch intent exists. If it does not, nothing is stored and this activity
     * stays open.
     */
    private void launchPaytm(String uri) {
        deepLink = uri;
        Intent intent = getPackageManager().getLaunchIntentForPackage(paytmPackage);
        if (intent != null) {
            intent.putExtra("deeplink", uri);
            // Storing comes before the start, so the values already exist when EDCPaymentResponse
            // reads them back.
            storePayment(sessionStore, paymentDetails);
            startActivity(intent);
            finish();
        }
    }

    // Keeps the payment where EDCPaymentResponse reads it back when the terminal answers
    public static void storePayment(AppPreferences sessionStore, PaymentDetails paymentDetails) {
        // The keys must match the ones EDCPaymentResponse reads. The amount stored is the rupee
        // value from PaymentDetails, not the paisa string.
        sessionStore.put("ApplicationNo", paymentDetails.getApplicationId());
        sessionStore.put("UserName", paymentDetails.getUserName());
        sessionStore.put("TransAmt", paymentDetails.getTransAmount());
        sessionStore.put("ServiceName", paymentDetails.getServiceName());
        sessionStore.put("ServiceID", paymentDetails.getServiceId());
        sessionStore.put("ChildServiceName", paymentDetails.getChildServiceName());
        sessionStore.put("ChildServiceID", paymentDetails.getChildServiceId());
        sessionStore.put("eMailID", paymentDetails.getEmailId());
        sessionStore.put("MobileNo", paymentDetails.getMobileNo());
        sessionStore.put("UniqueID", paymentDetails.getUniqueId());
    }

    public void openPaymentResponse(){
        Intent intent = new Intent(this, PayTMPaymentResponse.class);
        intent.putExtra("PaymentDetails",paymentDetails);
        intent.putExtra("OrderID",orderId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.e(logTag, " result code " + resultCode);
        super.onActivityResult(requestCode, resultCode, result);

        // A null result or a different request code is ignored silently.
        if (requestCode == resultRequestCode && result != null) {
            try {
                String paymentResponse = result.getStringExtra("response");
                String responseMsg = result.getStringExtra("nativeSdkForMerchantMessage");
                // Parsed as JSON only when the text contains "RESPCODE". Otherwise the payment is
                // marked failed with the SDK message, and the bank fields keep their earlier
                // values.
                if(paymentResponse != null && paymentResponse.contains("RESPCODE")){
                    JSONObject object = new JSONObject(result.getStringExtra("response"));
                    status = object.getString("STATUS").toString();
                    // PAYMENTMODE is read only on TXN_SUCCESS. Otherwise paymentMode keeps its
                    // earlier value, initially null, which also serves as the bank name fallback.
                    if(status.equals("TXN_SUCCESS")){
                        paymentMode = object.getString("PAYMENTMODE").toString();
                    }
                    // Checks the serialized text, so "BANKNAME" appearing anywhere in it, even
                    // inside a value, takes this branch.
                    if(object.toString().contains("BANKNAME"))
                        bankName = object.getString("BANKNAME").toString();
                    else
                        bankName = paymentMode;
                    bankTxnId = object.getString("BANKTXNID").toString();
                    responseCode = object.getString("RESPCODE").toString();
                    responseMessage = object.getString("RESPMSG").toString();
                    txnAmount = object.getString("TXNAMOUNT").toString();
                    // Success needs both conditions: TXN_SUCCESS with RESPCODE "01" gives "S",
                    // while TXN_SUCCESS with any other code gives "Failed".
                    if(status.equals("TXN_SUCCESS") && responseCode.equals("01")) {
                        status = "S";
                    } else{
                        status = "Failed";
                    }
                } else {
                    status = "Failed";
                    responseMessage = responseMsg;
                }
                // amount here is the paisa string from onCreate, while txnAmount is TXNAMOUNT from
                // the response.
                paymentDetails = new PaymentDetails(paymentDetails.getApplicationId(),paymentDetails.getUserName(),amount,
                        paymentDetails.getServiceName(),paymentDetails.getServiceId(),paymentDetails.getChildServiceName(),paymentDetails.getChildServiceId(),
                        paymentDetails.getEmailId(),paymentDetails.getMobileNo(),paymentDetails.getDescription(),"", 0.0,"",
                        bankTxnId, responseCode,responseMessage,status,bankName,paymentMode,txnAmount);
                openPaymentResponse();
            } catch (JSONException e) {
                // A missing JSON key lands here; the error is only printed, and no response screen
                // opens.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(EDCRequest.this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        appContext = getApplicationContext();
        try {
            if (getIntent() != null && getIntent().hasExtra("PaymentDetails")) {

                // Getting the package name of the activity in which the transaction is called
                callerPackage = getPackageName();
                Intent intent = getIntent();
                paymentDetails = getIntent().getExtras().getParcelable("PaymentDetails");
                token = intent.getExtras().getString("strToken");
                // Expected layout: merchant##reference##orderId##amount, e.g. "M##R1##O9##150.50".
                // Fewer than four parts throws, and the catch below shows the message in an alert.
                tokenParts =  token.split("##");
                paymentRefNo = tokenParts[1].toString();
                orderId = tokenParts[2].toString();
                amount = tokenParts[3].toString();
                merchantCode = tokenParts[0].toString();

                // Convert the amount to paisa
                Double amt = Double.parseDouble(amount);
                amt = amt*100;
                amount = String.valueOf(Math.round(amt));

                sessionStore = AppPreferences.getInstance(appContext);

                // Values are joined without URL encoding, so orderId and paymentRefNo must not
                // contain "&" or "=".
                launchPaytm("paytmedc://paymentAll?orderId=" + orderId + "&amount=" + amount + "&callbackAction="
                        + callbackAction + "&requestPayMode=" + payMode + "&invoiceId=pos34561237&paymentRefNo="
                        + paymentRefNo + "&callbackPkg=" + callerPackage + "&callbackDl=sampledeeplink://payAll");
            }
            else{
                // Without payment details there is nothing to pay, so the user is sent to log in.
                startActivity(new Intent(EDCRequest.this, LoginActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while parsing or launching is shown to the user as an alert.
            messageDialog.showAlert(EDCRequest.this, e.getMessage(), true);
        }
    }
}
