package app.lock.parser;

import app.bluetooth.DialogUtils;

/**
 * Natural ordering is by offset, descending: a larger offset sorts first.
 */
public class TimeSlot implements Comparable {
    int minuteOfDay = 0;
    int span = 0;
    int offset = 0;

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a TimeSlot.
        TimeSlot other = (TimeSlot) o;
        return compareOffset(other);
    }

    public int compareOffset(TimeSlot o) {
        int ret;
        if (this.getOffset() == o.getOffset())
            ret = 0;
        else if (this.getOffset() < o.getOffset())
            ret = 1;
        else
            ret = -1;
        return ret;
    }

    public int getSpan() {
        return span;
    }

    public Long toRange() {
        // For example, minuteOfDay 605 gives hour 10, minutes 5.
        int hour = getMinuteOfDay() / 60;
        int minutes = getMinuteOfDay() % 60;
        // The span is shortened by 30 minutes before being split. Span 90 gives 1 h 0 m; a span
        // under 30 gives negative parts, e.g. 0 gives 0 h -30 m.
        int spanHour = (getSpan() - 30) / 60;
        int spanMinutes = (getSpan() - 30) % 60;

        int minutesRow = DialogUtils.computeRowIndex(hour, minutes);
        int spanRow = DialogUtils.computeRowIndex(spanHour, spanMinutes);

        Long val = DialogUtils.buildBitRange(minutesRow, spanRow);
        return val;
    }

    public int getOffset() {
        return offset;
    }

    public int getMinuteOfDay() {
        return minuteOfDay;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setMinuteOfDay(int minuteOfDay) {
        this.minuteOfDay = minuteOfDay;
    }
}
