package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;

/**
 * Writes the text in the first argument through Logger, so it is dropped while Logger is off.
 */
public class LogFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            Logger.Write("AIR", args[0].getAsString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
