/*
 * Holds one user's record for a lock: the user's identity, the lock address, access flags, the
 * time and result of the last access, and a separate long value for each day of the week. Each day
 * value has its own getter and setter.
 */
package app.model;

import java.util.GregorianCalendar;

/**
 * Plain holder with no checks. Numeric fields stay 0 and userName, lockAddress and lastAccessTime
 * stay null until set. openingsNumber can be set here but is never read back.
 */
public class UserRecord {
    long fridayHours = 0;
    int lastAccessResult = 0;
    long sundayHours = 0;
    /**
     * Stored and returned as given; this class does not interpret any bits.
     */
    int accessFlags = 0;
    String userName = null;
    long mondayHours = 0;
    long tuesdayHours = 0;
    long wednesdayHours = 0;
    /**
     * Kept by reference, so later changes to the passed calendar show through getLastAccessTime.
     */
    GregorianCalendar lastAccessTime = null;
    String lockAddress = null;
    int openingsNumber = 0;
    long thursdayHours = 0;
    long saturdayHours = 0;
    /**
     * The default 0 cannot be told apart from a record whose id was set to 0.
     */
    int userId = 0;

    public void setLockAddress(String lockAddress) {
        this.lockAddress = lockAddress;
    }

    public int getAccessFlags() {
        return this.accessFlags;
    }

    public GregorianCalendar getLastAccessTime() {
        return this.lastAccessTime;
    }

    public String getUserName() {
        return this.userName;
    }

    public long getSundayHours() {
        return this.sundayHours;
    }

    public long getMondayHours() {
        return this.mondayHours;
    }

    public long getTuesdayHours() {
        return this.tuesdayHours;
    }

    public long getWednesdayHours() {
        return this.wednesdayHours;
    }

    public long getThursdayHours() {
        return this.thursdayHours;
    }

    public long getFridayHours() {
        return this.fridayHours;
    }

    public long getSaturdayHours() {
        return this.saturdayHours;
    }

    public int getUserId() {
        return this.userId;
    }

    public int getLastAccessResult() {
        return this.lastAccessResult;
    }

    public String getLockAddress() {
        return this.lockAddress;
    }

    public void setAccessFlags(int accessFlags) {
        this.accessFlags = accessFlags;
    }

    /**
     * Writes lastAccessTime, the value getLastAccessTime returns.
     */
    public void setDate(GregorianCalendar lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The seven day values are independent: setting one leaves the others unchanged. No range
     * check applies, so negative values are stored too.
     */
    public void setSundayHours(long sundayHours) {
        this.sundayHours = sundayHours;
    }

    public void setMondayHours(long mondayHours) {
        this.mondayHours = mondayHours;
    }

    public void setTuesdayHours(long tuesdayHours) {
        this.tuesdayHours = tuesdayHours;
    }

    public void setWednesdayHours(long wednesdayHours) {
        this.wednesdayHours = wednesdayHours;
    }

    public void setThursdayHours(long thursdayHours) {
        this.thursdayHours = thursdayHours;
    }

    public void setFridayHours(long fridayHours) {
        this.fridayHours = fridayHours;
    }

    public void setSaturdayHours(long saturdayHours) {
        this.saturdayHours = saturdayHours;
    }

    public void setOpeningsNumber(int openingsNumber) {
        this.openingsNumber = openingsNumber;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Stores lastAccessResult, which getLastAccessResult reads back.
     */
    public void setAccessResponse(int lastAccessResult) {
        this.lastAccessResult = lastAccessResult;
    }
}
