package app.model;

import java.util.GregorianCalendar;

/**
 * Plain holder with no checks. Numeric fields stay 0 and name, serialNumber and recordedAt stay
 * null until set. signalStrength can be set here but is never read back.
 */
public class UserRecord {
    long createdAt = 0;
    int errorCode = 0;
    long elapsed = 0;
    int flags = 0;
    String name = null;
    long lastOpenedAt = 0;
    long lockedUntil = 0;
    long openCount = 0;
    GregorianCalendar recordedAt = null;
    String serialNumber = null;
    int signalStrength = 0;
    long totalDuration = 0;
    long updatedAt = 0;
    int version = 0;

    public void setLockAddress(String str) {
        this.serialNumber = str;
    }

    public int getAccessFlags() {
        return this.flags;
    }

    public GregorianCalendar getLastAccessTime() {
        return this.recordedAt;
    }

    public String getUserName() {
        return this.name;
    }

    public long getSundayHours() {
        return this.elapsed;
    }

    public long getMondayHours() {
        return this.lastOpenedAt;
    }

    public long getTuesdayHours() {
        return this.lockedUntil;
    }

    public long getWednesdayHours() {
        return this.openCount;
    }

    public long getThursdayHours() {
        return this.totalDuration;
    }

    public long getFridayHours() {
        return this.createdAt;
    }

    public long getSaturdayHours() {
        return this.updatedAt;
    }

    public int getUserId() {
        return this.version;
    }

    public int getLastAccessResult() {
        return this.errorCode;
    }

    public String getLockAddress() {
        return this.serialNumber;
    }

    public void setAccessFlags(int i) {
        this.flags = i;
    }

    public void setDate(GregorianCalendar gregorianCalendar) {
        this.recordedAt = gregorianCalendar;
    }

    public void setUserName(String str) {
        this.name = str;
    }

    public void setSundayHours(long j) {
        this.elapsed = j;
    }

    public void setMondayHours(long j) {
        this.lastOpenedAt = j;
    }

    public void setTuesdayHours(long j) {
        this.lockedUntil = j;
    }

    public void setWednesdayHours(long j) {
        this.openCount = j;
    }

    public void setThursdayHours(long j) {
        this.totalDuration = j;
    }

    public void setFridayHours(long j) {
        this.createdAt = j;
    }

    public void setSaturdayHours(long j) {
        this.updatedAt = j;
    }

    public void setOpeningsNumber(int i) {
        this.signalStrength = i;
    }

    public void setUserId(int i) {
        this.version = i;
    }

    public void setAccessResponse(int i) {
        this.errorCode = i;
    }
}
