/*
 * Represents one configured device as a node in a tree, built from the "devices" config section.
 * The constructor reads class, requirement and D-Bus path; setupDelegate must then run to create
 * and export the manager for that class, attach the notifier and recursively build sub-devices,
 * whose setup reads this device's delegate. checkdevice walks the tree to merge the manager states
 * into one code and keeps the matching error code. Without a delegate, state checks return 1,
 * isReady returns false and getName falls back to the config name.
 */
package it.evvivel.bna.devices;

import it.evvivel.bna.config.BnaConfig;
import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.daemon.jcm.JcmCashBoxManager;
import it.evvivel.bna.daemon.jcm.JcmManager;
import it.evvivel.bna.daemon.mei.MeiAcceptorManager;
import it.evvivel.bna.daemon.mei.MeiBnfManager;
import it.evvivel.bna.daemon.mei.MeiCashBoxManager;

import java.util.ArrayList;
import java.util.List;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class BnaDevice {
    public String name;
    public String deviceClass;
    public String requirement;
    /**
     * Holds the manager created by setupDelegate; it is cast to DeviceManager when read, and
     * children of an acceptor cast it to the acceptor manager.
     */
    public Object delegate;
    public DBusConnection dBus;
    /**
     * Used as the D-Bus object path when the manager is exported; a child's value is its parent's
     * value with its own configured suffix appended.
     */
    private String dbus_interface="";
    private String port="";
    public List<BnaDevice> subDevices;
    private boolean ready=false;
    private int state=-1;
    /**
     * Error code that goes with the last nonzero checkdevice result, taken from a failing
     * sub-device or from the own manager.
     */
    private int lastError=0;
    private BnaDevice parent;
    private BnaConfig config;
    
    public BnaDevice(BnaConfig config,String deviceName,BnaDevice parent,DBusConnection dBusConn) throws DBusException{
        dBus=dBusConn;
        this.name=deviceName;
        this.config=config;
        this.parent=parent;
        if(parent!=null){
            this.deviceClass=config.getConfigStringWithParent("devices",parent.name, name, "class");
            this.requirement=config.getConfigStringWithParent("devices",parent.name,name,"requirement");
            // Class and requirement are read through the parent, but the path suffix by the
            // child's name alone; for instance a parent path "/a" and a child suffix "/b" give
            // "/a/b".
            this.dbus_interface=parent.dbus_interface+config.getConfigString("devices", name, "dbus_interface");
        }else{
            this.deviceClass=config.getConfigString("devices", name, "class");
            this.requirement=config.getConfigString("devices", name,"requirement");
            this.dbus_interface=config.getConfigString("devices", name, "dbus_interface");
        }
        
    }
    
    public void setupDelegate(Notifier notifier) throws DBusException{
        // Any class other than these four leaves the delegate null; checkdevice then reports 1
        // and isReady reports false.
        switch(deviceClass){
            case "mei_acceptor":
                port=config.getConfigString("devices", name, "port");
                // A comma-separated list of note values, for instance "5,10" becomes {5.0, 10.0};
                // an empty setting gives an empty array, and a non-numeric item throws
                // NumberFormatException before the delegate is set.
                String reject_notes=config.getConfigString("settings","reject_notes","value");
                double[] reject;
                if(reject_notes.equals("")){
                    reject=new double[0];
                }else{
                    String[] singoli=reject_notes.split(",");
                    reject=new double[singoli.length];
                    for(int i=0;i<singoli.length;i++){
                        reject[i]=Double.parseDouble(singoli[i]);
                    }
                }
                MeiAcceptorManager mei=new MeiAcceptorManager(dbus_interface,port,dBus,reject);
                delegate=mei;
                // The manager is reachable on D-Bus before the port connection is opened.
                dBus.exportObject(dbus_interface,mei);
                mei.mei_connect(port);
                try{
                    // Setup of a MEI acceptor then blocks for 1.5 seconds; an interruption is
                    // ignored.
                    Thread.sleep(1500);
                }catch(Exception er){
                    
                }
                break;
            case "jcm_acceptor":
                port=config.getConfigString("devices", name, "port");
                JcmManager jcm=new JcmManager(dbus_interface,port,dBus);
                delegate=jcm;
                dBus.exportObject(dbus_interface,jcm);
                jcm.mei_connect(port);
                break;
            case "cashbox":
                // Cashbox and bnf reuse the acceptor of their parent: a cashbox under a JCM
                // acceptor gets the JCM cash box, otherwise they need a parent whose delegate is a
                // MeiAcceptorManager, or the cast fails.
                if(parent.delegate instanceof JcmManager){
                    delegate=new JcmCashBoxManager(((JcmManager) parent.delegate).getAcceptor());
                    break;
                }
                MeiAcceptorManager locMei=(MeiAcceptorManager) parent.delegate;
                MeiCashBoxManager mcb=new MeiCashBoxManager(locMei.getAcceptor());
                delegate=mcb;
                break;
            case "bnf":
                MeiAcceptorManager locMei2=(MeiAcceptorManager) parent.delegate;
                MeiBnfManager mbf=new MeiBnfManager(locMei2.getAcceptor());
                // Marks the parent acceptor as having a bnf attached.
                locMei2.has_bnf=true;
                delegate=mbf;
        }
        // Every non-null delegate must implement DeviceManager for this cast.
        if(delegate!=null){
            ((DeviceManager) delegate).setNotifier(notifier);
        }
        // Sub-devices are built only after this device's delegate is set, since their setup reads
        // it through parent.delegate.
        if(this.hasSubDevices()){
            loadSubDevices(notifier);
        }
    }
    
    public int checkdevice(){
        DeviceManager dm=(DeviceManager)this.delegate;
        if(dm==null){
            return 1;
        }
        int locState=dm.getDeviceState();
        int lastState=0;
        // Sub-devices are checked only while the own state is 0, so a failing device hides its
        // children's states.
        if(subDevices!=null && locState==0){
            for(BnaDevice bDev:subDevices){
                // With sub results 2, 0 and 3 in turn, lastState ends at 3 and lastError comes
                // from the third sub-device, so later failures overwrite earlier ones.
                int l=bDev.checkdevice();
                // solo se l'ultimo ha generato allarme lo inoltro
                if(l!=0){
                    lastState=l;
                    this.lastError=bDev.getlastError();
                }
            }
        }
        if(locState==0 && lastState==0){
            // lo stato era gia ok, torna 0
            return 0;
        }else if(lastState!=0){
            // lo stato di un subdevice e in FAIL, ritorna quello
            return lastState;
        }else if(locState!=0){
            // lo stato locale è in fail, prendo l'errore e ritorno lo stato
            this.lastError=dm.getLastError();
            return locState;
        }
        // default = 0
        return 0;
    }
    
    public void loadSubDevices(Notifier notifier) throws DBusException{
        subDevices=new ArrayList<>();
        List<String> subD=config.getSubNamesForSectorAndKey("devices", name);
        for(String devS:subD){
            BnaDevice dev=new BnaDevice(config,devS,this,dBus);
            try{
                // A failing child setup is swallowed and the child is still listed, possibly
                // without a delegate, so it may then report state 1 and not ready.
                dev.setupDelegate(notifier);
            }catch(Exception e){
                
            }
            subDevices.add(dev);    
        }
    }
    
    public boolean hasSubDevices(){
         // Re-reads the config on every call rather than looking at subDevices.
         List<String> subD=config.getSubNamesForSectorAndKey("devices", name);
         return (subD.size()>0);
    }
    
    public synchronized void deviceStatusChanged(int newStatus){
        
    }
    
    public boolean isReady(){
        DeviceManager dm=(DeviceManager)this.delegate;
        if(dm!=null){
            return dm.isReady();
        }
        return false;
    }
    
    public int getlastError(){
        return lastError;
    }
    
    public String getName(){
        DeviceManager dm=(DeviceManager)this.delegate;
        // without a delegate, fall back to the configured name
        if(dm==null){
            return name;
        }
        return dm.getDeviceName();
    }
    
}
