/*
 * A plain bean for a trip record. Firebase maps the database children onto its fields through the
 * getters and setters, and builds it with the implicit no-argument constructor. Because it is
 * Serializable, every field type must stay serializable for it to travel as an intent extra.
 * Number fields with primitive types read as 0 when a child is missing, while the boxed ones read
 * as null.
 */
package com.taldatec.wassalny_benha_driver.model;

import java.io.Serializable;

/**
 * One finished trip, as stored under TripsHistory. It travels between screens as an intent extra.
 */
public class Trip implements Serializable {
    /**
     * Intents saved through IntentConverter keep their extras in serialized form, so changing this
     * id can make stored Trip extras unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text form of the distance, kept separately from the numeric traveledDistance.
     */
    private String distance;
    private String date;
    /**
     * TripsAdapter shows this value as the fare column, unformatted.
     */
    private String estimatedPayout;
    private String time;
    private String from;
    private String to;
    /**
     * Stored as text rather than as coordinates, as is endLocation.
     */
    private String startLocation;
    private String endLocation;
    private String otherRiderPhone;
    private String newCost;
    /**
     * FirebaseDatabaseHelper filters the trip list by this field against the current driver's
     * phone.
     */
    private String driver;
    private String rider;
    private String riderInputAddress;
    private String riderInputDestinationAddress;
    /**
     * Primitive, so a record without this child reads as 0, not null.
     */
    private long traveledDistance;
    private long timestamp;
    /**
     * Boxed, unlike most numbers here, so a missing child reads as null.
     */
    private Long waitTime;
    /**
     * Boxed, so it can be null when the child is missing.
     */
    private Float totalPaymentValue;
    /**
     * These float fields are primitive and read as 0 when their child is missing.
     */
    private float walletPaymentValue;
    private float cashPaymentValue;
    private float netPaymentValue;
    /**
     * Four balance snapshots, each 0 when its child is missing.
     */
    private float walletBalanceBefore;
    private float walletBalanceAfter;
    private float walletBalanceDriverBefore;
    private float walletBalanceDriverAfter;
    private float commission;
    private float netIncome;
    /**
     * Boxed, so it can be null, unlike the primitive traveledDistanceCost below.
     */
    private Float waitTimeCost;
    private float traveledDistanceCost;
    /**
     * Firebase maps this field through isRiderLess and setRiderLess, so the stored child name is
     * riderLess.
     */
    private boolean riderLess;

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEstimatedPayout() {
        return estimatedPayout;
    }

    public void setEstimatedPayout(String estimatedPayout) {
        this.estimatedPayout = estimatedPayout;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public String getOtherRiderPhone() {
        return otherRiderPhone;
    }

    public void setOtherRiderPhone(String otherRiderPhone) {
        this.otherRiderPhone = otherRiderPhone;
    }

    public String getNewCost() {
        return newCost;
    }

    public void setNewCost(String newCost) {
        this.newCost = newCost;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getRider() {
        return rider;
    }

    public void setRider(String rider) {
        this.rider = rider;
    }

    public String getRiderInputAddress() {
        return riderInputAddress;
    }

    public void setRiderInputAddress(String riderInputAddress) {
        this.riderInputAddress = riderInputAddress;
    }

    public String getRiderInputDestinationAddress() {
        return riderInputDestinationAddress;
    }

    public void setRiderInputDestinationAddress(String riderInputDestinationAddress) {
        this.riderInputDestinationAddress = riderInputDestinationAddress;
    }

    public long getTraveledDistance() {
        return traveledDistance;
    }

    public void setTraveledDistance(long traveledDistance) {
        this.traveledDistance = traveledDistance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * In seconds.
     */
    public Long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(Long waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * May return null; unboxing the result straight into a float throws NullPointerException.
     */
    public Float getTotalPaymentValue() {
        return totalPaymentValue;
    }

    public void setTotalPaymentValue(Float totalPaymentValue) {
        this.totalPaymentValue = totalPaymentValue;
    }

    public float getWalletPaymentValue() {
        return walletPaymentValue;
    }

    public void setWalletPaymentValue(float walletPaymentValue) {
        this.walletPaymentValue = walletPaymentValue;
    }

    public float getCashPaymentValue() {
        return cashPaymentValue;
    }

    public void setCashPaymentValue(float cashPaymentValue) {
        this.cashPaymentValue = cashPaymentValue;
    }

    public float getNetPaymentValue() {
        return netPaymentValue;
    }

    public void setNetPaymentValue(float netPaymentValue) {
        this.netPaymentValue = netPaymentValue;
    }

    public float getWalletBalanceBefore() {
        return walletBalanceBefore;
    }

    public void setWalletBalanceBefore(float walletBalanceBefore) {
        this.walletBalanceBefore = walletBalanceBefore;
    }

    public float getWalletBalanceAfter() {
        return walletBalanceAfter;
    }

    public void setWalletBalanceAfter(float walletBalanceAfter) {
        this.walletBalanceAfter = walletBalanceAfter;
    }

    public float getWalletBalanceDriverBefore() {
        return walletBalanceDriverBefore;
    }

    public void setWalletBalanceDriverBefore(float walletBalanceDriverBefore) {
        this.walletBalanceDriverBefore = walletBalanceDriverBefore;
    }

    public float getWalletBalanceDriverAfter() {
        return walletBalanceDriverAfter;
    }

    public void setWalletBalanceDriverAfter(float walletBalanceDriverAfter) {
        this.walletBalanceDriverAfter = walletBalanceDriverAfter;
    }

    public float getCommission() {
        return commission;
    }

    public void setCommission(float commission) {
        this.commission = commission;
    }

    public float getNetIncome() {
        return netIncome;
    }

    public void setNetIncome(float netIncome) {
        this.netIncome = netIncome;
    }

    /**
     * May return null, like getTotalPaymentValue, so check before unboxing.
     */
    public Float getWaitTimeCost() {
        return waitTimeCost;
    }

    public void setWaitTimeCost(Float waitTimeCost) {
        this.waitTimeCost = waitTimeCost;
    }

    public float getTraveledDistanceCost() {
        return traveledDistanceCost;
    }

    public void setTraveledDistanceCost(float traveledDistanceCost) {
        this.traveledDistanceCost = traveledDistanceCost;
    }

    /**
     * For a boolean property, Firebase reads this is-prefixed getter in place of a get-prefixed
     * one.
     */
    public boolean isRiderLess() {
        return riderLess;
    }

    public void setRiderLess(boolean riderLess) {
        this.riderLess = riderLess;
    }
}
