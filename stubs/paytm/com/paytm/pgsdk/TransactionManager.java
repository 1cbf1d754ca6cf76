// Billing stand-in for the Paytm payment SDK's com.paytm.pgsdk.TransactionManager (the SDK is not
// served by Maven Central). It opens no payment page: startTransaction answers the order through
// the callback's onTransactionResponse on the main thread. The answer is unpaid (STATUS
// "TXN_FAILURE") unless a test's own call TransactionManager.setPaidForTest(true) sets it paid, in
// which case the answer is a success (STATUS "TXN_SUCCESS", RESPCODE "01") for the order's id and
// amount. The setting is static; a test that sets it paid sets it back with setPaidForTest(false).
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TransactionManager {

    private static boolean paid;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    /** For tests only: whether the next transactions are answered as paid. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** The stand-in shows no payment page, so the page's address is not used. */
    public void setShowPaymentUrl(String showPaymentUrl) {
    }

    public void startTransaction(Activity activity, int requestCode) {
        Bundle response = new Bundle();
        response.putString("MID", order.mid);
        response.putString("ORDERID", order.orderId);
        response.putString("TXNAMOUNT", order.amount);
        if (paid) {
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("TXNID", "TXN" + order.orderId);
            response.putString("BANKTXNID", "BANK" + order.orderId);
            response.putString("RESPCODE", "01");
            response.putString("RESPMSG", "Txn Success");
            response.putString("BANKNAME", "Stand-in Bank");
            response.putString("PAYMENTMODE", "UPI");
        } else {
            response.putString("STATUS", "TXN_FAILURE");
            response.putString("TXNID", "");
            response.putString("BANKTXNID", "");
            response.putString("RESPCODE", "141");
            response.putString("RESPMSG", "User has not completed transaction.");
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(response));
    }
}
