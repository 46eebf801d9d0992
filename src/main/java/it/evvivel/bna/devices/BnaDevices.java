package it.evvivel.bna.devices;

import it.evvivel.bna.config.BnaConfig;
import it.evvivel.bna.daemon.Notifier;

import java.util.ArrayList;
import java.util.List;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Root of the device tree, exported on D-Bus at dbusPath; as a thread it polls the top-level
 * devices every 250 ms.
 */
public class BnaDevices extends Thread implements DbusDevices {
    public List<BnaDevice> devices;
    public BnaConfig bnaConfig;
    private DevicesWorkingMap dwm;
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
        notifier=new Notifier(dBus);
    }
    
    /**
     * Builds the top-level devices in config order and then starts polling. The first device that
     * throws ends the loop, so later devices are never added, yet polling still starts.
     */
    public void setupDevices() throws DBusException{
        BnaDevice localDevice;
        List<String> names=bnaConfig.getNamesForSector("devices");
        
        try{
            for(String dev:names){
                localDevice=new BnaDevice(bnaConfig,dev,null,dBus);
                localDevice.setupDelegate(notifier);
                devices.add(localDevice);
            }
        }catch(Exception e){
            
        }
        this.start();
    }
    
    public void run(){
        // Never exits; an interruption only cuts the current sleep short.
        while(true){
            for(BnaDevice device:devices){
                // Only delegates that implement DeviceChecker are polled; children are not visited
                // here.
                if(DeviceChecker.class.isInstance(device.delegate)){
                    ((DeviceChecker)device.delegate).check();
                }
            }
            try{
                Thread.sleep(250);
            }catch(InterruptedException er){   
            }
        }
    }

    public List<BnaDevice> getDevices(String deviceName) {
        return null;
    }

    @Override
    public String getDeviceProperty(String deviceParent,String deviceName, String propertyName) {
        String result;
        if(deviceParent.equals("")){
            result=bnaConfig.getConfigString("devices", deviceName, propertyName);
        }else{
            result=bnaConfig.getConfigStringWithParent("devices",deviceParent, deviceName, propertyName);
        }
        return result;
    }


    @Override
    public boolean hasSubDevices(String deviceName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> getDevicesNames(String deviceName) {
        List<String> result=new ArrayList<>();
        if(deviceName.isEmpty()){
            for(BnaDevice bDev:devices){
                result.add(bDev.name);
            }
        }
        return result;
    }

    @Override
    public int getDeviceState(String deviceName) {
        return 0;
    }

    @Override
    public String getMissing() {
        String toret="";
        for(String devName:missingDevices){
            toret.concat(devName);
        }
        return toret;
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
            if(!bDev.isReady()){
                result.add("666-".concat(bDev.getName()));
            }else{
                int state=bDev.checkdevice();
                if(state!=0){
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
