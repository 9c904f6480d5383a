package app.lock.parser;

import app.bluetooth.DialogUtils;

/**
 * Natural ordering is by position, descending: a larger position sorts first.
 */
public class TimeSlot implements Comparable {
    int start = 0;
    int end = 0;
    int position = 0;

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a TimeSlot.
        TimeSlot other = (TimeSlot) o;
        return comparePosition(other);
    }

    public int comparePosition(TimeSlot o) {
        int ret;
        if (this.getPosition() == o.getPosition())
            ret = 0;
        else if (this.getPosition() < o.getPosition())
            ret = 1;
        else
            ret = -1;
        return ret;
    }

    public int getEnd() {
        return end;
    }

    public Long toRange() {
        // For example, start 605 gives hour 10, minutes 5.
        int hour = getStart() / 60;
        int minutes = getStart() % 60;
        // The end is moved back 30 minutes, to the start of its last half hour, before being split.
        // End 90 gives 1 h 0 m; an end under 30 gives negative parts, e.g. 0 gives 0 h -30 m.
        int endHour = (getEnd() - 30) / 60;
        int endMinutes = (getEnd() - 30) % 60;

        int startRow = DialogUtils.computeRowIndex(hour, minutes);
        int endRow = DialogUtils.computeRowIndex(endHour, endMinutes);

        Long val = DialogUtils.buildBitRange(startRow, endRow);
        return val;
    }

    public int getPosition() {
        return position;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
