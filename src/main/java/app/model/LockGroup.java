/*
 * Names and describes a group of locks held in a list. getLocks hands out the live list, so
 * changes made to it show in the group, and setLocks replaces the list.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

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

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLocks(List locks) {
        this.locks = locks;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
