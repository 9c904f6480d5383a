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

    public void setSerialNumber(String str) {
        this.serialNumber = str;
    }

    public int getFlags() {
        return this.flags;
    }

    public GregorianCalendar getRecordedAt() {
        return this.recordedAt;
    }

    public String getName() {
        return this.name;
    }

    public long getElapsed() {
        return this.elapsed;
    }

    public long getLastOpenedAt() {
        return this.lastOpenedAt;
    }

    public long getLockedUntil() {
        return this.lockedUntil;
    }

    public long getOpenCount() {
        return this.openCount;
    }

    public long getTotalDuration() {
        return this.totalDuration;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public int getVersion() {
        return this.version;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setFlags(int i) {
        this.flags = i;
    }

    public void setRecordedAt(GregorianCalendar gregorianCalendar) {
        this.recordedAt = gregorianCalendar;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setElapsed(long j) {
        this.elapsed = j;
    }

    public void setLastOpenedAt(long j) {
        this.lastOpenedAt = j;
    }

    public void setLockedUntil(long j) {
        this.lockedUntil = j;
    }

    public void setOpenCount(long j) {
        this.openCount = j;
    }

    public void setTotalDuration(long j) {
        this.totalDuration = j;
    }

    public void setCreatedAt(long j) {
        this.createdAt = j;
    }

    public void setUpdatedAt(long j) {
        this.updatedAt = j;
    }

    public void setSignalStrength(int i) {
        this.signalStrength = i;
    }

    public void setVersion(int i) {
        this.version = i;
    }

    public void setErrorCode(int i) {
        this.errorCode = i;
    }
}
