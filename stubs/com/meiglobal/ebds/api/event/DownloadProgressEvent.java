/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

public class DownloadProgressEvent extends AcceptorEvent {
    private final int packetNumber;

    public DownloadProgressEvent(Object source, String description, int packetNumber) {
        super(source, description);
        this.packetNumber = packetNumber;
    }

    public int getPacketNumber() {
        return packetNumber;
    }
}
