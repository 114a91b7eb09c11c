/*
 * Returns the path from FileUtils.getExternalStorageDirectory to AIR as a string, or null after
 * printing the trace if that fails.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.utils.FileUtils;

public class GetExternalStorageFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		try {
			result = FREObject.newObject(FileUtils.getExternalStorageDirectory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
