/*
 * Starts a payment gateway transaction from the "strToken" built by PayTMReviewPayment and turns
 * the outcome into a new PaymentDetails for PayTMPaymentResponse. onCreate splits the token into
 * order fields, builds a PaytmOrder and starts a TransactionManager. The outcome comes back as a
 * JSON "response" extra in onActivityResult or as a Bundle in onTransactionResponse. Both map
 * STATUS and RESPCODE to "S" or "Failed", rebuild paymentDetails with the gateway fields and call
 * openResponse. The other callback methods are empty.
 */
package in.mpo.mpopaytm;

import app.core.AlertHelper;
import app.core.InputValidators;

import model.PaymentDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import in.mpo.mpokiosk.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class payTMRequest extends Activity{
	/**
	 * Whichever result path runs fills these. paymentMode is set only on TXN_SUCCESS, so it stays
	 * null after a failure.
	 */
	String status, respCode, txnAmount, respMsg, bankName, bankTxnId, paymentMode;

	private static String serviceKey = InputValidators.getServiceUrl("EPG");

	/**
	 * Filled from the token parts in onCreate.
	 */
	String txnId="";
	String orderId="";
	String merchantId="";
	String amount,token;
	String callbackUrl,callbackBase;
	/**
	 * The code passed to startTransaction; results with any other code are ignored.
	 */
	private Integer requestCode = 2;
    private String logTag ="MainActivity";
	String[] tokenParts = null;
	AlertHelper alertHelper = new AlertHelper();

	PaymentDetails paymentDetails;

	/**
	 * Must run after paymentDetails is rebuilt, since it passes the current object together with
	 * orderId, the ReferenceNo part of the token.
	 */
	public void openResponse(){
		Intent i = new Intent(payTMRequest.this,PayTMPaymentResponse.class);
		i.putExtra("PaymentDetails", paymentDetails);
		i.putExtra("OrderID", orderId);
		startActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(logTag, " result code " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);      
        // A result with a different code or with no data is ignored, and no response screen opens.
        if(requestCode == this.requestCode && data!=null){
                try {
                        
                        String result = data.getStringExtra("response");
                        String nativeSdkForMerchantMessage = data.getStringExtra("nativeSdkForMerchantMessage");

                        // A result without a response (as on a cancel) or without RESPCODE counts
                        // as failed, and its message comes from nativeSdkForMerchantMessage.
                        if (result != null && result.contains("RESPCODE")) {
                                // The same "response" extra is read again and parsed as JSON.
                                JSONObject jsonResult = new JSONObject(data.getStringExtra("response"));
                                
                                status = jsonResult.getString("STATUS").toString();
                                if (status.equals("TXN_SUCCESS"))
                                {
                                	paymentMode = jsonResult.getString("PAYMENTMODE").toString();
                                }
                                // BANKNAME is detected by a substring of the JSON text. When it is
                                // absent, bankName falls back to paymentMode, which is null unless
                                // the status was TXN_SUCCESS.
                                if (jsonResult.toString().contains("BANKNAME"))
                                {
                                	bankName = jsonResult.getString("BANKNAME").toString();
                                }
                                else{
                                	bankName = paymentMode;
                                }
                                bankTxnId = jsonResult.getString("BANKTXNID").toString();
                                respCode = jsonResult.getString("RESPCODE").toString();
                                respMsg = jsonResult.getString("RESPMSG").toString();
                                txnAmount = jsonResult.getString("TXNAMOUNT").toString();
                                
                        // STATUS "TXN_SUCCESS" with RESPCODE "01" becomes "S". TXN_SUCCESS with
                        // any other RESPCODE, or any other STATUS, becomes "Failed".
                        if (status.equals("TXN_SUCCESS"))
						{
							if (respCode.equals("01")){
                                status = "S";
							}
							else {
                                status = "Failed";
							}
						}
						else {
                            status = "Failed";

						}
                        }
                        else {
                            status = "Failed";
                            respMsg = nativeSdkForMerchantMessage;
                        }
                        
                        // The identity fields are read from the old object before it is replaced.
                        // amount comes from the token, "", 0.0 and "" fill fixed positions, and
                        // the gateway fields come last.
                        paymentDetails = new PaymentDetails( paymentDetails.getApplicationId(), paymentDetails.getUserName(), amount,
                        	paymentDetails.getServiceName(), paymentDetails.getServiceId(), paymentDetails.getChildServiceName(),
                        	paymentDetails.getChildServiceId(), paymentDetails.getEmailId(), paymentDetails.getMobileNo(), paymentDetails.getDescription(),"",0.0,"",
                        	bankTxnId,respCode,respMsg, status, bankName, paymentMode, txnAmount);
                  openResponse(); 
                        }
                catch(JSONException e){
                        
                   // A JSON error is only printed, so no response screen opens and the user stays
                   // on this screen.
                   e.printStackTrace();
                }
        }       
     }
	@Override
	public void onBackPressed() {
		Intent i = new Intent(payTMRequest.this,MainActivity.class);
		startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
		Intent i = getIntent();
		Bundle b = getIntent().getExtras();
		paymentDetails = b.getParcelable("PaymentDetails");  	    
    	token = i.getExtras().getString("strToken");
    	// Five parts are expected: 0 MID, 1 transaction id, 2 order id, 3 amount, 4 callback URL.
    	// A token with fewer parts throws on the indexing below.
    	tokenParts = token.split("##");

    	txnId = tokenParts[1].toString(); 
    	orderId = tokenParts[2].toString();
    	amount = tokenParts[3].toString();
    	merchantId = tokenParts[0].toString();
    	callbackUrl = tokenParts[4].toString();
		// Every occurrence of the callback path for this order is removed, so
		// "X/theia/paytmCallback?ORDER_ID=R5" becomes "X/". A URL without that path is left
		// unchanged.
		callbackBase =callbackUrl.replace("theia/paytmCallback?ORDER_ID="+ orderId, "");

    	
    	// The arguments follow the PaytmOrder constructor's order: orderId, merchantId, txnId,
    	// amount, callbackUrl.
    	PaytmOrder order = new PaytmOrder(orderId, merchantId, txnId, amount, callbackUrl);
    	
    	 TransactionManager transactionManager = new TransactionManager(order, new  PaytmPaymentTransactionCallback() {
 			
 			@Override
 			public void onTransactionResponse(Bundle inResponse)
 			 {
 				try {
                    // RESPCODE and BANKNAME are looked for in the bundle's string form rather than
                    // by key.
                    if(inResponse.toString().contains("RESPCODE")){
                        status = inResponse.getString("STATUS").toString();
                    if (status.equals("TXN_SUCCESS"))
                    {
                            paymentMode = inResponse.getString("PAYMENTMODE").toString();
                    }
                    if (inResponse.toString().contains("BANKNAME"))
                    {
                            bankName = inResponse.getString("BANKNAME").toString();
                    }
                    else{
                            bankName = paymentMode;
                    }
                    bankTxnId = inResponse.getString("BANKTXNID").toString();
                    respCode = inResponse.getString("RESPCODE").toString();
                    respMsg = inResponse.getString("RESPMSG").toString();
                    txnAmount = inResponse.getString("TXNAMOUNT").toString();

                    if (status.equals("TXN_SUCCESS"))
                    {
                            if (respCode.equals("01")){
                    status = "S";
                    }
                    else {
                    status = "Failed";
                    }
                    }
                    else {
                    status = "Failed";

                    }
                    }
                    else {
                            // Without RESPCODE the result is "Failed", and the message is still
                            // read from the RESPMSG key.
                            status = "Failed";
                            respMsg = inResponse.getString("RESPMSG").toString();
                    }


 				paymentDetails = new PaymentDetails( paymentDetails.getApplicationId(), paymentDetails.getUserName(), amount,
 		         	paymentDetails.getServiceName(), paymentDetails.getServiceId(), paymentDetails.getChildServiceName(),
 		         	paymentDetails.getChildServiceId(), paymentDetails.getEmailId(),
 		         	paymentDetails.getMobileNo(),paymentDetails.getDescription(), "", 0.0, "",
 		         	bankTxnId,respCode,respMsg, status, bankName, paymentMode, txnAmount);
 		   openResponse();
 				} catch (Exception e) {
 					e.printStackTrace();
 					// Any exception, including a missing key, is shown as an alert and no response
 					// screen opens.
 					alertHelper.showAlert(payTMRequest.this, e.getMessage(), true);
 				}
 			}
 			
 			@Override
 			public void onBackPressedCancelTransaction() {
 			
 				
 			}
 			
 			@Override
 			public void clientAuthenticationFailed(String inErrorMessage) {
 				
 				
 			}
 			
 			@Override
 			public void networkNotAvailable() {
 				
 			}

			@Override
			public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {

			}

			@Override
			public void someUIErrorOccurred(String s) {

			}
 		});
    	
    	// The payment page URL is callbackBase plus a fixed path, so "X/" gives
    	// "X/theia/api/v1/showPaymentPage".
    	transactionManager.setShowPaymentUrl(callbackBase+"theia/api/v1/showPaymentPage");
    	// The outcome arrives either through onActivityResult with requestCode or through the callback
    	// above; both end in openResponse.
    	transactionManager.startTransaction(payTMRequest.this, requestCode);

    	
	}

}
