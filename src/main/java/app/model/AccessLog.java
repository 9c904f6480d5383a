/*
 * Holds one lock access event: an access type code, a result, a timestamp and a user name, all
 * filled in through setters. Entries sort by time with the newest first, and the type code is
 * turned into display text from string resources.
 */
package app.model;

import android.content.res.Resources;

import com.zennero.android.dmart.R;

import java.util.GregorianCalendar;

public class AccessLog implements Comparable {
    int accType = 0;
    int result = 0;
    GregorianCalendar time = null;
    String user = null;

    public int compareTo(Object obj) {
        return compareTime((AccessLog) obj);
    }

    public int compareTime(AccessLog accessLog) {
        // Compares the other entry's time against this one, which reverses natural order. If this
        // entry is at 10:00 and the other at 11:00, the result is positive, so sorting puts the
        // 11:00 entry first. Both entries need a time set, because a null time throws
        // NullPointerException.
        return accessLog.getAccessTime().compareTo(getAccessTime());
    }

    public int getResult() {
        return this.result;
    }

    public String getAccessTypeText(Resources resources) {
        switch (this.accType) {
            case 1:
                return resources.getString(R.string.lockAccessLog_accType1);
            case 2:
                return resources.getString(R.string.lockAccessLog_accType2);
            case 3:
                return resources.getString(R.string.lockAccessLog_accType3);
            case 4:
                return resources.getString(R.string.lockAccessLog_accType4);
            case 5:
                return resources.getString(R.string.lockAccessLog_accType5);
            case 6:
                return resources.getString(R.string.lockAccessLog_accType6);
            case 7:
                return resources.getString(R.string.lockAccessLog_accType7);
            case 8:
                return resources.getString(R.string.lockAccessLog_accType8);
            case 9:
                return resources.getString(R.string.lockAccessLog_accType9);
            case 10:
                return resources.getString(R.string.lockAccessLog_accType10);
            // Codes outside 1 to 10, including the default 0, yield an empty string.
            default:
                return "";
        }
    }

    public GregorianCalendar getAccessTime() {
        return this.time;
    }

    public String getUserName() {
        return this.user;
    }

    public void setAccessResponse(int result) {
        this.result = result;
    }

    public void setLogTime(GregorianCalendar time) {
        this.time = time;
    }

    public void setAccessType(int accType) {
        this.accType = accType;
    }

    public void setUserName(String user) {
        this.user = user;
    }
}
