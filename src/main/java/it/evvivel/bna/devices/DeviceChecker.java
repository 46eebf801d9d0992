/*
 * Hook that the polling thread calls every 250 ms on top-level delegates.
 */
package it.evvivel.bna.devices;

public interface DeviceChecker {
    public void check();
}
