/*
 * Shows a toast with the first argument as its text, short when the second argument is 0 and long
 * for any other integer.
 */
package com.galnefen.ane.functions;

import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class ShowToastFunction implements FREFunction {
	
	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		// If reading the arguments fails, these defaults show an empty short toast.
		String message = "";
		int duration = Toast.LENGTH_SHORT;
		try {
			message = freObjects[0].getAsString(); 
			// Any non-zero value, such as 1 or -1, gives a long toast. If the text reads but this
			// argument fails, the text still shows as a short toast.
			if(freObjects[1].getAsInt() == 0){
				duration = Toast.LENGTH_SHORT;
			}
			else{
				duration = Toast.LENGTH_LONG;
			}
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		// The toast is shown even after an argument error, using the application context.
		Toast.makeText(freContext.getActivity().getApplicationContext(),message, duration).show();
		return null;
	}

}
