/*
 * Collects device states grouped by class and reports whether every class has at least one device
 * in state 0.
 */
package it.evvivel.bna.devices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DevicesWorkingMap {
    private List<DeviceData> devicesData=new ArrayList<>();
    private HashSet<String> devClasses=new HashSet<>();
    
    /**
     * Duplicates are kept as separate entries, while the class set holds each class once.
     */
    public void addDevice(String deviceClass,String name,int state){
        DeviceData data=new DeviceData();
        data.devClass=deviceClass;
        data.name=name;
        data.state=state;
        devicesData.add(data);
        devClasses.add(deviceClass);
    }
    
    /**
     * For class A with states 2 and 0 and class B with state 1, A gives 0 and B gives 1, so the
     * result is 1; an empty map gives 0.
     */
    public int classesState(){
        int result=0;
        for(String devClass:devClasses){
            if(classState(devClass)!=0){
                result=1;
            }
        }
        return result;
    }
    
    private int classState(String devClass){
        int result=1;
        for(DeviceData d:devicesData){
            if(d.devClass.equals(devClass)){
                if(d.state==0){
                    result=0;
                    break;
                }
            }
        }
        return result;
    }
    
    public void clearAll(){
        devicesData.clear();
        devClasses.clear();
    }
}
