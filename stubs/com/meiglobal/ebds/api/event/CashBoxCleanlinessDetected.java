/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

public class CashBoxCleanlinessDetected extends AcceptorEvent {
    /** How clean the cash box path is. */
    public enum Level { Clean, Dirty, VeryDirty }

    private final Level value;

    public CashBoxCleanlinessDetected(Object source, String description, Level value) {
        super(source, description);
        this.value = value;
    }

    public Level getValue() {
        return value;
    }
}
