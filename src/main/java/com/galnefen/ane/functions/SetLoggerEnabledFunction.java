package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;

/**
 * Turns Logger on or off from the boolean in the first argument.
 */
public class SetLoggerEnabledFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            Logger.Enabled = args[0].getAsBool();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
