/*
 * Checks DialogUtils' password rule and its round trip between a 48-bit half-hour mask, the run
 * bounds getBitRanges() extracts, and TimeSlot objects that convert back to masks.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.lock.parser.TimeSlot;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class DialogUtilsTest {

    @Test
    public void passwordRules() {
        // Six mixed letters and digits pass, while four characters, seven letters alone and twelve
        // characters fail.
        assertTrue(DialogUtils.isValidPassword("abc123"));
        assertFalse(DialogUtils.isValidPassword("ab12"));
        assertFalse(DialogUtils.isValidPassword("abcdefg"));
        assertFalse(DialogUtils.isValidPassword("abcdef123456"));
    }

    @Test
    public void maskRangesBecomeTimeSlotsAndBack() {
        // 08:00-12:00 and 14:00-15:00: bit 47 is 00:00-00:30
        long morning = DialogUtils.buildBitRange(47 - 16, 47 - 23);
        long afternoon = DialogUtils.buildBitRange(47 - 28, 47 - 29);
        long mask = morning | afternoon;

        ArrayList cells = DialogUtils.getBitRanges(mask);
        // Bounds are listed from the low bits up: the afternoon run is 18-19 and the morning run
        // is 24-31, so slots come out latest first.
        assertEquals(Arrays.asList(18, 19, 24, 31), cells);

        ArrayList<TimeSlot> slots = DialogUtils.buildTimeSlots(cells);
        assertEquals(2, slots.size());
        // Bits 18-19 map back to half hours 29 and 28, which gives a start of 14*60 minutes.
        assertEquals(14 * 60, slots.get(0).getStart());
        assertEquals(8 * 60, slots.get(1).getStart());
        assertEquals(Long.valueOf(afternoon), slots.get(0).toRange());
        assertEquals(Long.valueOf(morning), slots.get(1).toRange());
        // A full 48-bit mask becomes a single slot whose range is the whole mask again.
        assertEquals(Long.valueOf(0xFFFFFFFFFFFFL),
                ((TimeSlot) DialogUtils.buildTimeSlots(DialogUtils.getBitRanges(0xFFFFFFFFFFFFL)).get(0)).toRange());
    }
}
