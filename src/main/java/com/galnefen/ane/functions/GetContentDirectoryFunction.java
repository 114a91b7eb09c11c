/*
 * Sets AppGlobals.CONTENT_DIRECTORY, which the add and delete functions require, to the app's
 * external files folder and returns its path to AIR.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;

public class GetContentDirectoryFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        try {
            String dirName = args[0].getAsString();
            // An empty name becomes null, so the root external files folder is used; "books" gives
            // its "books" subfolder. If storage is unavailable the chain throws and null is
            // returned.
            if(dirName.length() ==0){
               dirName =null;
            }
            AppGlobals.CONTENT_DIRECTORY = context.getActivity().getApplicationContext().getExternalFilesDir(dirName).getAbsolutePath();
            result = FREObject.newObject(AppGlobals.CONTENT_DIRECTORY);
        } catch (Exception e) {
            Logger.Write(this,e);
        }
        return result;
    }

}
