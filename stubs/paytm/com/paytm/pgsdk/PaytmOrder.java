// Stand-in for the Paytm payment SDK's com.paytm.pgsdk.PaytmOrder (the SDK is not served by Maven
// Central): the order that TransactionManager answers for. The stand-in contacts no gateway, so
// the transaction token and callback URL are not kept.
package com.paytm.pgsdk;

public class PaytmOrder {

    final String orderId;
    final String mid;
    final String amount;

    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        this.orderId = orderId;
        this.mid = mid;
        this.amount = amount;
    }
}
