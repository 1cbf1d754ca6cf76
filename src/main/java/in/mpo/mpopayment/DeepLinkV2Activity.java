/*
 * Hands a reviewed payment to an external payment app through a deep link. onCreate reads the
 * PaymentDetails and the total from the launching intent and replaces the constructor's sample
 * orderId, amount and kioskPackage with real values. It then builds the link and passes it to
 * launchPaytm. launchPaytm stores the payment through EDCRequest and starts the target app's
 * launcher activity with the link as an extra.
 */
package in.mpo.mpopayment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import common.AppPreferences;

import in.mpo.paytmEDC.EDCRequest;

import model.PaymentDetails;

public class DeepLinkV2Activity extends AppCompatActivity{

    /**
     * Package whose launcher activity receives the link; if it is not installed,
     * getLaunchIntentForPackage returns null and nothing is started.
     */
    String targetPackage="com.paytm.pos.debug";
    String orderId,orderScope,amount,itemBreakup,sampleValue1,sampleValue2,merchantDetails,gstBreakup,paymentCallbackAction,deepLink,testMerchantId,timestamp,invoiceId,sampleDeepLink;
    String kioskPackage;
    private final String callbackAction = "com.paytm.pos.payment.CALL_BACK_RESULT";
    PackageManager packageManager;
    PaymentDetails paymentDetails;
    Context context;

    /**
     * Sample defaults; onCreate overwrites only orderId, amount and kioskPackage, so the others
     * never reach the built link.
     */
    public DeepLinkV2Activity(){

        kioskPackage = "in.mpo.kiosk";
        sampleDeepLink = "sampledeeplink://payment";
        paymentCallbackAction = "com.paytm.pos.payment.CALL_BACK_RESULT";
        orderId = "123456789";
        orderScope = "All";
        amount = "12.00";
        sampleValue1 = "val1";
        sampleValue2 = "val2";
        itemBreakup = "FOOD:2000|GIFT:3000";
        merchantDetails = "MerchantTxnId:82938938983|CaNumber:34567777|BillNumber:xyz123";
        testMerchantId = "08TESTF0078P1ZP";
        gstBreakup = "CGST:100|SGST:100|IGST:100|CESS:100|GSTIncentive:100|GSTPCT:100";
        timestamp = "20210517132020";
        invoiceId = "Invoice3423432155555";
        packageManager = null;
    }

    // Hands the deep link to the launcher activity of the payment app, if it is installed
    private void launchPaytm(String deepLink) {

        this.deepLink = deepLink;
        Intent intent =getPackageManager()
                .getLaunchIntentForPackage(targetPackage);
        if (null != intent) {
            intent.putExtra("deeplink", deepLink);
            // The payment is stored before the other app starts, and only when that app can be
            // launched.
            EDCRequest.storePayment(AppPreferences.getInstance(this), paymentDetails);
            startActivity(intent);
            // Finishing removes this screen, so going back from the payment app does not launch it
            // again.
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        // The reviewed payment: its application id is the order, the total ReviewPayment shows the amount in paise
        paymentDetails = getIntent().getParcelableExtra("PaymentDetails");
        // The launching intent must carry a PaymentDetails parcel, otherwise this line throws.
        orderId = paymentDetails.getApplicationId();
        // Converts rupees to a whole paise count: 12.345 becomes 1234.5, which rounds to 1235. A
        // missing extra gives 0.
        amount = String.valueOf(Math.round(getIntent().getDoubleExtra("TotalAmount", 0) * 100));
        kioskPackage = getPackageName();
        // Only orderId, amount and callbackPkg change between payments; invoiceId, paymentRefNo
        // and callbackDl are fixed text.
        launchPaytm("paytmedc://paymentAll?orderId="+orderId+"&amount="+amount+"&invoiceId=pos34561237&paymentRefNo=672345435&callbackPkg="+kioskPackage+"&callbackDl=sampledeeplink://payAll");
    }
}
