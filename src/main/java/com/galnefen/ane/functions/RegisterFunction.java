/*
 * Launches RegisterActivity from the AIR context's activity and returns "OK" once the start
 * request is made, or null after logging if it throws. "OK" only means startActivity returned, not
 * that registration finished.
 */
package com.galnefen.ane.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;
import com.galnefen.ane.RegisterActivity;

public class RegisterFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		FREObject object;
		try {
			Intent i = new Intent(freContext.getActivity(), RegisterActivity.class);
			freContext.getActivity().startActivity(i);
			object = FREObject.newObject("OK");
			
		} catch (Exception e) {
			Logger.Write("RegisterFunction", e);
			e.printStackTrace();
			object = null;
		}
		return object;
	}
}
