/*
 * Starts the QRCodeScanner activity and receives its result through the OnResultHandler callback,
 * forwarding the scanned text to AIR as an EVENT_QR_SCAN_RESULT status event. The context is held
 * in a static field between call and the callback, and the handler is removed once a result
 * arrives.
 */
package com.galnefen.ane.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;
import com.galnefen.ane.QRCodeScanner;

public class ScanQRCodeFunction implements FREFunction, QRCodeScanner.OnResultHandler {

	private static FREContext mFREContext;

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		
		mFREContext = freContext;
		
		Intent qrIntent = new Intent(freContext.getActivity(), QRCodeScanner.class);
		// The handler is registered before the scanner starts, so it is in place by the time a
		// result is reported.
		QRCodeScanner.setOnResultHandler(this);
		freContext.getActivity().startActivity(qrIntent);
		
		return null;
	}

	@Override
	public synchronized void onScanComplete(String result) {
		
		// The result is still logged and the handler removed even when no context was stored.
		if(mFREContext != null) mFREContext.dispatchStatusEventAsync(AIR.EVENT_QR_SCAN_RESULT, result);
		Logger.Write(ScanQRCodeFunction.class.getSimpleName(), "[QR SCAN] " + result);
		QRCodeScanner.removeOnResultHandler();
	}
}
