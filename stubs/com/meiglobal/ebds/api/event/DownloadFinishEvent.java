/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

public class DownloadFinishEvent extends AcceptorEvent {
    private final boolean success;

    public DownloadFinishEvent(Object source, String description, boolean success) {
        super(source, description);
        this.success = success;
    }

    public boolean successful() {
        return success;
    }
}
