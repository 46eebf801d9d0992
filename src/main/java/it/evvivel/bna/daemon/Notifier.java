/*
 * Turns device status reports into deviceStatusSignal messages on one D-Bus connection, keeping a
 * counter shared by all devices.
 */
package it.evvivel.bna.daemon;

import org.freedesktop.dbus.DBusConnection;

public class Notifier {
    private int globalStatus = 0;
    private DBusConnection dbus;
    
    public Notifier(DBusConnection dbusConn) {
	    dbus = dbusConn;
    }
	
    /**
     * A zero status lowers globalStatus and sends error 0; any other status raises it. E.g.
     * statuses 3, 3, 0 give 1, 2, 1; the error passed in is always sent as oldError.
     */
    public void sendNotification(String name, int lastError, int status) {
	    int oldError = lastError;
	    
	    if (status == 0) {
		    globalStatus--;
		    lastError = 0;
	    } else {
		    globalStatus++;
	    }
	    
	    try{
		    it.evvivel.bna.devices.DbusDevices.deviceStatusSignal sig = new
			    it.evvivel.bna.devices.DbusDevices.deviceStatusSignal("/it/evvivel/devices",
						    name, lastError, globalStatus, oldError);
		    this.dbus.sendSignal(sig);
	    }
	    catch(Exception e) {
	    }
    }
}
