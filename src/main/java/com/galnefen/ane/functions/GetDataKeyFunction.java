/*
 * Returns the data encryption key to AIR, computing it through DeviceIdUtils on first use and
 * caching it in AppGlobals.DATA_KEY.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;
import com.galnefen.ane.utils.DeviceIdUtils;

public class GetDataKeyFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        try {
            // Only the first call computes the key; later calls return the cached value. Only the
            // wrong-thread FRE error is caught, and it leaves the result null.
            if(AppGlobals.DATA_KEY==null){
                AppGlobals.DATA_KEY = DeviceIdUtils.getEncryptionKey(context.getActivity().getApplicationContext(), null);
            }
            Logger.Write("GetDataKeyFunction","DATA KEY retrieved.");
            result = FREObject.newObject(AppGlobals.DATA_KEY);
        } catch (FREWrongThreadException e) {
            Logger.Write("GetDataKeyFunction",e);
        }
        return result;
    }

}
