package it.evvivel.bna.daemon;

import it.evvivel.bna.devices.BnaDevices;

import org.freedesktop.dbus.DBusConnection;

public class BnaDaemon {

    /**
     * Claims the daemon's well-known bus name on the system bus before setting up devices; any
     * failure ends main silently.
     */
    public static void main(String[] args) throws ClassNotFoundException {
        BnaDevices bd = null;
        DBusConnection dBus;
        try {
            dBus = DBusConnection.getConnection(DBusConnection.SYSTEM);
            dBus.requestBusName("it.evvivel.bna.daemon");
            bd = new BnaDevices(dBus);
            bd.setupDevices();
        } catch (Exception ex) {
        }
    }

}
