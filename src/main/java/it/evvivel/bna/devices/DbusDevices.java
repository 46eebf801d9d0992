/*
 * Declares the D-Bus methods the device registry exports, where device names are config names and
 * an empty name means the top level; deviceStatusSignal carries a device name, error code and new
 * global state.
 */
package it.evvivel.bna.devices;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

public interface DbusDevices extends DBusInterface {
    List<String> getDevicesNames(String deviceName);
    int getDeviceState(String deviceName);
    String getDeviceProperty(String deviceParent,String deviceName, String propertyName);
    boolean hasSubDevices(String deviceName);
    int getLastError();
    String getLastErrorDevice();
    String getMissing();
    List<String> getDevicesState();
    class deviceStatusSignal extends DBusSignal{
        public final String deviceName;
        public final int newGlobalState;
        public final int errorCode;
        /**
         * oldError is sent as the fifth signal argument but is not kept in a field.
         */
        public deviceStatusSignal(String path, String deviceName, int errorCode, int newGlobalState,int oldError) throws DBusException{
            super(path,deviceName,errorCode, newGlobalState,oldError);
            this.deviceName=deviceName;
            this.errorCode=errorCode;
            this.newGlobalState=newGlobalState;
        };
    }

}
