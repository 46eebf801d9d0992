/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

public class DownloadStartEvent extends AcceptorEvent {
    private final int packetCount;

    public DownloadStartEvent(Object source, String description, int packetCount) {
        super(source, description);
        this.packetCount = packetCount;
    }

    public int getPacketCount() {
        return packetCount;
    }
}
