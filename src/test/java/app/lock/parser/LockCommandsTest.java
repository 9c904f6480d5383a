/*
 * Pins the exact wire strings LockCommands builds: a two-digit command code, then arguments joined
 * by ';', then a closing carriage return. It also checks that some commands start with the
 * constants their answers are matched against.
 */
package app.lock.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

public class LockCommandsTest {

    @Test
    public void wireStringOfEachArgumentShape() {
        assertEquals("93;\r", LockCommands.buildGetInfo());
        assertEquals("70;123456\r", LockCommands.buildCheckMastercode("123456"));
        assertEquals("21;secret1;anna\r", LockCommands.buildLock("anna", "secret1"));
        // Unlock passes its time-fields string through unchanged as the last argument.
        assertEquals("20;secret1;anna;10;30;26;12;12;06\r",
                LockCommands.buildUnlock("anna", "secret1", "10;30;26;12;12;06"));
        // A false direction is encoded as 2.
        assertEquals("11;mc;2\r", LockCommands.buildSetMotorDirection("mc", false));
        assertEquals("22;mc;anna;secret1\r", LockCommands.buildAddUser("mc", "anna", "secret1"));
        // The seven longs follow the first two arguments, in the order given.
        assertEquals("09;mc;anna;1;2;3;4;5;6;7\r", LockCommands.buildWeekHours("mc", "anna", 1L, 2L, 3L, 4L, 5L, 6L, 7L));
        Calendar saturday = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 10, 30);
        // The calendar is written as hour, minute, two-digit year, month counted from one, and
        // day, followed by a sixth two-digit field (06 for this calendar).
        assertEquals("92;mc;10;30;26;12;12;06\r", LockCommands.formatTimestampRecord92("mc", saturday));
    }

    @Test
    public void answerStartsWithItsCommandCode() {
        assertTrue(LockCommands.buildGetUserList("mc").startsWith(LockCommands.USER_LIST));
        assertTrue(LockCommands.buildGetLockAccessLog("mc").startsWith(LockCommands.LOCK_ACCESS_LOG));
        assertTrue(LockCommands.buildSetLockName("mc", "door").startsWith(LockCommands.SET_LOCK_NAME));
        // Error replies begin with the ERROR prefix whichever command they answer.
        assertTrue("ER;70;10\r".startsWith(LockCommands.ERROR));
    }
}
