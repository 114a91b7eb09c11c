/*
 * Native extension context for an AIR app. Its constructor gets AIR's Android activity wrapper and
 * gives the view focus. getFunctions registers this context with AIR and maps each name the
 * ActionScript side calls to the FREFunction that handles it, and dispose tears down the AIR
 * bridge.
 */
package com.galnefen.ane;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.galnefen.ane.functions.AbortDownloadFunction;
import com.galnefen.ane.functions.AddNewTitleFunction;
import com.galnefen.ane.functions.DeleteTitleFunction;
import com.galnefen.ane.functions.GetContentDirectoryFunction;
import com.galnefen.ane.functions.GetDataKeyFunction;
import com.galnefen.ane.functions.GetDeviceDetailsFunction;
import com.galnefen.ane.functions.GetDeviceUUIDFunction;
import com.galnefen.ane.functions.GetExternalStorageFunction;
import com.galnefen.ane.functions.GetTitlesXmlFunction;
import com.galnefen.ane.functions.LogFunction;
import com.galnefen.ane.functions.OpenFileFunction;
import com.galnefen.ane.functions.RegisterFunction;
import com.galnefen.ane.functions.ScanQRCodeFunction;
import com.galnefen.ane.functions.SetAppGlobalsFunction;
import com.galnefen.ane.functions.SetLoggerEnabledFunction;
import com.galnefen.ane.functions.ShowDialogFunction;
import com.galnefen.ane.functions.ShowToastFunction;

import java.util.HashMap;
import java.util.Map;

public class LibHelperContext extends FREContext {

	private AndroidActivityWrapper aaw;

	public LibHelperContext() {
		try {
			// Exceptions are logged rather than thrown, so the context is still created when the
			// wrapper cannot be reached.
			aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
			aaw.getView().requestFocus();
			aaw.getView().onWindowFocusChanged(true);
		} catch (Exception ex) {
			Logger.Write("AndroidActivityWrapper", ex);
		}
	}
	@Override
	public Map<String, FREFunction> getFunctions() {

		// Registered first so the functions, and AIR's event dispatch, can reach this context.
		AIR.setFREContext(this);

		Map<String, FREFunction> map = new HashMap<String, FREFunction>();

		map.put("showToast", new ShowToastFunction());
		map.put("getContentDirectory", new GetContentDirectoryFunction());
		map.put("setGlobalVars", new SetAppGlobalsFunction());
		// The same instance is also an activity state listener, so it learns of activity lifecycle
		// changes as well as being callable.
		AddNewTitleFunction addNewTitleFunction = new AddNewTitleFunction();
		aaw.addActivityStateChangeListner(addNewTitleFunction);
		map.put("downloadNewTitle", addNewTitleFunction);
		// Keys must match the names the ActionScript side calls, character for character and
		// including case.
		map.put("scaneQRcode", new ScanQRCodeFunction());
		map.put("setLoggerEnabled", new SetLoggerEnabledFunction());
		map.put("getExternalStorageDirectory", new GetExternalStorageFunction());
		map.put("deleteTitle", new DeleteTitleFunction());
		map.put("getTitleListXml", new GetTitlesXmlFunction());
		map.put("showDialog", new ShowDialogFunction());
		map.put("openFile", new OpenFileFunction());
		map.put("GetDeviceUuid", new GetDeviceUUIDFunction());
		map.put("GetDeviceDetails", new GetDeviceDetailsFunction());
		map.put("GetDataKey", new GetDataKeyFunction());
		map.put("abortDownload", new AbortDownloadFunction());
		map.put("log", new LogFunction());
		map.put("register", new RegisterFunction());

		return map;
	}

	@Override
	public void dispose() {
        AIR.dispose();
        Logger.Write(this, "context disposed");
	}

}
