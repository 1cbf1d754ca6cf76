/*
 * Holds one fetched challan with every value kept as the string received, plus a selected flag
 * that can change after construction; everything else is fixed in the constructor. The amount and
 * portal fee are text, so any sum needs them parsed first.
 */
package model;

/**
 * One challan of the list the eChallan screen fetches.
 */
public class ChallanItem {

    private final String url;
    private final String displayText;
    private final String challanType;
    private final String extraId;
    private final String seqId;
    /**
     * Kept as text; "250" must be parsed before it can be added to a portal fee.
     */
    private final String amount;
    private final String portalFee;
    /**
     * The only mutable state: setSelected changes it in place, so every holder of this object sees
     * the new value.
     */
    private boolean selected;

    /** challanType is the issuer the service names as user_id; extraId the challan id. */
    public ChallanItem(String url, String displayText, String challanType, String extraId, String seqId,
            String vehicleType, String amount, String portalFee, boolean selected) {
        this.url = url;
        this.displayText = displayText;
        this.challanType = challanType;
        this.extraId = extraId;
        this.seqId = seqId;
        this.amount = amount;
        this.portalFee = portalFee;
        this.selected = selected;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getChallanType() {
        return challanType;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getSeqId() {
        return seqId;
    }

    public String getAmount() {
        return amount;
    }

    public String getPortalFee() {
        return portalFee;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
