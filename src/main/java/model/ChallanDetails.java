/*
 * Immutable summary of the challans picked for one vehicle, passed between screens as a
 * Parcelable. The short constructor delegates to the long one with penalty and fine at 0.0, and
 * the reserved arguments are not stored. The Parcel constructor must read the eleven stored values
 * in exactly the order writeToParcel writes them, and CREATOR is what Android uses to rebuild the
 * object on the receiving side.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The challans chosen for one vehicle, as the preview screens take them: vehicle, owner, count,
 * amounts and ids. The reserved arguments are always blank.
 */
public class ChallanDetails implements Parcelable {

    private final String vehicleNumber;
    private final String vehicleType;
    private final int challanCount;
    private final double baseAmount;
    /**
     * Stored as a double though both public constructors take an int, so 20 reads back as 20.0 and
     * travels through writeDouble.
     */
    private final double portalCharge;
    private final String insertedBy;
    private final String ownerName;
    /**
     * One string holding the ids of all the chosen challans.
     */
    private final String challanIds;
    private final String source;
    private final double penalty;
    private final double fine;

    public ChallanDetails(String vehicleNumber, String reserved2, String reserved3, String reserved4,
            String reserved5, String vehicleType, int challanCount, double baseAmount, int portalCharge,
            double reservedAmount, String insertedBy, String ownerName, String challanIds, String reserved14,
            String reserved15, String source) {
        // Delegates with penalty and fine both 0.0, so getPenalty and getFine return 0.0 for
        // objects built this way.
        this(vehicleNumber, reserved2, reserved3, reserved4, reserved5, vehicleType, challanCount, baseAmount,
                portalCharge, reservedAmount, insertedBy, ownerName, challanIds, reserved14, reserved15, source,
                0.0, 0.0);
    }

    /**
     * penalty: the driving-licence penalties of the chosen challans, due without a licence;
     * fine: their extra penalties.
     */
    public ChallanDetails(String vehicleNumber, String reserved2, String reserved3, String reserved4,
            String reserved5, String vehicleType, int challanCount, double baseAmount, int portalCharge,
            double reservedAmount, String insertedBy, String ownerName, String challanIds, String reserved14,
            String reserved15, String source, double penalty, double fine) {
        this.vehicleNumber = vehicleNumber;
        this.vehicleType = vehicleType;
        this.challanCount = challanCount;
        this.baseAmount = baseAmount;
        this.portalCharge = portalCharge;
        this.insertedBy = insertedBy;
        this.ownerName = ownerName;
        this.challanIds = challanIds;
        this.source = source;
        this.penalty = penalty;
        this.fine = fine;
    }

    /**
     * Reads in the same order writeToParcel writes; changing one side alone shifts every later
     * value, so vehicleNumber could end up holding vehicleType.
     */
    private ChallanDetails(Parcel in) {
        vehicleNumber = in.readString();
        vehicleType = in.readString();
        challanCount = in.readInt();
        baseAmount = in.readDouble();
        // readDouble here matches the writeDouble at the same slot; an int read would misalign
        // everything after it.
        portalCharge = in.readDouble();
        insertedBy = in.readString();
        ownerName = in.readString();
        challanIds = in.readString();
        source = in.readString();
        penalty = in.readDouble();
        fine = in.readDouble();
    }

    /**
     * This write order is the format the Parcel constructor reads; a new field must go in at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(vehicleNumber);
        out.writeString(vehicleType);
        out.writeInt(challanCount);
        out.writeDouble(baseAmount);
        out.writeDouble(portalCharge);
        out.writeString(insertedBy);
        out.writeString(ownerName);
        out.writeString(challanIds);
        out.writeString(source);
        out.writeDouble(penalty);
        out.writeDouble(fine);
    }

    @Override
    public int describeContents() {
        // 0 because the object carries no file descriptors.
        return 0;
    }

    /**
     * The framework finds this field by name to rebuild the object from an Intent extra or Bundle,
     * so it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<ChallanDetails> CREATOR = new Parcelable.Creator<ChallanDetails>() {
        @Override
        public ChallanDetails createFromParcel(Parcel in) {
            return new ChallanDetails(in);
        }

        @Override
        public ChallanDetails[] newArray(int size) {
            return new ChallanDetails[size];
        }
    };

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public int getChallanCount() {
        return challanCount;
    }

    public double getBaseAmount() {
        return baseAmount;
    }

    public double getPortalCharge() {
        return portalCharge;
    }

    public String getInsertedBy() {
        return insertedBy;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getChallanIds() {
        return challanIds;
    }

    /** The chosen challans' types, joined with "##". */
    public String getSource() {
        return source;
    }

    public double getPenalty() {
        return penalty;
    }

    public double getFine() {
        return fine;
    }

    /**
     * The penalty is the sum of the chosen challans' licence penalties, fixed when they were
     * chosen, so there is nothing to work out again.
     */
    public void recalculate() {
    }
}
