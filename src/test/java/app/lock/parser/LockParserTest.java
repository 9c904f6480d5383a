/*
 * Parses lock replies with LockParser: the info answer's numeric fields, door state and clock,
 * user records with and without a last access, and access-log records. Records too short to hold a
 * name or a full timestamp parse to null.
 */
package app.lock.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.AccessLog;
import app.model.UserRecord;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockParserTest {

    /**
     * After the code come 140 and 001, then hour, minute, second, two-digit year, month and day,
     * then a sixth two-digit field, then 36, and finally the door state 2.
     */
    private static final String INFO = "93;140;001;10;30;15;26;12;12;06;36;2\r";

    @Test
    public void infoAnswerGivesFirmwareTimeBatteryAndPower() {
        // parseNumberAt3 reads the field starting at character index 3. parseCodeAt32 reads the
        // field at index 32, since the ten fields before it plus separators fill indices 0 to 31.
        assertEquals(140, LockParser.parseNumberAt3(INFO));
        assertEquals(36, LockParser.parseCodeAt32(INFO));
        assertEquals(Integer.valueOf(2), LockParser.parseDoorState(INFO));
        // The door state is the last field, so a trailing 1 reads back as 1.
        assertEquals(Integer.valueOf(1), LockParser.parseDoorState("93;140;001;10;30;15;26;12;12;06;00;1\r"));
        GregorianCalendar time = LockParser.parseDateTime(INFO);
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        assertEquals(15, time.get(Calendar.SECOND));
        assertEquals(2026, time.get(Calendar.YEAR));
        // The month field 12 becomes Calendar.DECEMBER (11), because Calendar counts months from
        // zero.
        assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
        assertEquals(12, time.get(Calendar.DAY_OF_MONTH));
        // filterTimeFields drops the seconds and keeps hour, minute and the four fields after the
        // seconds, which is the shape buildUnlock takes.
        assertEquals("10;30;26;12;12;06", LockParser.filterTimeFields(INFO));
    }

    @Test
    public void userRecordWithAndWithoutDate() {
        // The fields are id, name, one field, access flags, and seven weekday masks from Sunday.
        // Then come one field, the last result, and a year, month, day, hour, minute timestamp.
        // Sunday's 281474976710655 is 2^48-1, every half hour set.
        UserRecord user = LockParser.parseUserRecord(
                "02;3;anna;7;10;281474976710655;1;2;3;4;5;6;0;16;26;12;11;09;45\r");
        assertEquals(3, user.getUserId());
        assertEquals("anna", user.getUserName());
        assertEquals(10, user.getAccessFlags());
        assertEquals(281474976710655L, user.getSundayHours());
        assertEquals(1L, user.getMondayHours());
        assertEquals(6L, user.getSaturdayHours());
        assertEquals(16, user.getLastAccessResult());
        GregorianCalendar last = user.getLastAccessTime();
        assertEquals(2026, last.get(Calendar.YEAR));
        assertEquals(11, last.get(Calendar.DAY_OF_MONTH));
        assertEquals(45, last.get(Calendar.MINUTE));

        // When all timestamp fields are zero, getLastAccessTime() is null rather than a calendar
        // built from zeros.
        UserRecord fresh = LockParser.parseUserRecord("02;4;bob;0;2;1;1;1;1;1;1;1;0;0;0;0;0;0;0\r");
        assertEquals("bob", fresh.getUserName());
        assertNull(fresh.getLastAccessTime());
        // a record without a name is no user
        assertNull(LockParser.parseUserRecord("02;5\r"));
    }

    @Test
    public void accessRecordAndMalformedOne() {
        // The fields are name, result, one field, then year, month, day, hour and minute.
        AccessLog log = LockParser.parseAccessLog("64;anna;1;1;26;12;11;09;45\r");
        assertEquals("anna", log.getUserName());
        assertEquals(1, log.getResult());
        GregorianCalendar time = log.getAccessTime();
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
        // A record that ends after the month field lacks a full timestamp and parses to null.
        assertNull(LockParser.parseAccessLog("64;anna;1;1;26;12\r"));
    }
}
