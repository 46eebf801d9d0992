/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

import java.util.EventObject;

/** Something the unit reported, with its text. */
public class AcceptorEvent extends EventObject {
    private final String description;

    public AcceptorEvent(Object source, String description) {
        super(source);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
