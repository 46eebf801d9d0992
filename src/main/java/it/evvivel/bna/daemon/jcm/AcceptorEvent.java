/*
 * Event that carries a command byte and a text description with its source, for
 * AcceptorEventListener callbacks.
 */
package it.evvivel.bna.daemon.jcm;

import java.util.EventObject;

public class AcceptorEvent extends EventObject {

    protected String description;
    protected byte command;

    public AcceptorEvent(Object source, byte command, String description) {
        super(source);
        this.command = command;
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    public byte getCommand() {
        return command;
    }
}
