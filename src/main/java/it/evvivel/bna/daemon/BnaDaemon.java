package it.evvivel.bna.daemon;

import it.evvivel.bna.devices.BnaDevices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.freedesktop.dbus.DBusConnection;

public class BnaDaemon {

    /**
     * Claims the daemon's well-known bus name on the system bus before setting up devices; any
     * failure is logged and ends the daemon with status 1.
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
            Logger.getLogger(BnaDaemon.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);
        }
    }

}
