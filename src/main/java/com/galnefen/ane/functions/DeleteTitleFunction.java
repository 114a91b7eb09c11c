/*
 * Deletes a downloaded title after the user confirms. call checks the id and opens the
 * confirmation dialog, whose Yes button calls deleteActual. A worker thread then removes the
 * title's folder under CONTENT_DIRECTORY and after it the database record. The result returns on
 * the UI thread as a toast, plus an EVENT_TITLE_LIST_UPDATED event with the id on success.
 * mProgressDialog is shared between the UI steps and the worker's final runnable.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.DBManager;
import com.galnefen.ane.Logger;
import com.galnefen.ane.Title;
import com.galnefen.ane.utils.FileUtils;

import java.io.File;

public class DeleteTitleFunction implements FREFunction {
    private ProgressDialog mProgressDialog = null;
    private Context mActivityContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        AIR.setFREContext(context);
        try{
            String titleId = args[0].getAsString();
            mActivityContext = context.getActivity();
            // A null or empty id throws, so AIR receives EVENT_ERROR with the invalid_id message
            // and no dialog opens.
            if(titleId!=null && titleId.length() >0) {
                ShowDeleteWarningAndDelete(titleId, mActivityContext);
            }else{
                throw new Exception(AppGlobals.InfoStrings.invalid_id);
            }
        }catch(Exception ex){
            Logger.Write(this,ex);
            AIR.dispatchEvent(AIR.EVENT_ERROR,ex.getMessage());

        }
        // Always null; the outcome reaches AIR only through events.
        return null;
    }

    /**
     * Only "Yes" reaches deleteActual; "No" just closes the dialog.
     */
    public void ShowDeleteWarningAndDelete(final String titleId,final Context context) {
        AlertDialog.Builder adb = AIR.getDialogBuilder()
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete this item?\n\nWARNING: This action cannot be undone!")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        deleteActual(titleId,context);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        adb.create().show();
    }

    /**
     * Toasts use the application context, so they do not depend on the dialog's activity. The
     * folder and the record are removed on a worker thread, so the progress dialog draws; the
     * outcome is shown back on the UI thread.
     */
    private void deleteActual(final String titleId, final Context c) {

        final Context context = c.getApplicationContext();
        try {
            // If the progress dialog fails to show, that is logged and deletion still goes ahead;
            // the UI runnable null-checks it.
            mProgressDialog = new ProgressDialog(c);
            mProgressDialog.setTitle("Deleting");
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } catch (Exception ex) {
            Logger.Write(this, ex);
        }

        new Thread(new Runnable() {
            public void run() {
                Boolean deleted = false;
                try {
                    Title t = DBManager.getInstance(c).getTitle(titleId);
                    if(t!=null) {
                        // The record is removed only after the folder delete succeeds, so a failed
                        // folder delete leaves the record in place; a title missing from the
                        // database counts as failure.
                        if (FileUtils.deleteDirectory(AppGlobals.CONTENT_DIRECTORY + File.separator + t.getContentDirectoryName())) {
                            if (DBManager.getInstance(c).deleteTitle(titleId)) {
                                deleted = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.Write(DeleteTitleFunction.this, ex);
                }
                finally {
                    // A final copy is needed because the inner Runnable cannot read the reassigned
                    // local.
                    final boolean done = deleted;
                    AIR.runOnTheUIThread(new Runnable() {
                        public void run() {
                            if(mProgressDialog!=null)
                                mProgressDialog.dismiss();
                            if(done) {
                                Toast.makeText(context, "Deleted Successfully.", Toast.LENGTH_SHORT).show();
                                AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, titleId);
                            }else{
                                Toast.makeText(context, "Could not delete the item.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
