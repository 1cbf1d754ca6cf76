/*
 * Immutable Parcelable record of one payment. The short constructor describes a payment not yet
 * sent and delegates to the full one with every gateway field set to "", so for such an object
 * those getters return "" rather than null. The full constructor also takes the gateway's answer.
 * The Parcel constructor and writeToParcel must read and write the same eighteen values in the
 * same order, with charges the only double among them, and CREATOR rebuilds the object on the
 * receiving screen.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One payment handed from screen to screen: who pays, for which service and how much, and,
 * once the gateway has answered, its outcome.
 */
public class PaymentDetails implements Parcelable {

    private final String applicationId;
    private final String userName;
    /**
     * Kept as text and apart from charges, which is numeric, so combining the two needs this value
     * parsed first.
     */
    private final String transAmount;
    private final String serviceName;
    private final String serviceId;
    private final String childServiceName;
    private final String childServiceId;
    private final String emailId;
    private final String mobileNo;
    private final String description;
    /**
     * The only numeric field; it travels with writeDouble and readDouble in the eleventh slot,
     * between description and uniqueId.
     */
    private final double charges;
    private final String uniqueId;
    /**
     * This and the five fields after it hold the gateway's answer; they are "" for a payment made
     * with the short constructor.
     */
    private final String bankTxnId;
    private final String responseCode;
    private final String responseDesc;
    private final String paidStatus;
    private final String branchName;
    private final String payMode;

    /** A payment not yet made; reserved is always "". */
    public PaymentDetails(String applicationId, String userName, String transAmount, String serviceName,
            String serviceId, String childServiceName, String childServiceId, String emailId, String mobileNo,
            String description, String reserved, double charges, String uniqueId) {
        // Passes "" for all seven gateway arguments: bankTxnId, responseCode, responseDesc,
        // paidStatus, branchName, payMode and txnAmount.
        this(applicationId, userName, transAmount, serviceName, serviceId, childServiceName, childServiceId,
                emailId, mobileNo, description, reserved, charges, uniqueId, "", "", "", "", "", "", "");
    }

    /** A payment with the gateway's answer; txnAmount is the amount the gateway reports. */
    public PaymentDetails(String applicationId, String userName, String transAmount, String serviceName,
            String serviceId, String childServiceName, String childServiceId, String emailId, String mobileNo,
            String description, String reserved, double charges, String uniqueId, String bankTxnId,
            String responseCode, String responseDesc, String paidStatus, String branchName, String payMode,
            String txnAmount) {
        this.applicationId = applicationId;
        this.userName = userName;
        this.transAmount = transAmount;
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        this.childServiceName = childServiceName;
        this.childServiceId = childServiceId;
        this.emailId = emailId;
        this.mobileNo = mobileNo;
        this.description = description;
        this.charges = charges;
        this.uniqueId = uniqueId;
        this.bankTxnId = bankTxnId;
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
        this.paidStatus = paidStatus;
        this.branchName = branchName;
        this.payMode = payMode;
    }

    /**
     * Reads in writeToParcel's order; a mismatch would shift every later string into the wrong
     * field.
     */
    private PaymentDetails(Parcel in) {
        applicationId = in.readString();
        userName = in.readString();
        transAmount = in.readString();
        serviceName = in.readString();
        serviceId = in.readString();
        childServiceName = in.readString();
        childServiceId = in.readString();
        emailId = in.readString();
        mobileNo = in.readString();
        description = in.readString();
        // Must line up with the writeDouble in writeToParcel; a string read here would throw every
        // later value out of place.
        charges = in.readDouble();
        uniqueId = in.readString();
        bankTxnId = in.readString();
        responseCode = in.readString();
        responseDesc = in.readString();
        paidStatus = in.readString();
        branchName = in.readString();
        payMode = in.readString();
    }

    /**
     * The order below is the parcel format shared with the Parcel constructor; keep both in step
     * when adding a field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(applicationId);
        out.writeString(userName);
        out.writeString(transAmount);
        out.writeString(serviceName);
        out.writeString(serviceId);
        out.writeString(childServiceName);
        out.writeString(childServiceId);
        out.writeString(emailId);
        out.writeString(mobileNo);
        out.writeString(description);
        out.writeDouble(charges);
        out.writeString(uniqueId);
        out.writeString(bankTxnId);
        out.writeString(responseCode);
        out.writeString(responseDesc);
        out.writeString(paidStatus);
        out.writeString(branchName);
        out.writeString(payMode);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are carried.
        return 0;
    }

    /**
     * The framework looks this field up by this exact name to rebuild payments from intents or
     * bundles, so it must stay public and static.
     */
    public static final Parcelable.Creator<PaymentDetails> CREATOR = new Parcelable.Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            return new PaymentDetails(in);
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChildServiceName() {
        return childServiceName;
    }

    public String getChildServiceId() {
        return childServiceId;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getDescription() {
        return description;
    }

    /** The portal charge. */
    public double getCharges() {
        return charges;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getBankTxnId() {
        return bankTxnId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }

    public String getPaidStatus() {
        return paidStatus;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getPayMode() {
        return payMode;
    }
}
