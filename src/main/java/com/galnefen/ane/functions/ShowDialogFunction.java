/*
 * Shows, updates or dismisses native dialogs for the AIR side, chosen by the first of seven
 * arguments (type, id, title, message, yes text, no text, value). It holds at most one alert and
 * one progress dialog in fields, so each new alert replaces the last one, and type -1 dismisses
 * and forgets both. Confirm dialogs report the button pressed through AIR.dispatchEvent. Progress
 * dialogs are keyed by id: a call with the current dialog's id updates it instead of creating a
 * new one.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;

public class ShowDialogFunction implements FREFunction {

	private static final String DIALOG_RESULT_CANCEL = "cancel";
	private static final String DIALOG_RESULT_NO = "no";
	private static final String DIALOG_RESULT_YES = "yes";
	
	private static final int DIALOG_TYPE_INFO = 0;
	private static final int DIALOG_TYPE_CONFIRM = 1;
	private static final int DIALOG_TYPE_PROGRESS = 2;
	private static final int DIALOG_TYPE_PROGRESS_INDETERMINATE = 3;
	private static final int DIALOG_TYPE_NONE = -1;
	
	private int dialogType;
	private int dialogId;
	private String title;
	private String message;
	private String yesBtnText;
	private String noBtnText;
	private int value;
	private Context mActivityContext;

	private XProgressDialog mProgressDialog = null;
	private AlertDialog mAlertDialog = null; 
	
	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		
		try{
			mActivityContext = freContext.getActivity();
			// All seven arguments are read before the switch, so a missing or mistyped one is
			// logged and nothing is shown or dismissed.
			dialogType = freObjects[0].getAsInt();
			dialogId = freObjects[1].getAsInt();
			title = freObjects[2].getAsString();				
			message = freObjects[3].getAsString();
			yesBtnText = freObjects[4].getAsString();
			noBtnText = freObjects[5].getAsString();
			value = freObjects[6].getAsInt();

			// A type outside -1 to 3 matches no case and does nothing.
			switch(dialogType)
			{							
				case DIALOG_TYPE_NONE:
				{
					if(mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					if(mAlertDialog != null && mAlertDialog.isShowing()){
						mAlertDialog.dismiss();
					}
					mProgressDialog = null;
					mAlertDialog = null;
					break;
				}
				case DIALOG_TYPE_INFO:
					showInfoDialog(mActivityContext,title,message);						
					break;
				case DIALOG_TYPE_CONFIRM:
					showConfirmDialog(mActivityContext,title,message,yesBtnText,noBtnText);
					break;
				case DIALOG_TYPE_PROGRESS:
					showProgressDialog(mActivityContext,dialogId,title,message,false, value);
					break;
				case DIALOG_TYPE_PROGRESS_INDETERMINATE:
					// An indeterminate dialog always gets value 0, so a repeated call with its id
					// never reaches 100; only type -1 or a different id closes it.
					showProgressDialog(mActivityContext,dialogId,title,message,true,0);
					break;									
			}
		}catch(Exception e){
			Logger.Write(this,e);
		}
		
		return null;
	}

	private void showInfoDialog(Context context, String ttl, String msg){
		
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			mAlertDialog.dismiss();
		}
		mAlertDialog = null;
		mAlertDialog = AIR.getDialogBuilder()
		.setTitle(ttl)
		.setMessage(msg)
		.setPositiveButton("OK", null).create();
		mAlertDialog.show();
	}

	private void showConfirmDialog(Context context, String ttl, String msg,  String ysbtn, String nbtn){
		final int id = dialogId;

		if(mAlertDialog != null && mAlertDialog.isShowing()){
			mAlertDialog.dismiss();
		}
		mAlertDialog = null;
		mAlertDialog = AIR.getDialogBuilder()
		.setTitle(ttl)
		.setMessage(msg)
		.setPositiveButton(ysbtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Sends "<id>|yes", e.g. id 7 gives "7|yes". The id is the one this dialog was shown
				// with, whatever later calls to call() pass.
				AIR.dispatchEvent(AIR.EVENT_DIALOG_RESULT, String.valueOf(id) + "|" + DIALOG_RESULT_YES);
				dialogInterface.dismiss();
			}
		}).setNegativeButton(nbtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Sends "<id>|no", for example "7|no".
				AIR.dispatchEvent(AIR.EVENT_DIALOG_RESULT, String.valueOf(id) + "|" + DIALOG_RESULT_NO);
				dialogInterface.dismiss();
			}
		}).create();
		mAlertDialog.show();
	}
	
	private void showProgressDialog(Context context, int id, String ttl, String msg, Boolean isIndeterminate, int value){
		// For example, with id 5 showing, a call for id 5 with value 40 sets progress to 40. Value
		// 100 dismisses it and clears the field, so the next call for id 5 builds a new dialog.
		if (mProgressDialog != null && mProgressDialog.Id == id) {
			mProgressDialog.setProgress(value);
			if (value == 100) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		else {
			// A different id, or no current dialog, replaces whatever progress dialog is showing.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			// On API 22 and above the dialog uses the shared AIR alert theme.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
				mProgressDialog = new XProgressDialog(context, AIR.ALERT_DIALOG_THEME, id);
			} else{
				mProgressDialog = new XProgressDialog(context, id);
			}
			mProgressDialog.setTitle(ttl);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(isIndeterminate);
			
			if (!isIndeterminate) {
				// A maximum of 100 makes value a percentage; indeterminate dialogs get a maximum
				// of 0.
				mProgressDialog.setMax(100);
			} else {
				mProgressDialog.setMax(0);
			}
			mProgressDialog.show();
		}
	}
	

	/**
	 * Carries the id that later progress calls are matched against.
	 */
	class XProgressDialog extends ProgressDialog {
		public int Id;
		
		public XProgressDialog(Context context, int id) {
			super(context);
			Id = id;
		}

		public XProgressDialog(Context context, int theme, int id) {
			super(context,theme);
			Id = id;
		}
	}	
}
