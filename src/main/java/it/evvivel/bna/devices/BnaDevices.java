/*
 * Keeps the top-level device tree built from config and answers D-Bus queries about it at
 * /it/evvivel/devices, also exporting the config object. setupDevices builds each configured
 * device with its sub-devices, then starts this thread, which calls check on every top-level
 * delegate implementing DeviceChecker every 250 ms. Queries find devices by configured name
 * anywhere in the tree; getDevicesState also records the last error code and device name returned
 * by getLastError and getLastErrorDevice.
 */
package it.evvivel.bna.devices;

import it.evvivel.bna.config.BnaConfig;
import it.evvivel.bna.daemon.Notifier;

import java.util.ArrayList;
import java.util.List;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class BnaDevices extends Thread implements DbusDevices {
    public List<BnaDevice> devices;
    public BnaConfig bnaConfig;
    private DevicesWorkingMap dwm;
    /**
     * Names of top-level devices whose construction or setup threw; read by getMissing.
     */
    private List<String> missingDevices;
    private int lastState=-1;
    public final String dbusPath="/it/evvivel/devices";
    DBusConnection dBus;
    public int lastError=0;
    public String lastErrorDevice;
    private Notifier notifier;
    
    public BnaDevices(DBusConnection dbusConn) throws DBusException{
        dBus=dbusConn;
        bnaConfig=new BnaConfig();
        devices=new ArrayList<BnaDevice>();
        dwm=new DevicesWorkingMap();
        missingDevices=new ArrayList<String>();
        lastErrorDevice="";
        dBus.exportObject(dbusPath,this);
        dBus.exportObject("/it/evvivel/config",bnaConfig);
        notifier=new Notifier(dBus);
    }
    
    /**
     * Builds the top-level devices in config order and then starts polling. A device whose setup
     * throws is listed as missing, and the devices after it are still set up.
     */
    public void setupDevices() throws DBusException{
        BnaDevice localDevice;
        List<String> names=bnaConfig.getNamesForSector("devices");
        
        for(String dev:names){
            try{
                localDevice=new BnaDevice(bnaConfig,dev,null,dBus);
                localDevice.setupDelegate(notifier);
                devices.add(localDevice);
            }catch(Exception e){
                missingDevices.add(dev);
            }
        }
        // Starting the thread a second time throws, so this method can run only once.
        this.start();
    }
    
    public void run(){
        while(true){
            for(BnaDevice device:devices){
                // Only top-level delegates are polled; sub-device managers are not checked here.
                if(DeviceChecker.class.isInstance(device.delegate)){
                    ((DeviceChecker)device.delegate).check();
                }
            }
            try{
                // The loop never ends; an interruption only cuts one pause short.
                Thread.sleep(250);
            }catch(InterruptedException er){   
            }
        }
    }

    /**
     * The top-level devices for an empty name, otherwise the sub-devices of the named device.
     */
    public List<BnaDevice> getDevices(String deviceName) {
        if(deviceName.isEmpty()){
            return devices;
        }
        BnaDevice bDev=findDevice(deviceName,devices);
        // An unknown name and a device without sub-devices both give a new empty list; otherwise
        // the live subDevices list is returned.
        if(bDev==null || bDev.subDevices==null){
            return new ArrayList<>();
        }
        return bDev.subDevices;
    }

    /**
     * Finds a device by its configured name at the top level or under another device.
     */
    private BnaDevice findDevice(String deviceName,List<BnaDevice> list){
        if(list!=null){
            for(BnaDevice bDev:list){
                // Depth-first in config order: a node is matched before its children are searched,
                // so the first device with that name wins.
                BnaDevice found=bDev.name.equals(deviceName)?bDev:findDevice(deviceName,bDev.subDevices);
                if(found!=null){
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String getDeviceProperty(String deviceParent,String deviceName, String propertyName) {
        String result;
        // An empty parent name looks the device up as a top-level entry.
        if(deviceParent.equals("")){
            result=bnaConfig.getConfigString("devices", deviceName, propertyName);
        }else{
            result=bnaConfig.getConfigStringWithParent("devices",deviceParent, deviceName, propertyName);
        }
        return result;
    }


    @Override
    public boolean hasSubDevices(String deviceName) {
        BnaDevice bDev=findDevice(deviceName,devices);
        return bDev!=null && bDev.hasSubDevices();
    }

    @Override
    public List<String> getDevicesNames(String deviceName) {
        List<String> result=new ArrayList<>();
        for(BnaDevice bDev:getDevices(deviceName)){
            result.add(bDev.name);
        }
        return result;
    }

    @Override
    public int getDeviceState(String deviceName) {
        BnaDevice bDev=findDevice(deviceName,devices);
        // an unknown name answers as a device without delegate does
        if(bDev==null){
            return 1;
        }
        return bDev.checkdevice();
    }

    @Override
    public String getMissing() {
        // For instance missing devices a and b give "a,b"; none gives an empty string.
        return String.join(",",missingDevices);
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public String getLastErrorDevice() {
        return lastErrorDevice;
    }
    
    @Override
    public List<String> getDevicesState(){
        List<String> result=new ArrayList<>();
        for(BnaDevice bDev:devices){
            // A device that is not ready is reported as "666-" plus its name, without checking its
            // state.
            if(!bDev.isReady()){
                result.add("666-".concat(bDev.getName()));
                // lastError and lastErrorDevice keep the values from the last failing device in
                // the list and are not reset when all devices pass.
                lastError=666;
                lastErrorDevice=bDev.getName();
            }else{
                int state=bDev.checkdevice();
                if(state!=0){
                    lastError=bDev.getlastError();
                    lastErrorDevice=bDev.getName();
                    // For error 12, state 3 and a device named x the entry is "12-x-3"; devices
                    // that are ready with state 0 add nothing.
                    result.add(String.valueOf(bDev.getlastError()).concat("-").concat(bDev.getName()).concat("-").concat(String.valueOf(state)));
                }
            }
        }
        return result;
    }

    @Override
    public boolean isRemote() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
