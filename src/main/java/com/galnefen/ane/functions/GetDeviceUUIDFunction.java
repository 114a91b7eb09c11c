/*
 * Returns the device UUID to AIR, reading it through DeviceIdUtils once and caching it in
 * AppGlobals.DEVICE_UUID.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;
import com.galnefen.ane.utils.DeviceIdUtils;

public class GetDeviceUUIDFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        try{
            // Later calls reuse the cached value; the UUID is logged on every call.
            if(AppGlobals.DEVICE_UUID == null){
                AppGlobals.DEVICE_UUID = DeviceIdUtils.getDeviceUUID(context.getActivity().getApplicationContext());
            }
            Logger.Write("GetDeviceUUIDFunction","Device UUID: " + AppGlobals.DEVICE_UUID);
            result = FREObject.newObject(AppGlobals.DEVICE_UUID);
        } catch (FREWrongThreadException e) {
            Logger.Write("GetDeviceUUIDFunction",e);
        }
        // Only the wrong-thread FRE error is caught; it leaves this null.
        return result;
    }

}
