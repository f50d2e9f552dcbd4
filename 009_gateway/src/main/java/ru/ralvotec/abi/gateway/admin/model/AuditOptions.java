/*
 * Serializable group of three AuditOptionItem arrays, one each for events, users and comps, with
 * plain getters and setters.
 */
package ru.ralvotec.abi.gateway.admin.model;

import java.io.Serializable;
import java.util.Arrays;

public class AuditOptions implements Serializable {
    private static final long serialVersionUID = 277624953891687713L;
    /**
     * All three arrays start empty rather than null, so getters and toString work before any
     * setter runs. A setter given null makes toString print "null" for that list.
     */
    private AuditOptionItem[] events = {};

    private AuditOptionItem[] users = {};

    private AuditOptionItem[] comps = {};

    public AuditOptionItem[] getEvents() {
        return events;
    }

    public void setEvents(AuditOptionItem[] events) {
        this.events = events;
    }

    public AuditOptionItem[] getUsers() {
        return users;
    }

    public void setUsers(AuditOptionItem[] users) {
        this.users = users;
    }

    public AuditOptionItem[] getComps() {
        return comps;
    }

    public void setComps(AuditOptionItem[] comps) {
        this.comps = comps;
    }

    @Override
    public String toString() {
        return "AuditOptions [events=" + Arrays.toString(events) + ", users=" + Arrays.toString(users) + ", comps="
                + Arrays.toString(comps) + "]";
    }

}
