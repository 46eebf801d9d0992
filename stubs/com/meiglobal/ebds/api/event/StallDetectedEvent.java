/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

public class StallDetectedEvent extends AcceptorEvent {
    public StallDetectedEvent(Object source, String description) {
        super(source, description);
    }
}
