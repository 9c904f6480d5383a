package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * locks starts as an empty list. getLocks returns that same list and setLocks keeps the caller's
 * list, so changes on either side are shared.
 */
public class LockGroup {
    String description;
    List locks = new ArrayList();
    String name;
    long timestamp = 0;

    public List getLocks() {
        return this.locks;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setTimestamp(long j) {
        this.timestamp = j;
    }

    public void setLocks(List list) {
        this.locks = list;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setDescription(String str) {
        this.description = str;
    }
}
