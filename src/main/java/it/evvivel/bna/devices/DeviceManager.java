/*
 * Contract every device delegate is cast to for state, error, readiness, name and notifier.
 */
package it.evvivel.bna.devices;

import it.evvivel.bna.daemon.Notifier;

public interface DeviceManager {
    public int getDeviceState();
    public int getLastError();
    public boolean isReady();
    public void notifyStatusChange();
    public String getDeviceName();
    public void setNotifier(Notifier notifier);
}
