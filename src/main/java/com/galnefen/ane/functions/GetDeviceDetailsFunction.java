package com.galnefen.ane.functions;

import android.content.res.Resources;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

/**
 * Returns device details to AIR as a JSON string; here the only key written is the status bar
 * height in pixels.
 */
public final class GetDeviceDetailsFunction implements FREFunction {

    /**
     * Kept across calls, so entries from one call are still there in the next.
     */
    private JSONObject details;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        if(details==null){
            details = new JSONObject();
        }
        FREObject result = null;
        try{
            Resources resources =  context.getActivity().getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the resource is missing, which leaves the key out, e.g.
            // "{}".
            if (resourceId > 0)
            {
                details.put("statusbarheight", resources.getDimensionPixelSize(resourceId));
            }
            result = FREObject.newObject(details.toString());
        }catch(Exception e){
        }
        // Null when anything above threw, since the catch ignores every exception.
        return result;
    }

}
