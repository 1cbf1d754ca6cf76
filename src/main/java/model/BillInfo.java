/*
 * Immutable record of one fetched bill, read through getters; the amounts stay as the strings
 * received, while the portal charge is a double.
 */
package model;

/**
 * One fetched electricity bill, from which the screens build the payment.
 */
public class BillInfo {

    private final String accountId;
    private final String billAmount;
    private final String payableAmount;
    private final String consumerName;
    private final double portalCharge;

    public BillInfo(String accountId, String billMonth, String billDate, String billAmount, String payableAmount,
            String dueDate, String consumerName, String address, String discomId, double portalCharge) {
        this.accountId = accountId;
        this.billAmount = billAmount;
        this.payableAmount = payableAmount;
        this.consumerName = consumerName;
        this.portalCharge = portalCharge;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBillAmount() {
        return billAmount;
    }

    public String getPayableAmount() {
        return payableAmount;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public double getPortalCharge() {
        return portalCharge;
    }
}
