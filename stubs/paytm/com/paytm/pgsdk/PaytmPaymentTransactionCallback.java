// Stand-in for the Paytm payment SDK's com.paytm.pgsdk.PaytmPaymentTransactionCallback (the SDK is
// not served by Maven Central), with the methods payTMRequest overrides. TransactionManager calls them.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {

    void onTransactionResponse(Bundle inResponse);

    void onBackPressedCancelTransaction();

    void clientAuthenticationFailed(String inErrorMessage);

    void networkNotAvailable();

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);

    void someUIErrorOccurred(String inErrorMessage);
}
