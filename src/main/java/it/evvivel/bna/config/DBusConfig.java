/*
 * Declares the typed configuration lookups a D-Bus object exports, each keyed by sector tag, entry
 * name and attribute, plus a listing of a sector's entry names.
 */
package it.evvivel.bna.config;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;

public interface DBusConfig extends DBusInterface {
    public String getConfigString(String sector, String name, String property);
    public int getConfigInt(String sector, String name, String property);
    public boolean getConfigBool(String sector, String name, String property);
    public double getConfigDouble(String sector, String name, String property);
    public List<String> getNamesForSector(String sector);
}
