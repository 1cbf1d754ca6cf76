/*
 * Serializable record of one challan for the PHP screens, so whole rows can travel in an Intent
 * extra or Bundle. Every value stays the string received, and only the checked flag can change
 * after construction. The four money values, fine, portal charge, extra penalty and charges, are
 * kept apart, so each must be parsed before any arithmetic.
 */
package model;

import java.io.Serializable;

/**
 * One challan of the list the PHP eChallan screens fetch and pass on.
 */
public class ChallanRow implements Serializable {

    private final String pdfUrl;
    private final String description;
    private final String challanType;
    private final String challanId;
    private final String vehicleType;
    /**
     * fine through charges are strings, so any total needs each parsed to a number first, e.g.
     * "100" and "20" give 120.
     */
    private final String fine;
    private final String portalCharge;
    private final String extraPenalty;
    private final String charges;
    /**
     * The only mutable field, so the list can tick and untick a row in place; as a plain field it
     * is serialized with the rest, so a passed row keeps its ticked state.
     */
    private boolean checked;

    /** challanType is the challan's service provider; charges its driving-licence penalty rate. */
    public ChallanRow(String pdfUrl, String description, String challanType, String challanId, String challanSeq,
            String vehicleType, String fine, String portalCharge, String extraPenalty, String charges,
            boolean checked) {
        this.pdfUrl = pdfUrl;
        this.description = description;
        this.challanType = challanType;
        this.challanId = challanId;
        this.vehicleType = vehicleType;
        this.fine = fine;
        this.portalCharge = portalCharge;
        this.extraPenalty = extraPenalty;
        this.charges = charges;
        this.checked = checked;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getChallanType() {
        return challanType;
    }

    public String getChallanId() {
        return challanId;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getFine() {
        return fine;
    }

    public String getPortalCharge() {
        return portalCharge;
    }

    public String getExtraPenalty() {
        return extraPenalty;
    }

    public String getCharges() {
        return charges;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
