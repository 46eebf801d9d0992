/*
 * Callback that receives each AcceptorEvent delivered to it.
 */
package it.evvivel.bna.daemon.jcm;

import java.util.EventListener;

public interface AcceptorEventListener extends EventListener {
    public abstract void acceptorEventOccurred(AcceptorEvent e);
}
