// Stand-in for the Paytm payment SDK's transaction callback (the SDK is not served by Maven
// Central), with the methods payTMRequest overrides. TransactionManager calls them.
package callback;

import android.os.Bundle;

public interface TransactionCallback {

    void onTransactionResponse(Bundle inResponse);

    void onBackPressedCancel();

    void onAuthenticationFailed(String inErrorMessage);

    void onNetworkUnavailable();

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);

    void onUiError(String inErrorMessage);
}
