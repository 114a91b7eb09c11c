/*
 * Stops the current HttpDownloadService download when AIR asks; any exception is only printed, and
 * the call always returns null.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.HttpDownloadService;

public class AbortDownloadFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            HttpDownloadService.abortCurrent();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
