/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.event;

import java.util.EventListener;

public interface AcceptorEventListener extends EventListener {
    void acceptorEventOccurred(AcceptorEvent evt);
}
