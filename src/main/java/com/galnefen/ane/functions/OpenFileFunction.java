/*
 * Opens the file at the path given as the first argument in an installed app that handles
 * ACTION_VIEW for it, taking the MIME type from the file's extension. Each failure becomes a
 * toast: a missing file, no extension, no handling app, or anything else. For a set of office
 * document extensions with no handler, a dialog instead offers to open a store page for a viewer
 * app. The activity context is kept in a field so the dialog's click listener can still use it
 * after call returns, and call returns null in every case.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class OpenFileFunction implements FREFunction {

	private String filePath;
	/**
	 * Set on each call, and read later by the store dialog's click listener.
	 */
	private Context mActivityContext;
	
	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		String msg = null;
		String ext = null;
		mActivityContext = freContext.getActivity();
		try{
			filePath = freObjects[0].getAsString();
			
			File file = new File(filePath);
			
			if (!file.exists()) throw new FileNotFoundException();
			 
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			
			// The name is percent-encoded before the URL-based extension lookup, so for "My
			// Report.pdf" the lookup sees "My%20Report.pdf" and yields "pdf".
			ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getName()));
			// A name with no extension is reported as an invalid file type rather than opened.
			if(ext == null || ext.length() == 0)throw new UnsupportedOperationException();		
					
			String mimeType = myMime.getMimeTypeFromExtension(ext);
			Logger.Write("OpenFileFunction", "Path: " + file.getAbsolutePath() + ", Ext: " + ext + ",  MimeType: " + mimeType );
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			
			// An extension with no known MIME type still gets an intent, matched on the file URI
			// alone.
			if(mimeType == null){
				newIntent.setData(Uri.fromFile(file));
			} else{
				newIntent.setDataAndType(Uri.fromFile(file),mimeType);
			}
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			mActivityContext.getApplicationContext().startActivity(newIntent);			
		}catch (FileNotFoundException fx){
			msg = "Cannot locate the file. It may have been moved or deleted.";
			Logger.Write(this,fx);
		}catch( UnsupportedOperationException ux){
			msg = "Invalid file type.";
			Logger.Write(this,ux);
		}catch(ActivityNotFoundException ax){
			// Only extensions in this list get the download dialog. Every other type falls through
			// to a toast.
			if(ext != null && ext.toLowerCase().matches("doc|docx|pdf|xls|xlsx|ppt|pptx|rtf")){
				AlertDialog.Builder builder = AIR.getDialogBuilder();
				builder.setTitle("No Application Found");
				builder.setMessage("There seems to be no application installed to open files of the type- ." + ext + ".\n \nWould you like to download one from Android Market?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id="+"cn.wps.moffice_eng"+"&hl=en"));
						// This runs after call has returned, so it relies on the stored activity
						// context.
						mActivityContext.startActivity(marketIntent);
						
					}
				});
				// A null listener means "No, Thanks" only closes the dialog.
				builder.setNegativeButton("No, Thanks", null);
				builder.create().show();
			} else {
				msg = "You may not have an application installed to open file of the type-." + ext;
			}
			Logger.Write(this,ax);
		}catch(Exception e){
			msg = "Cannot open file.";
			Logger.Write(this,e);
		}
		// msg stays null after a successful launch or once the dialog is shown, so no toast
		// appears then.
		if(msg != null) Toast.makeText(mActivityContext, msg, Toast.LENGTH_LONG).show();
		return null;
	}

	/**
	 * Follows the same steps as call, but throws ActivityNotFoundException before starting
	 * anything when the package manager resolves no activity for the intent.
	 */
	private void openFile(Context context, File file) throws FileNotFoundException, UnsupportedOperationException, ActivityNotFoundException, Exception {
		 
		if (!file.exists()) throw new FileNotFoundException();
		 
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getName()));
		if(ext == null || ext.length() == 0)throw new UnsupportedOperationException();		
		
		String mimeType = myMime.getMimeTypeFromExtension(ext);
		Logger.Write("OpenFileFunction", "Path: " + file.getAbsolutePath() + ", Ext: " + ext + ",  MimeType: " + mimeType );
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		
		if(mimeType == null){
			newIntent.setData(Uri.fromFile(file));
		} else{
			newIntent.setDataAndType(Uri.fromFile(file),mimeType);
		}
		if (context.getPackageManager().resolveActivity(newIntent, 0) == null) {
		    throw new ActivityNotFoundException();
		}				
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.getApplicationContext().startActivity(newIntent);
	}
}
