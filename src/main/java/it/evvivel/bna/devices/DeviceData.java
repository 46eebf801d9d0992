/*
 * One device's class, name and state as stored by DevicesWorkingMap.
 */
package it.evvivel.bna.devices;

class DeviceData {
    int state;
    String name;
    String devClass;
}
